/*
 * Shows a loaded image file on the game screen as an avatar or a flag, and does nothing if the
 * file is missing.
 */
package com.sylanix.apps.ludoorg

import com.badlogic.gdx.files.FileHandle
import com.sylanix.apps.ludoorg.game.data.CoinType

internal class DisplayLoadedImageRunnable(

    private val loader: NextImageLoadListener,
    private val file: FileHandle

): Runnable {


    override fun run() {
        if (file.exists()) {
            // Indexes 0 to 3 are avatars and higher ones are flags offset by four, so index 5
            // becomes the flag for CoinType.of(1); a null from of throws.
            if (loader.index < 4)
            {
                loader.activity.screen?.displayAvatar(
                    CoinType.of(loader.index)!!,
                    file)
            }
            else
            {
                loader.activity.screen?.displayFlag(
                    CoinType.of(loader.index - 4)!!,
                    file)
            }
        }
    }

}
