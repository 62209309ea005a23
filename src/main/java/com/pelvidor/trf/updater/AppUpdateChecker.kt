/*
 * Asks a remote server whether a newer app build exists, doing the network work on a background
 * thread and reporting back on the main thread. checkForUpdates reads the installed version code
 * and tries three endpoints in a fixed order, each built from the update_server_url string
 * resource. The first non-empty reply is read as plain JSON, as an AES-CBC encrypted envelope, or
 * as JSON inside an HTML pre element, and the remaining endpoints are skipped. The flags from that
 * JSON go to an UpdateCheckCallback, and showUpdateDialog can then pass them to an AppUpdater
 * bound to an activity.
 */
package com.pelvidor.trf.updater

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelvidor.trf.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * isAdminApp only selects the app_type query value, "admin" or "user".
 */
class AppUpdateChecker(private val context: Context, private val isAdminApp: Boolean) {

    companion object {
        private const val TAG = "AppUpdateChecker"
        private const val UPDATE_URL = "passd/app_version_api.php" // Encrypted API endpoint
        private const val JS_URL = "passd/app_version.html" // JavaScript version
        private const val DIRECT_URL = "passd/app_version_direct.php" // Direct API endpoint
    }

    /**
     * A single worker thread, so overlapping checkForUpdates calls run one after another in
     * submission order.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Assigned by showUpdateDialog, and each call replaces the previous instance.
     */
    var appUpdater: AppUpdater? = null

    /**
     * Each checkForUpdates call ends in exactly one of these two methods, always invoked on the
     * main thread.
     */
    interface UpdateCheckCallback {
        fun onUpdateCheckComplete(updateAvailable: Boolean, updateRequired: Boolean, updateUrl: String, updateMessage: String)
        fun onUpdateCheckFailed(errorMessage: String)
    }

