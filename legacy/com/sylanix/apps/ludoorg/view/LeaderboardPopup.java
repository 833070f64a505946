/*
 * Shows the main leaderboard in a themed dialog that fills most of the screen, loading pages of 25
 * top scores from the Play Games leaderboards client when the user is signed in. loadScores asks
 * for either the first page or the next page of the held score buffer. onScoreboardResult appends
 * only the new entries to the shared scores list. On the first result, initializeListView moves
 * the first three into the header and gives the rest to the adapter, which reads that same list. A
 * spinner picks the time span, and changing it resets the buffer, counters and list before loading
 * again; scrolling to the end while idle fetches the next page.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.LudoApplication;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.PlayerScore;
import com.sylanix.apps.ludoorg.data.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Its state is shared between Task callbacks, the spinner and scroll listeners and the adapter,
 * all of which run on the main thread because the listeners are added without an executor.
 */
public class LeaderboardPopup extends Dialog {

    private final ImageLoader imageLoader;
    private final DisplayImageOptions circleCornerOption;
    /**
     * Null until the first page arrives, or after a time-span change; onScoreboardResult uses null
     * to choose between building the list and just refreshing it.
     */
    private LeaderboardAdapter leaderboardAdapter;
    private ProgressBar progressBar;
    /**
     * Backing data for the adapter, which reads it directly; after initializeListView it holds
     * only the rows below the three moved to the header.
     */
    private List<PlayerScore> scores;
    /**
     * Kept between pages so loadMoreScores can extend it; null means the next load asks for top
     * scores from the start.
     */
    private LeaderboardScoreBuffer scoreBuffer;
    /**
     * How many buffer entries have already been copied into scores, counting any that were later
     * removed.
     */
    private int loadedCount;
    /**
     * True while a page request is in flight; the scroll listener starts no other load until the
     * result or a failure clears it.
     */
    private boolean loadingScores;
    private final String leaderboardId;
    private final boolean hasUserLoggedIn;
    /**
     * Time span used by every request; it starts at all time, which matches spinner position 0.
     */
    private int gpgsLeaderboardTimeline = LeaderboardVariant.TIME_SPAN_ALL_TIME;
    /**
     * The signed-in player's own entry, filled by loadSelfPlayerScore or setScores and drawn by
     * updateSelfPlayer.
     */
    private PlayerScore selfPlayerScore;
    /**
     * Inflated and added to the list only once; its being non-null also tells updateSelfPlayer
     * that the list is ready.
     */
    private View headerView;

    private final LudoApplication ludoApp;
    private final Theme theme;

    public LeaderboardPopup(Activity activity, LudoApplication ludoApp, boolean hasUserLoggedIn) {
        super(activity);
        this.ludoApp = ludoApp;
        leaderboardId = activity.getString(R.string.leaderboard_main);
        scores = new ArrayList<>();
        this.hasUserLoggedIn = hasUserLoggedIn;

        theme = ludoApp.loadAndGetCurrentTheme();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getContext()).build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is configured only the first time and any
        // existing configuration is kept.
        if(!imageLoader.isInited())
            imageLoader.init(configuration);

