/*
 * Singleton function object supplying the non-nullable String KType, built by typeOf, when
 * invoked.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine112 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String>()
}
