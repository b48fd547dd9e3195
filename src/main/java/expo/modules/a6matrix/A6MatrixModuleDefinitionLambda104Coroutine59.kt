/*
 * Returns the non-nullable Kotlin String type as a KType when invoked.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104Coroutine59 : () -> KType {
  override fun invoke() = typeOf<String>()
}
