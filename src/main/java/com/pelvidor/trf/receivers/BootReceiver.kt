package com.pelvidor.trf.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelvidor.trf.fcm.TokenSender
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Receives device boot completed broadcast to re-register FCM token
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Device boot completed, re-registering FCM token")

            // Get user ID from shared preferences if available
            val sharedPrefs = context.getSharedPreferences("ludo_prefs", Context.MODE_PRIVATE)
            // A stored user_id is taken to mean the user is logged in. Null means the token is
            // only saved locally.
            val userId = sharedPrefs.getString("user_id", null)

            // Re-register for FCM token
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "Failed to get FCM token after boot", task.exception)
                    // On failure the token is neither saved nor sent.
                    return@addOnCompleteListener
                }

                // Get new FCM token
                val token = task.result
                Log.d(TAG, "FCM token retrieved after boot: $token")

                // Save token to shared preferences
                sharedPrefs.edit().putString("fcm_token", token).apply()

                // If user is logged in, also send token directly to server
                if (userId != null) {
                    // userId was read before the token request, so a login during the fetch is not
                    // picked up here.
                    TokenSender.sendTokenToServer(context, token, userId)
                } else {
                    Log.d(TAG, "User not logged in yet, token will be sent when user logs in")
                }
            }
        }
    }
}
