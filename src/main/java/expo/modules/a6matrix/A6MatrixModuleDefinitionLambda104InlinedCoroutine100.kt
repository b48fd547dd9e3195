/*
 * Singleton no-argument function that returns the KType for a list of String values.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object A6MatrixModuleDefinitionLambda104InlinedCoroutine100 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<List<String>>()
}
