/*
 * One test for each job, called through the module's registered functions as the Expo stand-in
 * calls them, with the related refusals of each job beside it.
 */
package com.gardenor.media

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import gardenor.example.Host
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import kotlin.concurrent.thread
import org.jflac.FLACDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives the module through Host.call or Host.failure, which wait for the asynchronous
 * call to settle, and writes every input and output inside the per-test temporary folder.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * Collects every event body the module sends, in arrival order; progressRisesToOneForTheTask
   * reads it back.
   */
  private val events = mutableListOf<Map<String, Any?>>()
  /**
   * Lazy because the folder's root only exists once the rule has run, which is after property
   * initialisers. Events are appended under a lock on the list, and a null body fails the callback
   * through the !! check.
   */
  private val host by lazy { Host(folder.root, { _, body -> synchronized(events) { events += body!! } }) }

  private fun file(name: String) = File(folder.root, name)

  @Test
  fun extractAudioCopiesTheAacTrackFromZero() {
    // Audio samples in this source start at 40_000 us (see video), so the times checked below show
    // whether the copy was moved back to zero.
    val source = video(file("clip.zip"), frames = 3, audioSamples = 4)
    assertNull(host.call("extractAudio", uri(source), uri(file("sound.m4a"))))

    val extractor = MediaExtractor().apply { setDataSource(file("sound.m4a").path) }
    assertEquals(1, extractor.trackCount)
    assertEquals("audio/mp4a-latm", extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME))
    extractor.selectTrack(0)
    val buffer = ByteBuffer.allocate(1024)
    for (i in 0 until 4) {
      // Sample i was written at 40_000 + i * 23_220 us, so expecting i * 23_220 shows the offset
      // removed and the spacing kept; for example, sample 2 lands at 46_440.
      assertEquals(i * 23_220L, extractor.sampleTime)
      assertEquals(64, extractor.readSampleData(buffer, 0))
      // Every byte of source sample i equals i, so the first byte shows which sample landed here
      // and that the order held.
      assertEquals(i.toByte(), buffer.get(0))
      extractor.advance()
    }
    // After the fourth advance there is no current sample, so exactly four were copied.
    assertEquals(-1L, extractor.sampleTime)
    // Only the input and the output are in the folder, so no temporary or partial file is left
    // behind.
    assertEquals(setOf("clip.zip", "sound.m4a"), folder.root.list()!!.toSet())

    // A second run onto an existing output is refused rather than overwriting it.
    assertEquals("ERR_OUTPUT_EXISTS", host.failure("extractAudio", uri(source), uri(file("sound.m4a"))))
    // With audioSamples 0, video adds no audio track at all.
    assertEquals("ERR_NO_AUDIO_TRACK", host.failure("extractAudio", uri(video(file("mute.zip"), 2, 0)), uri(file("mute.m4a"))))
    // The output name must end in the extension of the job's format, so a .mp3 name is refused for
    // this audio copy.
    assertEquals("ERR_INVALID_MEDIA_URI", host.failure("extractAudio", uri(source), uri(file("sound.mp3"))))
    // The refused run on the silent clip leaves no output behind.
    assertFalse(file("mute.m4a").exists())
  }

  @Test
  fun convertImageWritesBmpWithSizeAndPixels() {
    // Two of these ARGB values have alpha 0x80, so the pixel check below also shows that alpha
    // survives in the 32-bit BMP.
    val colors = intArrayOf(0xFFFF0000.toInt(), 0x8000FF00.toInt(), 0xFF0000FF.toInt(), 0x80FFFFFF.toInt(), 0xFF000000.toInt())
    // Pixel (x, y) takes colors[(x + y) % 5]; for example, (4, 2) gets colors[1].
    val source = png(file("in.png"), bitmap(5, 3) { x, y -> colors[(x + y) % 5] })
    // The arguments are the task id, source, output, options and target format; the result reports
    // the written size.
    assertEquals(mapOf("width" to 5, "height" to 3), host.call("convertImage", "t", uri(source), uri(file("out.bmp")), emptyMap<String, Any?>(), "bmp"))

    // BMP header fields are little-endian: the pixel data offset is at 10, width at 18, height at
    // 22 and bits per pixel at 28.
    val bmp = ByteBuffer.wrap(file("out.bmp").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("BM", String(file("out.bmp").readBytes(), 0, 2))
    assertEquals(5, bmp.getInt(18))
    assertEquals(3, bmp.getInt(22))
    assertEquals(32, bmp.getShort(28).toInt())
    for (y in 0 until 3) for (x in 0 until 5) {
      // BMP rows run bottom-up and each 5-pixel row at 4 bytes a pixel is 20 bytes with no
      // padding, so (x=1, y=0) is at offset + 40 + 4.
      val at = bmp.getInt(10) + (2 - y) * 20 + x * 4
      // Bytes are stored B, G, R, A; each is masked to 0..255 before shifting so that a negative
      // byte does not spread its sign bits.
      val argb = (bmp.get(at + 3).toInt() and 0xFF shl 24) or (bmp.get(at + 2).toInt() and 0xFF shl 16) or
        (bmp.get(at + 1).toInt() and 0xFF shl 8) or (bmp.get(at).toInt() and 0xFF)
      assertEquals(colors[(x + y) % 5], argb)
    }
    // An unknown target format is refused before any work is done.
    assertEquals("ERR_CONVERT_TARGET", host.failure("convertImage", "t", uri(source), uri(file("out.xyz")), emptyMap<String, Any?>(), "xyz"))
    // A file of plain text under a .png name cannot be decoded as an image.
    assertEquals("ERR_IMAGE_DECODE", host.failure("convertImage", "t", uri(file("bad.png").apply { writeText("no image") }), uri(file("bad.jpg")), emptyMap<String, Any?>(), "jpg"))
  }

  @Test
  fun convertAudioTrimsWavIntoFlacThatDecodesToTheSameSamples() {
    // 88200 shorts are one second of 44.1 kHz stereo; left and right follow different formulas, so
    // a channel swap or a shifted cut would change the comparison.
    val samples = ShortArray(44100 * 2) { (if (it % 2 == 0) it * 7 else -it * 3).toShort() }
    val source = wav(file("in.wav"), 44100, 2, samples)
    // Keeps 0.25 s to 0.75 s, which is frames 11025 up to 33075 of the source.
    host.call("convertAudio", "t", uri(source), uri(file("out.flac")), mapOf("trimStart" to 0.25, "trimEnd" to 0.75), "flac")

    val decoded = java.io.ByteArrayOutputStream()
    // JFLAC decodes the written file, and its PCM bytes are gathered in order to compare against
    // the source samples.
    val decoder = FLACDecoder(file("out.flac").inputStream())
    decoder.addPCMProcessor(object : org.jflac.PCMProcessor {
      override fun processStreamInfo(info: org.jflac.metadata.StreamInfo) {}
      override fun processPCM(pcm: org.jflac.util.ByteData) = decoded.write(pcm.data, 0, pcm.len)
    })
    decoder.decode()
    // A frame that fails its checks would be counted here even if the PCM still matched in length.
    assertEquals(0, decoder.badFrames)
    // Decoded bytes are read as little-endian 16-bit samples, with channels interleaved as in the
    // WAV.
    val pcm = ByteBuffer.wrap(decoded.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // 11025 * 2 = 22050 and 33075 * 2 = 66150 as short indices, so exactly 44100 interleaved
    // shorts must come back unchanged.
    val expected = samples.copyOfRange(11025 * 2, 33075 * 2)
    assertEquals(expected.size, pcm.remaining())
    assertArrayEquals(expected, ShortArray(pcm.remaining()).also { pcm.get(it) })

    // A trimStart of 5 s lies past the end of the one-second source.
    assertEquals("ERR_TRIM_RANGE", host.failure("convertAudio", "t", uri(source), uri(file("late.wav")), mapOf("trimStart" to 5.0), "wav"))
    // A text file is not decodable audio.
    assertEquals("ERR_AUDIO_DECODE", host.failure("convertAudio", "t", uri(file("x.txt").apply { writeText("text") }), uri(file("x.wav")), emptyMap<String, Any?>(), "wav"))
    // Neither refused run leaves an output behind.
    assertFalse(file("late.wav").exists() || file("x.wav").exists())
  }

  @Test
  fun convertVideoMakesALoopingGifAndCopiesTrimmedTracks() {
    // Twenty frames 100 ms apart make a 2 s clip.
    val source = video(file("clip.zip"), frames = 20, audioSamples = 50)
    // Trimming 0.5 s to 1.5 s keeps ten frames, and resolution 3.0 brings the 8x6 frames down to
    // the 4x3 asserted below.
    host.call("convertVideo", "g", uri(source), uri(file("out.gif")), mapOf("trimStart" to 0.5, "trimEnd" to 1.5, "resolution" to 3.0), "gif")

    val reader = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(file("out.gif")) }
    // Passing true makes the reader scan the whole file to count frames: one frame per 100 ms over
    // the one kept second.
    assertEquals(10, reader.getNumImages(true))
    assertEquals(4, reader.read(0).width)
    assertEquals(3, reader.read(0).height)
    val control = reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0").let { it as IIOMetadataNode }
      .getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode
    // GIF delay times are in hundredths of a second, so 10 matches the source's 100 ms frame
    // spacing.
    assertEquals("10", control.getAttribute("delayTime"))
    // The NETSCAPE2.0 application extension is what makes a GIF loop.
    assertTrue(String(file("out.gif").readBytes(), Charsets.ISO_8859_1).contains("NETSCAPE2.0"))

    for (format in listOf("mp4", "webm")) {
      // With only trimStart, the output runs from 0.5 s to the end and keeps both tracks.
      host.call("convertVideo", format, uri(source), uri(file("out.$format")), mapOf("trimStart" to 0.5), format)
      val extractor = MediaExtractor().apply { setDataSource(file("out.$format").path) }
      assertEquals(2, extractor.trackCount)
      extractor.selectTrack(0)
      // The first kept frame is moved to time zero.
      assertEquals(0L, extractor.sampleTime)
      // Counting starts at 1 for the current sample; frames 5 to 19 (500 to 1900 ms) remain, 15 in
      // all.
      var frames = 1
      while (extractor.advance()) frames++
      assertEquals(15, frames)
    }
    // Both the track-copy path and the GIF path refuse a start past the 2 s clip.
    assertEquals("ERR_TRIM_RANGE", host.failure("convertVideo", "t", uri(source), uri(file("late.mp4")), mapOf("trimStart" to 9.0), "mp4"))
    assertEquals("ERR_TRIM_RANGE", host.failure("convertVideo", "t", uri(source), uri(file("late.gif")), mapOf("trimStart" to 9.0), "gif"))
    assertEquals("ERR_CONVERT_TARGET", host.failure("convertVideo", "t", uri(source), uri(file("out.avi")), emptyMap<String, Any?>(), "avi"))

    // A wait that is interrupted mid-export cancels the export, which then writes no more.
    val long = video(file("long.zip"), frames = 1, audioSamples = 40_000)
    // Progress from the direct transcode call; a first value means the export is running.
    val fractions = mutableListOf<Double>()
    // Runs transcode on its own thread so that it can be interrupted. The 40_000 audio samples
    // keep the export going long enough, and runCatching absorbs the failure the interruption
    // causes so the thread ends quietly.
    val waiting = thread { runCatching { VideoTranscoder.transcode(RuntimeEnvironment.getApplication(), Uri.fromFile(long), file("long.mp4"), false, 0, 0, 0, ConvertTask("i") { fractions += it }) } }
    // The Robolectric main looper only runs queued work when the test thread idles it, so the test
    // keeps idling until the export reports progress.
    while (fractions.isEmpty()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)).also { Thread.sleep(10) }
    waiting.interrupt()
    // Keeps idling so that main-looper work the export is waiting on can finish and the thread can
    // exit.
    while (waiting.isAlive) shadowOf(Looper.getMainLooper()).idle()
    val written = file("long.mp4").length()
    // Waits for every thread named Transformer to end, so any late write would have changed the
    // size by the next check.
    Thread.getAllStackTraces().keys.filter { it.name == "Transformer" }.forEach { it.join() }
    assertEquals(written, file("long.mp4").length())
  }

  @Test
  fun cancelBeforeAndDuringAConversionRejectsAndDeletesTheOutput() {
    // A 4x4 image where -1 is opaque white in every pixel.
    val source = png(file("in.png"), bitmap(4, 4) { _, _ -> -1 })
    // Cancelling an id before any conversion uses it still applies when convertImage later runs
    // with that id.
    host.call("cancelConvert", "early")
    assertEquals("ERR_CONVERT_CANCELLED", host.failure("convertImage", "early", uri(source), uri(file("early.png")), emptyMap<String, Any?>(), "png"))
    assertFalse(file("early.png").exists())

    // Sixty seconds of 8 kHz mono keeps the conversion running long enough to be cancelled midway.
    val long = wav(file("long.wav"), 8000, 1, ShortArray(8000 * 60) { (it % 200).toShort() })
    lateinit var cancelling: Host
    // This host's event callback cancels "running" whenever an event arrives, so the first
    // progress report cancels the conversion. lateinit lets the lambda refer to the host it is
    // being passed to.
    cancelling = Host(null, { _, _ -> cancelling.module.call("cancelConvert", listOf("running")) })
    assertEquals("ERR_CONVERT_CANCELLED", cancelling.failure("convertAudio", "running", uri(long), uri(file("long.mp3")), emptyMap<String, Any?>(), "mp3"))
    // The cancelled conversion deletes the partial mp3.
    assertFalse(file("long.mp3").exists())
  }

  @Test
  fun progressRisesToOneForTheTask() {
    // One second of 8 kHz mono, long enough to give several progress steps.
    val source = wav(file("in.wav"), 8000, 1, ShortArray(8000) { it.toShort() })
    host.call("convertAudio", "p", uri(source), uri(file("out.wav")), emptyMap<String, Any?>(), "wav")
    // Every event must carry the task id it was started with.
    val fractions = events.map { assertEquals("p", it["taskId"]); it["fraction"] as Double }
    // More than two values means progress came in between the start and the end.
    assertTrue(fractions.size > 2)
    // Equal to its sorted copy, so the fractions never go down.
    assertEquals(fractions.sorted(), fractions)
    // The last report is exactly 1.0.
    assertEquals(1.0, fractions.last(), 0.0)
  }

  @Test
  fun saveDocumentCopiesToThePickedDocumentOrGivesNull() {
    val source = file("in.txt").apply { writeText("hello") }
    val picked = folder.newFolder("picked")
    // A host built with a folder answers the picker with a file of the given name in that folder,
    // so the result is that file's uri.
    assertEquals(Uri.fromFile(File(picked, "copy.txt")).toString(), Host(picked).call("saveDocument", uri(source), "copy.txt", "text/plain"))
    assertEquals("hello", File(picked, "copy.txt").readText())
    // With no folder the pick yields nothing, and saveDocument resolves to null instead of
    // failing.
    assertNull(Host(null).call("saveDocument", uri(source), "gone.txt", "text/plain"))

    // The picker's reply callback, held so that the test decides when the first save ends.
    var answer: ((Int, Intent?) -> Unit)? = null
    // This picker never answers on its own, so the first save stays pending.
    val slow = Host(null, picker = { _, reply -> answer = reply })
    val first = slow.module.call("saveDocument", listOf(uri(source), "a.txt", "text/plain"))
    // Idles the main looper until the picker has been launched.
    while (answer == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    // A second save is refused while one is still waiting for its pick.
    assertEquals("ERR_SAVE_BUSY", slow.failure("saveDocument", uri(source), "b.txt", "text/plain"))
    // Cancelling the pick ends the first save.
    answer!!(Activity.RESULT_CANCELED, null)
    slow.await(listOf(first))
    assertNull(first.getCompleted())
  }

  @Test
  fun renderPdfPageScalesThePageToMaxSide() {
    val pdf = file("doc.pdf")
    // Writes a one-page PDF whose page comes from a 300x150 image.
    host.call("convertImage", "t", uri(png(file("in.png"), bitmap(300, 150) { _, _ -> -1 })), uri(pdf), emptyMap<String, Any?>(), "pdf")
    // The arguments are page 1, png, maxSide 1024 and quality 90; the long side becomes 1024 and
    // the 2:1 ratio keeps the height at 512.
    assertEquals(mapOf("width" to 1024, "height" to 512), host.call("renderPdfPage", uri(pdf), uri(file("page.png")), 1.0, "png", 1024.0, 90.0))
    val page = BitmapFactory.decodeFile(file("page.png").path)
    assertEquals(1024, page.width)
    // Under the PdfRenderer shadow, page render draws nothing, so white here is the image's
    // starting background.
    assertEquals(-1, page.getPixel(500, 200))

    // The PDF has one page, so page 2 is refused.
    assertEquals("ERR_PDF_PAGE", host.failure("renderPdfPage", uri(pdf), uri(file("p2.png")), 2.0, "png", 1024.0, 90.0))
    // 100 is below the smallest maxSide accepted; SupportRulesTest shows 255 refused.
    assertEquals("ERR_PDF_IMAGE_SIZE", host.failure("renderPdfPage", uri(pdf), uri(file("p3.png")), 1.0, "png", 100.0, 90.0))
    // ISO-8859-1 maps each byte to one character and back, so only the inserted /Encrypt changes.
    // The renderer then throws SecurityException, which surfaces as ERR_PDF_LOCKED.
    val locked = file("locked.pdf").apply { writeText(pdf.readText(Charsets.ISO_8859_1).replace("/Root 1 0 R", "/Root 1 0 R /Encrypt 6 0 R"), Charsets.ISO_8859_1) }
    assertEquals("ERR_PDF_LOCKED", host.failure("renderPdfPage", uri(locked), uri(file("p4.png")), 1.0, "png", 1024.0, 90.0))
    // Refused renders leave no image behind.
    assertFalse(file("p2.png").exists() || file("p4.png").exists())
  }
}
