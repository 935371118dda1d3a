/*
 * Caches place data in two ways. It parses delimited city text into FamousCity and LocalCity
 * records and inserts them through ApplicationModules. It also stores GeoPlace objects as JSON in
 * shared preferences under GEO_PLACES, keyed by rounded coordinates. The loaders and cacheGeoPlace
 * run their work inside Observable.create on Schedulers.io and observe on the Android main thread
 * with empty success callbacks, so callers get no result back. getGeoPlace reads back what
 * cacheGeoPlace wrote, using the same coordinate key.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.FamousCity;
import com.weather.forecast.weatherchannel.models.GeoPlace;
import com.weather.forecast.weatherchannel.models.LocalCity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PlaceCache {

    /**
     * Loads local cities only when country matches an entry of DateFormats.COUNTRY_CODES ignoring
     * case and the local city table is empty. The load is asynchronous, so this returns before
     * insertion finishes.
     */
    public static void prefetchLocalCities(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty()) {
                return;
            }
            for (int i = 0; i < DateFormats.COUNTRY_CODES.length; i++) {
                if (DateFormats.COUNTRY_CODES[i].equalsIgnoreCase(country)) {
                    List<LocalCity> cities = ApplicationModules.getInstants().getLocalCities(context);
                    if (cities == null || cities.isEmpty()) {
                        String data = WeatherUtils.getLocalCitiesData(context, country);
                        loadLocalCities(context, data);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Rounds to at most five decimals and drops trailing zeros, so 21.0285 and 105.854123 become
     * "21.0285,105.85412". Commas are swapped for dots so locales with a comma decimal separator
     * produce the same key.
     */
    private static String formatLatLngKey(double latitude, double longitude) {
        DecimalFormat dec = new DecimalFormat("#.#####");

        String lat = dec.format(latitude);
        lat = lat.replaceAll(",", ".");

        String lng = dec.format(longitude);
        lng = lng.replaceAll(",", ".");

        return lat + "," + lng;
    }

    /**
     * Returns null when the key is absent or the stored JSON cannot be parsed; coordinates that
     * round to the same five decimals share one entry.
     */
    public static GeoPlace getGeoPlace(Context context, double latitude, double longitude) {
        String json = SharedPreference.getString(context, "GEO_PLACES", "{}");
        String key = formatLatLngKey(latitude, longitude);
        try {
            JSONObject root = new JSONObject(json);
            if (root.has(key.trim())) {
                JSONObject item = root.getJSONObject(key.trim());
                Type typeOfSrc = new TypeToken<GeoPlace>() {
                }.getType();
                // The stored JSON object is turned back into text and parsed by Gson into a
                // GeoPlace.
                return new Gson().fromJson(String.valueOf(item), typeOfSrc);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * The returned Disposable is not kept; parsing and insertion run on an io thread and the
     * success callback does nothing.
     */
    public static void loadFamousCities(final Context context, final String json) {
        Observable.create(emitter -> parseAndSaveFamousCities(context, json, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PlaceCache::onFamousCitiesSaved);
    }

    public static void loadLocalCities(final Context context, final String json) {
        Observable.create(emitter -> parseAndSaveLocalCities(context, json, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PlaceCache::onLocalCitiesSaved);
    }

    /**
     * Field 0 of each record is ignored; fields 1 to 4 are country, city, latitude and longitude,
     * with double quotes stripped. A record with fewer than five fields throws an index exception
     * that escapes the per-record catch, skips the insert and ends in onError.
     */
    private static void parseAndSaveFamousCities(Context context,
                                                 String json,
                                                 ObservableEmitter<Object> emitter) throws Exception {
        try {
            if (context != null && json != null && !json.isEmpty()) {
                // Records are separated by "[dev]", fields within a record by ';'
                String[] items = json.split("\\[dev\\]");
                List<FamousCity> famousCities = new ArrayList<>();

                for (String item : items) {
                    try {
                        String[] row = item.split("\\;");
                        String country = row[1].replaceAll("\"", "");
                        String city = row[2].replaceAll("\"", "");
                        String name = city + ", " + country;
                        double lat = Double.parseDouble(row[3].replaceAll("\"", ""));
                        double lng = Double.parseDouble(row[4].replaceAll("\"", ""));
                        // A row whose city equals its country, such as Singapore;Singapore, shows
                        // just "Singapore" instead of "Singapore, Singapore".
                        if (city.equals(country)) {
                            name = country;
                        }

                        FamousCity famousCity = new FamousCity();
                        famousCity.address_name = name;
                        famousCity.search_name = WeatherUtils.normalizeSearchText(name);
                        famousCity.city_name = city;
                        famousCity.country_name = country;
                        famousCity.latitude = lat;
                        famousCity.longitude = lng;
                        famousCities.add(famousCity);
                    } catch (NumberFormatException ex) {
                        DebugLog.loge(ex);
                    }
                }
                // All parsed cities are inserted in one call after the loop.
                ApplicationModules.getInstants().insertFamousCity(context, famousCities);
            }
            emitter.onNext(Boolean.TRUE);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            emitter.onError(ex);
        }
        // After onError the emitter has already terminated, so this call has no effect on that
        // path.
        emitter.onComplete();
    }

    private static void onFamousCitiesSaved(Object value) throws Exception {
    }

    /**
     * Uses the same record layout as the famous cities, but the display name is always "city,
     * country", even when both parts are equal.
     */
    private static void parseAndSaveLocalCities(Context context,
                                                String json,
                                                ObservableEmitter<Object> emitter) throws Exception {
        try {
            if (context != null && json != null && !json.isEmpty()) {
                String[] items = json.split("\\[dev\\]");
                List<LocalCity> localCities = new ArrayList<>();

                for (String item : items) {
                    try {
                        String[] row = item.split("\\;");
                        String country = row[1].replaceAll("\"", "");
                        String city = row[2].replaceAll("\"", "");
                        String name = city + ", " + country;
                        double lat = Double.parseDouble(row[3].replaceAll("\"", ""));
                        double lng = Double.parseDouble(row[4].replaceAll("\"", ""));

                        LocalCity localCity = new LocalCity();
                        localCity.address_name = name;
                        localCity.search_name = WeatherUtils.normalizeSearchText(name);
                        localCity.city_name = city;
                        localCity.country_name = country;
                        localCity.latitude = lat;
                        localCity.longitude = lng;
                        localCities.add(localCity);
                    } catch (NumberFormatException ex) {
                        DebugLog.loge(ex);
                    }
                }
                ApplicationModules.getInstants().insertLocalCities(context, localCities);
            }
            emitter.onNext(Boolean.TRUE);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            emitter.onError(ex);
        }
        emitter.onComplete();
    }

    private static void onLocalCitiesSaved(Object value) throws Exception {
    }

    /**
     * Synchronized so that concurrent io-thread calls don't interleave their read-modify-write of
     * the single GEO_PLACES string, where one write could drop another's entry.
     */
    private static synchronized void storeGeoPlace(Context context,
                                                   GeoPlace place,
                                                   ObservableEmitter<Object> emitter) throws Exception {
        String json = SharedPreference.getString(context, "GEO_PLACES", "{}");
        try {
            // GeoPlace keeps coordinates as strings; a non-numeric value throws here and is passed
            // to onError.
            double lat = Double.parseDouble(place.latitude);
            double lng = Double.parseDouble(place.longitude);
            String key = formatLatLngKey(lat, lng);
            JSONObject root = new JSONObject(json);
            // An existing entry is kept rather than overwritten, so the first place cached for a
            // rounded coordinate wins.
            if (!root.has(key.trim())) {
                JSONObject item = new JSONObject(new Gson().toJson(place));
                root.put(key.trim(), item);
                SharedPreference.setString(context, "GEO_PLACES", root.toString());
            }
            emitter.onNext(Boolean.TRUE);
        } catch (Exception | Error te) {
            DebugLog.loge(te);
            emitter.onError(te);
        }
        emitter.onComplete();
    }

    private static void onGeoPlaceSaved(Object obj) throws Exception {
    }

    /**
     * Unlike the city loaders, this subscribe passes DebugLog::loge as the error handler, so
     * storeGeoPlace failures are logged on the main thread.
     */
    @SuppressLint("CheckResult")
    public static void cacheGeoPlace(Context context, GeoPlace place) {
        Observable.create(emitter -> storeGeoPlace(context, place, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PlaceCache::onGeoPlaceSaved, DebugLog::loge);
    }
}
