/*
 * Builds the Ludo board as a scene2d group: every entry of GameData.players becomes a GamePlayer
 * actor, but only playing ones are added as children, and each gets an avatar and a flag placed on
 * the stage at offsets from the board bounds. Most public methods find a player by colour through
 * get and forward the call to it. Coin moves go to GamePlayer, which reports back through
 * GamePlayerListener. The board counts those reports and tells its GameBoardListener when a batch
 * of moves is done. The current player is read from data.whoIsTurn on each access, so that field
 * decides who moveCoin(index, positions) and prepareCurrentPlayer act on.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Group
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.game.util.BoardFactory
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class GameBoard(val bounds: Rectangle, val data: GameData, private val listener: GameBoardListener) : Group(),
  GamePlayerListener {

  private val playerAvatars = mutableListOf<PlayerAvatar>()
  private val playerFlags = mutableListOf<PlayerFlag>()
  /**
   * Starts at 1 so a single moveCoin completes after one playerCoinMoved callback; retireCoins
   * raises it to the batch size.
   */
  private var totalCoinsToBeMoved: Int = 1
  private var coinsMovedSoFar: Int = 0

  init {
    setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
  }

  /**
   * Declared after the init block, so setBounds has already run. Every player in data gets a
   * GamePlayer, playing or not, and each reports back to this board.
   */
  private val players: List<GamePlayer> = data.players.map { GamePlayer(it, this, bounds) }
  private val playerTurn: PlayerTurn = PlayerTurn(bounds.width, bounds.height)
  private val soundCoinMove: Sound = Gdx.audio.newSound(Gdx.files.internal("media/coinmoving.mp3"))

  private val currentPlayer: GamePlayer
    get() = this[data.whoIsTurn]

  /**
   * The avatar and flag go on the stage, not in this group. If the board has no stage yet, the
   * failing addActor is caught and printed, but the actors are still kept in the lists.
   */
  fun prepare() {
    players.forEach { player ->
      if (player.isPlaying()) {
        addActor(player)
        addPlayerAvatarFlag(player)
      }
    }
    addActor(playerTurn)
    prepareCurrentPlayer()
  }

  /**
   * Adds avatar and flag actors for playing players without adding the players themselves.
   * avatarLoaded and flagLoaded then update the first matching entry for a colour.
   */
  fun prepareProfileImages() {
    players.filter { it.isPlaying() }.forEach { player -> addPlayerAvatarFlag(player) }
  }

  private fun addPlayerAvatarFlag(player: GamePlayer) {
    // Avatar and flag are squares of this fraction of the board width; for example, a 1024-wide
    // board gives 100 x 100.
    val playerImageSize = bounds.width * 0.09765625f
    val playerAvatar = PlayerAvatar(player.data.color, player.playerAvatar, ImageLoader.getTexture("disconnected")!!)
    val avatarPosition = BoardFactory.getAvatarOrigin(player.data.color)
    playerAvatar.setBounds(
      bounds.x + avatarPosition.x,
      bounds.y + avatarPosition.y,
      playerImageSize,
      playerImageSize
    )
    playerAvatars.add(playerAvatar)
    try {
      stage.addActor(playerAvatar)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }

    val playerFlag = PlayerFlag(player.data.color, null)
    val flagPosition = BoardFactory.getFlagOrigin(player.data.color)
    playerFlag.setBounds(
      bounds.x + flagPosition.x,
      bounds.y + flagPosition.y,
      playerImageSize,
      playerImageSize
    )
    playerFlags.add(playerFlag)
    try {
      stage.addActor(playerFlag)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  /**
   * Removing and re-adding moves the turn indicator to the end of the child list, so it draws
   * above the players.
   */
  fun bringPlayerTurn() {
    playerTurn.remove()
    addActor(playerTurn)
  }

  fun setAndroidAvatar(color: CoinType) {
    playerAvatars.find { it.color == color }?.avatarRegion = this[color].androidAvatar
  }

  fun avatarLoaded(color: CoinType, texture: TextureRegion) {
    playerAvatars.find { it.color == color }?.avatarRegion = texture
  }

  fun flagLoaded(color: CoinType, texture: TextureRegion) {
    playerFlags.find { it.color == color }?.setFlag(texture)
  }

  fun placeCoins() {
    players.forEach { it.placeCoins() }
  }

  fun stopCoinsMovement() {
    players.forEach { it.killTweens() }
  }

  fun setPlayerLifeLost(color: CoinType, totalLifesLeft: Int) {
    this[color].run {
      if (this.isPlaying()) {
        lifeLost(totalLifesLeft)
      }
    }
  }

  fun addLifeOptionToPlayers() {
    players.forEach {
      if (it.isPlaying()) {
        it.addLife()
      }
    }
  }

  fun setPlayerConnecting(color: CoinType) {
    this[color].setConnecting()
  }

  fun setPlayerConnected(color: CoinType, totalLives: Int) {
    this[color].setConnected(totalLives)
  }

  // Falls back to the first player when no player has the given colour.
  operator fun get(color: CoinType): GamePlayer {
    return players.find { it.data.color == color } ?: players[0]
  }

  fun setPlayerLives(color: CoinType, totalLives: Int) {
    this[color].setLives(totalLives)
  }

  fun playerLifeLost(color: CoinType, totalLivesLeft: Int) {
    this[color].lifeLost(totalLivesLeft)
  }

  fun playerLostAllLives(color: CoinType) {
    this[color].setAllLifesLost()
  }

  /**
   * Marks every player whose data says it is playing as having lost all lives, then switches the
   * turn indicator to offline.
   */
  fun offline() {
    players.forEach { player: GamePlayer ->
      if (player.data.isPlaying) {
        playerLostAllLives(player.data.color)
      }
    }
    playerTurn.offline()
  }

  fun updateChatStatus(color: CoinType, isChatting: Boolean) {
    if (isChatting) {
      this[color].showChatBubble()
    } else {
      this[color].hideChatBubble()
    }
  }

  fun moveCoin(index: Int, positions: Array<Int>) {
    currentPlayer.moveCoin(index, positions)
  }

  fun moveCoin(player: CoinType, index: Int, positions: Array<Int>) {
    this[player].moveCoin(index, positions)
  }

  /**
   * For example, retiring two coins sets the target to 2, so coinMoveCompleted fires only after
   * the second playerCoinMoved callback.
   */
  fun retireCoins(coins: List<CoinData>) {
    totalCoinsToBeMoved = coins.size
    coinsMovedSoFar = 0
    coins.forEach {
      this[it.player].retireCoin(it.index)
    }
  }

  private fun playSoundForCoinStepping() {
    if (BoardData.isSoundEnabled) {
      soundCoinMove.play(0.5f)
    }
  }

  /**
   * Re-adding the current player puts it last in the group, so its coins draw over the others. The
   * turn indicator changes only if that player is playing.
   */
  fun prepareCurrentPlayer() {
    val player = currentPlayer
    if (player.isPlaying()) {
      player.remove()
      addActor(player)
      playerTurn.setTurn(this.data.whoIsTurn)
    }
  }

  fun preparePlayer(color: CoinType) {
    this[color].run {
      remove()
      addActor(this)
    }
  }

  /**
   * Any exception thrown by a child's act is printed and swallowed, so the stage keeps running
   * this frame; draw below does the same.
   */
  override fun act(delta: Float) {
    try {
      super.act(delta)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  override fun draw(batch: Batch?, parentAlpha: Float) {
    try {
      super.draw(batch, parentAlpha)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  override fun playerCoinStepped() {
    playSoundForCoinStepping()
  }

  /**
   * Resets the counters before notifying, so the next single move starts from 1 and 0 again. The
   * listener gets the data and bounds of the coin that finished last; hasWon is not used here.
   */
  override fun playerCoinMoved(coinData: CoinData, bounds: Rectangle, hasWon: Boolean) {
    playSoundForCoinStepping()
    coinsMovedSoFar += 1
    if (coinsMovedSoFar == totalCoinsToBeMoved) {
      totalCoinsToBeMoved = 1
      coinsMovedSoFar = 0
      listener.coinMoveCompleted(coinData, bounds)
    }
  }

  fun setEmoticon(player: PlayerData) {
    this[player.color].emotion = player.emoticon
  }

  fun clockTicked(secsLeft: Int) {
    playerTurn.clockTicked(secsLeft)
  }

  fun clockTimedOut() {
    playerTurn.clockTimedOut()
  }

  /**
   * The index must be within the current player's gameCoins, or the list access throws.
   */
  fun getCurrentPlayerCoin(index: Int): GameCoin {
    return currentPlayer.gameCoins[index]
  }
}
