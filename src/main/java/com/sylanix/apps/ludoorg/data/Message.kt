/*
 * Converts a single game action to and from JSON and builds the outgoing messages for it.
 * parseJSON reads "type" to pick an Action, fills the shared sender fields, and then fills either
 * board-state fields (dice, coins, lives, turn) or social fields (chat, emoji, recipients). It
 * finishes with the keys that only that action uses. getJSON writes the same keys back, choosing
 * the group by action.isAsync(). The companion factories stamp outgoing messages with
 * DOPlayer.mdbId, and every field stays mutable so callers can adjust a message before sending it.
 */
package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.Action
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.SocketEvent
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.intArray
import org.json.JSONArray
import org.json.JSONObject

/**
 * publish and refresh are only stored here. They are set through the constructor or overwritten
 * together by execute.
 */
class Message(val action: Action, var publish: Boolean = false, var refresh: Boolean = false)
{
    companion object
    {
        // message_id, mdb_id, sender_id and sender_color are required, and org.json's getInt and
        // getString throw JSONException when a key is missing. If CoinType.of rejects the color
        // code, senderColor stays null.
        private fun prepareCommon(obj: JSONObject, msg: Message): Message
        {
            msg.id = obj.getInt("message_id")
            msg.deviceId = obj.getString("mdb_id")
            msg.senderId = obj.getString("sender_id")
            CoinType.of(obj.getInt("sender_color"))?.let { msg.senderColor = it }
            return msg
        }

        // Every key read here is optional and falls back to a default. Whatever "lives" and
        // "coins" hold, only their first four entries are read.
        private fun prepareSyncMessage(obj: JSONObject, msg: Message): Message
        {
            msg.timedOut = if(obj.has("timed_out")) obj.getBoolean("timed_out") else false
            msg.isAuto = if(obj.has("is_auto")) obj.getBoolean("is_auto") else false
            msg.count = if(obj.has("time")) obj.getInt("time") else 0

            if(obj.has("lives"))
            {
                val temp = obj.getJSONArray("lives")
                // A "lives" array with fewer than four numbers makes getInt throw, and any extra
                // entries are ignored.
                for(i in 0 until 4)
                    msg.lives[i] = temp.getInt(i)
            }

            if(obj.has("coins"))
            {
                val temp = obj.getJSONArray("coins")
                for(i in 0 until 4)
                {
                    // "coins" is a 4×4 nesting, so coins[i][k] lands in positions[i][k].
                    val j = temp.getJSONArray(i)
                    for(k in 0 until 4)
                        msg.positions[i][k] = j.getInt(k)
                }
            }
            // A missing "host" or "whos_turn" is treated as code 0. If CoinType.of returns null,
            // the field keeps its previous value.
            CoinType.of(if(obj.has("host")) obj.getInt("host") else 0)?.let { msg.hostPlayer = it }
            CoinType.of(if(obj.has("whos_turn")) obj.getInt("whos_turn") else 0)?.let { msg.whosTurn = it }
            msg.lastDiceResult = if(obj.has("last_dice")) obj.getInt("last_dice") else 0
            // -1 is the fallback for "no last coin", which matches the field's own default.
            msg.lastCoinPosition = if(obj.has("last_coin_position")) obj.getInt("last_coin_position") else -1
            // Only the first two ints of each inner array are kept. Without the key, coinChoices
            // stays null.
            if(obj.has("coin_choices"))
            {
                val coinChoices: MutableList<Array<Int>> = mutableListOf()
                val coinChoicesJ = obj.getJSONArray("coin_choices")
                for(i in 0 until coinChoicesJ.length())
                    coinChoices.add(arrayOf(coinChoicesJ.getJSONArray(i).getInt(0), coinChoicesJ.getJSONArray(i).getInt(1)))
                msg.coinChoices = coinChoices.toTypedArray()
            }
            return msg
        }

        // Every key here is optional, and fields keep their defaults when a key is absent.
        private fun prepareAsyncMessage(obj: JSONObject, msg: Message): Message
        {
            if(obj.has("recipients"))
                // Recipient codes that CoinType.of rejects become Green instead of being dropped,
                // so the array keeps the JSON's length. For example, [valid, unknown] yields [its
                // color, Green].
                msg.recipients = obj.intArray("recipients").map {
                    CoinType.of(it) ?: CoinType.Green
                }.toTypedArray()
            if(obj.has("duration"))
                msg.delay = obj.getLong("duration")
            if(obj.has("is_from_bot"))
                msg.isServerBot = obj.getBoolean("is_from_bot")
            return msg
        }

        // Returns null when "type" maps to no Action. Otherwise the common fields are read first,
        // then the sync or async helper runs, then the action's own keys, which are read with
        // throwing getters and so are required.
        fun parseJSON(data: JSONObject): Message?
        {
            val action = Action.of(data.getInt("type"))
            action?.let {
                return when(it)
                {
                    Action.RollDice -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareSyncMessage(data, message)
                        message.diceResult = data.getInt("dice_result")
                        // The coordinates travel as JSON numbers and are narrowed to Float on
                        // receipt.
                        message.startPointX = data.getDouble("start_point_x").toFloat()
                        message.startPointY = data.getDouble("start_point_y").toFloat()
                        message.endPointX = data.getDouble("end_point_x").toFloat()
                        message.endPointY = data.getDouble("end_point_y").toFloat()
                        message
                    }
                    Action.ChooseCoin -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareSyncMessage(data, message)
                        message.coinPosition = data.getInt("position")
                        message
                    }
                    Action.RetireCoin -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareSyncMessage(data, message)
                        message.hasRetired = data.getBoolean("has_retired")
                        message
                    }
                    Action.Emoji -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareAsyncMessage(data, message)
                        // If the index maps to no Emoji, emoji stays null and getJSON later omits
                        // "emoji_index".
                        Emoji.of(data.getInt("emoji_index"))?.let { message.emoji = it }
                        message
                    }
                    Action.Emoticon -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareAsyncMessage(data, message)
                        Emoticon.of(data.getInt("emoticon_index"))?.let { message.emoticon = it }
                        message
                    }
                    Action.Chat -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareAsyncMessage(data, message)
                        message.chatMessage = data.getString("chat_message")
                        message
                    }
                    Action.ChatStatus -> {
                        val message = Message(action)
                        prepareCommon(data, message)
                        prepareAsyncMessage(data, message)
                        message.chatStatus = data.getBoolean("chat_status")
                        message
                    }
                }
            }
            return null
        }

        // Builds a dice roll with generated touch points. Sender fields stay at their defaults,
        // and setPlayer can fill them. Without a screen, all four points stay 0f.
        fun randomDiceRollMessage(id: Int, diceResult: Int, screen: Screen?, addRatio: Boolean)
            = Message(Action.RollDice).also {
            it.id = id
            it.diceResult = diceResult

            screen?.let { scr ->
                val points = scr.randomTouchPoints()
                // With addRatio, each coordinate is scaled by the screen ratio, so x = 100 with
                // widthRatio 1.5 becomes 150. Without addRatio, the raw points are kept.
                it.startPointX = points.first.first * (if(addRatio) scr.widthRatio else 1f)
                it.startPointY = points.first.second * (if(addRatio) scr.heightRatio else 1f)
                it.endPointX = points.second.first * (if(addRatio) scr.widthRatio else 1f)
                it.endPointY = points.second.second * (if(addRatio) scr.heightRatio else 1f)
            }
        }

        // publish stays false and only refresh is set. recipients holds only the player's own
        // color, and senderId keeps its default.
        fun prepareSelfChatMessage(message: String, selfPlayer: PlayerData) = Message(Action.Chat, refresh = true).also {
            it.deviceId = DOPlayer.mdbId
            it.chatMessage = message
            it.recipients = arrayOf(selfPlayer.color)
            it.senderColor = selfPlayer.color
        }

        // Sets publish and refresh to true.
        fun emoji(player: PlayerData, emoji: Emoji) = Message(Action.Emoji, true, true).also {
            it.deviceId = DOPlayer.mdbId
            it.senderId = player.id
            it.emoji = emoji
            it.senderColor = player.color

            // Send to all players
            it.recipients = CoinType.values()
        }

        // recipients stays null, so getJSON writes no "recipients" key for this message.
        fun emoticon(player: PlayerData, emoticon: Emoticon) = Message(Action.Emoticon, true, true).also {
            it.deviceId = DOPlayer.mdbId
            it.senderId = player.id
            it.emoticon = emoticon
            it.senderColor = player.color
        }

        fun chat(player: PlayerData, message: String) = Message(Action.Chat, true, true).also {
            it.deviceId = DOPlayer.mdbId
            it.senderId = player.id
            it.chatMessage = message
            it.senderColor = player.color

            // Send to all players
            it.recipients = CoinType.values()
        }

        // As with emoticon, no recipients are set, so the JSON has no "recipients" key.
        fun chatStatus(player: PlayerData, isChatting: Boolean) = Message(Action.ChatStatus, true, true).also {
            it.deviceId = DOPlayer.mdbId
            it.senderId = player.id
            it.chatStatus = isChatting
            it.senderColor = player.color
        }
    }

    // Target end point
    val endPoint: String
    get() = if(action.isAsync()) "publish.async" else "publish.sync"

    // Message identifier
    var id = -1

    // MobileDB ID of the player in whose game board the action is being performed.
    // NOTE: This is *NOT* same as the MobileDB ID of the sender in case of chat and emoji messages!
    var deviceId = ""

    // MobileDB ID of the sender from whose device the message is being sent.
    var senderId = ""

    // Checks if the message came from self player or opponent devices in case of chat and emoji messages
    val isFromOpponent: Boolean
        get() = DOPlayer.mdbId != senderId

    // CoinType of the sender
    var senderColor : CoinType? = null

    // Players to which the message (chat or emoji) should be sent. (Optional)
    var recipients : Array<CoinType>? = null
    /**
     * getJSON writes each of these only when it is non-null, and only for async actions.
     */
    var emoji: Emoji? = null
    var emoticon: Emoticon? = null
    var chatMessage: String? = null
    var chatStatus: Boolean? = null

    // Socket event matching the action type
    val socketEvent
        get() = SocketEvent.of(action.type)

    // Duration received with async messages.
    var delay: Long = 0

    // The message is originally sent from the server bot (Async messages only).
    var isServerBot : Boolean = false

    /**
     * The fields from here on are serialized only for sync actions. diceResult goes out only for
     * RollDice.
     */
    var diceResult = 1
    /**
     * Each inner array is written as a pair from item[0] and item[1], so it needs at least two
     * entries.
     */
    var coinChoices : Array<Array<Int>>? = null
    var coinPosition = -1
    var hasRetired = false
    var timedOut = false
    var isAuto = false
    /**
     * Indexed by player slot, where -1 marks a dropped player. A fresh message starts every slot
     * at 5.
     */
    var lives: Array<Int> = arrayOf(5, 5, 5, 5)
    /**
     * Recomputed on each access. lives [5, -1, 3, -1] gives CoinType.of(1) and CoinType.of(3), and
     * any index that CoinType.of rejects is skipped.
     */
    val droppedPlayers: Array<CoinType>
    get()
    {
        return lives.mapIndexedNotNull { index, item ->
            if (item == -1)
                CoinType.of(index)
            else
                null
        }.toTypedArray()
    }
    /**
     * Four rows of four coin positions, created per instance so messages never share rows. Parsing
     * overwrites the cells in place.
     */
    var positions: Array<Array<Int>> = arrayOf(
        arrayOf(0,0,0,0), arrayOf(0,0,0,0),
        arrayOf(0,0,0,0), arrayOf(0,0,0,0)
    )
    /**
     * getJSON omits "host" and "whos_turn" while these are null.
     */
    var hostPlayer : CoinType? = null
    var whosTurn : CoinType? = null
    var httpAttempts: Int = 0
    var startPointX = 0f
    var startPointY = 0f
    var endPointX = 0f
    var endPointY = 0f
    /**
     * A fresh message uses 1, but prepareSyncMessage stores 0 when "last_dice" is absent. A parsed
     * message and a new one can therefore differ.
     */
    var lastDiceResult = 1
    var lastCoinPosition = -1
    /**
     * Serialized under the key "time".
     */
    var count = 0

    // Only async messages other than chat status are subject to this rule
    val canKickCounterForAsyncMessage = action.isAsync() && action != Action.ChatStatus

    /**
     * Always writes type, message_id, mdb_id, sender_id and sender_color, then only the async keys
     * or the sync keys. The keys mirror those parseJSON reads, so output can be parsed back.
     */
    fun getJSON(): JSONObject {
        val json = JSONObject()
        json.put("type", action.type)
        json.put("message_id", id)
        json.put("mdb_id", deviceId)
        json.put("sender_id", senderId)
        // A null senderColor is written as 0.
        json.put("sender_color", senderColor?.value ?: 0)
        if(action.isAsync())
        {
            recipients?.let {
                val arr = JSONArray()
                it.forEach { p -> arr.put(p.value) }

                json.put("recipients", arr)
            }
            emoji?.let { json.put("emoji_index", it.value) }
            emoticon?.let { json.put("emoticon_index", it.value) }
            chatMessage?.let { json.put("chat_message", it) }
            chatStatus?.let { json.put("chat_status", it) }
        }
        else
        {
            coinChoices?.let {
                val arr = JSONArray()
                it.forEach { item ->
                    val temp = JSONArray()
                    temp.put(item[0])
                    temp.put(item[1])
                    arr.put(temp)
                }
                json.put("coin_choices", arr)
            }
            json.put("timed_out", timedOut)
            json.put("is_auto", isAuto)
            json.put("time", count)

            // temp is reassigned to a new array before "coins" is built, so the lives array is not
            // reused for it.
            var temp = JSONArray()
            lives.forEach { temp.put(it) }
            json.put("lives", temp)

            temp = JSONArray()
            positions.forEach {
                val j = JSONArray()
                it.forEach { k -> j.put(k) }
                temp.put(j)
            }

            json.put("coins", temp)
            hostPlayer?.let { json.put("host", it.value) }
            whosTurn?.let { json.put("whos_turn", it.value) }
            json.put("last_dice", lastDiceResult)
            json.put("last_coin_position", lastCoinPosition)
            // Actions without extra keys fall into the empty else branch.
            when(action)
            {
                Action.RollDice -> {
                    json.put("dice_result", diceResult)

                    json.put("start_point_x", startPointX)
                    json.put("start_point_y", startPointY)
                    json.put("end_point_x", endPointX)
                    json.put("end_point_y", endPointY)
                }
                Action.ChooseCoin -> json.put("position", coinPosition)
                Action.RetireCoin -> json.put("has_retired", hasRetired)
                else -> {}
            }
        }
        return json
    }

    override fun toString(): String
    {
        // Rebuilds the full JSON on each call and pretty-prints it with an indent of two.
        return getJSON().toString(2)
    }

    /**
     * Negation of action.isAsync(), the same test getJSON and endPoint use.
     */
    fun isSync(): Boolean
    {
        return !action.isAsync()
    }

    /**
     * Overwrites both flags at once, replacing the values given to the constructor.
     */
    fun execute(publish: Boolean, refresh: Boolean)
    {
        this.publish = publish
        this.refresh = refresh
    }

    /**
     * Changes only id, diceResult and coinPosition. Board state and sender fields keep their
     * values.
     */
    fun setCoinChosen(id: Int, diceResult: Int, coinPosition: Int)
    {
        this.id = id
        this.diceResult = diceResult
        this.coinPosition = coinPosition
    }

    /**
     * Changes only id and hasRetired.
     */
    fun setCoinRetired(id: Int, hasRetired: Boolean)
    {
        this.id = id
        this.hasRetired = hasRetired
    }

    /**
     * Coordinates are stored exactly as given, without screen-ratio scaling.
     */
    fun setDiceRoll(id: Int, diceResult: Int, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float)
    {
        this.id = id
        this.diceResult = diceResult
        this.startPointX = startPointX
        this.startPointY = startPointY
        this.endPointX = endPointX
        this.endPointY = endPointY
    }

    /**
     * Without a sender, both IDs and the color come from player. With player A and sender B,
     * deviceId is A.id while senderId and senderColor come from B.
     */
    fun setPlayer(player: PlayerData, sender: PlayerData? = null)
    {
        deviceId = player.id
        senderId = sender?.id ?: player.id
        senderColor = sender?.color ?: player.color
    }
}
