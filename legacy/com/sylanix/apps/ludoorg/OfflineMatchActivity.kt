/*
 * Runs a Ludo match entirely on one device by filling in the MatchActivity callbacks with local
 * timing, saved progress and computer opponents. Each game-flow callback (rollDice, chooseCoin,
 * coinsChosen, retireCoin) calls super, then posts work to handler so the screen can animate
 * before the next step. The screen's completion callbacks (diceRollCompleted, coinMoveCompleted)
 * pass the result back into data on the UI thread, which starts the next step. Players whose
 * isPlayerTypePlayer is false roll after a random pause and pick coins with the strategy set in
 * BoardData.androidIntelligence. Each roll, choice and retire step is saved through
 * app.saveLastPlayed, and screenPrepared restores that state when the SCREEN_TYPE extra is
 * present.
 */
package com.sylanix.apps.ludoorg

import android.os.Bundle
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import kotlin.random.Random

class OfflineMatchActivity : MatchActivity(false) {
    /**
     * Set to true in coinsChosen once the device player has been warned about entering the house;
     * coinUpdated reads it to skip a second warning and resets it to false after every coin
     * update.
     */
    private var cannotEnterPopupShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sendFirebaseEvent("Offline")
    }

    /**
     * Removes each callback held in runnables from handler before the base exit; any exception
     * during removal is swallowed so super.exitActivity still runs.
     */
    override fun exitActivity() {
        try {
            for (runnable in runnables) {
                handler.removeCallbacks(runnable)
            }
        } catch (ignored: Exception) {
        }

        super.exitActivity()
    }

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)

        runOnUiThread {
            screen.displayMessage(data.currentPlayer, "Welcome!..")

            // The 500 ms delay lets the welcome message show before the device player is picked
            // and the game starts.
            handler.postDelayed({

                // Player indexes checked in order when picking the device player
                val playerPriorities = arrayOf(0, 3, 2, 1)
                var devicePlayerFound = false
                // The first match in playerPriorities is kept. If players 0 and 2 are both device
                // players, player 0 becomes devicePlayer.
                for (index in playerPriorities) {
                    val player = data.players[index]
                    if (player.isPlaying && player.isPlayerTypePlayer) {
                        devicePlayer = player.color
                        devicePlayerFound = true
                        break
                    }
                }

                // If no playing player is device-controlled, the first playing player is used
                // whatever its type; first throws if no player is playing at all.
                if (!devicePlayerFound) {
                    devicePlayer = data.players.first { it.isPlaying }.color
                }

                // An extra other than the -1 default means a resumed match: the saved dice result
                // and turn are restored before startGame and startMatch, so both see the restored
                // state. Otherwise a fresh match starts with a random dice face.
                if (intent.getIntExtra("SCREEN_TYPE", -1) != -1) {
                    val (lastAction, lastDiceResult, lastCoinPosition) = app.loadLastPlayed()
                    diceResult = lastDiceResult
                    data.whoIsTurn = app.loadLastPlayedCurrentTurn()

                    screen.startGame(data.get(devicePlayer), lastDiceResult)

                    data.startMatch(lastAction, lastDiceResult, lastCoinPosition)
                } else {
                    screen.startGame(data.get(devicePlayer), random(1, 6))

                    data.startMatch()
                }
            }, 500)
        }
    }

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)

        // Records the roll step with the current dice result, last coin position and turn so the
        // match can be resumed from here.
        app.saveLastPlayed(SyncAction.RollDice, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)

        // A longer pause when the turn has passed to another player: 500 ms instead of 100 ms.
        val delay: Long = if (hasTurnChanged) {
            500
        } else {
            100
        }

        handler.postDelayed({
            screen?.preparePlayer(cPlayer)
            screen?.displayMessage(cPlayer, cPlayer.name + " turn now..")

            // The device player must roll by hand. A computer player rolls on its own after a
            // random 500 to 2000 ms wait.
            if (cPlayer.isPlayerTypePlayer) {
                screen?.waitDiceRoll()
            } else {
                handler.postDelayed({
                    diceResult = random(1, 6)

                    val startPoint: Float
                    val endPoint: Float
                    // With the fling effect the offsets range over ±0.25 of the screen size;
                    // without it only ±0.01, so the dice barely travel.
                    if (BoardData.isFlingEffectEnabled) {
                        startPoint = random(-0.25f, 0.25f)
                        endPoint = random(-0.25f, 0.25f)
                    } else {
                        startPoint = random(-0.01f, 0.01f)
                        endPoint = random(-0.01f, 0.01f)
                    }

                    // The two horizontal values mirror each other, as do the two vertical ones:
                    // startPoint 0.2 on a 1000-wide screen gives -200 and 200.
                    screen?.run {
                        rollDice(diceResult, width * -startPoint, width * startPoint,
                            -endPoint * height, endPoint * height)
                    }
                }, randomLong(500, 2000))
            }
        }, delay)
    }

    override fun diceRollCompleted(
        player: PlayerData,
        diceResult: Int,
        isDevicePlayer: Boolean,
        startPointX: Float,
        startPointY: Float,
        endPointX: Float,
        endPointY: Float
    ) {
        super.diceRollCompleted(player, diceResult, isDevicePlayer, startPointX, startPointY, endPointX, endPointY)

        runOnUiThread {
            // Handing the rolled value to data on the UI thread lets data decide the next step,
            // such as choosing a coin or changing turn.
            data.diceRolled(diceResult)
        }
    }

    override fun coinUpdated(
        player: CoinType,
        coin: CoinData,
        positions: Array<Int>,
        retiredCoins: List<CoinData>?
    ) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        // Retired coins are animated first. A coin jumping the house shows a one-off notice for
        // the device player and moves only after OK. Any other coin moves at once. The flag is
        // cleared after every branch.
        handler.postDelayed({
            if (retiredCoins != null) {
                screen?.retireCoins(retiredCoins)
            } else if (coin.isJumpingHouse && !cannotEnterPopupShown && cPlayer.isPlayerTypePlayer) {
                if (!isFinishing) {
                    val customDialog =
                        CustomDialog(this@OfflineMatchActivity, app.getTheme_2())
                    customDialog.show()
                    customDialog.setDialog(
                        "Cannot Enter",
                        "Please note, your coin can enter the house only after cutting your opponent's coins at least once.",
                        null,
                        null,
                        Pair("OK", (fun() {
                            screen?.moveCoin(data.get(player), coin, positions)
                        })),
                    )
                    customDialog.setCancelable(false)
                }
            } else
                screen?.moveCoin(data.get(player), coin, positions)

            cannotEnterPopupShown = false
        }, 100)
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)

        runOnUiThread {
            // Tells data the move animation finished so it can continue the turn.
            data.coinMoved()
        }
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        // Records the choose-coin step so a resumed match starts here.
        app.saveLastPlayed(SyncAction.ChooseCoin, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)

        handler.postDelayed({
            // The device player gets tappable indicators. A computer player sees passive
            // indicators for 500 ms, and then its strategy picks a coin.
            if (cPlayer.isPlayerTypePlayer) {
                screen?.showCoinIndicators(cPlayer, coins, true)
            } else {
                screen?.showCoinIndicators(cPlayer, coins, false)

                handler.postDelayed({
                    screen?.hideCoinIndicators()

                    // Each strategy's result falls back to a random coin if it is null;
                    // coins.random() throws on an empty list.
                    when (BoardData.androidIntelligence) {
                        AndroidIntelligence.Trained -> {
                            val selectedCoin = getPossibleCoinForTrained(coins)

                            data.coinChosen(
                                (selectedCoin
                                    ?: coins.random()).index, diceResult
                            )
                        }

                        AndroidIntelligence.Expert -> {
                            val selectedCoin = getPossibleCoinForExpert(coins)

                            data.coinChosen(
                                (selectedCoin
                                    ?: coins.random()).index, diceResult
                            )
                        }

                        AndroidIntelligence.Strategist -> {
                            val selectedCoin = getPossibleCoinForStrategic(coins)

                            data.coinChosen(
                                (selectedCoin
                                    ?: coins.random()).index, diceResult
                            )
                        }
                    }
                }, 500)
            }
        }, 100)
    }

    /**
     * Tries rules in order and returns the first match: cut an opponent with the furthest-advanced
     * cutting coin; on the magic dice number, bring a start coin out unless a threatened coin is
     * far enough along; save the furthest threatened coin; move a coin that lands safer; chase an
     * opponent; then move the furthest coin outside the house that is safe to move; otherwise pick
     * at random.
     */
    private fun getPossibleCoinForStrategic(coins: List<CoinData>): CoinData? {
        fun getCoinInDanger(): CoinData? = data.getCoinsInDanger(coins).maxByOrNull { it.position }

        val cutCoins = data.getOpponentCoinsToCut(coins, diceResult)
        if (cutCoins.isNotEmpty()) {
            return cutCoins.maxByOrNull { it.position }
        }

        // The thresholds depend on how many coins wait at the start. With one, a threatened coin
        // beyond position 27 is rescued first, so a coin at 30 is rescued and one at 20 is not.
        // With two, only a coin beyond 40 is rescued. With three or four, a start coin always
        // comes out. With none, the next rules apply.
        if (diceResult == BoardData.magicDiceNo) {
            val startPointCoins = coins.filter { it.position == 0 }
            when (startPointCoins.size) {
                1 -> {
                    val riskyCoin = getCoinInDanger()
                    if (riskyCoin != null && riskyCoin.position > 27) {
                        return riskyCoin
                    }

                    return startPointCoins[0]
                }

                2 -> {
                    val riskyCoin = getCoinInDanger()
                    if (riskyCoin != null && riskyCoin.position > 40) {
                        return riskyCoin
                    }

                    return startPointCoins[0]
                }

                3, 4 -> return startPointCoins[0]
            }
        }

        val coin = getCoinInDanger()
        if (coin != null) {
            return coin
        }

        val coinStatus = data.getSaferCoins(coins, diceResult)
        if (coinStatus.isNotEmpty()) {
            return coinStatus.maxByOrNull { it.position }
        }

        // Copied to a mutable list so it can be sorted in place below.
        val outsideHouseCoins = data.coinsOutsideHouse(coins).toMutableList()
        for (outsideHouseCoin in outsideHouseCoins) {
            val chaseCoins = data.canChaseOpponentCoin(outsideHouseCoin, diceResult)
            if (chaseCoins) {
                return outsideHouseCoin
            }
        }

        if (outsideHouseCoins.size > 1) {
            outsideHouseCoins.sortByDescending { it.position }
        }

        for (outsideHouseCoin in outsideHouseCoins) {
            // This test does not depend on the coin, so when it holds, the highest-positioned
            // outside coin is returned at once, for example on a roll of 5.
            if ((BoardData.magicDiceNo == 6 && diceResult == BoardData.magicDiceNo) || diceResult == 5) {
                return outsideHouseCoin
            }

            val coinStatus = data.isCoinSafeToMove(outsideHouseCoin, diceResult)
            if (coinStatus) {
                return outsideHouseCoin
            }
        }

        return coins.random()
    }

    /**
     * Shares the cut and magic-number rules with the Strategist. It then skips the danger, safer
     * and chase checks and walks all given coins, not just those outside the house, from highest
     * position down.
     */
    private fun getPossibleCoinForExpert(coins: List<CoinData>): CoinData? {
        fun getCoinInDanger(): CoinData? = data.getCoinsInDanger(coins).maxByOrNull { it.position }

        val cutCoins = data.getOpponentCoinsToCut(coins, diceResult)
        if (cutCoins.isNotEmpty()) {
            return cutCoins.maxByOrNull { it.position }
        }

        if (diceResult == BoardData.magicDiceNo) {
            val startPointCoins = coins.filter { it.position == 0 }
            when (startPointCoins.size) {
                1 -> {
                    val riskyCoin = getCoinInDanger()
                    if (riskyCoin != null && riskyCoin.position > 27) {
                        return riskyCoin
                    }

                    return startPointCoins[0]
                }

                2 -> {
                    val riskyCoin = getCoinInDanger()
                    if (riskyCoin != null && riskyCoin.position > 40) {
                        return riskyCoin
                    }

                    return startPointCoins[0]
                }

                3, 4 -> return startPointCoins[0]
            }
        }

        // As in the Strategist, a roll of 5 or a magic 6 returns the first coin in this order,
        // which is the one with the highest position.
        for (coin in coins.sortedByDescending { it.position }) {
            if ((BoardData.magicDiceNo == 6 && diceResult == BoardData.magicDiceNo) || diceResult == 5) {
                return coin
            }

            val coinStatus = data.isCoinSafeToMove(coin, diceResult)
            if (coinStatus) {
                return coin
            }
        }

        return coins.random()
    }

    /**
     * Cuts an opponent when any coin can, using the furthest-advanced cutter; otherwise moves a
     * random coin.
     */
    private fun getPossibleCoinForTrained(coins: List<CoinData>): CoinData? {
        val cutCoins = data.getOpponentCoinsToCut(coins, diceResult)
        if (cutCoins.isNotEmpty()) {
            return cutCoins.maxByOrNull { it.position }
        }

        return coins.random()
    }

    /**
     * If the offered coins sit on different positions, the player is asked to choose between the
     * coins at place 1 and place 53; otherwise coins[0] is checked directly, which needs a
     * non-empty list.
     */
    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {
        super.coinsChosen(player, coins)

        // Moves the coin if it can move or if auto choice is enabled. It then applies the rule
        // that the house cannot be entered without first cutting an opponent. The device player
        // may Continue, or Cancel, which runs nothing and chooses no coin. A computer player just
        // moves.
        fun canMoveCoin(coin: CoinData) {
            if (BoardData.autoCoinChosenEnabled || data.canMoveCoin(coin, diceResult)) {
                if (!BoardData.canEnterHouseWithoutCutting && data.isCoinJumpingTheHouse(coin, diceResult)) {
                    if (cPlayer.isPlayerTypePlayer) {
                        // Set before the dialog so coinUpdated won't warn again for this move.
                        cannotEnterPopupShown = true

                        if (!isFinishing) {
                            val customDialog =
                                CustomDialog(this@OfflineMatchActivity, app.getTheme_2())
                            customDialog.show()
                            customDialog.setDialog(
                                "Cannot Enter",
                                "Please note, you cannot enter house without cutting your opponent's coins at least once.",
                                null,
                                null,
                                Pair("Continue", {
                                    screen?.hideCoinIndicators()

                                    data.coinChosen(coin.index, diceResult)
                                }),
                                Pair("Cancel", {})
                            )
                            customDialog.setCancelable(false)
                        }
                    } else {
                        screen?.hideCoinIndicators()

                        data.coinChosen(coin.index, diceResult)
                    }
                } else {
                    screen?.hideCoinIndicators()

                    data.coinChosen(coin.index, diceResult)
                }
            } else if (!isFinishing) {
                val customDialog =
                    CustomDialog(this@OfflineMatchActivity, app.getTheme_2())
                customDialog.show()
                coinChoices?.let {
                    if (it.size > 1) {
                        customDialog.setDialog(
                            "Cannot Move",
                            "You cannot move the coin, please select another.",
                            null,
                            null,
                            Pair("OK", {
                                screen?.showCoinIndicators(cPlayer, it, true)
                            })
                        )
                    } else {
                        customDialog.setDialog(
                            "Cannot Move",
                            "You cannot move the coin, turning to next player now.",
                            null,
                            null,
                            Pair("OK", {
                                screen?.hideCoinIndicators()

                                data.cannotMovePopupShown(diceResult)
                            })
                        )
                    }
                }
                customDialog.setCancelable(false)
            }
        }

        val coin1 = coins[0]

        val hasSamePositionForAllCoins = coins.all { it.position == coin1.position }

        runOnUiThread {
            if (!hasSamePositionForAllCoins) {
                if (!isFinishing) {
                    val customDialog =
                        CustomDialog(this@OfflineMatchActivity, app.getTheme_2())
                    customDialog.show()
                    customDialog.setDialog(
                        "Which coin?",
                        "Do you want to choose the coin at place 1 or 53?",
                        null,
                        null,
                        Pair("Place 1", {
                            // getCoin returns a coin or null; if no coin is at that place, nothing
                            // happens and the dialog closes.
                            player.getCoin(1)?.let {
                                canMoveCoin(it)
                            }
                        }),
                        Pair("Place 53", {
                            player.getCoin(53)?.let {
                                canMoveCoin(it)
                            }
                        }),
                    )
                    customDialog.setCancelable(false)
                }
            } else {
                canMoveCoin(coin1)
            }
        }
    }

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        // Records the retire step with the diceResult passed in, which is the same as the field of
        // that name only if the caller passed it.
        app.saveLastPlayed(SyncAction.RetireCoin, diceResult, lastUpdatedCoinPosition, data.whoIsTurn)

        // When cutting is optional, the device player is asked, a Trained computer decides by coin
        // flip after 500 ms, and Strategist and Expert always cut. When cutting is not optional,
        // the coins are always retired.
        if (BoardData.askPlayerForCuttingOpponentsCoin) {
            if (cPlayer.isPlayerTypePlayer) {
                askSelfPlayerForCoinRetire(diceResult, player, coins)
            } else {
                handler.postDelayed({
                    val retireStatus = when (BoardData.androidIntelligence) {
                        AndroidIntelligence.Trained -> {
                            Random.nextBoolean()
                        }

                        AndroidIntelligence.Strategist, AndroidIntelligence.Expert -> {
                            true
                        }
                    }

                    data.coinRetired(retireStatus, diceResult, coins)
                }, 500)
            }
        } else {
            data.coinRetired(true, diceResult, coins)
        }
    }

    override fun selfPlayerDecidedToRetire(
        retire: Boolean,
        diceResult: Int,
        player: CoinType,
        coins: List<CoinData>
    ) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)
    }

    override fun playerWon(player: CoinType) {
        super.playerWon(player)

        // Shows the win before saving settings.
        screen?.playerWon(data.get(player))

        app.saveGameSettings()
    }

    /**
     * An offline match has no connection to close.
     */
    override fun disconnectOnline() {
    }

    /**
     * Emoji sending has no effect offline.
     */
    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
    }

    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)

        screen?.gameOver(isGameCompleted)

        // Player data is reset only after the screen has been told the game is over. A completed
        // game then scores 1 point.
        data.resetPlayerData()

        app.saveGameSettings()

        if (isGameCompleted) {
            selfPlayerScored(1)
        }
    }
}
