package com.selsalor.galterel.control.data.config.app;

import com.selsalor.galterel.control.dto.DsRoom;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * The rooms of the last structure load. The rooms themselves are live objects shared with every
 * caller; the list is replaced as a whole, so it can be written on HTTP threads and read on the
 * UI thread.
 */
public class RoomsStore {

	/** Null until the first structure load, and again after clear. */
	private static volatile List<DsRoom> rooms;

	/**
	 * Never null: an empty list while no rooms are loaded.
	 */
	public static List<DsRoom> get_roomsSorted() {
		return get_roomsSorted(true);
	}

	/**
	 * Returns a new list of the rooms, sorted alphabetically at the time of the call (names may
	 * change after loading).
	 * 
	 * @param emptyIfNotLoaded
	 *            whether an empty list or null is returned while no rooms are loaded.
	 */
	public static List<DsRoom> get_roomsSorted(boolean emptyIfNotLoaded) {
		List<DsRoom> current = rooms;
		if (current == null) {
			return emptyIfNotLoaded ? Lists.<DsRoom> newArrayList() : null;
		}
		List<DsRoom> sorted = Lists.newArrayList(current);
		Collections.sort(sorted, DsRoom.COMPARATOR_ALPHABETIC);
		return sorted;
	}

	/**
	 * Null when no room has this id.
	 */
	public static DsRoom get_room_by_id(int roomId) {
		List<DsRoom> current = rooms;
		if (current != null) {
			for (DsRoom room : current) {
				if (room.get_id() == roomId) {
					return room;
				}
			}
		}
		return null;
	}

	/**
	 * A reloaded room keeps the activities of the room it replaces until they are read again, as
	 * the structure holds none.
	 */
	public static void set_roomsUnsorted(List<DsRoom> newRooms) {
		if (newRooms != null) {
			for (DsRoom room : newRooms) {
				DsRoom loaded = get_room_by_id(room.get_id());
				if (loaded != null) {
					room.set_scenes(loaded.get_scenes());
				}
			}
		}
		rooms = newRooms == null ? null : ImmutableList.copyOf(newRooms);
	}

	static void clear() {
		rooms = null;
	}
}
