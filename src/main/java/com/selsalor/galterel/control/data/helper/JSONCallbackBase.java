package com.selsalor.galterel.control.data.helper;

import android.util.Log;

import com.selsalor.galterel.control.data.connection.Connection;
import com.google.common.collect.BiMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for response callbacks. T is what onResult yields. Holds the key names and codes shared by
 * the cloud and direct response formats.
 */
public abstract class JSONCallbackBase<T> {

    public static final String OK = "ok";
    public static final String RESULT = "result";
    public static final String MESSAGE = "message";
    public static final String RETURN_CODE = "ReturnCode";
    public static final String RETURN_MESSAGE = "ReturnMessage";
    public static final String RESPONSE = "Response";
    public static final String PARAM_APP_TOKEN = "appToken";
    public static final String PARAM_TOKEN = "token";

    /**
     * ERROR_* values describe where a failure came from. RETURN_CODE_* values are codes the cloud
     * sends in ReturnCode; the two sets overlap numerically and must not be mixed.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_JSON = 1;
    public static final int ERROR_CLOUD = 2;
    public static final int ERROR_APP = 3;
    public static final int ERROR_SERVER = 4;

    public static final int RETURN_CODE_OK = 0;
    public static final int RETURN_CODE_INVALID_CREDENTIALS = 4;
    public static final int RETURN_CODE_INVALID_TOKEN = 98;

    private static final String TAG = JSONCallbackBase.class.getSimpleName();

    public abstract T onResult(JSONObject root);
    public abstract void onFailure(int errorCode, String errorMsg);

    /** Maps a parsed JSON boolean value to the key specified in mapping.
     * If no mapping is found for that value, defaultValue will be returned instead.
     *
     * @param root the root of the JSON document to parse
     * @param name the name (key) of the value to be extracted
     * @param mapping a mapping from the enum type to possible boolean values
     * @param defaultValue the default value to return/use when extraction or mapping fails
     * @return the value in the JSON document mapped to the enum type, or defaultValue
     */
    public static <V> V extractEnumForBoolean(JSONObject root, String name, BiMap<V, Boolean> mapping, V defaultValue) {
        // A missing key or a null root gives defaultValue without throwing. An explicit JSON null
        // also falls through to defaultValue.
        if (root == null || !root.has(name)) {
            Log.w(TAG, "Can't find tag " + name + " in JSON object " + root);
            Log.w(TAG, "Returning default value: " + defaultValue);
            return defaultValue;
        }
        if (!root.isNull(name)) {
            try {
                boolean value = root.getBoolean(name);
                // A boolean with no key in the mapping also gives defaultValue, via findKey.
                return Mappings.findKey(mapping, value, defaultValue);
            } catch (JSONException e) {
                Log.w(TAG, "Problems extracting tag " + name + ": " + e.getMessage());
                Log.w(TAG, "Returning default value: " + defaultValue);
            }
        }
        return defaultValue;
    }


    /** Maps a parsed JSON integer value to the key specified in mapping.
     * If no mapping is found for that value, defaultValue will be returned instead.
     *
     * @param root the root of the JSON document to parse
     * @param name the name (key) of the value to be extracted
     * @param mapping a mapping from the enum type to possible integer values
     * @param defaultValue the default value to return/use when extraction or mapping fails
     * @return the value in the JSON document mapped to the enum type, or defaultValue
     */
    public static <V> V extractEnumForInteger(JSONObject root, String name, BiMap<V, Integer> mapping, V defaultValue) {
        if (root == null || !root.has(name)) {
            Log.w(TAG, "Can't find tag " + name + " in JSON object " + root);
            Log.w(TAG, "Returning default value: " + defaultValue);
            return defaultValue;
        }
        if (!root.isNull(name)) {
            try {
                // getInt also accepts numeric strings and truncates doubles, so "3" and 3.7 both
                // map as 3.
                int value = root.getInt(name);
                return Mappings.findKey(mapping, value, defaultValue);
            } catch (JSONException e) {
                Log.w(TAG, "Problems extracting tag " + name + ": " + e.getMessage());
                Log.w(TAG, "Returning default value: " + defaultValue);
            }
        }
        return defaultValue;
    }

