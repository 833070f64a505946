/*
 * Describes each of the four player colours: its default seat, turn order, how its own track
 * positions map onto a shared numbering, the asset keys for its dice, coin and star-cell images,
 * and the points where its pieces and panels are drawn. Game code steps through turns with next or
 * next(turns), converts a colour's step count to Green's numbering with normPosition, and turns a
 * step count into a point with getCellOrigin. The board width and height passed in scale
 * fractional coordinates. Every image lookup goes through ImageLoader with a key built from the
 * lowercase colour name, and the point and array getters build new Vector2s or arrays on each
 * call.
 */
package com.sylanix.apps.ludoorg.game.data

import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.sylanix.apps.ludoorg.PlayerStatus
import com.sylanix.apps.ludoorg.PlayerType
import com.sylanix.apps.ludoorg.diceSkins
import com.sylanix.apps.ludoorg.diceSkinsFaster
import com.sylanix.apps.ludoorg.diceSkinsRegular
import com.sylanix.apps.ludoorg.game.util.ImageLoader

/**
 * The value is the numeric id: of() finds a colour by it, and deviceColor treats it as a seat
 * index, so Green is 0 through Yellow at 3.
 */
enum class CoinType(val value: Int) {
    /**
     * Declaration order matches both the value order and the cycle that next walks, Green then Red
     * then Blue then Yellow.
     */
    Green(0), Red(1), Blue(2), Yellow(3);

    /**
     * Only Green and Blue are seated by default, as the local player and the system player. Red
     * and Yellow start empty, which matches deviceColor pairing Green with Blue in a two-player
     * game.
     */
    val defaultType: PlayerType
        get() {
            return when (this) {
                Green -> PlayerType.Player
                Red -> PlayerType.None
                Blue -> PlayerType.System
                Yellow -> PlayerType.None
            }
        }

    /**
     * Follows the same split as defaultType: the two seated colours get Self and the two empty
     * ones get NotPlaying.
     */
    val defaultStatus: PlayerStatus
        get() {
            return when (this) {
                Green -> PlayerStatus.Self
                Red -> PlayerStatus.NotPlaying
                Blue -> PlayerStatus.Self
                Yellow -> PlayerStatus.NotPlaying
            }
        }

    /**
     * Converts a position counted from this colour's own start into Green's numbering, so that
     * pieces of different colours on the same cell compare equal. Each non-Green colour starts at
     * a different offset, given as the home argument. Example: Red's position 1 becomes 1 + 52 -
     * 39 = 14, and Red cell 1 in getCellOrigin is the same point as Green cell 14.
     */
    fun normPosition(position: Int): Int {
        return when (this) {
            Green -> position
            Red -> home(home = 39, position)
            Blue -> home(home = 26, position)
            Yellow -> home(home = 13, position)
        }
    }

    /**
     * Positions 1..home shift forward by 52 - home, and positions home+1..53 shift back by home,
     * so the 52 shared cells wrap around. Example with home 26: 10 becomes 36 and 30 becomes 4.
     * Zero, negatives and 54 upward (the private column) come back unchanged.
     */
    private fun home(home: Int, position: Int): Int {
        return if (1 <= position && position <= home)
            position + 52 - home
        else if (home + 1 <= position && position < 54)
            position - home
        else
            position
    }

    /**
     * Lists the other three colours in turn order, starting with the one after this. Green gives
     * Red, Blue, Yellow, which is the same as calling next(1), next(2) and next(3).
     */
    fun getOtherColors(): Array<CoinType> {
        return when (this) {
            Green -> arrayOf(Red, Blue, Yellow)
            Red -> arrayOf(Blue, Yellow, Green)
            Blue -> arrayOf(Yellow, Green, Red)
            Yellow -> arrayOf(Green, Red, Blue)
        }
    }

    /**
     * Labels follow defaultType: the seated player is "Player 1", the system seat is "Android",
     * and empty seats read "None".
     */
    val playerName: String get() {
        return when (this) {
            Green -> "Player 1"
            Red -> "None"
            Blue -> "Android"
            Yellow -> "None"
        }
    }

    /**
     * Closed cycle of length four. Calling next four times from any colour returns to it.
     */
    val next: CoinType
        get() {
            return when (this) {
                Green -> Red
                Red -> Blue
                Blue -> Yellow
                Yellow -> Green
            }
        }

    /**
     * Only 0, 2 and 3 have their own branch. Every other value, including 1, 4 and negatives,
     * moves one step, so next(4) from Green gives Red, not Green.
     */
    fun next(turns: Int = 1): CoinType {
        return when (turns) {
            0 -> this
            2 -> this.next.next
            3 -> this.next.next.next
            else -> this.next
        }
    }

