/*
 * Holds one game-sync event as a JSON-backed message. parseJSON reads the "event" code to pick a
 * SyncAction, then setJSON fills the shared state (timer, lives, coin positions, host, turn, last
 * dice) and the fields for that action. getJSON writes only the id, player, room, a numeric type
 * and the action fields, never the shared state. Equality and hashing use the id alone.
 */
package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.SyncAction
import org.json.JSONException
import org.json.JSONObject

/**
 * Default arrays are built anew for each instance, and setJSON overwrites their contents in place.
 */
data class SyncMessage(
    val id: Int,
    val action: SyncAction,
    var diceResult: Int = 1,
    var startPointX: Float = 0f,
    var startPointY: Float = 0f,
    var endPointX: Float = 0f,
    var endPointY: Float = 0f,
    var coinPosition: Int = -1,
    var hasRetired: Boolean = false,
    var timedOut: Boolean = false,
    var count: Int = 0,
    var lives: Array<Int> = arrayOf(5, 5, 5, 5),
    var positions: Array<Array<Int>> = arrayOf(
        arrayOf(0, 0, 0, 0),
        arrayOf(0, 0, 0, 0),
        arrayOf(0, 0, 0, 0),
        arrayOf(0, 0, 0, 0)
    ),
    var hostPlayerIndex: Int = 0,
    var whosTurn: Int = 0,
    var lastDiceResult: Int = 1
) {
    @Throws(JSONException::class)
    fun setJSON(data: JSONObject) {
        // Each optional key that is missing resets its field to a fallback, so stale values from
        // an earlier setJSON call do not survive.
        timedOut = if (data.has("timedOut")) {
            data.getBoolean("timedOut")
        } else {
            false
        }

        // The "time" key feeds count.
        count = if (data.has("time")) {
            data.getInt("time")
        } else {
            0
        }

        if (data.has("lives")) {
            val livesArray = data.getJSONArray("lives")

            // Exactly four entries are read. A shorter array throws JSONException, and any extra
            // entries are ignored.
            for (index in 0..3) {
                lives[index] = livesArray.getInt(index)
            }
        }

        if (data.has("coins")) {
            val coinsArray = data.getJSONArray("coins")

            // Reads a 4 by 4 grid. Every inner array must hold at least four ints, or the call
            // throws partway through, leaving earlier rows already updated.
            for (index in 0..3) {
                val coinsSubArray = coinsArray.getJSONArray(index)

                for (subIndex in 0..3) {
                    positions[index][subIndex] = coinsSubArray.getInt(subIndex)
                }
            }
        }

        hostPlayerIndex = if (data.has("host")) {
            data.getInt("host")
        } else {
            0
        }

        whosTurn = if (data.has("whos")) {
            data.getInt("whos")
        } else {
            0
        }

        // When "lastDice" is absent this falls back to 0, not to the constructor default of 1.
        lastDiceResult = if (data.has("lastDice")) {
            data.getInt("lastDice")
        } else {
            0
        }

        // Action keys are read without has() checks, so a missing key throws JSONException.
        when (action) {
            SyncAction.RollDice -> {
                diceResult = data.getInt("diceResult")
                // JSON numbers come back as Double and are narrowed to Float.
                startPointX = data.getDouble("startPointX").toFloat()
                startPointY = data.getDouble("startPointY").toFloat()
                endPointX = data.getDouble("endPointX").toFloat()
                endPointY = data.getDouble("endPointY").toFloat()
            }
            SyncAction.ChooseCoin -> {
                coinPosition = data.getInt("position")
            }
            SyncAction.RetireCoin -> {
                hasRetired = data.getBoolean("hasCut")
            }
            else -> {
                // Do nothing
            }
        }
    }

    @Throws(JSONException::class)
    fun getJSON(roomNo: Int, playerId: String): JSONObject {
        val data = JSONObject()
        data.put("messageId", id)
        data.put("playerId", playerId)
        data.put("room", roomNo)

        // RollDice, ChooseCoin and RetireCoin map to types 1, 2 and 3. Any other action produces
        // an object with no "type" key.
        when (action) {
            SyncAction.RollDice -> {
                data.put("type", 1)
                data.put("diceResult", diceResult)
                data.put("startPointX", startPointX)
                data.put("startPointY", startPointY)
                data.put("endPointX", endPointX)
                data.put("endPointY", endPointY)
            }
            SyncAction.ChooseCoin -> {
                data.put("type", 2)
                data.put("position", coinPosition)
            }
            SyncAction.RetireCoin -> {
                data.put("type", 3)
                data.put("hasCut", hasRetired)
            }
            else -> {
                // Do nothing
            }
        }

        return data
    }

    // Messages are identified by their id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes makes subclasses never equal to a SyncMessage.
        if (javaClass != other?.javaClass) return false

        other as SyncMessage

        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {
        @Throws(JSONException::class)
        fun parseJSON(data: JSONObject): SyncMessage? {
            // An unknown event code yields null. A missing "event" or "messageId" key throws
            // instead.
            val type = data.getInt("event")
            val syncAction = SyncAction.of(type)

            if (syncAction != null) {
                val id = data.getInt("messageId")
                val localMessage = SyncMessage(id, syncAction)
                localMessage.setJSON(data)
                return localMessage
            }

            return null
        }
    }
}
