/*
 * Maps each bot event to an endpoint path, a servant-URL flag and a GET flag, and converts a game
 * Action into its bot event.
 */
package com.sylanix.apps.ludoorg

enum class BotEvents {
    BotsJoinRoom, BotsGetPlayers, BotsRollDice, BotsChooseCoin, BotsRetireCoin, BotsChat;

    fun getEndPoint() =
        when (this) {
            BotsJoinRoom -> "joinroom"
            BotsGetPlayers -> "getplayers"
            BotsRollDice -> "rolldice"
            BotsChooseCoin -> "choosecoin"
            BotsRetireCoin -> "retirecoin"
            BotsChat -> "playerchat"
        }

    fun isServantURL() =
        when (this) {
            // Only the join and player-list events return false.
            BotsGetPlayers, BotsJoinRoom -> false
            BotsRollDice, BotsChooseCoin, BotsRetireCoin, BotsChat -> true
        }

    fun isHTTPGetMethod() =
        when (this) {
            BotsJoinRoom, BotsRollDice, BotsChooseCoin, BotsRetireCoin -> true
            // These two return false, so they are not sent as GET.
            BotsGetPlayers, BotsChat -> false
        }

    companion object {
        /**
         * Any other Action falls back to BotsRollDice, so this never returns BotsJoinRoom,
         * BotsGetPlayers or BotsChat.
         */
        fun of(action: Action) = when (action) {
            Action.RollDice -> BotsRollDice
            Action.ChooseCoin -> BotsChooseCoin
            Action.RetireCoin -> BotsRetireCoin
            else -> BotsRollDice
        }
    }
}
