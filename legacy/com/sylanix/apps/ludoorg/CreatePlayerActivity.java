/*
 * Drives a two-page Android screen that creates a player either from a Facebook login or by
 * anonymous sign-up, then closes with the player's id as its result. onCreate checks connectivity,
 * asks the server for the avatar count, wires the country autocomplete and starts Facebook
 * tracking. A Facebook profile triggers a findfbplayer request: a known player is saved locally
 * and returned at once, otherwise the name and picture are prefilled and page two opens. The
 * anonymous path reaches page two through a popup, and SAVE there validates the form and posts it
 * to addplayer. The taskType field picks both the endpoint and how the reply is handled, so it is
 * set just before each ServerAsyncTask is executed.
 */
package com.sylanix.apps.ludoorg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.badlogic.gdx.math.MathUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.view.AvatarImageAdapter;
import com.sylanix.apps.ludoorg.view.CountryNameAdapter;
import com.sylanix.apps.ludoorg.view.CustomPopup;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePlayerActivity extends Activity implements View.OnClickListener {

    /**
     * Status strings returned by doInBackground; onPostExecute compares with equals, so only
     * SUCCESS reaches the per-task handling and anything else ends in serverProblem.
     */
    private static String SUCCESS = "SUCCESS";
    private static String FAILURE = "FAILURE";
    private LudoApplication ludoApp;
    private ViewAnimator viewAnimator;
    /**
     * Stays -1 until a country is picked from the autocomplete list; SAVE refuses any value of
     * zero or below.
     */
    private int selectedCountry = -1;
    /**
     * One-based avatar number chosen in the grid, or -1 for none; the Facebook path puts it back
     * to -1.
     */
    private int selectedProfile = -1;
    /**
     * Holds the Facebook id once a profile is found, empty otherwise; SAVE accepts either a chosen
     * avatar or a non-empty value here.
     */
    private String profileURI = "";
    /**
     * Number of cells in the avatar grid, replaced by the server's count when that request
     * succeeds.
     */
    private int totalAvatars;
    private EditText playerName;
    private ImageView profileImage;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;
    /**
     * Read by ServerAsyncTask on both its background and UI sides to choose the endpoint and the
     * reply handling.
     */
    private TaskType taskType;
    private Profile facebookProfile;
    private CallbackManager callbackManager;
    private CustomPopup alertPopup;
    private CustomPopup anonymSignupPopup;
    private ProfileTracker profileTracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title feature has to be requested before setContentView; the header layout is
        // then attached with setFeatureInt further down.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.layout_create_player);
        // When offline, the alert is built with finish set, and the early return skips all view
        // and Facebook setup, so pressing OK closes the screen with RESULT_CANCELED.
        if (!LudoApplication.isDeviceOnline(this)){
            alertUser("Server Problem!..","Sorry!.. We are unable to connect to the server, please ensure proper internet connectivity and try again later.",true);
            return;
        }
        // Default grid size, kept if the count request fails or its reply has no "count" field.
        totalAvatars = 53;
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Asynchronous GET; the handler runs later, so an avatar grid opened before the reply
        // arrives uses the default count.
        httpClient.get(this, AppConstants.DO_BOX_PUBLIC_URL + "getavatarscount", null, "application/json", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    totalAvatars = response.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_custom_header);
        ludoApp = (LudoApplication) getApplication();
        initImageLoader();
        viewAnimator = (ViewAnimator) findViewById(R.id.view_anim_create_player);
        profileImage = (ImageView) findViewById(R.id.img_select_avatar);
        playerName = (EditText) findViewById(R.id.edt_select_name);
        // Page one shows only BACK; the right button stays hidden until nextPage labels it SAVE.
        setTitleBar("CREATE PLAYER", "BACK", null);
        findViewById(R.id.header_left_btn).setOnClickListener(this);
        findViewById(R.id.header_right_btn).setOnClickListener(this);

        String[] countryNames = getResources().getStringArray(R.array.country_arrays);
        // A resizable copy of the resource array is handed to the adapter.
        List allCountryNames = new ArrayList<String>(Arrays.asList(countryNames));

        AutoCompleteTextView countryName = (AutoCompleteTextView) findViewById(R.id.edt_select_country);
        CountryNameAdapter adapter = new CountryNameAdapter(this, R.layout.fragment_country_name, allCountryNames);
        countryName.setAdapter(adapter);
        // The position is an index into the filtered suggestions, so it is mapped through
        // CountryNameAdapter.searchedCountryFlagCode and that code, not the position, becomes
        // selectedCountry.
        countryName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry = (int) CountryNameAdapter.searchedCountryFlagCode.get(position);
            }
        });
        // May start a server request straight away when a Facebook token is already stored.
        facebookInitialization();
        // Reports an app activation event through the Facebook SDK.
        AppEventsLogger.activateApp(getApplication());
    }

    /**
     * The ImageLoader singleton is initialised only the first time; the options show the player
     * drawable while loading and on failure, and cache images in memory and on disk.
     */
    private void initImageLoader(){
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        imageLoader = ImageLoader.getInstance();
        if(!imageLoader.isInited()){
            imageLoader.init(config);
        }
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.player)
                .showImageOnFail(R.drawable.player)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * A profile can arrive two ways, through the tracker after a fresh login or from a stored
     * token at startup, and both go to facebookResulted. The login callback's success branch only
     * logs, since the profile itself comes through the tracker.
     */
    private void facebookInitialization(){
        LoginButton loginButton = (LoginButton) findViewById(R.id.btn_fb_login);
        loginButton.setReadPermissions("email");
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Log.d("WHILOGS", "onCurrentProfileChanged: facebookProfile found");
                facebookProfile = currentProfile;
                facebookResulted();
            }
        };
        profileTracker.startTracking();
        // With a stored token but no cached profile, facebookProfile is null and facebookResulted
        // ends the activity through serverProblem.
        if(AccessToken.getCurrentAccessToken() != null) {
            Log.d("WHILOGS", "facebookProfile found from already stored");
            facebookProfile = Profile.getCurrentProfile();
            facebookResulted();
        }
        // Created here so onActivityResult can hand the login result to the SDK.
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("WHILOGS", "Facebook Login Success..");
            }

            @Override
            public void onCancel() {
                Log.d("WHILOGS", "Facebook Login Canceled by User..");
                // Cancel and error alerts pass finish as false, so the user stays on the screen
                // and can retry or sign up anonymously.
                alertUser("Facebook Login", "Please register with your facebook account, so that you can play in multiple devices and maintain your score with the same account.",false);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("WHILOGS", "FACEBOOK LOGIN EXCEPTION", e);
                alertUser("Error", "Sorry, there was a problem connecting to facebook, please ensure with proper internet connection and try again.",false);
            }
        });
    }

    /**
     * Clears any avatar choice, keeps the Facebook id as profileURI and posts {"facebookId": id}
     * to findfbplayer; a null profile instead closes the screen after the server alert.
     */
    private void facebookResulted(){
        if(facebookProfile != null) {
            selectedProfile = -1;
            profileURI = facebookProfile.getId();
            try {
                JSONObject requestObject = new JSONObject();
                requestObject.put("facebookId", profileURI);
                taskType = TaskType.FETCH_FB_PLAYER;
                ServerAsyncTask serverAsyncTask = new ServerAsyncTask();
                serverAsyncTask.execute(requestObject);
            } catch (JSONException e) {
            }
        }else {
            serverProblem();
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same paging rule as the header BACK button.
        backPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the tracker from calling into a destroyed activity; the null check covers the
        // offline case, where onCreate returns before the tracker is made.
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        super.onDestroy();
    }

    /**
     * From page one the activity finishes without setting a result, so the caller sees the default
     * RESULT_CANCELED; from page two it slides back to page one.
     */
    private void backPressed(){
        if(viewAnimator.getDisplayedChild() == 0) {
            finish();
        } else {
            prevPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity's result to the Facebook SDK so the registered callback and
        // the profile tracker fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null button label hides that header button; any other label shows it with that text.
     */
    private void setTitleBar(String title, String leftBtnText, String rightBtnText){
        ((Button) findViewById(R.id.header_text)).setText(title);
        Button btn = (Button) findViewById(R.id.header_left_btn);
        if(leftBtnText == null){
            btn.setVisibility(View.GONE);
        }else {
            btn.setVisibility(View.VISIBLE);
            btn.setText(leftBtnText);
        }
        btn = (Button) findViewById(R.id.header_right_btn);
        if(rightBtnText == null){
            btn.setVisibility(View.GONE);
        }else {
            btn.setVisibility(View.VISIBLE);
            btn.setText(rightBtnText);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.header_left_btn:
                backPressed();
                break;
            case R.id.header_right_btn:
                // The right button acts only on page two. Checks run in order, name, then country,
                // then picture, and the first failure shows its alert and stops.
                if(viewAnimator.getDisplayedChild() == 1) {
                    if (isValidName(playerName.getText().toString())) {
                        if (selectedCountry <= 0) {
                            alertUser("Country is missing", "Kindly select the country you would like to represent.", false);
                        } else if (selectedProfile <= 0 && profileURI.length() == 0) {
                            alertUser("Profile is missing", "Kindly select your profile image for your anonymous account.", false);
                        } else {
                            try {
                                // The request carries the local win total, type 1 and isIOS false
                                // alongside the form values.
                                JSONObject playerDetails = new JSONObject();
                                playerDetails.put("name", playerName.getText().toString());
                                playerDetails.put("country", selectedCountry);
                                playerDetails.put("profile", selectedProfile);
                                playerDetails.put("wins", ludoApp.getTotalWins());
                                playerDetails.put("type", 1);
                                playerDetails.put("profileUri", profileURI);
                                playerDetails.put("isIOS", false);
                                // Set before execute because the task reads it to choose the
                                // addplayer endpoint.
                                taskType = TaskType.SAVE_PLAYER;
                                ServerAsyncTask serverAsyncTask = new ServerAsyncTask();
                                serverAsyncTask.execute(playerDetails);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case R.id.btn_anonymous:
                askUserForAnonymousSignup();
                break;
        }
    }

    /**
     * Two-button notice; CONTINUE dismisses it and opens page two, CANCEL and the close button
     * only dismiss it.
     */
    private void askUserForAnonymousSignup(){
        anonymSignupPopup = new CustomPopup(this, 2);
        anonymSignupPopup.setTitle("Anonymous Sign-up");
        anonymSignupPopup.setMessage("Please note that, with Anonymous Sign-up, your playing records (game wins in leaderboard) will only be available with this device." +
                "\n\nYou cannot expect the records in another device you use. " +
                "You can sign-in with your facebook if you play the game in multiple devices.");
        // The popup is shown only while the activity is not finishing, and its buttons are
        // attached after show.
        if(this != null && !isFinishing()) {
            anonymSignupPopup.show();
            anonymSignupPopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anonymSignupPopup.dismiss();
                }
            });
            anonymSignupPopup.setPopupButton(0, "CONTINUE", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    anonymSignupPopup.dismiss();
                    nextPage();
                }
            });
            anonymSignupPopup.setPopupButton(1, "CANCEL", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anonymSignupPopup.dismiss();
                }
            });
        }
    }

    /**
     * Slides page two in from the right, fills the second indicator dot and shows the SAVE button.
     */
    private void nextPage(){
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        viewAnimator.setDisplayedChild(1);
        findViewById(R.id.left_circle).setBackgroundResource(R.drawable.dot_empty);
        findViewById(R.id.right_circle).setBackgroundResource(R.drawable.dot_fill);
        setTitleBar("CREATE PLAYER", "BACK", "SAVE");
    }

    /**
     * The title bar is left as it was, so SAVE stays visible on page one, but onClick ignores it
     * unless page two is displayed.
     */
    private void prevPage(){
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        viewAnimator.setDisplayedChild(0);
        findViewById(R.id.left_circle).setBackgroundResource(R.drawable.dot_fill);
        findViewById(R.id.right_circle).setBackgroundResource(R.drawable.dot_empty);
    }


    /**
     * Builds a grid of totalAvatars cells. Grid positions start at zero and avatar files at one,
     * so tapping position 0 loads "1.png" and stores selectedProfile 1.
     */
    public void showAvatarToSelect(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(CreatePlayerActivity.this);
        View layout = getLayoutInflater().inflate(R.layout.layout_avatar_selection_dialog, null);
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        GridView gridView = (GridView) layout.findViewById(R.id.grid_avatar_selection);
        AvatarImageAdapter adapter = new AvatarImageAdapter(this, totalAvatars);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                imageLoader.displayImage(AppConstants.AVATAR_URL_KADAL_PURA + String.valueOf(position+1) + ".png", profileImage, displayImageOptions);
                selectedProfile = position + 1;
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Single-button popup that cannot be cancelled by back; when finish is true, OK closes the
     * screen with RESULT_CANCELED through finishTheActivity.
     */
    private void alertUser(String title, String message, final boolean finish) {
        alertPopup = new CustomPopup(CreatePlayerActivity.this, 1);
        alertPopup.setTitle(title);
        alertPopup.setMessage(message);
        alertPopup.setCancelable(false);
        if(this != null && !isFinishing()) {
            alertPopup.show();
            alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertPopup.dismiss();
                    if(finish) {
                        finishTheActivity(false, "");
                    }
                }
            });
        }
    }

    /**
     * Accepts lengths 6 to 16 inclusive: "abcde" (5) is rejected as too short, "abcdef" passes,
     * and a 17-character name is rejected. Each rejection shows its own alert before returning
     * false.
     */
    private boolean isValidName(String strName) {
        boolean isValid = false;
        if(TextUtils.isEmpty(strName)) {
            alertUser("Nick name is missing!..", "Kindly provide your nick name.", false);
        } else if(strName.length() < 6) {
            alertUser("Nick name is too short!..", "The given nick name should have minimum 6 characters length.", false);
        } else if(strName.length() > 16) {
            alertUser("Nick name is too lengthy!..", "The given nick name should not exceed 16 characters length.", false);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Flags the first digit and the first letter seen. The both-seen test runs only on a character
     * that did not set the digit flag, so "1a" returns true at the 'a' while "a1" ends the loop
     * and returns false.
     */
    private boolean isAlphanumeric(String str)
    {
        boolean isAtLeastOneNumber = false;
        boolean isAtLeastOneLetter = false;
        for (int i=0; i<str.length(); i++)
        {
            char ch = str.charAt(i);
            if (!isAtLeastOneNumber && Character.isDigit(ch)) {
                isAtLeastOneNumber = true;
            }else {
                if(!isAtLeastOneLetter && Character.isLetter(ch)){
                    isAtLeastOneLetter = true;
                }
                if(isAtLeastOneLetter && isAtLeastOneNumber){
                    return true;
                }
            }
        }
        return false;
    }

    private void serverProblem(){
        // Finish is true here, so every path through this alert closes the screen with
        // RESULT_CANCELED.
        alertUser("Server Problem!..", "Sorry!.. We are unable to connect to the server, please ensure proper internet connectivity and try again later.", true);
    }

    /**
     * A non-null object means the Facebook id already has a player, which is stored locally and
     * returned at once. Null means no such player, so the form is prefilled and page two opens for
     * the user to complete and save.
     */
    private void serverCheckedForFBProfile(JSONObject playerObject){
        try {
            if (playerObject != null) {
                saveUserPreference(playerObject);
                finishTheActivity(true, playerObject.getString("id"));
            }else {
                // Loads the 100 by 100 Facebook picture into the avatar view, with the player
                // drawable as the placeholder.
                imageLoader.displayImage(facebookProfile.getProfilePictureUri(100,100).toString(), profileImage, displayImageOptions);
                // Spaces are removed and the name is cut to 14 characters before a random number
                // from 10 to 99 is appended, so the result is at most 16 characters, the
                // validator's upper limit; "Ab Cd Ef" becomes "AbCdEf" plus two digits, 8
                // characters.
                String userFBName = facebookProfile.getName().replaceAll(" ", "");
                if(userFBName.length() > 14){
                    playerName.setText(userFBName.substring(0, 14) + MathUtils.random(10, 99));
                }else {
                    playerName.setText(userFBName + MathUtils.random(10, 99));
                }
                nextPage();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; a result sets RESULT_OK with
     * the PLAYER_ID extra, otherwise RESULT_CANCELED.
     */
    private void finishTheActivity(final boolean resulted, final String profileId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                if(resulted) {
                    intent.putExtra("PLAYER_ID", profileId);
                    setResult(RESULT_OK, intent);
                }else {
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
            }
        });
    }

    /**
     * Keeps the larger win total, so local 12 against server 9 stores 12. A missing or mistyped
     * field throws JSONException, which is caught and ignored, so nothing is stored.
     */
    private void saveUserPreference(JSONObject playerObject){
        try {
            int localWins = ludoApp.getTotalWins();
            int serverWins = playerObject.getInt("wins");
            saveAnonymousPlayer(playerObject.getString("id"), playerObject.getString("name"), playerObject.getInt("profile"), playerObject.getString("profileUri"), playerObject.getInt("country"), localWins > serverWins ? localWins : serverWins, playerObject.getInt("type"), playerObject.getBoolean("isIOS"));
        } catch (JSONException e) {
        }
    }

    /**
     * Copies the fields into an AnonymousPlayer, stores it through the application and sets the
     * application's win total to the same number.
     */
    private void saveAnonymousPlayer(String id, String name, int profileID, String profileURI, int countryID, int wins, int type, boolean isIOS){
        AnonymousPlayer playerDetail = new AnonymousPlayer();
        playerDetail.objectID = id;
        playerDetail.playerName = name;
        playerDetail.profileID = profileID;
        playerDetail.profileURI = profileURI;
        playerDetail.countryID = countryID;
        playerDetail.totalWins = wins;
        playerDetail.type = type;
        playerDetail.isIOS = isIOS;
        ludoApp.saveAnonymousPlayer(playerDetail);
        ludoApp.setTotalWins(playerDetail.totalWins);
    }

    /**
     * One instance per request: it shows a progress dialog, POSTs the JSON to the endpoint chosen
     * by taskType and keeps the reply's "player" object for onPostExecute.
     */
    private class ServerAsyncTask extends AsyncTask<JSONObject, Void, String>{

        /**
         * Built at construction, which happens on the UI thread in every call site here.
         */
        private final ProgressDialog progress = new ProgressDialog(CreatePlayerActivity.this);
        private JSONObject playerJSONObject = null;

        @Override
        protected void onPreExecute() {
            // The same "Creating Player..." message is shown for both the save and the Facebook
            // lookup.
            if(CreatePlayerActivity.this != null && !CreatePlayerActivity.this.isFinishing()) {
                progress.show();
                progress.setMessage("Creating Player...");
            }
        }

        @Override
        protected String doInBackground(JSONObject... params) {

            String serverURL = AppConstants.DO_BOX_PUBLIC_URL;
            // Appends the endpoint name for the current task to the base URL.
            switch (taskType){
                case SAVE_PLAYER:
                    serverURL += "addplayer";
                    break;
                case FETCH_FB_PLAYER:
                    serverURL += "findfbplayer";
                    break;
            }
            String connectMtd = "POST";

            HttpURLConnection urlConnection = null;
            OutputStream os = null;
            try {
                URL url = new URL(serverURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Connect and read each give up after 10 seconds, which surfaces as an IOException
                // and so as FAILURE.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(10000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod(connectMtd);

                // The body is written only when a parameter was passed; both call sites pass one.
                if(params!=null && params.length > 0) {
                    Log.d("WHILOGS", "Request: " + params[0].toString());
                    os = urlConnection.getOutputStream();
                    byte[] input = params[0].toString().getBytes("UTF-8");
                    os.write(input);
                    os.flush();
                }

                // A non-200 reply still returns SUCCESS with playerJSONObject left null, and
                // onPostExecute handles that null per task.
                int responseCode=urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readStream(urlConnection.getInputStream());
                    Log.d("WHILOGS", "response: " + response);
                    JSONObject resultJSON = new JSONObject(response);
                    // get throws when "player" is absent, giving FAILURE; a JSON null there fails
                    // instanceof, so playerJSONObject stays null, which the Facebook lookup treats
                    // as no existing player.
                    if(resultJSON.get("player") instanceof JSONObject) {
                        playerJSONObject = resultJSON.getJSONObject("player");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return FAILURE;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return FAILURE;
            } catch (IOException e) {
                e.printStackTrace();
                return FAILURE;
            } finally{
                if(os != null){
                    try {
                        os.close();
                    } catch (IOException e) {

                    }
                }
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return SUCCESS;
        }

        /**
         * Joins lines without separators, which JSON parsing tolerates. After an IOException the
         * text read so far is returned, and an empty or cut reply then fails to parse and yields
         * FAILURE.
         */
        public String readStream(InputStream is) {
            InputStreamReader isr = null;
            BufferedReader reader = null;
            StringBuffer sb = new StringBuffer();
            String line = null;
            try {
                isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed only while the activity is still alive.
            if(progress != null && CreatePlayerActivity.this != null && !CreatePlayerActivity.this.isFinishing()) {
                progress.dismiss();
            }
            if(result.equals(SUCCESS)) {
                try {
                    switch (taskType){
                        case SAVE_PLAYER:
                            // no player returned (e.g. non-200 response)
                            if (playerJSONObject == null) {
                                serverProblem();
                                break;
                            }
                            saveUserPreference(playerJSONObject);
                            // getString throws when the reply lacks "id", and the catch below
                            // turns that into the server alert.
                            finishTheActivity(true, playerJSONObject.getString("id"));
                            break;
                        case FETCH_FB_PLAYER:
                            // Null is passed on deliberately and sends the flow to the prefill
                            // branch.
                            serverCheckedForFBProfile(playerJSONObject);
                            break;
                    }
                } catch (JSONException e) {
                    serverProblem();
                }
            } else {
                serverProblem();
            }
        }
    }

    /**
     * Selects the endpoint and the reply handling for ServerAsyncTask: SAVE_PLAYER posts to
     * addplayer, FETCH_FB_PLAYER to findfbplayer.
     */
    private enum TaskType{
        SAVE_PLAYER,
        FETCH_FB_PLAYER
    }


}
