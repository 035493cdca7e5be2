/*
 * Stand-in for expo-modules-core's Module and its definition builder (needs a React Native
 * app on a device). Functions are stored under their names with their parameter types; call runs one
 * with JavaScript-like arguments (numbers arrive as Double) on the modules queue, as a promise,
 * and a failure that is not coded reaches JavaScript as ERR_UNEXPECTED.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.eventListener(name, body)

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleFunction(private val types: List<KClass<*>>, private val body: suspend (List<Any?>) -> Any?) {
  suspend fun invoke(arguments: List<Any?>): Any? {
    // Calls here must pass exactly as many arguments as the function declares. expo-modules-core
    // also lets a call leave out trailing nullable parameters. A call that relies on this fails in
    // this stub with IllegalArgumentException, which call turns into ERR_UNEXPECTED.
    require(arguments.size == types.size) { "Expected ${types.size} arguments, got ${arguments.size}" }
    val converted = arguments.zip(types) { value, type ->
      when (type) {
        Int::class -> (value as Number).toInt()
        Double::class -> (value as Number).toDouble()
        else -> type.javaObjectType.cast(value)
      }
    }
    return body(converted).takeUnless { it == Unit }
  }
}

class ModuleDefinitionData(
  private val module: Module,
  val name: String,
  val events: List<String>,
  private val functions: Map<String, ModuleFunction>,
  internal val activityContracts: List<AppContextActivityResultCaller.() -> Unit>,
) {
  fun call(name: String, arguments: List<Any?>): Deferred<Any?> = module.appContext.modulesQueue.async {
    try {
      functions.getValue(name).invoke(arguments)
    } catch (error: CodedException) {
      throw error
    } catch (error: Exception) {
      throw CodedException("ERR_UNEXPECTED", error.message ?: error.toString(), error)
    }
  }
}

class ModuleDefinitionBuilder(private val module: Module) {
  private var name = ""
  private val events = mutableListOf<String>()
  private val contracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()
  @PublishedApi internal val functions = mutableMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    contracts += body
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, this)

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = ModuleFunction(listOf(P0::class)) { body(it[0] as P0) }
  }

  fun build() = ModuleDefinitionData(module, name, events, functions, contracts)
}

@Suppress("UNCHECKED_CAST")
class AsyncFunctionBuilder(@PublishedApi internal val name: String, @PublishedApi internal val owner: ModuleDefinitionBuilder) {
  inline fun <reified P0, reified P1, R> Coroutine(crossinline body: suspend (P0, P1) -> R) {
    owner.functions[name] = ModuleFunction(listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2, R> Coroutine(crossinline body: suspend (P0, P1, P2) -> R) {
    owner.functions[name] = ModuleFunction(listOf(P0::class, P1::class, P2::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Coroutine(
    crossinline body: suspend (P0, P1, P2, P3, P4) -> R,
  ) {
    owner.functions[name] = ModuleFunction(listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> Coroutine(
    crossinline body: suspend (P0, P1, P2, P3, P4, P5) -> R,
  ) {
    owner.functions[name] = ModuleFunction(listOf(P0::class, P1::class, P2::class, P3::class, P4::class, P5::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }
  }
}
