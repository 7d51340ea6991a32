package com.selsalor.galterel.control.data.helper;

import com.google.common.collect.BiMap;

/** Generics for mappings used when extracting JSON values.
 */
public abstract class Mappings {

    /** Find the value for a certain key in the BiMap. If no value could be found defaultValue is returned.
     *
     * @param key the key to find the value for
     * @param defaultValue the fallback value if no value for the specified key could be found
     * @return the value for key or defaultValue as fallback value
     */
    public static <K, V> V findValue(BiMap<K, V> mapping, K key, V defaultValue) {
        // A key mapped to null cannot be told apart from a missing key; both give defaultValue.
        V value = findValue(mapping, key);
        return value != null ? value : defaultValue;
    }


    /** Find the value for a certain key in the BiMap without fallback.
     * @param key the key to find the value for
     * @return the value for key
     */
    public static <K, V>  V findValue(BiMap<K, V> mapping, K key) {
        return mapping.get(key);
    }


    /** Find the key for a given value in the BiMap. If no key could be found defaultKey is returned.
     * @param mapping the mapping
     * @param value the value to find the key for
     * @param defaultKey the fallback key if no key for the specified value could be found
     * @return the key for value or defaultKey as fallback key
     */
    public static <K, V> K findKey(BiMap<K, V> mapping, V value, K defaultKey) {
        // Works because a BiMap keeps values unique, so each value has at most one key.
        K key = findKey(mapping, value);
        return key != null ? key : defaultKey;
    }


    /** Find the key for a given value in the BiMap.
     * @param mapping the mapping
     * @param value the value to find the key for
     * @return the key for value
     */
    public static <K, V> K findKey(BiMap<K, V> mapping, V value) {
        // inverse() is a view backed by the same map, so this lookup does not copy it.
        return mapping.inverse().get(value);
    }
}
