/*
 * Maps the integer codes 0 to 2 onto bot dice-roll delay settings; of returns null for any other
 * code.
 */
package com.sylanix.apps.ludoorg

enum class BotDiceRollDelay(val type: Int) {
    Slow(0),
    Normal(1),
    LifeMiss(2);

    companion object{
        fun of(type: Int): BotDiceRollDelay? {
            for(item in BotDiceRollDelay.values())
                if(item.type == type)
                    return item
            return null
        }
    }
}
