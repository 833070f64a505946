/*
 * Tracks one coin as a mutable step count along its player's route: 0 is off the board, 53 to 59
 * is the stretch past the track, and 59 is the finish. move changes that count and reports each
 * cell it visits. The check methods test a position after a dice result to decide moves, safety
 * and contact with another coin. normPosition maps the count onto a numbering that coins of
 * different players share, so they can be compared.
 */
package com.sylanix.apps.ludoorg.game.data

import com.badlogic.gdx.math.Vector2
import com.sylanix.apps.ludoorg.onMountain
import com.sylanix.apps.ludoorg.onStarCell
import com.sylanix.apps.ludoorg.game.util.BoardFactory

data class CoinData(val player: CoinType, val index: Int) {

    var position: Int = 0

    val normPosition: Int
        get() = player.normPosition(position)

    val onMountain: Boolean
        get() = position.onMountain

    val boardPosition: Vector2
        get() = BoardFactory.getCoinPosition(player, position, index)

    private val hasEnteredHouse: Boolean
        get() = position >= 53

    val hasReachedHouse: Boolean
        get() = position == 59


    var jumpingHouse: Boolean = false

    fun retire() {
        reset()
    }

    /**
     * A coin at 0 enters at cell 1 whatever by is; otherwise it steps one cell at a time, so from
     * 50 by 4 with jumpHouse it returns [51, 52, 53, 2], and steps past 59 are dropped, so 57 by 4
     * returns [58, 59].
     */
    fun move(by: Int, jumpHouse: Boolean): Array<Int> {
        val places = ArrayList<Int>()
        if (position == 0) {
            position = 1
            places.add(position)
        } else {
            for (i in 0 until by) {
                when {
                    jumpHouse && (position == 53) -> {
                        position = 2
                        places.add(position)
                    }
                    position + 1 <= 59 -> {
                        position += 1
                        places.add(position)
                    }
                    else -> {}
                }
            }
        }
        return places.toTypedArray()
    }

    fun onSafeNow(starCellsEnabled: Boolean): Boolean {
        return onMountain || onStarCell(starCellsEnabled) || position >= 53
    }

    fun onStarCell(starCellsEnabled: Boolean): Boolean {
        return position.onStarCell && starCellsEnabled
    }


    fun onBoardNotEnteredHouse(): Boolean {
        return position > 0 && !hasEnteredHouse
    }

    /**
     * True when the other coin, moved by diceResult, lands on this coin's normalized cell while
     * this coin sits exposed on the track and the other stays below 53.
     */
    fun overlapping(coin: CoinData, starCellsEnabled: Boolean, diceResult: Int = 0): Boolean {
        return onBoardNotEnteredHouse() &&
                !onMountain &&
                !onStarCell(starCellsEnabled) &&
                coin.position + diceResult < 53 &&
                coin.normPosition(diceResult) == normPosition
    }


    @Suppress("MemberVisibilityCanBePrivate")
    fun normPosition(diceResult: Int): Int {
        return when (normPosition + diceResult >= 53) {
            true -> normPosition + diceResult - 52
            else -> normPosition + diceResult
        }
    }


    fun couldOverlap(coin: CoinData, diceResult: Int = 0): Boolean {
        val myCouldOverlap = onBoardNotEnteredHouse()
        val heOnBoardNotEnteredHouse = coin.normPosition(diceResult)

        // The other coin counts only if it lands 1 to 6 cells ahead; with this coin at 10, landing
        // on 14 counts and 17 does not.
        return when {
            // how could two coins overlap if this one is not even on the board?
            !myCouldOverlap -> false
            // how could a coin be onMountain and obstructive!
            heOnBoardNotEnteredHouse.onMountain -> false
            // how could they neutralize?
            coin.position + diceResult >= 53 -> false
            // If the game intends to safe 'star' cells and the coin is safe
            (BoardData.starCellsEnabled && heOnBoardNotEnteredHouse.onStarCell) -> false
            // the other coin behind this one means not obstructive
            heOnBoardNotEnteredHouse <= normPosition -> false
            // obstructive only within one dice throw ahead
            else -> heOnBoardNotEnteredHouse <= normPosition + 6
        }
    }

    /**
     * Safe after the move if the coin lands on a mountain, on a star cell when useStarCell is set,
     * or at 53 or beyond.
     */
    fun canBeSafer(diceResult: Int, useStarCell: Boolean): Boolean {
        val pos = position + diceResult
        return pos.onMountain ||
                (useStarCell && pos.onStarCell) ||
                (pos >= 53)
    }

    override fun toString(): String {
        return position.toString()
    }

    /**
     * Leaving 0 needs the magic result; otherwise the move may not pass 59, so 56 with a 4 is
     * refused.
     */
    fun canMove(diceResult: Int, isMagicResult: Boolean): Boolean {
        return when (position == 0) {
            true -> isMagicResult
            else -> position + diceResult <= 59
        }
    }

    /**
     * Equality and hash use player and index only, so changing position never alters either.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoinData) return false
        if (player != other.player) return false
        return index == other.index
    }

    override fun hashCode(): Int {
        var result = player.hashCode()
        result = 31 * result + index
        return result
    }

    fun reset() {
        position = 0
    }

}
