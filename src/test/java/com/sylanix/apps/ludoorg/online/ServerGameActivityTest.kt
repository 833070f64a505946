/*
 * Starts the real ServerGameActivity against a StandInServer created for each test, and fills the
 * other seats with SecondPlayer socket clients. Socket traffic arrives in real time on other
 * threads, while the activity's UI work waits on Robolectric's main looper. waitFor therefore
 * alternates a real sleep with advancing the looper. In public matches the other players are
 * seated before the activity starts, which makes the device's colour predictable. Private fields
 * such as status, gameDice and the manager's socket are read by reflection. Every started activity
 * and opened socket is recorded so tearDown can close it before the server stops.
 */
package com.sylanix.apps.ludoorg.online

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.dialog.ChatDialog
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.view.ChatListAdapter
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.ServerGameActivity
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.game.actors.GameDice
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.screens.GameScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StandInServer
import java.time.Duration

/**
 * ServerGameActivity started as LaunchActivity starts it, against the stand-in server (on the
 * server setting's port), with the other seats taken by SecondPlayer clients.
 */
@RunWith(RobolectricTestRunner::class)
class ServerGameActivityTest {

    /**
     * A new server is created in setUp for each test and stopped in tearDown.
     */
    private lateinit var server: StandInServer
    /**
     * Every SecondPlayer created is added here so tearDown can disconnect it.
     */
    private val players = mutableListOf<SecondPlayer>()
    /**
     * Filled by start(), so tearDown can disconnect each activity's manager.
     */
    private val activities = mutableListOf<ServerGameActivity>()

    /**
     * These DOPlayer fields must be set before any activity starts. "app-player" is the sender_id
     * the tests look for in published messages.
     */
    @Before
    fun setUp() {
        server = StandInServer.start()
        DOPlayer.mdbId = "app-player"
        DOPlayer.playerName = "App Player"
        DOPlayer.countryID = 104
        DOPlayer.profileID = 3
    }

    /**
     * Sockets are closed before the server stops.
     */
    @After
    fun tearDown() {
        // sockets left open would reconnect to the next test's server
        players.forEach { it.disconnect() }
        // The manager may be null, and ?. skips those activities.
        activities.forEach { it.manager?.disconnect() }
        server.stop()
    }

    /** The activity's match state (private to it). */
    private val ServerGameActivity.state
        get() = ServerGameActivity::class.java.getDeclaredField("status").let { it.isAccessible = true; it.get(this) as ServerGameActivity.Status }

