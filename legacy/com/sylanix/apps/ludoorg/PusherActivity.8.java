package com.sylanix.apps.ludoorg;

import android.util.SparseArray;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Ludo game and relays its turn events, chat, emoji and emoticons through PusherManager.
 * BOTS mode uses HTTP events instead.
 */
public class PusherActivity extends AndroidApplication implements IGameListener,
        PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    private enum MatchMode {
        PRIVATE, PUBLIC, BOTS;
    }

    private enum MatchPlayerType {PLAYER_SELF, PLAYER_OPPONENT, BOT_SELF, BOT_OPPONENT}

    private enum MatchPlayerStatus {PLAYING, CONNECTING, AUTO, DISCONNECTED, WON}

    private enum MatchStatus {LOUNGE, STARTED, OVER}

    private MatchMode matchMode;
    private MatchPlayer selfMatchPlayer;
    private MatchPlayer currentMatchPlayer;
    private SyncAction syncAction;
    /**
     * Set when the selected coin timed out. It is sent with the next outgoing event.
     */
    private boolean timedOut = false;

    private ChatPopup chatPopup;
    private CustomPopup coinCutPopup;
    private CustomPopup rejoiningPopup;

    private LudoGame ludoGame;
    private PusherManager pusherManager;

    // params for server
    private int roomNo;
    private String hostPlayerId = "";

    /**
     * Inbound turn events keyed by message id, waiting for their turn in sequence.
     */
    private SparseArray<JSONObject> inboundSyncMessagesQueue;
    private SparseArray<JSONObject> outboundMessageQueue;
    /**
     * Last sync event id run or sent. Inbound and outbound events share this one counter, so a
     * local publish also moves the point from which inbound events are accepted.
     */
    private int syncMessageId = 0;
    private int count = 0;

    private List<MatchPlayer> matchPlayers;
    private int totalPlayers;

    private MatchStatus matchStatus;
    private boolean isSyncMessageGettingExecuted = false;
    private boolean isCoinRetireExecuted = false;
    private boolean cutOpponentCoinByBot;
    private boolean hasMovedToNextDevice = false;
    private int lastOpponentEventCounterDifference = 0;

    private float width;
    private float height;
    private float widthRatio;
    private float heightRatio;

    private boolean diceRollingStarted;
    private boolean coinMoveStarted;
    private boolean devicePaused;
    private GameData.CoinType lastChatPlayerCoinType;
    private boolean downloadEmojiAlertShowed = false;
    private boolean counterNotUpdatingUI = false;

    private void publishRetireCoin(final boolean hasCut) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode == MatchMode.BOTS) {
                    sendHttpEvent(8, 16, null);
                } else {
                    syncMessageId++;
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("messageId", syncMessageId);
                        requestObject.put("room", roomNo);
                        requestObject.put("hasCut", hasCut);
                        prepareOutgoingJSONMessage(requestObject);
                        // Kept under its id so the event can be found again by message id.
                        outboundMessageQueue.put(syncMessageId, requestObject);

                        pusherManager.publishCoinRetireEvent(3, roomNo, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This is reset on both paths, so the timeout is reported with one outgoing
                // message only.
                timedOut = false;
            }
        });
    }

    private void prepareOutgoingJSONMessage(JSONObject requestObject) throws JSONException {
        // This carries whether the previous coin timed out. It is cleared only after a retire-coin
        // publish.
        requestObject.put("timedOut", timedOut); //timedOut of previously selected coin
        requestObject.put("time", count);
        JSONArray livesLeftArray = new JSONArray();
        int hostIndex = 0;
        // Four slots are pre-filled with 0, so colours with no player send zero lives instead of a
        // gap when put(index, ...) writes past the end.
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        for (MatchPlayer player : matchPlayers) {
            if (player != null && player.coinType != null) {
                livesLeftArray.put(player.coinType.normalised(), player.totalLifesLeft);
                if (player.id.equals(hostPlayerId)) {
                    // If no player matches hostPlayerId, index 0 is sent.
                    hostIndex = matchPlayers.indexOf(player);
                }
            }
        }
        requestObject.put("lives", livesLeftArray);
        requestObject.put("host", hostIndex);
        requestObject.put("whos", currentMatchPlayer.coinType.getValue());
        requestObject.put("event", syncAction.getType());
        JSONArray coinPositionsArray = new JSONArray();
        // The order is fixed as green, red, blue, yellow. The receiver must read the array in the
        // same order.
        coinPositionsArray.put(getCoinPositions(ludoGame.data.greenPlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.redPlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.bluePlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.yellowPlayerData.positions));
        requestObject.put("coins", coinPositionsArray);
        requestObject.put("lastDice", "" + syncAction.diceResult);
    }

    private JSONArray getCoinPositions(int[] positions) {
        JSONArray coinPositions = new JSONArray();
        for (int position : positions) {
            coinPositions.put(position);
        }
        return coinPositions;
    }

    private void publishChatStatus(final MatchPlayer matchPlayer, final boolean chatStatus) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("status", chatStatus);
                        requestObject.put("playerId", matchPlayer.id);
                        pusherManager.publishChatStatusEvent(-1, matchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void publishChatData(final MatchPlayer matchPlayer, final String message, final List<String> recipients) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An empty recipient list sends nothing.
                if (recipients.size() > 0 && matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < recipients.size(); i++) {
                            jsonArray.put(recipients.get(i));
                        }
                        requestObject.put("message", matchPlayer.name + ": " + message);
                        requestObject.put("playerId", matchPlayer.id);
                        requestObject.put("recipients", jsonArray);
                        pusherManager.publishChatEvent(-1, selfMatchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void publishEmoticon(final int playerIndex, final int emotion) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("playerIndex", playerIndex);
                        requestObject.put("emotion", emotion);
                        pusherManager.publishEmoticonEvent(-1, selfMatchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void publishEmoji(final MatchPlayer matchPlayer, final int emojiId, final List<String> recipients) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        for (String recipient : recipients) {
                            jsonArray.put(recipient);
                        }
                        requestObject.put("emojiId", emojiId);
                        requestObject.put("recipients", jsonArray);
                        // Emoji are sent only over a live connection and are otherwise dropped
                        // silently.
                        if (pusherManager.hasConnected()) {
                            pusherManager.publishEmojiEvent(-1, matchPlayer.id, requestObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void publishMatchExit() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Exit is announced only in online modes with a live connection.
                if (matchMode != MatchMode.BOTS && pusherManager.hasConnected()) {
                    pusherManager.publishMatchExitEvent();
                }
            }
        });
    }

    private void newSyncMessageReceived(final int messageType, JSONObject data) {
        try {
            // Events from players who are not playing are ignored.
            if (isMatchPlayerPlaying(data.getString("playerId"))) {
                // Stores the channel event type in the payload so executeSyncMessage can dispatch
                // on it. An event without playerId or messageId throws and is dropped.
                data.put("messageType", messageType);
                int messageId = data.getInt("messageId");
                // A repeated id replaces the earlier queued payload.
                inboundSyncMessagesQueue.append(messageId, data);
                executeSyncMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void executeSyncMessage() {
        //allowed to get a new message only when current message got executed
        if (matchStatus != MatchStatus.LOUNGE && !isSyncMessageGettingExecuted && inboundSyncMessagesQueue.size() != 0) {
            try {
                //Remove old processed messages
                JSONObject toExecuteSyncMessage = null;
                List<Integer> toRemoveIds = new ArrayList<>();
                for (int i = 0; i < inboundSyncMessagesQueue.size(); i++) {
                    int toBeCheckedId = inboundSyncMessagesQueue.keyAt(i);
                    // Ids at or below syncMessageId are already handled, either run here or sent
                    // from this device, so duplicates and late copies are dropped. Only the id
                    // exactly one above may run. Higher ids wait in the queue until the gap is
                    // filled, so events always run in id order.
                    if (toBeCheckedId <= syncMessageId) {
                        toRemoveIds.add(inboundSyncMessagesQueue.keyAt(i));
                    } else if (toBeCheckedId == syncMessageId + 1) {
                        toExecuteSyncMessage = inboundSyncMessagesQueue.get(toBeCheckedId);
                    }
                }
                for (int id : toRemoveIds) {
                    inboundSyncMessagesQueue.remove(id);
                }

                if (toExecuteSyncMessage != null) {
                    isSyncMessageGettingExecuted = true;
                    // Advancing the shared counter before dispatch means a copy of this message
                    // that arrives later falls under the removal rule above.
                    syncMessageId++;

                    // Removes the event being run. Its id is now equal to syncMessageId.
                    inboundSyncMessagesQueue.remove(syncMessageId);

                    int messageType = toExecuteSyncMessage.getInt("messageType");
                    boolean timedOutValue = toExecuteSyncMessage.has("timedOut") && toExecuteSyncMessage.getBoolean("timedOut");
                    int opponentCounterValue = toExecuteSyncMessage.has("time") ? toExecuteSyncMessage.getInt("time") : 0;
                    // Lag between the two event counters, ignoring a difference of one. For
                    // example, count 12 and opponent time 9 give 2, while count 10 and time 9 give
                    // 0. Negative results also become 0.
                    lastOpponentEventCounterDifference = count - opponentCounterValue - 1;
                    if (lastOpponentEventCounterDifference <= 1) {
                        lastOpponentEventCounterDifference = 0;
                    }
                    // A timeout flag in a received event means the player whose turn it was lost a
                    // life. This is applied before the event's own action.
                    if (timedOutValue) {
                        playerHasLostLife(currentMatchPlayer);
                    }
                    switch (messageType) {
                        case 1: {
                            int diceResult = toExecuteSyncMessage.getInt("diceResult");
                            // Received points are divided by this device's width and height ratios
                            // before use.
                            float startPtX = (float) toExecuteSyncMessage.getDouble("startPointX") / widthRatio;
                            float startPtY = (float) toExecuteSyncMessage.getDouble("startPointY") / heightRatio;
                            float endPtX = (float) toExecuteSyncMessage.getDouble("endPointX") / widthRatio;
                            float endPtY = (float) toExecuteSyncMessage.getDouble("endPointY") / heightRatio;

                            rollDice(diceResult, startPtX, startPtY, endPtX, endPtY);
                            break;
                        }
                        case 2: {
                            int coinPosition = toExecuteSyncMessage.getInt("position");
                            selectCoin(coinPosition);
                            break;
                        }
                        case 3: {
                            boolean hasCut = toExecuteSyncMessage.getBoolean("hasCut");
                            cutCoin(hasCut);
                            break;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleOpponentDeviceRollingDice() {
        kickCounter(30);

        ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);

        // Resets the per-turn flags once the opponent's device takes its turn.
        counterNotUpdatingUI = false;

        hasMovedToNextDevice = false;
    }

    private enum BotDiceThrowDelay {
        SLOW, NORMAL, LIFE_MISS
    }

    private void handleSelfBotRollingDice(int diceResult, int availableMoves) {
        kickCounter(30);

        currentMatchPlayer.scoreReceived(diceResult, availableMoves);
        currentMatchPlayer.botTotalTimesDiceThrown++;

        // A bot still connecting gets its score recorded, but no automatic roll is scheduled.
        if (currentMatchPlayer.status == MatchPlayerStatus.CONNECTING) {
            return;
        }

        // With the LIFE_MISS delay, and while lives stay above the bot's minimum, there is a 1 in
        // 51 chance (0..50 inclusive) that no roll is scheduled at all, so the turn can time out.
        if ((currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.LIFE_MISS &&
                currentMatchPlayer.totalLifesLeft > currentMatchPlayer.botMinLifesToPlay)
                && MathUtils.random(0, 50) == 25) {
            return;
        }
        int delayStart = 2000, delayEnd = 6000;

        // The default window is 2000 to 6000 ms. In four-player games the upper bound shrinks over
        // the first three throws: 6000, then 5000, then 4000. In other games only the first throw
        // keeps the default window.
        if (currentMatchPlayer.botTotalTimesDiceThrown < 4) {
            if (totalPlayers == 4) {
                switch (currentMatchPlayer.botTotalTimesDiceThrown) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        delayEnd = 5000;
                        break;
                    }
                    case 3: {
                        delayEnd = 4000;
                        break;
                    }
                    default: {
                        int delay[] = getProbableDelay();
                        delayStart = delay[0];
                        delayEnd = delay[1];
                        break;
                    }
                }
            } else {
                if (currentMatchPlayer.botTotalTimesDiceThrown == 1) {
                    delayStart = 2000;
                    delayEnd = 6000;
                } else {
                    int delay[] = getProbableDelay();
                    delayStart = delay[0];
                    delayEnd = delay[1];
                }
            }
        } else {
            int delay[] = getProbableDelay();
            delayStart = delay[0];
            delayEnd = delay[1];
        }

        if (matchMode == MatchMode.BOTS) {
            sendHttpEventForBots(6, 14, delayStart, delayEnd, null);
        } else {
            runSyncOperationRandomly(delayStart, delayEnd);
        }
    }

    private void rollDice(final int diceResult, final float startPtX, final float startPtY, final float endPtX, final float endPtY) {
        syncAction.diceResult = diceResult;
        // While paused, the result is applied without the UI thread. Otherwise the self player
        // goes through the auto variant and everyone else through the regular one.
        if (devicePaused) {
            rollDiceSilently();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoDiceIsThrown(diceResult, startPtX, startPtY, endPtX, endPtY);
                    } else {
                        ludoGame.diceIsThrown(diceResult, startPtX, startPtY, endPtX, endPtY);
                    }
                }
            });
        }
    }

    private void selectCoin(final int coinPosition) {
        syncAction.coinPosition = coinPosition;
        if (devicePaused) {
            moveCoinSilently();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoCoinIsChoosen(coinPosition);
                    } else {
                        ludoGame.coinIsChosen(coinPosition);
                    }
                }
            });
        }
    }

    private void cutCoin(final boolean hasCut) {
        // This is set before either path, so it is already true when the retire is applied.
        isCoinRetireExecuted = true;
        if (devicePaused) {
            cutCoinSilently(hasCut);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoCoinRetired(hasCut);
                    } else {
                        ludoGame.retireCoin(hasCut);
                    }
                }
            });
        }
    }

    private void playerHasLostLife(final MatchPlayer matchPlayer) {
        // set life
        runOnUiThread(new Runnable() {
            public void run() {
                // Lives drop even while paused. Only the on-screen update is skipped.
                matchPlayer.totalLifesLeft--;

                if (!devicePaused) {
                    ludoGame.playerLifeLost(matchPlayer.coinType, matchPlayer.totalLifesLeft);
                }
            }
        });
    }

    private void queueChatMessage(final MatchPlayer player, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                chatPopup.queue(new ChatData(player.name, message, "Just Now", player.avatarURI, player.isSelfPlayer()));

                // While paused, the sender's colour is kept so the notice can be shown later.
                // Otherwise a notice is raised only when the chat popup is closed.
                if (devicePaused) {
                    lastChatPlayerCoinType = player.coinType;
                } else {
                    if (!chatPopup.isShowing()) {
                        ludoGame.newMessageHasCome(player.coinType, message);
                    }
                }
            }
        });
    }

    private void updateChatStatus(final MatchPlayer player, final boolean status) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.chatStatusHasCome(player.coinType, status);
            }
        });
    }

    private void showEmoji(final MatchPlayer player, final int emojiId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ludoGame.data.emojiFilesExist) {
                    ludoGame.emojiReceived(player.coinType, emojiId);
                } else {
                    // The download prompt appears at most once for each activity instance.
                    if (!downloadEmojiAlertShowed) {
                        downloadEmojiAlertShowed = true;
                        alertUser(true, "Download Emoji Pack",
                                "You received an emoji from your opponent, please download the latest pack (1 MB size) to send / receive emojis.",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startEmojisDownload();
                                    }
                                });
                    }
                }
            }
        });
    }

    private void showEmoticon(final int playerIndex, final int emoticon) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emoticonsChosen(playerIndex, emoticon);
            }
        });
    }

    private void runSyncOperationRandomly(final int delayStart, final int delayEnd) {
        // Schedules the next automatic action after a random delay in [delayStart, delayEnd] ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runSyncOperationRandomly();
            }
        }, (long) MathUtils.random(delayStart, delayEnd));
    }

    private void runSyncOperationRandomly() {
        // Nothing runs while the rejoining popup is showing, and this run is not rescheduled.
        if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
            return;
        }

        diceRollingStarted = false;
        coinMoveStarted = false;

        switch (syncAction.type) {
            case ROLL_DICE: {
                syncAction.diceResult = (short) MathUtils.random(1, 6);

                float range;
                // Picks a short (4-6%), medium (20-30%) or long (45-55%) swipe, measured as a
                // fraction of screen width and height. For example, on a width of 1000 a medium
                // range puts endPtX within 200-300 of startPtX.
                int caseType = MathUtils.random(0, 2);
                switch (caseType) {
                    case 0: {
                        range = MathUtils.random(0.04f, 0.06f);
                        break;
                    }
                    case 1: {
                        range = MathUtils.random(0.2f, 0.3f);
                        break;
                    }
                    case 2: {
                        range = MathUtils.random(0.45f, 0.55f);
                        break;
                    }
                    default:
                        range = MathUtils.random(0.04f, 0.06f);
                }
                float startPtX = MathUtils.random(0f, width), endPtX = MathUtils.random(startPtX - width * range, startPtX + width * range);
                float startPtY = MathUtils.random(0f, height), endPtY = MathUtils.random(startPtY - height * range, startPtY + height * range);

                //calculate score generated by current player
                if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                    if (currentMatchPlayer.status == MatchPlayerStatus.PLAYING) {
                        // The score depends on whether any coin can move for this result and
                        // whether coins are already on the board.
                        currentMatchPlayer.handleDiceThrown(syncAction.diceResult, ludoGame.canMoveCoinsForDiceResult(syncAction.diceResult), ludoGame.hasCurrentPlayerCoinsOnBoard());
                    }
                }

                if (matchMode != MatchMode.BOTS) {
                    // The self player's actions are published from here only while the device is
                    // paused. Bot and opponent actions are always published. In BOTS mode nothing
                    // is published.
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishDiceThrow(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                        }
                    } else {
                        publishDiceThrow(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                    }
                }

                rollDice(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                break;
            }
            case CHOOSE_COIN: {
                syncAction.coinPosition = getPossibleCoinPosition();
                if (matchMode != MatchMode.BOTS) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishCoinSelection(syncAction.coinPosition);
                        }
                    } else {
                        publishCoinSelection(syncAction.coinPosition);
                    }
                }
                selectCoin(syncAction.coinPosition);
                break;
            }
            case RETIRE_COIN: {
                if (coinCutPopup != null && coinCutPopup.isShowing()) {
                    coinCutPopup.dismiss();
                }

                boolean hasCut;
                if (matchMode == MatchMode.BOTS) {
                    hasCut = cutOpponentCoinByBot;
                } else {
                    // 5 of the 6 values in 0..5 are above 0, so a cut is chosen 5/6 of the time
                    // outside BOTS mode.
                    hasCut = MathUtils.random(0, 5) > 0;
                }

                if (matchMode != MatchMode.BOTS) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishRetireCoin(hasCut);
                        }
                    } else {
                        publishRetireCoin(hasCut);
                    }
                }
                cutCoin(hasCut);
                break;
            }
        }
    }

}
