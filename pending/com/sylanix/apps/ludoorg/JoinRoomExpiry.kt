package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.util.ServerManager
import org.json.JSONObject

internal class JoinRoomExpiry(
    private val host: ServerGameActivity
) : (JSONObject?) -> Unit {

    override fun invoke(json: JSONObject?) {
        if (json != null) {
            val expiry = json.getInt("expiry")
            // Below 4, joining is retried after 3000 * (expiry + 1) ms: expiry 0 waits 3 s, expiry
            // 3 waits 12 s.
            if (expiry < 4) {
                host.lounge?.setTitle("Reconnecting..")
                host.handler.postDelayed({ host.joinRoom() }, (3000 * (expiry + 1)).toLong())
            } else {
                host.roomNo = json.getInt("room")
                host.manager = ServerManager(
                    host,
                    host,
                    json.getString("servant")
                )
                host.manager?.connect(host.roomNo, false, host.totalPlayersRequired, false)
                host.publicMatchData = json
            }
        } else {
            // A null reply is treated as a server error.
            host.joinRoomServerError(host)
        }
    }
}
