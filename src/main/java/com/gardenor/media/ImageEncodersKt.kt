/*
 * Little-endian byte writers for binary headers. For example, writeLe16(0x1234) emits 0x34 and
 * then 0x12, and higher bits are dropped.
 */
@file:JvmName("ImageEncodersKt")

package com.gardenor.media

import java.io.OutputStream

/** Little-endian binary helpers shared by the native encoder writers. */
internal fun OutputStream.writeLe16(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
}

internal fun OutputStream.writeLe32(value: Int) {
    write(value and 0xFF)
    write((value shr 8) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 24) and 0xFF)
}

/** The same writers called with the stream first, as BmpWriter and IcoWriter do. */
@JvmName("writeLe16To")
internal fun writeLe16(out: OutputStream, value: Int) = out.writeLe16(value)

@JvmName("writeLe32To")
internal fun writeLe32(out: OutputStream, value: Int) = out.writeLe32(value)
