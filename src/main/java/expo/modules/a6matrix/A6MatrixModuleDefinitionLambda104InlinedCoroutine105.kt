/*
 * Singleton function object whose invoke call returns the non-nullable String KType, built by
 * typeOf.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine105 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
