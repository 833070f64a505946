/*
 * Runs the turn cycle of a coin-and-dice board game. It takes dice results, coin choices and
 * retirement answers from the UI or a bot, moves coins through PlayerData, and tells a listener
 * what to do next. Each event method either moves a coin and waits for coinMoved, asks for a coin
 * choice or retirement, or calls nextTurn, which picks the next playing colour and asks for a
 * roll. whoIsTurn, currentAction, diceResult, the last moved coin and the retirement flag carry
 * state between calls. A second group of methods ranks candidate coins for an automated player.
 */
package com.sylanix.apps.ludoorg.game.data

import com.sylanix.apps.ludoorg.Action
import com.sylanix.apps.ludoorg.AndroidIntelligence
import com.sylanix.apps.ludoorg.PlayerStatus
import com.sylanix.apps.ludoorg.PlayerType
import com.sylanix.apps.ludoorg.nonMagicNo

/**
 * Only listener is in the primary constructor, so the generated equals, hashCode, copy and
 * componentN cover listener alone, not players or turn state.
 */
data class GameData(
    var listener: GameDataListener? = null,
) {

    /**
     * The coin moved last. coinMoved and the RetireCoin branch of kickAction read its position, so
     * startMatch, setLastCoinPosition, coinChosen or an automatic move must have set it first, or
     * access throws.
     */
    private lateinit var coinData: CoinData
    /**
     * Set only after opponent coins were retired, so the next coinMoved gives the same player
     * another roll instead of checking overlaps again.
     */
    private var isRetirement: Boolean = false
    /**
     * Replaced on every diceRolled, coinChosen and coinRetired call. The null default clears it
     * and routes events back to listener. While it is set, it takes every event ahead of listener.
     */
    var botListener: GameDataShortListener? = null
    /**
     * Every assignment, including each step nextPlayer takes, copies the old colour into prevTurn
     * first.
     */
    var whoIsTurn: CoinType = CoinType.Green
        set(value) {
            prevTurn = field
            field = value
        }
    private var status: Status = Status.NotStarted
    /**
     * One entry per CoinType value, in enum order. isNotMatched relies on that order for its
     * indexes.
     */
    val players: List<PlayerData> = CoinType.values().map { PlayerData(name = it.playerName, color = it) }.toMutableList()
    var prevTurn: CoinType = CoinType.Green
    /**
     * Remembers the last requested action even while the game is not playing, so kickAction can
     * replay it after a resume.
     */
    var currentAction = Action.RollDice
    private var diceResult: Int = 1

    val isGameOver: Boolean
        get() = status == Status.Over
    val isGamePlaying: Boolean
        get() = status == Status.Playing

    /**
     * Resumes a match at a stored step. The coin at position is looked up for the current colour
     * and kept only if found, then kickAction runs the step.
     */
    fun startMatch(action: Action = Action.RollDice, diceResult: Int = 1, position: Int = 0) {
        print("Start Match called")
        this.currentAction = action
        this.diceResult = diceResult
        get(whoIsTurn).getCoin(position)?.let {
            coinData = it
        }
        kickAction()
    }

    /**
     * Has no effect when the current colour has no coin at position, which leaves any earlier
     * coinData in place.
     */
    fun setLastCoinPosition(position: Int) = get(whoIsTurn).getCoin(position)?.let {
        coinData = it
    }

    fun kickAction() {
        // Does nothing until at least two players are playing, so status stays as it was.
        if (canStartMatch) {
            status = Status.Playing
            when (currentAction) {
                Action.RollDice -> notifyListener(action = currentAction, player = whoIsTurn)
                // Replays the roll handling with the stored result, which asks again for a choice
                // or moves a single coin automatically.
                Action.ChooseCoin -> diceRolled(result = diceResult)
                // Needs coinData to be set already; its position decides which overlapping coins
                // are offered for retirement.
                Action.RetireCoin -> handleCoinMoved(
                    result = diceResult,
                    position = coinData.position
                )
                else -> {}
            }
        }
    }

    /**
     * Counts consecutive magic rolls before looking for moves, because nextTurn reads that counter
     * to decide whether the turn passes.
     */
    fun diceRolled(result: Int, botListener: GameDataShortListener? = null) {
        this.botListener = botListener
        diceResult = result
        print("$whoIsTurn: Dice $result")
        listener?.gameEventAcknowledged()
        when (result) {
            magicDiceNo -> currentPlayer.totalTimesMagicNoThrownConsequently += 1
            else -> currentPlayer.totalTimesMagicNoThrownConsequently = 0
        }
        // A roll with no movable coin goes straight to nextTurn with zero coins moved.
        val movableCoins = currentPlayer.getMovableCoins(result, result == magicDiceNo)
        if (movableCoins.isNotEmpty()) {
            if (BoardData.autoCoinChosenEnabled) {
                // If every movable coin shares one cell, only the first is checked, so a stack on
                // one cell counts as a single choice and can be moved without asking.
                val onSamePosition = movableCoins.all { it.position == movableCoins[0].position }
                val movableEachCoinOnce =
                    handleBarriers(
                        player = whoIsTurn,
                        coins = when (onSamePosition) {
                            true -> listOf(movableCoins[0])
                            false -> movableCoins
                        },
                        diceResult = result
                    )
                // Zero coins left after barriers means the roll is lost. One coin is moved
                // automatically. Two or more are offered for a choice.
                when (movableEachCoinOnce.size) {
                    0 -> {
                        listener?.hittingBarrier(player = whoIsTurn)
                        nextTurn(result, totalCoinsMoved = 0)
                    }
                    1 -> {
                        val coinData = currentPlayer.moveCoin(
                            index = movableEachCoinOnce[0].index,
                            by = result,
                            canEnterHouseWithoutCutting = BoardData.canEnterHouseWithoutCutting
                        )
                        isRetirement = false
                        this.coinData = coinData.first
                        // A bot gets only the bare coinUpdated callback and listener is skipped.
                        botListener?.let {
                            it.coinUpdated()
                            return
                        }
                        listener?.coinUpdated(
                            player = coinData.first.player,
                            coinData = coinData.first,
                            id = coinData.second
                        )
                    }
                    else -> notifyListener(
                        action = Action.ChooseCoin,
                        player = whoIsTurn,
                        coins = movableEachCoinOnce
                    )
                }
            } else notifyListener(
                action = Action.ChooseCoin,
                player = whoIsTurn,
                coins = movableCoins
            )
        } else nextTurn(result = result, totalCoinsMoved = 0)
    }

    /**
     * Called after a move has been shown. A finished retirement grants another roll. A player who
     * has won passes the turn with the win flag. Otherwise the landing cell is checked for coins
     * to retire.
     */
    fun coinMoved() {
        print("Coin moved")
        when {
            isRetirement -> notifyListener(action = Action.RollDice, player = whoIsTurn)
            currentPlayer.hasWon -> nextTurn(result = diceResult, hasPlayerWon = true)
            else -> handleCoinMoved(result = diceResult, position = coinData.position)
        }
    }

    /**
     * Same move path as the automatic single-coin case in diceRolled. It also stores diceResult so
     * that coinMoved can later pass it to nextTurn.
     */
    fun coinChosen(index: Int, diceResult: Int, botListener: GameDataShortListener? = null) {
        this.botListener = botListener
        print("$whoIsTurn: Coin $index")
        listener?.gameEventAcknowledged()
        val coinData = currentPlayer.moveCoin(
            index = index,
            by = diceResult,
            canEnterHouseWithoutCutting = BoardData.canEnterHouseWithoutCutting
        )
        isRetirement = false
        this.coinData = coinData.first
        this.diceResult = diceResult

        botListener?.let {
            it.coinUpdated()
            return
        }

        listener?.coinUpdated(
            player = coinData.first.player,
            coinData = coinData.first,
            id = coinData.second
        )
    }

    /**
     * Declining, or confirming with an empty list, passes to nextTurn with one coin moved. On a
     * magic roll this can keep the turn with the same player.
     */
    fun coinRetired(isRetired: Boolean, diceResult: Int, opponentCoins: List<CoinData>, botListener: GameDataShortListener? = null) {
        this.botListener = botListener
        print("$whoIsTurn: Retire $isRetired")
        listener?.gameEventAcknowledged()
        if (isRetired && opponentCoins.isNotEmpty()) {
            // Set once and never cleared here. isCoinJumpingTheHouse reads this flag.
            currentPlayer.hasCutOpponentCoinOnce = true
            isRetirement = true
            opponentCoins.forEach { it.retire() }
            botListener?.let {
                it.coinUpdated()
                return
            }
            // The first opponent coin stands for the group. id is fixed to a single zero and
            // allCoins carries every retired coin.
            listener?.coinUpdated(
                player = opponentCoins[0].player,
                coinData = opponentCoins[0],
                id = arrayOf(0),
                allCoins = opponentCoins
            )
        } else nextTurn(result = diceResult, totalCoinsMoved = 1)
    }

    fun cannotMovePopupShown(diceResult: Int) {
        print("Cannot move popup shown")
        listener?.hittingBarrier(player = whoIsTurn)
        nextTurn(result = diceResult, totalCoinsMoved = 0)
    }

    /**
     * The player is dropped in every case, but turn and game-over handling happen only while
     * status is Playing.
     */
    fun playerDropped(player: CoinType) {
        get(player).dropped()
        if (status == Status.Playing) {
            if (totalPlayersPlaying > 1) {
                print("Player Dropped")
                // The turn moves on only if the dropped player holds it. Otherwise the current
                // player keeps playing.
                if (currentPlayer == get(player)) {
                    print("Moving to next player")
                    nextTurn(result = magicDiceNo.nonMagicNo, totalCoinsMoved = 1)
                }
            } else {
                // With one or no players left, the game ends with gameOver(false). This differs
                // from the gameOver(true) that nextPlayer sends.
                status = Status.Over
                listener?.gameOver(false)
                print("Game Over - No opponents left")
            }
        }
    }

    /**
     * No overlap check is made at positions 53 and above. Overlapping coins from every player are
     * collected, and getOverlappingCoins decides which of them count under the star-cell and
     * barrier settings.
     */
    private fun handleCoinMoved(result: Int, position: Int) {
        val coinsToRetire = mutableListOf<CoinData>()
        if (position < 53) {
            currentPlayer.getCoin(position)?.let { coin ->
                players.forEach { player ->
                    player.getOverlappingCoins(
                        coin,
                        starCellsEnabled = BoardData.starCellsEnabled,
                        barriersAllowed = BoardData.areBarriersBeingAllowed
                    )?.let {
                        coinsToRetire.addAll(it)
                    }
                }
            }
        }
        if (coinsToRetire.size > 0) {
            // The dice result travels in result, which notifyListener requires for RetireCoin and
            // sends out as position.
            notifyListener(action = Action.RetireCoin, player = whoIsTurn, coins = coinsToRetire, result = result)
        } else nextTurn(result = result, totalCoinsMoved = 1)
    }

    // Drops coins whose path is blocked by an opponent's barrier
    private fun handleBarriers(player: CoinType, coins: List<CoinData>, diceResult: Int): List<CoinData> {
        val mutableCoins = coins.toMutableList()
        // With barriers off, the list is returned unchanged.
        if (BoardData.areBarriersBeingAllowed) {
            // Despite its name, this holds the blocked coins to remove. A coin blocked by two
            // opponents is added twice, and the second remove then finds nothing.
            val movableCoins = mutableListOf<CoinData>()
            mutableCoins.forEach { coin ->
                if (!get(player).hasBarriers(coin.normPosition, diceResult)) {
                    players.filter { it.isPlaying && it.color != player }.forEach { opponent ->
                        if (opponent.hasBarriers(coin.normPosition, diceResult)) {
                            movableCoins.add(coin)
                        }
                    }
                }
            }
            movableCoins.forEach {
                mutableCoins.remove(it)
            }
        }
        return mutableCoins
    }

    /**
     * totalCoinsMoved only matters on a magic roll. It separates a lost magic roll (0) from one
     * that moved a coin (1).
     */
    private fun nextTurn(result: Int, hasPlayerWon: Boolean = false, totalCoinsMoved: Int = 1) {
        var changed = false
        when {
            hasPlayerWon -> {
                listener?.playerWon(player = whoIsTurn)
                print("Player $whoIsTurn won")
                changed = nextPlayer()
            }
            // Any roll other than magicDiceNo passes the turn.
            result != magicDiceNo -> {
                changed = nextPlayer()
            }
            result == magicDiceNo -> when {
                // When magicNo3Times is false, a third consecutive magic roll resets the counter
                // and passes the turn. For example, count 3 is at least 3, so the turn passes.
                !BoardData.magicNo3Times && currentPlayer.totalTimesMagicNoThrownConsequently >= 3 -> {
                    currentPlayer.totalTimesMagicNoThrownConsequently = 0
                    listener?.playerThrownMagicNo3TimesConsec(currentPlayer.color)
                    changed = nextPlayer()
                }
                // Any other magic roll keeps the same player, except when throwing again is
                // disabled and nothing moved.
                !BoardData.canPlayerThrowAgainAfterMagicNo && totalCoinsMoved == 0 -> changed = nextPlayer()
            }
        }
        printStatus()
        // Skipped once nextPlayer has ended the game, so no roll request follows game over.
        if (status == Status.Playing) notifyListener(action = Action.RollDice, player = whoIsTurn, hasTurnChanged = changed)
    }

    /**
     * Steps through the colours at most players.size - 1 times, stopping at the first playing one.
     * Say Green moves, Red has dropped and Blue plays: the turn goes Red, then Blue, in two steps,
     * and prevTurn ends as Red rather than Green.
     */
    private fun nextPlayer(): Boolean {
        var changed = false
        if (totalPlayersPlaying > 1) {
            for (i in 0 until players.size - 1) {
                changed = true
                whoIsTurn = whoIsTurn.next
                if (currentPlayer.isPlaying) break
            }
        } else {
            // A bot listener, if set, gets gameOver without a flag and listener is not told.
            status = Status.Over
            when {
                botListener != null -> botListener?.gameOver()
                else -> listener?.gameOver(true)
            }
            print("Game Over")
        }
        return changed
    }

    /**
     * ChooseCoin needs coins, and RetireCoin needs both coins and result; both are
     * force-unwrapped.
     */
    private fun notifyListener(action: Action, player: CoinType, hasTurnChanged: Boolean = false, coins: List<CoinData>? = null, result: Int? = null) {
        currentAction = action
        if (status == Status.Playing) {
            when (action) {
                Action.RollDice -> when {
                    botListener != null -> botListener?.rollDice(whoIsTurn = player, hasTurnChanged = hasTurnChanged)
                    else -> listener?.rollDice(whoIsTurn = player, hasTurnChanged = hasTurnChanged)
                }
                Action.ChooseCoin -> when {
                    botListener != null -> botListener?.chooseCoin(player = player, coins = coins!!)
                    else -> listener?.chooseCoin(player = player, coins = coins!!)
                }
                Action.RetireCoin -> when {
                    botListener != null -> botListener?.retireCoin(position = result!!, player = player, opponentCoins = coins!!)
                    else -> listener?.retireCoin(position = result!!, player = player, opponentCoins = coins!!)
                }
                else -> {}
            }
        }
    }

    val magicDiceNo: Int
        get() = BoardData.magicDiceNo
    val totalPlayersPlaying
        get() = players.count { it.isPlaying }
    val totalPlayersParticipating
        get() = players.count { it.isParticipating }
    fun isLastPlayedGamePending(): Boolean = players.count { it.coinsOnBoard } > 0
    /**
     * For example, a coin at 50 with a roll of 4 reaches 54, which exceeds 53. That gives true if
     * the house rule is on and the player has never cut a coin.
     */
    fun isCoinJumpingTheHouse(coin: CoinData, diceResult: Int): Boolean = !BoardData.canEnterHouseWithoutCutting && !get(coin.player).hasCutOpponentCoinOnce && coin.position + diceResult > 53

    /**
     * Sets Playing directly, without the two-player check that kickAction makes.
     */
    fun offline() {
        status = Status.Playing
        players.forEach { it.offline() }
    }

    /**
     * Stops further roll or choice requests but notifies no listener.
     */
    fun matchOver() {
        status = Status.Over
    }

    fun opponentParticipatingPlayers(player: PlayerData): List<PlayerData> = players.filter { it.isParticipating && it != player }
    fun opponentPlayers(player: PlayerData): List<PlayerData> = players.filter { it.isPlaying && it != player }
    fun opponentPlayers(color: CoinType): List<PlayerData> = players.filter { it.isPlaying && it.color != color }

    /**
     * Returns the first coin in coins that any opponent reports as overlapping after the roll, or
     * null for an empty list. The owner is taken from the first coin.
     */
    fun areThereOpponentCoinsToCut(coins: List<CoinData>, diceResult: Int): CoinData? {
        coins.firstOrNull()?.let { coin ->
            opponentPlayers(coin.player).forEach { player ->
                for (oppCoin in coins) {
                    if (player.areCoinsOverlapping(oppCoin, diceResult, useStarCell = BoardData.starCellsEnabled)) return oppCoin
                }
            }
        }
        return null
    }
    /**
     * Collects every coin that overlaps some opponent. A coin that overlaps several opponents
     * appears once per opponent.
     */
    private fun getOpponentCoinsToCut(coins: List<CoinData>, diceResult: Int): List<CoinData> {
        val oppCoins = mutableListOf<CoinData>()
        coins.firstOrNull()?.let { coin ->
            opponentPlayers(coin.player).forEach { player ->
                coins.forEach { coinData ->
                    if (player.areCoinsOverlapping(coinData, diceResult, useStarCell = BoardData.starCellsEnabled)) oppCoins.add(coinData)
                }
            }
        }
        return oppCoins
    }
    /**
     * Returns the first coin that is off a safe cell and that some opponent could overlap, or
     * null.
     */
    fun areThereDangerOpponentCoins(coins: List<CoinData>, diceResult: Int): CoinData? {
        if (coins.isNotEmpty()) {
            opponentPlayers(coins[0].player).forEach { player ->
                for (coinData in coins) {
                    if (!coinData.onSafeNow(BoardData.starCellsEnabled) && player.couldYourCoinsOverlap(coinData)) return coinData
                }
            }
        }
        return null
    }

    /**
     * Collects every such coin, with one entry per threatening opponent.
     */
    private fun getCoinsInDanger(coins: List<CoinData>): List<CoinData> {
        val dangers = mutableListOf<CoinData>()
        coins.firstOrNull()?.let { coin ->
            opponentPlayers(coin.player).forEach { player ->
                coins.forEach { coinData ->
                    if (!coinData.onSafeNow(BoardData.starCellsEnabled) && player.couldYourCoinsOverlap(coinData)) dangers.add(coinData)
                }
            }
        }
        return dangers
    }
    /**
     * Only on a magic roll: returns the first coin still at position 0, or null.
     */
    fun areThereCoinsToLaunch(coins: List<CoinData>, diceResult: Int): CoinData? {
        if (diceResult == magicDiceNo) {
            return coins.find { it.position == 0 }
        }
        return null
    }
    /**
     * Asks the owning player whether the roll lets each coin form a barrier, and returns the first
     * that can.
     */
    fun areThereCoinsToBarrier(coins: List<CoinData>, diceResult: Int): CoinData? {
        if (coins.isNotEmpty()) {
            get(coins[0].player).let { player ->
                coins.forEach {
                    if (player.canMakeBarrier(it, diceResult)) return it
                }
            }
        }
        return null
    }
    /**
     * Unlike areThereCoinsToSafe, this skips coins already on a safe cell.
     */
    private fun getSaferCoins(coins: List<CoinData>, diceResult: Int): List<CoinData> = coins.filter { !it.onSafeNow(BoardData.starCellsEnabled) && it.canBeSafer(diceResult, useStarCell = BoardData.starCellsEnabled) }
    fun areThereCoinsToSafe(coins: List<CoinData>, diceResult: Int): CoinData? = coins.find { it.canBeSafer(diceResult, useStarCell = BoardData.starCellsEnabled) }
    /**
     * Picks randomly among coins below 53, or null if there are none.
     */
    fun areThereCoinsOutsideHouse(coins: List<CoinData>, diceResult: Int): CoinData? = coins.filter { it.position < 53 }.randomOrNull()
    private fun coinsOutsideHouse(coins: List<CoinData>): List<CoinData> = coins.filter { it.position < 53 }
    /**
     * A coin counts as safe to move if the roll makes it safer, or if no player, its own included,
     * reports it in danger.
     */
    private fun isCoinSafeToMove(coin: CoinData, diceResult: Int): Boolean {
        if (coin.canBeSafer(diceResult, BoardData.starCellsEnabled)) return true
        return players.none { it.isCoinInDanger(coin, diceResult) }
    }
    private fun canChaseOpponentCoin(coin: CoinData, diceResult: Int): Boolean {
        // Only coins on the board that have not entered the house are checked.
        if (coin.onBoardNotEnteredHouse()) opponentPlayers(coin.player).forEach { player ->
            if (player.canChaseYou(coin, diceResult)) return true
        }
        return false
    }

    /**
     * The same movable-then-barrier filter that diceRolled applies, but without collapsing coins
     * that share a cell.
     */
    fun getMoveOnlyCoins(diceResult: Int): List<CoinData> {
        val movableCoins = currentPlayer.getMovableCoins(diceResult, diceResult == magicDiceNo)
        return handleBarriers(whoIsTurn, movableCoins, diceResult)
    }

    fun canMoveCoin(coin: CoinData, diceResult: Int): Boolean {
        val movableCoins = currentPlayer.getMovableCoins(diceResult, diceResult == magicDiceNo)
        return handleBarriers(whoIsTurn, movableCoins, diceResult).contains(coin)
    }

    /**
     * Among coins in danger, the most advanced one wins. Ties go to the first with that position.
     */
    private fun theMostDangerCoin(coins: List<CoinData>): CoinData? {
        val dangerCoins = getCoinsInDanger(coins)
        return dangerCoins.maxByOrNull { it.position }
    }

    /**
     * Returns null only for a null list. A cut is always preferred at every intelligence level.
     * Levels other than Strategist and Expert then pick at random, which needs a non-empty list.
     */
    fun getPossibleCoin(coinChoices: List<CoinData>?, diceResult: Int, intelligence: AndroidIntelligence = AndroidIntelligence.Strategist): CoinData? {
        coinChoices?.let {
            // Cut opponent coins whenever possible
            val opponentCoinsToCut = getOpponentCoinsToCut(it, diceResult)
            if (opponentCoinsToCut.isNotEmpty()) return opponentCoinsToCut.maxByOrNull { it.position }
            if (intelligence == AndroidIntelligence.Strategist || intelligence == AndroidIntelligence.Expert) {
                if (it.isNotEmpty()) {
                    // The body returns for the first coin below 53, so this loop only checks
                    // whether any choice lies below 53.
                    for (coin in it) {
                        if (coin.position < 53) {
                            val coinsWithMagicDiceNo = mutableListOf<CoinData>()
                            if (diceResult == BoardData.magicDiceNo) {
                                // Try to launch all 4 coins
                                coinsWithMagicDiceNo.addAll(it.filter { it.position == 0 })
                                // With zero coins at position 0, or more than four, no case
                                // applies and selection continues below.
                                when (coinsWithMagicDiceNo.size) {
                                    1 -> {
                                        // Prefer the most advanced coin in danger
                                        val dangerCoin = theMostDangerCoin(it)
                                        // With one coin waiting, a threatened coin beyond 27 is
                                        // saved instead of launching. With two waiting, the bar is
                                        // 40.
                                        if (dangerCoin != null && dangerCoin.position > 27) {
                                            return dangerCoin
                                        }
                                        // Launch a coin that is behind
                                        return coinsWithMagicDiceNo[0]
                                    }
                                    2 -> {
                                        // Prefer the most advanced coin in danger
                                        val dangerCoin = theMostDangerCoin(it)
                                        if (dangerCoin != null && dangerCoin.position > 40) {
                                            return dangerCoin
                                        }
                                        // Launch a coin that is behind
                                        return coinsWithMagicDiceNo[0]
                                    }
                                    3, 4 -> {
                                        // Launch a coin that is behind
                                        return coinsWithMagicDiceNo[0]
                                    }
                                    else -> {}
                                }
                            }
                            if (intelligence == AndroidIntelligence.Strategist) {
                                // Return the most advanced coin in danger
                                val dangerCoin = theMostDangerCoin(it)
                                if (dangerCoin != null) {
                                    return dangerCoin
                                }
                                // Save safer coin
                                val saferCoins = getSaferCoins(it, diceResult)
                                if (saferCoins.isNotEmpty()) {
                                    return saferCoins.maxByOrNull { it.position }
                                }
                                // Move a coin that an opponent can chase
                                val coinsOutside = coinsOutsideHouse(it)
                                for (coinOutside in coinsOutside) {
                                    if (canChaseOpponentCoin(coinOutside, diceResult)) return coinOutside
                                }
                            }
                            // Start moving coins by their position, highest first
                            val move = if (intelligence == AndroidIntelligence.Strategist) coinsOutsideHouse(it) else it
                            return move.toMutableList().also { dataList ->
                                if (dataList.size > 1) {
                                    dataList.sortByDescending { it.position }
                                }
                            }.let { dataList ->
                                when {
                                    // Move the highest one
                                    (BoardData.magicDiceNo == 6 && diceResult == BoardData.magicDiceNo) || diceResult == 5 -> dataList[0]
                                    // move the one random safer
                                    else -> dataList.filter { isCoinSafeToMove(it, diceResult) }.randomOrNull() ?: it.random()
                                }
                            }
                        }
                    }
                }
                // Reached when every choice is at 53 or beyond; the most advanced one is taken.
                return it.maxByOrNull { it.position }!!
            }
            return it.random()
        }
        return null
    }

    /**
     * Falls back to the first player if no player has the colour.
     */
    operator fun get(color: CoinType): PlayerData = players.find { it.color == color } ?: players[0]
    /**
     * Returns null when no player has the id.
     */
    fun get(id: String): PlayerData? = players.find { it.id == id }

    private val canStartMatch: Boolean
        get() {
            var playingPlayers = 0
            players.forEach {
                if (it.isPlaying) playingPlayers++
            }
            return playingPlayers >= 2
        }
    val currentPlayer
        get() = get(whoIsTurn)
    val prevPlayer
        get() = get(prevTurn)

    /**
     * Returns 0 when there are no players.
     */
    val topScore: Int
        get() = players.maxByOrNull { it.score }?.score ?: 0
    val totalAndroidPlaying
        get() = players.count { it.isAndroidPlaying }

    private fun printStatus() {
        val green = get(CoinType.Green)
        val red = get(CoinType.Red)
        val blue = get(CoinType.Blue)
        val yellow = get(CoinType.Yellow)
        print("$green $red $blue $yellow")
    }

    /**
     * Row index i is compared with players[i], in CoinType order. The first mismatch returns true.
     */
    fun isNotMatched(coinPositions: Array<Array<Int>>): Boolean {
        coinPositions.forEachIndexed { index, coins ->
            if (players[index].isNotMatched(coins)) return true
        }
        return false
    }

    /**
     * Starts from BoardData.whosTurn and advances one colour at a time, at most four steps, until
     * a playing colour is found.
     */
    fun setWhosTurnNow() {
        whoIsTurn = BoardData.whosTurn
        for (i in 0..3) {
            if (get(whoIsTurn).isPlaying) break
            whoIsTurn = whoIsTurn.next(1)
        }
    }

    /**
     * Shadows the standard print inside this class. Its empty body discards every message, so the
     * status prints produce no output.
     */
    private fun print(message: String) {}

    fun reset() {
        players.forEach { it.reset() }
    }

    fun resetPlayerData() {
        players.forEach { it.resetCoins() }
    }

    /**
     * After a full reset, Green is set up as the local human player and Blue as the system player,
     * both with Self status.
     */
    fun prepareForNewMatch() {
        reset()
        get(CoinType.Green).also {
            it.name = it.color.playerName
            it.status = PlayerStatus.Self
            it.type = PlayerType.Player
        }
        get(CoinType.Blue).also {
            it.name = it.color.playerName
            it.status = PlayerStatus.Self
            it.type = PlayerType.System
        }
    }

    /**
     * Keeps scores and names but resets coins and hands the first turn to Green. The setter
     * records the previous turn in prevTurn.
     */
    fun resetForOnlineMatch() {
        players.forEach {
            it.mute()
            it.resetCoins()
        }
        whoIsTurn = CoinType.Green
    }

    override fun toString(): String {
        return players.joinToString("\n") {
            "[${it.name}, ${it.status}, ${it.type}, $it]"
        }
    }

    private enum class Status { NotStarted, Playing, Over }
}
