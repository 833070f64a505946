/*
 * Holds one game texture atlas and an optional emoji atlas for the whole process, and hands out
 * regions from them by name and optional index. load must run before any getTexture call or
 * dispose, because the game atlas is lateinit. The emoji lookups instead return null until
 * loadEmojis succeeds.
 */
package com.sylanix.apps.ludoorg.game.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion

object ImageLoader {

    private lateinit var gameAtlas: TextureAtlas
    private var emojiAtlas: TextureAtlas? = null

    fun load(theme: Int) {

        // Theme 0 uses the bundled internal pack; any other theme number reads a pack from local
        // storage under data/themes/<theme>.
        gameAtlas =
            if (theme == 0) TextureAtlas(Gdx.files.internal("data/pack.txt"), Gdx.files.internal("data"))
            else TextureAtlas(
                Gdx.files.local("data/themes/$theme/pack.txt"),
                Gdx.files.local("data/themes/$theme")
            )
    }

    @JvmStatic fun getTexture(name: String) = gameAtlas.findRegion(name)

    fun getTexture(name: String, index: Int) = gameAtlas.findRegion(name, index)

    fun getTextures(name: String) = gameAtlas.findRegions(name)

    /**
     * If building the atlas throws, the field is never assigned, so any earlier emoji atlas stays
     * in place and false is returned.
     */
    fun loadEmojis(): Boolean {
        try {
            emojiAtlas = TextureAtlas(
                Gdx.files.local("data/emojis0.txt"),
                Gdx.files.local("data")
            )
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    @JvmStatic fun getEmojisTexture(name: String?): TextureRegion? = emojiAtlas?.findRegion(name)

    fun getEmojisTexture(name: String?, index: Int): TextureRegion? = emojiAtlas?.findRegion(name, index)

    fun getEmojisTextures(name: String?) = emojiAtlas?.findRegions(name)

    fun dispose() {
        gameAtlas.dispose()
        emojiAtlas?.dispose()
    }

    fun areEmojisLoaded(): Boolean = emojiAtlas != null

    fun hasEmojiAtlas(): Boolean {
        return emojiAtlas != null
    }


}
