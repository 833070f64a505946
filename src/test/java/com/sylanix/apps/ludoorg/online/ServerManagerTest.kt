/*
 * Tests ServerManager on its own, outside the activity, against a StandInServer. A SocketListener
 * turns each callback into a short string in events, with roll messages also kept in messages. A
 * SecondPlayer client takes the other seat and shows what the other device receives. waitFor
 * advances the main looper between real sleeps, because socket callbacks arrive on other threads,
 * and its failure message includes every event recorded so far.
 */
package com.sylanix.apps.ludoorg.online

import android.app.Application
import android.os.Looper
import com.sylanix.apps.ludoorg.Action
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.ServerManager
import com.sylanix.apps.ludoorg.util.SocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StandInServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ServerManager against the stand-in game server, with a second player as a plain socket.io
 * client: what reaches the SocketListener and what the other device receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerManagerTest {

    private lateinit var server: StandInServer
    /**
     * Written from whichever thread delivers the callback while the test thread reads it, so a
     * copy-on-write list is used.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val messages = CopyOnWriteArrayList<JSONObject>()
    /**
     * Each callback adds one string made of the fields the test asserts on.
     */
    private val listener = object : SocketListener {
        override fun socketClientConnected() { events += "connected" }
        override fun socketClientReconnecting() { events += "reconnecting" }
        override fun socketResetCounter() { events += "resetCounter" }
        override fun socketHostDisconnected() { events += "hostDisconnected" }
        override fun socketClientDisconnected() { events += "disconnected" }
        override fun socketMatchJoined(players: Array<JSONObject>, expiry: Int) { events += "joined ${players.size} $expiry" }
        override fun socketMatchRoomFull() { events += "roomFull" }
        override fun socketMatchPlayingAlready() { events += "playingAlready" }
        // Produces, for example, "started app-player:0, p2:2": id and colour for each player,
        // joined by ", ".
        override fun socketMatchStarted(players: Array<JSONObject>) { events += "started " + players.joinToString { it.getString("id") + ":" + it.getInt("color") } }
        override fun socketDiceRolledReceived(messageObject: JSONObject) { events += "dice ${messageObject.getInt("dice_result")}"; messages += messageObject }
        override fun socketCoinChosenReceived(messageObject: JSONObject) { events += "coin" }
        override fun socketCoinRetiredReceived(messageObject: JSONObject) { events += "retired" }
        override fun socketSyncMessageAcknowledged(playerId: String, messageId: Int) { events += "ack $playerId $messageId" }
        override fun socketEmoticonReceived(messageObject: JSONObject) { events += "emoticon" }
        override fun socketEmojiReceived(messageObject: JSONObject) { events += "emoji ${messageObject.getInt("emoji_index")}" }
        override fun socketChatMessageReceived(messageObject: JSONObject) { events += "chat ${messageObject.getString("chat_message")}" }
        override fun socketChatStatusReceived(messageObject: JSONObject) { events += "chatStatus" }
        override fun socketPlayerDropped(player: JSONObject) { events += "dropped ${player.getString("id")}" }
        override fun socketPlayerReconnectStatus(status: Boolean, playerId: String, totalLives: Int) { events += "reconnect $status $playerId $totalLives" }
        override fun socketRefreshLounge(players: Array<JSONObject>) { events += "lounge ${players.size}" }
        override fun socketClientRejoinStatus(status: Boolean, message: JSONObject) { events += "rejoin $status" }
    }

    @Before
    fun setUp() {
        // A fresh server is started for each test and stopped in tearDown.
        server = StandInServer.start(0)
        DOPlayer.mdbId = "app-player"
        DOPlayer.playerName = "App Player"
        DOPlayer.countryID = 104
        DOPlayer.profileID = 3
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Makes at most 150 rounds of 50 ms real sleep plus 50 ms looper time, about 7.5 s of real
     * time.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(150) {
            if (condition()) return
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out waiting for $what; events: $events")
    }

    @Test
    fun publicTwoPlayerMatchStartsAndDiceRollsReachEachSide() {
        // This client is used for HTTP first and only connects its socket later.
        val opponent = SecondPlayer(server.baseUrl(), "p2")
        // The room lookup for the app player's id supplies the socket_url the manager connects to.
        val socketUrl = opponent.get("ludo-t/public/bi?id=app-player").getString("socket_url")
        val manager = ServerManager(RuntimeEnvironment.getApplication(), listener, socketUrl)
        manager.connect(-1, false, 2, true)
        // Both the manager's connected flag and a "joined" callback are needed.
        waitFor("connect") { manager.connected && events.any { it.startsWith("joined") } }

        opponent.connect(opponent.get("ludo-t/public/bi?id=p2").getString("socket_url"), -1, 2)
        waitFor("match start") { events.any { it.startsWith("started") } }
        // The app player joined first and holds colour 0, while p2 holds colour 2.
        assertTrue(events.toString(), events.contains("started app-player:0, p2:2"))

        // setDiceRoll(1, 6, …) gives message id 1 and result 6. The own ack below expects id 1.
        val roll = Message(Action.RollDice, publish = true)
        roll.setPlayer(PlayerData(id = "app-player", color = CoinType.Green))
        roll.setDiceRoll(1, 6, 10f, 20f, 60f, 70f)
        var response: JSONObject? = null
        manager.publish(roll) { response = it }
        // The publish callback receives the server's reply, whose queued field is checked next.
        waitFor("own roll queued") { response != null && opponent.ofType(1).isNotEmpty() }
        assertEquals(true, response!!.getBoolean("queued"))
        assertEquals(6, opponent.ofType(1)[0].getInt("dice_result"))
        // the server echoes the sync message to its sender: acknowledged, not handed on as an opponent's
        waitFor("own ack") { events.contains("ack app-player 1") }
        // The echoed roll produced an ack only, and no dice event.
        assertTrue(events.none { it.startsWith("dice") })

        // The received roll is copied and rewritten as p2's message 2, with colour 2 and result 3.
        opponent.send(JSONObject(opponent.ofType(1)[0].toString()).put("message_id", 2).put("sender_id", "p2")
            .put("mdb_id", "p2").put("sender_color", 2).put("dice_result", 3))
        waitFor("opponent roll") { events.contains("dice 3") }
        // The opponent's roll is both handed on as a dice event and acknowledged.
        assertTrue(events.contains("ack p2 2"))
        // The manager is disconnected before tearDown stops the server.
        manager.disconnect()
    }
}
