package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Type descriptor for a String argument.
object AsyncStringType2 : () -> KType {
  /**
   * Non-nullable String, so the descriptor does not admit null.
   */
  override fun invoke(): KType = typeOf<String>()
}
