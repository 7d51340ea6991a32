/*
 * Maps each SocketType to its text label in an immutable bidirectional map. SOCKET_TYPES.get gives
 * the label, and SOCKET_TYPES.inverse().get turns a label back into the constant. Labels are not
 * the enum names, e.g. G635 is "G6.35" and GU53 is "GU5.3". All 24 constants currently have an
 * entry; a constant without one would map to null.
 */
package com.selsalor.galterel.control.data.tagging.cloud_1_0.json;

import com.selsalor.galterel.control.domain.SocketType;
import com.google.common.collect.BiMap;
import com.google.common.collect.EnumHashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class TaggingMappings {

    public static final BiMap<SocketType, String> SOCKET_TYPES;

    static {
        Map<SocketType, String> map = Maps.newHashMap();
        map.put(SocketType.E14, "E14");
        map.put(SocketType.E27, "E27");
        map.put(SocketType.G4, "G4");
        map.put(SocketType.G5_3, "G5,3");
        map.put(SocketType.G9, "G9");
        map.put(SocketType.GU10, "GU10");
        map.put(SocketType.B15, "B15");
        map.put(SocketType.B15d, "B15d");
        map.put(SocketType.B22d, "B22d");
        map.put(SocketType.E10, "E10");
        map.put(SocketType.E12, "E12");
        map.put(SocketType.E40, "E40");
        map.put(SocketType.Fa4, "Fa4");
        map.put(SocketType.G13, "G13");
        map.put(SocketType.G5, "G5");
        map.put(SocketType.G53, "G53");
        map.put(SocketType.G635, "G6.35");
        map.put(SocketType.GU53, "GU5.3");
        map.put(SocketType.GX5_3, "GX5.3");
        map.put(SocketType.GX53, "GX53");
        map.put(SocketType.GY635, "GY6.35");
        map.put(SocketType.S14d, "S14d");
        map.put(SocketType.S14s, "S14s");
        map.put(SocketType.R7s, "R7s");

        // EnumHashBiMap.create rejects an empty plain map and throws on two equal labels, failing
        // class initialisation, so each label must stay unique. The immutable copy iterates in
        // enum declaration order, not HashMap order.
        SOCKET_TYPES = ImmutableBiMap.copyOf(EnumHashBiMap.create(map));
    }
}
