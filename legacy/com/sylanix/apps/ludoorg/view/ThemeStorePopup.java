/*
 * Shows a dialog that fetches a JSON list of downloadable themes, lists them with an icon,
 * screenshots and a native ad row, and lets the user download, apply or remove each one. onCreate
 * builds the window and calls downloadThemeStoreJSON, which fills themeDataList and attaches
 * ThemeStoreAdapter. Each row's action button leads to startThemesDownload or applyTheme, and its
 * remove button leads to the listener. Click handlers first record the tapped button and theme in
 * lastDownloadButton and lastThemeData, and the download, apply and remove steps read those fields
 * afterwards. Closing, cancelling or dismissing the dialog cancels the HTTP request and any
 * download in progress.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.ludoorg.LudoApplication;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.Theme;
import com.sylanix.apps.ludoorg.util.IZipFileDownloader;
import com.sylanix.apps.ludoorg.util.ZipFileDownloader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a popup to show the themes store
 */
public class ThemeStorePopup extends Dialog {

    /**
     * Passed to MobileAds.initialize in onCreate; the ad unit id below is what refreshNativeAd
     * requests ads for.
     */
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    // ADMOB ads
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Themes listed in the store
    private final List<ThemeData> themeDataList;

    // Models and controllers
    private final LudoApplication ludoApp;
    private final Context context;
    /**
     * Receives store failures, download failures, and apply and remove requests. The dialog itself
     * only records the downloaded id and the current theme in ludoApp.
     */
    private final IThemeStorePopup listener;
    /**
     * A new downloader is created for each download. closeBackgroundProcess cancels it only while
     * isThemeDownloadInprogress is true.
     */
    private ZipFileDownloader downloader;
    /**
     * Theme in force when the dialog opened, read for colors and image paths; applyTheme replaces
     * it, so rows inflated later use the new one.
     */
    private Theme theme;

    // Widgets
    private ImageView closeButton;
    private ListView listView;
    private ProgressBar progressBar;

    // Theme store list adapter
    private ThemeStoreAdapter storeAdapter;
    /**
     * Kept so closeBackgroundProcess can cancel the store request; it stays null until onCreate
     * starts that request.
     */
    private AsyncHttpClient httpClient;

    // Download state
    private Button lastDownloadButton;
    /**
     * Set by whichever row button was tapped last. The download, apply and remove steps act on
     * these two fields, so they must be set before any of those steps is called.
     */
    private ThemeData lastThemeData;
    /**
     * Blocks a second download: set true right after the downloader starts, and false on
     * completion or failure.
     */
    private boolean isThemeDownloadInprogress;
    /**
     * Shared singleton from the image library; initImageLoader sets it up and the adapter uses it
     * for icons and screenshots.
     */
    private ImageLoader imageLoader;


