package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.use

internal suspend fun A6MatrixModule.openRoom(roomId: String) {
    mutex.withLock {
        val client = sdk()
        val owner = lifetime
        require(activeRoom == roomId)
        // A missing room counts as unencrypted, so only rooms known to be encrypted pass the
        // policy and get subscribed.
        IncomingPolicy.requireRoom(client.getRoom(roomId)?.use { it.isEncrypted() } == true)
        check(owner.isCurrent()) { "Сессия завершена" }
        requireNotNull(sync).start()
        sync!!.roomListService().setRoomSubscriptions(listOf(roomId))
        // The session may have been replaced or ended while suspended
        check(this.client === client && !authFailed && owner.isCurrent()) { "Сессия завершена" }
        requireNotNull(timeline).retryDecryption(emptyList())
        timeline!!.paginateBackwards(30u)
    }
}
