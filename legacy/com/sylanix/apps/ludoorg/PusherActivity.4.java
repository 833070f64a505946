package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.games.Games;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * This activity runs an online or bot Ludo match on top of the game view. It drives the per-turn
 * timeout counter, the lounge countdown that fills public rooms with bots, and the chat, emoji and
 * drop popups.
 */
public class PusherActivity extends AndroidApplication implements IGameListener,
        PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    // - 1 ------------------
    // Match vars & constants

    private enum CounterPhase {
        PHASE_1,
        PHASE_2,
        PHASE_3
    }

    private enum MatchMode {
        PRIVATE,
        PUBLIC,
        BOTS
    }

    private enum MatchPlayerType {
        PLAYER_SELF,
        PLAYER_OPPONENT,
        BOT_SELF,
        BOT_OPPONENT
    }

    private enum MatchPlayerStatus {
        PLAYING,
        CONNECTING,
        AUTO,
        DISCONNECTED,
        WON
    }

    private enum BotDiceThrowDelay {
        SLOW,
        NORMAL,
        LIFE_MISS
    }


    // - 2 ------------------
    // Member vars & constants

    private LudoApplication ludoApp;
    private PusherManager pusherManager;
    private LudoGame ludoGame;

    private MatchStatus matchStatus;

    private MatchMode matchMode;
    private int roomNo;
    private int totalPlayers;

    private MatchPlayer selfMatchPlayer;
    private MatchPlayer currentMatchPlayer;
    private MatchPlayer previousMatchPlayer;
    private List<MatchPlayer> matchPlayers;

    private LoungePopup loungePopup;
    private ChatPopup chatPopup;
    private EmojiPopup emojiPopup;

    private CustomPopup whichCoinPopup;
    private CustomPopup selfPlayerDropPopup;
    private CustomPopup lastOpponentDropPopup;


    // - 3 ------------------
    // Util vars & constants

    private boolean counting;
    private List<ChatData> chatMessages;
    private int lastEmojiIndex;
    private boolean isEmojiDownloadInProgress = false;

    private long counterKickedTime;
    private boolean hasMovedToNextDevice = false;
    private boolean counterNotUpdatingUI = false;
    private int count = 0;
    private int targetCount = 0;
    private boolean timedOut = false;
    private int lastOpponentEventCounterDifference = 0;
    private CounterPhase counterPhase = CounterPhase.PHASE_1;

    private SparseArray<JSONObject> outboundMessageQueue;
    private List<JSONObject> botRawObjects;
    private List<JSONObject> publicMatchBotRawObjects;

    private CountDownTimer counter;
    /**
     * Inclusive range, so 3 to 8 messages.
     */
    private int keepQuietMessageThreshold = MathUtils.random(3, 8);
    private int publicMatchRoomExpiry = 0;
    private int publicMatchBot1TriggerTime = 0;
    private int publicMatchBot2TriggerTime = 0;


    // - 4 ------------------
    // IGameListener members

    @Override
    public void showLastOpponentDropPopup(int noOfDroppedPlayers) {
        // The counter stops before the popup is posted, so no timeout fires while the player
        // decides.
        stopCounter();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is shown once the activity is finishing. A second drop event also
                // cannot stack another popup over one already shown.
                if (isFinishing()
                        || (lastOpponentDropPopup != null && lastOpponentDropPopup.isShowing())) {
                    return;
                }
                setAllMatchPlayersLifesLost();
                lastOpponentDropPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                lastOpponentDropPopup.setCancelable(false);
                lastOpponentDropPopup.setTitle("Opponent Dropped");
                // The score is saved only when the self player has a score of 33 or more.
                if (ludoGame.getPlayerScore(selfMatchPlayer.coinType) >= 33) {
                    savePlayerScore(noOfDroppedPlayers);
                    lastOpponentDropPopup.setMessage("All your opponents got dropped from match, " +
                            "You will be given the winning score. \n" +
                            "Do you want to continue the same match with Android?");
                } else {
                    lastOpponentDropPopup.setMessage("All your opponents got dropped from match. " +
                            "\nDo you want to continue the same match with Android?");
                }
                lastOpponentDropPopup.show();
                lastOpponentDropPopup.setPopupButton(
                        0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastOpponentDropPopup.dismiss();
                                ludoGame.popupLastOpponentDropPressed(true);
                            }
                        });
                lastOpponentDropPopup.setPopupButton(
                        1, "Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastOpponentDropPopup.dismiss();
                                ludoGame.popupLastOpponentDropPressed(false);
                            }
                        });
            }
        });
    }

    @Override
    public void showSelfPlayerDropPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog must not be shown on an activity that is finishing.
                if (isFinishing()) {
                    return;
                }
                setAllMatchPlayersLifesLost();
                selfPlayerDropPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup
                        .setMessage("You are dropped from the match. Do you want to continue " +
                                "the same match with Android?");
                selfPlayerDropPopup.show();
                selfPlayerDropPopup.setPopupButton(
                        0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selfPlayerDropPopup.dismiss();
                                ludoGame.popupSelfPlayerDropPressed(true);
                            }
                        });
                selfPlayerDropPopup.setPopupButton(
                        1, "Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selfPlayerDropPopup.dismiss();
                                ludoGame.popupSelfPlayerDropPressed(false);
                            }
                        });
            }
        });
    }

    @Override
    public void showWhichCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                whichCoinPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup
                        .setMessage("Do you want to choose the coin at place 1 or 53?");
                whichCoinPopup.show();
                whichCoinPopup.setPopupButton(
                        0, "Place 1", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                whichCoinPopup.dismiss();
                                ludoGame.popupWhichCoinPressed(true);
                            }
                        });
                whichCoinPopup.setPopupButton(
                        1, "Place 53", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                whichCoinPopup.dismiss();
                                ludoGame.popupWhichCoinPressed(false);
                            }
                        });
            }
        });
    }

    @Override
    public void magicNo3TimesThrown() {
        // Achievements are unlocked only when a Google account is signed in.
        if (ludoApp.googleSignInAccount != null) {
            // Unlock achievement
            Games.getAchievementsClient(this, ludoApp.googleSignInAccount)
                    .unlock(getString(R.string.achievement_magic_magnet));
        }
    }

    @Override
    public void playerDecidesOnCoinCut(boolean toCutOrNot) {
        ludoApp.unlockAchievementsForCoinCut(toCutOrNot);
    }

    @Override
    public void downloadEmojis() {
        // Emojis already downloading
        if (isEmojiDownloadInProgress) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertUser(true, "Download Emojis Pack",
                        "Please download the latest pack (1 MB size) to send " +
                                "emojis to your opponents.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startEmojisDownload();
                            }
                        });
            }
        });
    }

    @Override
    public void askForOpponentsToSendEmoji(int emojiIndex) {
        // Kept for emojiMessageSent, which runs after the popup closes.
        lastEmojiIndex = emojiIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                emojiPopup.show();
            }
        });
    }


    // - 5 ------------------
    // IChatPopup methods

    @Override
    public void chatCloseButtonPressed(ChatPopup chatPopup) {
        chatPopup.dismiss();
        // Once the chat window closes, all shown message times are replaced with a generic label.
        for (ChatData chatData : chatMessages) {
            chatData.time = "Few mins ago";
        }
    }

    @Override
    public void chatMessagePicked() {
        // Pick message from list
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.chat_picker_messages, R.layout.fragment_chat_picker);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Pick chat");
        View view = getLayoutInflater().inflate(R.layout.layout_chat_picker, null);
        adb.setView(view);
        final AlertDialog alertDialog = adb.create();
        ListView lv = (ListView) view.findViewById(R.id.list_view_chat_picker);
        lv.setAdapter(adapter);
        alertDialog.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                chatPopup.setChatText(adapter.getItem(position).toString());
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void chatMessageSent(ArrayList<Boolean> playersChooseState, String message) {
        selfMatchPlayer.totalTimesChatMessageSent++;
        // From the threshold on, every further message triggers a bot reply, not just the first.
        if (matchMode == MatchMode.BOTS
                && selfMatchPlayer.totalTimesChatMessageSent >= keepQuietMessageThreshold) {
            respondKeepQuietMessageForBot();
        }

        // To show my messages as well
        queueChatMessage(selfMatchPlayer, message);

        // For players rather than bots
        if (playersChooseState.size() > 0 && matchMode != MatchMode.BOTS) {
            if (matchMode == MatchMode.PRIVATE) {
                // Chatting restarts the turn timer, but only if the self player holds the turn.
                kickCounter(selfMatchPlayer);
            }
            // User has picked some players to send his message
            List<String> receivers = new ArrayList<>();
            List<MatchPlayer> opponents = new ArrayList<>();
            for (MatchPlayer matchPlayer : matchPlayers) {
                if (!matchPlayer.isSelfPlayer()) {
                    opponents.add(matchPlayer);
                }
            }
            for (int i = 0; i < playersChooseState.size(); i++) {
                // playersChooseState is indexed in the order of the non-self players in
                // matchPlayers, and it must be no longer than that list. Only opponents still
                // PLAYING receive the message. If none qualify, the message is published with an
                // empty receiver list.
                if (playersChooseState.get(i) && opponents.get(i).status == MatchPlayerStatus.PLAYING) {
                    receivers.add(opponents.get(i).id);
                }
            }

            // Text over 512 characters is cut, and "..." is appended, so at most 515 characters
            // are sent.
            String messageToSend = (message.length() > 512 ?
                    message.substring(0, 512) + "..." : message);
            publishChatData(selfMatchPlayer, messageToSend, receivers);
        }
    }


    // - 6 ------------------
    // IEmojiPopup methods

    @Override
    public void emojiCloseButtonPressed(EmojiPopup emojiPopup) {
        emojiPopup.dismiss();
    }

    @Override
    public void emojiMessageSent(final List<String> playersChoosen) {
        emojiPopup.dismiss();

        if (playersChoosen.size() > 0) {
            // Sending an emoji during the self player's own turn restarts the 30 s timer in
            // private matches.
            if (matchMode == MatchMode.PRIVATE && currentMatchPlayer == selfMatchPlayer) {
                kickCounter(30);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishEmoji(selfMatchPlayer, lastEmojiIndex, playersChoosen);
                    ludoGame.opponentsSelectedForEmoji(playersChoosen, lastEmojiIndex);
                }
            });
        }
    }


    // - 7 ------------------
    // ILoungePopup members

    @Override
    public void loungeCloseButtonPressed(LoungePopup loungePopup) {
        loungePopup.dismiss();
        handleUserExit(false);
    }

    @Override
    public void loungeShareRoomNo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ludo Match Room No");
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(roomNo));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Ludo Classic Online"));
            }
        });
    }

    @Override
    public void loungeStartMatchPressed(LoungePopup loungePopup) {
        startPrivateHostMatch();
        // The match starts locally first, then the start event goes out with the player count and
        // the four colour player ids.
        pusherManager.publishStartMatchEvent(0, matchPlayers.size(),
                ludoApp.gameData.greenPlayerData.id, ludoApp.gameData.redPlayerData.id,
                ludoApp.gameData.bluePlayerData.id, ludoApp.gameData.yellowPlayerData.id);
    }


    // - 8 ------------------
    // Counter related

    private void kickCounter(int timeout) {
        targetCount = timeout;
        counterKickedTime = System.currentTimeMillis();
        counting = true;
        // The phase is reset so the 16 s and 26 s steps can fire again for the new turn.
        counterPhase = CounterPhase.PHASE_1;
        if (counter == null) {
            // The timer is built once and lives for the whole activity. Later kicks only reset the
            // target, start time and phase, and onFinish restarts it, so it effectively never
            // ends. Each tick recomputes elapsed seconds from the wall clock instead of counting
            // ticks, so late or skipped ticks cause no drift.
            counter = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (counting) {
                        // Whole seconds since the last kick, truncated; for example 2,999 ms past
                        // gives 1.
                        counted((int) ((System.currentTimeMillis() - counterKickedTime) / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    start();
                }
            }.start();
        }
    }

    private void counted(int secondsPast) {
        // Ticks may still arrive after stopCounter, because the timer itself keeps running.
        if (!counting) {
            return;
        }

        count = secondsPast;

        // After kickCounter(30), the STARTED flow is: PHASE_2 at 16 s, PHASE_3 at 26 s, and
        // counterFinished at 30 s, unless something stops the counter first.
        if (secondsPast >= targetCount) {
            counterFinished();
        } else {
            switch (matchStatus) {
                case LOUNGE:
                    loungePopup.setLoungeTimer(targetCount - secondsPast);
                    if (matchMode == MatchMode.PUBLIC) {
                        // This is decremented once per tick, roughly once a second, not from the
                        // elapsed seconds.
                        publicMatchRoomExpiry--;
                        if (totalPlayers == 2) {
                            // 2 player match
                            if (publicMatchRoomExpiry == 0) {
                                // Start the match with a bot
                                selfDisconnectPusher();
                                setBotsMatch();
                                // The bot pool must hold at least one entry here. It is emptied
                                // right after, so it is drawn from only once.
                                botRawObjects.add(publicMatchBotRawObjects.get(0));
                                publicMatchBotRawObjects.clear();
                                // MathUtils.random with ints is inclusive, so this is 0 to 5 whole
                                // seconds: 0, 1000 … 5000 ms.
                                startBotsJoining((int) (MathUtils.random(0, 5) * 1000));
                            }
                        } else {
                            // 4 player match
                            if (publicMatchRoomExpiry <= 0) {
                                // Time to start match
                                stopCounter();
                                int physicalPlayers = 0;
                                for (MatchPlayer matchPlayer : matchPlayers) {
                                    if (matchPlayer.isPhysicalPlayer()) {
                                        physicalPlayers++;
                                    }
                                }
                                // If only this device is a real player, the match drops its
                                // connection and is played offline against bots.
                                if (physicalPlayers == 1) {
                                    selfDisconnectPusher();
                                    setBotsMatch();
                                }
                                // The empty seats are filled with bots. With 4 seats and 2 joined,
                                // 2 bots are drawn from the pool before it is cleared.
                                int pendingPlayers = totalPlayers - matchPlayers.size();
                                if (pendingPlayers > 0) {
                                    for (int i = 0; i < pendingPlayers; i++) {
                                        botRawObjects.add(getNewBotPlayer(publicMatchBotRawObjects));
                                    }
                                    publicMatchBotRawObjects.clear();
                                    // 0.5 to 2 seconds
                                    startBotsJoining((int) MathUtils.random(500, 2000));
                                } else {
                                    // Let's start the public match
                                    startPublicMatch();
                                }
                            } else if (pusherManager.hasConnected()) {
                                // This assumes the room expiry started at 60. An expiry of 45
                                // gives timePast 15. The trigger times are compared with ==, so
                                // each bot trigger fires only on that exact tick, and only if the
                                // connection is up on that tick.
                                int timePast = 60 - publicMatchRoomExpiry;
                                if (timePast == publicMatchBot1TriggerTime) {
                                    if (matchPlayers.size() == 1) {
                                        // Add 1 bot
                                        addBotToPublicMatch();
                                    }
                                } else if (timePast == publicMatchBot2TriggerTime) {
                                    if (matchPlayers.size() == 1) {
                                        // Add 2 bot
                                        addBotToPublicMatch();
                                        addBotToPublicMatch();
                                    } else if (matchPlayers.size() == 2) {
                                        // Add 1 bot
                                        addBotToPublicMatch();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case STARTED:
                    if (!counterNotUpdatingUI) {
                        // The value goes negative past 16 s; at 20 s it is 16 - 20 = -4.
                        ludoGame.clockTicked(16 - secondsPast);
                        if (secondsPast >= 16 && counterPhase == CounterPhase.PHASE_1) {
                            counterPhase = CounterPhase.PHASE_2;
                            counterPhased();
                        } else if (secondsPast >= 26 && counterPhase == CounterPhase.PHASE_2) {
                            counterPhase = CounterPhase.PHASE_3;
                            counterPhased();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void counterPhased() {
        if (counterPhase == CounterPhase.PHASE_2) {
            // We need to check whether time out or not
            if (currentMatchPlayer.isSelfPlayer() || currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                // Self player (or own bot) ran out of time
                timedOut = true;
                playerHasLostLife(currentMatchPlayer);
                if (currentMatchPlayer.totalLifesLeft <= 0) {
                    timedOut = false;
                    if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                        // When one of this device's bots runs out of lives, it is dropped like an
                        // opponent. The human player is instead disconnected and the activity
                        // closes.
                        handleOpponentPlayerDropEvent(currentMatchPlayer);
                    } else {
                        selfDisconnectPusher();
                        informUserAndClose("Turns Lost",
                                "Sorry, all your turns lost and you are disconnected " +
                                        "from the match.");
                    }
                } else {
                    runSyncOperationRandomly();
                }
                handleSelfPlayerChatWindow(true, currentMatchPlayer.totalLifesLeft);
            } else {
                ludoGame.setPlayerConnecting(currentMatchPlayer.coinType);
            }
        } else if (counterPhase == CounterPhase.PHASE_3) {
            // Opponent still silent, fetch cached messages
            if (currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT
                    || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT) {
                // Stopping here means counterFinished never runs for an opponent's turn. The wait
                // ends with the cached-message fetch instead.
                stopCounter();
                fetchCacheMessages(false);
            }
        }
    }

    private void counterFinished() {
        if (!counting) {
            return;
        }

        // Counting stops before the switch, so a tick that arrives later cannot finish the counter
        // a second time.
        stopCounter();

        switch (matchStatus) {
            case LOUNGE:
                // No one joined
                loungePopup.dismiss();
                informUserAndClose("No Players", "Sorry, we could not find any matching players."
                        + " Please try again after some time.");
                break;

            case STARTED:
                if (hasMovedToNextDevice) {
                    // Sanitise the queue
                    outboundMessageQueue.clear();
                    // Handle random roll
                    handleOpponentDeviceRollingDice();
                }
                break;

            case OVER:
                // Stop UI status changes
                for (MatchPlayer matchPlayer : matchPlayers) {
                    updateChatStatus(matchPlayer, false);
                }
                // Now time for system disconnect if not a bots match
                if (matchMode != MatchMode.BOTS) {
                    queueChatMessage(selfMatchPlayer, "DISCONNECTED");
                    selfDisconnectPusher();
                }
                break;

            default:
                break;
        }
    }

    private void stopCounter() {
        counting = false;
    }

    private void resumeCounter() {
        counting = true;
    }

    private void kickCounter(MatchPlayer matchPlayer) {
        // The counter restarts only for the player whose turn it is. A null player is ignored.
        // currentMatchPlayer must not be null.
        if (matchPlayer == null || !matchPlayer.id.equals(currentMatchPlayer.id)) {
            return;
        }
        kickCounter(30);
    }

    private void offsetCounterForOpponentEvent() {
        if ((currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT
                || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT)
                && currentMatchPlayer.equals(previousMatchPlayer)) {
            // This moves the start time back so the counter acts as if the opponent's earlier
            // seconds had already passed. A difference of 5 makes 5 s elapse at once. It is then
            // zeroed so the offset applies only once, and only while the same opponent keeps the
            // turn.
            counterKickedTime -= lastOpponentEventCounterDifference * 1000;
            lastOpponentEventCounterDifference = 0;
        }
    }


    // - 9 ------------------
    // Util & other methods

    private int[] getProbableDelay() {
        int fromDelay = 2000;
        int toDelay;
        if (currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.SLOW) {
            toDelay = 8000;
        } else if (MathUtils.random(0, 5) == 4) {
            toDelay = 4000;
        } else {
            fromDelay = 1000;
            toDelay = 2500;
        }
        return new int[]{fromDelay, toDelay};
    }

    private void sendHttpEventForBots(final int msgId, final int event, final int fromDelay,
                                      final int toDelay, final JSONObject jsonObject) {
        // Send after a random delay within the given range
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pusherManager.sendBotsEvents(msgId, event, jsonObject);
            }
        }, MathUtils.random(fromDelay, toDelay));
    }
}
