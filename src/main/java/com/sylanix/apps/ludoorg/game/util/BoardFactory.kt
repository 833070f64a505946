/*
 * Converts board positions for each coin colour into screen coordinates scaled to the board size
 * stored by init. Every getter passes boardWidth and boardHeight to a CoinType method, so init
 * must run first; until then both are 0. getBoardCommands builds the cell-by-cell path a coin
 * walks, and getCoinPosition chooses between a launch pad slot and a track cell.
 */
package com.sylanix.apps.ludoorg.game.util

import com.badlogic.gdx.math.Vector2
import com.sylanix.apps.ludoorg.game.data.CoinType

object BoardFactory {

    var boardWidth: Float = 0f
    var boardHeight: Float = 0f
    var offsetX: Float = 0f
    var offsetY: Float = 0f

    fun init(width: Float, height: Float) {
        boardWidth = width
        boardHeight = height
        // offset added to every cell origin returned by getBoardCommand
        offsetX = width * 0.0390625f
        offsetY = height * 0.0390625f
    }

    /**
     * Returns one cell per step from fromPosition+1 through toPosition, so the array is empty when
     * toPosition is not above fromPosition.
     */
    fun getBoardCommands(color: CoinType, fromPosition:Int, toPosition:Int, canEnterHouse:Boolean): Array<Vector2> {
        val target = mutableListOf<Vector2>()

        for(i in fromPosition+1..toPosition) {
            // Without house entry, steps past 53 wrap back onto the track: 54 maps to 2 and 55 to
            // 3.
            if(i > 53 && !canEnterHouse) {
                target.add(getBoardCommand(i-53+1, color))
            } else {
                target.add(getBoardCommand(i, color))
            }
        }
        return target.toTypedArray()
    }

    /**
     * Position 0 means the coin is on its launch pad, and index picks the slot.
     */
    fun getCoinPosition(color: CoinType, position:Int, index:Int = 0): Vector2 {
        return if (position == 0) getLaunchPadOrigin(color, index) else getBoardCommand(position, color) }

    fun getBoardCommand(position: Int, color: CoinType): Vector2 {
        val cellOrigin = color.getCellOrigin(position, boardWidth, boardHeight)
        cellOrigin.x += offsetX
        cellOrigin.y += offsetY
        return cellOrigin
    }

    fun getLaunchPadOrigin(color: CoinType, index: Int): Vector2 {
        return color.getBoardOrigins(boardWidth, boardHeight)[index]
    }

    fun getLaunchPadOrigins(color: CoinType): Array<Vector2> {
        return color.getBoardOrigins(boardWidth, boardHeight)
    }

    fun getPlayerLaunchOrigin(color: CoinType): Vector2 {
        return color.getPlayerOrigins(boardWidth, boardHeight)
    }

    fun getAvatarOrigin(color: CoinType): Vector2 {
        return color.getAvatarOrigin(boardWidth, boardHeight)
    }

    fun getFlagOrigin(color: CoinType): Vector2 {
        return color.getFlagOrigin(boardWidth, boardHeight)
    }

    fun getChatBubbleOrigin(color: CoinType): Vector2 {
        return color.getChatBubbleOrigin(boardWidth, boardHeight)
    }

}