    /**
     * Uses a different numbering from turn order: Blue is "Player 2" and Red is "Player 3", even
     * though Red comes right after Green in next.
     */
    val playerNameForSettings: String
        get() {
            return when (this) {
                Green -> "Player 1"
                Red -> "Player 3"
                Blue -> "Player 2"
                Yellow -> "Player 4"
            }
        }

    // Skin Methods

    private fun appendix(): String {
        // Depends on toString below returning the enum name, so Green yields "green" and keys read
        // like "coin_green".
        return this.toString().lowercase()
    }

    /**
     * Builds a new Sprite on every access from the region stored under "star_<colour>_cell". Cache
     * it if it is needed every frame.
     */
    val starCellSkin: Sprite
        get() = Sprite(ImageLoader.getTexture("star_" + appendix() + "_cell") as TextureRegion?)

    /**
     * diceResult is 1-based: a roll of 1 reads the first entry of diceSkins. The entry's suffix is
     * appended straight after "dice_<colour>".
     */
    fun getDiceSkin(diceResult: Int): TextureRegion {
        return ImageLoader.getTexture("dice_" + appendix() + diceSkins[diceResult - 1])
    }

    /**
     * Chooses between the faster and regular suffix lists and returns one region per suffix, in
     * list order. The result has as many frames as the chosen list.
     */
    fun getDiceSkins(faster: Boolean = false): Array<TextureRegion> {
        val appendix = appendix()
        return (if (faster) diceSkinsFaster else diceSkinsRegular)
            .map { ImageLoader.getTexture("dice_" + appendix + it) }
            .toTypedArray()
    }

    /**
     * A fresh ten-element array on each access. Callers index into it, so its order must stay
     * fixed: index 0 is the plain coin, then shadowed, moving, angry, bad, happy, sad, and the
     * two/three/four variants at indices 7 to 9.
     */
    val coinSkins: Array<TextureRegion> get() {
        val appendix = appendix()
        return arrayOf(
            ImageLoader.getTexture("coin_$appendix"),
            ImageLoader.getTexture("coin_" + appendix + "_shadowed"),
            ImageLoader.getTexture("coin_" + appendix + "_moving"),
            ImageLoader.getTexture("coin_" + appendix + "_angry"),
            ImageLoader.getTexture("coin_" + appendix + "_bad"),
            ImageLoader.getTexture("coin_" + appendix + "_happy"),
            ImageLoader.getTexture("coin_" + appendix + "_sad"),
            ImageLoader.getTexture("coin_" + appendix + "_two"),
            ImageLoader.getTexture("coin_" + appendix + "_three"),
            ImageLoader.getTexture("coin_" + appendix + "_four")
        )
    }

