package com.selsalor.galterel.control.data.config.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The user's favourite activities (room scenes and user-defined actions) of the server in use,
 * in the user's order. They are kept in the app's SharedPreferences, one list per server id, each
 * favourite as "roomId:groupNumber:sceneId". The scenes are looked up in RoomsStore and
 * UserDefinedActionsCache on each read, so they carry the current names; favourites not found
 * there (not loaded yet, or gone) are left out of the list but stay stored.
 */
public class FavoriteActivitiesStore {

	private static final String TAG = FavoriteActivitiesStore.class.getSimpleName();
	private static final String PREFS = "favorites";
	private static final String KEY_PREFIX = "favorites_";
	private static final char SEPARATOR = ',';

	private static final List<String> favoriteKeys = Lists.newArrayList();
	/** Server whose favourites are in favoriteKeys; null before the first load. */
	private static String loadedServerId;

	/**
	 * Reads the favourites of the server in use from the preferences.
	 */
	public static synchronized void loadFavoritesFromPrefs() {
		loadedServerId = activeServerId();
		favoriteKeys.clear();
		String stored = prefs().getString(KEY_PREFIX + loadedServerId, "");
		for (String key : Splitter.on(SEPARATOR).omitEmptyStrings().split(stored)) {
			favoriteKeys.add(key);
		}
		Log.d(TAG, "Loaded " + favoriteKeys.size() + " favorites of server " + loadedServerId);
	}

	/**
	 * The favourite scenes found in the loaded rooms and user-defined actions, in order.
	 */
	public static synchronized List<DsScene> get_favorites() {
		ensureLoaded();
		List<DsScene> result = Lists.newArrayList();
		for (String key : favoriteKeys) {
			DsScene scene = findScene(key);
			if (scene != null) {
				result.add(scene);
			}
		}
		return result;
	}

	public static synchronized boolean isFavorite(DsScene scene) {
		ensureLoaded();
		return favoriteKeys.contains(keyOf(scene));
	}

	/**
	 * Adds the scene at the end of the favourites or removes it, and saves at once.
	 */
	public static synchronized void setFavorite(DsScene scene, boolean favorite) {
		ensureLoaded();
		String key = keyOf(scene);
		if (favorite == favoriteKeys.contains(key)) {
			return;
		}
		if (favorite) {
			favoriteKeys.add(key);
		} else {
			favoriteKeys.remove(key);
		}
		prefs().edit().putString(KEY_PREFIX + loadedServerId, Joiner.on(SEPARATOR).join(favoriteKeys)).commit();
	}

	private static void ensureLoaded() {
		if (!activeServerId().equals(loadedServerId)) {
			loadFavoritesFromPrefs();
		}
	}

	private static String keyOf(DsScene scene) {
		return scene.get_roomId() + ":" + scene.get_groupNumber() + ":" + scene.get_sceneId();
	}

	private static DsScene findScene(String key) {
		List<String> parts = Splitter.on(':').splitToList(key);
		if (parts.size() != 3) {
			return null;
		}
		try {
			int roomId = Integer.parseInt(parts.get(0));
			int groupNumber = Integer.parseInt(parts.get(1));
			long sceneId = Long.parseLong(parts.get(2));
			DsRoom room = RoomsStore.get_room_by_id(roomId);
			if (room != null) {
				return room.get_scene(sceneId, groupNumber);
			}
			// User-defined actions belong to no room (room -1).
			DsScene probe = new DsScene(null, sceneId, groupNumber, roomId);
			for (DsScene action : UserDefinedActionsCache.get_userDefinedActions()) {
				if (action.equals(probe)) {
					return action;
				}
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Ignoring stored favorite " + key);
		}
		return null;
	}

	private static String activeServerId() {
		return Strings.nullToEmpty(Connection.getConnectionService().getActiveServerId());
	}

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
