/*
 * Shows a dialog with how often each die face, 1 to 6, came up for the player side and for the
 * opposing side, using counts from a PartStatsData. The constructor prepares the shared image
 * loader. onCreate fills the labels and the twelve count fields, then styles the panel from the
 * default drawable or from theme files in app storage. The close button dismisses the dialog once
 * its click animation ends.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.data.Theme;

public class StatsPopup extends Dialog {

	private final PartStatsData partStatsData;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayRoundCornerImageOptions;

	private final Theme theme;

	public StatsPopup(Context context, PartStatsData partStatsData, Theme theme) {

		super(context);

		this.partStatsData = partStatsData;
		this.theme = theme;
		// Runs in the constructor so that imageLoader and its options exist before onCreate uses
		// them.
		initImageLoader();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if(hasFocus) {

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();

			Window window = getWindow();

			if(window != null) {

				params.copyFrom(window.getAttributes());
				DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

				// The window takes 90% of the screen width, so a 1080 px screen gives 972 px.
				// Height stays as copied from the current attributes.
				params.width = (int) (displayMetrics.widthPixels * 0.9);

				window.setAttributes(params);
				// Centres the resized window. It is applied after setAttributes, so the width
				// change is not undone.
				window.setGravity(Gravity.CENTER);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before super.onCreate and setContentView, because requesting a window feature
		// after content is added throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_popup_stats);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Online matches label the columns "You" and "Opponents". Other matches use "Players" and
		// "Android".
		if(partStatsData.isOnlineMatch) {

			((TextView)findViewById(R.id.txt_you_label)).setText("You");
			((TextView)findViewById(R.id.txt_oppo_label)).setText("Opponents");
		} else {

			((TextView)findViewById(R.id.txt_you_label)).setText("Players");
			((TextView)findViewById(R.id.txt_oppo_label)).setText("Android");
		}

		((TextView)findViewById(R.id.dice_1_you_count)).setText(String.valueOf(partStatsData.diceCountYou1));
		((TextView)findViewById(R.id.dice_2_you_count)).setText(String.valueOf(partStatsData.diceCountYou2));
		((TextView)findViewById(R.id.dice_3_you_count)).setText(String.valueOf(partStatsData.diceCountYou3));
		((TextView)findViewById(R.id.dice_4_you_count)).setText(String.valueOf(partStatsData.diceCountYou4));
		((TextView)findViewById(R.id.dice_5_you_count)).setText(String.valueOf(partStatsData.diceCountYou5));
		((TextView)findViewById(R.id.dice_6_you_count)).setText(String.valueOf(partStatsData.diceCountYou6));

		((TextView)findViewById(R.id.dice_1_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo1));
		((TextView)findViewById(R.id.dice_2_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo2));
		((TextView)findViewById(R.id.dice_3_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo3));
		((TextView)findViewById(R.id.dice_4_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo4));
		((TextView)findViewById(R.id.dice_5_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo5));
		((TextView)findViewById(R.id.dice_6_oppo_count)).setText(String.valueOf(partStatsData.diceCountOppo6));

		ImageView closeButton = (ImageView) findViewById(R.id.btn_stats_dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				closeDialog(v);
			}
		});

		ImageView imgBg = (ImageView)findViewById(R.id.img_stats_dialog_bg);

		if(theme.isDefault()) {
			imageLoader.displayImage("drawable://"+R.drawable.panel_bg, imgBg, displayRoundCornerImageOptions);

		} else {

			setBitmapToImageViewSrc(imgBg, "bg");
			setBitmapToImageViewSrc(closeButton, "btn_close");
		}
	}

	private void closeDialog(View v) {

		// Each click loads a fresh animation, so no listener carries over between clicks.
		Animation closeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);

		closeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Dismisses only after the click animation ends, so the press effect is visible
				// first.
				StatsPopup.this.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		v.startAnimation(closeAnimation);
	}

	private void initImageLoader() {

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
		imageLoader = ImageLoader.getInstance();

		// The singleton is configured only if no other screen set it up first.
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}

		// Converts 17 dp to pixels, which is 34 px at density 2.0.
		int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, getContext().getResources().getDisplayMetrics());

		displayRoundCornerImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(radius))
				.build();
	}

	private void setBitmapToImageViewSrc(ImageView imageView, String filePath) {

		// Loads filesDir/<theme.folderPath>/<name>.png, so "btn_close" reads btn_close.png from
		// the theme folder.
		imageView.setImageBitmap(BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()+"/"+theme.folderPath+"/"+filePath+".png"));
	}
}
