/*
 * Three AI skill levels, each tied to a stored Int, with of() scanning the values and returning
 * null for any code it does not know.
 */
package com.sylanix.apps.ludoorg

enum class AndroidIntelligence (val value: Int) {
    Trained(0), Expert(1), Strategist(2);

    companion object {
        fun of(value: Int): AndroidIntelligence? {
            for (intelligence in AndroidIntelligence.values())
                if (intelligence.value == value)
                    return intelligence
            return null
        }
    }
}
