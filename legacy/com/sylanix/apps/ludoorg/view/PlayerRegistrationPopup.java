/*
 * Shows a dialog where a player enters a name, picks an avatar and a country, and then passes the
 * result to an IPlayerRegistration listener. onCreate builds the views and fetches the avatar
 * count over HTTP. It then styles the panel from the default drawable or from theme files in app
 * storage. The public setters prefill the form and need onCreate to have run, because they use
 * views and the image loader set up there. A ViewFlipper holds the home screen at child 0 and the
 * anonymous entry screen at child 1, and the close button and disclaimer move between them.
 * avatarImageId, countryFlagId and hasFBProfileSet are shared by the pickers, the setters and the
 * submit validation.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.login.widget.LoginButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.DOPlayer;
import com.sylanix.apps.ludoorg.data.Theme;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerRegistrationPopup extends Dialog{

	private final Activity activity;
	private final Theme theme;
	private final IPlayerRegistration listener;
	/**
	 * One animation instance is reused by every close-button click, and closeDialog replaces its
	 * listener on each click.
	 */
	private final Animation onClickAnimation;

	private ViewFlipper viewFlipper;

	/**
	 * Zero means no avatar is picked yet. It is set to a 1-based grid position or a stored profile
	 * ID, and validation treats any value at or below zero as unset.
	 */
	private int avatarImageId = 0;
	/**
	 * Read by setCountryName as entry countryFlagId-1 of country_arrays, so 1 shows the first
	 * country name.
	 */
	private int countryFlagId = 0;

	/**
	 * Sets the size of the avatar grid. It starts at 310 in onCreate and is replaced by the server
	 * count if that reply arrives and parses before the grid is opened.
	 */
	private int totalAvatars;

	/**
	 * Avatar files are addressed as this prefix plus the id plus .png, so id 7 gives
	 * ".../avatars/7.png".
	 */
	private final String avatarImageURL = "http://assets.example/ludo/avatars/";

	private EditText playerName;
	private LinearLayout anonymousDisclaimerLayout;

	private ImageView profileImage;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions displayRoundCornerImageOptions;

	private TextView inValidUserDetailAlert;
	public LoginButton loginButton;

	/**
	 * Set once Facebook details are filled in, which lets submit pass without a picked avatar.
	 * onCreate resets it to false.
	 */
	public boolean hasFBProfileSet = false;

	public PlayerRegistrationPopup(Activity context, IPlayerRegistration listener, Theme theme) {

		super(context);
		this.activity = context;
		this.listener = listener;
		this.theme = theme;

		onClickAnimation = AnimationUtils.loadAnimation(context, R.anim.on_click);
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
				// Height and other attributes stay as copied from the current window.
				params.width = (int) (displayMetrics.widthPixels * 0.9);
				params.gravity = Gravity.CENTER;

				window.setAttributes(params);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before super.onCreate and setContentView, because requesting a window feature
		// after content is added throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		hasFBProfileSet = false;
		setContentView(R.layout.layout_popup_registration);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		loginButton = (LoginButton) findViewById(R.id.btn_login_fb);
		totalAvatars = 310;
		AsyncHttpClient client = new AsyncHttpClient();
		String url = new StringBuilder().append("http://203.0.113.10:8081/").append("getavatarscount").toString();
		// The request is asynchronous, so the user can open the avatar grid before the reply
		// lands, and the grid then uses the default count. A reply without an integer "count"
		// leaves the previous value.
		client.get(getContext(), url, null, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				try {
					totalAvatars = response.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper_player_registration);
		// The first call starts on child 0. The in animation is only set when another child is
		// showing.
		showRegistrationHomeScreen();

		// close button
		ImageView closeButton = (ImageView) findViewById(R.id.btn_player_registration_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				closeDialog(v);
			}
		});

		// anonymous login button
		Button anonymousLogin = (Button) findViewById(R.id.btn_player_registration_anonymous);
		anonymousLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// anonymousDisclaimerLayout is assigned further down in onCreate, which finishes
				// before any click can run.
				anonymousDisclaimerLayout.setVisibility(View.VISIBLE);
				anonymousDisclaimerLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.expand));
				// The accept and decline handlers are registered again on each click, and each
				// registration replaces the earlier one.
				handleAnonymousDisclaimerEvents();
			}
		});

		// One listener instance serves both the profile image and the submit button, and it
		// switches on the view id.
		RegistrationOnClickListerner onClickListener = new RegistrationOnClickListerner();

		profileImage = (ImageView)findViewById(R.id.img_player_registration_profile);
		profileImage.setOnClickListener(onClickListener);

		Button registrationButton = (Button)findViewById(R.id.btn_player_registration_submit);
		registrationButton.setOnClickListener(onClickListener);

		// anonymous disclaimer
		anonymousDisclaimerLayout = (LinearLayout)findViewById(R.id.container_anonymous_disclaimer);

		String[] countryArray = getContext().getResources().getStringArray(R.array.country_arrays);

		ArrayList<String> countryNameList = new ArrayList<String>(Arrays.asList(countryArray));

		AutoCompleteTextView countryListAutoComplete = (AutoCompleteTextView)findViewById(R.id.edt_player_country_flag_id);
		countryListAutoComplete.setAdapter(new CountryNameAdapter(activity, R.layout.fragment_country_name, countryNameList));

		countryListAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				try {
					// i is a position in the filtered suggestion list, so the code is looked up in
					// CountryNameAdapter.searchedCountryFlagCode and not in the full array. A
					// NumberFormatException is swallowed and leaves countryFlagId unchanged.
					countryFlagId = CountryNameAdapter.searchedCountryFlagCode.get(i);
				}catch (NumberFormatException ignored) {}
			}
		});

		playerName = (EditText)findViewById(R.id.edt_player_name);

		inValidUserDetailAlert = (TextView)findViewById(R.id.txt_invalid_detail_alert);

		// Must run before the theme branch below and before any setter, because both use
		// imageLoader and the display options.
		initImageLoader();
		ImageView imgBg = (ImageView)findViewById(R.id.img_player_registration_bg);

		if(theme.isDefault()) {
			imageLoader.displayImage("drawable://"+R.drawable.panel_bg, imgBg, displayRoundCornerImageOptions);

		} else {

			setBitmapToImageViewSrc(imgBg, "bg");
			setBitmapToImageViewSrc(closeButton, "btn_close");

			// One decoded drawable is used as the background of both buttons.
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()+"/"+theme.folderPath+"/sole_btn_length_s.png"));
			anonymousLogin.setBackgroundDrawable(bitmapDrawable);
			anonymousLogin.setTextColor(theme.colorTextLite);

			registrationButton.setBackgroundDrawable(bitmapDrawable);
			registrationButton.setTextColor(theme.colorTextLite);

			setBitmapToImageViewSrc((ImageView) findViewById(R.id.img_player_registration_profile), "avatar_pad");
			setBitmapToImageViewSrc((ImageView) findViewById(R.id.img_player_registration_profile_edit), "edit_btn");
		}
	}

	private void initImageLoader() {

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton that is configured only on first use. If another
		// screen initialised it already, this config is not applied.
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}

		// Converts 32.5 dp to pixels, which is 65 px at density 2.0. These options round the
		// avatar and show avatar_pad while it loads.
		int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.5f, getContext().getResources().getDisplayMetrics());
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_pad)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(radius))
				.build();

		// Converts 17 dp to pixels, which is 34 px at density 2.0. RGB_565 stores 2 bytes per
		// pixel with no alpha, against 4 bytes for the default ARGB_8888.
		int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, getContext().getResources().getDisplayMetrics());
		displayRoundCornerImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(cornerRadius))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public void setTitleToEditMode() {
		TextView generalTitle = (TextView) findViewById(R.id.txt_general_dialog_title);
		generalTitle.setText("Edit Player Details");
	}

	private void showRegistrationHomeScreen() {
		if (viewFlipper.getDisplayedChild() != 0) {
			viewFlipper.setInAnimation(getContext(), R.anim.flip_in_right);
		}
		viewFlipper.setOutAnimation(getContext(), R.anim.flip_out_left);
		viewFlipper.setDisplayedChild(0);
	}

	public void setPlayerFBDetails(String playerImg, String name, int countryCode) {

		Log.d("WHILOGS", "Registration Popup - setPlayerFBDetails called with "+name+", URI: "+playerImg);
		hasFBProfileSet = true;

		imageLoader.displayImage(playerImg, profileImage, displayImageOptions);
		playerName.setText(name);

		// A code of zero or less keeps the current country and its text.
		if (countryCode > 0) {
			countryFlagId = countryCode;
			setCountryName();
		}
	}

	public void setPlayerDetails(DOPlayer player) {

		// Fills the form from a stored player, and customAvatarSelected then tells the listener
		// that an avatar is set.
		avatarImageId = player.profileID;
		countryFlagId = player.countryID;

		imageLoader.displayImage(player.getAvatarImageURI(false), profileImage, displayImageOptions);
		setCountryName();
		listener.customAvatarSelected();

		playerName.setText(player.playerName);
	}

	private void setCountryName() {

		String[] countryNames = getContext().getResources().getStringArray(R.array.country_arrays);
		AutoCompleteTextView countryListAutoComplete = (AutoCompleteTextView) findViewById(R.id.edt_player_country_flag_id);

		// Treats countryFlagId as 1-based, so 3 shows the third name in country_arrays.
		countryListAutoComplete.setText(countryNames[countryFlagId-1]);
	}

	public void showPlayerAnonymousLoginScreen() {

		// Hides any earlier validation message before flipping to child 1.
		inValidUserDetailAlert.setVisibility(View.INVISIBLE);
		viewFlipper.setInAnimation(getContext(), R.anim.flip_in_left);
		viewFlipper.setOutAnimation(getContext(), R.anim.flip_out_right);
		viewFlipper.setDisplayedChild(1);
	}

	private class RegistrationOnClickListerner implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			int viewId = v.getId();
			switch (viewId) {
				case R.id.btn_player_registration_submit:

					inValidUserDetailAlert.setVisibility(View.INVISIBLE);
					if(isValidRegistrationDetail()) {

						// Spaces are removed and a suffix from getRandomNo is appended, so "Red
						// Fox" becomes, for example, "RedFox57". The length check in validation
						// ran on the text before the spaces were removed.
						String playerName = PlayerRegistrationPopup.this.playerName.getText().toString().replaceAll(" ", "") + String.valueOf(getRandomNo(10, 99));
						listener.onRegistered(playerName, countryFlagId, avatarImageId);
					}

					break;

				case R.id.img_player_registration_profile:

					showAvatarToSelect();
					break;
			}
		}
	}

	private void closeDialog(View v) {

		onClickAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// On the home screen the close click hands the dialog to the listener. On any
				// other child it only flips back to the home screen.
				if(viewFlipper.getDisplayedChild() == 0) {

					listener.onCloseButtonClicked(PlayerRegistrationPopup.this);
				} else {

					showRegistrationHomeScreen();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		v.startAnimation(onClickAnimation);
	}

	@Override
	public void onBackPressed() {

		// Back is passed to the listener, which decides whether to close the dialog.
		listener.onBackButtonPressed(PlayerRegistrationPopup.this);
	}

	/**
	 * Checks run in this order: name, avatar, country. The first failure shows its message and
	 * returns false, and a Facebook profile stands in for a picked avatar.
	 */
	private boolean isValidRegistrationDetail() {

		if(isValidPlayerName()) {

			if(avatarImageId <= 0 && !hasFBProfileSet) {

				inValidUserDetailAlert.setVisibility(View.VISIBLE);
				inValidUserDetailAlert.setText("Choose a profile image to proceed registration.");
			} else if(countryFlagId <= 0) {

				inValidUserDetailAlert.setVisibility(View.VISIBLE);
				inValidUserDetailAlert.setText("Choose a country to proceed registration.");
			} else {

				return true;
			}
		}
		return false;
	}

	private boolean isValidPlayerName() {

		String userName = playerName.getText().toString();

		if(TextUtils.isEmpty(userName)) {
			inValidUserDetailAlert.setVisibility(View.VISIBLE);
			inValidUserDetailAlert.setText("Kindly provide name to create a new player.");
		}else if(userName.length() < 6){

			inValidUserDetailAlert.setVisibility(View.VISIBLE);
			inValidUserDetailAlert.setText("Kindly make sure that the given player name should have minimum 6 characters length.");
		}else {

			return true;
		}
		return false;
	}

	private int getRandomNo(int min, int max){
		Random rand = new Random();
		// nextInt(max - min) returns 0 to max-min-1, so the upper bound is exclusive. (10, 99)
		// yields 10 to 98, always two digits.
		return rand.nextInt(max - min) + min;
	}

	private void handleAnonymousDisclaimerEvents() {

		findViewById(R.id.btn_anonymous_diclaimer_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				anonymousDisclaimerLayout.setVisibility(View.GONE);
				showPlayerAnonymousLoginScreen();
			}
		});

		findViewById(R.id.btn_anonymous_diclaimer_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts the shrink animation and hides the layout straight away.
				anonymousDisclaimerLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shrink));
				anonymousDisclaimerLayout.setVisibility(View.GONE);
			}
		});
	}

	public void showAvatarToSelect() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getLayoutInflater();
		Bitmap avatarBg = null;

		final View dialogView = inflater.inflate(R.layout.layout_avatar_selection_dialog, null);
		if(!theme.isDefault()) {
			dialogView.setBackgroundColor(theme.colorBgLite);
			avatarBg = BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()+"/"+theme.folderPath+"/avatar_pad.png");
		}

		alertDialog.setView(dialogView);
		final AlertDialog alert = alertDialog.create();


		GridView gridView = (GridView) dialogView.findViewById(R.id.grid_avatar_selection);
		// The grid size is whatever totalAvatars holds when the picker opens. avatarBg stays null
		// for the default theme.
		gridView.setAdapter(new AvatarImageAdapter(activity, totalAvatars, avatarBg));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Grid positions start at 0 and avatar ids at 1, so the first cell gives id 1 and
				// loads "1.png".
				avatarImageId = position + 1;
				imageLoader.displayImage(avatarImageURL + String.valueOf(avatarImageId) + ".png", profileImage, displayImageOptions);
				listener.customAvatarSelected();
				alert.dismiss();
			}
		});

		Window dialogWindow = alert.getWindow();

		// The picker is shown only when its window exists.
		if (dialogWindow != null) {
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			alert.show();
		}
	}

	private void setBitmapToImageViewSrc(ImageView imageView, String filePath) {

		// Loads filesDir/<theme.folderPath>/<name>.png, so "bg" reads bg.png from the theme
		// folder.
		imageView.setImageBitmap(BitmapFactory.decodeFile(getContext().getFilesDir().getAbsolutePath()+"/"+theme.folderPath+"/"+filePath+".png"));
	}
}
