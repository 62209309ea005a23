/*
 * Delivers a Firebase messaging token in two independent ways: as a JSON POST to an endpoint built
 * from the web_url string resource, and as a JavaScript snippet run inside a WebView that passes
 * the token to page-side functions. Both methods return at once. The HTTP work runs on an IO
 * coroutine, and the script is queued onto the WebView's thread. Outcomes are only logged and
 * nothing reaches the caller, so callers cannot tell whether delivery worked.
 */
package com.pelvidor.trf.fcm

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.pelvidor.trf.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Utility class to send FCM token to the server
 */
object TokenSender {
    private const val TAG = "TokenSender"

    /**
     * Send FCM token to the server via direct API call
     * @param context Application context
     * @param token FCM token to send
     * @param userId Optional user ID to associate with the token (defaults to null)
     */
    fun sendTokenToServer(context: Context, token: String, userId: String? = null) {
        // The path is appended with no separator, so the web_url resource must end in a slash or
        // the path fuses with its last segment.
        val url = context.getString(R.string.web_url) + "api/update-fcm-token.php"
        Log.d(TAG, "Sending token to server: $url")

        // Each call creates its own scope on the IO dispatcher, so the caller gets no result or
        // handle to wait on.
        CoroutineScope(Dispatchers.IO).launch {
            // Declared outside the try so the finally block can disconnect after any failure; it
            // stays null if building the URL throws.
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                // Required before outputStream can be used to write a request body.
                connection.doOutput = true
                // Connect and read each allow 10 seconds, so a stalled server can hold the
                // coroutine for about 20 seconds.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // With userId "42" the body is
                // {"token":"…","device_type":"android","user_id":"42"}; when userId is null the
                // user_id key is left out rather than sent as null.
                val jsonParam = JSONObject().apply {
                    put("token", token)
                    put("device_type", "android")
                    userId?.let { put("user_id", it) }
                }

                // Closing the writer closes the output stream, completing the body before
                // responseCode is read.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonParam.toString())
                    writer.flush()
                }

                // Reading responseCode sends the request and blocks until the status line arrives.
                val responseCode = connection.responseCode
                // Only exactly 200 counts as delivered; 201 or 204 take the failure branch without
                // reading a body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                        .use { it.readText() }
                    Log.d(TAG, "Token sent successfully: $response")

                    // Parse and check success response
                    val jsonResponse = JSONObject(response)
                    // A body that is not a JSON object makes the JSONObject constructor throw,
                    // which lands in the catch below; a missing "success" key counts as false.
                    if (jsonResponse.optBoolean("success", false)) {
                        Log.d(TAG, "Server confirmed token update")
                    } else {
                        Log.e(TAG, "Server reported error: ${jsonResponse.optString("message", "Unknown error")}")
                    }
                } else {
                    Log.e(TAG, "Failed to send token. Response code: $responseCode")
                }
            } catch (e: Exception) {
                // Covers malformed URLs, network errors and JSON parse failures alike; the failure
                // is logged and not retried.
                Log.e(TAG, "Error sending token to server: ${e.message}", e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Send token to WebView via JavaScript
     * This method allows updating the web app when token is received
     * @param webView WebView to send token to
     * @param token FCM token to send
     */
    fun sendTokenViaWebView(webView: WebView, token: String) {
        // Kotlin templates put the raw token text into each single-quoted JavaScript string before
        // it runs. The script tries the bridge at about 0, 1 and 4 seconds. Only if the third try
        // fails does it fill every fcm_token and device_type input directly.
        Log.d(TAG, "Sending token via WebView: $token")

        // Create JavaScript to update the WebView's token
        val javascript = """
            javascript:(function() {
                console.log('Setting FCM token from Android: $token');

                // Store token in sessionStorage
                sessionStorage.setItem('android_fcm_token', '$token');
                sessionStorage.setItem('sent_fcm_token', '$token');

                // Define a function to try calling updateFcmToken
                function tryUpdateToken() {
                    if (typeof window.androidFcmBridge !== 'undefined' &&
                        typeof window.androidFcmBridge.updateFcmToken === 'function') {
                        console.log('Calling androidFcmBridge.updateFcmToken');
                        window.androidFcmBridge.updateFcmToken('$token', 'android');

                        // Notify Android that token was received
                        if (window.Android && typeof window.Android.tokenReceived === 'function') {
                            window.Android.tokenReceived('$token');
                        }
                        return true;
                    } else if (typeof updateFcmToken === 'function') {
                        console.log('Calling global updateFcmToken');
                        updateFcmToken('$token', 'android');

                        // Notify Android that token was received
                        if (window.Android && typeof window.Android.tokenReceived === 'function') {
                            window.Android.tokenReceived('$token');
                        }
                        return true;
                    }
                    return false;
                }

                // Try immediately
                if (!tryUpdateToken()) {
                    console.log('Token functions not found, will try again in 1 second');

                    // Try again after 1 second
                    setTimeout(function() {
                        if (!tryUpdateToken()) {
                            console.log('Token functions still not found, will try again in 3 seconds');

                            // Try again after 3 more seconds
                            setTimeout(function() {
                                if (!tryUpdateToken()) {
                                    console.log('Token functions still not found after retries');

                                    // Force direct form field update as last resort
                                    const tokenFields = document.querySelectorAll('input[name="fcm_token"]');
                                    const deviceTypeFields = document.querySelectorAll('input[name="device_type"]');

                                    if (tokenFields.length > 0) {
                                        console.log('Updating ' + tokenFields.length + ' token form fields directly');
                                        tokenFields.forEach(field => {
                                            field.value = '$token';
                                        });
                                    }

                                    if (deviceTypeFields.length > 0) {
                                        console.log('Updating ' + deviceTypeFields.length + ' device_type form fields directly');
                                        deviceTypeFields.forEach(field => {
                                            field.value = 'android';
                                        });
                                    }
                                }
                            }, 3000);
                        }
                    }, 1000);
                }
            })()
        """.trimIndent()

        // Run on UI thread
        webView.post {
            // evaluateJavascript must run on the WebView's thread, hence the post. The function
            // returns nothing, so the logged result is the JSON text null, and it is logged before
            // any setTimeout retry runs.
            webView.evaluateJavascript(javascript) { result ->
                Log.d(TAG, "JavaScript execution result: $result")
            }
        }
    }
}
