/*
 * Singleton no-argument function that returns typeOf's KType for non-nullable String on each call.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine113 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
