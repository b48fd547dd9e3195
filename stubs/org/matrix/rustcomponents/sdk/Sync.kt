// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): the sync service and its loop.
package org.matrix.rustcomponents.sdk

import kotlin.concurrent.thread
import standin.homeserver.Homeserver

class SyncServiceBuilder internal constructor(private val client: Client) {
  fun withOfflineMode(): SyncServiceBuilder = this

  fun finish(): SyncService {
    client.checkAlive()
    return SyncService(client)
  }
}

class RoomListService internal constructor() {
  /** Every joined room syncs here, so a subscription changes nothing. */
  fun setRoomSubscriptions(roomIds: List<String>) {}
}

/**
 * Syncs on a daemon thread: a pass on every homeserver change, at least every 100 ms, until stopped,
 * closed, or the session's token is no longer valid.
 */
class SyncService internal constructor(internal val client: Client) {
  @Volatile var uniffiIsDestroyed = false
    private set

  @Volatile private var loop: Thread? = null
  private val roomList = RoomListService()

  fun start() {
    synchronized(this) {
      if (uniffiIsDestroyed) throw IllegalStateException("SyncService has already been destroyed")
      client.checkAlive()
      if (loop?.isAlive == true) return
      val started = thread(start = false, isDaemon = true, name = "standin-sync") { run() }
      loop = started
      started.start()
    }
  }

  private fun run() {
    val me = Thread.currentThread()
    while (loop === me && !uniffiIsDestroyed) {
      val seen = Homeserver.version
      if (!client.syncOnce()) break
      Homeserver.awaitChange(seen, 100)
    }
    synchronized(this) { if (loop === me) loop = null }
  }

  fun stop() {
    val running = synchronized(this) { loop.also { loop = null } }
    if (running != null && running !== Thread.currentThread()) running.join(2_000)
  }

  fun roomListService(): RoomListService = roomList

  fun close() {
    stop()
    uniffiIsDestroyed = true
  }
}
