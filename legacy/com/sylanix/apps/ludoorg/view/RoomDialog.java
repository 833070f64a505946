/*
 * Shows a room dialog with four player slots, each tied to a group of views in layout_room_dialog,
 * and updates them as players are joining, have joined or have dropped. onCreate loads the layout,
 * builds the four slots in order, hides the last two when totalPlayers is 2, and sets up the
 * shared image loader; the public update methods depend on all of that having run first.
 * playerJoining, playerJoined and playerDropped pick a slot by its status and objectId, store the
 * new state in it and redraw its views. setPlayer writes the same views by position without
 * touching slot state. Close and share clicks go to the IRoomDialogEvent given to the constructor.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sylanix.apps.ludoorg.AppConstants;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.event.IRoomDialogEvent;

import java.util.ArrayList;
import java.util.List;

public class RoomDialog extends Dialog implements View.OnClickListener {

    /**
     * Slot states: JOINING and DROPPED slots can be taken by playerJoined, JOINED slots are
     * occupied, and NOT_PLAYING slots are skipped by both join methods.
     */
    enum PlayerStatus {NOT_PLAYING, JOINING, DROPPED, JOINED}

    /**
     * One slot: the player id now shown there, its state, and the six views that draw it. An empty
     * objectId means nobody has claimed the slot.
     */
    private class Player {
        String objectId;
        PlayerStatus status;

        ImageView avatarImageView;
        ImageView flagImageView;
        ImageView onlineImageView;
        ProgressBar progressBar;
        TextView titleTextView;
        TextView subTitleTextView;

        /**
         * Looks views up through the dialog's findViewById, so a slot can only be built after
         * setContentView has run.
         */
        public Player(String objectId, PlayerStatus status, int avatarImageViewId, int flagImageViewId, int onlineImageViewId, int progressBarId, int titleTextViewId, int subTitleTextViewId) {
            this.objectId = objectId;
            this.status = status;
            this.avatarImageView = (ImageView) findViewById(avatarImageViewId);
            this.flagImageView = (ImageView) findViewById(flagImageViewId);
            this.onlineImageView = (ImageView) findViewById(onlineImageViewId);
            this.progressBar = (ProgressBar) findViewById(progressBarId);
            this.titleTextView = (TextView) findViewById(titleTextViewId);
            this.subTitleTextView = (TextView) findViewById(subTitleTextViewId);
        }
    }

    /**
     * Read only in onCreate, where only the value 2 changes anything.
     */
    private int totalPlayers;
    /**
     * Four entries after init, in slot order, so list index 0 is slot 1 and index 3 is slot 4.
     */
    private List<Player> players = new ArrayList<>();
    private IRoomDialogEvent joinEvent;

    /**
     * Both stay null until onCreate runs, so the update methods need the dialog to be created
     * before they are called.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    public RoomDialog(Activity activity, IRoomDialogEvent joinEvent, int totalPlayers) {
        super(activity);
        this.totalPlayers = totalPlayers;
        this.joinEvent = joinEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_room_dialog);

        // init must come after setContentView, because the slots look up their views, and before
        // set2PlayersMatch, which indexes players 2 and 3.
        init();

        if(totalPlayers == 2) {
            set2PlayersMatch();
        }

        //Setup Image Loader
        initializeImageLoader();

        // Both buttons share this listener, and onClick tells them apart by view id.
        findViewById(R.id.room_close_btn).setOnClickListener(this);
        findViewById(R.id.room_share_btn).setOnClickListener(this);
    }

    private void init() {
        Player p;

        // Every slot starts as JOINING with an empty objectId, so any of them can be claimed by
        // the first join call.
        p = new Player("", PlayerStatus.JOINING, R.id.img_view_guest_avatar_1, R.id.img_view_guest_flag_1, R.id.img_view_guest_status_1, R.id.prg_bar_guest_1, R.id.txt_view_guest_title_1, R.id.txt_view_guest_subtitle_1);
        players.add(p);

        p = new Player("", PlayerStatus.JOINING, R.id.img_view_guest_avatar_2, R.id.img_view_guest_flag_2, R.id.img_view_guest_status_2, R.id.prg_bar_guest_2, R.id.txt_view_guest_title_2, R.id.txt_view_guest_subtitle_2);
        players.add(p);

        p = new Player("", PlayerStatus.JOINING, R.id.img_view_guest_avatar_3, R.id.img_view_guest_flag_3, R.id.img_view_guest_status_3, R.id.prg_bar_guest_3, R.id.txt_view_guest_title_3, R.id.txt_view_guest_subtitle_3);
        players.add(p);

        p = new Player("", PlayerStatus.JOINING, R.id.img_view_guest_avatar_4, R.id.img_view_guest_flag_4, R.id.img_view_guest_status_4, R.id.prg_bar_guest_4, R.id.txt_view_guest_title_4, R.id.txt_view_guest_subtitle_4);
        players.add(p);
    }

    private void initializeImageLoader() {
        // Memory cache size is 20 * 1024 * 1024 = 20,971,520 bytes, and thread priority is
        // Thread.NORM_PRIORITY - 2 = 5 - 2 = 3. LIFO loads the most recently requested image
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(20 * 1024 * 1024).memoryCache(new LruMemoryCache(20 * 1024 * 1024)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // ImageLoader is a process-wide singleton, so this configuration only takes effect if
        // nothing has initialised it yet. Otherwise the earlier configuration stays in use.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // The player drawable is shown while loading, on failure and for an empty URI, so a slot
        // always shows some avatar.
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.player).showImageForEmptyUri(R.drawable.player).showImageOnLoading(R.drawable.player).cacheInMemory(true).cacheOnDisk(true).build();
    }

    public void playerJoined(String playerId, String playerName, int playerAvatarId, int playerCountryId, String playerFbId) {
        Player f = null;
        for (Player p : players) {
            // Takes the first slot in list order that is JOINING or DROPPED, whatever its
            // objectId. For example, with slot 1 JOINED and slot 2 JOINING for id "b", a call for
            // id "c" takes slot 2. If no slot matches, the call does nothing.
            if (p.status == PlayerStatus.JOINING || p.status == PlayerStatus.DROPPED) {
                //This place can be taken up...
                f = p;
                break;
            }
        }

        if (f != null) {
            f.objectId = playerId;
            f.status = PlayerStatus.JOINED;
            // A positive avatar id selects a stored avatar, so 7 gives AVATAR_URL_KADAL_PURA +
            // "7.png". Zero or a negative id falls back to the profile picture URL built from
            // playerFbId.
            if(playerAvatarId > 0) {
                imageLoader.displayImage(AppConstants.AVATAR_URL_KADAL_PURA + playerAvatarId + ".png", f.avatarImageView, displayImageOptions);
            } else {
                imageLoader.displayImage("https://graph.facebook.com/" + playerFbId + "/picture?height=100&width=100", f.avatarImageView, displayImageOptions);
            }
            imageLoader.displayImage(AppConstants.FLAG_URL_KADAL_PURA + playerCountryId + ".png", f.flagImageView, displayImageOptions);
            f.flagImageView.setVisibility(View.VISIBLE);
            f.progressBar.setVisibility(View.GONE);
            f.onlineImageView.setImageResource(R.drawable.online);
            f.titleTextView.setText(playerName);
            f.subTitleTextView.setText("Joined..");
        }
    }

    public void playerJoining(String playerId, String playerName, int playerAvatarId, int playerCountryId, String playerFbId) {
        Player f = null;
        for (Player p : players) {
            // A slot qualifies only if it is free and either unclaimed or already claimed by this
            // playerId. Repeated calls for one player therefore redraw the same slot instead of
            // taking a new one.
            if ((p.status == PlayerStatus.JOINING || p.status == PlayerStatus.DROPPED) && (p.objectId.isEmpty() || p.objectId.equals(playerId))) {
                //This place can be taken up...
                f = p;
                break;
            }
        }

        if (f != null) {
            f.objectId = playerId;
            // The slot stays JOINING, so the next playerJoined call, or a playerJoining call for the
            // same playerId, takes this same slot again if no earlier slot is free.
            f.status = PlayerStatus.JOINING;
            if(playerAvatarId > 0) {
                imageLoader.displayImage(AppConstants.AVATAR_URL_KADAL_PURA + playerAvatarId + ".png", f.avatarImageView, displayImageOptions);
            } else {
                imageLoader.displayImage("https://graph.facebook.com/" + playerFbId + "/picture?height=100&width=100", f.avatarImageView, displayImageOptions);
            }
            imageLoader.displayImage(AppConstants.FLAG_URL_KADAL_PURA + playerCountryId + ".png", f.flagImageView, displayImageOptions);
            f.flagImageView.setVisibility(View.VISIBLE);
            // Unlike playerJoined, the spinner stays visible and the icon shows offline while the
            // player is still connecting.
            f.progressBar.setVisibility(View.VISIBLE);
            f.onlineImageView.setImageResource(R.drawable.offline);
            f.titleTextView.setText(playerName);
            f.subTitleTextView.setText("Joining..");
        }
    }

    public void playerDropped(String playerId) {
        int i = 0;
        Player f = null;
        for (Player p : players) {
            // Matches on objectId alone, whatever the status. An empty playerId therefore matches
            // the first slot whose objectId is empty, including a NOT_PLAYING one.
            if (p.objectId.equals(playerId)) {
                f = p;
                break;
            }

            // i ends as the list index of the matched slot, so it can number the placeholder
            // title.
            i = i + 1;
        }

        if (f != null) {
            // Clearing the id lets playerJoining reuse this slot for any player, and DROPPED keeps
            // it open for playerJoined.
            f.objectId = "";
            f.status = PlayerStatus.DROPPED;
            f.avatarImageView.setImageResource(R.drawable.player);
            f.flagImageView.setVisibility(View.GONE);
            f.progressBar.setVisibility(View.VISIBLE);
            f.onlineImageView.setImageResource(R.drawable.offline);
            // Index 2 gives "Player 3", matching the slot's position on screen.
            f.titleTextView.setText("Player " + (i + 1));
            f.subTitleTextView.setText("Disconnected..");
        }
    }

    public void setPlayer(int position, int avatarId, String playerFbId, int countryId, String playerTitle, String playerSubTitle, boolean isOnline, boolean isDisconnected) {
        ImageView avatarImageView;
        ImageView countryImageView;
        ImageView onlineImageView;
        ProgressBar progressBar;
        TextView titleTextView;
        TextView subTextView;
        // Positions 1 to 3 select slots 2 to 4. Any other value, such as 0, a negative number or
        // anything above 3, falls to slot 1. Views are looked up directly, so the players list and
        // its statuses are not changed.
        switch (position) {
            case 1:
                avatarImageView = (ImageView) findViewById(R.id.img_view_guest_avatar_2);
                countryImageView = (ImageView) findViewById(R.id.img_view_guest_flag_2);
                onlineImageView = (ImageView) findViewById(R.id.img_view_guest_status_2);
                progressBar = (ProgressBar) findViewById(R.id.prg_bar_guest_2);
                titleTextView = (TextView) findViewById(R.id.txt_view_guest_title_2);
                subTextView = (TextView) findViewById(R.id.txt_view_guest_subtitle_2);
                break;
            case 2:
                avatarImageView = (ImageView) findViewById(R.id.img_view_guest_avatar_3);
                countryImageView = (ImageView) findViewById(R.id.img_view_guest_flag_3);
                onlineImageView = (ImageView) findViewById(R.id.img_view_guest_status_3);
                progressBar = (ProgressBar) findViewById(R.id.prg_bar_guest_3);
                titleTextView = (TextView) findViewById(R.id.txt_view_guest_title_3);
                subTextView = (TextView) findViewById(R.id.txt_view_guest_subtitle_3);
                break;
            case 3:
                avatarImageView = (ImageView) findViewById(R.id.img_view_guest_avatar_4);
                countryImageView = (ImageView) findViewById(R.id.img_view_guest_flag_4);
                onlineImageView = (ImageView) findViewById(R.id.img_view_guest_status_4);
                progressBar = (ProgressBar) findViewById(R.id.prg_bar_guest_4);
                titleTextView = (TextView) findViewById(R.id.txt_view_guest_title_4);
                subTextView = (TextView) findViewById(R.id.txt_view_guest_subtitle_4);
                break;
            default:
                avatarImageView = (ImageView) findViewById(R.id.img_view_guest_avatar_1);
                countryImageView = (ImageView) findViewById(R.id.img_view_guest_flag_1);
                onlineImageView = (ImageView) findViewById(R.id.img_view_guest_status_1);
                progressBar = (ProgressBar) findViewById(R.id.prg_bar_guest_1);
                titleTextView = (TextView) findViewById(R.id.txt_view_guest_title_1);
                subTextView = (TextView) findViewById(R.id.txt_view_guest_subtitle_1);
                break;
        }

        if(avatarId > 0) {
            imageLoader.displayImage(AppConstants.AVATAR_URL_KADAL_PURA + avatarId + ".png", avatarImageView, displayImageOptions);
        } else {
            imageLoader.displayImage("https://graph.facebook.com/" + playerFbId + "/picture?height=100&width=100", avatarImageView, displayImageOptions);
        }

        // The flag is only loaded for a positive countryId, but its visibility is still set below.
        // An earlier flag image can therefore stay on screen.
        if(countryId > 0) {
            imageLoader.displayImage(AppConstants.FLAG_URL_KADAL_PURA + countryId + ".png", countryImageView, displayImageOptions);
        }

        // A disconnected player gets the spinner in place of the flag, which is the same layout
        // playerDropped produces.
        if(isDisconnected) {
            countryImageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            countryImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        if(isOnline) {
            onlineImageView.setImageResource(R.drawable.online);
        } else {
            onlineImageView.setImageResource(R.drawable.offline);
        }

        titleTextView.setText(playerTitle);
        subTextView.setText(playerSubTitle);
    }

    /**
     * This overload takes a String and writes to the room-name view in the layout rather than the
     * window title. The layout is only loaded in onCreate, so this needs the dialog to be created
     * first.
     */
    public void setTitle(String titleText) {
        TextView titleTextView = (TextView) findViewById(R.id.txt_view_room_name);
        titleTextView.setText(titleText);
    }

    public void set2PlayersMatch() {
        // The hidden rows match list indexes 2 and 3, the third and fourth slots.
        findViewById(R.id.rel_lyt_player_3).setVisibility(View.GONE);
        findViewById(R.id.rel_lyt_player_4).setVisibility(View.GONE);

        // NOT_PLAYING keeps both join methods from placing anyone in the hidden slots. This needs
        // init to have filled the list, or these index calls fail.
        players.get(2).status = PlayerStatus.NOT_PLAYING;
        players.get(3).status = PlayerStatus.NOT_PLAYING;
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons registered in onCreate are handled, and any other view id is
        // ignored.
        switch (view.getId()) {
            case R.id.room_close_btn:
                joinEvent.dialogCloseButtonClicked();
                break;
            case R.id.room_share_btn:
                joinEvent.dialogShareButtonClicked();
                break;
        }
    }
}
