/*
 * Turns a coin colour plus a track position, a resting-slot number or nothing at all into board
 * coordinates. Each coordinate is a fraction of the width and height that init stores in static
 * fields shared by every method. Track moves go through getBoardCommand or getBoardCommands into
 * setBoardCommand, which picks one of four per-colour position tables and then adds the offsets
 * init derived. getCoinOrigin fills a BoardCommand directly without those offsets, and three
 * Vector2 helpers return one fixed point per colour. init has to run before any other call, since
 * until then every scaled value is 0.
 */
package com.sylanix.games.ludo.main.utils;

import com.badlogic.gdx.math.Vector2;
import com.sylanix.games.ludo.main.data.BoardCommand;
import com.sylanix.games.ludo.main.data.GameData;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is held in the four static fields, so one board size serves the whole program. Calling
 * init again with new dimensions changes what later calls return, but not BoardCommand or Vector2
 * objects already handed out, since those hold plain numbers rather than references back to these
 * fields.
 */
public class CoinFactory {
    /**
     * Horizontal scale for every returned x: each table entry is boardWidth times a fraction, so
     * with boardWidth 1024 the fraction 0.3984375 gives x 408. It is 0 until init runs.
     */
    private static float boardWidth;
    /**
     * Vertical scale for every returned y, used the same way as boardWidth: with boardHeight 1024
     * the fraction 0.06347656 gives y 65. It is 0 until init runs.
     */
    private static float boardHeight;
    /**
     * Horizontal shift that setBoardCommand adds to every track target after the table lookup.
     * getCoinOrigin and the three Vector2 helpers do not add it, so their x values are unshifted
     * board fractions.
     */
    private static float offsetX;
    /**
     * Vertical counterpart of offsetX, added only in setBoardCommand after the table lookup and
     * never by getCoinOrigin or the Vector2 helpers.
     */
    private static float offsetY;


    /**
     * Must be called before any lookup, because every result multiplies by these fields and they
     * start at 0. Before init every scaled coordinate is 0 and the edge cells stay at -2. Both
     * offsets take the same fraction of their own dimension, so a 1024 by 768 board gives offsetX
     * 40 and offsetY 30.
     */
    public static void init(float width, float height){
        boardWidth = width;
        boardHeight = height;

        // The offsets are derived here once rather than at lookup time, so they always follow the
        // size passed to the most recent init. A square board gets equal horizontal and vertical
        // offsets.
        offsetX = boardWidth * 0.0390625f;
        offsetY = boardHeight * 0.0390625f;
    }

