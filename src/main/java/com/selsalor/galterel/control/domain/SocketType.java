/*
 * Socket kinds, each given a text label in TaggingMappings.SOCKET_TYPES.
 */
package com.selsalor.galterel.control.domain;

public enum SocketType {
    E14, E27, G4, G5_3, G9, GU10, B15, B15d, B22d, E10, E12, E40, Fa4, G13, G5, G53, G635, GU53, GX5_3, GX53, GY635, S14d, S14s, R7s
}
