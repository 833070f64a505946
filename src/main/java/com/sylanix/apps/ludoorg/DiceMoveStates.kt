package com.sylanix.apps.ludoorg

// Dice Move States
enum class DiceMoveStates {
    /**
     * Each state names the sign of the x and y steps together.
     */
    XIncYInc,
    XDecYInc,
    XIncYDec,
    XDecYDec
}
