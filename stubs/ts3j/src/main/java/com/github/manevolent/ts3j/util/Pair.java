// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.util;

/** Two values held together. */
public final class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() { return key; }
    public V getValue() { return value; }
}
