// Stand-in for the Expo host (React Native's app context). Expo itself is not runnable here: this
// carries the Android context the module asks for and hands the module's events on to the host.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
  internal var eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> }
}