    // Get origin of each cell
    fun getCellOrigin(position: Int, bW: Float, bH: Float): Vector2 {
        // Each colour has its own lookup table, indexed by that colour's own step count, not by
        // the normPosition result. Positions 1 to 52 walk the shared loop, 53 lands back on the
        // same point as 1, and 54 to 59 run up that colour's private column. Each entry is a
        // fraction of bW and bH, so the board can be drawn at any size. Any position outside
        // 1..59, including 0, gives the point (0, 0).
        return when (this) {
            Green -> {
                when {
                    // Green starts on the left arm of the board and runs toward the centre along a
                    // fixed row before turning up the left side of the top arm.
                    position == 1 -> Vector2(0.0625f * bW, bH * 0.5253906f)
                    position == 2 -> Vector2(bW * 0.12988281f, bH * 0.5253906f)
                    position == 3 -> Vector2(bW * 0.19628906f, bH * 0.5253906f)
                    position == 4 -> Vector2(bW * 0.26367188f, bH * 0.5253906f)
                    position == 5 -> Vector2(bW * 0.33007812f, bH * 0.5253906f)
                    position == 6 -> Vector2(bW * 0.3984375f, bH * 0.5878906f)
                    position == 7 -> Vector2(bW * 0.3984375f, bH * 0.6542969f)
                    position == 8 -> Vector2(bW * 0.3984375f, bH * 0.7216797f)
                    position == 9 -> Vector2(bW * 0.3984375f, bH * 0.7890625f)
                    position == 10 -> Vector2(bW * 0.3984375f, bH * 0.8574219f)
                    position == 11 -> Vector2(bW * 0.3984375f, bH * 0.9238281f)
                    position == 12 -> Vector2(bW * 0.4609375f, bH * 0.9238281f)
                    position == 13 -> Vector2(bW * 0.5234375f, bH * 0.9238281f)
                    position == 14 -> Vector2(bW * 0.5234375f, bH * 0.8574219f)
                    position == 15 -> Vector2(bW * 0.5234375f, bH * 0.7890625f)
                    position == 16 -> Vector2(bW * 0.5234375f, bH * 0.7216797f)
                    position == 17 -> Vector2(bW * 0.5234375f, bH * 0.6542969f)
                    position == 18 -> Vector2(bW * 0.5234375f, bH * 0.5878906f)
                    position == 19 -> Vector2(bW * 0.5878906f, bH * 0.5253906f)
                    position == 20 -> Vector2(bW * 0.6582031f, bH * 0.5253906f)
                    position == 21 -> Vector2(bW * 0.7246094f, bH * 0.5253906f)
                    position == 22 -> Vector2(bW * 0.7910156f, bH * 0.5253906f)
                    position == 23 -> Vector2(bW * 0.8574219f, bH * 0.5253906f)
                    position == 24 -> Vector2(bW * 0.9238281f, bH * 0.5253906f)
                    position == 25 -> Vector2(bW * 0.9238281f, bH * 0.46289062f)
                    position == 26 -> Vector2(bW * 0.9238281f, bH * 0.3984375f)
                    position == 27 -> Vector2(bW * 0.8574219f, bH * 0.3984375f)
                    position == 28 -> Vector2(bW * 0.7910156f, bH * 0.3984375f)
                    position == 29 -> Vector2(bW * 0.7246094f, bH * 0.3984375f)
                    position == 30 -> Vector2(bW * 0.6582031f, bH * 0.3984375f)
                    position == 31 -> Vector2(bW * 0.5878906f, bH * 0.3984375f)
                    position == 32 -> Vector2(bW * 0.5234375f, 0.33398438f * bH)
                    position == 33 -> Vector2(bW * 0.5234375f, 0.26757812f * bH)
                    position == 34 -> Vector2(bW * 0.5234375f, 0.19921875f * bH)
                    position == 35 -> Vector2(bW * 0.5234375f, 0.13085938f * bH)
                    position == 36 -> Vector2(bW * 0.5234375f, bH * 0.06347656f)
                    // Cells on the outer edge use a fixed -2 instead of a scaled value, so they
                    // sit two units past the board's edge whatever its size.
                    position == 37 -> Vector2(bW * 0.5234375f, -2f)
                    position == 38 -> Vector2(bW * 0.4609375f, -2f)
                    position == 39 -> Vector2(bW * 0.3984375f, -2f)
                    position == 40 -> Vector2(bW * 0.3984375f, bH * 0.06347656f)
                    position == 41 -> Vector2(bW * 0.3984375f, 0.13085938f * bH)
                    position == 42 -> Vector2(bW * 0.3984375f, 0.19921875f * bH)
                    position == 43 -> Vector2(bW * 0.3984375f, 0.26757812f * bH)
                    position == 44 -> Vector2(bW * 0.3984375f, 0.33398438f * bH)
                    position == 45 -> Vector2(bW * 0.33007812f, bH * 0.3984375f)
                    position == 46 -> Vector2(bW * 0.26367188f, bH * 0.3984375f)
                    position == 47 -> Vector2(bW * 0.19628906f, bH * 0.3984375f)
                    position == 48 -> Vector2(bW * 0.12988281f, bH * 0.3984375f)
                    position == 49 -> Vector2(0.0625f * bW, bH * 0.3984375f)
                    position == 50 -> Vector2(-2f, bH * 0.3984375f)
                    position == 51 -> Vector2(-2f, bH * 0.46289062f)
                    position == 52 -> Vector2(-2f, bH * 0.5253906f)
                    // Reuses the point of position 1, so a piece that has completed the loop shows
                    // on its starting cell before entering its column.
                    position == 53 -> Vector2(0.0625f * bW, bH * 0.5253906f)
                    // The private column runs along the middle row of the left arm. Each step
                    // raises x by the same stride as the outer cells.
                    position == 54 -> Vector2(0.0625f * bW, bH * 0.46289062f)
                    position == 55 -> Vector2(bW * 0.12988281f, bH * 0.46289062f)
                    position == 56 -> Vector2(bW * 0.19628906f, bH * 0.46289062f)
                    position == 57 -> Vector2(bW * 0.26367188f, bH * 0.46289062f)
                    position == 58 -> Vector2(bW * 0.33007812f, bH * 0.46289062f)
                    // The last cell uses its own x fraction rather than continuing the column's
                    // stride.
                    position == 59 -> Vector2(0.41015625f * bW, bH * 0.46289062f)
                    else -> Vector2(0f, 0f)
                }
            }
            // Red's table is Green's loop started 13 cells later: Red n equals Green n + 13 for n
            // up to 39, which is the offset that normPosition applies with home 39.
            Red -> {
                when {
                    position == 1 -> Vector2(bW * 0.5234375f, bH * 0.8574219f)
                    position == 2 -> Vector2(bW * 0.5234375f, bH * 0.7890625f)
                    position == 3 -> Vector2(bW * 0.5234375f, bH * 0.7216797f)
                    position == 4 -> Vector2(bW * 0.5234375f, bH * 0.6542969f)
                    position == 5 -> Vector2(bW * 0.5234375f, bH * 0.5878906f)
                    position == 6 -> Vector2(bW * 0.5878906f, bH * 0.5253906f)
                    position == 7 -> Vector2(bW * 0.6582031f, bH * 0.5253906f)
                    position == 8 -> Vector2(bW * 0.7246094f, bH * 0.5253906f)
                    position == 9 -> Vector2(bW * 0.7910156f, bH * 0.5253906f)
                    position == 10 -> Vector2(bW * 0.8574219f, bH * 0.5253906f)
                    position == 11 -> Vector2(bW * 0.9238281f, bH * 0.5253906f)
                    position == 12 -> Vector2(bW * 0.9238281f, bH * 0.46289062f)
                    position == 13 -> Vector2(bW * 0.9238281f, bH * 0.3984375f)
                    position == 14 -> Vector2(bW * 0.8574219f, bH * 0.3984375f)
                    position == 15 -> Vector2(bW * 0.7910156f, bH * 0.3984375f)
                    position == 16 -> Vector2(bW * 0.7246094f, bH * 0.3984375f)
                    position == 17 -> Vector2(bW * 0.6582031f, bH * 0.3984375f)
                    position == 18 -> Vector2(bW * 0.5878906f, bH * 0.3984375f)
                    position == 19 -> Vector2(bW * 0.5234375f, 0.33398438f * bH)
                    position == 20 -> Vector2(bW * 0.5234375f, 0.26757812f * bH)
                    position == 21 -> Vector2(bW * 0.5234375f, 0.19921875f * bH)
                    position == 22 -> Vector2(bW * 0.5234375f, 0.13085938f * bH)
                    position == 23 -> Vector2(bW * 0.5234375f, bH * 0.06347656f)
                    position == 24 -> Vector2(bW * 0.5234375f, -2f)
                    position == 25 -> Vector2(bW * 0.4609375f, -2f)
                    position == 26 -> Vector2(bW * 0.3984375f, -2f)
                    position == 27 -> Vector2(bW * 0.3984375f, bH * 0.06347656f)
                    position == 28 -> Vector2(bW * 0.3984375f, 0.13085938f * bH)
                    position == 29 -> Vector2(bW * 0.3984375f, 0.19921875f * bH)
                    position == 30 -> Vector2(bW * 0.3984375f, 0.26757812f * bH)
                    position == 31 -> Vector2(bW * 0.3984375f, 0.33398438f * bH)
                    position == 32 -> Vector2(bW * 0.33007812f, bH * 0.3984375f)
                    position == 33 -> Vector2(bW * 0.26367188f, bH * 0.3984375f)
                    position == 34 -> Vector2(bW * 0.19628906f, bH * 0.3984375f)
                    position == 35 -> Vector2(bW * 0.12988281f, bH * 0.3984375f)
                    position == 36 -> Vector2(0.0625f * bW, bH * 0.3984375f)
                    position == 37 -> Vector2(-2f, bH * 0.3984375f)
                    position == 38 -> Vector2(-2f, bH * 0.46289062f)
                    position == 39 -> Vector2(-2f, bH * 0.5253906f)
                    position == 40 -> Vector2(0.0625f * bW, bH * 0.5253906f)
                    position == 41 -> Vector2(bW * 0.12988281f, bH * 0.5253906f)
                    position == 42 -> Vector2(bW * 0.19628906f, bH * 0.5253906f)
                    position == 43 -> Vector2(bW * 0.26367188f, bH * 0.5253906f)
                    position == 44 -> Vector2(bW * 0.33007812f, bH * 0.5253906f)
                    position == 45 -> Vector2(bW * 0.3984375f, bH * 0.5878906f)
                    position == 46 -> Vector2(bW * 0.3984375f, bH * 0.6542969f)
                    position == 47 -> Vector2(bW * 0.3984375f, bH * 0.7216797f)
                    position == 48 -> Vector2(bW * 0.3984375f, bH * 0.7890625f)
                    position == 49 -> Vector2(bW * 0.3984375f, bH * 0.8574219f)
                    position == 50 -> Vector2(bW * 0.3984375f, bH * 0.9238281f)
                    position == 51 -> Vector2(bW * 0.4609375f, bH * 0.9238281f)
                    position == 52 -> Vector2(bW * 0.5234375f, bH * 0.9238281f)
                    position == 53 -> Vector2(bW * 0.5234375f, bH * 0.8574219f)
                    // Red's column runs down the middle of the top arm at a fixed x of 0.4609375,
                    // stepping y downward from position 54 to 59.
                    position == 54 -> Vector2(bW * 0.4609375f, bH * 0.8574219f)
                    position == 55 -> Vector2(bW * 0.4609375f, bH * 0.7890625f)
                    position == 56 -> Vector2(bW * 0.4609375f, bH * 0.7216797f)
                    position == 57 -> Vector2(bW * 0.4609375f, bH * 0.6542969f)
                    position == 58 -> Vector2(bW * 0.4609375f, bH * 0.5878906f)
                    position == 59 -> Vector2(bW * 0.4609375f, bH * 0.5253906f)
                    else -> Vector2(0f, 0f)
                }
            }
            // Blue starts 26 cells after Green, and its position 1 is Green position 27, matching
            // normPosition with home 26. Its column runs along the middle row of the right arm,
            // moving left.
            Blue -> {
                when {
                    position == 1 -> Vector2(bW * 0.8574219f, bH * 0.3984375f)
                    position == 2 -> Vector2(bW * 0.7910156f, bH * 0.3984375f)
                    position == 3 -> Vector2(bW * 0.7246094f, bH * 0.3984375f)
                    position == 4 -> Vector2(bW * 0.6582031f, bH * 0.3984375f)
                    position == 5 -> Vector2(bW * 0.5878906f, bH * 0.3984375f)
                    position == 6 -> Vector2(bW * 0.5234375f, 0.33398438f * bH)
                    position == 7 -> Vector2(bW * 0.5234375f, 0.26757812f * bH)
                    position == 8 -> Vector2(bW * 0.5234375f, 0.19921875f * bH)
                    position == 9 -> Vector2(bW * 0.5234375f, 0.13085938f * bH)
                    position == 10 -> Vector2(bW * 0.5234375f, bH * 0.06347656f)
                    position == 11 -> Vector2(bW * 0.5234375f, -2f)
                    position == 12 -> Vector2(bW * 0.4609375f, -2f)
                    position == 13 -> Vector2(bW * 0.3984375f, -2f)
                    position == 14 -> Vector2(bW * 0.3984375f, bH * 0.06347656f)
                    position == 15 -> Vector2(bW * 0.3984375f, 0.13085938f * bH)
                    position == 16 -> Vector2(bW * 0.3984375f, 0.19921875f * bH)
                    position == 17 -> Vector2(bW * 0.3984375f, 0.26757812f * bH)
                    position == 18 -> Vector2(bW * 0.3984375f, 0.33398438f * bH)
                    position == 19 -> Vector2(bW * 0.33007812f, bH * 0.3984375f)
                    position == 20 -> Vector2(bW * 0.26367188f, bH * 0.3984375f)
                    position == 21 -> Vector2(bW * 0.19628906f, bH * 0.3984375f)
                    position == 22 -> Vector2(bW * 0.12988281f, bH * 0.3984375f)
                    position == 23 -> Vector2(0.0625f * bW, bH * 0.3984375f)
                    position == 24 -> Vector2(-2f, bH * 0.3984375f)
                    position == 25 -> Vector2(-2f, bH * 0.46289062f)
                    position == 26 -> Vector2(-2f, bH * 0.5253906f)
                    position == 27 -> Vector2(0.0625f * bW, bH * 0.5253906f)
                    position == 28 -> Vector2(bW * 0.12988281f, bH * 0.5253906f)
                    position == 29 -> Vector2(bW * 0.19628906f, bH * 0.5253906f)
                    position == 30 -> Vector2(bW * 0.26367188f, bH * 0.5253906f)
                    position == 31 -> Vector2(bW * 0.33007812f, bH * 0.5253906f)
                    position == 32 -> Vector2(bW * 0.3984375f, bH * 0.5878906f)
                    position == 33 -> Vector2(bW * 0.3984375f, bH * 0.6542969f)
                    position == 34 -> Vector2(bW * 0.3984375f, bH * 0.7216797f)
                    position == 35 -> Vector2(bW * 0.3984375f, bH * 0.7890625f)
                    position == 36 -> Vector2(bW * 0.3984375f, bH * 0.8574219f)
                    position == 37 -> Vector2(bW * 0.3984375f, bH * 0.9238281f)
                    position == 38 -> Vector2(bW * 0.4609375f, bH * 0.9238281f)
                    position == 39 -> Vector2(bW * 0.5234375f, bH * 0.9238281f)
                    position == 40 -> Vector2(bW * 0.5234375f, bH * 0.8574219f)
                    position == 41 -> Vector2(bW * 0.5234375f, bH * 0.7890625f)
                    position == 42 -> Vector2(bW * 0.5234375f, bH * 0.7216797f)
                    position == 43 -> Vector2(bW * 0.5234375f, bH * 0.6542969f)
                    position == 44 -> Vector2(bW * 0.5234375f, bH * 0.5878906f)
                    position == 45 -> Vector2(bW * 0.5878906f, bH * 0.5253906f)
                    position == 46 -> Vector2(bW * 0.6582031f, bH * 0.5253906f)
                    position == 47 -> Vector2(bW * 0.7246094f, bH * 0.5253906f)
                    position == 48 -> Vector2(bW * 0.7910156f, bH * 0.5253906f)
                    position == 49 -> Vector2(bW * 0.8574219f, bH * 0.5253906f)
                    position == 50 -> Vector2(bW * 0.9238281f, bH * 0.5253906f)
                    position == 51 -> Vector2(bW * 0.9238281f, bH * 0.46289062f)
                    position == 52 -> Vector2(bW * 0.9238281f, bH * 0.3984375f)
                    position == 53 -> Vector2(bW * 0.8574219f, bH * 0.3984375f)
                    position == 54 -> Vector2(bW * 0.8574219f, bH * 0.46289062f)
                    position == 55 -> Vector2(bW * 0.7910156f, bH * 0.46289062f)
                    position == 56 -> Vector2(bW * 0.7246094f, bH * 0.46289062f)
                    position == 57 -> Vector2(bW * 0.6582031f, bH * 0.46289062f)
                    position == 58 -> Vector2(bW * 0.5878906f, bH * 0.46289062f)
                    position == 59 -> Vector2(0.52246094f * bW, bH * 0.46289062f)
                    else -> Vector2(0f, 0f)
                }
            }
            // Yellow starts 39 cells after Green, and its position 1 is Green position 40,
            // matching normPosition with home 13. Its column runs up the middle of the bottom arm.
            Yellow -> {
                when {
                    position == 1 -> Vector2(bW * 0.3984375f, bH * 0.06347656f)
                    position == 2 -> Vector2(bW * 0.3984375f, 0.13085938f * bH)
                    position == 3 -> Vector2(bW * 0.3984375f, 0.19921875f * bH)
                    position == 4 -> Vector2(bW * 0.3984375f, 0.26757812f * bH)
                    position == 5 -> Vector2(bW * 0.3984375f, 0.33398438f * bH)
                    position == 6 -> Vector2(bW * 0.33007812f, bH * 0.3984375f)
                    position == 7 -> Vector2(bW * 0.26367188f, bH * 0.3984375f)
                    position == 8 -> Vector2(bW * 0.19628906f, bH * 0.3984375f)
                    position == 9 -> Vector2(bW * 0.12988281f, bH * 0.3984375f)
                    position == 10 -> Vector2(0.0625f * bW, bH * 0.3984375f)
                    position == 11 -> Vector2(-2f, bH * 0.3984375f)
                    position == 12 -> Vector2(-2f, bH * 0.46289062f)
                    position == 13 -> Vector2(-2f, bH * 0.5253906f)
                    position == 14 -> Vector2(0.0625f * bW, bH * 0.5253906f)
                    position == 15 -> Vector2(bW * 0.12988281f, bH * 0.5253906f)
                    position == 16 -> Vector2(bW * 0.19628906f, bH * 0.5253906f)
                    position == 17 -> Vector2(bW * 0.26367188f, bH * 0.5253906f)
                    position == 18 -> Vector2(bW * 0.33007812f, bH * 0.5253906f)
                    position == 19 -> Vector2(bW * 0.3984375f, bH * 0.5878906f)
                    position == 20 -> Vector2(bW * 0.3984375f, bH * 0.6542969f)
                    position == 21 -> Vector2(bW * 0.3984375f, bH * 0.7216797f)
                    position == 22 -> Vector2(bW * 0.3984375f, bH * 0.7890625f)
                    position == 23 -> Vector2(bW * 0.3984375f, bH * 0.8574219f)
                    position == 24 -> Vector2(bW * 0.3984375f, bH * 0.9238281f)
                    position == 25 -> Vector2(bW * 0.4609375f, bH * 0.9238281f)
                    position == 26 -> Vector2(bW * 0.5234375f, bH * 0.9238281f)
                    position == 27 -> Vector2(bW * 0.5234375f, bH * 0.8574219f)
                    position == 28 -> Vector2(bW * 0.5234375f, bH * 0.7890625f)
                    position == 29 -> Vector2(bW * 0.5234375f, bH * 0.7216797f)
                    position == 30 -> Vector2(bW * 0.5234375f, bH * 0.6542969f)
                    position == 31 -> Vector2(bW * 0.5234375f, bH * 0.5878906f)
                    position == 32 -> Vector2(bW * 0.5878906f, bH * 0.5253906f)
                    position == 33 -> Vector2(bW * 0.6582031f, bH * 0.5253906f)
                    position == 34 -> Vector2(bW * 0.7246094f, bH * 0.5253906f)
                    position == 35 -> Vector2(bW * 0.7910156f, bH * 0.5253906f)
                    position == 36 -> Vector2(bW * 0.8574219f, bH * 0.5253906f)
                    position == 37 -> Vector2(bW * 0.9238281f, bH * 0.5253906f)
                    position == 38 -> Vector2(bW * 0.9238281f, bH * 0.46289062f)
                    position == 39 -> Vector2(bW * 0.9238281f, bH * 0.3984375f)
                    position == 40 -> Vector2(bW * 0.8574219f, bH * 0.3984375f)
                    position == 41 -> Vector2(bW * 0.7910156f, bH * 0.3984375f)
                    position == 42 -> Vector2(bW * 0.7246094f, bH * 0.3984375f)
                    position == 43 -> Vector2(bW * 0.6582031f, bH * 0.3984375f)
                    position == 44 -> Vector2(bW * 0.5878906f, bH * 0.3984375f)
                    position == 45 -> Vector2(bW * 0.5234375f, 0.33398438f * bH)
                    position == 46 -> Vector2(bW * 0.5234375f, 0.26757812f * bH)
                    position == 47 -> Vector2(bW * 0.5234375f, 0.19921875f * bH)
                    position == 48 -> Vector2(bW * 0.5234375f, 0.13085938f * bH)
                    position == 49 -> Vector2(bW * 0.5234375f, bH * 0.06347656f)
                    position == 50 -> Vector2(bW * 0.5234375f, -2f)
                    position == 51 -> Vector2(bW * 0.4609375f, -2f)
                    position == 52 -> Vector2(bW * 0.3984375f, -2f)
                    position == 53 -> Vector2(bW * 0.3984375f, bH * 0.06347656f)
                    position == 54 -> Vector2(bW * 0.4609375f, bH * 0.06347656f)
                    position == 55 -> Vector2(bW * 0.4609375f, 0.13085938f * bH)
                    position == 56 -> Vector2(bW * 0.4609375f, 0.19921875f * bH)
                    position == 57 -> Vector2(bW * 0.4609375f, 0.26757812f * bH)
                    position == 58 -> Vector2(bW * 0.4609375f, 0.33398438f * bH)
                    position == 59 -> Vector2(bW * 0.4609375f, bH * 0.3984375f)
                    else -> Vector2(0f, 0f)
                }
            }
        }
    }

