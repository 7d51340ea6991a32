/*
 * Holds one room's id, name, devices, scenes and per-group last called scene values. The setters
 * turn a null name into an empty string and a null device or scene list into a new empty list. The
 * device list is kept as passed and sorted in place by group and then name. Device and scene
 * lookups scan their lists in order and return null when nothing matches. A group's last called
 * scene must be read once before it can be written, because the first read is what registers the
 * group.
 */
package com.selsalor.galterel.control.dto;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DsRoom {

	private int _id;
	private String _name;
	private List<DsDevice> _devices = Lists.newArrayList();
	private List<DsScene> _scenes;
	private Set<Integer> _groupsWithConnectedDevices;
	/**
	 * Linked map, so groups keep the order in which get_lastCalledScene first registered them.
	 */
	private final Map<Integer, Long> _lastCalledScenes = Maps.newLinkedHashMap();
	private static final long DEFAULT_LAST_CALLED_SCENE = 0;
	private Map<Integer, Set<Integer>> _roomVentilationAndAirRecirculationSceneIdsPerGroupId;

	/**
	 * Compares names with String.compareTo, which is case-sensitive, so "Zimmer" sorts before
	 * "bad". Names are never null because set_name maps null to "".
	 */
	public static final Comparator<? super DsRoom> COMPARATOR_ALPHABETIC = new Comparator<DsRoom>() {
		@Override
		public int compare(DsRoom lhs, DsRoom rhs) {
			return lhs.get_name().compareTo(rhs.get_name());
		}
	};

	public DsRoom(int id, String name, List<DsDevice> devices) {
		// The collections are set up before the setters run, so every field has a value even if a
		// setter is changed later.
		_groupsWithConnectedDevices = Sets.newHashSet();
		_scenes = Lists.newArrayList();
		_roomVentilationAndAirRecirculationSceneIdsPerGroupId = Maps.newHashMap();
		set_id(id);
		set_name(name);
		set_devices(devices);
	}

	public void set_name(String name) {
		_name = Strings.nullToEmpty(name);
	}

	public String get_name() {
		return _name;
	}

	public void set_scenes(List<DsScene> allScenesInRoom) {
		if (allScenesInRoom == null) {
			_scenes = Lists.newArrayList();
		} else {
			// A copy is stored, so later changes to the caller's list do not change this room's
			// scenes.
			_scenes = Lists.newArrayList(allScenesInRoom);
		}
	}

	public List<DsScene> get_scenes() {
		return _scenes;
	}

	public void set_id(int id) {
		_id = id;
	}

	public int get_id() {
		return _id;
	}

	public void set_devices(List<DsDevice> devices) {
		if (devices == null) {
			_devices = Lists.newArrayList();
		} else {
			// The caller's list itself is stored, so the sort on the next line also reorders the
			// list the caller holds.
			_devices = devices;
		}
		Collections.sort(_devices, DsDevice.COMPARATOR_GROUP_ALPHABETICAL);
	}

	public List<DsDevice> get_devices() {
		return _devices;
	}

	// Only groups already known (registered via get_lastCalledScene) are updated
	public void set_lastCalledScene(int group, long lastCalledScene) {
		if (_lastCalledScenes.containsKey(group)) {
			_lastCalledScenes.put(group, lastCalledScene);
		}
	}

	public long get_lastCalledScene(int group) {
		if (!_lastCalledScenes.containsKey(group)) {
			// The first read registers the group with 0. On a fresh room, get_lastCalledScene(3)
			// returns 0 and then set_lastCalledScene(3, 17) stores 17. A call to
			// set_lastCalledScene(5, 17) before any read of group 5 is ignored.
			_lastCalledScenes.put(group, DEFAULT_LAST_CALLED_SCENE);
		}
		return _lastCalledScenes.get(group);
	}

	public DsDevice get_device_by_id(String deviceId) {
		for (DsDevice device : _devices) {
			// A device matches on either its id or its dsuid. The first match in the sorted order
			// is returned.
			if (device.get_id().equals(deviceId) || device.get_dsuid().equals(deviceId)) {
				return device;
			}
		}
		return null;
	}

	public DsScene get_scene(long sceneId, int groupNumber) {
		for (DsScene scene : _scenes) {
			// Both the scene id and the group must match. The same scene id can appear in several
			// groups, as DsScene equality also shows.
			if (scene.get_sceneId() == sceneId && scene.get_groupNumber() == groupNumber) {
				return scene;
			}
		}
		return null;
	}

	public void set_groupsWithConnectedDevices(Set<Integer> _groupsWithConnectedDevices) {
		// The set is stored as given and replaces the empty set made by the constructor; a null
		// argument is kept as null.
		this._groupsWithConnectedDevices = _groupsWithConnectedDevices;
	}

	public Set<Integer> get_groupsWithConnectedDevices() {
		return _groupsWithConnectedDevices;
	}

	public void set_roomVentilationAndAirRecirculationSceneIdsPerGrouypId(Map<Integer, Set<Integer>> sceneIdsPerGroupId) {
		_roomVentilationAndAirRecirculationSceneIdsPerGroupId = sceneIdsPerGroupId;
	}

	public Map<Integer, Set<Integer>> get_roomVentilationAndAirRecirculationSceneIdsPerGroupId() {
		return _roomVentilationAndAirRecirculationSceneIdsPerGroupId;
	}
}
