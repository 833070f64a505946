/*
 * Callbacks for HTTP post results: two success overloads taking an object or an array result, and
 * one failure callback.
 */
package com.sylanix.apps.ludoorg.util;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PusherHttpListener {

    void pusherHTTPSuccess(boolean isSyncData, int messageId, JSONObject result);
    void pusherHTTPSuccess(boolean isSyncData, int messageId, JSONArray result);
    void pusherHTTPFail(boolean isSyncData);
}
