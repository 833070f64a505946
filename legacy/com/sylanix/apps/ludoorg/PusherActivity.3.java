package com.sylanix.apps.ludoorg;
import android.util.SparseArray;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Game activity for online and bot matches. It relays game callbacks to Pusher messages and drives
 * bots played on this device.
 */
public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    private enum MatchStatus {
        LOUNGE, STARTED, OVER
    }

    private enum MatchMode {
        PRIVATE, PUBLIC, BOTS
    }

    private enum MatchPlayerType {
        PLAYER_SELF, PLAYER_OPPONENT, BOT_SELF, BOT_OPPONENT
    }

    private enum MatchPlayerStatus {
        PLAYING, CONNECTING, AUTO, DISCONNECTED, WON
    }

    private enum ActionType {
        ROLL_DICE, CHOOSE_COIN, RETIRE_COIN
    }
    private enum BotMood {
        HAPPY, SAD, ANGRY, NORMAL
    }
    private enum BotDiceThrowDelay {
        SLOW, NORMAL, LIFE_MISS
    }

    /**
     * Holds the action of the current turn, built up by the game callbacks: type, chosen coin,
     * dice result and the coins available to choose from.
     */
    class SyncAction {
        ActionType type;
        int coinIndex;
        int coinPosition;
        int diceResult;
        int[] coinPositions;
        List<Integer> coinIndices;

        /**
         * Numeric codes 0, 1 and 2 for the action types. A null type makes the switch throw
         * NullPointerException, so -1 is only reached by an enum constant not listed here.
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

    private LudoApplication ludoApp;
    private LudoGame ludoGame;
    private PusherManager pusherManager;

    private ChatPopup chatPopup;
    private CustomPopup coinCutPopup;

    private MatchStatus matchStatus;
    private MatchMode matchMode;
    private MatchPlayer currentMatchPlayer;
    private MatchPlayer previousMatchPlayer;
    private MatchPlayer selfMatchPlayer;
    private List<MatchPlayer> matchPlayers;
    private String hostPlayerId = "";

    private SyncAction syncAction;
    private int statsTotalPlayersWon;
    private PartStatsData statsPartData;

    private float width;
    private float height;
    private float widthRatio;
    private float heightRatio;

    private int lastEmojiIndex;
    /**
     * Set when the turn has just passed from this device to another, and reset at each new roll.
     */
    private boolean hasMovedToNextDevice = false;
    /**
     * Set while the counter runs only to wait for queued messages, not to time a visible turn.
     */
    private boolean counterNotUpdatingUI = false;


    @Override
    public void screenDimensionsSet(float width, float height) {
        this.width = width;
        this.height = height;

        // Ratios that turn screen units into percentages. For example, a width of 1080 gives about
        // 0.0926, so x = 540 maps to 50. A zero width gives Infinity, because float division does
        // not throw.
        widthRatio = 100.0f / width;
        heightRatio = 100.0f / height;

        // Board setup is posted to the UI thread and so runs after this callback returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameBoardIsPrepared();
            }
        });
    }

    @Override
    public void coinMoveStarted(boolean isAnimating, int coinIndex, int coinPosition) {
        // A started coin move ends any dice roll in progress. The counter stops only when the move
        // is animated.
        coinMoveStarted = true;
        diceRollingStarted = false;
        syncAction.coinIndex = coinIndex;
        syncAction.coinPosition = coinPosition;
        if( isAnimating ) {
            stopCounter();
        }
    }

    private boolean coinMoveStarted;

    @Override
    public void coinIsMoved(boolean isAnimating, boolean isRetired,
                            int coinIndex, int newCoinPosition) {
        syncAction.coinIndex = coinIndex;
        syncAction.coinPosition = newCoinPosition;
        coinMoveStarted = false;

        // Only bots played on this device react to their own coin moves.
        if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
            currentMatchPlayer.handleCoinMoved(isRetired);
        }
    }

    @Override
    public void coinIsRetired(boolean isAnimating, GameData.CoinType losingCoinType) {
        // Clears the one-shot flag so the next retire is handled again.
        if( isCoinRetireExecuted ) {
            isCoinRetireExecuted = false;
        }
    }



    @Override
    public void playerHasWon(GameData.CoinType coinType, boolean isWon, boolean isRetiredPlayer) {
        saveDiceOutcomesStatsData();

        MatchPlayer wonMatchPlayer = getMatchPlayer(coinType);
        if( wonMatchPlayer != null ) {
            wonMatchPlayer.status = MatchPlayerStatus.WON;
            if( !wonMatchPlayer.isSelfPlayer() ) {
                queueChatMessage(wonMatchPlayer, "Won!..");
            }

            // In a networked match, a host who finishes hands the host role on, since the host
            // must keep playing.
            if( matchMode != MatchMode.BOTS && wonMatchPlayer.id.equals(hostPlayerId) ) {
                switchHostPlayer(wonMatchPlayer);
            }

            // Only the first winner updates the per-colour wins and totalOnlineMatchesPlayed, so
            // each match is counted once.
            if( statsTotalPlayersWon == 0 ) {
                switch (coinType) {
                    case BLUE:
                        ludoApp.statsData.totalOnlineMatchesWonBlue ++;
                        break;
                    case GREEN:
                        ludoApp.statsData.totalOnlineMatchesWonGreen ++;
                        break;
                    case RED:
                        ludoApp.statsData.totalOnlineMatchesWonRed ++;
                        break;
                    case YELLOW:
                        ludoApp.statsData.totalOnlineMatchesWonYellow ++;
                        break;
                }
                ludoApp.statsData.totalOnlineMatchesPlayed ++;
                ludoApp.saveMatchWinningStatsData();
            }

            // Finishing places 1 to 3 are counted from statsTotalPlayersWon before it is
            // incremented below. A fourth place adds nothing.
            if( isRetiredPlayer ) {
                if (statsTotalPlayersWon == 0) {
                    ludoApp.statsData.totalOnlineMatchesWon1++;
                } else if (statsTotalPlayersWon == 1) {
                    ludoApp.statsData.totalOnlineMatchesWon2++;
                } else if (statsTotalPlayersWon == 2) {
                    ludoApp.statsData.totalOnlineMatchesWon3++;
                }
                ludoApp.saveCoinWinningStatsData();
            }

            statsTotalPlayersWon ++;
            // Bots that have finished are dropped right away.
            if( wonMatchPlayer.isBotPlayer() ) {
                dropWinningBotPlayer(wonMatchPlayer);
            }
        }
    }

    @Override
    public void gameOver(GameData gameData) {
        // The match is marked over before data is copied and stats are saved, so later callbacks
        // see OVER.
        matchStatus = MatchStatus.OVER;
        copyDuplicateData();
        saveDiceOutcomesStatsData();


        ludoApp.saveGameOverData(0);

        if( matchMode == MatchMode.BOTS ) {
            dropAllRemainingBots();
        } else {
            // Networked matches restart the counter with 60 rather than the 30 used for a turn.
            kickCounter(60);
        }

        showInterstitialAd();
    }

    @Override
    public void onlinePlayerSelfHasWon(int position) {
        selfMatchPlayer.status = MatchPlayerStatus.WON;
        savePlayerScore(position);
    }

    @Override
    public void onlineEventEmoticonsChosen(final int position, final int emoticonId) {
        // In private matches, choosing an emoticon restarts the self player's counter.
        if( matchMode == MatchMode.PRIVATE ) {
            kickCounter(selfMatchPlayer);

        }

        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishEmoticon(position, emoticonId);
                }
            });
        }

        respondToPlayerForBot();
    }

    @Override
    public void onlineEventRetireCoin(final boolean isRetired, final GameData.CoinType coinType) {
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null coinType skips the bot update, but the retire choice is still
                    // published.
                    if (coinType != null) {
                        MatchPlayer opponentOrPlayer = getMatchPlayer(coinType);
                        if (opponentOrPlayer != null) {
                            if (opponentOrPlayer.type == MatchPlayerType.BOT_SELF) {
                                opponentOrPlayer.handleOpponentCuttingCoin(isRetired);
                            }
                        }
                    }
                    publishRetireCoin(isRetired);
                }
            });
        }
    }

    @Override
    public void onlineEventCoinIsChosen(final int coinPosition) {
        syncAction.coinPosition = coinPosition;
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishCoinSelection(coinPosition);
                }
            });
        }
    }

    @Override
    public void onlineEventDiceIsThrown(final int diceValue, final float thrownX, final float thrownY, final float targetX, final float targetY) {
        syncAction.diceResult = diceValue;
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishDiceThrow(diceValue, thrownX, thrownY, targetX, targetY);
                }
            });
        }
    }

    @Override
    public void onlineEventEmojiChosen(int emojiIndex) {
        sendFirebaseEvent("emoji_" + emojiIndex);

        // Kept in a field because the Runnable reads lastEmojiIndex when it runs. A newer choice
        // made before then is the one that gets sent.
        lastEmojiIndex = emojiIndex;
        if( matchMode == MatchMode.PRIVATE ) {
            kickCounter(selfMatchPlayer);
        }

        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Emojis go only to other players who are still PLAYING. Disconnected, auto
                    // and won players are left out.
                    List<String> gotoPlayerIds = new ArrayList<String>();
                    for (MatchPlayer player : matchPlayers) {
                        if (!player.isSelfPlayer() && player.status == MatchPlayerStatus.PLAYING) {
                            gotoPlayerIds.add(player.id);
                        }
                    }

                    publishEmoji(selfMatchPlayer, lastEmojiIndex, gotoPlayerIds);
                }
            });
        }

        respondToPlayerForBot();
    }

    @Override
    public void showChatDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is not shown once the activity is finishing.
                if ( isFinishing() ) {
                    return;
                }

                chatPopup.show();
                publishChatStatus(selfMatchPlayer, true);
            }
        });
    }

    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( isFinishing() )
                    return;

                final ExitPopup exitPopup = new ExitPopup(PusherActivity.this, ludoApp.currentTheme);
                exitPopup.setCancelable(false);
                exitPopup.show();
                exitPopup.setCloseButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitPopup.dismiss();
                        ludoGame.popupExitPressed(false);
                    }
                });

                exitPopup.setYesButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitPopup.dismiss();
                        ludoGame.popupExitPressed(true);
                    }
                });

                exitPopup.setNoButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitPopup.dismiss();
                        ludoGame.popupExitPressed(false);
                    }
                });

                exitPopup.setPromoAppButton(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoAppPressed(0);
                    }
                });
                exitPopup.setPromoAppButton(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoAppPressed(1);
                    }
                });
                exitPopup.setPromoAppButton(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoAppPressed(2);
                    }
                });
                exitPopup.setPromoAppButton(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoAppPressed(3);
                    }
                });
            }
        });
    }

    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( isFinishing() )
                    return;

                // A new two-button popup replaces coinCutPopup on every call. The button handlers
                // dismiss whichever popup the field holds when they are clicked.
                coinCutPopup = new CustomPopup(PusherActivity.this, 2, ludoApp.currentTheme);
                coinCutPopup.setCancelable(false);
                coinCutPopup.setTitle("Coin Cut");
                coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
                coinCutPopup.show();

                coinCutPopup.setPopupButton(0, "Yes", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        coinCutPopup.dismiss();
                        ludoGame.popupCoinCutPressed(true);
                    }
                });

                coinCutPopup.setPopupButton(1, "No", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        coinCutPopup.dismiss();
                        ludoGame.popupCoinCutPressed(false);
                    }
                });
            }
        });
    }

    /**
     * Each new self turn clears the hand-off flag set in opponentToRollDice.
     */
    @Override
    public void selfPlayerToRollDice() {
        hasMovedToNextDevice = false;
        diceRollingStarted = false;

        setCurrentMatchPlayer(selfMatchPlayer);
        syncAction.type = ActionType.ROLL_DICE;
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    @Override
    public void selfPlayerToChooseCoin(List<Integer> coinIndices, int[] coinPositions) {
        diceRollingStarted = false;

        syncAction.type = ActionType.CHOOSE_COIN;
        syncAction.coinIndices = coinIndices;
        syncAction.coinPositions = coinPositions;

        setCurrentMatchPlayer(selfMatchPlayer);
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    @Override
    public void selfPlayerToCutCoin() {
        diceRollingStarted = false;

        setCurrentMatchPlayer(selfMatchPlayer);
        syncAction.type = ActionType.RETIRE_COIN;
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    private boolean diceRollingStarted;
    @Override
    public void diceRollStarted(int currentDiceValue, boolean isAnimating) {
        syncAction.diceResult = currentDiceValue;
        diceRollingStarted = true;

        // The turn counter stops once the dice are rolling, so a roll in flight does not time out.
        stopCounter();
    }

    @Override
    public void diceIsThrown(int diceResult, boolean isSelfPlayer) {
        // update stats
        if( isSelfPlayer ) {
            // Only results 1 to 6 are counted. Any other value leaves the stats unchanged.
            switch (diceResult) {
                case 1:
                    ludoApp.statsData.diceCountOnlineYou1 ++;
                    statsPartData.diceCountYou1 ++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineYou2 ++;
                    statsPartData.diceCountYou2 ++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineYou3 ++;
                    statsPartData.diceCountYou3 ++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineYou4 ++;
                    statsPartData.diceCountYou4 ++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineYou5 ++;
                    statsPartData.diceCountYou5 ++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineYou6 ++;
                    statsPartData.diceCountYou6 ++;
                    break;
            }
        } else {
            switch (diceResult) {
                case 1:
                    ludoApp.statsData.diceCountOnlineOppo1 ++;
                    statsPartData.diceCountOppo1 ++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineOppo2 ++;
                    statsPartData.diceCountOppo2 ++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineOppo3 ++;
                    statsPartData.diceCountOppo3 ++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineOppo4 ++;
                    statsPartData.diceCountOppo4 ++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineOppo5 ++;
                    statsPartData.diceCountOppo5 ++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineOppo6 ++;
                    statsPartData.diceCountOppo6 ++;
                    break;
            }
        }
        // Marks the dice stats as changed since the last save.
        hasDiceStatsDataSaved = false;
    }

    @Override
    public void opponentToRollDice(GameData.CoinType opponentCoinType, int opponentDiceValue, int opponentPlayerIndex) {
        hasMovedToNextDevice = false;
        counterNotUpdatingUI = false;
        diceRollingStarted = false;

        syncAction.type = ActionType.ROLL_DICE;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        if( matchMode == MatchMode.BOTS ) {
            handleSelfBotRollingDice(opponentDiceValue, opponentPlayerIndex);
        } else {
            // Once the self player has won, every later turn goes to
            // handleOpponentDeviceRollingDice, including turns of BOT_SELF players. Bot turns on
            // this device are then no longer driven from here.
            if( selfMatchPlayer.status == MatchPlayerStatus.WON ) {
                handleOpponentDeviceRollingDice();

            } else {

                // A turn has moved to another device only when the previous player was played here
                // (PLAYER_SELF or BOT_SELF) and the new one is played elsewhere (PLAYER_OPPONENT
                // or BOT_OPPONENT).
                if (previousMatchPlayer.type == MatchPlayerType.PLAYER_SELF || previousMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT) {
                        hasMovedToNextDevice = true;
                    }
                }

                // While outbound messages are still queued, the opponent's turn is not started.
                // The player is shown as connecting and the counter resumes with
                // counterNotUpdatingUI set. The hand-off waits until the queue is empty.
                if (hasMovedToNextDevice) {
                    if (outboundMessageQueue.size() == 0) {
                        handleOpponentDeviceRollingDice();
                    } else {
                        counterNotUpdatingUI = true;
                        ludoGame.setPlayerConnecting(currentMatchPlayer.coinType);
                        resumeCounter();
                    }
                } else if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                    // handling bots
                    handleSelfBotRollingDice(opponentDiceValue, opponentPlayerIndex);
                } else {
                    handleOpponentDeviceRollingDice();
                }
            }

            offsetCounterForOpponentEvent();
            // The flag is cleared before executeSyncMessage, so that call does not see a message
            // as still in progress.
            isSyncMessageGettingExecuted = false;
            executeSyncMessage();
        }
    }

    @Override
    public void opponentToChooseCoin(GameData.CoinType opponentCoinType, List<Integer> availableCoinIndices, int[] availableCoinPositions) {
        diceRollingStarted = false;

        syncAction.type = ActionType.CHOOSE_COIN;
        syncAction.coinIndices = availableCoinIndices;
        syncAction.coinPositions = availableCoinPositions;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        // With no matching player, no counter is started, but the counter offset and sync steps
        // below still run.
        if( currentMatchPlayer != null ) {
            kickCounter(30);

            if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                // handling bots
                if( matchMode == MatchMode.BOTS ) {

                    // time to miss the life
                    if( currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.LIFE_MISS
                            && currentMatchPlayer.totalLifesLeft > currentMatchPlayer.botMinLifesToPlay ) {
                        // MathUtils.random(int, int) includes both ends, so this is a 1 in 51
                        // chance. When it hits, the bot does not choose a coin and loses the life.
                        // This only happens while its lives stay above botMinLifesToPlay.
                        int val = MathUtils.random(0, 50);
                        if( val == 25 ) {
                            // This early return also skips offsetCounterForOpponentEvent and
                            // executeSyncMessage below.
                            return;
                        }
                    }

                    sendHttpEventForBots(7, 15, 1000, 4000, null);
                } else {
                    if( currentMatchPlayer.status == MatchPlayerStatus.CONNECTING ) {
                        // A bot whose host is still connecting gets no move here, and the sync
                        // steps at the end of the method are skipped.
                        return;
                    }

                    runSyncOperationRandomly(500, 1000);
                }
            }
        }

        offsetCounterForOpponentEvent();
        isSyncMessageGettingExecuted = false;
        executeSyncMessage();
    }

    @Override
    public void opponentToRetireCoin(GameData.CoinType opponentCoinType, GameData.CoinType selfCoinType) {
        diceRollingStarted = false;

        syncAction.type = ActionType.RETIRE_COIN;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        if( currentMatchPlayer != null ) {
            kickCounter(30);

            if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                // handling bots
                if( matchMode == MatchMode.BOTS ) {
                    // An angry or sad bot, or one with a negative botCoinCutParity, always cuts.
                    // Otherwise it never cuts after its opponent declined to cut. Failing both, it
                    // cuts on random(0, 5) > 0, which is 5 chances in 6.
                    if ((currentMatchPlayer.botMood == BotMood.ANGRY || currentMatchPlayer.botMood == BotMood.SAD)
                            || currentMatchPlayer.botCoinCutParity < 0) {
                        cutOpponentCoinByBot = true;
                    } else{
                        if (currentMatchPlayer.hasOpponentNotCutCoin) {
                            cutOpponentCoinByBot = false;
                        } else {
                            cutOpponentCoinByBot = MathUtils.random(0, 5) > 0;
                        }
                    }
                    currentMatchPlayer.handleCuttingOpponentCoin(cutOpponentCoinByBot);

                    MatchPlayer selfCoinTypeMatchPlayer = getMatchPlayer(selfCoinType);
                    // The bot event is sent only when selfCoinType maps to a known player. The
                    // cutting decision above is applied either way.
                    if( selfCoinTypeMatchPlayer != null ) {
                        if (selfCoinTypeMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                            selfCoinTypeMatchPlayer.handleOpponentCuttingCoin(cutOpponentCoinByBot);
                        }

                        sendHttpEventForBots(8, 16, 1000, 4000, null);
                    }
                } else {
                    if( currentMatchPlayer.status == MatchPlayerStatus.CONNECTING ) {
                        return;
                    }

                    runSyncOperationRandomly(500, 2000);
                }
            }
        }

        offsetCounterForOpponentEvent();
        isSyncMessageGettingExecuted = false;
        executeSyncMessage();
    }

    /**
     * The last cut decision made for a bot, which the bot and its victim both receive.
     */
    private boolean cutOpponentCoinByBot;

    private boolean hasDiceStatsDataSaved;

    /**
     * Messages waiting to be sent. Its size decides whether a turn may pass to another device.
     */
    private SparseArray<JSONObject> outboundMessageQueue;

    private boolean isCoinRetireExecuted = false;
    private boolean isSyncMessageGettingExecuted = false;
}
