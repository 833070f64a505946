package com.sylanix.apps.ludoorg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.IZipFileDownloader;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.util.ZipFileDownloader;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    private enum MatchMode {
        PRIVATE,
        PUBLIC,
        BOTS
    }

    private List<MatchPlayer> matchPlayers;
    private PartStatsData statsPartData;

    private boolean isHosting;
    private boolean hasDiceStatsDataSaved;

    private MatchStatus matchStatus;
    private MatchMode matchMode;
    private boolean hasInterstitialAdShown = false;
    private boolean isSelfInitiatedDisconnection = false;

    /**
     * BOT_SELF bots belong to this device; BOT_OPPONENT bots belong to another device.
     */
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

    /**
     * Repeat drop events are no-ops: a null player, a player with no coin type, or one already
     * DISCONNECTED returns at once. This guard is what lets the delayed bot drop and
     * dropAllRemainingBots overlap with other drop paths.
     */
    private void handleOpponentPlayerDropEvent(MatchPlayer player) {
        if (player == null || player.coinType == null || player.status == MatchPlayerStatus.DISCONNECTED)
            return;

        updateChatStatus(player, false);

        boolean isLastLifeOver;

        switch (matchMode) {
            case BOTS:
                dropOpponentPlayer(player);
                break;
            case PRIVATE:
                switchHostPlayer(player);
                dropOpponentPlayer(player);
                break;
            case PUBLIC:
                // A player on the last life (totalLifesLeft of 1 or less) is dropped instead of
                // being turned into a bot.
                isLastLifeOver = (player.totalLifesLeft <= 1);

                if (player.status == MatchPlayerStatus.CONNECTING || player.isPhysicalPlayer()) {

                    if (player.id.equals(hostPlayerId))
                        switchHostPlayer(player);

                    if (player.status == MatchPlayerStatus.WON)
                        dropOpponentPlayer(player);

                    else if (isLastLifeOver)
                        dropOpponentPlayer(player);

                    else {
                        // isHosting may have just changed in switchHostPlayer above, so the new
                        // bot's owner is decided after the host role moves. It becomes BOT_SELF on
                        // the hosting device and BOT_OPPONENT on all others.
                        player.type = isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
                        player.status = MatchPlayerStatus.AUTO;
                        ludoGame.enablePlatformIcon(player.coinType, false);
                    }

                    // Counts still-connected physical players, including this device's own player.
                    // When only one is left, the rest of the match continues as a local bots match
                    // and the connection is closed.
                    int physicalPlayersCount = 0;
                    for (MatchPlayer player1 : matchPlayers)
                        if (player1.isPhysicalPlayer() && player1.status != MatchPlayerStatus.DISCONNECTED)
                            physicalPlayersCount += 1;

                    if (physicalPlayersCount == 1) {
                        setBotsMatch();
                        selfDisconnectPusher();
                    }

                    // Only players who carry on as bots reach here; dropped players are handled by
                    // dropOpponentPlayer. On the host a converted player is normally BOT_SELF, so
                    // the else branch runs unless the player won.
                    if (!isLastLifeOver) {
                        if (isHosting) {
                            if (!currentMatchPlayer.id.equals(player.id) && player.type != MatchPlayerType.BOT_SELF)
                                kickCounter(player);
                            else {
                                playerHasLostLife(currentMatchPlayer);
                                runSyncOperationRandomly();
                            }
                        } else
                            kickCounter(player);
                    }

                } else
                    dropOpponentPlayer(player);

                break;
        }
    }

    private void switchHostPlayer(MatchPlayer player) {
        // Acts only when the dropped player is the host. The new host is the first PLAYING
        // physical player in list order, other than the dropped one. If there is none, or it is
        // this device, this device takes over.
        if (player.id.equals(hostPlayerId)) {
            String newHostId = null;

            for (MatchPlayer player1 : matchPlayers) {
                if (player1.isPhysicalPlayer() && player1.status == MatchPlayerStatus.PLAYING && !player1.id.equals(player.id)) {
                    newHostId = player1.id;
                    break;
                }
            }

            if (newHostId == null || newHostId.equals(selfMatchPlayer.id)) {
                isHosting = true;
                hostPlayerId = selfMatchPlayer.id;
            } else {
                isHosting = false;
                hostPlayerId = newHostId;
            }

            // Bot ownership follows the host role: BOT_SELF where isHosting is true, BOT_OPPONENT
            // elsewhere.
            for (MatchPlayer player1 : matchPlayers) {
                if (player1.isBotPlayer())
                    player1.type = (isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT);
            }
        }
    }

    private void dropOpponentPlayer(MatchPlayer player) {
        // The status is set first so the count below excludes this player and any later drop event
        // for it stops at the guard.
        player.status = MatchPlayerStatus.DISCONNECTED;
        queueChatMessage(player, "DROPPED");
        // Requires a non-null coinType; handleOpponentPlayerDropEvent checks this before calling.
        ludoGame.opponentPlayerGotDisconnected(player.coinType.getValue());
        pusherManager.addDisconnectedPlayer(player.id);

        int playersCount = 0;
        for (MatchPlayer player1 : matchPlayers) {
            if (player1.status != MatchPlayerStatus.DISCONNECTED) {
                playersCount += 1;
            }
        }

        // With at most one active player left, the match cannot go on, so the timer stops and the
        // connection closes. Otherwise a second chat notice follows "DROPPED".
        if (playersCount <= 1) {
            turnOffTimerAndDisconnect();
        } else {
            queueChatMessage(player, "DISCONNECTED");
        }
    }

    private void dropAllRemainingBots() {
        // Each remaining bot goes through the normal drop path, so chat updates and the
        // last-player disconnect still apply.
        for (MatchPlayer player : matchPlayers)
            if (player.status != MatchPlayerStatus.DISCONNECTED && (player.type == MatchPlayerType.BOT_SELF || player.type == MatchPlayerType.BOT_OPPONENT))
                handleOpponentPlayerDropEvent(player);
    }

    private void dropWinningBotPlayer(final MatchPlayer botPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside runOnUiThread, so it binds to the main looper. The
                // winning bot leaves after a random 5000 to 15000 ms delay, and the drop guard
                // re-checks its status when the delay ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleOpponentPlayerDropEvent(botPlayer);
                    }
                }, MathUtils.random(5000, 15000));
            }
        });
    }

    private void selfTimedOut() {
        // The exit is published while the connection is still open, and only then is it closed.
        publishMatchExit();
        turnOffTimerAndDisconnect();
        informUserAndClose("Network Problem", "Sorry, we are unable to connect to game server, please check your network connection and try again.");
    }


    /****************************************************************************
    *                      CHAT EMOJI RELATED FUNCTIONS
    ***************************************************************************/

    private int lastEmojiDownloadPercentage = 0;
    private boolean isEmojiDownloadInProgress = false;

    private void startEmojisDownload() {
        runOnUiThread(new Runnable() {
            public void run() {
                ZipFileDownloader zipFileDownloader = new ZipFileDownloader(PusherActivity.this, "emojiv1.zip", 1600000, "data", new IZipFileDownloader() {
                    @Override
                    public void zipFileDownloading(int percentage) {
                        // Progress is reported in 20% steps, at most one step per callback. For
                        // example, callbacks at 10, 65, 70 and 72 report 20, then 40, then 60. Any
                        // other stored value is never reported again until it is reset to 0.
                        switch (lastEmojiDownloadPercentage) {
                            case 0:
                                if (percentage >= 20) {
                                    lastEmojiDownloadPercentage = 20;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 20:
                                if (percentage >= 40) {
                                    lastEmojiDownloadPercentage = 40;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 40:
                                if (percentage >= 60) {
                                    lastEmojiDownloadPercentage = 60;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 60:
                                if (percentage >= 80) {
                                    lastEmojiDownloadPercentage = 80;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 80:
                                if (percentage >= 100) {
                                    lastEmojiDownloadPercentage = 100;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                        }
                    }
                    @Override
                    public void zipFileDownloadCompleted() {
                        emojisDownloaded();
                        isEmojiDownloadInProgress = false;
                        // Resetting to 0 lets a later download report its steps from the start.
                        lastEmojiDownloadPercentage = 0;
                    }
                    @Override
                    public void zipFileFailed() {
                        emojiDownloadFailed();
                        isEmojiDownloadInProgress = false;
                        lastEmojiDownloadPercentage = 0;
                    }
                });
                zipFileDownloader.execute("https://downloads.example/ludo/emojis/emojiv1.zip");
                // The in-progress flag is set after execute() on the UI thread. Completion and
                // failure both clear it.
                isEmojiDownloadInProgress = true;
            }
        });
    }

    private void emojisDownloading(final int percentage) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloading(percentage);
            }
        });
    }

    private void emojisDownloaded() {
        // The flag is set on the calling thread before the UI callback is posted.
        ludoGame.data.emojiFilesExist = true;
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloadedSuccessfully();
            }
        });
    }

    private void emojiDownloadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloadFailed();
                alertUser(true, "Download Failed", "Please ensure proper internet connection and " +
                        "try again.", null);
            }
        });
    }

    /**
     * In a bots match this device is always the host, so every bot becomes BOT_SELF on later host
     * switches.
     */
    private void setBotsMatch() {
        isHosting = true;
        hostPlayerId = selfMatchPlayer.id;
        matchMode = MatchMode.BOTS;
    }

    private enum MatchStatus {
        LOUNGE,
        STARTED,
        OVER
    }

    private PusherManager pusherManager;
    private MatchPlayer selfMatchPlayer;
    private MatchPlayer currentMatchPlayer;
    private String hostPlayerId = "";

    private FirebaseAnalytics mFirebaseAnalytics;
    private LudoApplication ludoApp;
    private CustomPopup alertPopup;
    private LudoGame ludoGame;
    private StatsPopup statsPopup = null;
    private InterstitialAd interstitialAd;
    private ShorterGameData duplicateGameData;


    private void setActivityWindow() {
        // requestWindowFeature must be called before any content view is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void alertUser(final boolean cancelable, final String title, final String message, final View.OnClickListener listener) {

        // No dialog is built once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                alertPopup = new CustomPopup(PusherActivity.this, 1, ludoApp.currentTheme);
                alertPopup.setCancelable(cancelable);
                alertPopup.setTitle(title);
                alertPopup.setMessage(message);
                alertPopup.show();
                // The caller's listener runs before the popup is dismissed. It may be null.
                alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onClick(v);
                        alertPopup.dismiss();
                    }
                });
                alertPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void informUserAndClose(String title, String message) {

        turnOffTimerAndDisconnect();

        // The popup is non-cancelable, so OK is the only way out. The match is marked OVER before
        // the exit path runs.
        alertUser(false, title, message, new View.OnClickListener() {
            public void onClick(View v) {
                matchStatus = MatchStatus.OVER;
                handleInterstitialAdBeforeExit();
            }
        });
    }


    private void createAdView(RelativeLayout topRelativeLayout) {
        // Create an ad.
        RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);
        final AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        topRelativeLayout.addView(adView, adsParams);

        // Default themes match the ad background to the board type. Other board types keep the
        // default background.
        if (ludoApp.currentTheme.isDefault()) {
            switch (ludoApp.gameData.boardType) {
                case PAPER:
                    adView.setBackgroundColor(Color.rgb(232, 225, 193));
                    break;
                case WHITE:
                    adView.setBackgroundColor(Color.WHITE);
                    break;
                case WOOD:
                    adView.setBackgroundColor(Color.rgb(219, 176, 127));
                    break;
                default:
                    break;
            }
        } else {
            // Non-default themes use their textColorLite. Color.parseColor throws
            // IllegalArgumentException for an unparseable string.
            adView.setBackgroundColor(Color.parseColor(ludoApp.currentTheme.textColorLite));
        }
    }

    private void createInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            // After the ad closes, the activity finishes only while the game is not over.
            public void onAdClosed() {
                if (!ludoGame.isGameOver())
                    finish();
            }
        });
    }

    private void savePlayerScore(int wins) {
        // Order matters: wins are added, the player is saved, and only then is the score
        // submitted.
        ludoApp.addTotalWinsData(wins);
        saveSelfPlayer();

        ludoApp.setGPGSScore();
    }

    private void saveSelfPlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ludoApp.setTotalWins(ludoApp.getTotalWins());
                    ludoApp.saveDOPlayer();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("playerId", ludoApp.selfDOPlayer.objectID);
                    jsonObject.put("wins", ludoApp.getTotalWins());

                    new DOManager(PusherActivity.this).editPlayer(jsonObject, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadCurrentPlayerLeaderBoardScore() {
        Games.getPlayersClient(this, ludoApp.googleSignInAccount)
                .getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Games.getLeaderboardsClient(PusherActivity.this, ludoApp.googleSignInAccount)
                                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_main),
                                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                        LeaderboardVariant.COLLECTION_PUBLIC)
                                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                    @Override
                                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                        // Null data, or no score posted yet, leaves the local win
                                        // count unchanged. Failures have no listener, so they also
                                        // change nothing.
                                        if (leaderboardScoreAnnotatedData != null) {
                                            LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                                            if (score != null) {
                                                long rawScore = score.getRawScore();
                                                // The raw score is a long; the int cast keeps only
                                                // its low 32 bits.
                                                ludoApp.setTotalWins((int)rawScore);
                                            }
                                        }
                                    }
                                });
                    }
                });
    }

    private void sendFirebaseEvent(String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    private void promoAppPressed(final int appNo) {

        runOnUiThread(new Runnable() {
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_VIEW);

                // Each known appNo logs an analytics event before opening its store page.
                switch (appNo) {
                    case 0:
                        sendFirebaseEvent("exit_more_apps_solitaire");
                        ludoApp.sendRedirectDataToSolitaireServer(PusherActivity.this);
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.kcg.solitaire"));
                        break;
                    case 1:
                        sendFirebaseEvent("exit_more_apps_snl");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        break;
                    case 2:
                        sendFirebaseEvent("exit_more_apps_nokia");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        break;
                    case 3:
                        sendFirebaseEvent("exit_more_apps_space");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        break;
                }

                startActivity(intent);
            }
        });
    }

    private void saveDiceOutcomesStatsData() {
        // This guard saves the dice stats at most once per activity.
        if (!hasDiceStatsDataSaved) {
            ludoApp.saveDiceOutcomesOnlineStatsData();
            hasDiceStatsDataSaved = true;
        }
    }

    private void handleUserExit(boolean isDisconnectRequired) {
        // The exit is published only when requested. The timer stop, disconnect and ad handling
        // always run.
        if (isDisconnectRequired) {
            publishMatchExit();
        }
        turnOffTimerAndDisconnect();
        handleInterstitialAdBeforeExit();
    }

    private void turnOffTimerAndDisconnect() {
        // The counter is stopped before the connection is closed.
        stopCounter();
        selfDisconnectPusher();
    }

    private void selfDisconnectPusher() {
        // The flag is set before disconnect() so anything reacting to the disconnect already sees
        // that this device closed it on purpose.
        isSelfInitiatedDisconnection = true;
        pusherManager.disconnect();
    }

    private void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    hasInterstitialAdShown = true;
                }
            }
        });
    }

    /**
     * The interstitial is shown at most once per activity. The player setup is restored before
     * exiting. When the ad is shown, finishing is left to its close listener.
     */
    private void handleInterstitialAdBeforeExit() {
        if (hasInterstitialAdShown) {
            finish();
        } else {
            copyDuplicateData();
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                hasInterstitialAdShown = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Restores name, status and type for all four colours from duplicateGameData and resets their
     * coin indices. duplicateGameData must be non-null here.
     */
    private void copyDuplicateData() {
        ludoApp.gameData.bluePlayerData.name = duplicateGameData.bluePlayerName;
        ludoApp.gameData.bluePlayerData.status = duplicateGameData.bluePlayerStatus;
        ludoApp.gameData.bluePlayerData.type = duplicateGameData.bluePlayerType;
        ludoApp.gameData.bluePlayerData.resetCoinIndices();

        ludoApp.gameData.greenPlayerData.name = duplicateGameData.greenPlayerName;
        ludoApp.gameData.greenPlayerData.status = duplicateGameData.greenPlayerStatus;
        ludoApp.gameData.greenPlayerData.type = duplicateGameData.greenPlayerType;
        ludoApp.gameData.greenPlayerData.resetCoinIndices();

        ludoApp.gameData.redPlayerData.name = duplicateGameData.redPlayerName;
        ludoApp.gameData.redPlayerData.status = duplicateGameData.redPlayerStatus;
        ludoApp.gameData.redPlayerData.type = duplicateGameData.redPlayerType;
        ludoApp.gameData.redPlayerData.resetCoinIndices();

        ludoApp.gameData.yellowPlayerData.name = duplicateGameData.yellowPlayerName;
        ludoApp.gameData.yellowPlayerData.status = duplicateGameData.yellowPlayerStatus;
        ludoApp.gameData.yellowPlayerData.type = duplicateGameData.yellowPlayerType;
        ludoApp.gameData.yellowPlayerData.resetCoinIndices();
    }

    private void handleShowStats() {
        // Stats are not shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        statsPartData.isOnlineMatch = ludoGame.isOnlineMatch;
        statsPopup = new StatsPopup(this, statsPartData, ludoApp.currentTheme);
        statsPopup.show();
    }

    private GameData.CoinType getMatchPlayerCoinType(String playerId) {
        MatchPlayer player = getMatchPlayer(playerId);
        if (player != null) {
            return player.coinType;
        }

        return null;
    }

    /**
     * Linear search that returns the first match, or null when none matches. Every listed player
     * must have a non-null id.
     */
    private MatchPlayer getMatchPlayer(String playerId) {

        for (MatchPlayer player : matchPlayers) {
            if (player.id.equals(playerId)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Matches by enum identity, and returns null when no player holds that colour.
     */
    private MatchPlayer getMatchPlayer(GameData.CoinType coinType) {
        for (MatchPlayer player : matchPlayers) {
            if (player.coinType == coinType) {
                return player;
            }
        }

        return null;
    }

    /**
     * True for any status but DISCONNECTED, including CONNECTING, AUTO and WON.
     */
    private boolean isMatchPlayerPlaying(String playerId) {
        MatchPlayer player = getMatchPlayer(playerId);
        if (player != null && player.status != MatchPlayerStatus.DISCONNECTED) {
            return true;
        }

        return false;
    }
}
