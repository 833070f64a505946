/*
 * Handles a tap on a push notification. When a message id is present, it reports receipt to the
 * server; it then opens the message's link, or relaunches the app when there is no link. The
 * acknowledgement is handed to FCMConnection, so the network call runs off the main thread.
 */
package com.sylanix.apps.ludoorg.fcm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylanix.apps.ludoorg.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMLocalMessageHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fcm_push);

        String messageId = getIntent().getStringExtra("messageId");
        String googlePlayUrl = getIntent().getStringExtra("googlePlayLink");

        // The acknowledgement body holds messageId and receiverAppId and is posted to the server's
        // pushAnalytics path. The "receive-ack-message" action tags the broadcast that
        // FCMConnection sends back.
        if (messageId != null) {
            JSONObject pushJson = new JSONObject();

            try {
                pushJson.put("messageId", messageId);
                pushJson.put("receiverAppId", getApplicationContext().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent fcmService = new Intent(this, FCMConnection.class);
            fcmService.putExtra("pushInformation", pushJson.toString());
            fcmService.putExtra("method", "POST");
            fcmService.putExtra("action", "receive-ack-message");
            fcmService.putExtra("url", getString(R.string.server_url) + "pushAnalytics");

            startService(fcmService);
        }

        if (googlePlayUrl != null && googlePlayUrl.length() != 0) {

            // Links starting with "http" in any letter case open as given. Anything else is
            // appended to the play_store_direct_url resource, so "abc" opens that prefix followed
            // by "abc".
            if (googlePlayUrl.toLowerCase().startsWith("http")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
                startActivity(browserIntent);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_direct_url) + googlePlayUrl));
                startActivity(browserIntent);
            }

        } else {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }

    }

}
