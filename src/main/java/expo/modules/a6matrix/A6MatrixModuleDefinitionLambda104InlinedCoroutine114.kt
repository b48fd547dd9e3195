/*
 * Singleton function object; invoking it returns the KType for non-nullable String, built by
 * typeOf.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine114 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
