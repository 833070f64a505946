/*
 * Runs the in-match screen of a four-colour board game on libGDX. It lays out a square board, the
 * dice, toolbar buttons, score texts, emoji and emoticon pickers and coin indicators, draws them
 * each frame, and turns touches into dice rolls, coin choices and button actions. The screen
 * reports events to game.listener, such as diceRollStarted, diceRollCompleted, coinsChosen and
 * coinMoveCompleted, and the overrides (startGame, waitDiceRoll, rollDice, moveCoin,
 * showCoinIndicators, refresh and others) drive the view. The private status field gates input,
 * and BoardData.isRealDice picks between one thrown virtual die and a row of six tappable
 * RealGameDice. All motion runs on one TweenManager advanced in update, and init must run before
 * any other member, since it creates everything the rest uses.
 */
package com.sylanix.apps.ludoorg.game.screens

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenManager
import aurelienribon.tweenengine.equations.Bounce
import aurelienribon.tweenengine.equations.Quad
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.viewport.ScreenViewport
import com.sylanix.apps.ludoorg.DiceTouchStates
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.ParticleAnimation
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.actors.ChatGameButton
import com.sylanix.apps.ludoorg.game.actors.EmojiGameButton
import com.sylanix.apps.ludoorg.game.actors.GameAnimatedEmoji
import com.sylanix.apps.ludoorg.game.actors.GameAnimatedEmojiListener
import com.sylanix.apps.ludoorg.game.actors.GameBoard
import com.sylanix.apps.ludoorg.game.actors.GameBoardListener
import com.sylanix.apps.ludoorg.game.actors.GameButton
import com.sylanix.apps.ludoorg.game.actors.GameCoinIndicator
import com.sylanix.apps.ludoorg.game.actors.GameDice
import com.sylanix.apps.ludoorg.game.actors.GameDiceListener
import com.sylanix.apps.ludoorg.game.actors.GameDiceNew
import com.sylanix.apps.ludoorg.game.actors.GameEmoji
import com.sylanix.apps.ludoorg.game.actors.GameEmoticon
import com.sylanix.apps.ludoorg.game.actors.RealGameDice
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.game.game.LudoGame
import com.sylanix.apps.ludoorg.game.util.ActorAccessor
import com.sylanix.apps.ludoorg.game.util.BoardFactory
import com.sylanix.apps.ludoorg.game.util.ImageLoader
import com.sylanix.apps.ludoorg.randomFloat
import com.sylanix.apps.ludoorg.isTouched
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

