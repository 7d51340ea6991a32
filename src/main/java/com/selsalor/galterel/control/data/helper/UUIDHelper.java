/*
 * Reads the stored id on every call, without caching it in memory.
 */
package com.selsalor.galterel.control.data.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsalor.galterel.control.App;

import java.util.UUID;

/**
 * Gives this installation a UUID, made once and kept in the app's SharedPreferences.
 */
public class UUIDHelper {

    private static final String PREFS = "uuid";
    private static final String KEY_UUID = "uuid";

    /**
     * Synchronized so two first calls cannot both find no id and store different ones.
     */
    public static synchronized String getUuid() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes before returning, so the id is saved once callers get it.
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