    /**
     * Returns one of four fixed resting spots per colour, chosen by currentPlayerNo 0 to 3. Any
     * other number matches no inner case, so the command comes back exactly as new BoardCommand()
     * left it. Unlike the track lookups, no offset is added here. A null coinType makes the enum
     * switch throw NullPointerException before any field is set.
     */
    public static BoardCommand getCoinOrigin(GameData.CoinType coinType, int currentPlayerNo){
        BoardCommand command = new BoardCommand();

        // Each colour's four spots form a diamond. Cases 0 and 2 share a y and lie either side of
        // the centre, and cases 1 and 3 share an x, with case 1 having the larger y. For RED on a
        // 1024 square board the spots are (716,816), (810,910), (912,816) and (810,716), around
        // roughly (810,816).
        switch (coinType) {
            case RED:
                switch (currentPlayerNo) {
                    case 0:
                        command.targetX = boardWidth * 0.69921875f;
                        command.targetY = boardHeight * 0.796875f;
                        break;
                    case 1:
                        command.targetX = boardWidth * 0.7910156f;
                        command.targetY = boardHeight * 0.8886719f;
                        break;
                    case 2:
                        command.targetX = boardWidth * 0.890625f;
                        command.targetY = boardHeight * 0.796875f;
                        break;
                    case 3:
                        command.targetX =  boardWidth * 0.7910156f;
                        command.targetY =  boardHeight * 0.69921875f;
                        break;
                }
                break;
            // GREEN's spots mirror RED's across the vertical middle of the board. They use small x
            // values, 0.117 to 0.296, against RED's 0.699 to 0.891, with a similar large y near
            // 0.8.
            case GREEN:
                switch (currentPlayerNo) {
                    case 0:
                        command.targetX = boardWidth * 0.1171875f;
                        command.targetY = boardHeight * 0.7988281f;
                        break;
                    case 1:
                        command.targetX = boardWidth * 0.20507812f;
                        command.targetY = boardHeight * 0.8847656f;
                        break;
                    case 2:
                        command.targetX = boardWidth * 0.29589844f;
                        command.targetY = boardHeight * 0.7988281f;
                        break;
                    case 3:
                        command.targetX = boardWidth * 0.20507812f;
                        command.targetY = boardHeight * 0.7050781f;
                        break;
                }
                break;
            // YELLOW's spots use small x and small y. Cases 1 and 3 share x 0.20703125, which is
            // 212 on a 1024 board, and differ only in y: 304 for case 1 and 114 for case 3.
            case YELLOW:
                switch (currentPlayerNo) {
                    case 0:
                        command.targetX = boardWidth * 0.1171875f;
                        command.targetY = boardHeight * 0.20703125f;
                        break;
                    case 1:
                        command.targetX = boardWidth * 0.20703125f;
                        command.targetY = boardHeight * 0.296875f;
                        break;
                    case 2:
                        command.targetX = boardWidth * 0.29882812f;
                        command.targetY = boardHeight * 0.20703125f;
                        break;
                    case 3:
                        command.targetX = boardWidth * 0.20703125f;
                        command.targetY = boardHeight * 0.111328125f;
                        break;
                }
                break;
            // BLUE's spots use large x and small y, pairing RED's x range with YELLOW's y range.
            // For example, case 0 sits at (725,212) on a 1024 square board.
            case BLUE:
                switch (currentPlayerNo) {
                    case 0:
                        command.targetX = boardWidth * 0.7080078f;
                        command.targetY = boardHeight * 0.20703125f;
                        break;
                    case 1:
                        command.targetX = boardWidth * 0.796875f;
                        command.targetY = boardHeight * 0.29296875f;
                        break;
                    case 2:
                        command.targetX = boardWidth * 0.88671875f;
                        command.targetY = boardHeight * 0.20703125f;
                        break;
                    case 3:
                        command.targetX = boardWidth * 0.796875f;
                        command.targetY = boardHeight * 0.11328125f;
                        break;
                }
                break;
        }

        // The command is returned without offsetX and offsetY. With offsetX 40, a RED case 0 spot
        // stays at x 716, while a track target computed from the same fraction would end at 756.
        return command;
    }

    /**
     * Single-cell counterpart of getBoardCommands, with no wrap handling: positions 54 to 59 read
     * the final-column entries of the colour's table directly. Position 0, or any position outside
     * 0 to 59, matches no table case, so the result holds only the offsets added to the fresh
     * command's own field values.
     */
    public static BoardCommand getBoardCommand(GameData.CoinType coinType, int currentPlayerPos){
        BoardCommand command = new BoardCommand();

        setBoardCommand(currentPlayerPos, coinType, command);

        return command;
    }

