package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData

/**
 * Shows the coin indicators for the current player.
 * On the device player's turn, notifies the chat user that it is time to move,
 * if the chat dialog is currently showing.
 * Otherwise the computer picks a coin when offline, or the sync queue is executed.
 */
internal class ChooseCoinRunnable(
    private val activity: BluetoothGameActivity,
    private val coins: List<CoinData>
) : Runnable {
    override fun run() {
        activity.screen?.showCoinIndicators(
            activity.cPlayer,
            coins,
            activity.isDevicePlayerTurn
        )
        if (activity.isDevicePlayerTurn) {
            activity.queueChatIfDialogShowing(
                activity.data[activity.devicePlayer],
                true,
                "YOUR TURN NOW!.."
            )
        } else {
            if (activity.isOfflineNow) {

                /**
                 * If playing with the computer player, select which coin to move
                 * by trying each evaluation in order and taking the first coin found
                 */
                val doFun: ((List<CoinData>, Int) -> CoinData?) -> CoinData? = { fn ->
                    fn(coins, activity.diceResult)
                }
                // The list order sets the priority: cutting an opponent coin beats everything
                // else, and leaving the house comes last.
                val funListToTry = listOf(
                    activity.data::areThereOpponentCoinsToCut,
                    activity.data::areThereDangerOpponentCoins,
                    activity.data::areThereCoinsToLaunch,
                    activity.data::areThereCoinsToBarrier,
                    activity.data::areThereCoinsToSafe,
                    activity.data::areThereCoinsOutsideHouse
                )
                for (fn: ((List<CoinData>, Int) -> CoinData?) in funListToTry) {
                    val result = doFun(fn)
                    if (result != null) {
                        activity.screen?.hideCoinIndicators()
                        // The first evaluation that returns a coin wins, and the rest are not
                        // tried.
                        activity.data.coinChosen(result.index, activity.diceResult)
                        return
                    }
                }
                // If none of the evaluations picks a coin,
                // then just choose one randomly
                activity.screen?.hideCoinIndicators()
                // random() throws on an empty list, so coins must hold at least one coin here.
                activity.data.coinChosen(coins.random().index, activity.diceResult)
            } else {
                // An online opponent's move arrives through the sync queue, not from a local
                // choice.
                activity.executeSyncQueue()
            }
        }
    }
}
