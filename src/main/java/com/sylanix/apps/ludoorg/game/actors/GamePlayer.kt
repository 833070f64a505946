/*
 * Manages one player's four coins on the board, along with that player's life row and chat bubble.
 * It also animates coin moves. The coins are sized from the board width and placed. coinsPlaced
 * then gives each coin a skin from how many of this player's coins share its square and from the
 * current emotion. moveCoin queues one tween per square into a Timeline on this group's own
 * TweenManager, which only advances when act runs. Each step tells the listener it happened, and
 * the end of the move reports the result and re-skins the coins. moveCoin never writes coin
 * positions, so skins follow whatever the data holds when the callbacks fire.
 */
package com.sylanix.apps.ludoorg.game.actors

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenManager
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Group
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.bounds
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.game.util.ActorAccessor
import com.sylanix.apps.ludoorg.game.util.BoardFactory
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class GamePlayer(val data: PlayerData, private val listener: GamePlayerListener, boardBounds: Rectangle) : Group() {

    /**
     * Skin indices used here: 0 is the plain display skin, 1 and 2 are moving skins, 3 to 6 are
     * emotion display skins, and 7 to 9 are stacks of 2, 3 and 4 coins.
     */
    private val skins = data.color.coinSkins
    val gameCoins: Array<GameCoin> = arrayOf(GameCoin(data.coins[0], skins[0]), GameCoin(data.coins[1], skins[0]),
            GameCoin(data.coins[2], skins[0]), GameCoin(data.coins[3], skins[0]))
    private val tweenManager = TweenManager()
    /**
     * The setter re-skins every coin, including one that is still mid-move.
     */
    var emotion = Emoticon.Normal
        set(value) {
            field = value
            setCoinSkin()
        }
    private val playerLife: PlayerLife
    private val chatBubble: PlayerChatBubble

    init {
        // The coin is 7.5% of the board width, so a board 800 wide gives 60-unit coins and a
        // 79.8-unit chat bubble.
        val coinSize = boardBounds.width * 0.075f
        gameCoins.forEach {
            it.setSize(coinSize, coinSize)
            it.place()
            addActor(it)
        }

        playerLife = PlayerLife(boardBounds, data.color)
        chatBubble = PlayerChatBubble(data.color)
        chatBubble.chatSize = coinSize * 1.33f

        // This runs after place() so the first skins reflect any coins already stacked.
        coinsPlaced()

        Tween.registerAccessor(GameCoin::class.java, ActorAccessor())
    }

    fun isPlaying(): Boolean {
        return data.isPlaying
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Coin tweens advance only here, so moves stall if this group is not acted on.
        tweenManager.update(delta)
    }

    fun killTweens() {
        tweenManager.killAll()
    }

    fun showChatBubble() {
        addActor(chatBubble)
    }

    fun hideChatBubble() {
        removeActor(chatBubble)
    }

    fun addLife() {
        // The life row is built in init but is not drawn until this adds it.
        addActor(playerLife)
    }

    fun setConnecting() {
        playerLife.setConnecting()
    }

    fun setConnected(totalLives: Int) {
        playerLife.setConnected(totalLives)
    }

    fun lifeLost(totalLivesLeft: Int) {
        playerLife.lifeLost(totalLivesLeft)
    }

    fun setLives(totalLives: Int) {
        playerLife.setLives(totalLives)
    }

    fun setAllLifesLost() {
        playerLife.allLivesLost()

        // This only takes effect if the row is still connecting; otherwise allLivesLost has
        // already greyed every icon.
        playerLife.setConnected(0)
        placeCoins()
    }

    val playerAvatar: TextureRegion get() {
        // The texture name is the lowercased color plus "play" for a human player or "and"
        // otherwise.
        return ImageLoader.getTexture("ic_${data.color.toString().lowercase()}_${if (data.isPlayerTypePlayer) "play" else "and"}")
    }

    val androidAvatar: TextureRegion get() {
        return ImageLoader.getTexture("ic_${data.color.toString().lowercase()}_and")
    }

    fun setPlayerNotPlaying() {
        data.setNotPlaying()
        emotion = Emoticon.Normal
        setCoinSkin()
    }

    fun placeCoins() {
        gameCoins.forEach {
            it.place()
        }

        coinsPlaced()
    }

    /**
     * Returns -1 when this player has no coin at that position.
     */
    fun getIndexOfCoinAt(position: Int): Int {
        val coinData = data.getCoin(position)
        return coinData?.index ?: -1
    }

    fun retireCoin(index: Int) {
        // Moves the coin to position 0 in a single step; coins at position 0 or below always get
        // the display skin.
        moveCoin(index, arrayOf(0))
    }

    /**
     * Returns this player's other coins on that square, never the coin itself.
     */
    private fun coinsAtSamePosition(coin: GameCoin, position: Int): List<GameCoin> {
        val coins = mutableListOf<GameCoin>()
        gameCoins.forEach {
            /* Positions 1 and 53 are treated as the same spot */
            if (coin != it && (position == it.data.position
                    || (position == 1 && it.data.position == 53)
                    || (position == 53 && it.data.position == 1))) {
                coins.add(it)
            }
        }

        return coins
    }

    fun moveCoin(index: Int, positions: Array<Int>) {
        val gameCoin = gameCoins[index]

        /* Bring the moving coin to the end of the stack */
        removeActor(gameCoin)
        // Re-adding the coin puts it last among the children, so it draws above any coins it
        // passes.
        addActor(gameCoin)

        val sequence = Timeline.createSequence()

        gameCoin.skin = getCoinMoveSkin()

        /* For the coins behind this coin that are in the same spot, make their skin as default display */
        if (positions.isNotEmpty() && positions[0] > 1) {
            coinsAtSamePosition(gameCoin, positions[0] - 1).forEach {
                it.skin = getCoinDisplaySkin()
            }
        }

        positions.forEach {
            // Each square becomes its own tween lasting BoardData.coinMoveSpeed, so a three-square
            // move takes three times that.
            val offset = BoardFactory.getCoinPosition(data.color, it, gameCoin.data.index)
            val position = gameCoin.offset(offset)

            sequence.push(Tween.to(gameCoin, 0, BoardData.coinMoveSpeed).target(position.x, position.y)
                    .setCallback { _, _ ->
                        listener.playerCoinStepped()
                    })
        }

        sequence.setCallback { _, _ ->
            listener.playerCoinMoved(gameCoin.data, gameCoin.bounds(), data.hasWon)
            coinsPlaced()
        }

        // Running on this group's manager means killTweens also cancels this move.
        sequence.start(tweenManager)
    }

    private fun coinsPlaced() {
        gameCoins.forEach {
            val skin = if (it.data.position > 0) {
                // For example, three coins sharing square 12 all get skins[8]; a lone coin gets
                // the emotion skin.
                when (data.getTotalCoinsInPosition(it.data.position)) {
                    4 -> skins[9]
                    3 -> skins[8]
                    2 -> skins[7]
                    else -> getCoinDisplaySkin()
                }
            } else {
                getCoinDisplaySkin()
            }

            it.skin = skin
        }
    }

    private fun getCoinMoveSkin() : TextureRegion {
        // Any emotion other than Normal uses the same moving skin, skins[2].
        return if (emotion == Emoticon.Normal) {
            skins[1]
        } else {
            skins[2]
        }
    }

    private fun getCoinDisplaySkin() : TextureRegion {
        // The when is used as an expression, so it must cover every Emoticon value.
        return when (emotion) {
            Emoticon.Normal -> {
                skins[0]
            }
            Emoticon.Angry -> {
                skins[3]
            }
            Emoticon.Bad -> {
                skins[4]
            }
            Emoticon.Happy -> {
                skins[5]
            }
            Emoticon.Sad -> {
                skins[6]
            }
        }
    }

    private fun setCoinSkin() {
        gameCoins.forEach {
            it.skin = getCoinDisplaySkin()
        }
        // This overrides the emotion skin again for coins that are stacked.
        coinsPlaced()
    }
}
