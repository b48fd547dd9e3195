/*
 * A stateless singleton that, when invoked, returns the reflected Kotlin type for non-nullable
 * String.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object A6MatrixModuleDefinitionLambda104InlinedCoroutine64 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
