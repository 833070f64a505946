/*
 * Holds one incoming game command; each setter sets its type and copies its values from a
 * JSONObject. A missing key or wrong value type raises JSONException, which is only printed. In
 * that case type is already set, and fields read before the failing key keep their new values.
 */
package com.sylanix.games.ludo.main.data;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCommand {
    public enum OfflineCommandTypes{
        ROLL_DICE, SELECT_COIN, CUT_COIN, CHAT_ARRIVED, EMOTICON, PLAYER_DISCONNECTED
    }

    /**
     * Null until a setter runs; no method here fills diceResult, whoSentChat or whoDisconnected.
     */
    public OfflineCommandTypes type;
    public short diceResult;
    public boolean timedOut;
    public int selectedCoinPosition;

    public GameData.CoinType whoSentChat;
    public int whoSendEmotion, emotion;
    public boolean hasCoinCut;
    public String playerId;
    public GameData.CoinType whoDisconnected;

    public void setCoinSelectedCommand(JSONObject jsonObject){
        try{
            type = OfflineCommandTypes.SELECT_COIN;
            selectedCoinPosition = jsonObject.getInt("position");
            timedOut = jsonObject.getBoolean("timedOut");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setCoinCutCommand(JSONObject jsonObject){
        try{
            type = OfflineCommandTypes.CUT_COIN;
            hasCoinCut = jsonObject.getBoolean("hasCut");
            timedOut = jsonObject.getBoolean("timedOut");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setEmoticonCommand(JSONObject jsonObject){
        try{
            type = OfflineCommandTypes.EMOTICON;
            whoSendEmotion = jsonObject.getInt("playerIndex");
            emotion = jsonObject.getInt("emotion");
            playerId = jsonObject.getString("playerId");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
