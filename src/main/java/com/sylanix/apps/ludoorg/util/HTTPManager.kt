package com.sylanix.apps.ludoorg.util

import android.content.Context
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON requests over android-async-http. The callback runs on the looper of the calling thread
 * (the main thread for activities), or on the request thread when the caller has none.
 * success is true only for a 2xx answer whose body is a JSON object or array; an error answer
 * still hands on its JSON body, a body that is not JSON gives null for both.
 */
object HTTPManager {

    private val client = AsyncHttpClient()

    fun getJSON(context: Context, url: String, handler: (success: Boolean, statusCode: Int, json: JSONObject?, jsonArray: JSONArray?) -> Unit) {
        client.get(context, url, ResponseHandler(handler))
    }

    fun postJSON(context: Context, url: String, json: JSONObject, handler: (success: Boolean, statusCode: Int, json: JSONObject?, jsonArray: JSONArray?) -> Unit) {
        client.post(context, url, StringEntity(json.toString(), "UTF-8"), "application/json", ResponseHandler(handler))
    }

    private class ResponseHandler(
        private val handler: (Boolean, Int, JSONObject?, JSONArray?) -> Unit
    ) : JsonHttpResponseHandler() {

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) =
            handler(response != null, statusCode, response, null)

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) =
            handler(response != null, statusCode, null, response)

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) =
            handler(false, statusCode, null, null)

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) =
            handler(false, statusCode, errorResponse, null)

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONArray?) =
            handler(false, statusCode, null, errorResponse)

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) =
            handler(false, statusCode, null, null)
    }
}
