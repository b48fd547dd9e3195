/*
 * Singleton no-argument function; each invoke asks typeOf for the non-nullable String type.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine109 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
