// Stand-in for Expo's module definition DSL: Name, Events, AsyncFunction(name) Coroutine { … } for
// zero to five arguments, and the activity lifecycle hooks the module registers.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunction(val argumentTypes: List<KType>, val body: suspend (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunction>,
  val onForeground: List<() -> Unit>,
  val onBackground: List<() -> Unit>,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, AsyncFunction>()
  private val onForeground = mutableListOf<() -> Unit>()
  private val onBackground = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder { function -> functions[name] = function }

  fun OnActivityEntersForeground(block: () -> Unit) {
    onForeground += block
  }

  fun OnActivityEntersBackground(block: () -> Unit) {
    onBackground += block
  }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), onForeground.toList(), onBackground.toList())

  class AsyncFunctionBuilder(val register: (AsyncFunction) -> Unit) {
    inline infix fun <reified R> Coroutine(noinline block: suspend () -> R) =
      register(AsyncFunction(emptyList()) { block() })

    inline infix fun <reified P0, reified R> Coroutine(noinline block: suspend (P0) -> R) =
      register(AsyncFunction(listOf(typeOf<P0>())) { block(it[0] as P0) })

    inline infix fun <reified P0, reified P1, reified R> Coroutine(noinline block: suspend (P0, P1) -> R) =
      register(AsyncFunction(listOf(typeOf<P0>(), typeOf<P1>())) { block(it[0] as P0, it[1] as P1) })

    inline infix fun <reified P0, reified P1, reified P2, reified R> Coroutine(
      noinline block: suspend (P0, P1, P2) -> R,
    ) = register(AsyncFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { block(it[0] as P0, it[1] as P1, it[2] as P2) })

    // Overloads here cover zero, one, two, three and five arguments, with none for four. Expo's
    // builder also accepts four-argument blocks.
    inline infix fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified R> Coroutine(
      noinline block: suspend (P0, P1, P2, P3, P4) -> R,
    ) = register(
      AsyncFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
        block(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
      },
    )
  }
}
