/*
 * Robolectric tests that run HTTPManager's JSON GET and POST, and ZipFileDownloader, against a JDK
 * HttpServer on 127.0.0.1. The server is started before each test on a free port and stopped after
 * it. Each path returns a fixed code and body, /echo sends back the request body as JSON, and the
 * zip path serves an archive that zip() builds in memory. The callbacks arrive on the main looper,
 * so waitFor idles that looper in a loop until a result is recorded or ten seconds pass, and then
 * asserts that one arrived.
 */
package com.sylanix.apps.ludoorg

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.ZipFileDownloader
import com.sylanix.apps.ludoorg.util.ZipFileDownloaderListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * HTTPManager and ZipFileDownloader against a small server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started; a backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        serve("/ok", 200, """{"count":3}""".toByteArray())
        serve("/error", 500, """{"error":"down"}""".toByteArray())
        serve("/text", 200, "hello".toByteArray())
        // The archive holds the two files that fileExists checks later, plus the text that the PNG
        // entry must contain after unpacking.
        serve("/emojiv1.zip", 200, zip("emojis0.txt" to "emojis0.png\n", "emojis0.png" to "PNG"))
        // /echo is registered by hand because it must set a JSON Content-Type and return the
        // request body, so the POST test can see what was sent.
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The given length fixes the response size; for an empty body a length of 0 would make
            // the server send it chunked.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * These handlers send no Content-Type, and /ok still parses as JSON, so HTTPManager judges by
     * the body.
     */
    private fun serve(path: String, code: Int, body: ByteArray) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which writes the archive's central directory before toByteArray
        // reads the bytes; reading them earlier would give a broken zip.
        ZipOutputStream(bytes).use { zip ->
            files.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /** Runs the main looper until done holds, as the callbacks arrive there. */
    private fun waitFor(done: () -> Boolean) {
        // The test gets a ten-second real-time deadline.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // idle runs the tasks queued on the main looper, where the callbacks are posted; the
            // sleep gives the background work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // If the deadline passes, the test fails with this message instead of hanging.
        assertTrue("no answer in time", done())
    }

    /**
     * Holds the four callback arguments: success, the HTTP code, and the body parsed as an object
     * or as an array.
     */
    private data class Answer(val success: Boolean, val code: Int, val json: JSONObject?, val array: JSONArray?)

    private fun get(path: String): Answer {
        var answer: Answer? = null
        /**
         * The callback only records the answer; waitFor polls for it.
         */
        HTTPManager.getJSON(app, base + path) { success, code, json, array -> answer = Answer(success, code, json, array) }
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun jsonAnswerIsASuccess() {
        val answer = get("/ok")
        assertTrue(answer.success)
        assertEquals(200, answer.code)
        assertEquals(3, answer.json!!.getInt("count"))
    }

    @Test
    fun httpErrorFailsWithItsCodeAndBody() {
        // A 500 counts as a failure, but its JSON body is still parsed and handed to the callback.
        val answer = get("/error")
        assertFalse(answer.success)
        assertEquals(500, answer.code)
        assertEquals("down", answer.json!!.getString("error"))
    }

    @Test
    fun bodyThatIsNoJsonFails() {
        // A 200 whose body is not JSON is a failure, and both the object and the array are null.
        val answer = get("/text")
        assertFalse(answer.success)
        assertNull(answer.json)
        assertNull(answer.array)
    }

    @Test
    fun postSendsTheJsonBody() {
        var answer: Answer? = null
        // The echo server returns this object unchanged, so getting "m1" back shows that it was
        // sent as the JSON body.
        HTTPManager.postJSON(app, "$base/echo", JSONObject().put("mdb_id", "m1")) { success, code, json, array ->
            answer = Answer(success, code, json, array)
        }
        waitFor { answer != null }
        assertTrue(answer!!.success)
        assertEquals("m1", answer!!.json!!.getString("mdb_id"))
    }

    /**
     * Records each progress percentage; result stays null while the download runs and becomes true
     * on completion or false on failure.
     */
    private class Listener : ZipFileDownloaderListener() {
        val progress = mutableListOf<Int>()
        var result: Boolean? = null
        override fun zipFileDownloading(percentage: Int) { progress.add(percentage) }
        override fun zipFileDownloadCompleted() { result = true }
        override fun zipFileFailed() { result = false }
    }

    @Test
    fun zipIsDownloadedAndUnpackedIntoTheFolder() {
        // Removes any earlier unpacked files, so fileExists can only be true because of this
        // download.
        File(app.filesDir, "data").deleteRecursively()
        assertFalse(ZipFileDownloader.fileExists(app, "data/emojis0.txt", "data/emojis0.png"))
        val listener = Listener()
        ZipFileDownloader(app, "emojiv1.zip", "data", 1600000, listener).execute("$base/emojiv1.zip")
        waitFor { listener.result != null }

        assertEquals(true, listener.result)
        // The last progress report is 100.
        assertEquals(100, listener.progress.last())
        assertTrue(ZipFileDownloader.fileExists(app, "data/emojis0.txt", "data/emojis0.png"))
        assertEquals("PNG", File(app.filesDir, "data/emojis0.png").readText())
        // Once unpacked, the downloaded archive is no longer in filesDir.
        assertFalse(File(app.filesDir, "emojiv1.zip").exists())
    }

    @Test
    fun missingZipFails() {
        val listener = Listener()
        // No context matches /none.zip, so the server answers 404 and the listener must report
        // failure.
        ZipFileDownloader(app, "themes.zip", "data/themes", 1000, listener).execute("$base/none.zip")
        waitFor { listener.result != null }
        assertEquals(false, listener.result)
    }
}
