package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateRoomOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    suspend operator fun invoke(args: Array<Any?>): Any? {
        val arg0 = args[0] as String
        // Unchecked: only the List is verified, so non-String elements are not caught here.
        val arg1 = args[1] as List<String>
        val arg2 = args[2] as Boolean
        // arg2 is passed before arg1; keep this order when editing.
        return withContext(Dispatchers.IO) { A6MatrixCreateRoom(module, arg0, arg2, arg1).run() }
    }
}
