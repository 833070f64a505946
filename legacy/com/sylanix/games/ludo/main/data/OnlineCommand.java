package com.sylanix.games.ludo.main.data;

/**
 * A single move of a player: its type, the coin involved, the dice result
 * and the start and end points of the movement.
 */
public class OnlineCommand{

    public enum OnlineCommandTypes {RETIRE_COIN, COIN_CHOSEN, DICE_THROWN};

    /**
     * Fixed at construction. The other fields are mutable and default to zero or false.
     */
    public final OnlineCommandTypes commandType;

    public float startPointX, startPointY, endPointX, endPointY;
    public int coinPosition;
    public int diceResult;
    public boolean hasCut;

    public OnlineCommand(OnlineCommandTypes commandType) {
        this.commandType = commandType;
    }

    /**
     * Order is type, hasCut, coinPosition, diceResult, start X/Y, end X/Y.
     */
    @Override
    public String toString() {
        return "[" + commandType + "], "
                + "[" + hasCut + "], "
                + "[" + coinPosition + "], "
                + "[" + diceResult + "], "
                + "[" + startPointX + "], "
                + "[" + startPointY + "], "
                + "[" + endPointX + "], "
                + "[" + endPointY + "]";
    }
}
