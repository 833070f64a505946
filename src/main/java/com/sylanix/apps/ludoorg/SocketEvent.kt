/*
 * Maps integer event codes to named constants and back, with one code per constant.
 */
package com.sylanix.apps.ludoorg

enum class SocketEvent(val value: Int) {
    MatchStart(0),
    RollDice(1),
    SelectCoin(2),
    RetireCoin(3),
    Chat(4),
    ChatStatus(5),
    Emoji(6),
    Emoticon(7),
    MatchData(101),
    MatchJoined(102),
    NoRoom(103),
    RoomFull(104),
    RefreshLounge(105),
    StartMatch(106),
    MatchStarted(107),
    MatchPlayingAlready(108),
    HostDisconnected(109),
    PlayerDropped(110),
    TimedOut(111),
    VoluntaryExit(112),
    RejoinStatus(113),
    MatchSynced(114),
    ResetCounter(115),
    ReconnectingStatus(116);

    companion object {
        /**
         * Searches every entry linearly and returns null for a code no entry uses, such as 8 or
         * 100, so callers must handle unknown codes.
         */
        fun of(value: Int): SocketEvent? {
            return values().find { it.value == value }
        }
    }
}
