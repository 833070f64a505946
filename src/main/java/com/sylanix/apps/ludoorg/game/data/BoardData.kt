package com.sylanix.apps.ludoorg.game.data

import com.sylanix.apps.ludoorg.AndroidIntelligence
import com.sylanix.apps.ludoorg.BoardType

/**
 * The board settings of the match being set up or played: the rules chosen in the game settings,
 * the look of board and dice, and the match mode the game activity sets.
 * reset() brings the rules and looks back to their defaults; the match mode, theme, local root
 * path and emojiFilesExist are left as they are.
 */
object BoardData {

    var whosTurn = CoinType.Green
    var boardType = BoardType.Wood

    var isSoundEnabled = true
    var isFlingEffectEnabled = true
    var isRealDice = false
    var isFasterDice = false
    var isMultiColorDice = true

    var starCellsEnabled = false
    var magicDiceNo = 6
    var canPlayerThrowAgainAfterMagicNo = true
    var askPlayerForCuttingOpponentsCoin = false
    var magicNo3Times = true
    var areBarriersBeingAllowed = false
    var canEnterHouseWithoutCutting = true
    var autoCoinChosenEnabled = true
    var androidIntelligence = AndroidIntelligence.Expert

    /**
     * The coin speed seek bar (0..100); 50 gives the default 0.1 s a cell.
     */
    var coinMoveSpeedProgress = 50

    /**
     * Seconds a coin takes from one cell to the next: 0.15 at progress 0, 0.05 at 100.
     */
    val coinMoveSpeed: Float
        get() = 0.05f + (100 - coinMoveSpeedProgress.coerceIn(0, 100)) * 0.001f

    var isOnlineMatch = false
    var isSocketMatch = false
    var theme = 0
    var localRootPath = ""
    var emojiFilesExist = false

    fun reset() {
        whosTurn = CoinType.Green
        boardType = BoardType.Wood
        isSoundEnabled = true
        isFlingEffectEnabled = true
        isRealDice = false
        isFasterDice = false
        isMultiColorDice = true
        starCellsEnabled = false
        magicDiceNo = 6
        canPlayerThrowAgainAfterMagicNo = true
        askPlayerForCuttingOpponentsCoin = false
        magicNo3Times = true
        areBarriersBeingAllowed = false
        canEnterHouseWithoutCutting = true
        autoCoinChosenEnabled = true
        androidIntelligence = AndroidIntelligence.Expert
        coinMoveSpeedProgress = 50
    }

    /**
     * Both devices play by the host's rules; the options that only make sense for one device are
     * forced: no real dice, the coin is chosen automatically, the bots play as Expert.
     */
    fun resetForBluetoothMatches() {
        isSocketMatch = false
        isRealDice = false
        autoCoinChosenEnabled = true
        androidIntelligence = AndroidIntelligence.Expert
    }

    fun resetForNetworkMatches() {
        resetForBluetoothMatches()
    }
}
