package com.sylanix.games.ludo.main.data;

import com.sylanix.games.ludo.main.data.GameData.PlayerStatus;
import com.sylanix.games.ludo.main.data.GameData.PlayerType;

/**
 * A reduced copy of GameData holding only the players'
 * names, types and statuses.
 */
public class ShorterGameData {
    /**
     * Filled by GameData.getDuplicateData. Fields stay null until set, and no coin positions or
     * rules are carried.
     */
    public PlayerType bluePlayerType,greenPlayerType, redPlayerType, yellowPlayerType;
    public PlayerStatus bluePlayerStatus,greenPlayerStatus,
            redPlayerStatus, yellowPlayerStatus;
    public String bluePlayerName,greenPlayerName,
            redPlayerName,yellowPlayerName;
}
