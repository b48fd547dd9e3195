/*
 * Returns the reflected KType of String each time it is invoked.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object InlinedCoroutineStringType99 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