    /** Maps a parsed JSON string value to the key specified in mapping.
     * If no mapping is found for that value, defaultValue will be returned instead.
     *
     * @param root the root of the JSON document to parse
     * @param name the name (key) of the value to be extracted
     * @param mapping a mapping from the enum type to possible string values
     * @param defaultValue the default value to return/use when extraction or mapping fails
     * @return the value in the JSON document mapped to the enum type, or defaultValue
     */
    public static <V> V extractEnumForString(JSONObject root, String name, BiMap<V, String> mapping, V defaultValue) {
        if (root == null || !root.has(name)) {
            Log.w(TAG, "Can't find tag " + name + " in JSON object " + root);
            Log.w(TAG, "Returning default value: " + defaultValue);
            return defaultValue;
        }
        if (!root.isNull(name)) {
            try {
                // getString turns non-string values into text, so a number 5 is matched as "5".
                String value = root.getString(name);
                return Mappings.findKey(mapping, value, defaultValue);
            } catch (JSONException e) {
                Log.w(TAG, "Problems extracting tag " + name + ": " + e.getMessage());
                Log.w(TAG, "Returning default value: " + defaultValue);
            }
        }
        return defaultValue;
    }

    /** Extract a float value from the JSON document.
     * If no value can be found for that name, or extraction fails, NaN will be returned instead.
     *
     * @param root the root of the JSON document to parse
     * @param name the name (key) of the value to be extracted
     * @return a float via the given tag name, or NaN
     */
    public static float extractFloatValue(JSONObject root, String name) {
        // Unlike the enum extractors there is no null check on root, so a null root throws. A
        // missing key counts as null in org.json and gives NaN.
        float res = Float.NaN;
        if (!root.isNull(name)) {
            try {
                res = (float)root.getDouble(name);
            } catch (JSONException e) {
                Log.w(TAG, "Problems extracting tag " + name + ": " + e.getMessage());
                Log.w(TAG, "Returning default value: NaN");
            }
        }
        return res;
    }


    //----------------------------------------------------------------------------
    // fetch values from dS cloud response
    //----------------------------------------------------------------------------

    public static boolean checkSucceededCloud(JSONObject json) {
        boolean res = false;
        int rc = getReturnCodeCloud(json);
        if (rc == RETURN_CODE_INVALID_TOKEN) {
            Connection.getActiveConnectionData().setHasValidAppToken(false);
            Connection.refreshSession();
        }
        if (rc == RETURN_CODE_OK) {
            res = true;
        }
        return res;
    }

    public static String getErrorMessageCloud(JSONObject json) {
        return DsServiceHelper.getString(json, RETURN_MESSAGE, "");
    }

    public static int getReturnCodeCloud(JSONObject json) {
        // -1 stands for a missing or unreadable ReturnCode; it never equals RETURN_CODE_OK, so
        // such a response counts as failed.
        return DsServiceHelper.getInt(json, RETURN_CODE, -1);
    }

    public static JSONObject getResponseCloud(JSONObject json) {
        return DsServiceHelper.getJSONObject(json, RESPONSE);
    }


    //----------------------------------------------------------------------------
    // fetch values from dS server response
    //----------------------------------------------------------------------------

    public static boolean checkSucceededDirect(JSONObject json) {
        return DsServiceHelper.getBoolean(json, OK, false);
    }

    public static String getErrorMessageDirect(JSONObject json) {
        return DsServiceHelper.getString(json, MESSAGE, "");
    }

    public static JSONObject getResultDirect(JSONObject json) {
        return DsServiceHelper.getJSONObject(json, RESULT);
    }
}
