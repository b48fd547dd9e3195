/*
 * Builds a summary of a joined room: its name, direct and encrypted flags, the own user's invite
 * and rename rights, and a list of joined or invited members with roles. Everything runs under the
 * module mutex. The room must exist and be joined. Power levels are read next, then the
 * best-effort ignore list, then members chunk by chunk, then room info. Each native handle is
 * released in its own finally block, innermost first, so later failures still free earlier
 * handles.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MembershipState
import org.matrix.rustcomponents.sdk.PowerLevel
import uniffi.ruma_events.StateEventType

internal suspend fun A6MatrixModule.loadRoomDetails(roomId: String): Map<String, Any> =
    mutex.withLock {
        val client = sdk()

        // A missing room throws here, before the outer try, so there is no handle to destroy.
        val room = client.getRoom(roomId)
            ?: throw IllegalArgumentException("Чат не найден")
        try {
            if (room.membership() != Membership.JOINED) {
                throw IllegalStateException("Вы не участник этого чата")
            }
            val ownUserId = client.userId()

            val powerLevels = room.getPowerLevels()
            try {
                // Игнор-лист и собственный уровень нужны для ролей участников.
                val myPowerLevel = powerLevels.userPowerLevels()[ownUserId] ?: 0L
                // Если игнор-лист не загрузился, считаем его пустым.
                val ignoredUsers = try {
                    client.ignoredUsers().toSet()
                } catch (ignored: Throwable) {
                    emptySet()
                }

                val members = ArrayList<Map<String, Any>>()
                val iterator = room.members()
                try {
                    // Загружаем не больше 2000 участников, порциями по 200.
                    while (members.size < 2000) {
                        // A null or empty chunk ends paging.
                        val chunk = iterator.nextChunk(200u) ?: break
                        if (chunk.isEmpty()) break
                        for (member in chunk) {
                            val membership = when (member.membership) {
                                is MembershipState.Join -> "join"
                                is MembershipState.Invite -> "invite"
                                else -> continue
                            }
                            val level = when (val power = member.powerLevel) {
                                is PowerLevel.Value -> power.value
                                // Инфинити/непонятное — считаем полным админом.
                                else -> 100L
                            }
                            val own = member.userId == ownUserId
                            members += mapOf(
                                "userId" to member.userId,
                                "name" to (member.displayName ?: ""),
                                "membership" to membership,
                                "powerLevel" to level.toDouble(),
                                "ignored" to (member.userId in ignoredUsers),
                                "own" to own,
                                "canKick" to (!own && powerLevels.canOwnUserKick() && myPowerLevel > level),
                            )
                        }
                    }
                } finally {
                    iterator.close()
                }

                val roomInfo = room.roomInfo()
                try {
                    val name = room.displayName() ?: "Чат"
                    val direct = roomInfo.isDirect
                    val encrypted = room.isEncrypted()
                    // This map is the value of the nested try blocks and of withLock.
                    mapOf(
                        "name" to name,
                        "direct" to direct,
                        "encrypted" to encrypted,
                        "canInvite" to powerLevels.canOwnUserInvite(),
                        "canRename" to powerLevels.canOwnUserSendState(
                            StateEventType.RoomName
                        ),
                        "members" to members,
                    )
                } finally {
                    roomInfo.destroy()
                }
            } finally {
                powerLevels.close()
            }
        } finally {
            // Ошибки освобождения комнаты игнорируются.
            try {
                // Errors from destroy are swallowed so they cannot replace the result or an
                // earlier exception.
                room.destroy()
            } catch (ignored: Throwable) {
            }
        }
    }