    /**
     * Makes at most 400 rounds, each checking the condition and then 10 ms real sleep plus 50 ms
     * looper time: about 4 s real and 20 s of looper time. On timeout it throws with the label
     * given.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) {
            if (condition()) return
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * The lambda adds extras to the Intent. setup() runs create through resume, and the activity
     * is recorded for tearDown.
     */
    private fun start(intent: Intent.() -> Unit): ServerGameActivity =
        Robolectric.buildActivity(ServerGameActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ServerGameActivity::class.java).apply(intent)).setup().get().also { activities += it }

    /** The device player taps the virtual dice, as GameScreen reads a touch. */
    private fun tapDice(activity: ServerGameActivity) {
        // gameDice is private to GameScreen, so it is read through reflection.
        val screen = activity.screen as GameScreen
        val dice = GameScreen::class.java.getDeclaredField("gameDice").let { it.isAccessible = true; it.get(screen) as GameDice }
        // The tap goes at the dice centre.
        val x = (dice.x + dice.width / 2).toInt()
        // Touch y counts down from the top of the screen, but the dice y counts up from the
        // bottom, so it is flipped. For example, height 800, y 100 and dice height 60 give 800 −
        // 130 = 670.
        val y = (screen.height - (dice.y + dice.height / 2)).toInt()
        // A down followed by an up at the same point forms the tap.
        screen.touchDown(x, y, 0, 0)
        screen.touchUp(x, y, 0, 0)
    }

    /** A roll as another device publishes it (Message.getJSON of a RollDice). */
    private fun roll(id: Int, sender: String, color: Int, dice: Int) = JSONObject()
        .put("type", 1).put("message_id", id).put("mdb_id", sender).put("sender_id", sender).put("sender_color", color)
        .put("timed_out", false).put("is_auto", false).put("time", 1)
        .put("lives", JSONArray(listOf(5, 0, 5, 0)))
        .put("coins", JSONArray(List(4) { JSONArray(listOf(0, 0, 0, 0)) }))
        .put("whos_turn", color).put("last_dice", dice).put("last_coin_position", 0)
        .put("dice_result", dice).put("start_point_x", 40.0).put("start_point_y", 30.0).put("end_point_x", 60.0).put("end_point_y", 50.0)

    /** A public 2-player match: the other player is in the room first, so it sits at Green and rolls first. */
    private fun publicMatch(): Pair<ServerGameActivity, SecondPlayer> {
        // p2 asks for a public two-player room, the "bi" endpoint, before the app does.
        val opponent = SecondPlayer(server.baseUrl(), "p2").also { players += it }
        // -1 is a negative room number, so SecondPlayer marks the room public, with 2 players in
        // total.
        opponent.connect(opponent.get("ludo-t/public/bi?id=p2").getString("socket_url"), -1, 2)
        // Waits for a type 102 message, which the test treats as the seat being taken. Only after
        // that does the activity join.
        waitFor("the other player to be seated") { opponent.ofType(102).isNotEmpty() }

        // With no roomNo extra, the activity enters a public two-player match.
        val activity = start { putExtra("totalPlayers", 2) }
        // Both sides must see the start: the opponent receives type 107, and the activity has left
        // Lounge.
        waitFor("the match to start") { opponent.ofType(107).isNotEmpty() && activity.state != ServerGameActivity.Status.Lounge }
        return Pair(activity, opponent)
    }

    @Test
    fun publicTwoPlayerMatchStartsAndDiceRollsSyncBothWays() {
        // The opponent joined first and sits at Green, so the device plays Blue.
        val (activity, opponent) = publicMatch()
        assertEquals(CoinType.Blue, activity.devicePlayer)
        assertEquals("p2", activity.data[CoinType.Green].id)

        // Roll with message_id 1 from Green (colour 0) showing 3. All coins are at 0 in the
        // message, so Green cannot move and the turn passes to Blue.
        opponent.send(roll(1, "p2", 0, 3))
        // SelfAction with Blue as current player means the device now holds the turn.
        waitFor("the opponent's roll to be played") { activity.cPlayer.color == CoinType.Blue && activity.state == ServerGameActivity.Status.SelfAction }
        // diceResult still holds the opponent's 3 until the device rolls.
        assertEquals(3, activity.diceResult)

        // The device's roll is published as message_id 2, the next number after the opponent's 1.
        tapDice(activity)
        waitFor("the own roll to reach the opponent") { opponent.ofType(1).any { it.getString("sender_id") == "app-player" } }
        val published = opponent.ofType(1).first { it.getString("sender_id") == "app-player" }
        assertEquals(2, published.getInt("message_id"))
        // The result is compared only once rolling has ended, so the value has settled.
        waitFor("the own roll to end") { activity.state != ServerGameActivity.Status.DiceRolling }
        assertEquals(activity.diceResult, published.getInt("dice_result"))
    }

    /** A short drop: the socket reconnects within the grace time, the server takes the player back, play goes on. */
    @Test
    fun aShortDropRejoinsTheMatchWithoutTheCountdown() {
        // Starts from a running public match with p2 seated at Green.
        val (activity, opponent) = publicMatch()
        // ServerManager's socket is private. Closing its engine drops the transport without
        // calling disconnect, as a network loss would.
        val socket = com.sylanix.apps.ludoorg.util.ServerManager::class.java.getDeclaredField("socket")
            .let { it.isAccessible = true; it.get(activity.manager) as io.socket.client.Socket }
        io.socket.client.Manager::class.java.getDeclaredField("engine")
            .let { it.isAccessible = true; it.get(socket.io()) as io.socket.engineio.client.Socket }.close()
        // the main looper runs without the clock moving on, as the reconnect takes real time
        repeat(500) { if (opponent.ofType(116).none { !it.getBoolean("status") }) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        // The poll above uses idle() without moving the clock, for up to 500 × 10 ms of real time.
        // The server's type 116 message with status false is what the test reads as the player
        // being taken back.
        assertEquals("the server took the player back", true, opponent.ofType(116).any { !it.getBoolean("status") })
        // A further 200 ms real wait and then 7 s of looper time give any reconnect dialog time to
        // appear; none may be showing.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals("no reconnect countdown", false, ShadowDialog.getShownDialogs().any { it is MessageDialog && it.isShowing })

        // After the rejoin, the opponent's first roll still reaches the activity and hands it the
        // turn.
        opponent.send(roll(1, "p2", 0, 3))
        waitFor("the opponent's roll to be played") { activity.cPlayer.color == CoinType.Blue && activity.state == ServerGameActivity.Status.SelfAction }
    }

    /** The connection is lost for good: the reconnect countdown, then the match goes on offline. */
    @Test
    fun aLostConnectionCountsDownThenTheMatchGoesOnWithAndroid() {
        // The opponent client is not used here, so it is discarded.
        val (activity, _) = publicMatch()
        // Stopping the server makes the loss permanent, so no reconnect can succeed.
        server.stop()
        // The countdown is the showing MessageDialog titled "Poor Internet Connection".
        waitFor("the reconnect countdown") {
            (ShadowDialog.getLatestDialog() as? MessageDialog)?.takeIf { it.isShowing }
                ?.findViewById<TextView>(R.id.title_txt)?.text?.toString() == "Poor Internet Connection"
        }
        // 25 s of looper time lets the countdown run out, after which a CustomDialog titled
        // "Disconnected" is the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        val offer = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals("Disconnected", offer.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        // Option one switches the match to offline, as the next assertion checks.
        offer.findViewById<View>(R.id.dialog_option_one_btn)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(true, activity.match.isOffline())

        // Green, the opponent's seat, now rolls on this device
        waitFor("the opponent's seat to roll offline") { activity.state == ServerGameActivity.Status.SelfAction }
    }

    /**
     * The host asks for a room with roomNo 0 and four seats.
     */
    @Test
    fun privateHostGetsARoomNumberAndStartsTheMatchWhenAFriendJoins() {
        // a room for four, so the host starts it with START before it is full
        val activity = start { putExtra("roomNo", 0); putExtra("totalPlayers", 4) }
        // The server hands out a positive room number, and the manager must also be connected
        // before the lounge is checked.
        waitFor("a room number") { activity.roomNo > 0 && activity.manager?.connected == true }
        val lounge = activity.lounge!!
        // The lounge title shows the room number it was given.
        assertEquals("Room No: ${activity.roomNo}", lounge.findViewById<TextView>(R.id.lounge_title_txt).text.toString())

        val friend = SecondPlayer(server.baseUrl(), "friend").also { players += it }
        // The friend joins through the private join API with that number and is given a
        // socket_url.
        val join = friend.post("ludo-t/private.join", JSONObject().put("room_no", activity.roomNo))
        // A positive room number makes SecondPlayer mark the room as not public.
        friend.connect(join.getString("socket_url"), activity.roomNo, 4)
        val start = lounge.findViewById<TextView>(R.id.lounge_btn_one)
        // START appears once a second player is in the room.
        waitFor("the START button") { start.visibility == android.view.View.VISIBLE && start.text.toString() == "START" }
        // No type 107 (match start) has reached the friend before the host presses START.
        assertEquals(true, friend.ofType(107).isEmpty())

        start.performClick()
        waitFor("the match to start") { friend.ofType(107).isNotEmpty() && activity.state != ServerGameActivity.Status.Lounge }
        // The host takes Green and the first friend takes Red in this four-seat room.
        assertEquals(CoinType.Green, activity.devicePlayer)
        assertEquals("friend", activity.data[CoinType.Red].id)
    }

    /**
     * 999999 is used as a room number the server does not know.
     */
    @Test
    fun aRoomNumberThatDoesNotExistShowsWrongRoomNo() {
        start { putExtra("roomNo", 999999); putExtra("totalPlayers", 2) }
        // ?: "" lets the comparison run while no dialog or title exists yet.
        waitFor("the message") { (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title_txt)?.text ?: "") == "Wrong Room No" }
        assertEquals("The room no '999999' seems to be wrong or already the match has started. Please try again with proper room no.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_txt)!!.text.toString())
    }

    @Test
    fun chatEmojiAndEmoticonReachTheOtherPlayer() {
        val (activity, opponent) = publicMatch()

        // Opens the ChatDialog, which becomes the latest dialog.
        activity.chatButtonPressed()
        val chat = ShadowDialog.getLatestDialog() as ChatDialog
        // Typing alone, before sending, already publishes a type 5 status with chat_status true.
        chat.findViewById<EditText>(R.id.edt_chat_message)!!.setText("hello")
        waitFor("the typing status to arrive") { opponent.ofType(5).isNotEmpty() }
        assertEquals(true, opponent.ofType(5)[0].getBoolean("chat_status"))
        // The sent type 4 text is prefixed with DOPlayer.playerName. Its recipients start with 0,
        // the opponent's Green.
        chat.findViewById<View>(R.id.dialog_send_btn)!!.performClick()
        waitFor("the chat message to arrive") { opponent.ofType(4).isNotEmpty() }
        assertEquals("App Player: hello", opponent.ofType(4)[0].getString("chat_message"))
        assertEquals(0, opponent.ofType(4)[0].getJSONArray("recipients").getInt(0))

        // The opponent's chat is addressed to 2, the device's Blue seat, and carries the sender
        // prefix in its text.
        opponent.send(JSONObject().put("type", 4).put("message_id", -1).put("mdb_id", "p2").put("sender_id", "p2")
            .put("sender_color", 0).put("recipients", JSONArray(listOf(2))).put("chat_message", "Opponent p2: hi there"))
        // The adapter's chats list is read directly. The row is expected to hold only "hi there",
        // marked as not from this device.
        val rows = (chat.findViewById<ListView>(R.id.list_view_chat)!!.adapter as ChatListAdapter).chats
        waitFor("the answer in the chat list") { rows.any { !it.isSelfPlayer && it.message == "hi there" } }

        // Emoji 5 from the device reaches the opponent with recipients [0] only.
        activity.emojiSelected(activity.data[activity.devicePlayer], Emoji.of(5)!!)
        waitFor("the emoji to arrive") { opponent.ofType(6).isNotEmpty() }
        assertEquals(5, opponent.ofType(6)[0].getInt("emoji_index"))
        assertEquals(listOf(0), opponent.ofType(6)[0].getJSONArray("recipients").let { r -> List(r.length()) { r.getInt(it) } })

        // Emoticon index 2 is sent the same way and arrives as type 7.
        activity.emoticonSelected(activity.data[activity.devicePlayer], Emoticon.of(2)!!)
        waitFor("the emoticon to arrive") { opponent.ofType(7).isNotEmpty() }
        assertEquals(2, opponent.ofType(7)[0].getInt("emoticon_index"))
    }

    /**
     * Registers a player named Ravi in country 19 through the addplayer API. The returned mdb_id
     * is that player's id.
     */
    @Test
    fun countryMatchPlaysThePlayerTheServerChoseAndRemembersIt() {
        val id = SecondPlayer(server.baseUrl(), "").post("ludo-t/addplayer", JSONObject().put("name", "Ravi").put("country", 19)
            .put("profile", 2).put("wins", 7).put("gpgs_id", "").put("profile_type", 1).put("profile_uri", "").put("is_ios", false))
            .getJSONObject("player").getString("mdb_id")

        // The countryId extra asks for a match against a player from country 19.
        val activity = start { putExtra("totalPlayers", 2); putExtra("countryId", 19) }
        // Only the activity's connection is awaited here, since the chosen player has not joined
        // yet.
        waitFor("the room of the chosen player") { activity.manager?.connected == true }
        // the chosen player's device takes its seat in the room the server keeps for it
        val chosen = SecondPlayer(server.baseUrl(), id, "Ravi").also { players += it }
        // The chosen player connects to the activity's own socket URL with a negative, public room
        // number.
        chosen.connect(activity.manager!!.socketURL, -1, 2)
        waitFor("the match to start") { chosen.ofType(107).isNotEmpty() && activity.state != ServerGameActivity.Status.Lounge }

        // The chosen player sits at Blue, and the app records it in notifPlayers.
        assertEquals(id, activity.data[CoinType.Blue].id)
        assertEquals(listOf(id), activity.app.notifPlayers.map { it.id })
    }

    /**
     * Searches the view tree depth-first and returns the first TextView whose text matches
     * exactly, or null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * Runs a public match in which the emoji pack is not yet on the device.
     */
    @Test
    fun anEmojiBeforeThePackIsThereAsksForThePackAndDownloadsIt() {
        val (activity, opponent) = publicMatch()
        // The pack must be absent at the start for the download prompt to appear.
        val pack = java.io.File(activity.filesDir, "data/emojis0.png")
        assertEquals(false, pack.exists())

        // Opponent emoji index 3, addressed to 2, the device's seat.
        opponent.send(JSONObject().put("type", 6).put("message_id", -1).put("mdb_id", "p2").put("sender_id", "p2")
            .put("sender_color", 0).put("recipients", JSONArray(listOf(2))).put("emoji_index", 3))
        // The question is found by searching the latest dialog's views for the exact text.
        waitFor("the download question") { ShadowDialog.getLatestDialog()?.window?.decorView?.withText("Download Emojis Pack") != null }
        // Clicks the view whose text is exactly "Download".
        ShadowDialog.getLatestDialog().window!!.decorView.withText("Download")!!.performClick()
        // Both the file flag and the end of the download must be seen, so the check does not pass
        // while the download is still running.
        waitFor("the emoji pack") { BoardData.emojiFilesExist && !activity.isEmojiDownloadInProgress }
        assertEquals(true, pack.exists() && java.io.File(activity.filesDir, "data/emojis0.txt").exists())
        // the board loads the pack on its next frames; a pack it cannot load would clear the flag again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The flag must still be set after the board has had 500 ms of frames to load the pack.
        assertEquals(true, BoardData.emojiFilesExist)
    }

    /**
     * A four-player public match in which the device joins last.
     */
    @Test
    fun fourPlayerMatchSendsAnEmojiToTheOpponentsPickedInTheEmojiDialog() {
        // Each of p2, p3 and p4 is seated, and its type 102 awaited, before the next one joins, so
        // the seats fill in a fixed order.
        val others = listOf("p2", "p3", "p4").map { id ->
            SecondPlayer(server.baseUrl(), id).also { players += it }.also {
                it.connect(it.get("ludo-t/public/quad?id=$id").getString("socket_url"), -1, 4)
                waitFor("$id to be seated") { it.ofType(102).isNotEmpty() }
            }
        }
        // the emoji pack is on the device already (as a download leaves it)
        val data = java.io.File(RuntimeEnvironment.getApplication().filesDir, "data").apply { mkdirs() }
        // The server's zip is unpacked into files/data, so the activity finds the pack at start.
        java.util.zip.ZipInputStream(java.net.URL(server.baseUrl() + "ludo/emojis/emojiv1.zip").openStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry -> java.io.File(data, entry.name).outputStream().use { zip.copyTo(it) } }
        }
        val activity = start { putExtra("totalPlayers", 4) }
        // Every other player must receive type 107, and the activity must have left Lounge.
        waitFor("the match to start") { others.all { it.ofType(107).isNotEmpty() } && activity.state != ServerGameActivity.Status.Lounge }
        // Arriving fourth puts the device at Yellow.
        assertEquals(CoinType.Yellow, activity.devicePlayer)

        val self = activity.data[activity.devicePlayer]
        // Opens the picker dialog listing the three opponents for emoji 4.
        activity.askForOpponentsToSendEmoji(Emoji.of(4)!!, self, listOf(CoinType.Green, CoinType.Red, CoinType.Blue).map { activity.data[it] })
        val dialog = ShadowDialog.getLatestDialog()
        // After this one click and Send, each opponent receives recipients [0, 2], as checked
        // below.
        dialog.findViewById<View>(R.id.player_name2_txt)!!.performClick()
        dialog.findViewById<View>(R.id.dialog_send_btn)!!.performClick()
        waitFor("the emoji to arrive") { others.all { it.ofType(6).isNotEmpty() } }
        others.forEach {
            assertEquals(4, it.ofType(6)[0].getInt("emoji_index"))
            // Recipients are read from the JSONArray into a list of Ints, in order.
            assertEquals(listOf(0, 2), it.ofType(6)[0].getJSONArray("recipients").let { r -> List(r.length()) { i -> r.getInt(i) } })
        }
    }
}