    /**
     * A failure at one endpoint is logged and the next endpoint is tried. onUpdateCheckFailed
     * fires only when no endpoint yields a parsed object, or when reading the parsed fields
     * throws.
     */
    fun checkForUpdates(callback: UpdateCheckCallback) {
        executor.execute {
            try {
                // Get current version code
                val currentVersionCode = getCurrentVersionCode()
                val appType = if (isAdminApp) "admin" else "user"
                
                // Try direct API endpoint first
                val urls = arrayOf(
                    DIRECT_URL,
                    UPDATE_URL,
                    JS_URL
                )
                
                // Indexed in parallel with urls and the two flag arrays, so reordering one array
                // means reordering all four.
                val endpointNames = arrayOf(
                    "Direct API",
                    "Encrypted API",
                    "JavaScript API"
                )
                
                // Try each endpoint one by one
                var responseJson: JSONObject? = null
                // Holds only the most recent failure, and earlier endpoint errors survive only in
                // the log.
                var lastException: Exception? = null
                
                // Define processing flags for each endpoint
                val needsDirectDecryption = booleanArrayOf(false, true, false)
                // Index 0 is read as plain JSON, index 1 is decrypted, and index 2 is cut out of
                // HTML.
                val needsHtmlExtraction = booleanArrayOf(false, false, true)
                
                for (i in urls.indices) {
                    try {
                        // The resource is concatenated as-is, so it must end with whatever
                        // separator the relative paths need.
                        val baseUrl = context.getString(R.string.update_server_url) + urls[i]
                        val endpointName = endpointNames[i]
                        val isEncryptedApi = needsDirectDecryption[i]
                        val isHtmlApi = needsHtmlExtraction[i]
                        // Example: version code 42 in the user app gives
                        // "...?version=42&device_type=android&app_type=user".
                        val url = "$baseUrl?version=$currentVersionCode&device_type=android&app_type=$appType"
                        
                        Log.d(TAG, "Checking for updates with $endpointName: $url")
                        Log.d(TAG, "Current version code: $currentVersionCode")
                        
                        val response = fetchUpdateInfo(url)
                        Log.d(TAG, "$endpointName response received, length: ${response.length}")
                        
                        // An empty 200 body is not an error: the loop moves on and lastException
                        // is left unchanged. If every body is empty and nothing throws, the
                        // generic "All update endpoints failed" is reported.
                        if (response.isNotEmpty()) {
                            // Try to parse the response
                            if (isEncryptedApi) {
                                // This endpoint returns an encrypted JSON response
                                responseJson = parseAndDecryptResponse(response)
                            } else if (isHtmlApi) {
                                // This endpoint returns an HTML response with embedded JSON
                                responseJson = extractJsonFromHtml(response)
                            } else {
                                // This endpoint returns plain JSON
                                responseJson = JSONObject(response)
                            }
                            
                            Log.d(TAG, "$endpointName update info: $responseJson")
                            // Stops at the first successfully parsed reply. A parse error jumps to
                            // the catch instead, and the loop continues.
                            break
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error with endpoint ${endpointNames[i]}: ${e.message}", e)
                        lastException = e
                    }
                }
                
                if (responseJson == null) {
                    // Thrown into the outer catch, which posts onUpdateCheckFailed.
                    throw lastException ?: Exception("All update endpoints failed")
                }
                
                // Extract update information
                val updateRequired = responseJson.optBoolean("update_required", false)
                // Missing keys default to false, update_url defaults to an empty string, and
                // update_message defaults to the fixed text.
                val updateRecommended = responseJson.optBoolean("update_recommended", false)
                val updateUrl = responseJson.optString("update_url", "")
                val updateMessage = responseJson.optString("update_message", "A new version is available.")
                
                // Check if update is available (either required or recommended)
                val updateAvailable = updateRequired || updateRecommended
                
                // Return result on main thread
                mainHandler.post {
                    // Example: update_required false with update_recommended true yields
                    // updateAvailable true and updateRequired false.
                    callback.onUpdateCheckComplete(updateAvailable, updateRequired, updateUrl, updateMessage)
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error checking for updates", e)
                mainHandler.post {
                    // An exception without a message is reported as "Unknown error".
                    callback.onUpdateCheckFailed(e.message ?: "Unknown error")
                }
            }
        }
    }

    fun showUpdateDialog(activity: Activity, updateRequired: Boolean, updateUrl: String, updateMessage: String) {
        // Creates a fresh AppUpdater tied to the given activity each time.
        appUpdater = AppUpdater(activity)
        appUpdater?.showUpdateDialog(updateRequired, updateUrl, updateMessage)
    }

    private fun getCurrentVersionCode(): Int {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // If the package lookup fails, 0 is returned and the server receives version=0.
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting package info", e)
            return 0
        }
    }

    @Throws(IOException::class)
    private fun fetchUpdateInfo(urlString: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // Connect and read are each capped at 5000 ms, and a timeout surfaces as an
            // IOException handled by the endpoint loop.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val responseCode = connection.responseCode
            // Any status other than 200 is turned into an IOException, so the caller moves on to
            // the next endpoint.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP error code: $responseCode")
            }

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var inputLine: String?
            while (reader.readLine().also { inputLine = it } != null) {
                // readLine strips line terminators and none are added back, so multi-line bodies
                // are joined without separators.
                response.append(inputLine)
            }
            reader.close()

            return response.toString()
        } finally {
            // Runs on both the success and error paths, so the connection is released either way.
            connection.disconnect()
        }
    }

    private fun parseAndDecryptResponse(response: String): JSONObject {
        try {
            // Math.min keeps substring in range for bodies shorter than 100 characters, and only
            // this prefix is logged.
            val truncatedResponse = response.substring(0, Math.min(100, response.length))
            Log.d(TAG, "Parsing response: $truncatedResponse...")
            
            val jsonResponse = JSONObject(response)
            // getString throws JSONException when a field is absent, which fails this endpoint.
            val encryptedData = jsonResponse.getString("encrypted_data")
            val key = jsonResponse.getString("key")
            
            // Log for debugging
            Log.d(TAG, "Encrypted data length: " + encryptedData.length)
            Log.d(TAG, "Key length: " + key.length)
            
            // Decrypt the data
            val decryptedData = decryptData(encryptedData, key)
            val truncatedDecrypted = decryptedData.substring(0, Math.min(100, decryptedData.length))
            Log.d(TAG, "Decrypted data: $truncatedDecrypted...")
            return JSONObject(decryptedData)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing/decrypting response: " + e.message, e)
            // Rethrown after logging so the endpoint loop records the failure and tries the next
            // one.
            throw e
        }
    }

    private fun extractJsonFromHtml(htmlResponse: String): JSONObject {
        try {
            Log.d(TAG, "Extracting JSON from HTML response")
            
            // Simple extraction from <pre> tags
            val startMarker = "<pre id=\"response\">"
            val endMarker = "</pre>"
            
            val startIndex = htmlResponse.indexOf(startMarker)
            if (startIndex == -1) {
                throw Exception("Start marker not found in HTML response")
            }
            
            // The search for the end marker starts at the start marker, so a </pre> earlier in the
            // page is ignored.
            val endIndex = htmlResponse.indexOf(endMarker, startIndex)
            if (endIndex == -1) {
                throw Exception("End marker not found in HTML response")
            }
            
            // Extract the JSON string
            val jsonStr = htmlResponse.substring(startIndex + startMarker.length, endIndex).trim()
            val truncatedJson = jsonStr.substring(0, Math.min(100, jsonStr.length))
            Log.d(TAG, "Extracted JSON: $truncatedJson...")
            
            // Parse the JSON
            val jsonObj = JSONObject(jsonStr)
            
            // Check if this is an encrypted response
            if (jsonObj.has("encrypted_data") && jsonObj.has("key")) {
                // Passes the string rather than jsonObj, so the envelope is parsed a second time
                // inside parseAndDecryptResponse.
                return parseAndDecryptResponse(jsonStr)
            }
            
            return jsonObj
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting JSON from HTML: " + e.message, e)
            throw e
        }
    }

    @Throws(Exception::class)
    private fun decryptData(encryptedData: String, key: String): String {
        try {
            // Decode base64 encrypted data
            val decodedData = android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT)
            
            // Extract IV (first 16 bytes) and encrypted content
            val ivSize = 16
            val iv = ByteArray(ivSize)
            // A decoded payload shorter than 16 bytes gives a negative size here and throws, which
            // fails this endpoint.
            val encryptedBytes = ByteArray(decodedData.size - ivSize)
            System.arraycopy(decodedData, 0, iv, 0, ivSize)
            System.arraycopy(decodedData, ivSize, encryptedBytes, 0, encryptedBytes.size)
            
            // Convert hex key to bytes
            val keyBytes = hexStringToByteArray(key)
            // AES accepts only 16, 24 or 32 key bytes (32, 48 or 64 hex characters), and other
            // lengths make cipher.init throw.
            val secretKey = SecretKeySpec(keyBytes, "AES")
            
            // Initialize cipher for decryption
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            
            // Decrypt data
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            // The plaintext is decoded as UTF-8 and then parsed as JSON by the caller.
            return String(decryptedBytes, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Decryption error: " + e.message, e)
            throw e
        }
    }

    private fun hexStringToByteArray(hexString: String): ByteArray {
        val len = hexString.length
        // Two hex characters make one byte, e.g. "1f" gives (1 shl 4) + 15 = 31. An odd-length
        // string reads past the end at i + 1 and throws.
        val data = ByteArray(len / 2)
        for (i in 0 until len step 2) {
            data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) +
                    Character.digit(hexString[i + 1], 16)).toByte()
        }
        return data
    }
}
