/*
 * Stand-in for expo-modules-core's activity-result contracts (needs a React Native app on a device). A
 * launcher hands the contract's Intent to the host's activity-result handler, which plays the
 * system activity (here the document picker), and parses the answer with the same contract.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
    val intent = contract.createIntent(appContext.reactContext!!, input)
    appContext.activityResultHandler(intent) { resultCode, data ->
      continuation.resume(contract.parseResult(input, resultCode, data))
    }
  }
}

class AppContextActivityResultCaller(private val appContext: AppContext) {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
  ): AppContextActivityResultLauncher<I, O> = AppContextActivityResultLauncher(appContext, contract)
}
