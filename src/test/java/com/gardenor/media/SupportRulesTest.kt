/*
 * The rules every job rests on: the task's progress thinning and cancel hook, option reading, the
 * uri checks, PdfPageImage's argument checks, and the mapping of failures to codes.
 */
package com.gardenor.media

import android.net.Uri
import android.system.ErrnoException
import android.system.OsConstants
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportRulesTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Asserts that block throws CodedException and returns its code, so that each check reads as a
   * single comparison.
   */
  private fun code(block: () -> Unit) = assertThrows(CodedException::class.java, block).code

  @Test
  fun convertTaskThinsProgressAndRunsTheCancelHook() {
    val sent = mutableListOf<Double>()
    val task = ConvertTask("t") { sent += it }
    // Traced: 0.0 is sent, 0.005 dropped, 0.01 sent, 0.5 sent, 0.505 dropped, 0.51 sent, 1.0 sent,
    // the repeated 1.0 dropped, and 2.0 and -1.0 add nothing.
    listOf(0.0, 0.005, 0.01, 0.5, 0.505, 0.51, 1.0, 1.0, 2.0, -1.0).forEach(task::progress)
    assertEquals(listOf(0.0, 0.01, 0.5, 0.51, 1.0), sent)

    var hooked = 0
    // Setting a hook before cancel does not run it.
    task.setCancelHook { hooked++ }
    // Before cancel, check returns without throwing.
    task.check()
    task.cancel()
    // cancel ran the hook exactly once.
    assertEquals(1, hooked)
    assertThrows(ConvertCancelled::class.java) { task.check() }
    // A hook set after cancel runs at once, so 1 + 10 = 11.
    task.setCancelHook { hooked += 10 }
    assertEquals(11, hooked)
  }

  @Test
  fun convertOptionsFallBackOnMissingOrInfiniteValuesAndClampTrims() {
    // Traced below: 55.9 is truncated to 55, NaN and infinity fall back to the default, trimStart
    // -3 is clamped to 0, and trimEnd 1.5 s becomes 1_500_000 us.
    val options = ConvertOptions(mapOf("quality" to 55.9, "maxSide" to Double.NaN, "resolution" to Double.POSITIVE_INFINITY, "trimStart" to -3.0, "trimEnd" to 1.5))
    assertEquals(55, options.int("quality", 90))
    assertEquals(7, options.int("maxSide", 7))
    assertEquals(720, options.int("resolution", 720))
    assertEquals(9, options.int("missing", 9))
    assertEquals(0L, options.trimStartUs)
    assertEquals(1_500_000L, options.trimEndUs)
  }

  @Test
  fun convertFilesAcceptLocalSourcesAndNewOutputsOnly() {
    // Sources may be content or file uris; a remote one is refused.
    ConvertFiles.requireSource(Uri.parse("content://media/1"))
    ConvertFiles.requireSource(Uri.parse("file:///tmp/a.png"))
    assertEquals("ERR_INVALID_MEDIA_URI", code { ConvertFiles.requireSource(Uri.parse("https://host/a.png")) })

    // The extension check ignores case, so out.PNG passes for png.
    val output = File(folder.root, "out.PNG")
    assertEquals(output, ConvertFiles.destination(Uri.fromFile(output), "png"))
    assertEquals("ERR_INVALID_MEDIA_URI", code { ConvertFiles.destination(Uri.fromFile(output), "jpg") })
    // An output must be a file uri.
    assertEquals("ERR_INVALID_MEDIA_URI", code { ConvertFiles.destination(Uri.parse("content://media/out.png"), "png") })
    // An output that already exists is refused even when empty.
    assertEquals("ERR_OUTPUT_EXISTS", code { ConvertFiles.destination(Uri.fromFile(folder.newFile("taken.png")), "png") })
  }

  @Test
  fun pdfPageImageChecksItsArgumentsBeforeReading() {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val pdf = Uri.fromFile(File(folder.root, "missing.pdf"))
    // missing.pdf does not exist, so each code below is raised by an argument check before any
    // read; a read would fail differently.
    fun render(output: String, format: String = "png", maxSide: Int = 1024, quality: Int = 90, source: Uri = pdf) =
      code { PdfPageImage.render(resolver, source, Uri.fromFile(File(folder.root, output)), 1, format, maxSide, quality) }
    assertEquals("ERR_PDF_IMAGE_FORMAT", render("page.gif", format = "gif"))
    assertEquals("ERR_INVALID_MEDIA_URI", render("page.png", source = Uri.parse("https://host/a.pdf")))
    // page.jpg does not match the default format png.
    assertEquals("ERR_INVALID_MEDIA_URI", render("page.jpg"))
    // An output that is the same file as the source is refused.
    assertEquals("ERR_INVALID_MEDIA_URI", render("same.png", source = Uri.fromFile(File(folder.root, "same.png"))))
    folder.newFile("taken.png")
    assertEquals("ERR_OUTPUT_EXISTS", render("taken.png"))
    // Both 255 and 4097 fall outside the accepted maxSide range, and quality 101 is above its
    // range.
    assertEquals("ERR_PDF_IMAGE_SIZE", render("page.png", maxSide = 255))
    assertEquals("ERR_PDF_IMAGE_SIZE", render("page.png", maxSide = 4097))
    assertEquals("ERR_PDF_IMAGE_SIZE", render("page.png", quality = 101))
  }

  @Test
  fun failuresMapToTheirCodesAndAFullDiskAnywhereInTheChain() {
    // A disk-full IOException whose cause carries the ENOSPC errno.
    val full = IOException("write failed", ErrnoException("write", OsConstants.ENOSPC))
    val coded = CodedException("ERR_OWN", "own", null)
    assertEquals("ERR_NO_SPACE", convertFailure(full, "ERR_X", "x").code)
    // The message text alone, even one level down in the cause chain, is enough to map to
    // ERR_NO_SPACE.
    assertEquals("ERR_NO_SPACE", convertFailure(RuntimeException(IOException("No space left on device")), "ERR_X", "x").code)
    // An exception that is already coded is passed through as the same instance.
    assertSame(coded, convertFailure(coded, "ERR_X", "x"))
    assertEquals("ERR_CONVERT_CANCELLED", convertFailure(ConvertCancelled(), "ERR_X", "x").code)
    assertEquals("ERR_OUT_OF_MEMORY", convertFailure(OutOfMemoryError(), "ERR_X", "x").code)
    // Any other failure takes the fallback code it was given.
    assertEquals("ERR_X", convertFailure(IOException("broken"), "ERR_X", "x").code)

    val module = GardenorMediaModule()
    assertEquals("ERR_NO_SPACE", module.fileError(full, "ERR_Y", "y").code)
    // For fileError, the text ENOSPC in the message is enough.
    assertEquals("ERR_NO_SPACE", module.fileError(IOException("ENOSPC"), "ERR_Y", "y").code)
    assertSame(coded, module.fileError(coded, "ERR_Y", "y"))
    val other = module.fileError(IOException("broken"), "ERR_Y", "y")
    // An unmatched failure keeps both the given code and the given message.
    assertEquals("ERR_Y" to "y", other.code to other.message)
  }
}
