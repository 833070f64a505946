/*
 * Saves an HTTP image response to local storage, then hands the file over for display and starts
 * the next download. A 2xx body is copied into a local file; for an avatar the full path is also
 * passed to the activity as the profile image. Every outcome then calls
 * activity.startLoadingNextImage(), so images are fetched one after another.
 */
package com.sylanix.apps.ludoorg

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.sylanix.apps.ludoorg.game.data.BoardData
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException

/**
 * Saves a downloaded image to local storage and then moves on to the next image.
 */
internal class NextImageLoadListener(
    internal val activity: GameActivity,
    private val localFilePath: String,
    private val isAvatar: Boolean,
    internal val index: Int,
) : Net.HttpResponseListener {

    override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
        val status = httpResponse.status
        // Responses outside 2xx write nothing, but control still reaches the next-image call
        // below.
        if (status.statusCode in 200..299) {
            val resultAsStream = httpResponse.resultAsStream
            var fos: BufferedOutputStream? = null
            try {
                val fileHandle = Gdx.files.local(localFilePath)
                // write(false) truncates any existing file at this path instead of appending to
                // it.
                fos = BufferedOutputStream(fileHandle.write(false))
                var readCount: Int
                val buffer = BufferedInputStream(resultAsStream)
                val data = ByteArray(16384)

                // Copies in 16 KB chunks; read returns -1 at end of stream, which ends the loop.
                while (buffer.read(data).also { readCount = it } > 0) {
                    fos.write(data, 0, readCount)
                }
                fos.flush()
                fos.close()
                buffer.close()

                // Joins BoardData.localRootPath with the handle's relative path to form the full
                // path.
                val imagePath = BoardData.localRootPath + "/" + fileHandle.path()

                if (isAvatar) {
                    activity.setProfileImageShadow(imagePath)
                }

                // postRunnable runs the display step on the libGDX application thread on a later
                // frame, after this method has returned.
                Gdx.app.postRunnable(DisplayLoadedImageRunnable(this, fileHandle))
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing again here covers exceptions thrown before the explicit close calls
                    // above.
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    resultAsStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Sits outside the status check, so the chain moves on after errors too.
        activity.startLoadingNextImage()
    }

    override fun failed(t: Throwable) {
        t.printStackTrace()
        activity.startLoadingNextImage()
    }

    override fun cancelled() {
        activity.startLoadingNextImage()
    }

}