// Screen containing all game related items
class GameScreen(
    val game: LudoGame,
    private val data: GameData
) : Screen(), GameBoardListener, GameDiceListener, GameAnimatedEmojiListener {

    /**
     * Scene2d stage on game.camera holding the board, dice, buttons, indicators and emoji actors.
     * It is drawn after the directly batched background and text, so its actors appear on top.
     */
    private lateinit var stage: Stage
    private lateinit var gameBoard: GameBoard
    private lateinit var boardTexture: TextureRegion
    /**
     * Square area of the board in world units, set in init. The dice row, score text, star cells
     * and particle bounds are all derived from it.
     */
    private lateinit var boardBounds: Rectangle
    /**
     * Placeholder so the field is usable before prepareGameDice. In virtual-dice mode it is
     * replaced there by a GameDice or GameDiceNew that gets this screen as its listener.
     */
    private var gameDice: GameDice = GameDice()
    /**
     * Six dice showing faces 1 to 6, created only when BoardData.isRealDice. Every use
     * (mergeDices, demergeDices, prepareCurrentPlayerTurn, touchUp's real-dice branch) sits behind
     * that flag.
     */
    private lateinit var realDices: Array<RealGameDice>
    private lateinit var closeButton: GameButton
    private lateinit var soundButton: GameButton
    private lateinit var emoticonButton: GameButton
    private lateinit var emojiButton: EmojiGameButton
    private lateinit var chatButton: ChatGameButton
    private lateinit var ratingButton: GameButton
    private lateinit var statsButton: GameButton
    private lateinit var themeButton: GameButton
    /**
     * Font for the instruction line; setMessageFont points it at one of the four coloured fonts
     * following data.whoIsTurn.
     */
    private lateinit var messageFont: BitmapFont
    private lateinit var messageRedFont: BitmapFont
    private lateinit var messageGreenFont: BitmapFont
    private lateinit var messageBlueFont: BitmapFont
    private lateinit var messageYellowFont: BitmapFont
    /**
     * One indicator per coin index of the current player. highlightCoins picks them by
     * CoinData.index, so indices must stay below 4.
     */
    private lateinit var coinIndicators: Array<GameCoinIndicator>
    /**
     * Chat notification button parked at y = height * 1.145f. chatMessage tweens it to the toolbar
     * row, and tapping it or the chat button tweens it back.
     */
    private lateinit var messageButton: GameButton
    private lateinit var soundCheers: Sound
    private lateinit var soundClaps: Sound
    private lateinit var soundCoinCut: Sound
    private lateinit var soundDiceTouch: Sound
    /**
     * Particle animations built by prepareFrames and selected through particleAnimation in
     * renderView.
     */
    private lateinit var starAnimation: Animation<TextureRegion>
    private lateinit var crackerAnimation: Animation<TextureRegion>
    private lateinit var cloudAnimation: Animation<TextureRegion>

    /**
     * Visibility applied by each merge/demerge tween callback when a die finishes moving: false
     * while merged, so non-chosen dice vanish on arrival, and true after demergeDices. Because the
     * shared field is read at callback time, a merge tween that ends during a demerge leaves its
     * die visible.
     */
    private var realDiceVisibility: Boolean = false
    /**
     * Baseline y of the instruction text, recomputed by displayMessage from the laid-out glyph
     * height.
     */
    private var messageY: Float = 0f
    private var logY: Float = 0f
    /**
     * Score baselines: scoreY1 sits 4.4% of the board height above the board's lower edge and
     * scoreY2 at 98.6%, near its top. Left scores draw at x 0 and right ones at playerScoreX2,
     * each in a box playerScoreWidth wide.
     */
    private var scoreY1: Float = 0f
    private var scoreY2: Float = 0f
    private var playerScoreX2: Float = 0f
    private var playerScoreWidth: Float = 0f
    /**
     * Seconds since the current particle effect started, compared against the effect's duration in
     * drawParticleFrame. init sets it to 100 so no frame draws until coinMoveCompleted resets it
     * to 0.
     */
    private var stateTime: Float = 0f
    /**
     * Id of the SpriteCache holding the full-screen background, built once in init and replayed
     * every frame by renderView.
     */
    private var cacheId: Int = -1

    private val tweenManager: TweenManager = TweenManager()
    /**
     * Which particle effect to draw. coinMoveCompleted sets it, and drawParticleFrame sets it back
     * to None once the effect's time is up.
     */
    private var particleAnimation: ParticleAnimation = ParticleAnimation.None
    /**
     * World-space area the particle frame is stretched over: the finished coin's bounds, offset by
     * the board position and enlarged per effect.
     */
    private var particlesBounds: Rectangle = Rectangle()

    /**
     * Reused text layouts. displayMessage rebuilds the instruction layout and updatePlayerScore
     * each score layout; renderView only draws them.
     */
    private val glyphInstruction: GlyphLayout = GlyphLayout()
    private val glyphGreenScore: GlyphLayout = GlyphLayout()
    private val glyphRedScore: GlyphLayout = GlyphLayout()
    private val glyphBlueScore: GlyphLayout = GlyphLayout()
    private val glyphYellowScore: GlyphLayout = GlyphLayout()

    /**
     * One star-cell sprite per CoinType in declaration order. placeStarCells positions them, and
     * renderView draws them when BoardData.starCellsEnabled.
     */
    private val starCells = CoinType.values().map { it.starCellSkin }.toTypedArray()
    /**
     * Three reusable flying-emoji actors with this screen as their listener. Slot 0 serves
     * self-expressive emojis and the two-player send, while the opponent loops take one slot per
     * opponent by index.
     */
    private val animatedEmojis = arrayOf(
        GameAnimatedEmoji(this),
        GameAnimatedEmoji(this),
        GameAnimatedEmoji(this)
    )
    /**
     * Emoji picker actors, built once by prepareEmojis in two rows of nine and toggled by
     * drawEmojis and hideEmojis.
     */
    private var gameEmojis = mutableListOf<GameEmoji>()
    /**
     * Emoticon picker actors. A non-empty list means the picker is open, so drawEmoticons closes
     * it instead of adding a second set.
     */
    private var gameEmoticons = mutableListOf<GameEmoticon>()

    /**
     * Player using this device, set by startGame and appResumed. While it is null,
     * isDevicePlayerTurn is false and emojiSelected does nothing.
     */
    private var devicePlayer: PlayerData? = null
    /**
     * Face of the current or last roll. It is set locally by rollVirtualDice or rollRealDice, or
     * from outside by rollDice and refresh, and reported to the listener when a roll starts and
     * ends.
     */
    private var diceResult: Int = 0
    /**
     * Set when a release in RollDice comes from this device's touch; passed to diceRollStarted and
     * cleared when the roll finishes, on pause and on resume.
     */
    private var diceRolledBySelfPlayer = false
    /**
     * Set by emojisLoaded and emojisDownloaded, then consumed at the start of the next update, so
     * emoji loading and actor creation run inside the frame loop rather than at the caller.
     */
    private var loadEmojis = false
    /**
     * Input phase; only RollDice and ChooseCoin let touches act on the dice or the coins.
     */
    private var status: ScreenStates = ScreenStates.None
    /**
     * Path passed to moveCoin, kept so coinMoveCompleted can hand it back to the listener. An
     * empty array is sent if none was recorded.
     */
    private var lastMovedCoinPositions: Array<Int>? = null
    /**
     * Touch start and end in y-up coordinates (height minus screenY). They size the virtual throw
     * and are forwarded to the listener; rollDice overwrites both with values from outside.
     */
    private var startPoint: Vector2 = Vector2()
    private var endPoint: Vector2 = Vector2()

    /**
     * Player whose turn it is, read from data on every access.
     */
    private val currentPlayer: PlayerData
        get() = data.currentPlayer

    /**
     * True only when devicePlayer is known and has the same colour as currentPlayer.
     */
    private val isDevicePlayerTurn: Boolean
        get() {
            return if (devicePlayer == null)
                false
            else
                (currentPlayer.color == devicePlayer!!.color)
        }

    /**
     * Builds every actor and resource the other members rely on. Order matters: the stage exists
     * before any actor is added, fonts load before setMessageFont picks one, and the sound button
     * exists before setSoundButtonTexture reskins it.
     */
    override fun init() {
        stage = Stage(ScreenViewport(game.camera))
        stage.viewport.camera = game.camera

        // The board is a width-by-width square, centred vertically by putting half the leftover
        // height below it. On a 1080 by 1920 screen boardSize is 840, so the board spans y 420 to
        // 1500.
        val boardSize = height - width
        boardBounds = Rectangle(
            0f,
            boardSize * 0.5f,
            width,
            width
        )

        // BoardFactory gets the board size before GameBoard is built and before placeStarCells
        // asks it for cell positions.
        BoardFactory.init(
            boardBounds.width,
            boardBounds.height
        )

        // The background is baked into a SpriteCache once and stretched over the whole screen. It
        // uses the board-type texture when BoardData.theme is 0 and the "bg" texture otherwise.
        game.spriteCache.beginCache()
        game.spriteCache.add(
            ImageLoader.getTexture(
                if (BoardData.theme == 0)
                    BoardData.boardType.textureName()
                else
                    "bg"
            ),
            0f,
            0f,
            width,
            height
        )
        cacheId = game.spriteCache.endCache()

        boardTexture = ImageLoader.getTexture("board")
        gameBoard = GameBoard(
            boardBounds,
            data,
            this
        )
        stage.addActor(gameBoard)

        // These steps add actors or size them from boardBounds, so they follow the stage and board
        // creation above.
        prepareGameDice()
        initGameButtons()
        prepareFonts()
        setMessageFont()

        // Assign emoji sizes
        val emojiSize = 0.09766f * width
        // Emoji size is 9.766% of the screen width, about 105.5 units on a 1080-wide screen.
        animatedEmojis.forEach { it.setSize(emojiSize) }

        // Scores sit in 40%-wide boxes, the left ones from x 0 and the right ones from 60% of the
        // width, leaving a 20% gap. For width 1080 the boxes are 0 to 432 and 648 to 1080.
        playerScoreWidth = width * 0.4f
        playerScoreX2 = width * 0.6f
        scoreY1 = boardBounds.y + (boardBounds.height * 0.0439453125f)
        scoreY2 = boardBounds.y + (boardBounds.height * 0.9863281250f)

        if (BoardData.starCellsEnabled)
            placeStarCells()

        soundDiceTouch = Gdx.audio.newSound(Gdx.files.internal("media/dicerolling.mp3"))
        soundClaps = Gdx.audio.newSound(Gdx.files.internal("media/claps.mp3"))
        soundCheers = Gdx.audio.newSound(Gdx.files.internal("media/cheers.mp3"))
        soundCoinCut = Gdx.audio.newSound(Gdx.files.internal("media/coincut.mp3"))

        // Each actor class tweened on this screen is registered with ActorAccessor. The integer
        // type passed to Tween.to (0, 1 or 2) is interpreted by that accessor.
        Tween.registerAccessor(RealGameDice::class.java, ActorAccessor())
        Tween.registerAccessor(GameEmoji::class.java, ActorAccessor())
        Tween.registerAccessor(GameEmoticon::class.java, ActorAccessor())
        Tween.registerAccessor(GameButton::class.java, ActorAccessor())
        Tween.registerAccessor(GameAnimatedEmoji::class.java, ActorAccessor())

        initCoinIndicators()

        // Starts far beyond every particle duration, so nothing is drawn until a coin move resets
        // the clock.
        stateTime = 100f
        // Frame counts must match the numbered images loaded: fxStarMax1 to 10, fxCrack1 to 9 and
        // fxCloud1 to 6.
        starAnimation = prepareFrames("fxStarMax", 10)
        crackerAnimation = prepareFrames("fxCrack", 9)
        cloudAnimation = prepareFrames("fxCloud", 6)

        setSoundButtonTexture()

        // Notifies the listener only after every actor and resource exists, so calls it makes back
        // into this screen find them set.
        game.listener.screenPrepared(
            this,
            width,
            height
        )
    }

    /**
     * Loads imageName1 up to imageName<count> as frames 0.05 s apart, so n frames run n * 0.05 s;
     * the 10 star frames take 0.5 s. With the default play mode, getKeyFrame keeps returning the
     * last frame after that.
     */
    private fun prepareFrames(imageName: String, count: Int): Animation<TextureRegion> {
        val frames = ArrayList<TextureRegion>()
        for (i in 0 until count) {
            frames.add(
                ImageLoader.getTexture("${imageName}${i + 1}")
            )
        }

        return Animation<TextureRegion>(
            0.05f,
            *frames.toTypedArray()
        )
    }

    /**
     * Per-frame entry: deferred emoji loading first, then drawing and actor updates, then tweens.
     */
    override fun update(dt: Float) {
        if (loadEmojis) {
            loadEmojis = false
            // On failure the emoji feature is marked missing and the button percentage set to 0. A
            // later tap on the emoji button then calls downloadEmojis, because drawEmojis checks
            // emojiFilesExist.
            if (ImageLoader.loadEmojis()) {
                prepareEmojis()
            } else {
                BoardData.emojiFilesExist = false
                emojiButton.percentage = 0
            }
        }

        // Advances the particle clock that renderView reads in this same frame.
        stateTime += dt

        // Exceptions from drawing or acting are printed and swallowed, so one failing frame does
        // not stop the loop; tweens still advance below.
        try {
            renderView()
            stage.act(dt)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        tweenManager.update(dt)
    }

    /**
     * Draw order sets layering. Cached background, board texture, star cells and texts share one
     * batch; stage actors come next, then any particle frame over everything.
     */
    private fun renderView() {

        Gdx.gl.glClearColor(
            255f,
            255f,
            255f,
            0f
        )
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        game.camera.update()

        // Batch and cache both take the camera's combined matrix after camera.update, so they
        // share the stage's world coordinates.
        game.spriteBatch.projectionMatrix = game.camera.combined
        game.spriteCache.setProjectionMatrix(game.camera.combined)

        game.spriteCache.begin()
        game.spriteCache.draw(cacheId)
        game.spriteCache.end()

        game.spriteBatch.begin()
        game.spriteBatch.draw(
            boardTexture,
            boardBounds.x,
            boardBounds.y,
            boardBounds.width,
            boardBounds.height
        )
        if (BoardData.starCellsEnabled) {
            for (starCell in starCells) {
                starCell.draw(game.spriteBatch)
            }
        }
        // Any exception while drawing the texts is ignored, so the batch still reaches end below.
        try {
            messageFont.draw(
                game.spriteBatch,
                glyphInstruction,
                0f,
                messageY
            )
            // Score corners: green top-left, red top-right, blue bottom-right, yellow bottom-left.
            messageGreenFont.draw(
                game.spriteBatch,
                glyphGreenScore,
                0f,
                scoreY2
            )
            messageRedFont.draw(
                game.spriteBatch,
                glyphRedScore,
                playerScoreX2,
                scoreY2
            )
            messageBlueFont.draw(
                game.spriteBatch,
                glyphBlueScore,
                playerScoreX2,
                scoreY1
            )
            messageYellowFont.draw(
                game.spriteBatch,
                glyphYellowScore,
                0f,
                scoreY1
            )
        } catch (e: Exception) {
            // Do nothing
        }

        game.spriteBatch.end()

        stage.draw()

        // Each effect has a fixed display time: 0.5 s for cloud, 0.6 s for star and 0.8 s for
        // cracker.
        when (particleAnimation) {
            ParticleAnimation.CoinLaunchPad -> drawParticleFrame(0.5f, cloudAnimation)
            ParticleAnimation.CoinBoardEntry -> drawParticleFrame(0.6f, starAnimation)
            ParticleAnimation.CoinHomeReach -> drawParticleFrame(0.8f, crackerAnimation)
            else -> {
                // No particle animation
            }
        }
    }

    /**
     * Draws the frame for stateTime over particlesBounds while stateTime is below myDuration;
     * after that it resets particleAnimation instead, so the effect ends by itself. It opens its
     * own batch because renderView ended the shared one before stage.draw.
     */
    private fun drawParticleFrame(
        myDuration: Float,
        myAnimation: Animation<TextureRegion>
    ) {
        game.spriteBatch.begin()
        if (stateTime < myDuration
        ) {
            game.spriteBatch.draw(
                myAnimation.getKeyFrame(stateTime),
                particlesBounds.x,
                particlesBounds.y,
                particlesBounds.width,
                particlesBounds.height
            )

        } else {
            particleAnimation = ParticleAnimation.None
        }
        game.spriteBatch.end()
    }

    /**
     * In virtual-dice RollDice, records startPoint and may mark the die Touched. Independently, it
     * calls touched() on any GameButton under the finger, and it returns false so the event is not
     * consumed.
     */
    override fun touchDown(
        screenX: Int,
        screenY: Int,
        pointer: Int,
        button: Int
    ): Boolean {

        if (!BoardData.isRealDice &&
            status == ScreenStates.RollDice) {
            handleDiceTouch(
                screenX,
                screenY
            )
        }

        // Screen coordinates are converted to stage space, which stage.hit expects.
        val stagePos = stage.screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        val hitActor = stage.hit(stagePos.x, stagePos.y, true)
        if (hitActor != null && hitActor is GameButton)
            hitActor.touched()
        return false
    }

    /**
     * Handles a release in two passes: first the actor under the finger (buttons, emojis,
     * emoticons), then the current status (dice roll or coin choice). Both pickers are closed at
     * the end unless a branch returned early.
     */
    override fun touchUp(
        screenX: Int,
        screenY: Int,
        pointer: Int,
        button: Int
    ): Boolean {

        val screen = Vector2(screenX.toFloat(), screenY.toFloat())
        val stagePos = stage.screenToStageCoordinates(screen)
        val hitActor = stage.hit(stagePos.x, stagePos.y, true)
        if (hitActor != null) {
            when  {
                // Close
                hitActor == closeButton -> {
                    game.listener.exitButtonPressed()
                }
                // Show Emoji
                hitActor == emojiButton -> {
                    // Returning below skips the hideEmojis and hideEmoticons at the end, which
                    // would otherwise close the picker just opened.
                    hideEmoticons()
                    drawEmojis()
                    return false
                }
                hitActor == soundButton -> {
                    BoardData.isSoundEnabled = !BoardData.isSoundEnabled
                    setSoundButtonTexture()
                    game.listener.soundButtonPressed()
                }
                hitActor == emoticonButton -> {
                    // Emoji picker closes on this tap. After game over the emoticon picker does
                    // not open, and control falls through to the status pass and the closing
                    // calls.
                    hideEmojis()
                    if (!data.isGameOver) {
                        drawEmoticons()
                        return false
                    }
                }
                hitActor == messageButton ||
                hitActor == chatButton -> {
                    // Online, this marks chat as seen, tells the listener, and tweens the message
                    // button back to height * 1.145f, the y createButton gave it.
                    if (BoardData.isOnlineMatch) {
                        chatButton.chatSeen()
                        game.listener.chatButtonPressed()
                        Tween.to(
                            messageButton,
                            2,
                            0.25f
                        )
                            .target(
                                height * 1.145f
                            )
                            .ease(Quad.OUT)
                            .start(tweenManager)
                    } else {
                        // Offline there is no chat, so the tap only shows a notice in the current
                        // player's colour.
                        displayMessage(
                            currentPlayer,
                            "Not Available in Offline Match!.."
                        )
                    }
                }
                hitActor == ratingButton -> {
                    game.listener.ratingButtonPressed()
                }
                hitActor == statsButton -> {
                    game.listener.statsButtonPressed()
                }
                hitActor == themeButton -> {
                    game.listener.themeButtonPressed()
                }
                hitActor is GameEmoji -> {
                    emojiSelected(hitActor)
                }
                hitActor is GameEmoticon -> {
                    emoticonSelected(
                        hitActor.emoticon,
                        hitActor.coinColor
                    )
                }
            }
        }

        // Status pass, run for every release, including ones that hit a button.
        when (status) {
            ScreenStates.RollDice -> {
                // Real dice, own turn: tapping die k (array index k-1) makes k the result and
                // merges the other dice into it. DiceRolling blocks further taps meanwhile.
                if (BoardData.isRealDice && currentPlayer.isPlayerSelf) {
                    val touchedDice = stage.hit(stagePos.x, stagePos.y, true)
                    if (touchedDice != null && touchedDice is RealGameDice) {
                        status = ScreenStates.DiceRolling
                        rollRealDice(realDices.indexOf(touchedDice) + 1)
                    }
                } else {
                    // Virtual die: the release point becomes endPoint in y-up coordinates. The
                    // throw happens only if touchDown or touchDragged marked the die Touched.
                    endPoint = Vector2(
                        screenX.toFloat(),
                        (height - screenY.toFloat())
                    )
                    diceRolledBySelfPlayer = true
                    if (gameDice.touchStatus == DiceTouchStates.Touched)
                        rollVirtualDice(false)
                }
            }
            ScreenStates.ChooseCoin -> {
                // Acts on the first indicator under the tap, so at most one choice is sent per
                // release.
                for (indicator in coinIndicators) {
                    if (indicator.isTouched(
                            stagePos.x,
                            stagePos.y
                        )
                    ) {
                        // A coin at position 0 is sent alone; on any other position every
                        // current-player coin sharing that position is sent together. For example,
                        // two coins on position 14 are both sent.
                        indicator.gameCoin?.let { gameCoin ->
                            if (gameCoin.data.position == 0) // Find clicked coin
                            {
                                game.listener.coinsChosen(
                                    currentPlayer,
                                    listOf(gameCoin.data)
                                )
                            } else {
                                // Find similar position coins
                                game.listener.coinsChosen(
                                    currentPlayer,
                                    currentPlayer.getCoinsInPosition(gameCoin.data.position)
                                )
                            }
                        }

                        break
                    }
                }
            }
            else -> {
                // No action
            }
        }

        hideEmojis()
        hideEmoticons()

        return false
    }

    override fun touchMoved(screenX: Int, screenY: Int): Boolean {
        return false
    }

    /**
     * Dragging onto the die also grabs it, but only while it is still NotTouched, so startPoint
     * keeps the first contact.
     */
    override fun touchDragged(
        screenX: Int,
        screenY: Int,
        pointer: Int
    ): Boolean {

        if (!BoardData.isRealDice &&
            status == ScreenStates.RollDice &&
            gameDice.touchStatus == DiceTouchStates.NotTouched
        ) {
            handleDiceTouch(
                screenX,
                screenY
            )
        }

        return false
    }

    /**
     * Stores the device player and initial face, places coins, fills scores and emoticons for
     * playing players, adds lives in socket matches, then sets up the current turn.
     */
    override fun startGame(
        devicePlayer: PlayerData,
        diceResult: Int
    ) {
        this.devicePlayer = devicePlayer
        this.diceResult = diceResult
        gameBoard.prepare()
        gameBoard.placeCoins()

        if (!BoardData.isRealDice) {
            // Removing and re-adding moves the die to the end of the stage's children, so it is
            // drawn after the board.
            gameDice.remove()
            stage.addActor(gameDice)
            gameDice.setDice(diceResult)
        }

        data.players.forEach { player ->
            if (player.isPlaying) {
                updatePlayerScore(player.color)
                gameBoard.setEmoticon(player)
            }
        }
        if (BoardData.isSocketMatch) {
            gameBoard.addLifeOptionToPlayers()
        }

        prepareCurrentPlayerTurn()
    }

    /**
     * Lays the message out centred across the full width, with messageRedFont tinted by the
     * player's colour and no wrapping. It then places the text two text heights above the board;
     * errors are ignored.
     */
    override fun displayMessage(
        player: PlayerData,
        message: String
    ) {
        try {
            val nameColor = when (player.color) {
                CoinType.Green -> Color.GREEN
                CoinType.Red -> Color.RED
                CoinType.Blue -> Color.BLUE
                CoinType.Yellow -> Color.YELLOW
            }
            glyphInstruction.setText(
                messageRedFont,
                message,
                nameColor,
                width,
                1,
                false
            )
            messageY = boardBounds.y + boardBounds.height + glyphInstruction.height * 2
            logY = boardBounds.y - glyphInstruction.height * 2
        } catch (e: Exception) {
            // Do nothing
        }
    }

    override fun displayLog(log: String) {

    }

    override fun offline() {
        gameBoard.offline()
    }

    /**
     * Rebuilds the whole view from data, as appResumed does after a pause. It replaces coins, die
     * colour and face, scores, socket-match lives, panels for winners or playing players,
     * emoticons, and the turn marker.
     */
    override fun refresh(diceResult: Int) {
        gameBoard.placeCoins()
        if (!BoardData.isRealDice) {
            this.diceResult = diceResult
            gameDice.setColor(
                if (BoardData.isMultiColorDice)
                    data.whoIsTurn
                else
                    CoinType.Red
            )
            gameDice.setDice(diceResult)
        }
        gameBoard.prepareCurrentPlayer()
        data.players.forEach { player ->
            if (player.isPlaying) {
                updatePlayerScore(player.color)
                if (BoardData.isSocketMatch) {
                    gameBoard.setPlayerLives(player.color, player.totalLivesLeft)
                }
            }
            if (player.hasWon || player.isPlaying) {
                gameBoard.preparePlayer(player.color)
            }

            gameBoard.setEmoticon(player)

            gameBoard[player.color].placeCoins()

        }
        if (BoardData.isSocketMatch) {
            gameBoard.addLifeOptionToPlayers()
        }
        gameBoard.bringPlayerTurn()
    }

    override fun exitMatch() {

    }

    override fun starCellsEnabled() {
        placeStarCells()
    }

    override fun playerLifeLost(player: PlayerData, livesLeft: Int) {
        gameBoard.playerLifeLost(player.color, livesLeft)
    }

    override fun setPlayerLives(player: PlayerData, livesLeft: Int) {
        gameBoard.setPlayerLives(player.color, livesLeft)
    }

    override fun playerConnecting(player: PlayerData) {
        gameBoard.setPlayerConnecting(player.color)
    }

    override fun playerReconnected(player: PlayerData, totalLives: Int) {
        gameBoard.setPlayerConnected(player.color, totalLives)
    }

    /**
     * Only sets a flag; the loading happens in the next update.
     */
    override fun emojisLoaded() {
        loadEmojis = true
    }

    override fun emojisDownloaded() {
        // -1 is the same percentage set once emoji files exist; the load itself is deferred to
        // update.
        emojiButton.percentage = -1
        loadEmojis = true
    }

    override fun emojisDownloading(percentage: Int) {
        emojiButton.percentage = percentage
    }

    /**
     * Socket matches mark all lives lost. The score line is then rebuilt from the player's current
     * state and the coins are placed again.
     */
    override fun playerDisconnected(player: PlayerData) {
        if (BoardData.isSocketMatch) {
            gameBoard.playerLostAllLives(player.color)
        }
        updatePlayerScore(player.color)
        gameBoard.placeCoins()
    }

    override fun backPressedByUser() {

    }

    override fun destroy() {

    }

    override fun displayAndroidAvatar(color: CoinType) {
        gameBoard.setAndroidAvatar(color)
        updatePlayerScore(color)
    }

    /**
     * A new Texture is created only if the file exists; any error while loading it is printed and
     * ignored.
     */
    override fun displayAvatar(color: CoinType, file: FileHandle) {
        if (file.exists()) {
            try {
                gameBoard.avatarLoaded(
                    color,
                    TextureRegion(
                        Texture(file)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun displayFlag(color: CoinType, file: FileHandle) {
        if (file.exists()) {
            try {
                gameBoard.flagLoaded(
                    color,
                    TextureRegion(
                        Texture(file)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses "have" when the name is "you" in any case and "has" otherwise, giving for example "You
     * have won..". Claps are skipped when onAppResumed is true.
     */
    override fun playerWon(player: PlayerData, onAppResumed: Boolean) {
        updatePlayerScore(player.color)
        displayMessage(
            player,
            "${player.name} ${if (player.name.lowercase() == "you")
                "have"
            else
                "has"} won.."
        )
        if (BoardData.isSoundEnabled &&
            !onAppResumed) {
            soundClaps.play(0.5f)
        }
    }

    /**
     * Ends input by setting status to None. Claps play only when isGameCompleted is true, sound is
     * on, and the call is not replaying a resume.
     */
    override fun gameOver(
        isGameCompleted: Boolean,
        onAppResumed: Boolean
    ) {

        status = ScreenStates.None
        devicePlayer?.let { displayMessage(it, "Game Over..") }
        if (isGameCompleted &&
            BoardData.isSoundEnabled &&
            !onAppResumed) {
            soundClaps.play(0.5f)
        }
    }

    /**
     * Spreads the real dice back into their row and recolours dice for the new current player
     * before the turn.
     */
    override fun preparePlayer(player: PlayerData) {
        if (BoardData.isRealDice) {
            demergeDices()
        }
        prepareCurrentPlayerTurn()
    }

    /**
     * Opens the roll phase, so touches can now reach the dice.
     */
    override fun waitDiceRoll() {
        status = ScreenStates.RollDice
    }

    /**
     * Plays a roll decided elsewhere. Real dice merge into die number diceResult; the virtual die
     * is thrown along the given points with this result instead of a random one.
     */
    override fun rollDice(
        diceResult: Int,
        startPointX: Float,
        startPointY: Float,
        endPointX: Float,
        endPointY: Float
    ) {
        this.diceResult =  diceResult
        if (BoardData.isRealDice) {
            rollRealDice(diceResult)
        } else {
            startPoint = Vector2(
                startPointX,
                startPointY
            )
            endPoint = Vector2(
                endPointX,
                endPointY
            )
            rollVirtualDice(true)
        }
    }

    /**
     * Stores the path for coinMoveCompleted and notifies the listener before the board starts
     * moving. The message reads "Your coin is moving.." on the device player's turn and "<name>'s
     * coin is moving.." otherwise.
     */
    override fun moveCoin(
        player: PlayerData,
        coin: CoinData,
        positions: Array<Int>
    ) {
        lastMovedCoinPositions = positions
        if (BoardData.isRealDice) {
            demergeDices()
        }
        game.listener.coinMoveStarted(
            player,
            coin,
            positions
        )
        gameBoard.moveCoin(
            player.color,
            coin.index,
            positions
        )
        displayMessage(
            currentPlayer,
            "${if (isDevicePlayerTurn) "Your" else "${currentPlayer.name}'s"} coin is moving.."
        )
    }

    /**
     * Shows which coins may move. Status becomes ChooseCoin only when canPlayerChoose; otherwise
     * the highlight is shown but taps on it are ignored.
     */
    override fun showCoinIndicators(
        player: PlayerData,
        coins: List<CoinData>,
        canPlayerChoose: Boolean
    ) {

        if (BoardData.isRealDice) {
            demergeDices()
        }
        displayMessage(
            currentPlayer,
            "${
                if (canPlayerChoose)
                    "You have to"
                else
                    "${currentPlayer.name} has to"
            } choose the coin.."
        )
        status = if (canPlayerChoose)
            ScreenStates.ChooseCoin
        else
            ScreenStates.None
        highlightCoins(coins)
    }

    /**
     * Detaches every coin so a later tap cannot pick a stale one.
     */
    override fun hideCoinIndicators() {
        coinIndicators.forEach { indicator ->
            indicator.setGameCoin(null)
            indicator.hide()
        }
    }

    override fun retireCoins(coins: List<CoinData>) {
        if (BoardData.isRealDice) {
            demergeDices()
        }
        gameBoard.retireCoins(coins)
    }

    override fun setEmoticon(player: PlayerData, emoticon: Emoticon) {
        gameBoard.setEmoticon(player)
    }

    /**
     * Shows an emoji sent by player, starting at that player's launch origin. A self-expressive
     * emoji plays on slot 0 at the sender; otherwise one slot flies to each listed opponent by
     * index.
     */
    override fun showEmoji(
        emoji: Emoji,
        player: PlayerData,
        opponents: List<PlayerData>
    ) {
        setEmojisPositions(player.color)
        if (emoji.isSelfExpressive) {
            animatedEmojis[0].prepare(emoji)
            stage.addActor(animatedEmojis[0])
        } else {
            opponents.forEachIndexed { index, opponent ->
                animateEmojiMovement(
                    animatedEmoji = animatedEmojis[index],
                    emoji = emoji,
                    targetPlayer = opponent.color
                )
            }
        }
    }

    override fun updateChatStatus(player: PlayerData, isChatting: Boolean) {
        gameBoard.updateChatStatus(player.color, isChatting)
    }

    /**
     * Marks the chat button and skins the message button as chat_<colour>, for example chat_red.
     * It then tweens the button to height * 0.9375f, the toolbar row.
     */
    override fun chatMessage(
        player: PlayerData,
        message: String
    ) {
        chatButton.chatArrived()
        messageButton.region = (
            ImageLoader.getTexture(
                "chat_${player.color.toString().lowercase()}"
            )
        )
        Tween.to(messageButton, 2, 0.25f)
            .target(height * 0.9375f)
            .ease(Quad.OUT)
            .start(tweenManager)

    }

    override fun clockTicked(secsLeft: Int) {
        gameBoard.clockTicked(secsLeft)
    }

    override fun clockTimedOut() {
        gameBoard.clockTimedOut()
    }

    /**
     * Stops coin and dice motion and forgets a pending local roll, so a later refresh redraws from
     * data.
     */
    override fun appPaused() {
        diceRolledBySelfPlayer = false
        gameBoard.stopCoinsMovement()
        gameDice.stopDiceRolling()
    }

    override fun appResumed(
        diceResult: Int,
        devicePlayer: PlayerData
    ) {
        diceRolledBySelfPlayer = false
        this.devicePlayer = devicePlayer
        // Indicators are cleared here because refresh does not touch them.
        hideCoinIndicators()
        refresh(diceResult)
    }

    /**
     * Re-adds the virtual die after the profile images so it is drawn after anything added
     * meanwhile.
     */
    override fun prepareProfileImages() {
        gameBoard.prepareProfileImages()
        if (!BoardData.isRealDice) {
            gameDice.remove()
            stage.addActor(gameDice)
        }
    }

    /**
     * Builds random symmetric offsets: the first pair is (-dx, dx) scaled by width, the second
     * (-dy, dy) by height. With fling on, diffX lies in ±0.25, so 0.1 on width 1080 gives (-108,
     * 108). With fling off the range is ±0.01, at most ±10.8 on that width.
     */
    override fun randomTouchPoints(): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        val (diffX, diffY) = if (BoardData.isFlingEffectEnabled)
            Pair(
                randomFloat(
                    -0.25f,
                    0.25f
                ),
                randomFloat(
                    -0.25f,
                    0.25f
                )
            )
        else
            Pair(
                randomFloat(
                    -0.01f,
                    0.01f
                ),
                randomFloat(
                    -0.01f,
                    0.01f
                )
            )
        return Pair(
            Pair(
                -diffX * width,
                diffX * width
            ),
            Pair(
                -diffY * height,
                diffY * height
            )
        )
    }

    override fun animationComplete(animatedEmoji: GameAnimatedEmoji) {
        animatedEmoji.remove()
    }

    /**
     * Reports the finished move with the stored path, refreshes that player's score, then picks an
     * effect by where the coin stopped. bounds are board-relative, so the board's x and y are
     * added.
     */
    override fun coinMoveCompleted(coinData: CoinData, bounds: Rectangle) {
        game.listener.coinMoveCompleted(
            currentPlayer,
            coinData,
            lastMovedCoinPositions ?: arrayOf()
        )

        updatePlayerScore(coinData.player)

        // Mountain or enabled star cell: the star effect covers exactly the coin's cell.
        if (coinData.onMountain ||
            coinData.onStarCell(BoardData.starCellsEnabled)) {
            particlesBounds.set(
                gameBoard.x + bounds.x,
                gameBoard.y + bounds.y,
                bounds.width,
                bounds.height
            )
            particleAnimation = ParticleAnimation.CoinBoardEntry
            stateTime = 0f
        } else if (coinData.position == 59) {
            if (BoardData.isSoundEnabled)
                soundCheers.play(0.5f)
            particlesBounds.set(
                gameBoard.x + bounds.x - bounds.width * 2f,
                gameBoard.y + bounds.y - bounds.height * 2f,
                bounds.width  * 5f,
                bounds.height * 5f
            )
            particleAnimation = ParticleAnimation.CoinHomeReach
            stateTime = 0f
        } else if (coinData.position == 0) {
            if (BoardData.isSoundEnabled)
                soundCoinCut.play(0.5f)
            particlesBounds.set(
                gameBoard.x + bounds.x - bounds.width * 0.5f,
                gameBoard.y + bounds.y - bounds.height * 0.5f,
                bounds.width  * 2f,
                bounds.height * 2f
            )
            particleAnimation = ParticleAnimation.CoinLaunchPad
            stateTime = 0f
        }
    }

    /**
     * GameDiceListener callback at throw start. Status moves to DiceRolling so no further release
     * throws again, and the listener gets the result, turn ownership, whether this device threw,
     * and the touch points.
     */
    override fun diceRollingStarted() {
        status = ScreenStates.DiceRolling
        game.listener.diceRollStarted(
            currentPlayer,
            diceResult,
            isDevicePlayerTurn,
            diceRolledBySelfPlayer,
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        )
    }

    /**
     * At throw end, status returns to None until waitDiceRoll or showCoinIndicators sets it. The
     * die resets to NotTouched, so the next roll needs a new grab; the stored diceResult is
     * reported, not the result parameter.
     */
    override fun diceRollingFinished(result: Int) {
        diceRolledBySelfPlayer = false
        status = ScreenStates.None
        game.listener.diceRollCompleted(
            currentPlayer,
            diceResult,
            isDevicePlayerTurn,
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        )
        gameDice.touchStatus = DiceTouchStates.NotTouched
    }

    /**
     * The scale maps the red face-1 region to 12.5% (real) or 15% (virtual) of the board width
     * while keeping its aspect ratio. A 1080 board gives 135-unit real dice or 162-unit virtual
     * ones.
     */
    private fun prepareGameDice() {
        val diceSkin = CoinType.Red.getDiceSkin(1)
        val diceSizeRatio = boardBounds.width *
                (if (BoardData.isRealDice) 0.125f else 0.15f) /
                diceSkin.regionWidth
        val diceWidth = diceSkin.regionWidth * diceSizeRatio
        val diceHeight = diceSkin.regionHeight * diceSizeRatio

        if (BoardData.isRealDice) {
            realDices = arrayOf(
                RealGameDice(1, CoinType.Red),
                RealGameDice(2, CoinType.Red),
                RealGameDice(3, CoinType.Red),
                RealGameDice(4, CoinType.Red),
                RealGameDice(5, CoinType.Red),
                RealGameDice(6, CoinType.Red)
            )
            realDices.forEach {
                it.setSize(diceWidth, diceHeight)
            }
            // Six dice plus five gaps fill the board width exactly: each gap is 20% of the spare
            // width, and startX works out to the board's left edge. For a 1080 board and 135-unit
            // dice, spare is 270, the gap 54, startX 0, and the last die ends at 1080.
            val middleX = boardBounds.x + boardBounds.width * 0.5f
            val fillerWidth = (boardBounds.width - realDices[0].width * 6f) * 0.2f
            val startX = middleX - realDices[0].width * 3f - fillerWidth * 2.5f
            // The row sits 1.15 dice heights below the board's bottom edge.
            val startY = boardBounds.y - realDices[0].height * 1.15f
            realDices.indices.forEach { i ->
                realDices[i].setColor(
                    if (BoardData.isMultiColorDice)
                        data.whoIsTurn
                    else
                        CoinType.Red
                )
                realDices[i].x = startX + (realDices[0].width * i) + i * fillerWidth
                realDices[i].y = startY
                stage.addActor(realDices[i])
            }
        } else {
            // GameDiceNew when BoardData.isFasterDice; rollVirtualDice chooses the matching roll
            // method by the same flag.
            gameDice = if (BoardData.isFasterDice)
                GameDiceNew(
                    this,
                    if (BoardData.isMultiColorDice)
                        data.whoIsTurn
                    else
                        CoinType.Red,
                    diceSizeRatio,
                    boardBounds
                )
            else
                GameDice(
                    this,
                    if (BoardData.isMultiColorDice)
                        data.whoIsTurn
                    else
                        CoinType.Red,
                    diceSizeRatio,
                    boardBounds
                )

            gameDice.setSize(diceWidth, diceHeight)
            // The die starts at a random point in the middle 40% of the raw graphics size on each
            // axis.
            gameDice.x = Gdx.graphics.width * MathUtils.random(
                0.3f,
                0.7f
            )
            gameDice.y = Gdx.graphics.height * MathUtils.random(
                0.3f,
                0.7f
            )

            stage.addActor(gameDice)

        }
    }

    /**
     * Records the press in y-up coordinates and marks the die Touched if the point is on it;
     * touchUp then throws it.
     */
    private fun handleDiceTouch(
        screenX: Int,
        screenY: Int
    ) {
        startPoint = Vector2(
            screenX.toFloat(),
            (height - screenY.toFloat())
        )

        val clickedAtPosition = gameDice.isTouched(
            startPoint
        )

        if (clickedAtPosition) {
            gameDice.touchStatus = DiceTouchStates.Touched
        }
    }

    /**
     * Local rolls (false) draw a random face from 1 to 6; remote ones (true) keep the value
     * rollDice stored. The die is reset to NotTouched before the throw starts.
     */
    private fun rollVirtualDice(hasDiceResultAlreadySet: Boolean) {
        playSoundForDiceTouch()
        diceResult = if (hasDiceResultAlreadySet)
            this.diceResult
        else
            (1..6).random()
        gameDice.touchStatus = DiceTouchStates.NotTouched
        if (BoardData.isFasterDice) {
            playDiceRollNew()
        } else {
            playDiceRollOld()
        }
    }

    /**
     * The tapped die's number becomes the result, and merging the others into it shows that
     * result.
     */
    private fun rollRealDice(diceIndex: Int) {
        playSoundForDiceTouch()
        diceResult = diceIndex
        mergeDices()
    }

    /**
     * With fling, the drag's Manhattan length over width is clamped to 0.25..0.33 and scaled to a
     * fall speed, and the drag as a fraction of the screen times 2 gives the direction. A drag of
     * (200, 100) on 1080 by 1920 gives ratio about 0.278, fallSpeed about 0.625, and offsets about
     * 0.556 and 0.156 after the 1.5 factor.
     */
    private fun playDiceRollNew() {
        if (BoardData.isFlingEffectEnabled) {
            val dragLength = abs(endPoint.x - startPoint.x) + abs(endPoint.y - startPoint.y)
            val durationRatio = if (dragLength / width < 0.25f) 0.25f
            else if (dragLength / width > 0.33f) 0.33f
            else dragLength / width
            var fromX = (endPoint.x - startPoint.x) / width * 2f
            var fromY = (endPoint.y - startPoint.y) / height * 2f
            // A zero component is replaced by a small random one (0.01 to 0.02, random sign), so
            // the throw always moves on both axes.
            if (fromX == 0f) {
                fromX = if (MathUtils.randomBoolean()) -1f * MathUtils.random(
                    0.01f,
                    0.02f
                ) else MathUtils.random(
                    0.01f,
                    0.02f
                )
            }
            if (fromY == 0f) {
                fromY = if (MathUtils.randomBoolean()) MathUtils.random(
                    0.01f,
                    0.02f
                ) else -1f * MathUtils.random(
                    0.01f,
                    0.02f
                )
            }

            val fallSpeed = durationRatio * 2.25f
            gameDice.rollDiceNew(
                fallSpeed,
                fromX * 1.5f,
                fromY * 1.5f,
                diceResult
            )
        } else {
            // Without fling: random speed 0.66 to 1.33 and a small diagonal offset, with a coin
            // flip choosing (+x, -y) or (-x, +y).
            if (Random.nextBoolean()) {
                gameDice.rollDiceNew(
                    MathUtils.random(
                        0.66f,
                        1.33f
                    ),
                    MathUtils.random(
                        0.033f,
                        0.066f
                    ),
                    -1f * MathUtils.random(
                        0.033f,
                        0.066f
                    ),
                    diceResult
                )
            } else {
                gameDice.rollDiceNew(
                    MathUtils.random(
                        0.66f,
                        1.33f
                    ),
                    -1f * MathUtils.random(
                        0.033f,
                        0.066f
                    ),
                    MathUtils.random(
                        0.033f,
                        0.066f
                    ),
                    diceResult
                )
            }
        }
    }

    /**
     * With fling, the level comes from the straight-line drag length as a fraction of height in
     * quarters (0 to 3), and radius and gap are 10% of the horizontal and vertical drag. A
     * 600-unit drag on a 1920 screen gives 0.3125, so level 1.
     */
    private fun playDiceRollOld() {
        if (BoardData.isFlingEffectEnabled) {
            val athSquare = sqrt(
                abs(endPoint.x - startPoint.x) * abs(endPoint.x - startPoint.x) +
                        abs(endPoint.y - startPoint.y) * abs(endPoint.y - startPoint.y)
            )

            val level =
                if (athSquare / height <= 0.25) 0 else if (athSquare / height <= 0.5) 1 else if (athSquare / height <= 0.75) 2 else 3
            val gap = abs(endPoint.y - startPoint.y) * 0.1f
            val radius = abs(endPoint.x - startPoint.x) * 0.1f

            gameDice.rollDice(
                diceResult,
                level,
                0.05f,
                radius,
                gap,
                startPoint,
                endPoint
            )
        } else {
            // Without fling, touch gets a target only 0.05 to 0.1 away from startPoint on each
            // axis.
            val target = startPoint.cpy().add(
                MathUtils.random(
                    0.05f,
                    0.1f
                ),
                MathUtils.random(
                    0.05f,
                    0.1f
                )
            )
            gameDice.touch(
                diceResult,
                startPoint,
                target
            )
        }
    }

    /**
     * Parallel tweens slide each non-chosen die to the chosen one's x, each hiding on arrival
     * because realDiceVisibility is false. After all finish, the sequence callback reports the
     * roll complete; with result 4, dice 1, 2, 3, 5 and 6 slide to die 4.
     */
    private fun mergeDices() {
        realDiceVisibility = false
        Timeline.createSequence().apply {
            beginParallel()
            realDices.indices.forEach { i ->
                if (i != diceResult - 1) {
                    Tween.to(
                        realDices[i],
                        1,
                        0.25f
                    )
                        .target(realDices[diceResult - 1].x)
                        .ease(Bounce.OUT)
                        .setUserData(realDices[i])
                        .setCallback { _, tween ->
                            val dice = tween.userData as? RealGameDice?
                            dice?.setVisible(realDiceVisibility)
                        }
                        .also {
                            push(it)
                        }
                }
            }
            end()
            setCallback { _, _ ->
                game.listener.diceRollCompleted(
                    currentPlayer,
                    diceResult,
                    isDevicePlayerTurn,
                    startPoint.x,
                    startPoint.y,
                    endPoint.x,
                    endPoint.y
                )
            }
            start(tweenManager)
        }
    }

    /**
     * Reverse of mergeDices: shows all six dice and slides them back to the row positions computed
     * as in prepareGameDice.
     */
    private fun demergeDices() {
        realDiceVisibility = true
        Timeline.createSequence().apply {
            beginParallel()
            val middleX = boardBounds.x + boardBounds.width * 0.5f
            val fillerWidth = (boardBounds.width - realDices[0].width * 6f) * 0.2f
            val startX = middleX - realDices[0].width * 3f - fillerWidth * 2.5f
            realDices.indices.forEach { i ->
                realDices[i].setVisible(true)
                Tween.to(
                    realDices[i],
                    1,
                    0.25f
                )
                    .target(
                        startX + (realDices[0].width * i) + i * fillerWidth
                    )
                    .ease(Bounce.OUT)
                    .setUserData(realDices[i])
                    .setCallback { _, tween ->
                        val dice = tween.userData as? RealGameDice?
                        dice?.setVisible(realDiceVisibility)
                    }
                    .also {
                        push(it)
                    }
            }
            end()
            start(tweenManager)
        }
    }

    /**
     * Stores the chosen emoticon on that colour's player, shows it on the board and reports it to
     * the listener.
     */
    private fun emoticonSelected(
        emoticon: Emoticon,
        color: CoinType
    ) {
        data[color].also {
            it.emoticon = emoticon
            gameBoard.setEmoticon(it)
            game.listener.emoticonSelected(it, emoticon)
        }
    }

    /**
     * Toggles the emoticon row, built for the device player online and the current player offline.
     * The five items sit 1.1 button heights below the button, the first at the button's x and each
     * next one 1.2 widths further left.
     */
    private fun drawEmoticons() {
        val y = emoticonButton.y - emoticonButton.height * 1.1f
        var currentX = emoticonButton.x + emoticonButton.width * 1.2f
        if (gameEmoticons.isEmpty()) {
            val fromPlayer = if (BoardData.isOnlineMatch)
                devicePlayer
            else
                currentPlayer
            fromPlayer?.let { player ->
                fun addEmoticon(emoticon: Emoticon, color: CoinType) {
                    currentX -= emoticonButton.width * 1.2f
                    val gameEmoticon = GameEmoticon(emoticon, color).apply {
                        setSize(emoticonButton.width, emoticonButton.height)
                        setPosition(currentX, y)
                    }
                    stage.addActor(gameEmoticon)
                    gameEmoticons.add(gameEmoticon)
                    Tween.to(
                        gameEmoticon,
                        1,
                        0.25f
                    )
                        .target(
                            gameEmoticon.x,
                            emoticonButton.x
                        )
                        .ease(Quad.OUT)
                        .start(tweenManager)
                    // x is reset to the button after the tween is started; the engine reads start
                    // values on its first update, so each emoticon slides out from the button to
                    // its slot.
                    gameEmoticon.x = emoticonButton.x
                }
                listOf(
                    Emoticon.Happy,
                    Emoticon.Sad,
                    Emoticon.Angry,
                    Emoticon.Bad,
                    Emoticon.Normal
                ).forEach { emotion ->
                    addEmoticon(
                        emotion,
                        player.color
                    )
                }
            }
        } else {
            hideEmoticons()
        }
    }

    private fun hideEmoticons() {
        gameEmoticons.forEach { it.remove() }
        gameEmoticons.clear()
    }

    /**
     * Self-expressive emojis play at the device player's own origin. The other branches depend on
     * whether the game is over and how many players take part.
     */
    private fun emojiSelected(gameEmoji: GameEmoji) {
        devicePlayer?.let { player ->
            setEmojisPositions(player.color)
            if (gameEmoji.emoji.isSelfExpressive) {
                animatedEmojis[0].prepare(gameEmoji.emoji)
                stage.addActor(animatedEmojis[0])
                game.listener.emojiSelected(
                    player,
                    gameEmoji.emoji
                )
            } else if (data.isGameOver) {
                game.listener.emojiSelected(
                    player,
                    gameEmoji.emoji
                )
                // Uses wasPlaying, so players no longer playing still receive the emoji; each
                // opponent takes its own slot.
                data.players.filter { it.color != player.color && it.wasPlaying }
                    .forEachIndexed { i, opponent ->
                        animateEmojiMovement(
                            animatedEmojis[i],
                            gameEmoji.emoji,
                            opponent.color
                        )
                    }
            } else {
                // With exactly two participants the emoji goes straight to the other playing
                // player. With more, the listener receives the emoji and the opposing
                // participants; with fewer, nothing is sent.
                if (data.totalPlayersParticipating == 2) {
                    data.players.firstOrNull {
                        it.color != player.color && it.isPlaying
                    }?.let { opponent ->
                        game.listener.emojiSelected(
                            player,
                            gameEmoji.emoji
                        )
                        animateEmojiMovement(
                            animatedEmojis[0],
                            gameEmoji.emoji,
                            opponent.color
                        )
                    }
                } else if (data.totalPlayersParticipating > 2) {
                    game.listener.askForOpponentsToSendEmoji(
                        gameEmoji.emoji,
                        player,
                        data.opponentParticipatingPlayers(player)
                    )
                }
            }
        }
    }

    /**
     * All three slots start at the sender's launch origin, converted to stage coordinates by the
     * board's position.
     */
    private fun setEmojisPositions(player: CoinType) {
        val entryPoint = BoardFactory.getPlayerLaunchOrigin(player)
        animatedEmojis.forEach {
            it.setPosition(
                gameBoard.x + entryPoint.x,
                gameBoard.y + entryPoint.y
            )
        }
    }

    /**
     * Starts the emoji, flies it with tween type 0 to the target's launch origin in 0.25 s, then
     * calls prepare there on arrival.
     */
    private fun animateEmojiMovement(
        animatedEmoji: GameAnimatedEmoji,
        emoji: Emoji,
        targetPlayer: CoinType
    ) {
        animatedEmoji.launch(emoji)
        stage.addActor(animatedEmoji)
        val position = BoardFactory.getPlayerLaunchOrigin(targetPlayer)
        Tween.to(
            animatedEmoji,
            0,
            0.25f
        )
            .target(
                gameBoard.x + position.x,
                gameBoard.y + position.y
            )
            .setCallback { _, _ ->
                animatedEmoji.prepare(emoji)
            }
            .ease(Quad.OUT)
            .start(tweenManager)
    }

    /**
     * Builds two rows of up to nine, from chatButton.x leftwards in steps of 1.1 button widths.
     * The first row sits 1.1 heights below the emoji button and the second a further 1.1 below;
     * all start hidden, and an index for which Emoji.of returns null adds nothing and moves no
     * slot.
     */
    private fun prepareEmojis() {
        emojiButton.percentage = -1
        var currentY = emojiButton.y - emojiButton.height * 1.1f
        var currentX = chatButton.x
        val spacing = emojiButton.width * 1.1f
        fun addEmoji(emoji: Emoji, x: Float, y: Float) {
            GameEmoji(emoji).also {
                it.setSize(emojiButton.width, emojiButton.height)
                it.setPosition(x, y)
                stage.addActor(it)
                gameEmojis.add(it)
                it.isVisible = false
            }
            currentX -= spacing
        }

        (0 until 9).forEach { index ->
            Emoji.of(index)?.let { emoji ->
                addEmoji(emoji, currentX, currentY)
            }
        }

        currentX = chatButton.x
        currentY -= emojiButton.height * 1.1f
        (9 until 18).forEach { index ->
            Emoji.of(index)?.let { emoji ->
                addEmoji(emoji, currentX, currentY)
            }
        }
    }

    /**
     * If the first emoji is visible, the picker closes. Otherwise each row slides out from
     * chatButton.x with slots 0.95 button widths apart; when files are missing or no actors exist,
     * the listener is asked to download.
     */
    private fun drawEmojis() {
        if (BoardData.emojiFilesExist && gameEmojis.isNotEmpty()) {
            if (gameEmojis[0].isVisible) {
                hideEmojis()
                return
            }
            var currentX = chatButton.x
            val padding = emojiButton.width * 0.95f

            fun animateEmoji(emoji: GameEmoji, startX: Float, targetX: Float) {
                emoji.isVisible = true
                emoji.x = startX
                Tween.to(
                    emoji,
                    1,
                    0.25f
                )
                    .target(
                        targetX,
                        startX
                    )
                    .ease(Quad.IN)
                    .start(
                        tweenManager
                    )
                currentX -= padding
            }

            for (i in 0 until 9) {
                val emoji = gameEmojis[i]
                animateEmoji(emoji, chatButton.x, currentX)
            }
            currentX = chatButton.x
            for (i in 9 until 18) {
                val emoji = gameEmojis[i]
                animateEmoji(emoji, chatButton.x, currentX)
            }
        } else {
            game.listener.downloadEmojis()
        }
    }

    private fun hideEmojis() {
        gameEmojis.forEach { it.isVisible = false }
    }

    /**
     * Four indicators, added once; highlightCoins later reorders them.
     */
    private fun initCoinIndicators() {
        coinIndicators = Array(4) { GameCoinIndicator() }
        coinIndicators.forEach {
            stage.addActor(it)
        }
    }

    /**
     * Removing and re-adding each indicator moves it to the top of the stage's draw order. Each
     * listed coin's indicator is then attached to the current player's coin of the same index,
     * offset by the board origin.
     */
    private fun highlightCoins(coins: List<CoinData>) {
        coinIndicators.forEach {
            it.remove()
            stage.addActor(it)
        }
        coins.forEach { coin ->
            coinIndicators[coin.index].also { indicator ->
                indicator.setGameCoin(gameBoard.getCurrentPlayerCoin(coin.index), boardBounds.x, boardBounds.y)
            }
        }
    }

    /**
     * Puts one star on cell 12 of each colour's path, sized 5% of the board width and centred by
     * half that size.
     */
    private fun placeStarCells() {
        val cellSize = boardBounds.width * 0.05f
        val offset = cellSize * 0.5f
        for (i in 0 until 4) {
            CoinType.of(i)?.let { color ->
                starCells[i].setSize(cellSize, cellSize)
                val cellPosition =
                    BoardFactory.getCoinPosition(
                        color,
                        12
                    )
                starCells[i].setPosition(
                    gameBoard.x + cellPosition.x - offset,
                    gameBoard.y + cellPosition.y - offset
                )
            }
        }
    }

    /**
     * Picks a font bucket by screen width and scales within it. Width 1080 gives "l" at 1.0, width
     * 600 gives "m" at about 0.833, and anything wider than 1080 gives "vl" at width / 1440.
     */
    private fun prepareFonts() {
        val (fontName, fontScale) = when {
            width <= 480f -> Pair("vs", width / 480f)
            width <= 540f -> Pair("s", width / 540f)
            width <= 720f -> Pair("m", width / 720f)
            width <= 1080f -> Pair("l", width / 1080f)
            else -> Pair("vl", width / 1440f)
        }
        messageRedFont = BitmapFont(
            Gdx.files.getFileHandle("fonts/ludor${fontName}.fnt", Files.FileType.Internal),
            Gdx.files.getFileHandle("fonts/ludor${fontName}.png", Files.FileType.Internal),
            false
        )
        messageRedFont.data.setScale(fontScale)

        messageBlueFont = BitmapFont(
            Gdx.files.getFileHandle("fonts/ludob${fontName}.fnt", Files.FileType.Internal),
            Gdx.files.getFileHandle("fonts/ludob${fontName}.png", Files.FileType.Internal),
            false
        )
        messageBlueFont.data.setScale(fontScale)

        messageGreenFont = BitmapFont(
            Gdx.files.getFileHandle("fonts/ludog${fontName}.fnt", Files.FileType.Internal),
            Gdx.files.getFileHandle("fonts/ludog${fontName}.png", Files.FileType.Internal),
            false
        )
        messageGreenFont.data.setScale(fontScale)

        messageYellowFont = BitmapFont(
            Gdx.files.getFileHandle("fonts/ludoy${fontName}.fnt", Files.FileType.Internal),
            Gdx.files.getFileHandle("fonts/ludoy${fontName}.png", Files.FileType.Internal),
            false
        )
        messageYellowFont.data.setScale(fontScale)
    }

    private fun setMessageFont() {
        // Exhaustive over the four colours, so messageFont is always set.
        messageFont = when (data.whoIsTurn) {
            CoinType.Red -> messageRedFont
            CoinType.Green -> messageGreenFont
            CoinType.Blue -> messageBlueFont
            CoinType.Yellow -> messageYellowFont
        }
    }

    /**
     * Rebuilds one colour's score line in that colour, centred in a playerScoreWidth box; layout
     * errors are ignored.
     */
    private fun updatePlayerScore(color: CoinType) {
        try {
            when (color) {
                CoinType.Green -> glyphGreenScore.setText(
                    messageGreenFont,
                    preparePlayerScore(color),
                    Color.GREEN,
                    playerScoreWidth,
                    1,
                    false
                )
                CoinType.Red -> glyphRedScore.setText(
                    messageRedFont,
                    preparePlayerScore(color),
                    Color.RED,
                    playerScoreWidth,
                    1,
                    false
                )
                CoinType.Blue -> glyphBlueScore.setText(
                    messageBlueFont,
                    preparePlayerScore(color),
                    Color.BLUE,
                    playerScoreWidth,
                    1,
                    false
                )
                CoinType.Yellow -> glyphYellowScore.setText(
                    messageYellowFont,
                    preparePlayerScore(color),
                    Color.YELLOW,
                    playerScoreWidth,
                    1,
                    false
                )
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Gives "Name (score%)" while playing, "Name (Won)" after winning, and the bare name
     * otherwise.
     */
    private fun preparePlayerScore(color: CoinType): String {
        return data[color].let {
            if (it.isPlaying)
                "${it.name} (${it.score}%)"
            else if (it.hasWon)
                "${it.name} (Won)"
            else
                it.name
        }
    }

    /**
     * With multicolour dice, recolours the real or virtual dice for the current player. It then
     * marks the turn on the board and switches the instruction font.
     */
    private fun prepareCurrentPlayerTurn() {
        if (BoardData.isMultiColorDice) {
            if (BoardData.isRealDice) {
                realDices.indices.forEach { i ->
                    realDices[i].setColor(currentPlayer.color)
                }
            } else {
                gameDice.setColor(data.currentPlayer.color)
            }
        }
        gameBoard.prepareCurrentPlayer()
        setMessageFont()
    }

    /**
     * Creates buttons 9% of the width wide on the row at 93.75% of the height, then repositions
     * them. Online shows chat, message and emoji and spaces seven buttons 0.11 apart from 0.24 to
     * 0.90; offline hides those three and spaces five from 0.4 to 0.9.
     */
    private fun initGameButtons() {
        val buttonSize = width * 0.09f
        val y = height * 0.9375f

        closeButton = createButton(
            size = buttonSize,
            image = "btn_close",
            x = 0.025f,
            y = y
        )
        themeButton = createButton(
            size = buttonSize,
            image = "btn_theme",
            x = if (BoardData.isOnlineMatch) 0.15f else 0.275f,
            y = y
        )
        emojiButton = EmojiGameButton(
            Rectangle(
                width * 0.275f,
                y,
                buttonSize,
                buttonSize
            )
        ).apply {
            this@GameScreen.stage.addActor(this)
            emojiButton = this
        }
        if (BoardData.emojiFilesExist) {
            emojiButton.percentage = -1
        }
        statsButton = createButton(
            size = buttonSize,
            image = "btn_stats",
            x = 0.4f,
            y = y
        )
        ratingButton = createButton(
            size = buttonSize,
            image = "btn_rating",
            x = 0.525f,
            y = y
        )
        soundButton = createButton(
            size = buttonSize,
            image = "btn_sound",
            x = 0.65f,
            y = y
        )
        emoticonButton = createButton(
            size = buttonSize,
            image = "btn_smily",
            x = 0.775f,
            y = y
        )
        chatButton = ChatGameButton(
            Rectangle(
                width * 0.9f,
                y,
                buttonSize,
                buttonSize
            )
        ).apply {
            this@GameScreen.stage.addActor(this)
            chatButton = this
            chatButton.setBounds(
                chatButton.x,
                chatButton.y,
                chatButton.width,
                chatButton.height
            )
        }
        messageButton = createButton(
            size = buttonSize,
            image = "btn_message",
            x = if (BoardData.isOnlineMatch) 0.15f else 0.2f,
            y = height * 1.145f
        )

        chatButton.isVisible = BoardData.isOnlineMatch
        messageButton.isVisible = BoardData.isOnlineMatch
        emojiButton.isVisible = BoardData.isOnlineMatch

        if (BoardData.isOnlineMatch) {
            chatButton.x = width * 0.90f
            emoticonButton.x = width * 0.79f
            soundButton.x = width * 0.68f
            ratingButton.x = width * 0.57f
            statsButton.x = width * 0.46f
            emojiButton.x = width * 0.35f
            themeButton.x = width * 0.24f

        } else {
            emoticonButton.x = width * 0.9f
            soundButton.x = width * 0.775f
            ratingButton.x = width * 0.65f
            statsButton.x = width * 0.525f
            themeButton.x = width * 0.4f
        }
        // Theme button is hidden when totalAndroidPlaying equals a positive totalPlayersPlaying.
        val totalPlaying = data.totalPlayersPlaying
        if (totalPlaying > 0) {
            if (totalPlaying == data.totalAndroidPlaying) {
                themeButton.isVisible = false
            }
        }

        closeButton.x = width * 0.025f
    }

    /**
     * x is a fraction of the width and y an absolute value; the button is added to the stage here.
     */
    private fun createButton(
        size: Float,
        image: String,
        x: Float,
        y: Float
    ): GameButton {
        return GameButton(
            image,
            Rectangle(
                x * width,
                y,
                size,
                size
            )
        ).apply {
            this@GameScreen.stage.addActor(this)
        }
    }

    /**
     * Uses btn_sound when sound is on and btn_sound_mute when it is off.
     */
    private fun setSoundButtonTexture() {
        soundButton.region = (
            ImageLoader.getTexture(
                "btn_sound${if (BoardData.isSoundEnabled) "" else "_mute"}"
            )
        )
    }

    private fun playSoundForDiceTouch() {
        if (BoardData.isSoundEnabled)
            soundDiceTouch.play(0.5f)
    }

    /**
     * Releases the stage, the four sounds and the four fonts created in init.
     */
    override fun dispose() {
        super.dispose()
        stage.dispose()
        soundDiceTouch.dispose()
        soundClaps.dispose()
        soundCheers.dispose()
        soundCoinCut.dispose()
        messageRedFont.dispose()
        messageBlueFont.dispose()
        messageGreenFont.dispose()
        messageYellowFont.dispose()
    }

    /**
     * None is idle, RollDice waits for a touch on the dice, DiceRolling covers a throw in
     * progress, and ChooseCoin waits for a tap on a highlighted coin.
     */
    private enum class ScreenStates {
        None,
        RollDice,
        DiceRolling,
        ChooseCoin,
    }
}
