/*
 * Each call returns the reflected type List<Double> as a KType, non-nullable, with its Double
 * element argument kept.
 */
package expo.modules.a6matrix

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object A6MatrixModuleListType88 : Function0<KType> {

	override fun invoke() =
		typeOf<List<Double>>()
}
