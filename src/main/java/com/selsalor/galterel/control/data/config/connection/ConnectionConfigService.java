/*
 * Keeps saved connections in a private SharedPreferences file. Each ConnectionData is
 * Java-serialized, Base64-encoded and stored under "connection_" plus its id, while "lastUsed"
 * holds the id of the last used one as a long. Every read goes through read, which turns a missing
 * or unreadable entry into null. All public methods synchronize on the class, so id assignment and
 * the writes that follow it do not interleave.
 */
package com.selsalor.galterel.control.data.config.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps the saved connections and marks the last used one, in the app's SharedPreferences. Each
 * connection is stored under its id as its serialized form.
 */
public class ConnectionConfigService {

	private static final String TAG = ConnectionConfigService.class.getSimpleName();
	private static final String PREFS = "connections";
	private static final String KEY_LAST_USED = "lastUsed";
	private static final String KEY_PREFIX = "connection_";

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized Collection<ConnectionData> getAllConnectionData() {
		List<ConnectionData> result = Lists.newArrayList();
		// getAll also returns the long under "lastUsed"; the prefix filter skips it, so only the
		// string entries are cast.
		for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
			if (entry.getKey().startsWith(KEY_PREFIX)) {
				ConnectionData data = read((String) entry.getValue());
				if (data != null) {
					result.add(data);
				}
			}
		}
		return result;
	}

	public static synchronized ConnectionData getLastUsedConnectionData() {
		// With no marker the key becomes "connection_-1", which saveConnectionData never writes
		// because it gives ids from 1 up, so the result is null.
		return read(prefs().getString(KEY_PREFIX + prefs().getLong(KEY_LAST_USED, -1), null));
	}

	public static synchronized void deleteLastUsedConnectionData() {
		// Only the marker goes; the saved connection itself stays and is still listed by
		// getAllConnectionData.
		prefs().edit().remove(KEY_LAST_USED).commit();
	}

	/** Saves the connection, giving it an id when it has none yet. */
	public static synchronized void saveConnectionData(ConnectionData data) {
		// The new id is one more than the highest saved id: with saved ids 1 and 4 it becomes 5,
		// and with none saved it becomes 1.
		if (data.getId() <= 0) {
			long id = 0;
			for (ConnectionData other : getAllConnectionData()) {
				id = Math.max(id, other.getId());
			}
			data.setId(id + 1);
		}
		prefs().edit().putString(KEY_PREFIX + data.getId(), write(data)).commit();
	}

	public static synchronized void setLastUsedConnectionData(ConnectionData data) {
		// Saving first gives a new connection its id before that id is recorded as last used.
		saveConnectionData(data);
		prefs().edit().putLong(KEY_LAST_USED, data.getId()).commit();
	}

	private static String write(ConnectionData data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			// NO_WRAP keeps the value on one line, and read decodes with the same flag.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			// The stream is in memory, so the failure becomes an unchecked exception instead of a
			// checked one for every caller.
			throw new IllegalStateException(e);
		}
	}

	private static ConnectionData read(String stored) {
		if (stored == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
			return (ConnectionData) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			Log.w(TAG, "Could not read a saved connection", e);
			return null;
		}
	}
}
