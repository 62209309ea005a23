package com.pelvidor.trf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.UUID;

/**
 * Class to retrieve device information that can be accessed from JavaScript
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private final Context context;
    /**
     * Null means no ID resolved yet. Only the success path fills it, so after a failed lookup the
     * next call tries the Android ID again.
     */
    private String cachedDeviceId = null;
    
    public DeviceInfo(Context context) {
        this.context = context;
    }
    
    /**
     * Gets the device's Android ID, with fallback mechanisms
     * This method is called from JavaScript via JavaScriptInterface
     */
    @JavascriptInterface
    public String getDeviceId() {
        // Return cached value if already retrieved
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }
        
        try {
            // Try to get the Android ID first
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            // If Android ID is null or the known non-unique value, use a persistent device ID
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                // Falling back here keeps the ID stable across calls, because the stored value is
                // reused rather than regenerated.
                androidId = getPersistentDeviceId();
            }
            
            // Log the device ID for debugging
            Log.d(TAG, "Device ID: " + androidId);
            
            // Cache the value for future calls
            cachedDeviceId = androidId;
            return androidId;
        } catch (Exception e) {
            Log.e(TAG, "Error getting Android ID", e);
            
            // Fallback to a persistent device ID
            String persistentId = getPersistentDeviceId();
            // This result is not cached, so each failing call reads preferences again but still
            // gets the same stored ID.
            Log.d(TAG, "Using fallback device ID: " + persistentId);
            return persistentId;
        }
    }
    
    /**
     * Gets or creates a persistent device ID
     */
    private String getPersistentDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String id = preferences.getString("persistent_device_id", null);
        
        // Only the first lookup on this install generates an ID. apply() writes asynchronously,
        // but the returned id is usable at once.
        if (id == null) {
            // Generate a new ID if none exists
            id = UUID.randomUUID().toString();
            preferences.edit().putString("persistent_device_id", id).apply();
            Log.d(TAG, "Generated new persistent device ID: " + id);
        } else {
            Log.d(TAG, "Using existing persistent device ID: " + id);
        }
        
        return id;
    }
    
    /**
     * Get the device model
     */
    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }
    
    /**
     * Get the device manufacturer
     */
    @JavascriptInterface
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
    
    /**
     * Get the OS version
     */
    @JavascriptInterface
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Get all device info as JSON string
     */
    @JavascriptInterface
    public String getAllDeviceInfo() {
        // Calling getDeviceId() here can trigger the fallback and create the stored ID.
        return "{"
            + "\"deviceId\":\"" + getDeviceId() + "\","
            + "\"model\":\"" + getDeviceModel() + "\","
            + "\"manufacturer\":\"" + getManufacturer() + "\","
            + "\"androidVersion\":\"" + getAndroidVersion() + "\","
            + "\"brand\":\"" + Build.BRAND + "\","
            + "\"hardware\":\"" + Build.HARDWARE + "\""
            + "}";
    }
}
