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
