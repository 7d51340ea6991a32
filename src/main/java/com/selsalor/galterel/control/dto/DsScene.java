/*
 * Describes one scene, identified by its scene id, group number and room id. The name is only for
 * display, and a null name becomes empty. equals and hashCode use just the three ids, so two
 * scenes that differ only in name are equal and collapse to one entry in a set. COMPARATOR_ID
 * orders scenes by scene id alone and ignores group and room.
 */
package com.selsalor.galterel.control.dto;

import com.google.common.base.Strings;

import java.util.Comparator;

public class DsScene {

	private String _name;
	private long _sceneId;
	private int _groupNumber;
	private int _roomId;

	public static final Comparator<? super DsScene> COMPARATOR_ID = new Comparator<DsScene>() {
		@Override
		public int compare(DsScene sceneA, DsScene sceneB) {
			// The sign of the difference gives -1, 0 or 1. For ids 5 and 12 the difference is -7,
			// so the result is -1.
			return Long.signum(sceneA.get_sceneId() - sceneB.get_sceneId());
		}
	};

	public DsScene(String name, long sceneId, int groupNumber, int roomId) {
		set_name(name);
		set_sceneId(sceneId);
		set_groupNumber(groupNumber);
		set_roomId(roomId);
	}

	public void set_name(String name) {
		_name = Strings.nullToEmpty(name);
	}

	public String get_name() {
		return _name;
	}

	public void set_sceneId(long sceneId) {
		_sceneId = sceneId;
	}

	public long get_sceneId() {
		return _sceneId;
	}

	public void set_groupNumber(int groupNumber) {
		_groupNumber = groupNumber;
	}

	public int get_groupNumber() {
		return _groupNumber;
	}

	public void set_roomId(int roomId) {
		_roomId = roomId;
	}

	public int get_roomId() {
		return _roomId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _groupNumber;
		result = prime * result + _roomId;
		// Folds the 64-bit scene id into an int by XORing its upper and lower halves, the same way
		// Long.hashCode does.
		result = prime * result + (int) (_sceneId ^ (_sceneId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass instance with the same three ids also counts as equal.
		if (!(obj instanceof DsScene)) {
			return false;
		}
		DsScene other = (DsScene) obj;
		if (_groupNumber != other._groupNumber) {
			return false;
		}
		if (_roomId != other._roomId) {
			return false;
		}
		if (_sceneId != other._sceneId) {
			return false;
		}
		return true;
	}
}
