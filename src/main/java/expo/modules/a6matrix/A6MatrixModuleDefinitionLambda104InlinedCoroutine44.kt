/*
 * Holds no state; each invoke builds and returns the KType for non-nullable String.
 */
package expo.modules.a6matrix

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object A6MatrixModuleDefinitionLambda104InlinedCoroutine44 : Function0<KType> {
  override public fun invoke(): KType = typeOf<String>()
}