    /**
     * Builds the step-by-step path for one move, with one command per cell entered, from
     * previousPlayerPos + 1 up to and including currentPlayerPos. The start cell itself is not
     * included. Moving from 3 to 7 yields four commands for cells 4, 5, 6 and 7. If
     * currentPlayerPos is not greater than previousPlayerPos, the loop never runs and the list is
     * empty.
     */
    public static List<BoardCommand> getBoardCommands(GameData.CoinType coinType, int previousPlayerPos, int currentPlayerPos, boolean movingToBase){
        List<BoardCommand> commands = new ArrayList<>();

        // A fresh BoardCommand per step keeps each list entry independent. Reusing one object
        // would leave every entry pointing at the last cell, and for position 0 the += offset in
        // setBoardCommand would also pile up.
        for (int i = previousPlayerPos + 1; i <= currentPlayerPos; i ++) {
            BoardCommand command = new BoardCommand();
            // When movingToBase is true, the raw index is used even past 53, which is how this
            // method reaches cells 54 to 59 of a table. Otherwise 53 is the highest index passed
            // through unchanged.
            if(movingToBase || !(i > 53)) {
                setBoardCommand(i, coinType, command);
            }else{
                // The formula maps 54 to 2, 55 to 3 and 59 to 7. Position 53 already repeats
                // position 1's coordinates in each table, so a path such as 52, 53, 54, 55 is
                // drawn as 52, 53, 2, 3, moving one cell at a time with no jump.
                int modPos = i - 53 + 1; //past cell 53 the coin wraps around to the start of the track
                setBoardCommand(modPos, coinType, command);
            }
            commands.add(command);
        }

        // List order is step order, with the first cell entered first and currentPlayerPos last.
        return commands;
    }

    /**
     * Shared by both track getters. It dispatches to the colour's table, which overwrites targetX
     * and targetY for positions 1 to 59, and then adds the offsets. For position 0 or an unknown
     * position the table assigns nothing, so the offsets land on whatever the command already
     * held. A second call on the same command with position 0 therefore shifts it by twice the
     * offset. A null coinType throws NullPointerException.
     */
    public static void setBoardCommand(int playerPos, GameData.CoinType coinType, BoardCommand command){
        switch (coinType) {
            case RED:
                setRedCellCommand(playerPos, command);
                break;
            case GREEN:
                setGreenCellCommand(playerPos, command);
                break;
            case YELLOW:
                setYellowCellCommand(playerPos, command);
                break;
            case BLUE:
                setBlueCellCommand(playerPos, command);
                break;
        }

        // Adding the offset after the lookup shifts every table cell by the same amount. On a 1024
        // square board, yellow cell 1 at (408,65) ends at (448,105).
        command.targetX += offsetX;
        command.targetY += offsetY;
    }

    /**
     * Yellow's table has three parts. Positions 1 to 52 run once around a loop that the other
     * colours share, 53 repeats 1, and 54 to 59 climb a separate column at x 0.4609375. The same
     * loop cells appear in the other tables under other numbers: yellow 14 is green 1, yellow 27
     * is red 1 and yellow 40 is blue 1.
     */
    private static void setYellowCellCommand(int playerPos, BoardCommand command){
        switch (playerPos) {
            // This case assigns nothing, so the command keeps the values it came in with, and
            // setBoardCommand then adds only the offsets.
            case 0:
                //Case for origin
                break;
            // Cells 1 to 5 share x 0.3984375 and step along y. On a 1024 board they sit at y 65,
            // 134, 204, 274 and 342, roughly 70 apart.
            case 1:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            case 2:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 3:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 4:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 5:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            // At position 6 the path turns: x drops to 0.33007812 and y jumps to 0.3984375, so
            // cells 6 to 10 form a row at y 408 on a 1024 board, with x falling from 338 to 64.
            case 6:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 7:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 8:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 9:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 10:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Edge cells use the literal -2 instead of a fraction, so this x does not scale with
            // boardWidth. After setBoardCommand adds offsetX, it ends at 38 on a 1024 board and at
            // offsetX minus 2 on any other size.
            case 11:
                command.targetX = -2;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Cells 11 to 13 keep x at -2 and change only y, from 0.3984375 to 0.46289062 and then
            // 0.5253906, forming a three-cell turn at this edge before the row at y 0.5253906
            // begins at 14.
            case 12:
                command.targetX = -2;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 13:
                command.targetX = -2;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 14:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 15:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 16:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 17:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 18:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            // Position 19 turns again, from the row at y 0.5253906 into the column at x 0.3984375.
            // Cells 19 to 24 rise in y from 0.5878906 to 0.9238281.
            case 19:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 20:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 21:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 22:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 23:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            // Cells 24 to 26 cross the far edge at y 0.9238281 with x 0.3984375, 0.4609375 and
            // 0.5234375. That is 408, 472 and 536 on a 1024 board, so the two loop columns are
            // exactly 128 apart.
            case 24:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 25:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 26:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 27:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 28:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 29:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 30:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 31:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 32:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 33:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 34:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 35:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 36:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            // Cells 37 to 39 make the turn at x 0.9238281, which is 946 on a 1024 board. This
            // matches the y used at the far edge at positions 24 to 26, so the loop is symmetric
            // about the board's diagonal.
            case 37:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 38:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 39:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 40:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 41:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 42:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 43:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 44:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 45:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 46:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 47:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 48:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 49:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            // Cells 50 to 52 are the second edge with a literal coordinate, here y -2. Their x
            // still scales with boardWidth, and their y after the offset is offsetY minus 2.
            case 50:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = -2;
                break;
            case 51:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = -2;
                break;
            case 52:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = -2;
                break;
            // Position 53 repeats position 1's coordinates exactly. getBoardCommands relies on
            // this when it maps 54 back to 2.
            case 53:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            // From 54 the coin leaves the loop into a column at x 0.4609375, which is 472 on a
            // 1024 board, midway between the loop columns at 408 and 536. Its y rises from 65 at
            // 54 to 408 at 59.
            case 54:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            case 55:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 56:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 57:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 58:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 59:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.3984375f;
                break;
        }
    }


