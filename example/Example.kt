/*
 * The example host: it does the app's part and no more. Under Robolectric it loads the real
 * GardenorMediaModule through the Expo stand-in, with the application as the React context,
 * starts the calls given on the command line together (as JavaScript starts promises), prints each
 * onConvertProgress event and each result or "error CODE: message", answers the save picker as a
 * user would, and keeps the main looper and its clock running until every call has ended.
 *
 * Usage (see README): example/run [--pick FOLDER] NAME 'JSON ARGUMENTS' [NAME 'JSON ARGUMENTS' ...]
 * With --pick, the picker picks FOLDER under the suggested name; without it, it is dismissed.
 */
package gardenor.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.gardenor.media.GardenorMediaModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Loads the module as the app does; the picker picks pickFolder, or is dismissed when it is null. */
class Host(
  pickFolder: File?,
  onEvent: (String, Map<String, Any?>?) -> Unit = { name, body -> println("event $name ${JSONObject(body ?: emptyMap<String, Any?>())}") },
  picker: (Intent, (Int, Intent?) -> Unit) -> Unit = { intent, answer ->
    if (pickFolder == null) {
      answer(Activity.RESULT_CANCELED, null)
    } else {
      answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(pickFolder, intent.getStringExtra(Intent.EXTRA_TITLE)!!))))
    }
  },
) {
  val module = AppContext(RuntimeEnvironment.getApplication(), onEvent, picker).register(GardenorMediaModule())

  init {
    // Robolectric's native runtime looks up its JNI classes on the first native buffer call, and worker
    // threads that reach it together abort the process ("Class not found: java/nio/FloatBuffer"); a
    // device has no such race. One call here, before any call starts, makes that lookup first.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
  }

  /** Starts a call with its arguments as JavaScript passes them: numbers as Double, objects as maps. */
  fun start(name: String, json: String): Deferred<Any?> = module.call(name, javascript(JSONArray(json)) as List<Any?>)

  private fun javascript(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { javascript(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { javascript(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }

  /** Runs the main looper, its clock moving with the wall clock, until every call has ended. */
  fun await(calls: Collection<Deferred<*>>) {
    while (calls.any { !it.isCompleted }) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
  }
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @OptIn(ExperimentalCoroutinesApi::class)
  @Test
  fun run() {
    val args = JSONArray(System.getProperty("example.args")!!)
    val words = (0 until args.length()).map { args.getString(it) }
    val pick = words.indexOf("--pick").takeIf { it >= 0 }
    val calls = words.filterIndexed { index, _ -> pick == null || index !in pick..pick + 1 }
    val host = Host(pick?.let { File(words[it + 1]) })
    val started = calls.chunked(2).mapIndexed { index, (name, json) ->
      host.start(name, json).apply {
        invokeOnCompletion { error ->
          println("#${index + 1} $name: " + when (error) {
            null -> JSONObject.wrap(getCompleted()).toString()
            is CodedException -> "error ${error.code}: ${error.message}"
            else -> "error $error"
          })
        }
      }
    }
    host.await(started)
  }
}

fun main(args: Array<String>) {
  System.setProperty("example.args", JSONArray(args.toList()).toString())
  val result = JUnitCore().run(ExampleRun::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
