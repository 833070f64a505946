/*
 * Eighteen social reactions, each with an Int code, a static icon name and an animation
 * description, plus of() to decode a stored code and random() to pick any member. Codes 0 to 8 are
 * exactly the members isSelfExpressive accepts, and codes 9 to 17 are the rest, so the numbering
 * carries meaning beyond order.
 */
package com.sylanix.apps.ludoorg

/*************************************************************************
    Social Emoji
 *************************************************************************/
enum class Emoji(val value: Int) {
    Think(0), Cool(1), Cry(2),
    Fury(3), Quite(4), Angry(5),
    Laugh(6), Sad(7), Happy(8),

    Coin(9), Bomb(10), Punch(11),
    CrossFingers(12), Victory(13), ThumbsUp(14),
    HandShake(15), Claps(16), ByeBye(17);

    companion object {
        /**
         * A linear scan over values(); a code outside 0 to 17 gives null.
         */
        fun of(value: Int): Emoji? {
            for (moji in  Emoji.values())
                if (moji.value == value)
                    return moji
            return null
        }
        /**
         * Every member is equally likely, including those where isSelfExpressive is false.
         */
        fun random() = Emoji.values().random()
    }

    val isSelfExpressive: Boolean
        get() {
            // The test rests purely on the code range, so a new member only counts here if its
            // code is below 9.
            return (this.value >= 0 && this.value < 9)
        }

    fun getTexture(): String {
        return when (this) {
            Think -> "ic_thinking"
            Cool -> "ic_cool"
            Cry -> "ic_cry"
            Fury -> "ic_fury"
            Quite -> "ic_quite"
            Angry -> "ic_angry"
            Laugh -> "ic_laugh"
            Sad -> "ic_sad"
            Happy -> "ic_happy"
            Coin -> "ic_coin"
            Bomb -> "ic_bomb"
            Punch -> "ic_punching_hand"
            CrossFingers -> "ic_cross_finger"
            Victory -> "ic_victory"
            ThumbsUp -> "ic_thumbsup"
            HandShake -> "ic_hand_shake"
            Claps -> "ic_claps"
            ByeBye -> "ic_byebye"
        }
    }
    /**
     * Returns a frame name and two floats, where the third is always the second times 5 times a
     * per-member count; for example, Angry gives 0.1 × 5 × 6 = 3.0 and Quite gives 0.1 × 5 × 3 =
     * 1.5.
     */
    fun getFrame(): Triple<String, Float, Float> {
        return when (this) {
            Angry -> Triple("angry", 0.1f, 0.1f * 5 * 6)
            // Bomb is the only member whose middle factor is 1 instead of 5, giving 0.25 × 1 × 12
            // = 3.0.
            Bomb -> Triple("bomb", 0.25f, 0.25f * 1 * 12)
            ByeBye -> Triple("byebye", 0.1f, 0.1f * 5 * 5)
            Claps -> Triple("claps", 0.1f, 0.1f * 5 * 8)
            Coin -> Triple("coin", 0.1f, 0.1f * 5 * 6)
            CrossFingers -> Triple("cross_finger", 0.25f, 0.25f * 5 * 2)
            Cry -> Triple("cry", 0.1f, 0.1f * 5 * 9)
            Cool -> Triple("cool", 0.1f, 0.1f * 5 * 6)
            Fury -> Triple("fury", 0.1f, 0.1f * 5 * 10)
            HandShake -> Triple("hand_shake", 0.25f, 0.25f * 5 * 6)
            Happy -> Triple("happy", 0.20f, 0.20f * 5 * 6)
            Laugh -> Triple("laugh", 0.1f, 0.1f * 5 * 6)
            Punch -> Triple("punching_hand", 0.1f, 0.1f * 5 * 12)
            Quite -> Triple("quite", 0.1f, 0.1f * 5 * 3)
            Sad -> Triple("sad", 0.1f, 0.1f * 5 * 6)
            Think -> Triple("thinking", 0.1f, 0.1f * 5 * 5)
            ThumbsUp -> Triple("thumbs_up", 0.25f, 0.25f * 5 * 2)
            Victory -> Triple("victory", 0.1f, 0.1f * 5 * 5)
        }
    }
}
