/*
 * Maps integer type codes to sync actions; of() returns null for unknown codes.
 */
package com.sylanix.apps.ludoorg

enum class SyncAction(val type: Int) {
    RollDice(0),
    ChooseCoin(1),
    RetireCoin(2);

    companion object {
        fun of(type: Int) = values().find { it.type == type }
    }
}
