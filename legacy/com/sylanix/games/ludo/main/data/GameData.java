/*
 * Holds the settings and player state of one Ludo match and converts them to smaller forms. Four
 * PlayerData objects carry each colour's name, type, status and coin positions, while the flat
 * fields hold board, sound, dice and rule options. reset restores the defaults and swaps in fresh
 * player objects. getBluetoothData packs the turn, rules and players into a GameDataBT with enums
 * as int codes, and setBluetoothData decodes one back into the existing player objects.
 * getDuplicateData copies only names, types and statuses into a ShorterGameData.
 */
package com.sylanix.games.ludo.main.data;

import android.util.Log;

import com.sylanix.apps.ludoorg.data.Theme;

import java.io.Serializable;

public class GameData implements Serializable {
    /**
     * With the default theme, getBoardBgTextureName maps each constant to its own texture name.
     */
    public enum BoardType {
        WOOD(0), PAPER(1), WHITE(2);

        private final int value;

        BoardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The int codes 0–3 are what getBluetoothData sends and setBluetoothData decodes, so both ends
     * must use the same numbers.
     */
    public enum CoinType {
        YELLOW(0), GREEN(1), RED(2), BLUE(3);

        private final int value;

        CoinType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Rotates the codes so GREEN, RED, BLUE and YELLOW become 0, 1, 2 and 3. YELLOW (0) maps
         * to 3, and RED (2) maps to 1; getCoinTypeForIndex does the reverse mapping.
         */
        public int normalised(){
            if(this.value == 0){
                return 3;
            }else{
                return value-1;
            }
        }
    }

    /**
     * Codes 0–2 are decoded by getPlayerType; PlayerData's isPlaying and isAvailable treat NONE as
     * not taking part.
     */
    public enum PlayerType {
        PLAYER(0), SYSTEM(1), NONE(2);

        private final int value;

        PlayerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0–3 are decoded by getPlayerStatus; WON and NOT_PLAYING both make PlayerData.isPlaying
     * false.
     */
    public enum PlayerStatus {
        SELF(0), OPPONENT(1), WON(2), NOT_PLAYING(3);

        private final int value;

        PlayerStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Starts at GREEN, both here and in reset.
     */
    public CoinType whoIsTurnNow = CoinType.GREEN;

    public BoardType boardType = BoardType.WOOD;
    public boolean isSoundEnabled = true, isFlingEffectEnabled = true, isFasterDice = false,
            isRealDice = false, isMultiColorDice = true, areStarCellsEnabled = true;
    public int magicDiceNo = 6;
    /**
     * These rule flags, together with magicDiceNo and areStarCellsEnabled, are the settings copied
     * into GameDataBT; the display and sound options above are not.
     */
    public boolean canPlayerThrowAgainAfterMagicNo = true, askPlayerForCuttingOpponentsCoin = false, magicNo3Times = true,
            canCoinsGoBackwards = false, areBarriersBeingAllowed = false, canEnterHouseWithoutCutting = true;
    /**
     * reset restores it to 1, and setBluetoothData forces it to 1 rather than copying it.
     */
    public short androidStrageyLevel = 1;
    public boolean autoCoinSelectionEnabled = true;
    /**
     * No constructor or reset assigns it, so it must be set before getBoardBgTextureName reads it.
     */
    public Theme theme;
    public float coinMovingSpeed = 0.1f;

    /**
     * Both constructors make these non-null. setBluetoothData updates them in place, while reset
     * replaces them.
     */
    public PlayerData yellowPlayerData, redPlayerData, greenPlayerData, bluePlayerData;

    public enum Emoji {

    	THINK(0),COOL(1),CRY(2),FURY(3),QUITE(4),ANGRY(5),LAUGH(6),SAD(7),
    	    HAPPY(8),COIN(9),BOMB(10),PUNCH(11),CROSS_FINGERS(12),VICTORY(13),
    	    THUMBS_UP(14),HAND_SHAKE(15),CLAPS(16),BYE_BYE(17);

        private final int value;

