/*
 * Builds fixed lookup tables that translate between the app's domain values and the numeric codes
 * and string resources used with the DSS JSON data. Each table is built once in a static
 * initializer. Device gtins map to the output modes a device offers, bus member types and output
 * modes map both ways to their JSON codes, output modes map to display-name resources, and scene
 * numbers map to default scene-name resources in three variants. Every table is filled in a
 * mutable map and then copied into an immutable Guava map or bimap, so the public fields cannot
 * change after the class is loaded.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0.json;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.helper.Mappings;
import com.selsalor.galterel.control.domain.BusMemberType;
import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DssMappings extends Mappings {

    /**
     * Keyed by gtin string: get returns null for a gtin that is not listed, while SW_UMR200 is
     * listed with an empty list.
     */
    public static final Map<String, List<OutputMode>> DEVICE_OUTPUT_MODES;

    static {
        // If two gtin constants held the same string, the later put would silently replace the
        // earlier list.
        Map<String, List<OutputMode>> map = Maps.newHashMap();
        map.put(JSONConstants.Gtins.GE_KM200, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_TKM210, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        // GESDS
        map.put(JSONConstants.Gtins.GE_SDS200_CW, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_SDS200_CS, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_SDS220, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_SDM200, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_SDM200_JS, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_SDM200_CS, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE));
        map.put(JSONConstants.Gtins.GE_KL200, getList(OutputMode.DISABLED, OutputMode.SWITCHED_SINGLE_POLARITY));
        map.put(JSONConstants.Gtins.GE_UMV200, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE_0_10V, OutputMode.DIMMABLE_1_10V));
        map.put(JSONConstants.Gtins.GE_KM300, getList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.PHASE_CONTROL_DIMMER_WITH_CURVE, OutputMode.DIMMABLE, OutputMode.DIMMED_AUTO));
        map.put(JSONConstants.Gtins.SW_KL200, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        map.put(JSONConstants.Gtins.SW_KL210, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        map.put(JSONConstants.Gtins.SW_KL211, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        map.put(JSONConstants.Gtins.SW_KL212, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        map.put(JSONConstants.Gtins.SW_SSL200_JS, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        map.put(JSONConstants.Gtins.SW_SSL200_FS, getList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED));
        // UMR200
        map.put(JSONConstants.Gtins.SW_UMR200, getList());

        // ImmutableMap.copyOf rejects null keys and values, so every gtin constant and list must
        // be non-null when the class loads.
        DEVICE_OUTPUT_MODES = ImmutableMap.copyOf(map);
    }
    
    /**
     * Copies the modes into a new ArrayList that only the unmodifiable view refers to, so the list
     * cannot change; called with no arguments it returns an empty list.
     */
    private static List<OutputMode> getList(OutputMode ... modes) {
        return Collections.unmodifiableList(Lists.newArrayList(modes));
    }

    /**
     * Goes from a BusMemberType to its JSON integer, and through inverse() from a received integer
     * back to the enum.
     */
    public static final BiMap<BusMemberType, Integer> BUS_MEMBER_TYPES;
    
    static {
        Map<BusMemberType, Integer> map = Maps.newHashMap();
        map.put(BusMemberType.UNKNOWN, JSONConstants.BusMemberTypes.UNKNOWN);
        map.put(BusMemberType.DSM11, JSONConstants.BusMemberTypes.DSM11);
        map.put(BusMemberType.DSM12, JSONConstants.BusMemberTypes.DSM12);
        map.put(BusMemberType.VDSM, JSONConstants.BusMemberTypes.VDSM);
        map.put(BusMemberType.VDC, JSONConstants.BusMemberTypes.VDC);

        // EnumHashBiMap.create throws IllegalArgumentException if two enum constants share an
        // integer, which would surface as an ExceptionInInitializerError when the class loads, so
        // each JSONConstants.BusMemberTypes value must be distinct.
        BUS_MEMBER_TYPES = ImmutableBiMap.copyOf(EnumHashBiMap.create(map));
    }

    /**
     * Several modes share R.string.dash, so this is a plain map: a bimap would require unique
     * values.
     */
    public static final Map<OutputMode, Integer> OUTPUT_MODES_TO_NAME_RES;

    static {
        // Covers the same 22 modes as OUTPUT_MODES below, so both need a new entry when a mode is
        // added.
        Map<OutputMode, Integer> map = Maps.newHashMap();
        map.put(OutputMode.DISABLED, R.string.output_mode_disabled);
        map.put(OutputMode.SWITCHED, R.string.output_mode_switched);
        // Modes mapped to R.string.dash are shown without a name of their own.
        map.put(OutputMode.RMS_DIMMER, R.string.dash);
        map.put(OutputMode.RMS_DIMMER_WITH_CURVE, R.string.dash);
        map.put(OutputMode.PHASE_CONTROL_DIMMER, R.string.dash);
        map.put(OutputMode.PHASE_CONTROL_DIMMER_WITH_CURVE, R.string.output_mode_dimmed_leading_edge);
        map.put(OutputMode.REVERSE_PHASE_CONTROL_DIMMER, R.string.dash);
        map.put(OutputMode.DIMMABLE, R.string.output_mode_dimmed);
        map.put(OutputMode.PWM_DIMMER, R.string.dash);
        map.put(OutputMode.PWM_DIMMER_WITH_CURVE, R.string.dash);
        map.put(OutputMode.POSITIONING_CONTROL, R.string.dash);
        map.put(OutputMode.SWITCH_TWO_STEP, R.string.output_mode_switch_two_step);
        map.put(OutputMode.SWITCHED_SINGLE_POLARITY, R.string.output_mode_switched_single_polarity);
        map.put(OutputMode.SWITCH_THREE_STEP, R.string.output_mode_switch_three_step);
        map.put(OutputMode.RELAY_SWITCHED, R.string.output_mode_relay_switched);
        map.put(OutputMode.RELAY_WIPED, R.string.dash);
        map.put(OutputMode.RELAY_SAVING, R.string.dash);
        map.put(OutputMode.POSITIONING_CONTROL_UNCALIBRATED, R.string.dash);
        map.put(OutputMode.SWITCHED_DOUBLE_POLARITY, R.string.output_mode_switched_double_polarity);
        map.put(OutputMode.DIMMABLE_0_10V, R.string.output_mode_dimmed_0_10V);
        map.put(OutputMode.DIMMABLE_1_10V, R.string.output_mode_dimmed_1_10V);
        map.put(OutputMode.DIMMED_AUTO, R.string.output_mode_dimmed_auto);

        OUTPUT_MODES_TO_NAME_RES = ImmutableMap.copyOf(map);
    }

    /**
     * Two-way mapping between OutputMode and its integer code in the DSS JSON; inverse().get(code)
     * turns a received code into the enum and returns null for an unknown code.
     */
    public static final BiMap<OutputMode, Integer> OUTPUT_MODES;

    static {
        Map<OutputMode, Integer> map = Maps.newHashMap();
        map.put(OutputMode.DISABLED, JSONConstants.OutputModes.DISABLED);
        map.put(OutputMode.SWITCHED, JSONConstants.OutputModes.SWITCHED);
        map.put(OutputMode.RMS_DIMMER, JSONConstants.OutputModes.RMS_DIMMER);
        map.put(OutputMode.RMS_DIMMER_WITH_CURVE, JSONConstants.OutputModes.RMS_DIMMER_WITH_CURVE);
        map.put(OutputMode.PHASE_CONTROL_DIMMER, JSONConstants.OutputModes.PHASE_CONTROL_DIMMER);
        map.put(OutputMode.PHASE_CONTROL_DIMMER_WITH_CURVE, JSONConstants.OutputModes.PHASE_CONTROL_DIMMER_WITH_CURVE);
        map.put(OutputMode.REVERSE_PHASE_CONTROL_DIMMER, JSONConstants.OutputModes.REVERSE_PHASE_CONTROL_DIMMER);
        map.put(OutputMode.DIMMABLE, JSONConstants.OutputModes.DIMMABLE);
        map.put(OutputMode.PWM_DIMMER, JSONConstants.OutputModes.PWM_DIMMER);
        map.put(OutputMode.PWM_DIMMER_WITH_CURVE, JSONConstants.OutputModes.PWM_DIMMER_WITH_CURVE);
        map.put(OutputMode.POSITIONING_CONTROL, JSONConstants.OutputModes.POSITIONING_CONTROL);
        // The enum name and the constant name differ here, SWITCHED_ against SWITCH_, and the same
        // holds for SWITCHED_DOUBLE_POLARITY below.
        map.put(OutputMode.SWITCHED_SINGLE_POLARITY, JSONConstants.OutputModes.SWITCH_SINGLE_POLARITY);
        map.put(OutputMode.RELAY_SWITCHED, JSONConstants.OutputModes.RELAY_SWITCHED);
        map.put(OutputMode.RELAY_WIPED, JSONConstants.OutputModes.RELAY_WIPED);
        map.put(OutputMode.RELAY_SAVING, JSONConstants.OutputModes.RELAY_SAVING);
        map.put(OutputMode.POSITIONING_CONTROL_UNCALIBRATED, JSONConstants.OutputModes.POSITIONING_CONTROL_UNCALIBRATED);
        map.put(OutputMode.DIMMABLE_0_10V, JSONConstants.OutputModes.DIMMABLE_0_10V);
        map.put(OutputMode.DIMMABLE_1_10V, JSONConstants.OutputModes.DIMMABLE_1_10V);

        map.put(OutputMode.SWITCH_TWO_STEP, JSONConstants.OutputModes.SWITCH_TWO_STEP);
        map.put(OutputMode.SWITCH_THREE_STEP, JSONConstants.OutputModes.SWITCH_THREE_STEP);
        map.put(OutputMode.SWITCHED_DOUBLE_POLARITY, JSONConstants.OutputModes.SWITCH_DOUBLE_POLARITY);
        map.put(OutputMode.DIMMED_AUTO, JSONConstants.OutputModes.DIMMED_AUTO);

        // As with bus member types, a JSON code shared by two modes would make the class fail to
        // load.
        OUTPUT_MODES = ImmutableBiMap.copyOf(EnumHashBiMap.create(map));
    }

    /**
     * Scene numbers map to default name resources in a general table, a room ventilation air
     * recirculation table and a shade table. Because these are bimaps, inverse() leads from a
     * resource id back to its scene number within one table.
     */
    public static final BiMap<Long, Integer> DEFAULT_SCENE_NAMES;
    public static final BiMap<Long, Integer> DEFAULT_SCENE_NAMES_ROOM_VENTILATION_AIR_RECIRCULATION;
    public static final BiMap<Long, Integer> DEFAULT_SCENE_NAMES_SHADE;

    static {
        // Keys are Long, so lookups must use a Long such as 5L; an Integer 5 is not equal to it
        // and finds nothing.
        Map<Long, Integer> map = Maps.newLinkedHashMap();
        map.put(0L, R.string.scene_default_0);
        // Scene numbers do not follow the resource names: 5 maps to scene_default_1 and 17 to
        // scene_default_2, so the number cannot be derived from the name.
        map.put(5L, R.string.scene_default_1);
        map.put(17L, R.string.scene_default_2);
        map.put(18L, R.string.scene_default_3);
        map.put(19L, R.string.scene_default_4);
        map.put(6L, R.string.scene_area_1_on);
        map.put(7L, R.string.scene_area_2_on);
        map.put(8L, R.string.scene_area_3_on);
        map.put(9L, R.string.scene_area_4_on);
        map.put(1L, R.string.scene_area_1_off);
        map.put(2L, R.string.scene_area_2_off);
        map.put(3L, R.string.scene_area_3_off);
        map.put(4L, R.string.scene_area_4_off);
        // The extended scenes come in groups of four per area: 33, 20, 21, 22 for the first, then
        // 35, 23 to 25, then 37, 26 to 28, then 39, 29 to 31.
        map.put(33L, R.string.scene_extended_11);
        map.put(20L, R.string.scene_extended_12);
        map.put(21L, R.string.scene_extended_13);
        map.put(22L, R.string.scene_extended_14);
        map.put(35L, R.string.scene_extended_21);
        map.put(23L, R.string.scene_extended_22);
        map.put(24L, R.string.scene_extended_23);
        map.put(25L, R.string.scene_extended_24);
        map.put(37L, R.string.scene_extended_31);
        map.put(26L, R.string.scene_extended_32);
        map.put(27L, R.string.scene_extended_33);
        map.put(28L, R.string.scene_extended_34);
        map.put(39L, R.string.scene_extended_41);
        map.put(29L, R.string.scene_extended_42);
        map.put(30L, R.string.scene_extended_43);
        map.put(31L, R.string.scene_extended_44);

        // HashBiMap.create throws IllegalArgumentException if two scenes share a resource id, so
        // every resource id must be unique within the table.
        DEFAULT_SCENE_NAMES = ImmutableBiMap.copyOf(HashBiMap.create(map));
    }

    static {
        // Only six scenes are named in this table.
        Map<Long, Integer> map = Maps.newLinkedHashMap();
        map.put(0L, R.string.scene_default_0_rv_ar);
        map.put(5L, R.string.scene_default_5_rv_ar);
        map.put(17L, R.string.scene_default_17_rv_ar);
        map.put(18L, R.string.scene_default_18_rv_ar);
        map.put(19L, R.string.scene_default_19_rv_ar);
        // Scene 6 uses the resource whose name carries 36.
        map.put(6L, R.string.scene_default_36_rv_ar);

        DEFAULT_SCENE_NAMES_ROOM_VENTILATION_AIR_RECIRCULATION = ImmutableBiMap.copyOf(HashBiMap.create(map));
    }
    
    static {
        Map<Long, Integer> map = Maps.newLinkedHashMap();
        map.put(0L, R.string.scene_default_0_shade);
        map.put(5L, R.string.scene_default_1_shade);
        // The shade table uses its own resources for scenes 0, 5 and 1 to 9, but reuses the
        // general resources for 17 to 19 and for every extended scene. This is allowed because
        // values only have to be unique within one bimap.
        map.put(17L, R.string.scene_default_2);
        map.put(18L, R.string.scene_default_3);
        map.put(19L, R.string.scene_default_4);
        map.put(6L, R.string.scene_area_1_on_shade);
        map.put(7L, R.string.scene_area_2_on_shade);
        map.put(8L, R.string.scene_area_3_on_shade);
        map.put(9L, R.string.scene_area_4_on_shade);
        map.put(1L, R.string.scene_area_1_off_shade);
        map.put(2L, R.string.scene_area_2_off_shade);
        map.put(3L, R.string.scene_area_3_off_shade);
        map.put(4L, R.string.scene_area_4_off_shade);
        map.put(33L, R.string.scene_extended_11);
        map.put(20L, R.string.scene_extended_12);
        map.put(21L, R.string.scene_extended_13);
        map.put(22L, R.string.scene_extended_14);
        map.put(35L, R.string.scene_extended_21);
        map.put(23L, R.string.scene_extended_22);
        map.put(24L, R.string.scene_extended_23);
        map.put(25L, R.string.scene_extended_24);
        map.put(37L, R.string.scene_extended_31);
        map.put(26L, R.string.scene_extended_32);
        map.put(27L, R.string.scene_extended_33);
        map.put(28L, R.string.scene_extended_34);
        map.put(39L, R.string.scene_extended_41);
        map.put(29L, R.string.scene_extended_42);
        map.put(30L, R.string.scene_extended_43);
        map.put(31L, R.string.scene_extended_44);

        DEFAULT_SCENE_NAMES_SHADE = ImmutableBiMap.copyOf(HashBiMap.create(map));
    }
    
    

}
