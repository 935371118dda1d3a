/*
 * Turns a latitude and longitude into a GeoPlace by reverse geocoding, and delivers it to a
 * PlaceLookupListener. fetchAddress stores the coordinate in fields and sends the request with
 * this object as its RequestCallback. onResult passes the JSON to handleAddressJson, which runs
 * parseAddress on an IO thread and observes the result on the main thread. parseAddress also saves
 * the updated current Address and country code in preferences; onAddressParsed then notifies the
 * listener and caches the place. The coordinate fields are read at parse time, so the reported
 * coordinate comes from the latest fetchAddress call.
 */
package app.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.core.PlaceCache;
import app.core.WeatherUtils;
import app.location.PlaceLookupListener;

import com.utility.DataUtils;
import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.CurrentLocation.AddressLocation;
import com.weather.forecast.weatherchannel.models.CurrentLocation.Components;
import com.weather.forecast.weatherchannel.models.CurrentLocation.CurrentLocation;
import com.weather.forecast.weatherchannel.models.GeoPlace;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.Location.Location;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class LocationAddressFetcher implements RequestCallback {

    private final Context context;
    private final PlaceLookupListener listener;
    private double latitude;
    private double longitude;

    public LocationAddressFetcher(Context context, PlaceLookupListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns the short_name of the first component whose types include "country"; for example, a
     * country component with short_name "FR" gives "FR". It returns "" when the address is null,
     * when no component is a country, or when reading throws, as a null component list would.
     */
    public static String getCountryCode(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            ArrayList<Components> addressComponents = addressLocation.address_components;
            for (int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains("country")) {
                    return addressComponents.get(i).short_name;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Joins the level-1 area's long_name with ", " and the country's long_name, in component
     * order. For example, components [area "Ohio", country "United States"] give "Ohio, United
     * States"; without an area, the country alone. If reading the components throws, the
     * formatted address is returned instead.
     */
    public static String getLocationName(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder nameBuilder = new StringBuilder();
            ArrayList<Components> addressComponents = addressLocation.address_components;
            for (int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
                    nameBuilder.append(addressComponents.get(i).long_name);
                }
                if (addressComponents.get(i).types.contains("country")) {
                    if (nameBuilder.length() > 0) nameBuilder.append(", ");
                    nameBuilder.append(addressComponents.get(i).long_name);
                }
            }
            return nameBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    /**
     * Only the first result is used. An empty or unparsable response goes to onError.
     * emitter.onComplete() runs after both branches.
     */
    private void parseAddress(String responseJson, ObservableEmitter<GeoPlace> emitter) throws Exception {
        // An exception thrown here or from a null results list is passed to the emitter's onError
        // by RxJava's create operator, so it also ends in onAddressError.
        CurrentLocation currentLocation = DataUtils.parserObject(responseJson, CurrentLocation.class);
        if (currentLocation == null || currentLocation.getResults().isEmpty()) {
            emitter.onError(new NullPointerException(""));
        } else {
            try {
                String fullAddress = currentLocation.getResults().get(0).getFormatted_address();
                String shortName = getLocationName(currentLocation.getResults().get(0));
                String countryCode = getCountryCode(currentLocation.getResults().get(0));
                // When the full-address setting is off, the short "area, country" name replaces
                // the formatted address in both the saved Address and the GeoPlace's
                // full_address_name.
                if (!WeatherUtils.isShowFullAddress(context)) {
                    fullAddress = shortName;
                }
                // The stored current address is updated in place when there is one; otherwise a
                // new one flagged as current is started. In both cases it is saved under
                // KEY_OBJECT_ADDRESS below.
                Address currentAddress = ApplicationModules.getCurrentAddress(context);
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                // Built from the coordinate fields that fetchAddress set, not from anything in the
                // response.
                Geometry geometry = new Geometry(new Location(latitude, longitude));
                // An empty country code keeps the code the stored address already had, so the
                // check below may save that earlier code again.
                if (!TextUtils.isEmpty(countryCode)) {
                    currentAddress.setCountry_code(countryCode);
                }
                currentAddress.setFormatted_address(fullAddress);
                currentAddress.setGeometry(geometry);

                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                if (!TextUtils.isEmpty(currentAddress.getCountry_code())) {
                    PreferenceHelper.setCountryCode(context, currentAddress.getCountry_code());
                }

                GeoPlace geo = new GeoPlace();
                // Coordinates are stored as decimal strings; for example, 48.85 becomes "48.85".
                geo.latitude = String.valueOf(latitude);
                geo.longitude = String.valueOf(longitude);
                geo.full_address_name = fullAddress;
                geo.short_address_name = shortName;
                geo.country_code = countryCode;
                emitter.onNext(geo);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
        }
        // After onError the create emitter is already terminated, so this onComplete is ignored in
        // the error cases.
        emitter.onComplete();
    }

    /**
     * Runs on the main thread. If the listener or the cache call throws, RxJava's lambda observer
     * sends the throwable to onAddressError, so onFailure can follow onPlaceFound.
     */
    private void onAddressParsed(GeoPlace geoPlace) throws Exception {
        if (listener != null) {
            listener.onPlaceFound(geoPlace);
        }
        PlaceCache.cacheGeoPlace(context, geoPlace);
    }

    /**
     * The throwable is dropped, and the listener always receives an empty message here.
     */
    private void onAddressError(Throwable throwable) throws Exception {
        if (listener != null) {
            listener.onFailure("");
        }
    }

    /**
     * The returned Disposable is discarded, so nothing can dispose this subscription once it has
     * started.
     */
    @SuppressLint("CheckResult")
    private void handleAddressJson(String responseJson) {
        Observable.create((ObservableEmitter<GeoPlace> emitter) -> parseAddress(responseJson, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddressParsed, this::onAddressError);
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {
        if (listener != null) {
            if (errorMessage == null) {
                errorMessage = "";
            }
            listener.onFailure(errorMessage);
        }
    }

    /**
     * The context parameter is used only to build the URL; parsing later uses the context given to
     * the constructor.
     */
    public void fetchAddress(Context context, double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        HttpRequester2 requester = new HttpRequester2();
        String url = WeatherUrls.buildReverseGeocodeUrl(context, latitude, longitude);
        requester.sendGetWithErrorCodes(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onResult(RequestType requestType, String responseJson, String key) {
        handleAddressJson(responseJson);
    }
}
