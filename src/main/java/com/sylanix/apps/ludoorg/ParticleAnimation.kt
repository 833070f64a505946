/*
 * Enumerates coin particle animation kinds plus a None value.
 */
package com.sylanix.apps.ludoorg

enum class ParticleAnimation {
    CoinBoardEntry, CoinHomeReach, CoinLaunchPad, None
}
