/*
 * A stateless function object returning typeOf String, the reflected non-nullable String type, on
 * each call.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object A6MatrixModuleDefinitionLambda104InlinedCoroutine69 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
