/*
 * Gives each match action a stable integer code, a server endpoint name and a choice of HTTP
 * method. endPoint() and isHTTPGetMethod() are exhaustive when-expressions, so a new constant
 * fails to compile until both functions have a branch for it.
 */
package com.sylanix.apps.ludoorg

enum class PusherMatchEvent(val value: Int) {
    MatchStart(0),
    RollDice(1),
    SelectCoin(2),
    RetireCoin(3),
    Chat(4),
    ChatStatus(5),
    Emoji(6),
    Emoticon(7),
    BotsJoinRoom(8),
    BotsGetPlayers(9),
    BotsGetOnePlayer(10),
    BotsRollDice(11),
    BotsChooseCoin(12),
    BotsRetireCoin(13),
    BotsChat(14),
    MatchExit(15),
    MatchRejoined(16);

    companion object {
        /**
         * Linear scan over the constants; returns null when no constant has the given code.
         */
        fun of(value: Int) = values().find { it.value == value }
    }

    fun endPoint() = when (this) {
        MatchStart -> "publishStartMatchEvent"
        RollDice -> "throwDice"
        SelectCoin -> "selectCoin"
        RetireCoin -> "retireCoin"
        Chat -> "sendChat"
        ChatStatus -> "sendChatStatus"
        Emoji -> "sendEmoji"
        Emoticon -> "ChangeEmoticon"
        BotsJoinRoom -> "joinroom"
        BotsGetPlayers -> "startmatch"
        BotsGetOnePlayer -> "getplayer"
        BotsRollDice -> "rolldice"
        BotsChooseCoin -> "choosecoin"
        BotsRetireCoin -> "retirecoin"
        BotsChat -> "playerchat"
        MatchExit -> "exitMatch"
        MatchRejoined -> "rejoinedMatch"
    }

    fun isHTTPGetMethod() = when (this) {
        MatchStart,
        RollDice,
        SelectCoin,
        RetireCoin,
        Chat,
        ChatStatus,
        Emoji,
        Emoticon,
        BotsGetPlayers,
        BotsGetOnePlayer,
        BotsChat,
        MatchExit, MatchRejoined -> false
        // Only these four bot actions return true; every other action returns false.
        BotsJoinRoom,
        BotsRollDice,
        BotsChooseCoin,
        BotsRetireCoin -> true
    }

}
