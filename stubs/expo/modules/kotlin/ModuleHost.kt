// Stand-in for the host side of Expo and React Native: it creates the module's app context, calls a
// registered function by its JavaScript name with JavaScript-like arguments (String, Double, Boolean,
// List, Map), fires the activity lifecycle hooks and collects the events JavaScript would receive.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.runBlocking

class ModuleHost(val module: Module, context: Context) {
  val events: MutableList<Pair<String, Map<String, Any?>>> = CopyOnWriteArrayList()
  private val definition = module.run {
    appContext = AppContext(context)
    appContext.eventSink = { name, body -> events += name to body }
    definition()
  }

  suspend fun call(name: String, vararg args: Any?): Any? {
    val function = requireNotNull(definition.functions[name]) { "No function $name on ${definition.name}" }
    require(args.size == function.argumentTypes.size) {
      "$name takes ${function.argumentTypes.size} arguments, got ${args.size}"
    }
    val converted = Array(args.size) { convert(args[it], function.argumentTypes[it], name) }
    return function.body(converted)
  }

  fun callBlocking(name: String, vararg args: Any?): Any? = runBlocking { call(name, *args) }

  fun enterForeground() = definition.onForeground.forEach { it() }

  fun enterBackground() = definition.onBackground.forEach { it() }

  fun events(name: String): List<Map<String, Any?>> = events.filter { it.first == name }.map { it.second }

  /** JavaScript numbers arrive as Double; everything else must already have the declared type. */
  private fun convert(value: Any?, type: KType, function: String): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "$function: null for a non-null argument" }
      return null
    }
    val target = type.classifier as KClass<*>
    if (value is Number) {
      when (target) {
        Double::class -> return value.toDouble()
        Int::class -> return value.toInt()
        Long::class -> return value.toLong()
        else -> {}
      }
    }
    require(target.isInstance(value)) { "$function: expected ${target.simpleName}, got ${value::class.simpleName}" }
    if (value is List<*>) {
      val element = type.arguments.firstOrNull()?.type ?: return value
      return value.map { convert(it, element, function) }
    }
    return value
  }
}