    /**
     * Blue's table uses the same loop as yellow but starts elsewhere: blue 1 is yellow 40, and
     * blue 14 is yellow 1. Position 53 repeats position 1 at (0.8574219, 0.3984375), and 54 to 59
     * run along y 0.46289062 with x decreasing toward the middle.
     */
    private static void setBlueCellCommand(int playerPos, BoardCommand command){
        switch (playerPos) {
            // As in the other tables, no assignment is made here, so only the offsets change the
            // command.
            case 0:
                //Case for origin

                break;
            case 1:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 2:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 3:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 4:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 5:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 6:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 7:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 8:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 9:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 10:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            // Blue's first edge cells, 11 to 13, use the literal y -2. These are the same cells as
            // yellow 50 to 52 under different numbers.
            case 11:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = -2;
                break;
            case 12:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = -2;
                break;
            case 13:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = -2;
                break;
            case 14:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            case 15:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 16:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 17:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 18:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 19:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 20:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 21:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 22:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 23:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Cells 24 to 26 use the literal x -2, the same edge cells that yellow reaches at 11
            // to 13.
            case 24:
                command.targetX = -2;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 25:
                command.targetX = -2;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 26:
                command.targetX = -2;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 27:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 28:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 29:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 30:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 31:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 32:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 33:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 34:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 35:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 36:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 37:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 38:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 39:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 40:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 41:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 42:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 43:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 44:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 45:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 46:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 47:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 48:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 49:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 50:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 51:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 52:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Position 53 equals blue position 1, so the wrap in getBoardCommands continues to
            // blue 2 at x 0.7910156.
            case 53:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Cell 54 keeps x 0.8574219 from cell 53 and changes only y, to 0.46289062. Cells 55
            // to 59 then step left along that y toward the middle.
            case 54:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 55:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 56:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 57:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 58:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            // The column ends at x 0.52246094, which is 535 on a 1024 board, one unit short of the
            // loop column at 536 that uses 0.5234375.
            case 59:
                command.targetX = boardWidth * 0.52246094f;
                command.targetY = boardHeight * 0.46289062f;
                break;
        }

    }


