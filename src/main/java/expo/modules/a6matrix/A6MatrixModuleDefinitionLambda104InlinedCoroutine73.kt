/*
 * Each call to this object returns a KType describing non-nullable String and keeps no state.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object A6MatrixModuleDefinitionLambda104InlinedCoroutine73 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
