/*
 * Five mood codes, each with an Int and a texture suffix, plus of() to decode a stored code (null
 * if unknown) and random() to pick any member.
 */
package com.sylanix.apps.ludoorg

/*************************************************************************
 Emoticon meaning - positive, negative, neutral
 *************************************************************************/
enum class Emoticon(val value: Int) {
    Angry(0), Bad(1), Happy(2), Sad(3), Normal(4);
    companion object {
        fun of(value: Int): Emoticon? {
            for (emoticon in Emoticon.values())
                if (emoticon.value == value)
                    return emoticon
            return null
        }
        fun random() = Emoticon.values().random()
    }
    val texture: String get() {
        return when (this) {
            Angry -> "_angry"
            Bad -> "_bad"
            Happy -> "_happy"
            Sad -> "_sad"
            // Normal adds no suffix, so appending it leaves the base texture name unchanged.
            Normal -> ""
        }
    }
}
