/*
 * Callbacks a Screen sends back to whoever drives the game. It reports that setup is done and
 * passes the screen's dimensions. It also passes on button presses and emoji or emoticon picks
 * from the user. Dice rolls and coin moves are each reported as a start and a completion with
 * matching arguments, so a receiver can pair them.
 */
package com.sylanix.apps.ludoorg.game

import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.PlayerData

interface ScreenListener {

    // Screen data setup completed
    fun screenPrepared(screen: Screen, w : Float, h : Float)

    // Emojis related events
    fun downloadEmojis()
    fun emojiSelected(player: PlayerData, emoji: Emoji)
    fun emoticonSelected(player: PlayerData, emoticon: Emoticon)

    // Game interaction
    fun chatButtonPressed()
    fun exitButtonPressed()
    fun ratingButtonPressed()
    fun soundButtonPressed()
    fun themeButtonPressed()
    fun statsButtonPressed()
    fun askForOpponentsToSendEmoji(emoji : Emoji, player: PlayerData, opponents : List<PlayerData>)

    // Game execution events
    fun diceRollStarted(player: PlayerData,
                        diceResult: Int,
                        isDevicePlayer : Boolean,
                        isPlayerInteracted : Boolean,
                        startPointX : Float,
                        startPointY : Float,
                        endPointX : Float,
                        endPointY : Float)
    fun diceRollCompleted(player : PlayerData,
                          diceResult: Int,
                          isDevicePlayer : Boolean,
                          startPointX : Float,
                          startPointY : Float,
                          endPointX : Float,
                          endPointY : Float)
    /**
     * Reports the coins picked from those offered, possibly several at once since a list is
     * passed.
     */
    fun coinsChosen(player: PlayerData, coins : List<CoinData>)
    fun coinMoveStarted(player: PlayerData, coin: CoinData, positions: Array<Int>)
    fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>)


}
