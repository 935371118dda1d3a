/*
 * Holds arbitrary objects in process memory, in three separate maps keyed by class, int or string,
 * so they can be handed between components. pop reads and removes an entry; get only reads. Each
 * map is created by its first push and dropped by reset.
 */
package com.weather.forecast.weatherchannel.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    /**
     * Keyed by the runtime class of the pushed object, so at most one object per class is held and
     * a later push replaces it.
     */
    private Map<Class<?>, Object> dataMap;

    private Map<Integer, Object> intKeyMap;

    private Map<String, Object> stringKeyMap;

    private static DataCache instance;

    /**
     * Double-checked creation of the single instance.
     */
    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up by exact class. An instance of a subclass is stored, and found, only under its own
     * runtime class.
     */
    public <T> T get(Class c) {
        return (T) dataMap.get(c);
    }

    public Map<String, Object> getStringKeyMap() {
        return stringKeyMap;
    }

    /**
     * Returns null when nothing is stored under the class, and the removal does nothing in that
     * case.
     */
    public <T> T pop(Class c) {
        T value = (T) dataMap.get(c);
        dataMap.remove(c);
        return value;
    }

    public <T> void push(T data) {
        if (dataMap == null) {
            dataMap = new HashMap<Class<?>, Object>();
        }
        dataMap.put(data.getClass(), data);
    }

    public <T> T get(int key) {
        return (T) intKeyMap.get(key);
    }

    public <T> T get(String key) {
        return (T) stringKeyMap.get(key);
    }

    public <T> T pop(int key) {
        T value = (T) intKeyMap.get(key);
        intKeyMap.remove(key);
        return value;
    }

    public <T> void push(int key, T d) {
        if (intKeyMap == null) {
            intKeyMap = new HashMap<>();
        }
        intKeyMap.put(key, d);
    }

    public <T> T pop(String key) {
        T value = (T) stringKeyMap.get(key);
        stringKeyMap.remove(key);
        return value;
    }

    public <T> void push(String key, T d) {
        if (stringKeyMap == null) {
            stringKeyMap = new HashMap<>();
        }
        stringKeyMap.put(key, d);
    }

    /**
     * Drops every map, back to the state before the first push.
     */
    public synchronized void reset() {
        dataMap = null;
        intKeyMap = null;
        stringKeyMap = null;
    }
}
