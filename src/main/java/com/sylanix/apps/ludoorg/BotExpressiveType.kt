/*
 * Maps the integer codes 0 to 2 onto bot expressiveness settings; of checks each entry in turn, so
 * a code such as 3 gives null.
 */
package com.sylanix.apps.ludoorg

enum class BotExpressiveType(val type: Int) {
    Expressive(0),
    NonExpressive(1),
    Average(2);

    companion object{
        fun of(type: Int): BotExpressiveType? {
            for(item in BotExpressiveType.values())
                if(item.type == type)
                    return item
            return null
        }
    }
}
