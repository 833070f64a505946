package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

/**
 * What a turn step or a message does. The numbers are the SocketEvent values, since
 * Message.socketEvent is SocketEvent.of(action.type).
 */
enum class Action(val type: Int) {
    RollDice(1),
    ChooseCoin(2),
    RetireCoin(3),
    Chat(4),
    ChatStatus(5),
    Emoji(6),
    Emoticon(7);

    /**
     * Chats, emojis and emoticons run outside the turn order; the other actions are synced steps.
     */
    fun isAsync(): Boolean = this == Chat || this == ChatStatus || this == Emoji || this == Emoticon

    /**
     * The board line for the player whose step this is, e.g. "Your turn now.." or "Red turn now..".
     */
    fun boardInstruction(isDevicePlayerTurn: Boolean, cPlayer: PlayerData): String {
        val who = if (isDevicePlayerTurn) "Your" else cPlayer.name
        return when (this) {
            RollDice -> "$who turn now.."
            ChooseCoin -> if (isDevicePlayerTurn) "Choose your coin.." else "${cPlayer.name} choosing coin.."
            RetireCoin -> if (isDevicePlayerTurn) "Choose coins to retire.." else "${cPlayer.name} retiring coins.."
            else -> "$who turn now.."
        }
    }

    companion object {
        /**
         * Returns null for a type that no action carries.
         */
        fun of(type: Int): Action? = values().find { it.type == type }
    }
}
