package com.sylebex.mydeals.storage;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A serializable store of objects kept in memory by key
 */
public class ObjectStore implements Serializable {
    /**
     * get and lookup behave the same. Hashtable rejects null keys, so both throw on a null key.
     */
    Hashtable<String, Object> entries = new Hashtable<>();

    public Object get(String key) {
        return entries.get(key);
    }

    public Object lookup(String key) {
        return entries.get(key);
    }
}
