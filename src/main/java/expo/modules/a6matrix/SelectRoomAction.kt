package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/**
 * Выбор активного чата. Находит [Room] по [roomId], проверяет его через [IncomingPolicy.requireRoom],
 * снимает старый listener и timeline и подписывается на новый,
 * подгружая до 30 событий истории.
 */
internal class SelectRoomAction(
    private val module: A6MatrixModule,
    private val roomId: String,
) {
    /** @return результат подгрузки истории назад. */
    suspend operator fun invoke(): Boolean = module.mutex.withLock {
        // The whole selection runs under module.mutex, so it never interleaves with another
        // selection or a typing notice.
        val client = module.sdk()
        val lifetime = module.lifetime
        val room = client.getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
        // Both checks run before any state changes: if the room is missing or rejected, the
        // previous listener and timeline stay in place.
        IncomingPolicy.requireRoom(room.isEncrypted())
        requireNotNull(module.sync).roomListService().setRoomSubscriptions(listOf(roomId))

        // Снять старый listener и его timeline до создания нового и объявить активный чат.
        module.listener?.cancel()
        // The listener is released before its timeline, because it was attached to that timeline.
        module.listenerClose?.run()
        module.listener = null
        module.listenerClose = null
        module.timelineClose?.run()
        module.timeline = null
        module.timelineClose = null
        module.activeRoom = roomId
        PushStore.activeRoom = roomId
        // Уже показанные уведомления этого чата гасим явно.
        PushNotifier.cancel(module.context(), roomId)

        // Кэшируем число участников (не более 100 000) до подписки на события.
        module.activeMembers = room.joinedMembersCount().coerceAtMost(100_000u).toInt()
        // Очищаем ленту перед созданием нового timeline.
        synchronized(module.items) { module.items.clear() }
        module.timeline = room.timeline()
        module.timelineClose = module.timeline?.let {
            ConfirmableClose(TimelineIsDestroyed(it), TimelineCloser(it))
        }
        val timeline = requireNotNull(module.timeline)
        module.listener = timeline.addListener(
            TimelineDiffListener(module, client, lifetime, timeline, roomId),
        )
        module.listenerClose = module.listener?.let {
            ConfirmableClose(TaskIsDestroyed(it), TaskCloser(it))
        }

        // Индикатор печатания: прежнюю подписку отменяем, оформляем новую.
        module.typingHandle?.cancel()
        val myId = client.userId()
        module.typingHandle = room.subscribeToTypingNotifications(
            TypingListener(module, myId, client, lifetime, roomId, room),
        )

        // Подгружаем до 30 событий истории.
        timeline.paginateBackwards(30u)
    }
}
