/*
 * Holds one colour's seat (name, id, avatar, controller type and match status) and the positions
 * of its four coins. Each position counts along that colour's own path from 0 (base) to 59 (home).
 * Status checks combine type and status. Movement methods list the coins legal for a roll and
 * advance one. The capture methods convert cell numbers between two colours' numberings, using the
 * offset pair from getOverlappingDifferencePositions, to find coins on an opponent's cell and send
 * them back to 0.
 */
package com.sylanix.games.ludo.main.data;

import com.sylanix.games.ludo.main.data.GameData.CoinType;
import com.sylanix.games.ludo.main.data.GameData.PlayerStatus;
import com.sylanix.games.ludo.main.data.GameData.PlayerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayerData implements Serializable{
    public String name, id = "", avatarURI = "";
    /**
     * Fixed per object; it selects the offset pair in getOverlappingDifferencePositions.
     */
    public final CoinType coinType;
    public PlayerType type;
    public PlayerStatus status;
    /**
     * 0 = In base, 59 = reached home.
     */
    public final int[] positions = new int[]{0,0,0,0};
    public boolean isIOS = false;

    /**
     * Calls reset, so a new player is NONE and NOT_PLAYING with every coin at 0, whatever name is
     * given.
     */
    public PlayerData(String name, CoinType coinType) {
        this.name = name;
        this.coinType = coinType;
        reset();
    }

    /**
     * Clears the name and seat but keeps coin positions, whereas reset keeps the name and zeroes
     * the positions.
     */
    public void mute(){
        this.name = "";
        this.type = PlayerType.NONE;
        this.status = PlayerStatus.NOT_PLAYING;
    }

    public void reset(){
        this.type = PlayerType.NONE;
        this.status = PlayerStatus.NOT_PLAYING;
        resetCoinIndices();
    }

    public void resetCoinIndices(){
        this.positions[0] = 0;
        this.positions[1] = 0;
        this.positions[2] = 0;
        this.positions[3] = 0;
    }

    /**
     * A winner counts as no longer playing here, while isAvailable still treats it as present.
     */
    public boolean isPlaying(){
        return this.type != PlayerType.NONE
                && this.status != PlayerStatus.NOT_PLAYING
                && this.status != PlayerStatus.WON;
    }

    /**
     * True for any winner, even one whose type is NONE, and for every active seat.
     */
    public boolean wasPlaying(){
        return (this.type != PlayerType.NONE
                && this.status != PlayerStatus.NOT_PLAYING)
                || this.status == PlayerStatus.WON;
    }

    public boolean isAvailable(){
        return this.type != PlayerType.NONE
                && this.status != PlayerStatus.NOT_PLAYING;
    }

    /**
     * Adds up the four positions. A total of 0 means all coins are at 0, and 236 = 4 × 59 means
     * all are at 59; anything between returns true.
     */
    public boolean havingCoinsOnBoard(){
        int sum = this.positions[0] + this.positions[1]
                + this.positions[2] + this.positions[3];
        return sum > 0 && sum < 236;
    }

    public boolean hasWon(){
        return this.status == PlayerStatus.WON;
    }

    public boolean isPlayerSelf(){
        return this.type == PlayerType.PLAYER
                && this.status == PlayerStatus.SELF;
    }

    /**
     * A human seat that has won still counts as an opponent.
     */
    public boolean isPlayerOpponent(){
        return this.type == PlayerType.PLAYER
                && (this.status == PlayerStatus.OPPONENT
                    || this.status == PlayerStatus.WON);
    }

    public boolean isPlayerTypePlayer(){
        return this.type == PlayerType.PLAYER;
    }

    /**
     * name must be non-null. A name over 12 characters is cut, so a 15-character name becomes its
     * first 11 characters plus "..", 13 in all.
     */
    public void setData(String id, String name, PlayerType type,
                        PlayerStatus status, String avatarURI) {
        this.id = id;
        if (name.length() > 12) {
            this.name = name.substring(0, 11) + "..";
        } else {
            this.name = name;
        }
        this.type = type;
        this.status = status;
        this.avatarURI = avatarURI;
    }

    /**
     * On a 6, base coins qualify too; otherwise only coins already past 0. Either way the coin
     * must not pass 59: a coin at 55 qualifies with 4 (reaching 59) but not with 5. Indices come
     * in ascending order.
     */
    public List<Integer> getMovableCoinIndices(boolean isDiceNo6, int diceResult){
        List<Integer> movableCoinIndices = new ArrayList<>();

        for(int i=0; i<positions.length; i++){
            if(isDiceNo6){
                if(positions[i] + diceResult <= 59){
                    movableCoinIndices.add(i);
                }
            }else {
                if(positions[i] > 0 &&
                        positions[i] + diceResult <= 59) {
                    movableCoinIndices.add(i);
                }
            }
        }

        return movableCoinIndices;
    }

    /**
     * Same coins and order as getMovableCoinIndices, given as positions, which is the form
     * moveCoin searches for.
     */
    public int[] getMovableCoinPositions(boolean isDiceNo6, int diceResult) {
        List<Integer> indices =
                getMovableCoinIndices(isDiceNo6, diceResult);
        int[] coinPositions = new int[indices.size()];
        for(int i=0; i<indices.size(); i++){
            coinPositions[i] = positions[indices.get(i)];
        }

        return coinPositions;
    }

    /**
     * Moves the first coin whose position equals selectedCoinPosition. On a 6 a base coin enters
     * at 1 whatever diceResult is; otherwise the coin advances by diceResult if it stays at or
     * below 59. Returns the new position, or -1 with nothing changed when the move is not allowed.
     */
    public int moveCoin(int selectedCoinPosition, int diceResult, boolean isDiceNo6) {
        int selectedIndex = 0;
        for(int j=0; j<positions.length; j++){
            if(positions[j] == selectedCoinPosition){
                selectedIndex = j;
                break;
            }
        }

        if(isDiceNo6){
            if(positions[selectedIndex] == 0){
                positions[selectedIndex] = 1;
                return 1;
            }else if(positions[selectedIndex] + diceResult <= 59){
                positions[selectedIndex] += diceResult;
                return positions[selectedIndex];
            }
        }else {
            if(positions[selectedIndex] > 0 &&
                    positions[selectedIndex] + diceResult <= 59) {
                positions[selectedIndex] += diceResult;
                return positions[selectedIndex];
            }
        }

        return -1;
    }

    /**
     * Stores the value as given, with no range check.
     */
    public void setCoinPosition(int coinIndex, int position){
        this.positions[coinIndex] = position;
    }

    /**
     * moveCoin never moves a coin past 59, so a total of 236 = 4 × 59 is reached once all four
     * coins are at 59.
     */
    public boolean hasPlayerWon(){
        int sum = 0;
        for(int i=0; i<positions.length; i++){
            sum += positions[i];
        }
        return sum == 236;
    }

    /**
     * oppoCellIndex uses the opponent's numbering; returns true as soon as any one coin of this
     * player sits on that cell.
     */
    public boolean areYourCellsOverlapping(int oppoCellIndex, CoinType oppCoinType) {
        int[] overlappingPositions
                = getOverlappingDifferencePositions(oppCoinType);
        int overlap1 = overlappingPositions[0];
        int overlap2 = overlappingPositions[1];
        for(int coinIndex=0; coinIndex<positions.length; coinIndex++){
            if(isOverlapping(oppoCellIndex, positions[coinIndex],
                    overlap1, overlap2)){
                return true;
            }
        }

        return false;
    }

    /**
     * Method compares all the coin position of the given player with the given oppCoinIndex.
     * if it matches any of that coin, resets that coin to position 0.
     */
    public void retireCoins(int oppCoinIndex, CoinType enemy){

        if(oppCoinIndex == 0
                || oppCoinIndex % 13 == 1 || oppCoinIndex >= 53){
            // a base, start or Home Cell coin is given as param; nothing to retire.
            return;
        }

        int[] overlappingPositions
                = getOverlappingDifferencePositions(enemy);
        int overlap1 = overlappingPositions[0];
        int overlap2 = overlappingPositions[1];

        // Every matching coin returns to base, so two coins on the same cell are both sent back.
        for (int i = 0; i < positions.length; i++) {
            if(isOverlapping(oppCoinIndex, positions[i],
                    overlap1, overlap2)){
                positions[i] = 0;
            }
        }
    }

    private boolean isOverlapping(int oppCellIndex, int myCellIndex,
                                   int overlap1, int overlap2) {
        if (myCellIndex == 0
                    || myCellIndex % 13 == 1 || myCellIndex >= 53) {
            // a base, start or Home Cell coin cannot overlap.
            return false;
        }

        // Translate between the two colours' own numbering of the shared path.
        if (myCellIndex > overlap1) {
            // For GREEN against RED the offsets are 13 and 39. A green coin at 20 is past 13, so
            // it matches red 7; a green coin at 5 matches red 44, since 44 − 39 = 5.
            return myCellIndex - overlap1 == oppCellIndex;
        } else {
            return myCellIndex == oppCellIndex - overlap2;
        }
    }

    /**
     * Every pair returned sums to 52, including the same-colour default of 26 and 26, so both
     * branches of isOverlapping apply the same shift modulo 52. The starting 13 and 26 remain
     * wherever a branch changes only one value.
     */
    private int[] getOverlappingDifferencePositions(CoinType enemy) {
        // Offsets between this colour's path positions and the enemy's.
        int overlap1 = 13;
        int overlap2 = 26;
        switch (enemy) {
            case RED:
                switch (this.coinType) {
                    case BLUE:
                        overlap1 = 39;
                        overlap2 = 13;
                        break;
                    case GREEN:
                        overlap2 = 39;
                        break;
                    case YELLOW:
                        overlap1 = 26;
                        break;
                    default:
                        overlap1 = 26;
                        break;
                }
                break;
            case BLUE:
                switch (this.coinType) {
                    case RED:
                        overlap2 = 39;
                        break;
                    case GREEN:
                        overlap1 = 26;
                        break;
                    case YELLOW:
                        overlap1 = 39;
                        overlap2 = 13;
                        break;
                    default:
                        overlap1 = 26;
                        break;
                }
                break;
            case GREEN:
                switch (this.coinType) {
                    case BLUE:
                        overlap1 = 26;
                        break;
                    case RED:
                        overlap1 = 39;
                        overlap2 = 13;
                        break;
                    case YELLOW:
                        overlap2 = 39;
                        break;
                    default:
                        overlap1 = 26;
                        break;
                }
                break;
            case YELLOW:
                switch (this.coinType) {
                    case BLUE:
                        overlap2 = 39;
                        break;
                    case RED:
                        overlap1 = 26;
                        break;
                    case GREEN:
                        overlap1 = 39;
                        overlap2 = 13;
                        break;
                    default:
                        overlap1 = 26;
                        break;
                }
                break;
        }
        return new int[]{overlap1, overlap2};
    }
}
