/*
 * Stand-in for expo-modules-core (the host that loads the module; needs a React Native app on a device):
 * the coded error that JavaScript receives, with its stable code.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost.", null)
}
