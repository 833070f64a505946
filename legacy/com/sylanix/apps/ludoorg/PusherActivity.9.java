package com.sylanix.apps.ludoorg;

import android.os.Handler;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.User;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PusherActivity extends AndroidApplication
        implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    private enum MatchStatus {LOUNGE, STARTED, OVER}

    private enum MatchMode {PRIVATE, PUBLIC, BOTS}

    private enum MatchPlayerStatus {PLAYING, CONNECTING, AUTO, DISCONNECTED, WON}

    private enum MatchPlayerType {PLAYER_SELF, PLAYER_OPPONENT, BOT_SELF, BOT_OPPONENT}

    class SyncAction {
        ActionType type;
        int diceResult;
        List<Integer> coinIndices;
        int coinIndex;
        int coinPosition;
        int[] coinPositions;

        /**
         * These are the action codes 0, 1 and 2; any other type gives -1.
         */
        int getType() {
            switch (type) {
                case ROLL_DICE:
                    return 0;

                case CHOOSE_COIN:
                    return 1;

                case RETIRE_COIN:
                    return 2;
            }
            return -1;
        }
    }

    private int totalPlayers;
    private boolean isHosting;
    private int roomNo;
    private MatchMode matchMode;
    private MatchStatus matchStatus;
    private String hostPlayerId = "";

    private LudoGame ludoGame;

    private List<MatchPlayer> matchPlayers;
    private MatchPlayer currentMatchPlayer;
    private LudoApplication ludoApp;
    private LoungePopup loungePopup;
    private PusherManager pusherManager;
    private int syncMessageId = 0;

    private SyncAction syncAction;
    private boolean matchSyncingInprogress = false;
    private Handler oppoReconnectTimer;
    private Runnable oppoReconnectRunnable;

    private int count = 0;
    private int playerDisconnectedCount;
    private int playerConnectedAttempts;
    private CustomPopup rejoiningPopup;
    private boolean checkingNetwork;
    private boolean networkAvailable;

    /**
     * Picks the target position for an automatic move. It tries, in order: cutting an opponent,
     * rescuing a coin in danger, launching a coin, moving to the mountains, a safe chasing coin,
     * the last safe coin, the trailing coin, then a random movable coin. It expects coinIndices to
     * be non-empty.
     */
    private int getPossibleCoinPosition() {
        int index = ludoGame.isThereOpponentCoinsToCut(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinsInDanger(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinToLaunch(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinsToMoveToMountains(syncAction.coinIndices);

        if (index < 0) {
            // a safe coin that can chase wins at once, otherwise the last safe coin
            index = -1;
            int candidate = -1;
            for (int i : syncAction.coinIndices) {
                if (!ludoGame.isCoinSafeToMove(i)) continue;
                if (ludoGame.canChaseOpponentCoin(i)) {
                    index = i;
                    break;
                }
                candidate = i;
            }
            if (index == -1) {
                index = candidate;
            }
        }

        if (index == -1) {
            index = ludoGame.getTrailingCoinIndex(syncAction.coinIndices);
        }

        // Only 0..3 can index coinPositions, so anything else falls back to a random movable coin.
        if (index < 0 || index >= 4) {
            index = syncAction.coinIndices.get(MathUtils.random(0, syncAction.coinIndices.size() - 1));
        }
        // Returns the coin's board position, not its index; callers store it in
        // syncAction.coinPosition.
        return syncAction.coinPositions[index];
    }

    /**
     * The clock is stopped and the syncing flag set before fetching, so messages after
     * syncMessageId are replayed without the turn timer running.
     */
    private void fetchCacheMessages(boolean playerDropped) {
        ludoGame.clockTicked(0);
        matchSyncingInprogress = true;
        pusherManager.fetchCacheMessages(9, playerDropped, roomNo, syncMessageId);
    }

    /**
     * No movable coin passes the turn. One coin, or several coins on the same cell, moves without
     * asking. Otherwise the current player gets 30 to choose.
     */
    private void rollDiceSilently() {
        boolean self = currentMatchPlayer.isSelfPlayer();

        syncAction.coinIndices = currentMatchPlayer.playerData.getMovableCoinIndices(syncAction.diceResult == ludoGame.data.magicDiceNo, syncAction.diceResult);
        syncAction.coinPositions = currentMatchPlayer.playerData.positions;

        if (syncAction.coinIndices.size() == 0) {
            nextTurnSilently(false, false);
            diceIsThrown(syncAction.diceResult, self);
        } else if (syncAction.coinIndices.size() == 1) {
            syncAction.coinPosition = syncAction.coinPositions[syncAction.coinIndices.get(0)];
            moveCoinSilently();
        } else {
            boolean allAtSamePlace = true;
            // Adjacent pairs are compared, so positions [5,5,5] count as one place and [5,5,9] do
            // not.
            for (int i = 0; i < syncAction.coinIndices.size() - 1; i++) {
                if (syncAction.coinPositions[syncAction.coinIndices.get(i)] !=
                        syncAction.coinPositions[syncAction.coinIndices.get(i + 1)]) {
                    allAtSamePlace = false;
                    break;
                }
            }
            if (allAtSamePlace) {
                syncAction.coinPosition = syncAction.coinPositions[syncAction.coinIndices.get(0)];
                moveCoinSilently();
            } else {
                kickCounter(30);
                opponentToChooseCoin(currentMatchPlayer.coinType, syncAction.coinIndices, syncAction.coinPositions);
                diceIsThrown(syncAction.diceResult, self);
            }
        }
    }

    private void moveCoinSilently() {
        MatchPlayer pl = null;
        // moveCoin returns the coin's new position, which is then checked for overlap with
        // opponents.
        syncAction.coinPosition = currentMatchPlayer.playerData.moveCoin(syncAction.coinPosition, syncAction.diceResult, syncAction.diceResult == ludoGame.data.magicDiceNo);
        boolean self = currentMatchPlayer.isSelfPlayer();

        if (!currentMatchPlayer.playerData.hasPlayerWon()) {
            boolean retire = false;
            for (int i = 0; i < matchPlayers.size(); i++) {
                pl = matchPlayers.get(i);
                if (pl.playerData == null) continue;
                if (currentMatchPlayer == pl) continue;
                if (pl.isPlaying()) {
                    if (pl.playerData.areYourCellsOverlapping(syncAction.coinPosition, currentMatchPlayer.coinType)) {
                        retire = true;
                        break;
                    }
                }
            }
            // pl is the first playing opponent whose cells overlap, because the loop breaks on it.
            if (retire) {
                kickCounter(30);
                opponentToRetireCoin(currentMatchPlayer.coinType, pl.coinType);
            } else {
                nextTurnSilently(false, false);
            }
            coinIsMoved(self, false, syncAction.coinIndex, syncAction.coinPosition);
        } else {
            currentMatchPlayer.status = MatchPlayerStatus.WON;
            // Passing won=true makes the turn advance even when the winning roll was the magic
            // number.
            nextTurnSilently(true, false);
            coinIsMoved(self, true, syncAction.coinIndex, syncAction.coinPosition);
        }
    }

    /**
     * With randomly=true, coins on syncAction.coinPosition are retired for every other playing
     * player and the cutter gets another turn. With false, nothing is retired and the turn
     * advances as usual.
     */
    private void cutCoinSilently(boolean randomly) {
        boolean self = currentMatchPlayer.isSelfPlayer();
        if (randomly) {
            for (int i = 0; i < matchPlayers.size(); i++) {
                MatchPlayer pl = matchPlayers.get(i);
                if (currentMatchPlayer == pl) continue;
                if (pl.isPlaying()) {
                    pl.playerData.retireCoins(syncAction.coinPosition, currentMatchPlayer.coinType);
                }
            }
        }
        nextTurnSilently(false, randomly);
        coinIsRetired(self, null);
    }

    private void executeNextStepSilently() {
        switch (syncAction.type) {
            case ROLL_DICE:
                rollDiceSilently();
                break;

            case CHOOSE_COIN:
                moveCoinSilently();
                break;

            case RETIRE_COIN:
                // Whether an automatic turn actually cuts is decided by a coin flip.
                cutCoinSilently(MathUtils.randomBoolean());
                break;
        }
    }

    private void nextTurnSilently(boolean won, boolean chancesOver) {
        MatchPlayer pl = null;
        // After a cut the cutter keeps the turn, so the current player is not advanced.
        if (chancesOver) {
            ludoGame.data.whoIsTurnNow = currentMatchPlayer.coinType;
            kickCounter(30);
        } else {
            // A roll of the magic number keeps the turn unless the roll just won the game. With
            // won=false and the magic number rolled, next is false and the same player rolls
            // again.
            boolean next = !(!won && syncAction.diceResult == ludoGame.data.magicDiceNo);
            if (next) {
                int i = matchPlayers.indexOf(currentMatchPlayer);
                int largest = matchPlayers.size();

                // This makes at most size-1 steps and wraps past the end. With 4 players and the
                // current one at index 3, it checks 0, 1, 2 and never returns to the current
                // player.
                loop:
                for (int j = 0; j < largest - 1; j++) {
                    i++;
                    if (i >= largest) i = 0;
                    pl = matchPlayers.get(i);
                    if (pl.isPlaying()) {
                        break loop;
                    }
                    pl = null;
                }
                // No other player is still playing, so the match ends without a winner.
                if (pl == null) {
                    gameOver(null);
                    return;
                }
                setCurrentMatchPlayer(pl);
                ludoGame.data.whoIsTurnNow = currentMatchPlayer.coinType;
            }
            kickCounter(30);
        }
        if (currentMatchPlayer.isSelfPlayer()) {
            selfPlayerToRollDice();
        } else {
            opponentToRollDice(currentMatchPlayer.coinType, 0, 0);
        }
    }

    private void addChannelPlayers(PresenceChannel presenceChannel) {
        Set<User> users = presenceChannel.getUsers();
        Iterator<User> iterator = users.iterator();
        while (iterator.hasNext()) {
            User user = iterator.next();
            // The local player is skipped by objectID so that only opponents are added.
            if (!user.getId().equals(ludoApp.selfDOPlayer.objectID)) {
                addOpponentToMatch(user);
            }
        }
    }

    /**
     * The lounge slot is the new player's list index.
     */
    private void addOpponentToMatch(User user) {
        MatchPlayer pl = new MatchPlayer(false);

        pl.setUserInfo(user.getId(), user.getInfo());
        matchPlayers.add(pl);
        loungePopup.playerJoined(matchPlayers.size() - 1, pl.name, pl.avatarURI,
                "http://assets.example/ludo/countries/" + pl.country + ".png",
                "wins: " + pl.totalWins);
        if (matchMode == MatchMode.PUBLIC)
            loungePopup.setLoungeTitle("Opponents Joining..");

        loungePopup.setLoungeMessage("Your opponents are connecting to the room.");

        if (matchMode == MatchMode.PRIVATE) {
            if (isHosting) {
                // A private host starts when the room is full and sends all four seat ids; until
                // then it offers a manual start.
                if (matchPlayers.size() == totalPlayers) {
                    startPrivateHostMatch();
                    pusherManager.publishStartMatchEvent(0, matchPlayers.size(),
                            ludoApp.gameData.greenPlayerData.id, ludoApp.gameData.redPlayerData.id, ludoApp.gameData.bluePlayerData.id, ludoApp.gameData.yellowPlayerData.id);
                } else {
                    loungePopup.showButtons("START MATCH", "SHARE ROOM NO");
                }
            }
        } else {
            // Public and bot matches start only when the room is full.
            if (matchPlayers.size() == totalPlayers) {
                startPublicMatch();
            }
        }
    }

    /**
     * The guard stops a second popup and timer chain while one is already showing.
     */
    private void handleSelfPlayerReconnecting() {
        if (isFinishing()) return;
        if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The counter value is saved before it stops; it is used later to decide how to
                // resume.
                playerDisconnectedCount = count;
                stopCounter();
                rejoiningPopup = new CustomPopup(PusherActivity.this, 0, ludoApp.currentTheme);
                rejoiningPopup.show();
                rejoiningPopup.setCancelable(false);
                rejoiningPopup.setTitleText("Poor Internet Connection");
                rejoiningPopup.setMessageText("Attempting to reconnect - " + 60 + " secs");
                checkingNetwork = false;
                networkAvailable = false;
                attemptConnecting(60, 0);
            }
        });
    }

    /**
     * Each call waits one second and reschedules itself. After totalAttempts calls the player is
     * treated as dropped.
     */
    private void attemptConnecting(final int totalAttempts, int playerConnectedAttempts) {
        if (playerConnectedAttempts >= totalAttempts) {
            if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
                rejoiningPopup.dismiss();
            }
            if (matchStatus == MatchStatus.STARTED) {
                ludoGame.selfPlayerGotDisconnected();
            }
            turnOffTimerAndDisconnect();
            return;
        }
        stopCounter();

        rejoiningPopup.setMessageText("Attempting to reconnect - " + (totalAttempts - playerConnectedAttempts) + " secs");

        // Kept in the field so handleSelfPlayerRejoined can add the seconds spent reconnecting.
        this.playerConnectedAttempts = playerConnectedAttempts;
        final int attempts = playerConnectedAttempts + 1;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    checkingNetwork = false;
                    networkAvailable = false;
                    networkConnected();
                } else {
                    // At most one network probe runs at a time. It runs on its own thread and its
                    // result is read on a later tick.
                    if (!checkingNetwork) {
                        checkNetwork();
                    }
                    attemptConnecting(totalAttempts, attempts);
                }
            }
        }, 1000);
    }

    private void checkNetwork() {
        checkingNetwork = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkingNetwork = false;
                networkAvailable = LudoApplication.isNetworkAvailable(PusherActivity.this);
            }
        }).start();
    }

    private void networkConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rejoiningPopup != null && rejoiningPopup.isShowing() && matchStatus == MatchStatus.STARTED) {
                    rejoiningPopup.setTitleText("Rejoining the match");
                    rejoiningPopup.setMessageText("Connected, rejoining the match, please wait..");
                }
            }
        });
    }

    /**
     * totalTime is the counter value at disconnection plus the reconnect seconds spent. For
     * example, 10 + 4 = 14 is under 16, so the turn resumes. 20 times out, and 26 or more falls
     * back to the cached messages.
     */
    private void handleSelfPlayerRejoined() {
        Log.d("WHILOGS", "handleSelfPlayerRejoined");
        pusherManager.publishMatchRejoinedEvent();

        rejoiningPopup.dismiss();

        int totalTime = playerDisconnectedCount + playerConnectedAttempts;
        Log.d("WHILOGS", "totalTime: " + totalTime);

        if (currentMatchPlayer.isSelfPlayer()) {
            if (totalTime < 16) {
                Log.d("WHILOGS", "resuming counter");
                resumeCounter();
            } else if (totalTime < 26) {
                Log.d("WHILOGS", "disconnecting");
                ludoGame.clockTicked(0);
                selfTimedOut();
            } else {
                //fetch cache messages
                Log.d("WHILOGS", "fetching cache messages");
                fetchCacheMessages(true);
            }
        } else {
            // A BOT_SELF bot is driven from this device, so its turn is resumed or timed out
            // locally.
            if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                if (totalTime < 16) {
                    Log.d("WHILOGS", "resuming counter");
                    resumeCounter();
                    runSyncOperationRandomly();
                } else if (totalTime < 26) {
                    Log.d("WHILOGS", "disconnecting");
                    resumeCounter();
                    selfTimedOut();
                } else {
                    //fetch cache messages
                    Log.d("WHILOGS", "fetching cache messages");
                    fetchCacheMessages(true);
                }
            } else {
                Log.d("WHILOGS", "opponent player turn: fetching cache messages");
                fetchCacheMessages(true);
            }
        }
    }

    /**
     * A null player is ignored. A player with no coinType never got a seat and is simply removed.
     */
    private void matchPlayerDropped(MatchPlayer pl) {
        if (pl == null)
            return;

        if (pl.coinType == null) {
            matchPlayers.remove(pl);
            return;
        }

        if (pl.isSelfPlayer()) {
            if (matchStatus == MatchStatus.STARTED) {
                ludoGame.selfPlayerGotDisconnected();
            }
            turnOffTimerAndDisconnect();
        } else {
            // An opponent already marked DISCONNECTED is ignored, so the drop is handled only
            // once.
            if (pl.status == MatchPlayerStatus.DISCONNECTED)
                return;

            handleOpponentPlayerDropEvent(pl);
        }
    }

    /**
     * A reconnecting opponent who returns cancels the pending drop timer and plays again.
     */
    private void opponentSubscribed(MatchPlayer player) {
        if (player.status == MatchPlayerStatus.CONNECTING) {
            if (oppoReconnectRunnable != null) {
                oppoReconnectTimer.removeCallbacks(oppoReconnectRunnable);
            }
            player.type = MatchPlayerType.PLAYER_OPPONENT;
            player.status = MatchPlayerStatus.PLAYING;
        }
    }

    /**
     * Only players who are currently playing react. With no lives left they drop at once;
     * otherwise they become a bot with a reconnect window.
     */
    private void opponentUnsubscribed(MatchPlayer player) {
        if (player.status == MatchPlayerStatus.PLAYING) {
            if (player.totalLifesLeft < 1 || player.status == MatchPlayerStatus.WON) {
                matchPlayerDropped(player);
            } else {
                markPlayerForDisconnection(player);
            }
        }
    }

    private void markPlayerForDisconnection(final MatchPlayer player) {
        switchHostPlayer(player);
        // The hosting device drives the bot as BOT_SELF, and the other devices mirror it as
        // BOT_OPPONENT.
        player.type = isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
        player.status = MatchPlayerStatus.CONNECTING;
        runTimerForOpponent(player);
    }

    /**
     * A timeout costs a life. At zero lives the player is dropped; otherwise the host plays a
     * random move for them.
     */
    private void opponentTimedOut(MatchPlayer pl) {
        if (pl.totalLifesLeft <= 0) {
            matchPlayerDropped(pl);
            return;
        }

        if (pl.type == MatchPlayerType.PLAYER_OPPONENT) {
            if (pl.status == MatchPlayerStatus.PLAYING) {
                markPlayerForDisconnection(pl);
            }
        } else {
            // When the timed-out player is not a live opponent, the player with hostPlayerId is
            // the one marked for disconnection.
            MatchPlayer player = getMatchPlayer(hostPlayerId);
            if (player.status == MatchPlayerStatus.PLAYING) {
                markPlayerForDisconnection(player);
            }
        }
        playerHasLostLife(pl);

        if (pl.totalLifesLeft <= 0) {
            handleOpponentPlayerDropEvent(pl);
        } else if (isHosting) {
            runSyncOperationRandomly();
        }
    }

    /**
     * Only one reconnect timer exists at a time, and each new one cancels the previous. The player
     * is dropped if still CONNECTING after 60 seconds.
     */
    private void runTimerForOpponent(final MatchPlayer pl) {
        if (oppoReconnectRunnable != null) {
            oppoReconnectTimer.removeCallbacks(oppoReconnectRunnable);
        }
        oppoReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (pl.status == MatchPlayerStatus.CONNECTING) {
                    matchPlayerDropped(pl);
                }
            }
        };
        oppoReconnectTimer.postDelayed(oppoReconnectRunnable, 60 * 1000);
    }

}
