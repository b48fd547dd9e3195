/*
 * Redacts a reaction by id through a room handle that use releases afterwards, without taking the
 * module mutex.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.use

internal suspend fun A6MatrixModule.redactReaction(roomId: String, reaction: ReactionPolicy.Reaction) {
    val room = sdk().getRoom(roomId)
    room!!.use { it.redact(reaction.id, reason = null) }
}
