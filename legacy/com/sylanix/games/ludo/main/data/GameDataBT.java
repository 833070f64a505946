/*
 * Flat, serializable copy of the shared match state, with enums stored as their int codes.
 * GameData.getBluetoothData builds it and setBluetoothData applies it. serialize turns it into
 * bytes with Java object serialization and deserialize reads them back, so both ends need this
 * same class.
 */
package com.sylanix.games.ludo.main.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class GameDataBT implements Serializable {
    /**
     * Holds a CoinType code: 0 is YELLOW, 1 GREEN, 2 RED, 3 BLUE.
     */
    public int whoIsTurnNow = 0;
    public boolean areStarCellsEnabled = true;
    public int magicDiceNo = 6;
    public boolean canPlayerThrowAgainAfterMagicNo = true,
            askPlayerForCuttingOpponentsCoin = false, magicNo3Times = true,
            canCoinsGoBackwards = false, areBarriersBeingAllowed = false,
            canEnterHouseWithoutCutting = true;

    public String greenPlayerName = "";
    /**
     * Type and status codes follow PlayerType and PlayerStatus getValue, so the default 0 means
     * PLAYER and SELF.
     */
    public int greenPlayerType = 0;
    public int greenPlayerStatus = 0;

    public String redPlayerName = "";
    public int redPlayerType = 0;
    public int redPlayerStatus = 0;

    public String bluePlayerName = "";
    public int bluePlayerType = 0;
    public int bluePlayerStatus = 0;

    public String yellowPlayerName = "";
    public int yellowPlayerType = 0;
    public int yellowPlayerStatus = 0;

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(this);
        return out.toByteArray();
    }

    public static GameDataBT deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                // Only the GameDataBT class descriptor is accepted; any other class in the stream
                // raises InvalidClassException before it is loaded. Its fields are primitives and
                // Strings, which the stream writes without class descriptors, so a payload from
                // serialize passes this check.
                if (!GameDataBT.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in game data");
                }
                return super.resolveClass(desc);
            }
        };
        return (GameDataBT) is.readObject();
    }
}
