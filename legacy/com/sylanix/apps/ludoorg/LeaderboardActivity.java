/*
 * Shows a leaderboard screen. On create it builds the own player from the application's stored
 * anonymous player and posts that player's id to the leaderboard endpoint. On a successful reply
 * it fills a header with the own rank and the top three players, and a list with everyone after
 * them. Replies and failures are handed to the UI thread through runOnUiThread. The field
 * fragments feeds RoomAdapter, while the header is built once from a separate list. An offline
 * start, an HTTP failure or a reply without isSuccess ends in a popup whose OK button cancels and
 * finishes the activity.
 */
package com.sylanix.apps.ludoorg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.badlogic.gdx.math.MathUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.view.CustomPopup;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends Activity {

	private LayoutInflater layoutInflater;
	private LudoApplication ludoApp;
	private ListView listView;
	private RoomAdapter roomAdapter;
	/**
	 * Holds only the list rows, ranks 4 and up in server order; the own player and the top three
	 * live in a separate list built in leaderboardDataReceived.
	 */
	private List<FragmentData> fragments;
	/**
	 * Built before the request, since its id forms the request body and its images and wins fill
	 * the header.
	 */
	private GuestPlayer selfPlayer;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	/**
	 * Kept in a field so the OK listener can dismiss the same popup it was registered on.
	 */
	private CustomPopup popup;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView; the custom header layout is
		// then attached with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_leaderboard);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_custom_header);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ludoApp = (LudoApplication) getApplication();

		// Needs ludoApp set just above, and must run before prepareRoom, which reads
		// selfPlayer.id.
		initializeSelfPlayer();
		initializeImageLoader();

		// Starts empty, so the adapter shows no rows until leaderboardDataReceived appends
		// players.
		fragments = new ArrayList<>();

		// When offline, no request is sent and listView stays unassigned; the popup is then the
		// way off this screen.
		if (LudoApplication.isDeviceOnline(this)) {
			// The request is asynchronous; its result later needs listView and roomAdapter, which
			// initializeListView sets right after in this same call.
			prepareRoom();
			initializeListView();

		} else {

			informUserToClose();
		}
	}

	private void initializeListView() {
		listView = (ListView) findViewById(R.id.lst_view_guests_room);

		roomAdapter = new RoomAdapter();
		listView.setAdapter(roomAdapter);

	}

	/**
	 * Each call inflates and adds one more header above the rows. A rank of 0 or below shows NA; a
	 * rank of 5 shows 5.
	 */
	private void setRankingDetails(List<FragmentData> fragments, int myRank) {
		View view = getLayoutInflater().inflate(
				R.layout.layout_leaderboard_header, null);

		listView.addHeaderView(view);

		setPlayerImages(selfPlayer, (ImageView) view.findViewById(R.id.img_my_rank),
				(ImageView) view.findViewById(R.id.img_my_flag));

		if(myRank <=0){
			((TextView) view.findViewById(R.id.txt_my_rank))
					.setText("NA");
		}
		else {
			((TextView) view.findViewById(R.id.txt_my_rank))
					.setText(String.valueOf(myRank));
		}

		((TextView) view.findViewById(R.id.txt_my_win_count))
				.setText(selfPlayer.totalWins + " Wins");

		// Index 0 holds the own player, which is drawn from selfPlayer above, so ranks 1 to 3 sit
		// at indices 1 to 3. With fewer than three top players, the ranks past the last stay empty.
		if (fragments.size() <= 1) return;
		FragmentData player = fragments.get(1);
		setPlayerImages(player, (ImageView)view.findViewById(R.id.img_rank_1), (ImageView)view.findViewById(R.id.img_my_flag_1));
		((TextView) view.findViewById(R.id.txt_player_name_1)).setText(player.title);
		((TextView) view.findViewById(R.id.txt_player_status_1)).setText(player.subTitle);

		if (fragments.size() <= 2) return;
		player = fragments.get(2);
		setPlayerImages(player, (ImageView)view.findViewById(R.id.img_rank_2), (ImageView)view.findViewById(R.id.img_my_flag_2));
		((TextView) view.findViewById(R.id.txt_player_name_2)).setText(player.title);
		((TextView) view.findViewById(R.id.txt_player_status_2)).setText(player.subTitle);

		if (fragments.size() <= 3) return;
		player = fragments.get(3);
		setPlayerImages(player, (ImageView)view.findViewById(R.id.img_rank_3), (ImageView)view.findViewById(R.id.img_my_flag_3));
		((TextView) view.findViewById(R.id.txt_player_name_3)).setText(player.title);
		((TextView) view.findViewById(R.id.txt_player_status_3)).setText(player.subTitle);
	}

	/**
	 * A positive avatarId loads a built-in avatar URI, zero or below loads the profile image URI
	 * instead. The flag is made visible and loaded from countryId either way. Portraits use the
	 * rounded, cached displayImageOptions; the flag uses the loader's defaults.
	 */
	private void setPlayerImages(GuestPlayer player, ImageView pImage, ImageView fImage){
		if(player.avatarId >0) {
			imageLoader.displayImage(ludoApp.getAvatarImageURI(player.avatarId),
					pImage, displayImageOptions);
			fImage.setVisibility(View.VISIBLE);
		}else{
			imageLoader.displayImage(ludoApp.getFacebookProfileImageURI(player.profileURI),
					pImage, displayImageOptions);
			fImage.setVisibility(View.VISIBLE);
		}

		imageLoader.displayImage(ludoApp.getFlagImageURI(player.countryId),
				fImage);
	}

	/**
	 * Same choice as the GuestPlayer overload, for header slots and rows built from FragmentData.
	 */
	private void setPlayerImages(FragmentData player, ImageView pImage, ImageView fImage){
		if(player.avatarId >0) {
			imageLoader.displayImage(ludoApp.getAvatarImageURI(player.avatarId),
					pImage, displayImageOptions);
			fImage.setVisibility(View.VISIBLE);
		}else{
			imageLoader.displayImage(ludoApp.getFacebookProfileImageURI(player.profileURI),
					pImage, displayImageOptions);
			fImage.setVisibility(View.VISIBLE);
		}

		imageLoader.displayImage(ludoApp.getFlagImageURI(player.countryId),
				fImage);
	}

	private void initializeSelfPlayer() {
		selfPlayer = new GuestPlayer();
		AnonymousPlayer anonymousPlayer = ludoApp.fetchAnonymousPlayer();
		selfPlayer.id = anonymousPlayer.objectID;
		selfPlayer.name = anonymousPlayer.playerName;
		selfPlayer.countryId = anonymousPlayer.countryID;
		selfPlayer.avatarId = anonymousPlayer.profileID;
		selfPlayer.totalWins = anonymousPlayer.totalWins;
		selfPlayer.profileURI = anonymousPlayer.profileURI;

	}

	/**
	 * Posts {"playerId": id} as JSON to the leaderboard path of the public base URL. With
	 * isSuccess true, topPlayers and playerRank are passed on; with false, the popup appears. A
	 * JSONException, for example a missing topPlayers key, is only printed, so neither rows nor
	 * popup appear.
	 */
	private void prepareRoom() {

		((Button)findViewById(R.id.header_text)).setText("LEADERBOARD");

		try {
			JSONObject payload = new JSONObject();
			payload.put("playerId", selfPlayer.id);

			AsyncHttpClient client = new AsyncHttpClient();
			// The StringEntity constructor can throw UnsupportedEncodingException, which the outer
			// catch handles before any request is sent.
			client.post(this, AppConstants.DO_BOX_PUBLIC_URL+"leaderboard", new StringEntity(payload.toString()), "application/json", new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
					try {
						List<GuestPlayer> players = new ArrayList<>();
						int myRank = 0;
						if(response.getBoolean("isSuccess")) {
							JSONArray arrLeaderboard = response.getJSONArray("topPlayers");
							myRank = response.getInt("playerRank");
							// Server order is kept, so topPlayers[0] becomes rank 1.
							for(int i =0; i < arrLeaderboard.length(); i++){
								GuestPlayer player =new GuestPlayer();
								player.setObject(arrLeaderboard.getJSONObject(i));
								players.add(player);
							}
							leaderboardDataReceived(players,myRank);

						} else {
							serverTaskFailed();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
					serverTaskFailed();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
					serverTaskFailed();
				}
			});

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ImageLoader is a process-wide singleton, so this configuration applies only if nothing
	 * initialised it earlier.
	 */
	private void initializeImageLoader() {

		// Memory cache is 2 * 1024 * 1024 * 10 = 20,971,520 bytes (20 MiB); thread priority is
		// NORM_PRIORITY - 2 = 3; LIFO loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(2 * 1024 * 1024 * 10)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024 * 10))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}

		// A radius of 256 px rounds portraits; the player drawable shows while loading, on failure
		// and for an empty URI.
		displayImageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(256))
				.showImageOnFail(R.drawable.player)
				.showImageForEmptyUri(R.drawable.player)
				.showImageOnLoading(R.drawable.player).cacheInMemory(true)
				.cacheOnDisk(true).build();

	}

	/**
	 * Takes a View so it can act as a click handler; only the left header button reacts, going
	 * back as the back key would.
	 */
	public void onTitleButtonClick(View view) {
		if (view.getId() == R.id.header_left_btn) {
			onBackPressed();
		}
	}

	/**
	 * Copies display fields; a player with totalWins 12 gets subTitle "12 Wins". isOnline and
	 * isLoading pass through unchanged.
	 */
	public FragmentData getFragment(GuestPlayer player, boolean isOnline, boolean isLoading) {
		FragmentData data = new FragmentData();
		data.title = player.name;
		data.subTitle = player.totalWins + " Wins";
		data.avatarId = player.avatarId;
		data.countryId = player.countryId;
		data.playerId = player.id;
		data.profileURI = player.profileURI;
		data.isPlayerOnline = isOnline;
		data.isLoading = isLoading;

		return data;
	}

	/**
	 * Reads the field fragments directly, so rows appear only after leaderboardDataReceived
	 * appends to it and invalidates the list.
	 */
	private class RoomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Rows with isTitle report view type 0, others type 1, matching the two types declared
		 * above.
		 */
		@Override
		public int getItemViewType(int position) {
			FragmentData fragmentData = fragments.get(position);
			if (fragmentData.isTitle)
				return 0;
			else
				return 1;
		}

		@Override
		public Object getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since rows carry no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FragmentData fragmentData = fragments.get(position);

			// Recycled views are reused; only a null convertView is inflated.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.fragment_leaderboard, null);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			// The holder is cached in the view's tag, so findViewById runs once per inflated row
			// rather than on every bind.
			if (holder == null) {
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.txt_view_guest_title);
				holder.subtitleTextView = (TextView) convertView
						.findViewById(R.id.txt_view_guest_subtitle);
				holder.rankTextView = (TextView) convertView.findViewById(R.id.txt_view_guest_rank_count);
				holder.imageViewGuestAvatar = (ImageView) convertView
						.findViewById(R.id.img_view_guest_avatar);
				holder.imageViewGuestFlag = (ImageView) convertView
						.findViewById(R.id.img_view_guest_flag);
				holder.imageViewGuestStatus = (ImageView) convertView
						.findViewById(R.id.img_view_guest_status);
				holder.imageViewGuestCountry = (ImageView) convertView
						.findViewById(R.id.img_view_guest_country);

				convertView.setTag(holder);
			}

			holder.titleTextView.setText(fragmentData.title);
			holder.subtitleTextView.setText(fragmentData.subTitle);
			// list rows start after the three players shown in the header
			holder.rankTextView.setText(String.valueOf(position+4));

			setPlayerImages(fragmentData, holder.imageViewGuestAvatar, holder.imageViewGuestFlag);

			if (fragmentData.isPlayerOnline) {
				holder.imageViewGuestStatus
						.setImageResource(R.drawable.online);
			} else {
				holder.imageViewGuestStatus
						.setImageResource(R.drawable.offline);
			}

			return convertView;

		}

	}

	/**
	 * Cached child views of one leaderboard row.
	 */
	private class ViewHolder {
		TextView titleTextView;
		TextView subtitleTextView;
		TextView rankTextView;
		ImageView imageViewGuestAvatar;
		ImageView imageViewGuestFlag;
		ImageView imageViewGuestStatus;
		ImageView imageViewGuestCountry;
	}

	/**
	 * Display-ready copy of one player, built by getFragment.
	 */
	private class FragmentData {
		boolean isTitle = false;
		String title;
		String subTitle;
		boolean isPlayerOnline = false;
		int avatarId = 0;
		int countryId = 0;
		String playerId;
		String profileURI;
		boolean isLoading = false;
	}

	/**
	 * Player as parsed from one topPlayers entry or copied from the stored anonymous player.
	 */
	private class GuestPlayer {
		public String id;
		public String name;
		public int countryId;
		public int avatarId;
		public int totalWins;
		public int internal;
		public String profileURI;

		/**
		 * Keys are read in a fixed order, and the first missing or mistyped key throws and is
		 * swallowed. That leaves that field and every later one at their earlier values; with no
		 * "profileUri", totalWins and internal stay 0.
		 */
		public void setObject(JSONObject jsonObject) {
			try {
				id = jsonObject.getString("_id");
				name = jsonObject.getString("name");
				countryId = jsonObject.getInt("country");
				avatarId = jsonObject.getInt("profile");
				profileURI = jsonObject.getString("profileUri");
				totalWins = jsonObject.getInt("wins");
				internal = jsonObject.getInt("type");
			} catch (JSONException ignored) {
			}
		}
	}

	/**
	 * Called from the HTTP callbacks; the popup is shown on the UI thread.
	 */
	private void serverTaskFailed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				informUserToClose();

			}
		});
	}

	/**
	 * Splits players: up to three go to the header list after the own player, and the rest are
	 * appended to the field list. With five players, the header gets ranks 1 to 3 and the rows get
	 * ranks 4 and 5.
	 */
	private void leaderboardDataReceived(
			final List<GuestPlayer> players, final int myRank) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// This local list shadows the field. Index 0 is the own player and indices 1 to 3
				// are the top three, as far as there are, which only setRankingDetails reads for
				// the header.
				List<FragmentData> fragments = new ArrayList<>();
				fragments.add(getFragment(selfPlayer ,true, false));
				for (int i = 0; i < 3 && i < players.size(); i++) {
					fragments.add(getFragment(players.get(i) ,true, false));
				}

				for (int i = 3; i < players.size(); i++) {

					// Appends rather than replaces, so players[i] lands at row i - 3; players[3]
					// sits at row 0 and shows rank 4.
					LeaderboardActivity.this.fragments.add(
							getFragment(players.get(i),MathUtils.random(0,10) == 0,false));
				}

				setRankingDetails(fragments, myRank);

				// Tells the list its data changed after the header and the rows were added.
				roomAdapter.notifyDataSetInvalidated();

			}
		});
	}

	private void informUserToClose() {

		// Set non-cancelable, leaving OK as the way out: it dismisses the popup, returns
		// RESULT_CANCELED and finishes.
		popup = new CustomPopup(this, 1);
		popup.setTitle("Server Error");
		popup.setMessage("We are unable to communicate with our game servers, please check your internet connection and try again.");
		popup.setCancelable(false);

		// Nothing is shown once the activity is finishing.
		if (LeaderboardActivity.this != null
				&& !LeaderboardActivity.this.isFinishing()) {
			popup.show();

			popup.setPopupButton(0, "OK", new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					popup.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();

				}
			});
		}

	}
}
