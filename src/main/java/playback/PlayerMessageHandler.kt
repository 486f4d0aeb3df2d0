package playback

import player.PlayerState

/**
 * Handles the messages of [player].
 */
class PlayerMessageHandler(val player: PlayerState)
