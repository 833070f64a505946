/*
 * Runs an offline Ludo match on one device, where players of the player type act through the
 * screen and the other players are moved by code. The base class calls rollDice, chooseCoin,
 * retireCoin and coinUpdated. Each handler then either waits for a screen action or picks a move
 * after a delay, and reports back through data.diceRolled, coinChosen, coinRetired or coinMoved.
 * Progress is saved with app.saveLastPlayed at each of these decisions, so that screenPrepared can
 * resume the match when the intent carries SCREEN_TYPE. The cannotEnterPopupShown flag ties
 * handleCoinChosen to coinUpdated, so that a move that jumps the house gets at most one warning.
 */
package com.sylanix.apps.ludoorg

import android.os.Bundle

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData

import java.util.Date

import kotlin.random.Random

class OfflineGameActivity : GameActivity(false) {

    // Set once the player has already been warned about entering the house, so the coin update skips its own warning
    private var cannotEnterPopupShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Logs an analytics event labelled Offline, once per creation of the activity.
        sendFirebaseEvent("Offline")
    }

    /**
     * Checks a tapped coin before passing it to data. The cannot-move check runs only when
     * automatic coin choice is off. The house-jump warning applies only when the house cannot be
     * entered without cutting, and only to players of the player type. Any other coin is submitted
     * straight away.
     */
    override fun handleCoinChosen(coin: CoinData) {
        runOnUiThread {
            if (!BoardData.autoCoinChosenEnabled && !data.canMoveCoin(coin, diceResult)) {
                // Dialogs are skipped while the activity is finishing or paused, so the tap then
                // has no effect.
                if (!isFinishing && !devicePaused) {
                    val popup = CustomDialog(this@OfflineGameActivity, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                    popup.show()
                    coinChoices?.apply {
                        // With several choices the player may pick again. With one choice, that
                        // coin is the only candidate and it cannot move, so cannotMovePopupShown
                        // lets data move on to the next player.
                        if (size > 1) {
                            popup.setDialog(
                                    "Cannot Move",
                                    "You cannot move the coin, please select another.",
                                    btnLeft = Pair("OK") {
                                        screen?.showCoinIndicators(cPlayer, this, true)
                                    }
                            )
                        } else {
                            popup.setDialog(
                                    "Cannot Move",
                                    "You cannot move the coin, turning to next player now.",
                                    btnLeft = Pair("OK") {
                                        screen?.hideCoinIndicators()
                                        data.cannotMovePopupShown(diceResult)
                                    }
                            )
                        }
                    }
                    popup.setCancelable(false)
                }
            } else if (!BoardData.canEnterHouseWithoutCutting && data.isCoinJumpingTheHouse(coin, diceResult)) {
                if (cPlayer.isPlayerTypePlayer) {
                    // The flag is set before the dialog check, so coinUpdated will not warn a
                    // second time for this move even if no dialog is shown.
                    cannotEnterPopupShown = true
                    if (!isFinishing && !devicePaused) {
                        val popup = CustomDialog(this@OfflineGameActivity, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                        popup.show()
                        popup.setDialog(
                                "Cannot Enter",
                                "Please note, you cannot enter house without cutting your opponent's coins at least once.",
                                btnLeft = Pair("Continue") {
                                    screen?.hideCoinIndicators()
                                    data.coinChosen(coin.index, diceResult)
                                },
                                btnMiddle = Pair("Cancel") {
                                    coinChoices?.let { screen?.showCoinIndicators(cPlayer, it, true) }
                                }
                        )
                        popup.setCancelable(false)
                    }
                } else {
                    screen?.hideCoinIndicators()
                    data.coinChosen(coin.index, diceResult)
                }
            } else {
                screen?.hideCoinIndicators()
                data.coinChosen(coin.index, diceResult)
            }
        }
    }

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)

        // A screen re-prepared after a theme change returns here, so the match in progress is not
        // restarted.
        if (isThemeUpdated) {
            isThemeUpdated = false
            return
        }

        runOnUiThread {
            app.lastPlayedGamePending = true
            displayBoard("Welcome!..")
            handler.postDelayed({
                // The device player is the first playing player of the player type. If there is
                // none, it falls back to the first playing player, and first throws if nobody is
                // playing.
                devicePlayer = data.players.firstOrNull { it.isPlaying && it.isPlayerTypePlayer }?.color ?: data.players.first { it.isPlaying }.color
                // The presence of SCREEN_TYPE means a saved match is resumed. The saved action,
                // dice value, coin position and turn are restored before startMatch.
                if (intent.getIntExtra("SCREEN_TYPE", -1) != -1) {
                    val (action, diceResult, coinPosition) = app.loadLastPlayed()
                    this.diceResult = diceResult
                    data.whoIsTurn = app.loadLastPlayedCurrentTurn()
                    if (action == Action.RetireCoin) {
                        // Resuming a retire step needs the coin at the saved position to still
                        // exist for the current player. If it does not, the dialog ends the game
                        // as not completed.
                        if (data.currentPlayer.getCoin(coinPosition) != null) {
                            screen.startGame(data[devicePlayer], diceResult)
                            data.startMatch(action, diceResult, coinPosition)
                        } else {
                            val popup = CustomDialog(this@OfflineGameActivity, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                            popup.show()
                            popup.setDialog(
                                    "Last Played Match",
                                    "The data for last played match is not present, please continue with new offline match.",
                                    btnLeft = Pair("OK") {
                                        gameOver(false)
                                    }
                            )
                            popup.setCancelable(false)
                        }
                    } else {
                        screen.startGame(data[devicePlayer], diceResult)
                        data.startMatch(action, diceResult, coinPosition)
                    }
                } else {
                    // The opening dice face comes from the clock, giving 1 to 6. For example, a
                    // time ending in 1234 ms gives 1234 % 6 = 4, which becomes 5.
                    screen.startGame(data[devicePlayer], (Date().time % 6).toInt() + 1)
                    data.startMatch()
                }
            }, 500)
        }
    }

    /**
     * Saves the roll step, then waits 500 ms after a turn change or 100 ms otherwise. A player of
     * the player type then waits for a manual roll. Any other player rolls after a random delay of
     * 500 to 2000 ms.
     */
    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)

        app.saveLastPlayed(Action.RollDice, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)
        handler.postDelayed({
            screen?.preparePlayer(cPlayer)
            displayBoard(cPlayer.name + " turn now..")
            if (cPlayer.isPlayerTypePlayer) {
                screen?.waitDiceRoll()
            } else {
                handler.postDelayed({
                    diceResult = (Date().time % 6).toInt() + 1
                    // The offsets make the dice travel symmetrically across the centre. With a
                    // width of 1000 and startX 0.1, it travels from -100 to 100. With fling turned
                    // off, the range of ±0.01 keeps the travel within ±10.
                    val (startX, startY) = if (BoardData.isFlingEffectEnabled) {
                        Pair(random(-0.25f, 0.25f), random(-0.25f, 0.25f))
                    } else {
                        Pair(random(-0.01f, 0.01f), random(-0.01f, 0.01f))
                    }
                    screen?.rollDice(
                            diceResult,
                            screen!!.width * -startX,
                            screen!!.width * startX,
                            screen!!.height * -startY,
                            screen!!.height * startY
                    )
                }, randomLong(500, 2000))
            }
        }, if (hasTurnChanged) 500 else 100)
    }

    override fun diceRollCompleted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        super.diceRollCompleted(player, diceResult, isDevicePlayer, startPointX, startPointY, endPointX, endPointY)
        runOnUiThread {
            // The dice result is passed to data on the UI thread, and data then decides the next
            // step.
            data.diceRolled(diceResult)
        }
    }

    /**
     * After 100 ms this does one of three things: it retires the cut coins, it warns a player of
     * the player type whose coin jumps the house before moving it, or it simply moves the coin.
     */
    override fun coinUpdated(player: CoinType, coin: CoinData, positions: Array<Int>, retiredCoins: List<CoinData>?) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        handler.postDelayed({
            if (retiredCoins != null) {
                screen?.retireCoins(retiredCoins)
            } else if (coin.jumpingHouse && !cannotEnterPopupShown && cPlayer.isPlayerTypePlayer) {
                if (!isFinishing) {
                    val popup = CustomDialog(this@OfflineGameActivity, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                    popup.show()
                    popup.setDialog(
                            "Cannot Enter",
                            "Please note, your coin can enter the house only after cutting your opponent's coins at least once.",
                            btnLeft = Pair("OK") {
                                screen?.moveCoin(data[player], coin, positions)
                            }
                    )
                    popup.setCancelable(false)
                }
            } else {
                screen?.moveCoin(data[player], coin, positions)
            }
            // The flag is reset after every update, so the next move can warn again.
            cannotEnterPopupShown = false
        }, 100)
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)
        runOnUiThread {
            // Tells data that the move animation has finished so the game can continue.
            data.coinMoved()
        }
    }

    /**
     * Saves the choose step. A player of the player type gets tappable indicators. For any other
     * player the indicators are shown without input for 500 ms. Then getPossibleCoin picks a coin
     * at the configured skill level, or a random coin if it returns null, and random throws on an
     * empty list.
     */
    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        app.saveLastPlayed(Action.ChooseCoin, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)
        handler.postDelayed({
            if (cPlayer.isPlayerTypePlayer) {
                screen?.showCoinIndicators(cPlayer, coins, true)
            } else {
                screen?.showCoinIndicators(cPlayer, coins, false)
                handler.postDelayed({
                    screen?.hideCoinIndicators()
                    data.coinChosen(data.getPossibleCoin(coins, diceResult, BoardData.androidIntelligence)?.index
                            ?: (coins.random()).index, diceResult)
                }, 500)
            }
        }, 100)
    }

    /**
     * Saves the retire step. When asking is turned off, the opponent's coin is cut without asking.
     * Otherwise a player of the player type is asked. Any other player decides after 500 ms:
     * Strategist and Expert always cut, and Trained cuts on a coin flip.
     */
    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        app.saveLastPlayed(Action.RetireCoin, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)
        if (BoardData.askPlayerForCuttingOpponentsCoin) {
            if (cPlayer.isPlayerTypePlayer) {
                askSelfPlayerForCoinRetire(diceResult, player, coins)
            } else {
                handler.postDelayed({
                    val retire = when (BoardData.androidIntelligence) {
                        AndroidIntelligence.Strategist,
                        AndroidIntelligence.Expert -> true
                        AndroidIntelligence.Trained -> Random.nextBoolean()
                    }
                    data.coinRetired(retire, diceResult, coins)
                }, 500)
            }
        } else {
            data.coinRetired(true, diceResult, coins)
        }
    }

    override fun selfPlayerDecidedToRetire(retire: Boolean, diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)
    }

    /**
     * Shows the winner on the screen and saves the game settings.
     */
    override fun playerWon(player: CoinType) {
        super.playerWon(player)
        screen?.playerWon(data[player])
        app.saveGameSettings()
    }

    /**
     * Resets the player data and clears lastPlayedGamePending, so no resume is offered afterwards.
     * A completed game adds one point for the device's player.
     */
    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)

        screen?.gameOver(isGameCompleted)
        data.resetPlayerData()
        app.saveGameSettings()
        app.lastPlayedGamePending = false

        if (isGameCompleted) {
            selfPlayerScored(1)
        }
    }

    /**
     * Offline play has no connection to close and no remote players to send emoji to, so both
     * handlers do nothing.
     */
    override fun disconnectOnline() {
        // Nothing to do in Offline
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        // Nothing to do in Offline
    }
}