    /**
     * Red's table uses the shared loop from yet another start: red 1 is yellow 27, and red 27 is
     * yellow 1. Position 53 repeats position 1, and 54 to 59 run along x 0.4609375 with y falling
     * from 0.8574219 to 0.5253906.
     */
    private static void setRedCellCommand(int playerPos, BoardCommand command){
        switch (playerPos) {
            // No assignment, so position 0 reduces to the offset addition in setBoardCommand.
            case 0:
                //Case for origin

                break;
            case 1:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 2:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 3:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 4:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 5:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 6:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 7:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 8:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 9:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 10:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 11:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 12:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 13:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 14:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 15:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 16:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 17:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 18:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 19:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 20:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 21:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 22:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 23:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            // Red's cells 24 to 26 sit on the y -2 edge, the same cells that yellow numbers 50 to
            // 52.
            case 24:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = -2;
                break;
            case 25:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = -2;
                break;
            case 26:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = -2;
                break;
            case 27:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            case 28:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 29:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 30:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 31:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 32:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 33:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 34:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 35:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 36:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Cells 37 to 39 sit on the x -2 edge. On a 1024 board their x after the offset is 38,
            // while their y values are 408, 474 and 538.
            case 37:
                command.targetX = -2;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 38:
                command.targetX = -2;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 39:
                command.targetX = -2;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 40:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 41:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 42:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 43:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 44:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 45:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 46:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 47:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 48:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 49:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 50:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 51:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 52:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            // Position 53 repeats red position 1 at (0.5234375, 0.8574219), which is (536, 878) on
            // a 1024 board.
            case 53:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            // Cell 54 moves sideways from x 536 to 472 at the same y. Cells 55 to 59 then keep x
            // 472 and fall in y to 538 at 59.
            case 54:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 55:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 56:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 57:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 58:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 59:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.5253906f;
                break;
        }
    }


    /**
     * Green's table starts the shared loop at yellow 14: green 1 is yellow 14, and green 40 is
     * yellow 1. Position 53 repeats position 1, and 54 to 59 run along y 0.46289062 with x rising
     * from 0.0625 to 0.41015625.
     */
    private static void setGreenCellCommand(int playerPos, BoardCommand command){
        switch (playerPos) {
            // Nothing is assigned for position 0 here either, so the command keeps its own values
            // plus the offsets.
            case 0:
                //Case for origin

                break;
            case 1:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 2:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 3:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 4:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 5:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 6:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 7:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 8:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 9:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 10:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 11:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 12:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 13:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.9238281f;
                break;
            case 14:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.8574219f;
                break;
            case 15:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7890625f;
                break;
            case 16:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.7216797f;
                break;
            case 17:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.6542969f;
                break;
            case 18:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.5878906f;
                break;
            case 19:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 20:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 21:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 22:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 23:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 24:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 25:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 26:
                command.targetX = boardWidth * 0.9238281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 27:
                command.targetX = boardWidth * 0.8574219f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 28:
                command.targetX = boardWidth * 0.7910156f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 29:
                command.targetX = boardWidth * 0.7246094f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 30:
                command.targetX = boardWidth * 0.6582031f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 31:
                command.targetX = boardWidth * 0.5878906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 32:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 33:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 34:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 35:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 36:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            // Green's cells 37 to 39 lie on the y -2 edge, whose y after the offset is offsetY
            // minus 2 for any board size.
            case 37:
                command.targetX = boardWidth * 0.5234375f;
                command.targetY = -2;
                break;
            case 38:
                command.targetX = boardWidth * 0.4609375f;
                command.targetY = -2;
                break;
            case 39:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = -2;
                break;
            case 40:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.06347656f;
                break;
            case 41:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.13085938f;
                break;
            case 42:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.19921875f;
                break;
            case 43:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.26757812f;
                break;
            case 44:
                command.targetX = boardWidth * 0.3984375f;
                command.targetY = boardHeight * 0.33398438f;
                break;
            case 45:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 46:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 47:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 48:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 49:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.3984375f;
                break;
            // Cells 50 to 52 lie on the x -2 edge, right before position 53 returns to green's
            // starting cell.
            case 50:
                command.targetX = -2;
                command.targetY = boardHeight * 0.3984375f;
                break;
            case 51:
                command.targetX = -2;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 52:
                command.targetX = -2;
                command.targetY = boardHeight * 0.5253906f;
                break;
            case 53:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.5253906f;
                break;
            // Cell 54 keeps x 0.0625 from cell 53 and moves only in y, from 0.5253906 to
            // 0.46289062. It then steps right along that y.
            case 54:
                command.targetX = boardWidth * 0.0625f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 55:
                command.targetX = boardWidth * 0.12988281f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 56:
                command.targetX = boardWidth * 0.19628906f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 57:
                command.targetX = boardWidth * 0.26367188f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            case 58:
                command.targetX = boardWidth * 0.33007812f;
                command.targetY = boardHeight * 0.46289062f;
                break;
            // The column ends at x 0.41015625, which is 420 on a 1024 board, compared with the
            // loop column at 408.
            case 59:
                command.targetX = boardWidth * 0.41015625f;
                command.targetY = boardHeight * 0.46289062f;
                break;
        }
    }

