/*
 * Maps the integer codes 0 to 2 onto bot dice-roll styles; of returns null when no entry has the
 * given code.
 */
package com.sylanix.apps.ludoorg

enum class BotDiceRollType(val type: Int) {
    Throw(0),
    Touch(1),
    Mix(2);

    companion object{
        fun of(type: Int): BotDiceRollType? {
            for(item in BotDiceRollType.values())
                if(item.type == type)
                    return item
            return null
        }
    }
}
