/*
 * Packs one match's settings (whose turn, four colour seats each with a name, player type, status
 * and avatar URL, a magic dice number and three rule flags) into a single '~'-separated string and
 * rebuilds them from it. serialize writes 21 fields in a fixed order, and deserialize reads them
 * back by the same positions, so the two must change together. Names and URLs pass through
 * escapeField and unescapeField, while enums travel as numeric codes.
 */
package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.PlayerStatus
import com.sylanix.apps.ludoorg.PlayerType
import com.sylanix.apps.ludoorg.escapeField
import com.sylanix.apps.ludoorg.unescapeField
import com.sylanix.apps.ludoorg.game.data.CoinType
import java.io.Serializable

/**
 * Constructor parameter order matches the positional arguments in deserialize, so a new field must
 * go in at the same index in the constructor, serialize and deserialize.
 */
data class BluetoothMatchData(
    var whosTurn: CoinType = CoinType.Green,
    var greenPlayerName: String = "",
    var greenPlayerType: PlayerType = PlayerType.None,
    var greenPlayerStatus: PlayerStatus = PlayerStatus.NotPlaying,
    var greenPlayerAvatarURL: String = "",
    var redPlayerName: String = "",
    var redPlayerType: PlayerType = PlayerType.None,
    var redPlayerStatus: PlayerStatus = PlayerStatus.NotPlaying,
    var redPlayerAvatarURL: String = "",
    var bluePlayerName: String = "",
    var bluePlayerType: PlayerType = PlayerType.None,
    var bluePlayerStatus: PlayerStatus = PlayerStatus.NotPlaying,
    var bluePlayerAvatarURL: String = "",
    var yellowPlayerName: String = "",
    var yellowPlayerType: PlayerType = PlayerType.None,
    var yellowPlayerStatus: PlayerStatus = PlayerStatus.NotPlaying,
    var yellowPlayerAvatarURL: String = "",
    var magicDiceNo: Int = 6,
    var starCellsEnabled: Boolean = false,
    var areBarriersBeingAllowed: Boolean = false,
    var canEnterHouseWithoutCutting: Boolean = true,
) : Serializable {

    companion object {

        // Parses the '~'-separated form produced by serialize()
        fun deserialize(value: String): BluetoothMatchData {
            // Split on '~' keeps empty parts, so blank names or avatar URLs come back as "". Names
            // and URLs are escaped, so a '~' in them does not shift the later fields. Fewer than
            // 21 parts throws IndexOutOfBoundsException.
            val ss = value.split("~")
            // Arguments are positional, so ss[k] feeds the k-th parameter. An unknown enum code
            // makes of() return null and the !! throws, a non-numeric part throws
            // NumberFormatException, and toBoolean gives false for anything other than "true".
            return BluetoothMatchData(
                CoinType.of(ss[0].toInt())!!,

                ss[1].unescapeField(),
                PlayerType.of(ss[2].toInt())!!,
                PlayerStatus.of(ss[3].toInt())!!,
                ss[4].unescapeField(),

                ss[5].unescapeField(),
                PlayerType.of(ss[6].toInt())!!,
                PlayerStatus.of(ss[7].toInt())!!,
                ss[8].unescapeField(),

                ss[9].unescapeField(),
                PlayerType.of(ss[10].toInt())!!,
                PlayerStatus.of(ss[11].toInt())!!,
                ss[12].unescapeField(),

                ss[13].unescapeField(),
                PlayerType.of(ss[14].toInt())!!,
                PlayerStatus.of(ss[15].toInt())!!,
                ss[16].unescapeField(),

                ss[17].toInt(),
                ss[18].toBoolean(),
                ss[19].toBoolean(),
                ss[20].toBoolean(),
            )
        }
    }

    /**
     * The final field has no trailing '~', so the 20 separators split into exactly 21 parts. Ints
     * are written in decimal and Booleans as "true" or "false", the forms deserialize parses back.
     */
    fun serialize() =
        "${whosTurn.value}~" +
                "${greenPlayerName.escapeField()}~${greenPlayerType.type}~${greenPlayerStatus.status}~${greenPlayerAvatarURL.escapeField()}~" +
                "${redPlayerName.escapeField()}~${redPlayerType.type}~${redPlayerStatus.status}~${redPlayerAvatarURL.escapeField()}~" +
                "${bluePlayerName.escapeField()}~${bluePlayerType.type}~${bluePlayerStatus.status}~${bluePlayerAvatarURL.escapeField()}~" +
                "${yellowPlayerName.escapeField()}~${yellowPlayerType.type}~${yellowPlayerStatus.status}~${yellowPlayerAvatarURL.escapeField()}~" +
                "$magicDiceNo~$starCellsEnabled~$areBarriersBeingAllowed~$canEnterHouseWithoutCutting"


    override fun toString(): String {
        // Only the four seats are shown, with raw unescaped values and status before type, so this
        // text cannot be fed to deserialize.
        return "G [$greenPlayerName, $greenPlayerStatus, $greenPlayerType, $greenPlayerAvatarURL]\n" +
                "R [$redPlayerName, $redPlayerStatus, $redPlayerType, $redPlayerAvatarURL]\n" +
                "B [$bluePlayerName, $bluePlayerStatus, $bluePlayerType, $bluePlayerAvatarURL]\n" +
                "Y [$yellowPlayerName, $yellowPlayerStatus, $yellowPlayerType, $yellowPlayerAvatarURL]"
    }
}
