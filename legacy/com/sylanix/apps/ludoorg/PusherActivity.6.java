package com.sylanix.apps.ludoorg;

import android.os.Handler;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that runs an online Ludo match: it finds a room through the roomer service, fills the
 * lounge with players and bots, gives each player a seat colour and starts the game. It also
 * serves as the listener for the game, the Pusher connection and the lounge, chat and emoji
 * popups.
 */
public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {


    /**
     * Member variables
     */

    // global

    private LudoApplication ludoApp;
    private PusherManager pusherManager;
    private LoungePopup loungePopup;
    private ChatPopup chatPopup;
    private EmojiPopup emojiPopup;
    private LudoGame ludoGame;

    // match variables

    private String selfPlayerAvatarURI;
    private MatchStatus matchStatus;
    private int totalPlayers; // 2 or 4

    private List<MatchPlayer> matchPlayers;
    private MatchPlayer selfMatchPlayer;

    private int roomNo;
    private boolean isHosting;

    // public match variables
    private int publicMatchType = 0;
    private String hostPlayerId = "";

    private int publicMatchShifts = 0;
    private int publicMatchRoomExpiry = 0;
    private int publicMatchBot1TriggerTime = 0;
    private int publicMatchBot2TriggerTime = 0;

    // handling bots
    private List<JSONObject> botRawObjects;
    private List<JSONObject> publicMatchBotRawObjects;

    private enum MatchStatus {
        LOUNGE,
        STARTED,
        OVER
    }

    private enum MatchPlayerType {
        PLAYER_SELF,
        PLAYER_OPPONENT,
        BOT_SELF,
        BOT_OPPONENT
    }

    private void callRoomer(final boolean isFailOver) {
        // Any totalPlayers other than 2 is sent to the four-player roomer.
        String roomerURI = (totalPlayers == 2) ?
                ((isFailOver) ?
                        "http://203.0.113.2:8384/biv2" : "http://203.0.113.1:8384/biv2") :
                ((isFailOver) ?
                        "http://203.0.113.2:8383/quadv2" : "http://203.0.113.1:8383/quadv2");
        roomerURI += ("?id=" + selfMatchPlayer.id);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(10);
        // Up to 2 retries with no pause between them. If those fail too, one of the onFailure
        // overloads runs.
        asyncHttpClient.setMaxRetriesAndTimeout(2, 0);

        asyncHttpClient.get(this, roomerURI, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // A missing key throws JSONException and takes the same path as a network
                    // failure. Fields assigned before the failing key keep their new values.
                    roomNo = response.getInt("room");
                    publicMatchType = (response.has("type")) ? response.getInt("type") : 0;
                    JSONArray playersArray = response.getJSONArray("players");
                    publicMatchShifts = response.getInt("shifts");
                    publicMatchRoomExpiry = response.getInt("expiry");
                    // Reset on every reply. The host is chosen later in
                    // shufflePlayersForPublicMatch.
                    isHosting = false;

                    // room is not ready yet: ask again after a delay growing with the expiry
                    if (publicMatchRoomExpiry < 4)
                        callRoomerAgain(publicMatchRoomExpiry + 1);
                    else {
                        // The reply must hold at least two trigger times, or it is treated as a
                        // failure.
                        JSONArray triggersArray = response.getJSONArray("triggers");
                        publicMatchBot1TriggerTime = triggersArray.getInt(0);
                        publicMatchBot2TriggerTime = triggersArray.getInt(1);

                        if (publicMatchType == 0) {
                            // Type 0 is a bots match. The self player takes lounge slot 0 before
                            // any bot joins.
                            loungePopup.playerJoined(0,
                                    ludoApp.selfDOPlayer.playerName,
                                    selfPlayerAvatarURI,
                                    ludoApp.selfDOPlayer.getFlagImageURI(),
                                    "wins: " + ludoApp.selfDOPlayer.totalWins);
                            // Runs before the candidates are added to botRawObjects.
                            setBotsMatch();
                            for (int i = 0; i < playersArray.length(); i++)
                                botRawObjects.add(playersArray.getJSONObject(i));
                            // The delay is picked uniformly between 1500 and 3000, both ends
                            // included.
                            startBotsJoining(MathUtils.random(1500, 3000));
                        } else {
                            joinPublicRoom(playersArray);
                        }
                    }
                } catch (JSONException e) {
                    handleRoomerFailure(isFailOver);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handleRoomerFailure(isFailOver);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handleRoomerFailure(isFailOver);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handleRoomerFailure(isFailOver);
            }
        });
    }

    /**
     * The roomer's players become bot candidates for filling the public room. The lounge countdown
     * is 40 for two-player matches and 70 otherwise.
     */
    private void joinPublicRoom(JSONArray playersArray) throws JSONException {
        for (int i = 0; i < playersArray.length(); i++)
            publicMatchBotRawObjects.add(playersArray.getJSONObject(i));
        joinPresenceChannel();
        kickCounter(totalPlayers == 2 ? 40 : 70);
    }

    /**
     * This gives one failover attempt per lookup. The first failure retries on the failover
     * endpoint, and a failover failure falls back to a bots match.
     */
    private void handleRoomerFailure(final boolean isFailOver) {
        // HTTP callbacks may arrive off the main thread, so the retry or fallback is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFailOver)
                    callRoomer(true);
                else
                    joinBotsMatch();
            }
        });
    }

    private void callRoomerAgain(final int delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loungePopup.setLoungeTitle("Reconnecting..");
                // The Handler is created inside runOnUiThread so it binds to the main looper. The
                // retry always goes to the primary endpoint again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callRoomer(false);
                    }
                }, delay * 3000);
            }
        });
    }

    /**
     * Only four-player public matches are changed. The room type decides how many bots stay in the
     * queue.
     */
    private void preparePublicMatchPlayersQueue() {
        if (totalPlayers == 4) {
            if (publicMatchType == 3) {
                // For type 3, once the queue reaches 3 players, one bot is dropped (the most
                // recently added one).
                if (matchPlayers.size() >= 3) {
                    MatchPlayer playerToRemove = null;

                    for (int i = matchPlayers.size() - 1; i >= 0; i--) {
                        if (!matchPlayers.get(i).isPhysicalPlayer()) {
                            playerToRemove = matchPlayers.get(i);
                            break;
                        }
                    }

                    if (playerToRemove != null) {
                        // The index is taken before removal so the lounge drops the matching slot.
                        loungePopup.playerDropped(matchPlayers.indexOf(playerToRemove));
                        matchPlayers.remove(playerToRemove);
                    }
                }
            } else if (publicMatchType == 2) {
                int physicalPlayerCount = 0;
                for (MatchPlayer matchPlayer : matchPlayers)
                    if (matchPlayer.isPhysicalPlayer())
                        physicalPlayerCount += 1;

                // For type 2, two humans get one bot to make three. A lone human in a queue of
                // three loses its last bot.
                if (physicalPlayerCount == 2) {
                    if (matchPlayers.size() == 2)
                        addBotToPublicMatch();
                } else if (physicalPlayerCount == 1) {
                    if (matchPlayers.size() == 3) {
                        MatchPlayer playerToRemove = null;

                        for (int i = matchPlayers.size() - 1; i >= 0; i--) {
                            if (!matchPlayers.get(i).isPhysicalPlayer()) {
                                playerToRemove = matchPlayers.get(i);
                                break;
                            }
                        }

                        if (playerToRemove != null) {
                            loungePopup.playerDropped(matchPlayers.indexOf(playerToRemove));
                            matchPlayers.remove(playerToRemove);
                        }
                    }
                }
            } else if (publicMatchType == 1) {
                // For type 1, bots fill the queue up to three players.
                if (matchPlayers.size() == 1) {
                    addBotToPublicMatch();
                    addBotToPublicMatch();
                } else if (matchPlayers.size() == 2) {
                    addBotToPublicMatch();
                }
            }
        }
    }

    private void addBotToPublicMatch() {
        // getNewBotPlayer returns null once the candidates are used up, and that null is passed
        // on.
        joinBot(getNewBotPlayer(publicMatchBotRawObjects));
    }

    /**
     * Returns the first candidate whose "_id" is neither in matchPlayers nor in botRawObjects.
     * Returns null if none is left, or if any candidate lacks "_id", since the exception ends the
     * scan.
     */
    private JSONObject getNewBotPlayer(List<JSONObject> rawObjectsList) {
        String botPlayerId;
        try {
            for (JSONObject rawObject : rawObjectsList) {
                botPlayerId = rawObject.getString("_id");
                if (!hasPlayerJoinedAlready(botPlayerId)) {
                    boolean alreadyJoined = false;
                    for (JSONObject botRawObject : botRawObjects) {
                        if (botRawObject.getString("_id").equals(botPlayerId)) {
                            alreadyJoined = true;
                            break;
                        }
                    }
                    if (!alreadyJoined)
                        return rawObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasPlayerJoinedAlready(String playerId) {
        for (MatchPlayer matchPlayer : matchPlayers) {
            if (matchPlayer.id.equals(playerId))
                return true;
        }
        return false;
    }

    /**
     * Rebuilds matchPlayers in host, red, blue, yellow order and gives the host GREEN. Players
     * whose id matches none of the four are dropped. otherPlayer1..3 are taken in the old list
     * order, before the list is cleared.
     */
    private void startPrivateGuestMatch(String hostPlayerId, String redPlayerId, String bluePlayerId, String yellowPlayerId) {
        MatchPlayer hostPlayer = null;
        MatchPlayer redPlayer = null;
        MatchPlayer bluePlayer = null;
        MatchPlayer yellowPlayer = null;

        MatchPlayer otherPlayer1 = null, otherPlayer2 = null, otherPlayer3 = null;

        for (MatchPlayer matchPlayer : matchPlayers) {
            if (!matchPlayer.isSelfPlayer()) {
                if (otherPlayer1 == null)
                    otherPlayer1 = matchPlayer;
                else if (otherPlayer2 == null)
                    otherPlayer2 = matchPlayer;
                else if (otherPlayer3 == null)
                    otherPlayer3 = matchPlayer;
            }
            if (matchPlayer.id.equals(hostPlayerId))
                hostPlayer = matchPlayer;
            if (matchPlayer.id.equals(redPlayerId))
                redPlayer = matchPlayer;
            if (matchPlayer.id.equals(bluePlayerId))
                bluePlayer = matchPlayer;
            if (matchPlayer.id.equals(yellowPlayerId))
                yellowPlayer = matchPlayer;
        }

        matchPlayers.clear();

        if (hostPlayer != null)
            matchPlayers.add(hostPlayer);
        if (redPlayer != null)
            matchPlayers.add(redPlayer);
        if (bluePlayer != null)
            matchPlayers.add(bluePlayer);
        if (yellowPlayer != null)
            matchPlayers.add(yellowPlayer);

        // Called for all four seats. A null player marks that seat as not playing.
        handleJoinedMatchPlayer(hostPlayer, GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
        handleJoinedMatchPlayer(redPlayer, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
        handleJoinedMatchPlayer(bluePlayer, GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
        handleJoinedMatchPlayer(yellowPlayer, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

        // The popups are set up only for 2 to 4 players.
        switch (matchPlayers.size()) {
            case 2:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        "", -1,
                        "", -1);
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        null, "", -1,
                        null, "", -1);
                break;
            case 3:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        "", -1);
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.id, otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        null, "", -1);
                break;
            case 4:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        otherPlayer3.name, otherPlayer3.coinType.getValue());
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.id, otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        otherPlayer3.id, otherPlayer3.name, otherPlayer3.coinType.getValue());
                break;
        }

        // The parameter shadows the field, so this assignment is needed.
        this.hostPlayerId = hostPlayerId;
        startMatch();
    }

    private void startPrivateHostMatch() {
        prepareMatchPlayers();
        startMatch();
    }

    private void startPublicMatch() {
        // The shuffle must come first, because seat colours follow the list order.
        shufflePlayersForPublicMatch();
        prepareMatchPlayers();
        startMatch();

        // Only the host publishes the start event, and only while connected.
        if (isHosting)
            if (pusherManager.hasConnected())
                pusherManager.publishStartMatchEvent(
                        -1, 4,
                        ludoApp.gameData.greenPlayerData.id,
                        ludoApp.gameData.redPlayerData.id,
                        ludoApp.gameData.bluePlayerData.id,
                        ludoApp.gameData.yellowPlayerData.id);
    }

    private void startBotsMatch() {
        // Moves the self player from index 0 to a random index from 0 to size. MathUtils.random
        // includes both ends, so the last position is possible. With 4 players the index is 0 to
        // 3, which randomises the self colour.
        MatchPlayer selfMatchPlayer = matchPlayers.remove(0);
        matchPlayers.add(MathUtils.random(0, matchPlayers.size()), selfMatchPlayer);

        prepareMatchPlayers();

        // Non-self players are recorded for notifications and then saved.
        for (MatchPlayer op : matchPlayers) {
            if (!op.isSelfPlayer()) {
                ludoApp.notifPlayers.addOpponentPlayer(
                        op.id, op.name,
                        String.valueOf(op.profileId),
                        String.valueOf(op.country));
            }
        }

        ludoApp.saveOpponentIDs(ludoApp.notifPlayers.getOpponentIDs());
        ludoApp.saveOpponentNames(ludoApp.notifPlayers.getOpponentNames());
        ludoApp.saveOpponentProfiles(ludoApp.notifPlayers.getOpponentAvatars());
        ludoApp.saveOpponentFlags(ludoApp.notifPlayers.getOpponentFlags());

        startMatch();
    }

    /**
     * Index 0 always holds the GREEN seat, so the first current player matches the GREEN turn set
     * below.
     */
    private void startMatch() {
        // Stops the lounge countdown before the 30-count turn counter starts.
        stopCounter();
        loungePopup.dismiss();

        matchStatus = MatchStatus.STARTED;
        setCurrentMatchPlayer(matchPlayers.get(0));

        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();

        kickCounter(30);
        executeSyncMessage();
        respondToMatchStartForBot();
    }

    /**
     * Sorting by id gives every client the same order, whatever order players joined in. The
     * roomer's shift count then rotates that order.
     */
    private void shufflePlayersForPublicMatch() {
        String[] sortedIDs = new String[matchPlayers.size()];

        for (int i = 0; i < matchPlayers.size(); i++)
            sortedIDs[i] = matchPlayers.get(i).id;

        Arrays.sort(sortedIDs);

        List<MatchPlayer> temp = new ArrayList<>(matchPlayers);
        matchPlayers.clear();

        for (String sortedID : sortedIDs)
            for (MatchPlayer mp : temp)
                if (sortedID.equals(mp.id)) {
                    matchPlayers.add(mp);
                    break;
                }

        // rotate the sorted queue by the number of shifts given by the roomer
        for (int i = 0; i < publicMatchShifts; i++) {
            MatchPlayer mp = matchPlayers.remove(0);
            matchPlayers.add(mp);
        }

        MatchPlayer tempPlayer = null;
        // The first human in the rotated order becomes the host. If there is no human, the loop
        // ends on the last player, so a bot's id becomes hostPlayerId and isHosting is false.
        for (int i = 0; i < matchPlayers.size(); i++) {
            tempPlayer = matchPlayers.get(i);
            if (tempPlayer.type == MatchPlayerType.PLAYER_OPPONENT || tempPlayer.type == MatchPlayerType.PLAYER_SELF)
                break;
        }

        if (tempPlayer != null) {
            hostPlayerId = tempPlayer.id;
            isHosting = (tempPlayer.type == MatchPlayerType.PLAYER_SELF);
        }

        // The host owns every bot (BOT_SELF). Other clients see them as BOT_OPPONENT.
        for (int i = 0; i < matchPlayers.size(); i++) {
            MatchPlayer mp = matchPlayers.get(i);
            if (mp.type == MatchPlayerType.BOT_OPPONENT || mp.type == MatchPlayerType.BOT_SELF) {
                mp.type = (isHosting) ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
            }
        }
    }

    /**
     * Seats follow list order. Two players take GREEN and BLUE with RED and YELLOW left empty.
     * Three players take GREEN, RED and BLUE. Four players take all seats. Other sizes set
     * nothing. The popups get the opponents in seat order.
     */
    private void prepareMatchPlayers() {
        MatchPlayer op1 = null;
        MatchPlayer op2 = null;
        MatchPlayer op3 = null;

        switch (matchPlayers.size()) {
            case 2:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = matchPlayers.get(1);

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        "", -1,
                        "", -1);
                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        null, "", -1,
                        null, "", -1);
                break;
            case 3:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                // In this branch the second opponent ends up in op3. Popup slot 2 is filled from
                // op3.
                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = null;

                op2 = matchPlayers.get(1);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = op2;
                    else
                        op3 = op2;
                }

                op2 = matchPlayers.get(2);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = op2;
                    else
                        op3 = op2;
                }

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        op3.name, op3.coinType.getValue(),
                        "", -1);
                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        op3.id, op3.name, op3.coinType.getValue(),
                        null, "", -1);
                break;
            case 4:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(3), GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = null;

                // op2 keeps matchPlayers[1] only when it is an opponent and op1 is already set.
                op2 = matchPlayers.get(1);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null) {
                        op1 = op2;
                        op2 = null;
                    }
                } else
                    op2 = null;

                MatchPlayer mp = matchPlayers.get(2);
                if (!mp.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = mp;
                    else if (op2 == null)
                        op2 = mp;
                    else
                        op3 = mp;
                }

                mp = matchPlayers.get(3);
                if (!mp.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = mp;
                    else if (op2 == null)
                        op2 = mp;
                    else
                        op3 = mp;
                }

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        op2.name, op2.coinType.getValue(),
                        op3.name, op3.coinType.getValue());

                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        op2.id, op2.name, op2.coinType.getValue(),
                        op3.id, op3.name, op3.coinType.getValue());
                break;
        }
    }

    /**
     * Binds a player to a seat colour and its PlayerData. Every caller passes all four seats in
     * GREEN, RED, BLUE, YELLOW order, so the null branch keeps exactly one addAvatar call per
     * seat.
     */
    private void handleJoinedMatchPlayer(MatchPlayer matchPlayer, GameData.CoinType coinType, PlayerData playerData) {
        if (matchPlayer != null) {
            matchPlayer.coinType = coinType;
            matchPlayer.playerData = playerData;
            playerData.setData(
                    matchPlayer.id, matchPlayer.name, GameData.PlayerType.PLAYER,
                    (matchPlayer.isSelfPlayer() ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT),
                    matchPlayer.avatarURI);
            playerData.isIOS = matchPlayer.isIOS;
            ludoGame.addAvatar(
                    matchPlayer.avatarURI,
                    ludoApp.getFlagImageURI(matchPlayer.country));
        } else {
            playerData.setData("", "", GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
            ludoGame.addAvatar(null, null);
        }
    }

}
