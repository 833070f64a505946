/*
 * Runs one HTTP request per incoming intent and reports the outcome as a broadcast. onHandleIntent
 * reads the URL, the optional JSON body and the HTTP method from the intent's extras.
 * httpConnection sends them and reads the reply, and convertStreamToString turns the reply stream
 * into text. The result goes out as a "pushServerResponse" broadcast carrying the status code, the
 * body and the caller's action extra, so one receiver can tell requests apart. The status code
 * travels through the responseCode field, not through a return value.
 */
package com.sylanix.apps.ludoorg.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FCMConnection extends IntentService {

    private int responseCode = 0;

    public FCMConnection() {
        super("FCMConnection");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra("url");
        String pushInformation = intent.getStringExtra("pushInformation");
        String apiMethod = intent.getStringExtra("method");

        String serverResponse = httpConnection(url, pushInformation, apiMethod);

        // The caller's action extra is echoed back unchanged, e.g. "receive-ack-message", so the
        // receiver knows which request this reply answers.
        Intent localIntent = new Intent("pushServerResponse");
        localIntent.putExtra("responseCode", responseCode);
        localIntent.putExtra("response", serverResponse);
        localIntent.putExtra("action", intent.getStringExtra("action"));
        sendBroadcast(localIntent);

    }

    /**
     * Returns the reply body as text. It returns "" when the URL is null or malformed or when any
     * I/O step throws, since the exception is caught here.
     */
    private String httpConnection(String url, String pushInformation, String apiMethod) {
        String serverResponse = "";
        HttpURLConnection urlConnection = null;

        try {

            URL userListUrl = new URL(url);
            urlConnection = (HttpURLConnection) userListUrl.openConnection();
            urlConnection.setRequestMethod(apiMethod);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Output must be enabled before connect(). A null body leaves it off, so the request
            // is sent without a body.
            if (pushInformation != null) {
                urlConnection.setDoOutput(true);
            }

            // Open Connection
            urlConnection.connect();

            if (pushInformation != null) {
                OutputStream outputStream = urlConnection.getOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(outputStream);
                wr.write(pushInformation);
                wr.flush();
                wr.close();
                outputStream.close();
            }

            // getResponseCode() completes the exchange, so the body has to be written before this
            // call.
            responseCode = urlConnection.getResponseCode();
            Log.e("response code", String.valueOf(responseCode));

            InputStream inputStream;
            // Only status 200 reads the normal stream. Any other status reads the error stream,
            // which can be null and then yields an empty response.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read Information From Server
                inputStream = urlConnection.getInputStream();
            } else {
                // Read error from the server
                inputStream = urlConnection.getErrorStream();
            }

            // Convert InputStream To String
            serverResponse = convertStreamToString(inputStream);

            // Disconnect Connection
            urlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return serverResponse;
    }

    /**
     * Reads the stream line by line and always closes it afterwards. A null stream gives ""
     * instead of throwing.
     */
    private static String convertStreamToString(InputStream is) {
        if (is != null) {
            StringBuilder sb = null;
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // readLine() strips line breaks, so each line gets the platform separator
                    // back, including the last one. For example, "a\nb" becomes "a\nb\n" on
                    // Unix-like systems.
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return sb.toString();
        } else {
            return "";
        }
    }
}
