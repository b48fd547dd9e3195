/*
 * Each call returns the non-nullable reflected type String as a KType.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object A6MatrixModuleStringType86 : Function0<KType> {

	override fun invoke() = typeOf<String>()
}
