/*
 * Lets a dice actor report when a roll starts, and its final face when the roll ends.
 */
package com.sylanix.apps.ludoorg.game.actors

interface GameDiceListener {

    fun diceRollingStarted()
    fun diceRollingFinished(finalDice: Int)

}