    /**
     * Returns a new Vector2 scaled by the board size, without offsets. An x of 0.015 or 0.885
     * picks the side and a y of 0.3 or 0.6 picks the height, matching each colour's coin-origin
     * quadrant, for example RED with high x and high y. A null coinType makes the switch throw
     * NullPointerException, and default gives (0,0).
     */
    public static Vector2 getChatBubbleOrigin(GameData.CoinType coinType){
        switch(coinType){
            case BLUE:
                return new Vector2(boardWidth * 0.885f, boardHeight * 0.3f);
            case GREEN:
                return new Vector2(boardWidth * 0.015f, boardHeight * 0.6f);
            case RED:
                return new Vector2(boardWidth * 0.885f, boardHeight * 0.6f);
            case YELLOW:
                return new Vector2(boardWidth * 0.015f, boardHeight * 0.3f);
            default:
                return new Vector2(0, 0);
        }
    }

    /**
     * Returns an unshifted point per colour built from only two fractions, 0.3027 and 0.6104,
     * which are 310 and 625 on a 1024 board. The four results are symmetric about (0.4566,
     * 0.4566). A null coinType throws NullPointerException from the switch.
     */
    public static Vector2 getAvatarOrigin(GameData.CoinType coinType){
        switch(coinType){
            case BLUE:
                return new Vector2(boardWidth * 0.6104f,boardHeight * 0.3027f);
            case GREEN:
                return new Vector2(boardWidth * 0.3027f, boardHeight * 0.6104f);
            case RED:
                return new Vector2(boardWidth * 0.6104f, boardHeight * 0.6104f);
            case YELLOW:
                return new Vector2(boardWidth * 0.3027f,boardHeight * 0.3027f);
            default:
                return new Vector2(0, 0);
        }
    }

    /**
     * Gives a per-colour point near the chat bubble spots, with x 0.02 or 0.9 and y 0.3 or 0.61,
     * again without offsets. Unlike the two helpers above, it accepts null.
     */
    public static Vector2 getPlayerLaunchOrigin(GameData.CoinType coinType){
        // Checked first because switching on a null enum throws NullPointerException. Here null
        // yields (0,0), the same value default returns, so a caller cannot tell the two cases
        // apart from the result.
        if(coinType == null){
            return new Vector2(0,0);
        }

        switch(coinType){
            case BLUE:
                return new Vector2(boardWidth * 0.9f,boardHeight * 0.3f);
            case GREEN:
                return new Vector2(boardWidth * 0.02f, boardHeight * 0.61f);
            case RED:
                return new Vector2(boardWidth * 0.9f, boardHeight * 0.61f);
            case YELLOW:
                return new Vector2(boardWidth * 0.02f,boardHeight * 0.3f);
            default:
                return new Vector2(0, 0);
        }
    }
}
