/*
 * A stateless singleton yielding the reflected String type, non-nullable, whenever it is invoked.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object A6MatrixModuleDefinitionLambda104InlinedCoroutine75 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
