/*
 * Stand-in for expo-modules-core's AppContext (needs a React Native app on a device). It carries what the
 * host gives a module: the React context, the listener for sent events and the handler that
 * answers activity launches. register attaches a module, builds its definition and runs its
 * activity contracts, as the host does when it loads the module.
 */
package expo.modules.kotlin

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContext(
  val reactContext: Context?,
  internal val eventListener: (String, Map<String, Any?>?) -> Unit,
  internal val activityResultHandler: (Intent, (Int, Intent?) -> Unit) -> Unit,
) {
  /** Where the module's functions run, off the main thread, as the host's modules queue. */
  internal val modulesQueue = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    definition.activityContracts.forEach { AppContextActivityResultCaller(this).it() }
    return definition
  }
}
