/*
 * Records the next action while SelfPlayerRejoinedForBotsMatchRunnable replays missed turns. Each
 * dice, choose or retire callback stores the action kind and its data on the activity and bumps
 * syncMessageId. Coin moves go to the game data. Game over only sets the shared flag, which the
 * runnable checks before each replayed turn and after its loop.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import kotlin.jvm.internal.Ref

class BotsMatchRejoinListener(
    private val runnable: SelfPlayerRejoinedForBotsMatchRunnable,
    private val gameOverFlag: Ref.BooleanRef
) : GameDataShortListener {

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        runnable.activity.currentSyncAction = SyncAction.RollDice
        // The roll is drawn locally with random(1, 6), and the runnable's next pass replays it.
        runnable.activity.diceResult = random(1, 6)
        runnable.activity.syncMessageId += 1
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        runnable.activity.currentSyncAction = SyncAction.ChooseCoin
        runnable.activity.coinChoices = coins
        runnable.activity.syncMessageId += 1
    }

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        runnable.activity.currentSyncAction = SyncAction.RetireCoin
        runnable.activity.coinChoices = coins
        runnable.activity.syncMessageId += 1
    }

    override fun coinUpdated() {
        runnable.activity.data.coinMoved()
    }

    override fun gameOver() {
        gameOverFlag.element = true
    }
}
