/*
 * Lists the moods a bot can take, with no stored code.
 */
package com.sylanix.apps.ludoorg

enum class BotMood {
    Happy,
    Sad,
    Angry,
    Normal
}
