/*
 * Carries a match setup between devices as one "~"-joined string: whose turn it is, each of the
 * four seats' name, type, status and avatar, and the rule flags. On the sending side, prepare
 * copies the current GameData and the global BoardData rules into the fields, and serialize turns
 * them into text. On the receiving side, deserialize parses that text back, and set writes the
 * fields into the local BoardData and GameData, resetting every seat's coins. The field order in
 * serialize and the indices read in deserialize must stay in step. The class also implements
 * java.io.Serializable, so it can be passed as a whole object.
 */
package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.PlayerStatus
import com.sylanix.apps.ludoorg.PlayerType
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.escapeField
import com.sylanix.apps.ludoorg.getAvatarURL
import com.sylanix.apps.ludoorg.unescapeField
import java.io.Serializable

/**
 * The defaults describe an empty table: no player and NotPlaying in every seat, turn on green,
 * dice number 6, star cells and barriers off, and house entry without cutting on.
 */
data class NetworkMatchData (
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
    var canEnterHouseWithoutCutting: Boolean = true
): Serializable {
    /**
     * Joins 21 fields with 20 "~" separators, which matches the minimum size deserialize checks.
     * Turn, types and statuses go out as their numeric codes, and flags go out as "true" or
     * "false". Only names and URLs pass through escapeField, because only they can hold free text.
     * A default instance still yields 21 fields, with the name and URL slots empty.
     */
    fun serialize(): String {
        return whosTurn.value.toString() + "~" +
            greenPlayerName.escapeField() + "~" + greenPlayerType.type + "~" + greenPlayerStatus.status + "~" + greenPlayerAvatarURL.escapeField() + "~" +
            redPlayerName.escapeField() + "~" + redPlayerType.type + "~" + redPlayerStatus.status + "~" + redPlayerAvatarURL.escapeField() + "~" +
            bluePlayerName.escapeField() + "~" + bluePlayerType.type + "~" + bluePlayerStatus.status + "~" + bluePlayerAvatarURL.escapeField() + "~" +
            yellowPlayerName.escapeField() + "~" + yellowPlayerType.type + "~" + yellowPlayerStatus.status + "~" + yellowPlayerAvatarURL.escapeField() + "~" +
            magicDiceNo.toString() + "~" + starCellsEnabled.toString() + "~" + areBarriersBeingAllowed.toString() + "~" +
            canEnterHouseWithoutCutting.toString()
    }

    companion object {
        fun deserialize(value: String): NetworkMatchData? {
            // Fields are "~"-separated in a fixed order: 0 turn, then name, type, status and
            // avatar for green (1-4), red (5-8), blue (9-12) and yellow (13-16), then dice number
            // 17, star cells 18, barriers 19 and house entry 20. Names and URLs are escaped, so a
            // "~" in them does not shift the later fields.
            val d = value.split("~").toTypedArray()
            // Text with more than 21 fields is accepted and the extra fields are ignored. Fewer
            // fields cannot fill every slot, so the result is null.
            if (d.size < 21) return null
            // A code that is not an integer gives null here instead of throwing. The check before
            // the constructor turns any such null into a null result.
            val ct: CoinType? = d[0].toIntOrNull()?.let { CoinType.of(it) }
            val pt1: PlayerType? = d[2].toIntOrNull()?.let { PlayerType.of(it) }
            val pt2: PlayerType? = d[6].toIntOrNull()?.let { PlayerType.of(it) }
            val pt3: PlayerType? = d[10].toIntOrNull()?.let { PlayerType.of(it) }
            val pt4: PlayerType? = d[14].toIntOrNull()?.let { PlayerType.of(it) }
            val ps1: PlayerStatus? = d[3].toIntOrNull()?.let { PlayerStatus.of(it) }
            val ps2: PlayerStatus? = d[7].toIntOrNull()?.let { PlayerStatus.of(it) }
            val ps3: PlayerStatus? = d[11].toIntOrNull()?.let { PlayerStatus.of(it) }
            val ps4: PlayerStatus? = d[15].toIntOrNull()?.let { PlayerStatus.of(it) }
            // A dice number that is not an integer rejects the whole message. Any integer is
            // accepted without a range check and is later copied into BoardData by set.
            val diceNo: Int = d[17].toIntOrNull() ?: return null
            // The last three fields are not validated: toBoolean returns true only for "true",
            // ignoring case, so any other text becomes false instead of failing.
            if (ct != null && pt1 != null && ps1 != null && pt2 != null && ps2 != null && pt3 != null && ps3 != null && pt4 != null && ps4 != null
            ) return NetworkMatchData(
                ct,
                d[1].unescapeField(), pt1, ps1, d[4].unescapeField(),
                d[5].unescapeField(), pt2, ps2, d[8].unescapeField(),
                d[9].unescapeField(), pt3, ps3, d[12].unescapeField(),
                d[13].unescapeField(), pt4, ps4, d[16].unescapeField(),
                diceNo,
                d[18].toBoolean(),
                d[19].toBoolean(),
                d[20].toBoolean()
            )
            return null
        }
    }

    /**
     * Overwrites a seat's identity and calls resetCoins. Applying a match therefore starts that
     * seat's pieces fresh, whatever state they were in before.
     */
    private fun preparePlayerData(
        playerData: PlayerData,
        name: String,
        type: PlayerType,
        status: PlayerStatus,
        avatarURL: String
    ) {
        playerData.name = name
        playerData.status = status
        playerData.type = type
        playerData.avatarURL = avatarURL
        playerData.resetCoins()
    }

    /**
     * Writes the rules into the shared BoardData first, so every reader of BoardData sees them,
     * not just this gameData. It then sets the turn, then the seats in the order green, red, blue,
     * yellow.
     */
    fun set(gameData: GameData) {
        BoardData.magicDiceNo = magicDiceNo
        BoardData.starCellsEnabled = starCellsEnabled
        BoardData.areBarriersBeingAllowed = areBarriersBeingAllowed
        BoardData.canEnterHouseWithoutCutting = canEnterHouseWithoutCutting

        gameData.whoIsTurn = whosTurn

        preparePlayerData(
            gameData.get(CoinType.Green),
            greenPlayerName,
            greenPlayerType,
            greenPlayerStatus,
            greenPlayerAvatarURL
        )
        preparePlayerData(
            gameData.get(CoinType.Red),
            redPlayerName,
            redPlayerType,
            redPlayerStatus,
            redPlayerAvatarURL
        )
        preparePlayerData(
            gameData.get(CoinType.Blue),
            bluePlayerName,
            bluePlayerType,
            bluePlayerStatus,
            bluePlayerAvatarURL
        )
        preparePlayerData(
            gameData.get(CoinType.Yellow),
            yellowPlayerName,
            yellowPlayerType,
            yellowPlayerStatus,
            yellowPlayerAvatarURL
        )
    }

    /**
     * The inverse of set. Each !! throws if a seat, or its type or status, is null, so all four
     * seats of gameData must be filled before this is called. Coin positions are not captured,
     * because set resets them on the receiving side.
     */
    fun prepare(gameData: GameData) {
        magicDiceNo = BoardData.magicDiceNo
        starCellsEnabled = BoardData.starCellsEnabled
        areBarriersBeingAllowed = BoardData.areBarriersBeingAllowed
        canEnterHouseWithoutCutting = BoardData.canEnterHouseWithoutCutting

        whosTurn = gameData.whoIsTurn

        var data: PlayerData = gameData.get(CoinType.Green)!!
        greenPlayerName = data.name.toString()
        greenPlayerType = data.type!!
        greenPlayerStatus = data.status!!
        greenPlayerAvatarURL = getAvatarURL(data)

        data = gameData.get(CoinType.Red)!!
        redPlayerName = data.name.toString()
        redPlayerType = data.type!!
        redPlayerStatus = data.status!!
        redPlayerAvatarURL = data.avatarURL.toString()

        data = gameData.get(CoinType.Blue)!!
        bluePlayerName = data.name.toString()
        bluePlayerType = data.type!!
        bluePlayerStatus = data.status!!
        bluePlayerAvatarURL = data.avatarURL.toString()

        data = gameData.get(CoinType.Yellow)!!
        yellowPlayerName = data.name.toString()
        yellowPlayerType = data.type!!
        yellowPlayerStatus = data.status!!
        yellowPlayerAvatarURL = data.avatarURL.toString()
    }

    /**
     * Debug text with one line per seat in G, R, B, Y order. Each line lists status before type,
     * unlike the serialize order. The turn and rule flags are left out.
     */
    override fun toString(): String {
        return "G [$greenPlayerName, $greenPlayerStatus, $greenPlayerType, $greenPlayerAvatarURL]\n"+
                "R [$redPlayerName, $redPlayerStatus, $redPlayerType, $redPlayerAvatarURL]\n"+
                "B [$bluePlayerName, $bluePlayerStatus, $bluePlayerType, $bluePlayerAvatarURL]\n"+
                "Y [$yellowPlayerName, $yellowPlayerStatus, $yellowPlayerType, $yellowPlayerAvatarURL]"
    }
}
