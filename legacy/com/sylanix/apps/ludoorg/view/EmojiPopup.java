/*
 * Lets the user pick which of up to three players receive an emoji message and reports the picked
 * ids to an IEmojiPopup listener. init stores each slot's id, name and coin color and preselects
 * shown slots. onCreate runs on first show and reads those fields, so init must come before show.
 * Tapping a coin or name toggles that id in the shared selection list and swaps the coin between
 * plain and ticked images. Send hands the list to the listener, and close plays a tap animation
 * before notifying it; non-default themes load images from PNG files in the theme folder.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.games.ludo.main.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

public class EmojiPopup extends Dialog {

	/**
	 * Receives send and close events. The close path only notifies it and does not dismiss the
	 * dialog itself, so what happens next is up to the listener.
	 */
	private final IEmojiPopup popupListener;
	/**
	 * Ids of the players currently selected as recipients. Every shown player's id given to init
	 * that is not null starts out selected, so the popup opens with all shown players ticked.
	 */
	private final List<String> emojiPlayers;
	/**
	 * Per-slot data copied in by init; slot N uses playerIdN, playerColorN and playerNameN
	 * together, and a color of -1 marks the slot as hidden.
	 */
	private String playerId1, playerId2, playerId3;
	private int playerColor1, playerColor2, playerColor3;
	private String playerName1, playerName2, playerName3;

	/**
	 * Shared singleton loader. The constructor initializes it only if nothing has done so yet, so
	 * an earlier configuration made elsewhere stays in effect.
	 */
	private final ImageLoader imageLoader;
	/**
	 * Display options for the default background: cached in memory and on disk, drawn with rounded
	 * corners, and decoded as RGB_565, which keeps no alpha and uses two bytes per pixel.
	 */
	private final DisplayImageOptions roundedCornerOption;

	private final Theme theme;

	/*
	 * Player coin related data arrays
	 */
	private final int[] coinIds = { R.drawable.coin_yellow, R.drawable.coin_green, R.drawable.coin_red,
			R.drawable.coin_blue };
	/**
	 * Both arrays are indexed by the coin color value and list the same four coins in the same
	 * order, so one index picks the plain or ticked image of one coin; shown colors must be 0 to
	 * 3.
	 */
	private final int[] coinSelectedIds = { R.drawable.coin_yellow_tick, R.drawable.coin_green_tick,
			R.drawable.coin_red_tick, R.drawable.coin_blue_tick };

	public EmojiPopup(Activity activity, IEmojiPopup popupListener, Theme theme) {
		super(activity);
		this.popupListener = popupListener;

		this.theme = theme;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}
		// Converts 17 dp to pixels for the corner radius; at a density of 3.0 this is 51 px, and
		// the cast drops any fraction.
		int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				17, getContext().getResources().getDisplayMetrics());
		roundedCornerOption = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(radiusInPixels))
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		this.emojiPlayers = new ArrayList<String>();
	}

	public void init(PlayerData playerData1, PlayerData playerData2, PlayerData playerData3) {
		// A missing player becomes an empty id and color -1, which setPlayerDetails leaves
		// unselected and setPlayerSelection hides.
		String player1Id = (playerData1 != null) ? playerData1.id : "";
		String playerName1 = (playerData1 != null) ? playerData1.name : "";
		int player1Color = (playerData1 != null) ? playerData1.coinType.getValue() : -1;
		String player2Id = (playerData2 != null) ? playerData2.id : "";
		String playerName2 = (playerData2 != null) ? playerData2.name : "";
		int player2Color = (playerData2 != null) ? playerData2.coinType.getValue() : -1;
		String player3Id = (playerData3 != null) ? playerData3.id : "";
		String playerName3 = (playerData3 != null) ? playerData3.name : "";
		int player3Color = (playerData3 != null) ? playerData3.coinType.getValue() : -1;

		init(player1Id, playerName1, player1Color, player2Id, playerName2, player2Color, player3Id, playerName3,
				player3Color);
	}

	public void init(String playerId1, String playerName1, int playerColor1, String playerId2, String playerName2,
			int playerColor2, String playerId3, String playerName3, int playerColor3) {
		setPlayerDetails(playerId1, playerName1, playerColor1, playerId2, playerName2, playerColor2, playerId3,
				playerName3, playerColor3);
	}

	/**
	 * Stores the values that onCreate and the click listener read later. Null ids and hidden
	 * players (color -1) are left out of the initial selection.
	 */
	private void setPlayerDetails(String playerId1, String playerName1, int playerColor1, String playerId2,
			String playerName2, int playerColor2, String playerId3, String playerName3, int playerColor3) {
		this.playerId1 = playerId1;
		this.playerId2 = playerId2;
		this.playerId3 = playerId3;

		this.playerColor1 = playerColor1;
		this.playerColor2 = playerColor2;
		this.playerColor3 = playerColor3;

		this.playerName1 = playerName1;
		this.playerName2 = playerName2;
		this.playerName3 = playerName3;

		// Uses the same color > -1 test that decides visibility in setPlayerSelection, which draws
		// every shown coin with its ticked image.
		if (playerId1 != null && playerColor1 > -1) {
			emojiPlayers.add(playerId1);
		}

		if (playerId2 != null && playerColor2 > -1) {
			emojiPlayers.add(playerId2);
		}

		if (playerId3 != null && playerColor3 > -1) {
			emojiPlayers.add(playerId3);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Resizes on every focus gain to 85% of screen width and 40% of screen height, centered.
		// On a 1080 x 1920 screen that is 918 x 768 px.
		if (hasFocus) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			Window dialogWindow = getWindow();
			if (dialogWindow != null) {
				// Copies the current attributes first, so only size and gravity change and the
				// other window settings are kept.
				params.copyFrom(dialogWindow.getAttributes());
				double height = getContext().getResources().getDisplayMetrics().heightPixels;
				params.height = (int) (height * 0.40);
				double width = getContext().getResources().getDisplayMetrics().widthPixels;
				params.width = (int) (width * 0.85);
				params.gravity = Gravity.CENTER;
				dialogWindow.setAttributes(params);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView; Android throws if a window
		// feature is requested after content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_popup_emoji);
		// Transparent window background, so only the layout's own background image shows, with its
		// rounded corners.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView sendBtn = (ImageView) findViewById(R.id.btn_emoji_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the live selection list, not a copy, so later toggles change what the
				// listener received.
				popupListener.emojiMessageSent(emojiPlayers);
			}
		});

		ImageView imageView = (ImageView) findViewById(R.id.img_popup_bg);
		if (theme.isDefault()) {
			imageLoader.displayImage("drawable://" + R.drawable.dialog_bg, imageView, roundedCornerOption);
		} else {
			setBitmapToImageViewSrc(imageView, "bg");
		}

		// Runs after setContentView because it looks up the coin and label views by id.
		setPlayerSelections();

		ImageView closeButton = (ImageView) findViewById(R.id.btn_emoji_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDialog(view);
			}
		});

		if (!theme.isDefault()) {
			setBitmapToImageViewSrc(sendBtn, "btn_send");
			setBitmapToImageViewSrc(closeButton, "btn_close");
			((TextView) findViewById(R.id.txt_emoji_title)).setTextColor(theme.colorTextWhite);
			((TextView) findViewById(R.id.txt_view_instructions)).setTextColor(theme.colorTextWhite);
			((TextView) findViewById(R.id.txt_player_name_label_1)).setTextColor(theme.colorTextWhite);
			((TextView) findViewById(R.id.txt_player_name_label_2)).setTextColor(theme.colorTextWhite);
			((TextView) findViewById(R.id.txt_player_name_label_3)).setTextColor(theme.colorTextWhite);
		}
	}

	private void setPlayerSelections() {
		ImageView playerCoin1 = (ImageView) findViewById(R.id.img_coin_1);
		TextView playerLabel1 = (TextView) findViewById(R.id.txt_player_name_label_1);
		setPlayerSelection(playerCoin1, playerLabel1, playerColor1, playerName1);

		ImageView playerCoin2 = (ImageView) findViewById(R.id.img_coin_2);
		TextView playerLabel2 = (TextView) findViewById(R.id.txt_player_name_label_2);
		setPlayerSelection(playerCoin2, playerLabel2, playerColor2, playerName2);

		ImageView playerCoin3 = (ImageView) findViewById(R.id.img_coin_3);
		TextView playerLabel3 = (TextView) findViewById(R.id.txt_player_name_label_3);
		setPlayerSelection(playerCoin3, playerLabel3, playerColor3, playerName3);
	}

	private void closeDialog(View button) {
		// The listener is called only when the tap animation ends, so the button visibly reacts
		// before the listener acts.
		Animation animFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
		animFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				popupListener.emojiCloseButtonPressed(EmojiPopup.this);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		button.startAnimation(animFadeOut);
	}

	/**
	 * A shown slot's coin starts with its ticked image to match its preselection. The hidden case
	 * uses INVISIBLE, so the empty slot still takes up its layout space.
	 */
	private void setPlayerSelection(ImageView coinView, TextView labelView, int colorValue, String name) {
		if (colorValue > -1) {
			coinView.setVisibility(ImageView.VISIBLE);
			coinView.setImageResource(coinSelectedIds[colorValue]);
			// Coin and label get separate listener instances. The listener keeps no state, so a
			// tap on either one toggles the same slot.
			coinView.setOnClickListener(new PlayerSelectionEventListener());
			labelView.setVisibility(TextView.VISIBLE);
			labelView.setText(name);
			labelView.setOnClickListener(new PlayerSelectionEventListener());
		} else {
			coinView.setVisibility(ImageView.INVISIBLE);
			labelView.setVisibility(TextView.INVISIBLE);
		}
	}

	/**
	 * Builds <files dir>/<theme folder>/<name>.png. BitmapFactory.decodeFile returns null for a
	 * missing or unreadable file, which leaves the view with no image.
	 */
	private void setBitmapToImageViewSrc(ImageView imageView, String fileName) {
		String file = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/" + fileName + ".png";
		Bitmap bmp = BitmapFactory.decodeFile(file);
		imageView.setImageBitmap(bmp);
	}

	private class PlayerSelectionEventListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A slot's label id and coin id share one case, so both toggle the same player. A
			// click from any other view matches no case and does nothing.
			int viewId = v.getId();
			ImageView coinView;
			switch (viewId) {
			case R.id.txt_player_name_label_1:
			case R.id.img_coin_1:
				coinView = (ImageView) findViewById(R.id.img_coin_1);
				// Membership in emojiPlayers is the selection state: present means ticked.
				// Removing the id therefore shows the plain coin, and adding it shows the ticked
				// one.
				if (emojiPlayers.contains(playerId1)) {
					emojiPlayers.remove(playerId1);
					coinView.setImageResource(coinIds[playerColor1]);
				} else {
					emojiPlayers.add(playerId1);
					coinView.setImageResource(coinSelectedIds[playerColor1]);
				}
				break;

			case R.id.txt_player_name_label_2:
			case R.id.img_coin_2:
				coinView = (ImageView) findViewById(R.id.img_coin_2);
				if (emojiPlayers.contains(playerId2)) {
					emojiPlayers.remove(playerId2);
					coinView.setImageResource(coinIds[playerColor2]);
				} else {
					emojiPlayers.add(playerId2);
					coinView.setImageResource(coinSelectedIds[playerColor2]);
				}
				break;

			case R.id.txt_player_name_label_3:
			case R.id.img_coin_3:
				coinView = (ImageView) findViewById(R.id.img_coin_3);
				if (emojiPlayers.contains(playerId3)) {
					emojiPlayers.remove(playerId3);
					coinView.setImageResource(coinIds[playerColor3]);
				} else {
					emojiPlayers.add(playerId3);
					coinView.setImageResource(coinSelectedIds[playerColor3]);
				}
				break;
			}


		}
	}
}