    /**
     * Returns four points in this colour's corner area, each scaled by the board size, ordered
     * left, top, right, bottom around a diamond. The corners are Green top-left, Red top-right,
     * Blue bottom-right and Yellow bottom-left.
     */
    fun getBoardOrigins(bW: Float, bH: Float): Array<Vector2> {
        return when (this) {
            Green -> arrayOf(
                Vector2(bW * 0.1171875f, bH * 0.7988281f),
                Vector2(bW * 0.20507812f, bH * 0.8847656f),
                Vector2(bW * 0.29589844f, bH * 0.7988281f),
                Vector2(bW * 0.20507812f, bH * 0.7050781f)
            )
            Red -> arrayOf(
                Vector2(bW * 0.69921875f, bH * 0.796875f),
                Vector2(bW * 0.7910156f, bH * 0.8886719f),
                Vector2(bW * 0.890625f, bH * 0.796875f),
                Vector2(bW * 0.7910156f, bH * 0.69921875f)
            )
            Blue -> arrayOf(
                Vector2(bW * 0.7080078f, bH * 0.20703125f),
                Vector2(bW * 0.796875f, bH * 0.29296875f),
                Vector2(bW * 0.88671875f, bH * 0.20703125f),
                Vector2(bW * 0.796875f, bH * 0.11328125f)
            )
            Yellow -> arrayOf(
                Vector2(bW * 0.1171875f, bH * 0.20703125f),
                Vector2(bW * 0.20703125f, bH * 0.296875f),
                Vector2(bW * 0.29882812f, bH * 0.20703125f),
                Vector2(bW * 0.20703125f, bH * 0.111328125f)
            )
        }
    }