        Emoji(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Left unchanged by reset and by the Bluetooth methods.
     */
    public boolean emojiFilesExist;

    /**
     * Runs reset, so the fields end with reset's values, which differ from some initializers:
     * areStarCellsEnabled starts true but ends false.
     */
    public GameData() {
        reset();
    }

    /**
     * Does not call reset, so settings keep their field initializers (areStarCellsEnabled stays
     * true). Each named PlayerData still starts as NONE and NOT_PLAYING with all coins at 0.
     */
    public GameData(String bluePlayerName, String greenPlayerName,
                    String redPlayerName, String yellowPlayerName) {
        yellowPlayerData = new PlayerData(yellowPlayerName, CoinType.YELLOW);
        redPlayerData = new PlayerData(redPlayerName, CoinType.RED);
        greenPlayerData = new PlayerData(greenPlayerName, CoinType.GREEN);
        bluePlayerData = new PlayerData(bluePlayerName, CoinType.BLUE);
    }

    /**
     * Logs all sixteen positions at debug level in green, red, blue, yellow order, e.g. "G[0, 0,
     * 0, 0] R[...". Every player object must be non-null.
     */
    public void printCoinPositions() {
        String text;
        text = "G[" + greenPlayerData.positions[0] + ", "
                + greenPlayerData.positions[1] + ", "
                + greenPlayerData.positions[2] + ", "
                + greenPlayerData.positions[3] + "] ";
        text = text + "R[" + redPlayerData.positions[0] + ", "
                + redPlayerData.positions[1] + ", "
                + redPlayerData.positions[2] + ", "
                + redPlayerData.positions[3] + "] ";
        text = text + "B[" + bluePlayerData.positions[0] + ", "
                + bluePlayerData.positions[1] + ", "
                + bluePlayerData.positions[2] + ", "
                + bluePlayerData.positions[3] + "] ";
        text = text + "Y[" + yellowPlayerData.positions[0] + ", "
                + yellowPlayerData.positions[1] + ", "
                + yellowPlayerData.positions[2] + ", "
                + yellowPlayerData.positions[3] + "] ";
        Log.d("WHILOGS", text);
    }

    /**
     * Replaces the four player objects rather than clearing them, so code still holding an old
     * PlayerData stops seeing this game's players. theme and emojiFilesExist are left as they are.
     */
    public void reset() {
        whoIsTurnNow = CoinType.GREEN;

        boardType = BoardType.WOOD;

        isSoundEnabled = true;
        isFlingEffectEnabled = true;
        isRealDice = false;
        isFasterDice = false;
        isMultiColorDice = true;
        areStarCellsEnabled = false;
        magicDiceNo = 6;
        canPlayerThrowAgainAfterMagicNo = true;
        askPlayerForCuttingOpponentsCoin = false;
        magicNo3Times = true;
        canCoinsGoBackwards = false;
        areBarriersBeingAllowed = false;
        canEnterHouseWithoutCutting = true;
        autoCoinSelectionEnabled = true;
        androidStrageyLevel = 1;

        yellowPlayerData = new PlayerData("", CoinType.YELLOW);
        redPlayerData = new PlayerData("", CoinType.RED);
        greenPlayerData = new PlayerData("", CoinType.GREEN);
        bluePlayerData = new PlayerData("", CoinType.BLUE);

        coinMovingSpeed = 0.1f;
    }

    /**
     * With the default theme the board type picks the texture, so PAPER gives "bg_paper"; any
     * other theme gets "bg_wood" whatever boardType is.
     */
    public String getBoardBgTextureName() {
        if (theme.isDefault()) {
            switch (boardType) {
                case WOOD:
                    return "bg_wood";
                case PAPER:
                    return "bg_paper";
                case WHITE:
                    return "bg_white";
            }
            return "bg_paper";
        } else {
            return "bg_wood";
        }
    }

    /**
     * Copies only each player's name, status and type references; coin positions and every setting
     * are left out.
     */
    public ShorterGameData getDuplicateData() {
        ShorterGameData duplicateData = new ShorterGameData();
        duplicateData.bluePlayerName = bluePlayerData.name;
        duplicateData.bluePlayerStatus = bluePlayerData.status;
        duplicateData.bluePlayerType = bluePlayerData.type;
        duplicateData.greenPlayerName = greenPlayerData.name;
        duplicateData.greenPlayerStatus = greenPlayerData.status;
        duplicateData.greenPlayerType = greenPlayerData.type;
        duplicateData.redPlayerName = redPlayerData.name;
        duplicateData.redPlayerStatus = redPlayerData.status;
        duplicateData.redPlayerType = redPlayerData.type;
        duplicateData.yellowPlayerName = yellowPlayerData.name;
        duplicateData.yellowPlayerStatus = yellowPlayerData.status;
        duplicateData.yellowPlayerType = yellowPlayerData.type;
        return duplicateData;
    }

    /**
     * Counts only players whose isPlaying holds, so empty seats, non-participants and winners are
     * excluded, giving 0 to 4.
     */
    public int getTotalPlayersPlayingTheMatch() {
        int total = 0;
        if (bluePlayerData.isPlaying())
            total++;
        if (greenPlayerData.isPlaying())
            total++;
        if (redPlayerData.isPlaying())
            total++;
        if (yellowPlayerData.isPlaying())
            total++;
        return total;
    }

    /**
     * Carries the turn, the rule flags and each player's name, type and status as int codes.
     * Board, sound, dice display, strategy level, theme and coin positions are not copied.
     */
    public GameDataBT getBluetoothData() {
        GameDataBT bt = new GameDataBT();
        bt.whoIsTurnNow = whoIsTurnNow.getValue();
        bt.areStarCellsEnabled = areStarCellsEnabled;
        bt.magicDiceNo = magicDiceNo;
        bt.canPlayerThrowAgainAfterMagicNo = canPlayerThrowAgainAfterMagicNo;
        bt.askPlayerForCuttingOpponentsCoin = askPlayerForCuttingOpponentsCoin;
        bt.magicNo3Times = magicNo3Times;
        bt.canCoinsGoBackwards = canCoinsGoBackwards;
        bt.areBarriersBeingAllowed = areBarriersBeingAllowed;
        bt.canEnterHouseWithoutCutting = canEnterHouseWithoutCutting;

        bt.greenPlayerName = greenPlayerData.name;
        bt.greenPlayerType = greenPlayerData.type.getValue();
        bt.greenPlayerStatus = greenPlayerData.status.getValue();

        bt.redPlayerName = redPlayerData.name;
        bt.redPlayerType = redPlayerData.type.getValue();
        bt.redPlayerStatus = redPlayerData.status.getValue();

        bt.bluePlayerName = bluePlayerData.name;
        bt.bluePlayerType = bluePlayerData.type.getValue();
        bt.bluePlayerStatus = bluePlayerData.status.getValue();

        bt.yellowPlayerName = yellowPlayerData.name;
        bt.yellowPlayerType = yellowPlayerData.type.getValue();
        bt.yellowPlayerStatus = yellowPlayerData.status.getValue();
        return bt;
    }

    public void setBluetoothData(GameDataBT bt) {
        // Any code outside 0–3 leaves whoIsTurnNow unchanged.
        switch (bt.whoIsTurnNow) {
            case 0:
                whoIsTurnNow = CoinType.YELLOW;
                break;
            case 1:
                whoIsTurnNow = CoinType.GREEN;
                break;
            case 2:
                whoIsTurnNow = CoinType.RED;
                break;
            case 3:
                whoIsTurnNow = CoinType.BLUE;
                break;
        }
        areStarCellsEnabled = bt.areStarCellsEnabled;
        magicDiceNo = bt.magicDiceNo;
        canPlayerThrowAgainAfterMagicNo = bt.canPlayerThrowAgainAfterMagicNo;
        askPlayerForCuttingOpponentsCoin = bt.askPlayerForCuttingOpponentsCoin;
        magicNo3Times = bt.magicNo3Times;
        canCoinsGoBackwards = bt.canCoinsGoBackwards;
        areBarriersBeingAllowed = bt.areBarriersBeingAllowed;
        canEnterHouseWithoutCutting = bt.canEnterHouseWithoutCutting;
        // These options are not in GameDataBT, so they are set to fixed values here instead of
        // copied.
        androidStrageyLevel = 1;
        autoCoinSelectionEnabled = true;
        isRealDice = false;

        // Updates the existing player objects and moves every coin back to 0. A type or status
        // code out of range becomes NONE or NOT_PLAYING.
        yellowPlayerData.name = bt.yellowPlayerName;
        yellowPlayerData.type = getPlayerType(bt.yellowPlayerType);
        yellowPlayerData.status = getPlayerStatus(bt.yellowPlayerStatus);
        yellowPlayerData.resetCoinIndices();
        bluePlayerData.name = bt.bluePlayerName;
        bluePlayerData.type = getPlayerType(bt.bluePlayerType);
        bluePlayerData.status = getPlayerStatus(bt.bluePlayerStatus);
        bluePlayerData.resetCoinIndices();
        redPlayerData.name = bt.redPlayerName;
        redPlayerData.type = getPlayerType(bt.redPlayerType);
        redPlayerData.status = getPlayerStatus(bt.redPlayerStatus);
        redPlayerData.resetCoinIndices();
        greenPlayerData.name = bt.greenPlayerName;
        greenPlayerData.type = getPlayerType(bt.greenPlayerType);
        greenPlayerData.status = getPlayerStatus(bt.greenPlayerStatus);
        greenPlayerData.resetCoinIndices();
    }

    /**
     * Inverse of PlayerStatus.getValue; an unknown code falls back to NOT_PLAYING, which keeps
     * that player out of isPlaying.
     */
    private PlayerStatus getPlayerStatus(int i) {
        switch (i) {
            case 0:
                return PlayerStatus.SELF;
            case 1:
                return PlayerStatus.OPPONENT;
            case 2:
                return PlayerStatus.WON;
            case 3:
                return PlayerStatus.NOT_PLAYING;
        }
        return PlayerStatus.NOT_PLAYING;
    }

    /**
     * Inverse of PlayerType.getValue; an unknown code falls back to NONE.
     */
    private PlayerType getPlayerType(int i) {
        switch (i) {
            case 0:
                return PlayerType.PLAYER;
            case 1:
                return PlayerType.SYSTEM;
            case 2:
                return PlayerType.NONE;
        }
        return PlayerType.NONE;
    }

    /**
     * Reverse of CoinType.normalised: 0 gives GREEN, 1 gives RED, 2 gives BLUE, and every other
     * int, negatives included, gives YELLOW.
     */
    public CoinType getCoinTypeForIndex(int index) {
        switch (index) {
            case 0:
                return CoinType.GREEN;
            case 1:
                return CoinType.RED;
            case 2:
                return CoinType.BLUE;
        }
        return CoinType.YELLOW;
    }
}
