package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.game.data.CoinType

/**
 * One row of the chat list. A status row ("Typing..") has isStatus set and is removed again when
 * the typing stops. The fields are plain fields because the Java adapters read them.
 */
class ChatData(
    @JvmField val who: CoinType,
    @JvmField val playerName: String,
    @JvmField val message: String,
    @JvmField var time: String,
    @JvmField val profileURI: String?,
    @JvmField val isSelfPlayer: Boolean,
    @JvmField val isStatus: Boolean = false
)