    /**
     * Left-side colours (Green, Yellow) sit at x 0.02 and right-side ones at 0.9. Top-row colours
     * sit at y 0.61 and bottom-row ones at 0.3, matching the corners used in getBoardOrigins.
     */
    fun getPlayerOrigins(bW: Float, bH: Float): Vector2 {
        return when (this) {
            Green -> Vector2(bW * 0.02f, bH * 0.61f)
            Red -> Vector2(bW * 0.9f, bH * 0.61f)
            Blue -> Vector2(bW * 0.9f, bH * 0.3f)
            Yellow -> Vector2(bW * 0.02f, bH * 0.3f)
        }
    }

    /**
     * Sits slightly left of and below the matching getPlayerOrigins point for each colour, for
     * example Green at 0.015 and 0.6 against 0.02 and 0.61.
     */
    fun getChatBubbleOrigin(bW: Float, bH: Float): Vector2 {
        return when (this) {
            Green -> Vector2(bW * 0.015f, bH * 0.6f)
            Red -> Vector2(bW * 0.885f, bH * 0.6f)
            Blue -> Vector2(bW * 0.885f, bH * 0.3f)
            Yellow -> Vector2(bW * 0.015f, bH * 0.3f)
        }
    }

    /**
     * These points form a square around the board centre: 0.3027 for the left and bottom colours
     * and 0.6104 for the right and top ones.
     */
    fun getAvatarOrigin(bW: Float, bH: Float): Vector2 {
        return when (this) {
            Green -> Vector2(bW * 0.3027f, bH * 0.6104f)
            Red -> Vector2(bW * 0.6104f, bH * 0.6104f)
            Blue -> Vector2(bW * 0.6104f, bH * 0.3027f)
            Yellow -> Vector2(bW * 0.3027f, bH * 0.3027f)
        }
    }

