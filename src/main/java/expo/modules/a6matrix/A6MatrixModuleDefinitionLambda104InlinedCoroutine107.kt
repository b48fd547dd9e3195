/*
 * Returns the non-nullable String KType through typeOf whenever this singleton function is
 * invoked.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine107 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
