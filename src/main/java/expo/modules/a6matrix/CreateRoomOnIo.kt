/*
 * Creates a room on the IO pool and returns what A6MatrixCreateRoom.run yields.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateRoomOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    suspend operator fun invoke(args: Array<Any?>): Any? {
        val name = args[0] as String
        // Unchecked: only the List itself is checked here, not that its elements are Strings.
        val users = args[1] as List<String>
        val direct = args[2] as Boolean
        // direct is passed before users; keep this order when editing.
        return withContext(Dispatchers.IO) { A6MatrixCreateRoom(module, name, direct, users).run() }
    }
}