    /**
     * The flags sit in the same corners as getBoardOrigins, just below each diamond of points.
     */
    fun getFlagOrigin(bW: Float, bH: Float): Vector2 {
        return when (this) {
            Green -> Vector2(bW * 0.1611f, bH * 0.7471f)
            Red -> Vector2(bW * 0.752f, bH * 0.7471f)
            Blue -> Vector2(bW * 0.752f, bH * 0.1514f)
            Yellow -> Vector2(bW * 0.1611f, bH * 0.1514f)
        }
    }

    /**
     * The choice depends on the side of the board: colours on the left (Green, Yellow) use the
     * right-pointing texture and colours on the right use the left-pointing one.
     */
    val chatBubbleTexture: String get() {
        return when (this) {
            Green -> "chatBubbleRight"
            Red -> "chatBubbleLeft"
            Blue -> "chatBubbleLeft"
            Yellow -> "chatBubbleRight"
        }
    }

    /**
     * Unlike the other origin methods, this takes no board size and returns raw fractions, so the
     * caller has to scale them.
     */
    val playerLifeOrigin: Vector2 get() {
        return when (this) {
            Green -> Vector2(0.195f, 0.615f)
            Red -> Vector2(0.795f, 0.615f)
            Blue -> Vector2(0.795f, 0.36f)
            Yellow -> Vector2(0.195f, 0.36f)
        }
    }

    /**
     * Plain equality check against the given colour.
     */
    fun is_(type: CoinType): Boolean {
        return type == this
    }

    /**
     * Returns the declared name, for example "Green". appendix and the image keys depend on this
     * text.
     */
    override fun toString(): String {
        return name
    }

    companion object {

        /**
         * Linear search over all four values. Any number other than 0 to 3 returns null rather
         * than throwing.
         */
        fun of(value: Int): CoinType? {
            CoinType.values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }

        /**
         * Maps a seat index to a colour. A two-player game skips Red so the two players sit at
         * Green and Blue, the pair defaultType seats. Otherwise the index is read as a value, so
         * with four players index 2 is Blue.
         */
        fun deviceColor(totalPlayers: Int, index: Int): CoinType {
            // Index 0 gets Green and every other index, including out-of-range ones, gets Blue.
            if (totalPlayers == 2) {
                return if (index != 0) Blue else Green
            }
            // Falls back to Green when the index matches no value, so index 7 in a four-player
            // game gives Green.
            return of(index) ?: Green
        }
    }
}
