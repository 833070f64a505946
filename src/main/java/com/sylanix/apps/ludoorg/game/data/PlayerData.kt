/*
 * Holds one board color's player: identity, online profile fields, play state and four coins, and
 * answers rule and strategy questions from where those coins stand. Type and status together
 * decide the play state; reset, setData, setStatus, offline, mute, dropped and setNotPlaying
 * rewrite them, and predicates such as isPlaying and score read them. Coin moves go through
 * moveCoin, which marks the player Won once every coin has reached the house. hasBarriers and
 * getOverlappingCoins both build on getBarrierPositions, and several lookups treat raw positions 1
 * and 53 as one cell.
 */
package com.sylanix.apps.ludoorg.game.data

import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.PlayerStatus
import com.sylanix.apps.ludoorg.PlayerType
import com.sylanix.apps.ludoorg.cutShort
import kotlin.math.ceil
import kotlin.math.min

data class PlayerData(
    var id: String = "",
    var name: String = "",
    var color: CoinType,
    var type: PlayerType = PlayerType.None,
    var status: PlayerStatus = PlayerStatus.NotPlaying
) {
    // Coin
    val coins = arrayOf(
        CoinData(color, 0),
        CoinData(color, 1),
        CoinData(color, 2),
        CoinData(color, 3)
    )

    // Online
    var profileId = -1
    var profileURI = ""
    var countryId = -1
    var totalWins = -1
    /**
     * Starts at 5; dropped sets it to -1.
     */
    var totalLivesLeft = 5
    var btAvatarURL: String? = null

    // Emoticon
    var avatarURL = ""
    var emoticon = Emoticon.Normal
    
    var isIOS = false
    var totalTimesMagicNoThrownConsequently = 0
    var hasCutOpponentCoinOnce = false

    ///////////////////////////////////////////////////////////////////////
    //
    //  Information
    //
    ///////////////////////////////////////////////////////////////////////

    val isPlaying get() =
        type != PlayerType.None
                && status != PlayerStatus.Won
                && status != PlayerStatus.NotPlaying
    val isAndroidPlaying get() =
        type == PlayerType.System && isPlaying
    fun isPlayer() = type == PlayerType.Player
    /**
     * Unlike isPlaying, this still counts a player whose status is Won; wasPlaying also accepts
     * Won even when type is None.
     */
    val isParticipating get() = type != PlayerType.None && status != PlayerStatus.NotPlaying
    val wasPlaying: Boolean
        get() = (type != PlayerType.None && status != PlayerStatus.NotPlaying) || status == PlayerStatus.Won
    val reachedHouse: Boolean
        get() = coins.all { it.hasReachedHouse }
    val hasWon: Boolean
        get() = status == PlayerStatus.Won

    // Positions 1 and 53 are the same cell on the board, so coins on either count together
    private fun getBarrierPositions(): Pair<Int, Int> {
        // Coins are scanned in array order. The first raw position from 1 to 53 shared by two or
        // more coins becomes barrier1, and the next different one becomes barrier2; for example,
        // coins at 5, 5, 12 and 12 give 5 and 12. A slot that is never filled stays -1, and both
        // values then go through color.normPosition.
        var barrier1 = -1
        var barrier2 = -1
        coins.forEach { coin ->
            if (coin.position > 0 && coin.position <= 53 && coins.count {
                (it.position == coin.position) || (it.position == 1 && coin.position == 53) || (it.position == 53 && coin.position == 1)
            } > 1) {
                if (barrier1 == -1) {
                    barrier1 = coin.position
                } else if (barrier2 == -1 && coin.position != barrier1) {
                    barrier2 = coin.position
                }
            }
        }
        return Pair(color.normPosition(barrier1), color.normPosition(barrier2))
    }

    // Progress score scaled from the summed coin positions, capped at 99 until the player has won
    val score get() = when(status) {
        // Example: a position total of 100 gives ceil(42.37) = 43. All four coins at 59 sum to
        // 236, about 99.99, which the cap holds to 99, so only Won status reaches 100.
        PlayerStatus.Won -> 100
        PlayerStatus.NotPlaying -> 0
        else -> min(99, ceil(coins.sumOf { it.position } * 0.4237f).toInt())
    }

    /**
     * True when any coin is strictly between 0 and 59, so coins at 0 or at 59 do not count.
     */
    val coinsOnBoard: Boolean
        get() = coins.count { it.position > 0 && it.position < 59 } > 0

    val coinsAllOnHouse: Boolean
        get() = coins.all { it.position == 59 }

    ///////////////////////////////////////////////////////////////////////
    //
    //  Player
    //
    ///////////////////////////////////////////////////////////////////////
    fun isAvailable() = type != PlayerType.None && status != PlayerStatus.NotPlaying

    val isPlayerSelf get() = type == PlayerType.Player && status == PlayerStatus.Self
    fun isPlayerOpponent() =
        type == PlayerType.Player && (status == PlayerStatus.Opponent || status == PlayerStatus.Won)
    val isPlayerTypePlayer get() = (type == PlayerType.Player)

    val isOpponentDevice get() = (status == PlayerStatus.Opponent)
    val isSelfDevice get() = (status == PlayerStatus.Self)

    val isOnlinePlayerSelf get() = (status == PlayerStatus.Self && type == PlayerType.Player)
    val isOnlinePlayerOpponent get() = (status == PlayerStatus.Opponent && type == PlayerType.Player)


    ///////////////////////////////////////////////////////////////////////
    //
    //  Assign
    //
    ///////////////////////////////////////////////////////////////////////

    fun setData(id: String, name: String, type: PlayerType, status: PlayerStatus) {
        this.id = id
        // Names passed here are shortened with cutShort(12); assigning name directly bypasses that
        // limit.
        this.name = name.cutShort(12)
        this.type = type
        this.status = status
    }

    fun setStatus(isBot: Boolean, isSelf: Boolean, isOffline:Boolean = false) {
        // Only an offline bot is renamed. Online, every player gets type Player. Offline, the self
        // device is Player and everyone else is System.
        name = if (isOffline && isBot) "Android" else name
        status = if (isSelf) PlayerStatus.Self else PlayerStatus.Opponent
        type = if (isOffline) if(isSelf) PlayerType.Player else PlayerType.System else PlayerType.Player
    }

    /**
     * Clears identity and online profile and takes the player out of play, but leaves coins,
     * avatar, emoticon and lives untouched, unlike dropped and setNotPlaying.
     */
    fun mute() {
        id = ""
        name = ""
        countryId = -1
        profileId = -1
        profileURI = ""
        totalWins = -1
        isIOS = false
        type = PlayerType.None
        status = PlayerStatus.NotPlaying
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //  Reset
    //
    ///////////////////////////////////////////////////////////////////////

    fun reset() {
        // Default seating: Green is the local Player, Blue is a System opponent, and the other
        // colors sit out. Coins are reset, while online fields keep their values.
        id = ""
        name = color.playerName
        type = when (color) {
            CoinType.Green -> PlayerType.Player
            CoinType.Blue -> PlayerType.System
            else -> PlayerType.None
        }
        status = when (color) {
            CoinType.Green -> PlayerStatus.Self
            CoinType.Blue -> PlayerStatus.Opponent
            else -> PlayerStatus.NotPlaying
        }
        resetCoins()
    }

    fun resetCoins() { coins.forEach { it.reset() } }

    fun dropped() {
        // A winner keeps their coins and gets a (Won) suffix; anyone else is renamed and loses
        // coin progress. In both cases the status ends as NotPlaying, so hasWon is false
        // afterwards.
        if (status != PlayerStatus.Won) {
            name = "[DISCONNECTED]"
            resetCoins()
        } else {
            name = "$name (Won)"
        }
        type = PlayerType.None
        status = PlayerStatus.NotPlaying
        totalLivesLeft = -1
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //  Coins
    //
    ///////////////////////////////////////////////////////////////////////

    fun setCoins(positions: Array<Int>? = null) {
        // Only a four-element array is applied, with element i going to coin i; null or any other
        // size resets every coin instead.
        if (positions != null && positions.size == 4) {
            positions.forEachIndexed { index, position ->
                coins[index].position = position
            }
        } else {
            resetCoins()
        }
    }

    fun getMovableCoins(diceResult: Int, isMagicResult: Boolean): List<CoinData> {
        return coins.filter { it.canMove(diceResult, isMagicResult) }
    }

    fun moveCoin(
        index: Int,
        by: Int,
        canEnterHouseWithoutCutting: Boolean = true,
    ): Pair<CoinData, Array<Int>> {
        val currPosition = coins[index].position
        // True only when entering the house requires a prior cut and this player has not made one
        // yet; move receives this flag.
        val noCutCheck =
            !canEnterHouseWithoutCutting && !hasCutOpponentCoinOnce
        val positions =
            coins[index].move(by, noCutCheck)
        // This runs after every move, so the move that brings the last coin home sets Won.
        if (this.reachedHouse) {
            status = PlayerStatus.Won
        }
        // Recomputed on every move. It is true only under the cut rule, when move returned
        // positions, the coin started above 53 - 43, and the last returned position is below it.
        coins[index].jumpingHouse = (
            !canEnterHouseWithoutCutting && positions.isNotEmpty() && currPosition > 53 - 43 && positions.last() < 53 - 43
        )
        return Pair(coins[index], positions)
    }

    fun hasBarriers(normPosition: Int, diceResult: Int): Boolean {
        // True when a barrier lies in [normPosition, newPosition); for example, from 10 with a 5,
        // a barrier at 12 blocks. Reaching 53 wraps around: from 50 with a 6, newPosition 56 gives
        // nPosition 4, so barriers at 1 to 3 also block. A coin at 0 is never blocked.
        val newPosition = normPosition + diceResult
        val (barrier1, barrier2) = getBarrierPositions()
        return if (normPosition == 0) {
            false
        } else if (normPosition <= barrier1 && barrier1 < newPosition) {
            true
        } else if (normPosition <= barrier2 && barrier2 < newPosition) {
            true
        } else if (normPosition <= 53 && 53 <= newPosition) {
            val nPosition = newPosition - 52
            (1 <= barrier1 && barrier1 < nPosition) || (1 <= barrier2 && barrier2 < nPosition)
        } else {
            false
        }
    }

    /**
     * Returns the first coin in array order at exactly this raw position, without the 1/53 pairing
     * used by the lookups below.
     */
    fun getCoin(position: Int) = coins.find { it.position == position }

    fun getCoinsInPosition(position: Int): List<CoinData> = coins.filter {
        (it.position == position) || (it.position == 1 && position == 53) || (it.position == 53 && position == 1)
    }

    fun getTotalCoinsInPosition(position: Int): Int = coins.count {
        (it.position == position) || (it.position == 1 && position == 53) || (it.position == 53 && position == 1)
    }

    /**
     * Self becomes Player, Opponent becomes System, and any other status becomes None; a player
     * whose type is already None stays None.
     */
    fun offline() {
        if (type != PlayerType.None) {
            type = when (status) {
                PlayerStatus.Self -> PlayerType.Player
                PlayerStatus.Opponent -> PlayerType.System
                else -> PlayerType.None
            }
        }
    }

    /**
     * Unlike mute, this also retires every coin.
     */
    fun setNotPlaying() {
        type = PlayerType.None
        status = PlayerStatus.NotPlaying
        coins.forEach { coin ->
            coin.retire()
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    //  Strategies
    //
    ///////////////////////////////////////////////////////////////////////
    fun getOverlappingCoins(opponentCoin: CoinData, starCellsEnabled: Boolean, barriersAllowed: Boolean): List<CoinData>? {
        // Null means the check does not apply: this player is out of play, owns the coin, or the
        // coin sits on one of this player's barriers while barriers are allowed. An empty list
        // means the check applies but no coin overlaps.
        if (!isPlaying || color == opponentCoin.player) return null
        if (barriersAllowed) {
            val (barrier1, barrier2) = getBarrierPositions()
            if (opponentCoin.normPosition == barrier1 || opponentCoin.normPosition == barrier2) return null
        }
        return coins.filter { it.overlapping(opponentCoin, starCellsEnabled) }
    }

    fun areCoinsOverlapping(opponentCoin: CoinData, diceResult: Int, useStarCell: Boolean): Boolean {
        return coins.any { it.overlapping(opponentCoin, useStarCell, diceResult) }
    }

    fun couldYourCoinsOverlap(opponentCoin: CoinData): Boolean {
        return coins.any { it.couldOverlap(opponentCoin) }
    }

    /**
     * Position 1 is reported when a coin stands on 53, and 53 when a coin stands on 1; every other
     * position gives false.
     */
    fun areCoinsInHomeJunction(position: Int): Boolean = when(position) {
        1 -> coins.count { it.position == 53 } >= 1
        53 -> coins.count { it.position == 1 } >= 1
        else -> false
    }

    fun coinsToLaunch(): List<CoinData> {
        return coins.filter { it.position == 0 }
    }
    fun coinsToSaferPositions(coins: List<CoinData>, diceResult: Int, starCellsEnabled: Boolean): List<CoinData> {
        // Filters the list passed in, whose name shadows the coins field, so the caller chooses
        // the candidates.
        return coins.filter { it.canBeSafer(diceResult, starCellsEnabled) }
    }

    fun isCoinInDanger(opponentCoin: CoinData, diceResult: Int): Boolean {
        // Same guards as getOverlappingCoins but without the barrier exemption, and the answer is
        // false instead of null.
        if (!isPlaying || color == opponentCoin.player) return false
        return coins.any { it.couldOverlap(opponentCoin, diceResult) }
    }

    fun canChaseYou(opponentCoin: CoinData, diceResult: Int): Boolean {
        // The window runs from the opponent's landing cell to six past it, inclusive; for example,
        // a landing on 20 checks coins at normalized 20 to 26. Only coins for which
        // onBoardNotEnteredHouse holds are counted.
        val newOpponentPosition = opponentCoin.normPosition(diceResult)
        val skipToPosition = newOpponentPosition + 6
        return coins.any { it.onBoardNotEnteredHouse() && newOpponentPosition <= it.normPosition && it.normPosition <= skipToPosition }
    }

    fun canMakeBarrier(coin: CoinData, diceResult: Int): Boolean {
        // Uses raw positions: a coin at 7 with a 4 joins any own coin at 11, and a landing on 1 or
        // 53 also matches a coin on the partner cell.
        val joinPosition = coin.position + diceResult
        return coins.any { carrierCoin ->
            carrierCoin.position == joinPosition
            || (joinPosition == 1 && carrierCoin.position == 53) || (joinPosition == 53 && carrierCoin.position == 1)
        }
    }

    fun isNotMatched(positions: Array<Int>): Boolean {
        // Each coin removes one matching entry, so duplicates count. For example, [0, 5, 5, 12]
        // against coins at 0, 5, 12 and 30 leaves one 5, which gives true.
        val ids = positions.toMutableList()
        coins.forEach { ids.remove(it.position) }
        return ids.isNotEmpty()
    }


    fun get(index: Int) = coins[index]

    override fun toString(): String {
        return "$color[${coins[0]}, ${coins[1]}, ${coins[2]}, ${coins[3]}]"
    }

    override fun equals(other: Any?): Boolean {
        // Compares only id, name, color, type and status, matching hashCode, so players whose
        // coins or online fields differ are still equal.
        if (this === other) return true
        if (other !is PlayerData) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (color != other.color) return false
        if (type != other.type) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

}
