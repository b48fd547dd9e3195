/*
 * Singleton no-argument function; invoking it returns the non-nullable String KType from typeOf.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine103 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
