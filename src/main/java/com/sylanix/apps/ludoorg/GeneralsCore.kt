/*
 * Shared helpers: dice-face texture suffix tables, hit testing for Actors, Vector2 math,
 * board-position tests, random-number wrappers, and logging under one tag.
 */
package com.sylanix.apps.ludoorg

import android.util.Log
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

const val WHILOGS = "WHILOGS"

val diceSkins = arrayOf("_one", "_two", "_three", "_four", "_five", "_six")

/**
 * Holds three suffixes per face, so face n (1 to 6) starts at index (n-1)*3; for example, face 4
 * starts at index 9.
 */
val diceSkinsRegular = arrayOf("_one", "_one_ra", "_one_c", "_two", "_two_ra", "_two_c",
    "_three", "_three_ra", "_three_c", "_four", "_four_ra", "_four_c",
    "_five", "_five_ra", "_five_c", "_six", "_six_ra", "_six_c")

/**
 * Holds five suffixes per face, so face n starts at index (n-1)*5; for example, face 6 starts at
 * index 25.
 */
val diceSkinsFaster = arrayOf("_one", "_one_ra", "_one_rb", "_one_rc", "_one_c",
    "_two", "_two_ra", "_two_rb", "_two_rc", "_two_c",
    "_three", "_three_ra", "_three_rb", "_three_rc", "_three_c",
    "_four", "_four_ra", "_four_rb", "_four_rc", "_four_c",
    "_five", "_five_ra", "_five_rb", "_five_rc", "_five_c",
    "_six", "_six_ra", "_six_rb", "_six_rc", "_six_c")

/*************************************************************************
    Helper functions and extensions
 ************************************************************************/

fun <T> MutableList<T>.shiftUp() {
    // Rotates the list left by one, so [a, b, c] becomes [b, c, a]; the size check keeps
    // removeAt(0) from throwing on an empty list.
    if (this.size > 0) {
        val element = this.removeAt(0)
        this.add(element)
    }
}

/**
 * Builds a new Rectangle on every call from position and size alone, so scale and rotation are not
 * taken into account.
 */
fun Actor.bounds() =  Rectangle(this.x, this.y, this.width, this.height)

fun Actor.isTouched(x: Float, y: Float): Boolean {
    return bounds().contains(x, y)
}

fun Actor.isTouched(point: Vector2): Boolean {
    return bounds().contains(point)
}

fun String.cutShort(totalChars: Int): String {
    var name = this
    if (name.length > totalChars) {
        // Keeps totalChars-1 characters and then adds two dots, so "abcdefgh".cutShort(5) gives
        // "abcd..", which is six characters; totalChars must be at least 1 or substring throws.
        name = this.substring(0, totalChars-1)
        name += ".."
    }
    return name
}

fun Vector2.copy() = Vector2(this.x, this.y)

fun Vector2.add(x: Float, y: Float) = Vector2(this.x + x, this.y + y)

fun Vector2.distance(to: Vector2): Float {
    // The plain Euclidean distance, so (0,0) to (3,4) gives 5.
    val xd = abs(to.x - x).square()
    val yd = abs(to.y - y).square()
    return sqrt(xd + yd)
}
/**
 * True for positions 1, 14, 27, 40 and so on, that is, any value whose remainder mod 13 is 1.
 */
val Int.onMountain: Boolean
    get() = this % 13 == 1

/**
 * True for 12, 25, 38, 51 and so on, that is, any value whose remainder mod 13 is 12.
 */
val Int.onStarCell: Boolean
    get() = this % 13 == 12

/**
 * Gives a value in [begin, end), because nextFloat never returns 1.0.
 */
fun randomFloat(begin: Float, end: Float): Float = Random.nextFloat() * (end - begin) + begin

val Int.nonMagicNo: Int
    get() {
        // Builds the list 1 to 6, drops the receiver and picks uniformly from the rest, so 4
        // yields one of 1, 2, 3, 5 or 6; a receiver outside 1 to 6 removes nothing.
        val dices = Array(6) { i -> i + 1 }.toMutableList()
        dices.remove(this)
        return dices.random()
    }

/**
 * Position 59 counts as home, while 53 is the house entry and 0 is the launch pad, as the two
 * functions below test.
 */
val Int.hasReachedHome: Boolean
    get() = this == 59

fun Int.isHouseEntryPosition(): Boolean {
    return this == 53
}
fun Int.isLaunchPadPosition(): Boolean {
    return this == 0
}

fun Float.square() = this * this

/**
 * Debug output always uses the WHILOGS tag, so it can be filtered as one stream.
 */
fun log(msg: String) {
    Log.d(WHILOGS, msg)
}

fun logE(t: Throwable, msg: String) {
    Log.e(WHILOGS, msg, t)
}

/**
 * Both ends included, e.g. random(1, 6) for a dice face.
 */
fun random(begin: Int, end: Int): Int = Random.nextInt(begin, end + 1)

/**
 * Unlike the Int overload, this one does not extend end, so the upper bound stays excluded.
 */
fun random(begin: Float, end: Float): Float = randomFloat(begin, end)

/**
 * A delay in ms for postDelayed, both ends included.
 */
fun randomLong(begin: Long, end: Long): Long = Random.nextLong(begin, end + 1)

/**
 * Widens both bounds to Long and delegates, so both ends stay included.
 */
fun randomLong(begin: Int, end: Int): Long = randomLong(begin.toLong(), end.toLong())
