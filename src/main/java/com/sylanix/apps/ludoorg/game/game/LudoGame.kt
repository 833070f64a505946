package com.sylanix.apps.ludoorg.game.game

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.SpriteCache
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.ScreenListener
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.screens.GameScreen
import com.sylanix.apps.ludoorg.game.util.ImageLoader

/**
 * The libGDX application the game activity hands to initializeForView: it loads the theme's
 * atlas, creates the camera, sprite batch and cache, then the GameScreen, and routes frames and
 * touches to it. Until create() has run there is no screen, and touches are left unhandled.
 */
class LudoGame(val listener: ScreenListener, private val data: GameData) : InputAdapter(), ApplicationListener {

    lateinit var camera: OrthographicCamera
    lateinit var spriteBatch: SpriteBatch
    lateinit var spriteCache: SpriteCache
    var screen: Screen? = null
        private set

    override fun create() {
        // World units are screen pixels, with (0, 0) at the bottom-left corner.
        camera = OrthographicCamera(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        camera.position.set(Gdx.graphics.width * 0.5f, Gdx.graphics.height * 0.5f, 0f)

        ImageLoader.load(BoardData.theme)

        // Created before the screen, whose init draws its background into the cache.
        spriteBatch = SpriteBatch()
        spriteCache = SpriteCache()

        screen = GameScreen(this, data).also { it.init() }

        Gdx.input.inputProcessor = this
    }

    override fun render() {
        screen?.update(Gdx.graphics.deltaTime) ?: run {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        }
    }

    override fun resize(width: Int, height: Int) {
        screen?.resize(width, height)
    }

    override fun pause() {
        screen?.pause()
    }

    override fun resume() {
        screen?.resume()
    }

    override fun dispose() {
        screen?.let {
            it.dispose()
            spriteBatch.dispose()
            spriteCache.dispose()
        }
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean =
        screen?.touchDown(screenX, screenY, pointer, button) ?: false

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean =
        screen?.touchUp(screenX, screenY, pointer, button) ?: false

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean =
        screen?.touchDragged(screenX, screenY, pointer) ?: false

    override fun mouseMoved(screenX: Int, screenY: Int): Boolean =
        screen?.touchMoved(screenX, screenY) ?: false
}
