/*
 * Singleton no-argument function that returns the KType for Boolean, built by typeOf.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine101 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<Boolean>()
}