    /**
     * Loads the current theme and prepares the image loader at construction, so both are ready
     * before onCreate and the adapter run. The store data is not fetched until onCreate.
     */
    public ThemeStorePopup(Activity activity, LudoApplication application, IThemeStorePopup popup) {
        super(activity);
        this.context = activity;
        this.ludoApp = application;
        this.listener = popup;
        this.theme = ludoApp.loadAndGetCurrentTheme();
        this.themeDataList = new ArrayList<>();
        initImageLoader();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resizes the window each time it gains focus, to 95% of screen height and 90% of screen
        // width. On a 1080 by 1920 pixel screen that gives 972 wide and 1824 high, with the int
        // cast dropping fractions.
        if (hasFocus) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = this.getWindow();
            if (window != null) {
                // Copying the current attributes first keeps every other window setting and
                // changes only size and gravity.
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.95);
                layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
            }
        }
    }

    /**
     * Order matters here: Android requires the no-title feature to be requested before
     * setContentView, and downloadThemeStoreJSON needs progressBar to be found first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Making this without title
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Super this
        super.onCreate(savedInstanceState);

        // Setting up layout
        setContentView(R.layout.layout_popup_theme_store);

        // Setting transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Initialize app Id
        MobileAds.initialize(getContext(), ADMOB_APP_ID);

        // Loading all widgets
        progressBar = (ProgressBar) findViewById(R.id.progress_general_theme_store);
        closeButton = (ImageView) findViewById(R.id.btn_close);

        // Event listeners
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops network work at once, then closeDialog plays the click animation and
                // dismisses when it ends, which also fires the dismiss listener below.
                closeBackgroundProcess();
                closeDialog(v);
            }
        });

        // A back press or a touch outside the dialog cancels it. Dismissing afterwards also fires
        // the dismiss listener, so closeBackgroundProcess runs on every way of closing.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeBackgroundProcess();
                dialog.dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                closeBackgroundProcess();
            }
        });

        // Styling
        if (!theme.isDefault()) {
            // A non-default theme replaces the background color and loads the close icon from that
            // theme's folder in app storage.
            View root = findViewById(R.id.root_layout_popup_theme_store);
            root.setBackgroundColor(theme.colorBgLite);
            setBitmapToImageViewSrc(closeButton, "btn_close");
        }

        // Started last, so the progress bar and the close listeners are in place before any
        // response arrives.
        downloadThemeStoreJSON();
    }

    private void downloadThemeStoreJSON() {

        progressBar.setVisibility(View.VISIBLE);
        httpClient = new AsyncHttpClient();
        httpClient.setMaxRetriesAndTimeout(2, 0);
        String url = "http://themes-host.example/ludo/themes/store.json";


        // Each failure overload, whatever the type of the error body, reports storeCantBeLoaded to
        // the listener and does not hide the progress bar.
        httpClient.get(context, url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // This one used for applying style to download or apply button
                    List<Integer> downloadThemeIds = ludoApp.getDownloadedThemeIds();
                    final int currentTheme = ludoApp.getCurrentTheme();

                    // Expects a top-level object with a themes array; if the key is missing,
                    // JSONException is thrown and the catch below handles it.
                    JSONArray jsonList = response.getJSONArray("themes");
                    JSONObject eachItemObject;
                    ThemeData themeData;

                    for (int i = 0; i < jsonList.length(); i++) {
                        eachItemObject = jsonList.getJSONObject(i);
                        // ThemeData catches its own parse errors, so a malformed entry is still
                        // added with whatever fields were read before the error.
                        themeData = new ThemeData(eachItemObject);
                        themeDataList.add(themeData);

                        // Id 0 is never checked against the downloaded list, so it is never
                        // offered for download. Example: with current theme 4 and downloaded ids
                        // [4, 7], id 0 becomes APPLY, 4 APPLIED, 7 APPLY and 9 DOWNLOAD.
                        if (themeData.id == 0) {
                            if (currentTheme == 0) {
                                themeData.status = ThemeStatus.APPLIED;
                            } else {
                                themeData.status = ThemeStatus.APPLY;
                            }
                        } else if (downloadThemeIds.contains(themeData.id)) {
                            if (themeData.id == currentTheme) {
                                themeData.status = ThemeStatus.APPLIED;
                            } else {
                                themeData.status = ThemeStatus.APPLY;
                            }
                        } else {
                            themeData.status = ThemeStatus.DOWNLOAD;
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                    // The adapter is created empty and reads themeDataList directly through its
                    // overridden getCount, so the list must be complete before the adapter is
                    // attached.
                    storeAdapter = new ThemeStoreAdapter(getContext());
                    listView = (ListView) findViewById(R.id.list_view_theme_store);
                    listView.setAdapter(storeAdapter);

                } catch (JSONException e) {
                    // Any parse error stops the whole list. Themes already added stay in
                    // themeDataList, but no adapter is attached.
                    listener.storeCantBeLoaded();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.storeCantBeLoaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.storeCantBeLoaded();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.storeCantBeLoaded();
            }
        });
    }

    /**
     * ImageLoader is a process-wide singleton. The configuration is built on every call but
     * applied only on the first run, while the loader is not yet initialised.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();

        // Initialize ImageLoader with created configuration. Do it once.
        imageLoader = ImageLoader.getInstance();

        // Inialize ImageLoader only if it has not yet been done
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }
    }

    /**
     * Dismissal waits for the click animation on the tapped view to finish, so the animation is
     * seen before the dialog closes.
     */
    private void closeDialog(View view) {
        Animation closeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.on_click);
        closeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ThemeStorePopup.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(closeAnim);
    }

    /**
     * Called from every close path and may run more than once. cancelAllRequests with true also
     * interrupts a request already in flight, and the downloader is cancelled only while the flag
     * says a download is running.
     */
    private void closeBackgroundProcess() {
        if (httpClient != null) {
            httpClient.cancelAllRequests(true);
        }
        if (isThemeDownloadInprogress) {
            downloader.cancel(true);
        }
    }

    /**
     * The tapped button and theme are copied into finals because later taps on other rows
     * overwrite lastDownloadButton and lastThemeData. The callbacks put the copies back before
     * updating the UI, so progress and completion land on the row that started the download.
     */
    private void startThemesDownload(String fileName, int fileSize, String folderPath) {
        final Button downloadButton = lastDownloadButton;
        final ThemeData downloadThemeData = lastThemeData;
        downloader = new ZipFileDownloader(getContext(), fileName, fileSize, folderPath, new IZipFileDownloader() {
            @Override
            public void zipFileDownloading(int percent) {
                lastDownloadButton = downloadButton;
                themeIsDownloading(percent);
            }

            @Override
            public void zipFileDownloadCompleted() {
                lastDownloadButton = downloadButton;
                lastThemeData = downloadThemeData;
                themeDownloaded();
                isThemeDownloadInprogress = false;
            }

            @Override
            public void zipFileFailed() {
                // Failure only notifies the listener and clears the flag, so a new download can
                // then be started.
                themeDownloadFailed();
                isThemeDownloadInprogress = false;
            }
        });

        // The file is requested by name from the theme host. folderPath is data/themes/ plus the
        // id, as passed from the adapter, and matches the folder that applyTheme later stores in
        // the theme.
        downloader.execute("https://themes-host.example/ludo/themes/" + fileName);
        // Set after execute. Until a completion or failure callback clears it, further download
        // taps start nothing.
        isThemeDownloadInprogress = true;
    }

    private void themeIsDownloading(int percent) {
        // Values above 100 are ignored, so the label never goes past 100%; for example, 42 shows
        // as 42%.
        if (lastDownloadButton != null && percent <= 100) {
            lastDownloadButton.setText(percent + "%");
        }
    }

    /**
     * Marks the row as ready to apply. The id is recorded as downloaded in ludoApp only later,
     * when the user taps apply.
     */
    private void themeDownloaded() {
        lastDownloadButton.setText("Apply");
        lastThemeData.status = ThemeStatus.APPLY;
    }

    /**
     * Works on lastThemeData, so the apply button must have set it first. The stored hex strings
     * get a # prefix, so FF8800 becomes #FF8800. folderPath matches the download folder, so the
     * theme's images can be found.
     */
    private void applyTheme() {
        // Marking the theme id as downloaded in the application
        ludoApp.themeDownloaded(lastThemeData.id);

        //Constructing theme
        Theme theme = new Theme();
        theme.id = lastThemeData.id;
        theme.headerViewTextColor = "#" + lastThemeData.headerViewTextColor;
        theme.bgColorDark = "#" + lastThemeData.bgColorDark;
        theme.bgColorLite = "#" + lastThemeData.bgColorLite;
        theme.textColorLite = "#" + lastThemeData.textColorLite;
        theme.textColorDark = "#" + lastThemeData.textColorDark;
        theme.textColorWhite = "#" + lastThemeData.whiteColor;
        theme.folderPath = "data/themes/" + lastThemeData.id;
        theme.setColorValues();

        // The application and this dialog both switch to the new theme. Rows inflated from now on
        // use it, while rows already built keep their old styling.
        ludoApp.currentTheme = theme;
        this.theme = ludoApp.currentTheme;

        ludoApp.applyTheme();
        // The listener is told last, after ludoApp already holds the new theme.
        listener.applyTheme(lastThemeData.id);
    }

    /**
     * The dialog removes nothing itself; the listener gets the id from lastThemeData, which the
     * remove button sets just before calling this.
     */
    private void removeTheme() {
        listener.removeTheme(lastThemeData.id);
    }

    private void themeDownloadFailed() {
        listener.downloadThemeFailed();
    }

    /**
     * Builds the path under the app's files directory from the theme folder, for example
     * files/data/themes/5/btn_close.png. BitmapFactory.decodeFile returns null when the file is
     * missing or cannot be decoded, which leaves the view with no image.
     */
    private void setBitmapToImageViewSrc(ImageView imageView, String imageName) {
        String path = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/" + imageName + ".png";
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Sets the theme's button image as the button background and applies the theme's light text
     * color.
     */
    private void applyThemeToButton(Button button, Drawable drawable) {
        button.setBackgroundDrawable(drawable);
        button.setTextColor(theme.colorTextLite);
    }

    /**
     * Both native ad formats are requested, and whichever one the SDK delivers is inflated and
     * appended to rootLayout. This runs each time the ad row is bound, so every rebuild of that
     * row requests a new ad.
     */
    private void refreshNativeAd(final LinearLayout rootLayout) {
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), ADMOB_AD_UNIT_ID);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                NativeAppInstallAdView adView = (NativeAppInstallAdView) getLayoutInflater()
                        .inflate(R.layout.native_ad_app_install, null);
                populateAppInstallAdView(appInstallAd, adView);
                rootLayout.addView(adView);
            }
        });

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                        .inflate(R.layout.native_ad_content_view, null);
                populateContentAdView(contentAd, adView);
                rootLayout.addView(adView);
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the ad view so the SDK can track them, fills in the texts and
     * icon, shows the first image in place of the MediaView, and hides optional assets that are
     * null.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        // Set ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        // The headline is guaranteed to be in every NativeAppInstallAd.
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());

        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());


        // Show original image instead of the media view
        MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
        ImageView imageView = (ImageView) adView.findViewById(R.id.appinstall_image);
        adView.setImageView(imageView);

        mediaView.setVisibility(View.GONE);
        List<NativeAd.Image> images = nativeAppInstallAd.getImages();

        // With no images, the ImageView keeps whatever the layout gives it.
        if (images.size() > 0) {
            imageView.setImageDrawable(images.get(0).getDrawable());
        }

        // These are optional, so check for null
        if (nativeAppInstallAd.getPrice() == null) {
            // INVISIBLE rather than GONE keeps the layout spacing the same whether or not the
            // asset is present.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        if (nativeAppInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
        }

        if (nativeAppInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Same pattern as the app install view: register the assets, fill in the texts, use the first
     * image if there is one, and hide the logo when there is none.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        // Some assets are guaranteed to be in every NativeContentAd.
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd);
    }

    // Represent a theme
    class ThemeData {
        /**
         * Filled only when the JSON has exactly three screenshots; otherwise all three entries
         * stay null. The adapter reads indices 0 to 2.
         */
        final String[] screenShots = new String[3];
        /**
         * Starts as DOWNLOAD, is reset by the store response handler, and becomes APPLY once a
         * download completes.
         */
        ThemeStatus status;
        int id;
        String title;
        String description;
        String fileName;
        /**
         * The adapter divides this by 1024 to show it in KB.
         */
        int fileSize;
        String iconName;
        String headerViewTextColor;
        String bgColorDark;
        String bgColorLite;
        String textColorDark;
        String textColorLite;
        String whiteColor;

        /**
         * Reads the keys in order. The first missing or mistyped key stops parsing, the error is
         * printed, and the remaining fields keep their defaults of null or 0.
         */
        public ThemeData(JSONObject jsonObject) {
            status = ThemeStatus.DOWNLOAD;

            try {
                id = jsonObject.getInt("id");
                title = jsonObject.getString("title");
                description = jsonObject.getString("description");
                fileName = jsonObject.getString("file");
                fileSize = jsonObject.getInt("size");
                iconName = jsonObject.getString("icon");
                headerViewTextColor = jsonObject.getString("headerViewTextColor");
                bgColorDark = jsonObject.getString("bgColorDark");
                bgColorLite = jsonObject.getString("bgColorLite");
                textColorDark = jsonObject.getString("textColorDark");
                textColorLite = jsonObject.getString("textColorLite");
                whiteColor = jsonObject.getString("whiteColor");

                JSONArray screenShotArray = jsonObject.getJSONArray("screenshots");

                if (screenShotArray.length() == 3) {
                    for (int i = 0; i < 3; i++) {
                        screenShots[i] = screenShotArray.getString(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Theme store status
    private enum ThemeStatus {DOWNLOAD, APPLY, APPLIED}

    /**
     * Holds a row's child views in the view's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView titleTextView;
        TextView sizeTextView;
        TextView descTextView;
        Button downloadButton;
        Button removeButton;
        ImageView thumbnailImage;
        ImageView screen1Image;
        ImageView screen2Image;
        ImageView screen3Image;
    }

    // Adapter used to inflate listview of theme store items
    class ThemeStoreAdapter extends ArrayAdapter<ThemeData> {

        /**
         * Images are cached in memory and on disk, so scrolling back does not download them again.
         */
        final DisplayImageOptions imageOptions;

        public ThemeStoreAdapter(Context context) {
            super(context, R.layout.fragment_theme_store);
            imageOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .cacheInMemory(true).cacheOnDisk(true).build();
        }

        @Override
        public int getCount() {
            // One extra entry for the ad row at position 1. With 3 themes the count is 4, and
            // positions 0, 2 and 3 map to themes 0, 1 and 2.
            return themeDataList.size() + 1;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
            // The ad row ignores convertView and inflates a fresh layout every time.
            if (position == 1) {
                LinearLayout rootLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.fragment_theme_store_ad, null);
                if (theme != null) {
                    rootLayout.setBackgroundColor(theme.colorBgLite);
                }
                refreshNativeAd(rootLayout);
                return rootLayout;
            }

            // Positions after the ad row shift down by one; position 0 maps straight to index 0.
            int index = position == 0 ? 0 : position - 1;
            final ThemeData themeData = themeDataList.get(index);
            View view;
            ViewHolder viewHolder;

            // The styling below happens only at inflation, so recycled views keep the look they
            // were built with.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.fragment_theme_store, parent, false);

                viewHolder.titleTextView = (TextView) view.findViewById(R.id.txt_title_theme);
                viewHolder.sizeTextView = (TextView) view.findViewById(R.id.txt_size_theme);
                viewHolder.descTextView = (TextView) view.findViewById(R.id.txt_desc_theme);
                viewHolder.downloadButton = (Button) view.findViewById(R.id.btn_download_theme);
                viewHolder.removeButton = (Button) view.findViewById(R.id.btn_remove_theme);

                viewHolder.thumbnailImage = (ImageView) view.findViewById(R.id.img_theme_thumbnail);
                viewHolder.screen1Image = (ImageView) view.findViewById(R.id.img_screen1_theme);
                viewHolder.screen2Image = (ImageView) view.findViewById(R.id.img_screen2_theme);
                viewHolder.screen3Image = (ImageView) view.findViewById(R.id.img_screen3_theme);

                // Set holder to view tag
                view.setTag(viewHolder);

                // Styling
                if (!theme.isDefault()) {
                    view.setBackgroundColor(theme.colorBgLite);
                    viewHolder.titleTextView.setTextColor(theme.colorTextDark);
                    viewHolder.sizeTextView.setTextColor(theme.colorTextDark);

                    // The same button image backs both buttons and comes from the current theme's
                    // folder in app storage.
                    String path = getContext().getFilesDir().getAbsolutePath() + "/" + theme.folderPath + "/sole_btn_length_s.png";
                    Bitmap bitmap = BitmapFactory.decodeFile(path);

                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                    applyThemeToButton(viewHolder.downloadButton, drawable);
                    applyThemeToButton(viewHolder.removeButton, drawable);
                }
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.titleTextView.setText(themeData.title);
            // Integer division drops the remainder: 2,560,000 shows as 2500 KB and 1,500 as 1 KB.
            viewHolder.sizeTextView.setText((themeData.fileSize / 1024) + " KB");
            viewHolder.descTextView.setText(themeData.description);

            // Image names from the store are appended to the host's themes path, and the image
            // library caches them according to imageOptions.
            imageLoader.displayImage("http://themes-host.example/ludo/themes/" + themeData.iconName,
                    viewHolder.thumbnailImage, imageOptions);

            imageLoader.displayImage("http://themes-host.example/ludo/themes/" + themeData.screenShots[0],
                    viewHolder.screen1Image, imageOptions);
            imageLoader.displayImage("http://themes-host.example/ludo/themes/" + themeData.screenShots[1],
                    viewHolder.screen2Image, imageOptions);
            imageLoader.displayImage("http://themes-host.example/ludo/themes/" + themeData.screenShots[2],
                    viewHolder.screen3Image, imageOptions);


            // Set on every bind because rows are recycled; the switch below may override it.
            if (themeData.id == 0) {
                viewHolder.removeButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            }

            // Net effect: the remove button shows only for themes other than id 0 whose status is
            // APPLY or APPLIED, and the action button shows the status.
            switch (themeData.status) {
                case DOWNLOAD:
                    viewHolder.removeButton.setVisibility(View.INVISIBLE);
                    viewHolder.downloadButton.setText("DOWNLOAD");
                    break;
                case APPLIED:
                    if (themeData.id != 0) {
                        viewHolder.removeButton.setVisibility(View.VISIBLE);
                    }
                    viewHolder.downloadButton.setText("APPLIED");
                    break;
                case APPLY:
                    if (themeData.id != 0) {
                        viewHolder.removeButton.setVisibility(View.VISIBLE);
                    }
                    viewHolder.downloadButton.setText("APPLY");
                    break;
            }

            // Listeners are attached again on every bind, so they capture this row's themeData and
            // not that of the row the view was recycled from.
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastDownloadButton = (Button) v;
                    lastThemeData = themeData;

                    removeTheme();
                }
            });

            // Records this row first, because startThemesDownload and applyTheme read
            // lastDownloadButton and lastThemeData. A tap on an APPLIED row does nothing further.
            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastDownloadButton = (Button) v;
                    lastThemeData = themeData;

                    // A tap while another download runs only changes lastDownloadButton and
                    // lastThemeData. The running download keeps updating its own row through its
                    // saved copies.
                    if (themeData.status == ThemeStatus.DOWNLOAD) {
                        // If the download already running need not start again
                        if (!isThemeDownloadInprogress) {
                            // Start download
                            startThemesDownload(themeData.fileName, themeData.fileSize, "data/themes/" + themeData.id);
                        }
                    } else if (themeData.status == ThemeStatus.APPLY) {
                        applyTheme();
                    }
                }
            });

            return view;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, the ad row included.
            return position;
        }

        // Two view types: theme rows and the ad row
        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from handing the ad layout to a theme row as
            // convertView; the ad layout's tag holds no ViewHolder.
            return 2;
        }

        // Second item is special
        @Override
        public int getItemViewType(int position) {
            // Must agree with getView, which treats position 1 as the ad row.
            return position == 1 ? 1 : 0;
        }
    }
}
