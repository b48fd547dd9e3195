/*
 * Zero-argument singleton yielding the reflected type of String, never a nullable variant.
 */
package expo.modules.a6matrix

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object A6MatrixModuleDefinitionLambda104InlinedCoroutine45 : Function0<KType> {
  override public fun invoke(): KType = typeOf<String>()
}
