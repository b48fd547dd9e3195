// Stand-in for Expo's module base class: the module describes itself in definition() and sends
// events to JavaScript through sendEvent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) = appContext.eventSink(name, body)

  abstract fun definition(): ModuleDefinitionData
}
