package com.sylanix.apps.ludoorg

// Dice Touch States
enum class DiceTouchStates {
    /**
     * Two states only: the dice is either touched or not.
     */
    NotTouched,
    Touched
}
