package com.selsalor.galterel.control.data.helper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsalor.galterel.control.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posting of result events and null-safe reading of JSON replies. Every getter accepts a null
 * container and then gives the default; the object getters never give null, so a missing
 * section reads as an empty object.
 */
public class DsServiceHelper {

    private static final String TAG = DsServiceHelper.class.getSimpleName();

    /**
     * Posts the event on App.eventBus from the main thread: the subscribers touch views, and the
     * callers run on HTTP threads.
     */
    public static void signal(final Object event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                App.eventBus.post(event);
            }
        });
    }

    /**
     * Parses a reply; an empty or broken reply gives an empty object instead of an exception.
     */
    public static JSONObject createJSONObject(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.w(TAG, "Reply is not a JSON object: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject result = json == null ? null : json.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    public static JSONObject getJSONObject(JSONArray json, int index) {
        JSONObject result = json == null ? null : json.optJSONObject(index);
        return result == null ? new JSONObject() : result;
    }

    /**
     * Never null: a missing array reads as an empty one.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray result = optJSONArray(json, key);
        return result == null ? new JSONArray() : result;
    }

    /**
     * Null when the array is missing.
     */
    public static JSONArray optJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    public static String getStringTrimmed(JSONObject json, String key, String defaultValue) {
        String result = getString(json, key, defaultValue);
        return result == null ? null : result.trim();
    }

    public static String getStringFromArray(JSONArray json, int index, String defaultValue) {
        if (json == null || json.isNull(index)) {
            return defaultValue;
        }
        return json.optString(index, defaultValue);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static int getIntFromArray(JSONArray json, int index, int defaultValue) {
        return json == null ? defaultValue : json.optInt(index, defaultValue);
    }

    public static long getLong(JSONObject json, String key, long defaultValue) {
        return json == null ? defaultValue : json.optLong(key, defaultValue);
    }

    public static double getDouble(JSONObject json, String key, double defaultValue) {
        return json == null ? defaultValue : json.optDouble(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return json == null ? defaultValue : json.optBoolean(key, defaultValue);
    }

    public static String unescape(String s) {
        return EncodingHelper.unescape(s);
    }
}
