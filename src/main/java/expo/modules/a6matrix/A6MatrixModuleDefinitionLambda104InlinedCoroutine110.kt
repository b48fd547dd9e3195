/*
 * Invoking this singleton function object yields the KType for non-nullable String from typeOf.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine110 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