        // Shared options for every avatar: cached in memory and on disk, drawn with a 256-pixel
        // corner radius so small images come out round, and decoded as RGB_565 at two bytes per
        // pixel.
        circleCornerOption = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(256))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizing is redone each time focus returns, once the window exists; a 1080 by 1920 screen
        // gives a centered window of 972 by 1824 pixels.
        if (hasFocus) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = getWindow();
            if (window != null) {
                layoutParams.copyFrom(window.getAttributes());
                double screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                double newHeight = (screenHeight * 0.95);
                layoutParams.height = (int) newHeight;

                double screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                double newWidth = (screenWidth * 0.90);
                layoutParams.width = (int) newWidth;

                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_popup_leaderboard);
        // The window draws no background of its own, so only the layout's background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressBar = findViewById(R.id.progress_general_leader_board);
        final ImageView close = findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(v);
            }
        });
        // Custom themes recolor the root and title and load the close button image from the
        // theme's folder.
        if (!theme.isDefault()) {
            View rootLayout = findViewById(R.id.root_layout_popup_leaderboard);
            rootLayout.setBackgroundColor(theme.colorBgLite);

            setBitmapToImageViewSrc(close, "btn_close");

            TextView title = findViewById(R.id.txt_chat_title);
            title.setTextColor(theme.colorTextDark);
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // Only a signed-in user gets loading and the time-span spinner; otherwise the progress bar
        // stays visible and the list fills only if setScores is called.
        if(hasUserLoggedIn) {
            loadScores();

            final Spinner spinner = findViewById(R.id.spinner_leaderboard_options);
            spinner.setVisibility(View.VISIBLE);
            // The order must match the position checks in onItemSelected: 0 is all time, 1 is
            // daily, 2 is weekly.
            String[] names = {"All Time", "Today", "This Week"};
            spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, names));
            spinner.setSelection(0);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int timeline;
                    if(position == 1) {
                        timeline = LeaderboardVariant.TIME_SPAN_DAILY;
                    }
                    else if(position == 2) {
                        timeline = LeaderboardVariant.TIME_SPAN_WEEKLY;
                    }
                    else {
                        timeline = LeaderboardVariant.TIME_SPAN_ALL_TIME;
                    }
                    // The spinner also reports its initial selection; position 0 matches the
                    // default span, so that call returns here instead of loading a second time.
                    if(timeline == gpgsLeaderboardTimeline)
                        return;
                    gpgsLeaderboardTimeline = timeline;
                    // Releasing and clearing the buffer makes loadScores request a fresh top page.
                    // Resetting loadedCount lets every entry of that page be appended, and nulling
                    // the adapter makes onScoreboardResult rebuild the list and header.
                    if(scoreBuffer != null) {
                        scoreBuffer.release();
                        scoreBuffer = null;
                    }
                    loadedCount = 0;
                    scores.clear();
                    // The adapter is notified before it is dropped, so the list stops showing the
                    // cleared rows while the new span loads.
                    if(leaderboardAdapter != null)
                        leaderboardAdapter.notifyDataSetChanged();
                    leaderboardAdapter = null;
                    loadScores();
                    loadSelfPlayerScore();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    public void setScores(PlayerScore selfPlayerScore, List<PlayerScore> scores) {
        this.selfPlayerScore = selfPlayerScore;
        this.scores = scores;
        initializeListView();
        updateSelfPlayer();
        progressBar.setVisibility(View.GONE);
    }

    private void loadScores() {
        // loadingScores is set before the request, so a scroll event arriving in the meantime does
        // not start a second one.
        progressBar.setVisibility(View.VISIBLE);
        loadingScores = true;
        if(scoreBuffer == null) {
            // First page: 25 public top scores for the chosen span, without forcing a reload from
            // the server.
            Games.getLeaderboardsClient(getContext(), ludoApp.googleSignInAccount)
                    .loadTopScores(leaderboardId, gpgsLeaderboardTimeline, LeaderboardVariant.COLLECTION_PUBLIC, 25, false)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                            onScoreboardResult(leaderboardScoresAnnotatedData.get());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Only the in-flight flag is cleared, so a later scroll can try again.
                            loadingScores = false;
                        }
                    });
        }
        else {
            // page direction 0: next page
            Games.getLeaderboardsClient(getContext(), ludoApp.googleSignInAccount)
                    .loadMoreScores(scoreBuffer, 25, 0)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                            onScoreboardResult(leaderboardScoresAnnotatedData.get());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            loadingScores = false;
                        }
                    });
        }
    }

    private void onScoreboardResult(@NonNull LeaderboardsClient.LeaderboardScores leaderboardScores) {
        progressBar.setVisibility(View.GONE);
        loadingScores = false;
        LeaderboardScoreBuffer newBuffer = leaderboardScores.getScores();
        // Release is skipped when the result is the very buffer already held, so the entries about
        // to be read stay valid.
        if(scoreBuffer != null && scoreBuffer != newBuffer)
            scoreBuffer.release();
        scoreBuffer = newBuffer;

        // Only buffer entries at an index at or beyond the count already read from earlier
        // buffers are appended. Lower indices are taken as already present, so each page adds
        // just the entries past the old count.
        int lastSize = loadedCount;
        // With 25 entries already read and a new buffer of 50, indices 0 to 24 are skipped and 25
        // to 49 become PlayerScore entries, with the raw score passed as the second argument.
        for(int i = 0; i<scoreBuffer.getCount(); i++) {
            if(i >= lastSize) {
                LeaderboardScore leaderboardScore = scoreBuffer.get(i);
                Player player = leaderboardScore.getScoreHolder();
                PlayerScore score = new PlayerScore(player.getDisplayName(), leaderboardScore.getRawScore(), leaderboardScore.getRank(), player.getIconImageUrl());
                scores.add(score);
            }
        }
        // This counts every buffer entry read, including ones the filter later drops, so the next
        // page starts past them.
        loadedCount = scoreBuffer.getCount();

        // The first result builds the list and header; later pages only refresh the existing
        // adapter.
        if (leaderboardAdapter == null) {
            initializeListView();
        }
        else {
            leaderboardAdapter.notifyDataSetChanged();
        }
    }

    private void initializeListView() {
        ListView listView = findViewById(R.id.list_view_learder_board);

        // A header added twice would show up twice, so it is inflated and attached only on the
        // first call.
        if(headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.fragment_leaderboard_header, listView, false);
            listView.addHeaderView(headerView);
        }

        // drop implausibly high scores
        List<PlayerScore> invalids = new ArrayList<>();
        // Entries above 50000 wins are removed before the top three are picked, so they never
        // reach the header or the list.
        for(int i = 0; i<scores.size(); i++)
            if(scores.get(i).wins > 50000)
                invalids.add(scores.get(i));
        scores.removeAll(invalids);

        if(hasUserLoggedIn) {
            // The self score is requested here so that the header row, which now exists, gets
            // filled when the result arrives.
            loadSelfPlayerScore();
        }

        TextView selfPlayerName = findViewById(R.id.txt_view_self_name);
        TextView selfPlayerRank = findViewById(R.id.txt_view_self_rank);
        TextView selfPlayerWins = findViewById(R.id.txt_view_self_wins);

        TextView top1PlayerName = findViewById(R.id.txt_view_top1_name);
        TextView top1PlayerRank = findViewById(R.id.txt_view_top1_rank);
        TextView top1PlayerWins = findViewById(R.id.txt_view_top1_wins);

        TextView top2PlayerName = findViewById(R.id.txt_view_top2_name);
        TextView top2PlayerRank = findViewById(R.id.txt_view_top2_rank);
        TextView top2PlayerWins = findViewById(R.id.txt_view_top2_wins);

        TextView top3PlayerName = findViewById(R.id.txt_view_top3_name);
        TextView top3PlayerRank = findViewById(R.id.txt_view_top3_rank);
        TextView top3PlayerWins = findViewById(R.id.txt_view_top3_wins);

        // the top three go to the header, the rest stay in the list
        PlayerScore playerScore;
        ImageView imageView;
        // Each block takes the current first entry, so after three removals the list starts at the
        // fourth remaining score; with fewer than three scores, the later header slots are left
        // unset.
        if(!scores.isEmpty()) {
            playerScore = scores.remove(0);
            imageView = headerView.findViewById(R.id.img_view_top1);
            imageLoader.displayImage(playerScore.avatarURI, imageView, circleCornerOption);
            top1PlayerName.setText(playerScore.name);
            top1PlayerWins.setText(playerScore.wins + " wins");
        }

        if(!scores.isEmpty()) {
            playerScore = scores.remove(0);
            imageView = headerView.findViewById(R.id.img_view_top2);
            imageLoader.displayImage(playerScore.avatarURI, imageView, circleCornerOption);
            top2PlayerName.setText(playerScore.name);
            top2PlayerWins.setText(playerScore.wins + " wins");
        }

        if(!scores.isEmpty()) {
            playerScore = scores.remove(0);
            imageView = headerView.findViewById(R.id.img_view_top3);
            imageLoader.displayImage(playerScore.avatarURI, imageView, circleCornerOption);
            top3PlayerName.setText(playerScore.name);
            top3PlayerWins.setText(playerScore.wins + " wins");
        }

        // The adapter is created with no items of its own; its overrides read the scores field.
        leaderboardAdapter = new LeaderboardAdapter(getContext());
        listView.setAdapter(leaderboardAdapter);

        if(!theme.isDefault()) {
            headerView.setBackgroundColor(theme.colorBgLite);

            selfPlayerRank.setTextColor(theme.colorTextDark);
            selfPlayerName.setTextColor(theme.colorTextDark);
            selfPlayerWins.setTextColor(theme.colorTextWhite);

            top1PlayerName.setTextColor(theme.colorTextDark);
            top1PlayerRank.setTextColor(theme.colorTextDark);
            top1PlayerWins.setTextColor(theme.colorTextWhite);

            top2PlayerName.setTextColor(theme.colorTextDark);
            top2PlayerRank.setTextColor(theme.colorTextDark);
            top2PlayerWins.setTextColor(theme.colorTextWhite);

            top3PlayerName.setTextColor(theme.colorTextDark);
            top3PlayerRank.setTextColor(theme.colorTextDark);
            top3PlayerWins.setTextColor(theme.colorTextWhite);

        }

        // Paging on scroll is wired only for signed-in users, since only they have a buffer to
        // extend.
        if(hasUserLoggedIn) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Latest values from onScroll, read when the scroll state changes.
                private int currentFirstVisibleItem;
                private int currentScrollState;
                private int currentVisibleItemCount;
                private int totalItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    this.currentScrollState = scrollState;
                    // The end-of-list check runs on every state change, so coming to rest at the
                    // bottom triggers the next page.
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                    this.totalItem = totalItemCount;
                }

                private void isScrollCompleted() {
                    // The next page loads only when the last item is fully in view (total 26,
                    // first visible 20, visible count 6), scrolling has stopped, and no load is
                    // running. The loadingScores field serves as the in-flight flag.
                    // totalItem includes the header row.
                    if (((totalItem - currentFirstVisibleItem) == currentVisibleItemCount) && this.currentScrollState == SCROLL_STATE_IDLE && !loadingScores) {
                        loadScores();
                    }
                    else {
                        // When no load starts, the progress bar is hidden.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void loadSelfPlayerScore() {
        // The result arrives later and updates the header row then; if the data or the score is
        // null, the previous self entry is kept.
        Games.getLeaderboardsClient(getContext(), ludoApp.googleSignInAccount)
                .loadCurrentPlayerLeaderboardScore(leaderboardId, gpgsLeaderboardTimeline, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        if (leaderboardScoreAnnotatedData != null) {
                            LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                            if(score != null) {
                                Player player = score.getScoreHolder();
                                // The raw score and rank are copied the same way as for list
                                // entries.
                                selfPlayerScore = new PlayerScore(player.getDisplayName(), score.getRawScore(), score.getRank(), player.getIconImageUrl());
                                updateSelfPlayer();
                            }
                        }
                    }
                });
    }

    /**
     * This needs headerView, so it does nothing before initializeListView has run. A rank of 0 or
     * less is shown as "100,000+".
     */
    private void updateSelfPlayer() {
        if(headerView == null)
            return;
        ImageView imageView = headerView.findViewById(R.id.img_view_self);
        imageLoader.displayImage(selfPlayerScore.avatarURI, imageView, circleCornerOption);

        // A rank of 12 reads "Rank - 12".
        if(selfPlayerScore.rank > 0)
            ((TextView)headerView.findViewById(R.id.txt_view_self_rank)).setText("Rank - "+selfPlayerScore.rank);
        else
            ((TextView) headerView.findViewById(R.id.txt_view_self_rank)).setText("Rank - 100,000+");
        ((TextView)headerView.findViewById(R.id.txt_view_self_wins)).setText(selfPlayerScore.wins + " wins");
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop frees the buffer's data; nulling it means any later loadScores starts
        // again from the top page.
        if(scoreBuffer != null) {
            scoreBuffer.release();
            scoreBuffer = null;
        }
    }

    private void closeDialog(View v) {
        // Dismissal waits for the click animation to end, so the animation plays on the button
        // first.
        final Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
        v.startAnimation(showAnimation);
    }

    private void setBitmapToImageViewSrc(ImageView view, String fileName) {
        // Reads filesDir/<theme folder>/<name>.png; if decoding fails, BitmapFactory returns null
        // and the view is left with no image.
        Bitmap btnBitmap = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/" + fileName + ".png");
        view.setImageBitmap(btnBitmap);
    }

    /**
     * Caches one row's views in its tag, so recycled rows skip the lookups.
     */
    private class ViewHolder {
        TextView playerRankView;
        TextView playerNameView;
        TextView playerWinsView;
        ImageView playerAvatarView;
    }

    /**
     * Declared over String, but it stores no items of its own; getCount and getView take
     * everything from the shared scores list.
     */
    private class LeaderboardAdapter extends ArrayAdapter<String> {

        LeaderboardAdapter(Context context) {
            super(context, R.layout.fragment_leaderboard_player);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // position counts from the first list row below the header.
            final PlayerScore score = scores.get(position);

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.fragment_leaderboard_player, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.playerRankView = view.findViewById(R.id.txt_view_player_rank);
                viewHolder.playerNameView = view.findViewById(R.id.txt_view_player_name);
                viewHolder.playerWinsView = view.findViewById(R.id.txt_view_player_wins);
                viewHolder.playerAvatarView = view.findViewById(R.id.img_view_player_avatar);

                // Theme styling is applied only when a row is first inflated; recycled rows keep
                // it.
                if(!theme.isDefault()) {
                    view.setBackgroundColor(theme.colorBgLite);
                    setBitmapToImageViewSrc(viewHolder.playerAvatarView, "avatar_pad");

                    viewHolder.playerRankView.setTextColor(theme.colorTextDark);
                    viewHolder.playerNameView.setTextColor(theme.colorTextDark);
                    viewHolder.playerWinsView.setTextColor(theme.colorTextWhite);
                }

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // List rows follow the three header entries, so position 0 is shown as rank 4.
            viewHolder.playerRankView.setText(String.valueOf((position+4)));
            viewHolder.playerNameView.setText(score.name);
            viewHolder.playerWinsView.setText(score.wins + " total wins");
            imageLoader.displayImage(score.avatarURI, viewHolder.playerAvatarView, circleCornerOption);

            return view;
        }

        @Override
        public int getCount() {
            // The count follows the shared list, so appends and removals there appear after
            // notifyDataSetChanged.
            return scores.size();
        }
    }
}
