/*
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
 * Only the members the app calls: getInstance() and getToken(). The token is an opaque
 * registration string issued once per install and kept in the app's preferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("registration_token", null);
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString("registration_token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
