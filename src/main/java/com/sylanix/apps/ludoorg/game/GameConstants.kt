/*
 * Shared constants: a screens package name and three board position numbers.
 */
package com.sylanix.apps.ludoorg.game

object GameConstants {

    const val PackageNameForScreens = "com.sylanix.apps.ludoorg.game.screens"
    const val HousePosition = 59
    const val HouseEntryPosition = 53
    const val LaunchPadPosition = 0

}
