/*
 * Board background choices, each with an Int code and a texture name, and of() turning a stored
 * code back into a board.
 */
package com.sylanix.apps.ludoorg

/*************************************************************************
    Board Type - wood, paper, white
 *************************************************************************/
enum class BoardType(val type: Int) {
    Wood(0), Paper(1), White(2);
    fun textureName(): String {
        return when (this) {
            Wood -> "bg_wood"
            Paper -> "bg_paper"
            White -> "bg_white"
        }
    }
    companion object {
        /**
         * A linear scan over values(); an unknown code such as 3 gives null rather than a fallback
         * board.
         */
        fun of(value: Int): BoardType? {
            for (ty in BoardType.values())
                if (ty.type == value)
                    return ty
            return null
        }
    }
}
