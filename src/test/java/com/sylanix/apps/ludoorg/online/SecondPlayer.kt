package com.sylanix.apps.ludoorg.online

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Another player's device in a test: a plain socket.io client of the stand-in server (no app
 * code), joining through the room API as the app does and keeping every "message" it receives.
 */
class SecondPlayer(private val baseUrl: String, val id: String, val name: String = "Opponent $id") {
    val received = CopyOnWriteArrayList<JSONObject>()
    private var socket: Socket? = null

    fun get(path: String): JSONObject = request("GET", path, null)

    fun post(path: String, body: JSONObject): JSONObject = request("POST", path, body)

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(if (path.startsWith("http")) path else baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun connect(socketUrl: String, roomNo: Int, totalPlayers: Int, asHost: Boolean = false) {
        val options = IO.Options()
        options.forceNew = true
        options.query = "room_no=$roomNo&_id=$id&mdb_id=$id&as_host=$asHost&total_players=$totalPlayers&is_public_room=${roomNo < 0}" +
                "&name=${URLEncoder.encode(name, "UTF-8")}&country=19&profile=2&profile_uri=&is_ios=false&wins=7"
        socket = IO.socket(socketUrl, options).also { s ->
            s.on("message") { args -> (args.firstOrNull() as? JSONObject)?.let { received.add(it) } }
            s.connect()
        }
    }

    /** A game message sent on the socket, as another device's client may do. */
    fun send(message: JSONObject) {
        socket?.emit("message", message)
    }

    fun ofType(type: Int) = received.filter { it.optInt("type") == type }

    fun disconnect() {
        socket?.disconnect()
        socket = null
    }
}
