package com.selsalor.galterel.control.ui.helper;

import android.content.Context;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The scenes offered as activities of a room group, and their default names.
 */
public class SceneHelper {

	/**
	 * The keys of DssMappings.DEFAULT_SCENE_NAMES in ascending order; listed here because the
	 * mappings have no defined order.
	 */
	public static final List<Long> defaultSceneIds = ImmutableList.of(
			0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L,
			17L, 18L, 19L, 20L, 21L, 22L, 23L, 24L, 25L, 26L, 27L, 28L, 29L, 30L, 31L,
			33L, 35L, 37L, 39L);

	private static final List<Map<Long, Integer>> SCENE_NAME_MAPS = ImmutableList.<Map<Long, Integer>> of(
			DssMappings.DEFAULT_SCENE_NAMES,
			DssMappings.DEFAULT_SCENE_NAMES_SHADE,
			DssMappings.DEFAULT_SCENE_NAMES_ROOM_VENTILATION_AIR_RECIRCULATION);

	private static final Supplier<Set<String>> defaultNameTexts = Suppliers.memoize(new Supplier<Set<String>>() {
		@Override
		public Set<String> get() {
			ImmutableSet.Builder<String> names = ImmutableSet.builder();
			for (Map<Long, Integer> map : SCENE_NAME_MAPS) {
				for (int nameRes : map.values()) {
					String name = App.getInstance().getString(nameRes);
					if (!name.isEmpty()) {
						names.add(name);
					}
				}
			}
			return names.build();
		}
	});

	/**
	 * Scene names a server may carry that are only default names (of any group, e.g. "Off" on a
	 * shade scene): such names are not custom and are replaced by the group's default name. Read
	 * from the string resources on first use.
	 */
	public static final Set<String> oldDefaultSceneNames = new AbstractSet<String>() {
		@Override
		public boolean contains(Object o) {
			return defaultNameTexts.get().contains(o);
		}

		@Override
		public Iterator<String> iterator() {
			return defaultNameTexts.get().iterator();
		}

		@Override
		public int size() {
			return defaultNameTexts.get().size();
		}
	};

	/**
	 * The default name of the scene in the group: shade names for group 2, ventilation names for
	 * groups 10 and 12 (where they exist), otherwise the general names; an empty string for a
	 * scene without a default name.
	 */
	public static String getDefaultSceneName(Context context, long sceneId, int groupNumber) {
		Integer nameRes = null;
		if (groupNumber == 2) {
			nameRes = DssMappings.DEFAULT_SCENE_NAMES_SHADE.get(sceneId);
		} else if (groupNumber == 10 || groupNumber == 12) {
			nameRes = DssMappings.DEFAULT_SCENE_NAMES_ROOM_VENTILATION_AIR_RECIRCULATION.get(sceneId);
		}
		if (nameRes == null) {
			nameRes = DssMappings.DEFAULT_SCENE_NAMES.get(sceneId);
		}
		return nameRes == null ? "" : context.getString(nameRes);
	}
}
