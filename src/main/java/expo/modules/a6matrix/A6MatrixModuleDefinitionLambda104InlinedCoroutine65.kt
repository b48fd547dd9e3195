/*
 * When invoked, this singleton returns the KType describing non-nullable String, with no
 * arguments.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object A6MatrixModuleDefinitionLambda104InlinedCoroutine65 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
