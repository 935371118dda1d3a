package cache;

import com.weather.forecast.weatherchannel.database.DataCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's in-memory caches. Whatever they hold was made with the units and formats of its
 * time, so SettingActivity drops them all once new ones are saved.
 */
public final class Caches {

    /** Weather data kept by address id. */
    public static final Map<String, Object> primary = new ConcurrentHashMap<>();

    /** Screen state kept by key. */
    public static final Map<String, Object> secondary = new ConcurrentHashMap<>();

    /** Objects handed between screens. */
    public static final DataCache tertiary = DataCache.getInstance();

    private Caches() {
    }
}
