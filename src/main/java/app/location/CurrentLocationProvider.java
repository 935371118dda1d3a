/*
 * Turns the device's current position into an Address and reports it to a LocationCallback.
 * locate() does one of three things: it reuses a fix saved in SharedPreference less than five
 * minutes ago, or starts a high-accuracy RxLocation subscription guarded by a 10-second Handler
 * timeout, or, without permission or enabled location, reuses lastLocation or asks
 * LocationDetector for a network-based place. A GPS fix is saved and then named through PlaceCache
 * or, on a cache miss, through LocationAddressFetcher, which calls back into this class as its
 * PlaceLookupListener. Every callback call goes through finish(); handler, lastLocation, locating
 * and lookupDisposable are shared by all these paths.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.RxLocation;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.GeoPlace;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;
import com.weather.forecast.weatherchannel.models.LocationNetwork;

import java.util.concurrent.TimeUnit;

import app.presenter.LocationAddressFetcher;
import app.presenter.LocationDetector;
import app.presenter.RequestCallback;
import app.presenter.RequestType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.core.WeatherUtils;
import app.core.PlaceCache;

public class CurrentLocationProvider implements PlaceLookupListener {
	private final Context appContext;
	/**
	 * May be null; finish() checks it before reporting, so results are then dropped.
	 */
	private LocationCallback callback;
	private Handler handler;
	private Disposable lookupDisposable;
	private Location lastLocation;
	/**
	 * Set only on the GPS path and cleared by finish(), so a second locate() during a GPS lookup
	 * is ignored without any callback.
	 */
	private volatile boolean locating = false;

	/**
	 * Kept as one instance so removeCallbacks can match the posted Runnable; a fresh lambda each
	 * time would never be removed.
	 */
	private final Runnable timeoutRunnable = this::onTimeout;
	// Reuses a recently detected location instead of starting a new lookup.
	private final Runnable recentLocationRunnable = this::geocodeLastLocation;

	public CurrentLocationProvider(Context context, LocationCallback callback) {
		this.appContext = context.getApplicationContext();
		this.callback = callback;
		// The no-argument Handler binds to the calling thread's Looper, so the constructor must
		// run on a thread that has one, such as the main thread.
		this.handler = new Handler();
	}

	/**
	 * Single exit for GPS attempts and the network fallback: clears the timeout and the locating
	 * flag before the callback runs; failure always reports a null address.
	 */
	private void finish(Address address, boolean success) {
		try {
			handler.removeCallbacks(timeoutRunnable);
			locating = false;
			if (callback != null) {
				if (success) callback.onAddressFound(address);
				else callback.onFailure(appContext.getString(R.string.lbl_location_not_found));
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	public void locate(Context context) {
		if (locating) return;

		if (RuntimePermissions.checkAccessLocationPermission(context) && WeatherUtils.isLocationEnabled(context)) {
			// Repeated calls within the 1500 ms delay collapse into a single pending geocode
			// instead of stacking posts.
			handler.removeCallbacks(recentLocationRunnable);
			if (hasRecentLocation(context)) {
				Location location = loadSavedLocation(context);
				if (location != null) {
					lastLocation = location;
					handler.postDelayed(recentLocationRunnable, 1500);
					return;
				}
			}
			// The timeout is armed before subscribing, so a subscription that never emits still
			// ends in finish(null, false) after 10_000 ms.
			scheduleTimeout();
			locating = true;

			RxLocation rxLocation = new RxLocation(context);
			rxLocation.setDefaultTimeout(15, TimeUnit.SECONDS);

			// Updates every 5000 ms are requested, but onLocationResult disposes after the first
			// emission, so only one fix is used.
			LocationRequest request = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(5000);

			// Drops any earlier subscription so two update streams never feed onLocationResult at
			// once.
			if (lookupDisposable != null) {
				lookupDisposable.dispose();
				lookupDisposable = null;
			}
			// Work subscribes on the io scheduler but results arrive on the main thread, where the
			// Handler and the callback also run.
			lookupDisposable = rxLocation.location().updates(request)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(location -> onLocationResult(context, location),
							throwable -> onLocationError(throwable));
		} else {
			// Without permission or with location off, an earlier fix held in memory is preferred
			// over a network lookup.
			if (lastLocation != null) {
				geocodeLastLocation();
			} else {
				requestNetworkLocation(context);
			}
		}
	}

	/**
	 * When the cache misses, the address fetch is asynchronous and locating stays true until
	 * onPlaceFound or onFailure, because the timeout is removed below without calling finish().
	 */
	private void onLocationResult(Context context, Location location) throws Exception {
		if (location != null) {
			lastLocation = location;
			saveLocation(context, location);
			geocodeLastLocation();
		} else {
			requestNetworkLocation(context);
		}
		lookupDisposable.dispose();
		handler.removeCallbacks(timeoutRunnable);
	}

	/**
	 * Any stream error ends the lookup as a plain failure; the throwable's message is not passed
	 * on.
	 */
	private void onLocationError(Throwable throwable) throws Exception {
		lookupDisposable.dispose();
		finish(null, false);
	}

	private void onTimeout() {
		// Does nothing if finish() already ran, since that clears locating first.
		if (lookupDisposable != null && locating) {
			lookupDisposable.dispose();
			finish(null, false);
		}
	}

	private void scheduleTimeout() {
		// Re-creates the Handler on the current thread if it is missing, before arming the
		// timeout.
		if (handler == null) handler = new Handler();
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 10_000);
	}

	/**
	 * Timestamps come from elapsedRealtime; 0 means nothing was saved, and one later than now was
	 * saved before a reboot. Recent means under 300_000 ms, i.e. five minutes.
	 */
	public boolean hasRecentLocation(Context context) {
		long lastDetected = SharedPreference.getLong(context, "LAST_LOCATION_DETECTED_TIMESTAMP", 0);
		// Example: saved at 1_000_000 and now 1_200_000 gives an age of 200_000, which is recent;
		// now 1_400_000 gives 400_000, which is not.
		long age = SystemClock.elapsedRealtime() - lastDetected;
		return lastDetected > 0 && age >= 0 && age < 300_000;
	}

	public Location loadSavedLocation(Context context) {
		try {
			String saved = SharedPreference.getString(context, "LAST_LOCATION_DETECTED", "");
			// An empty or malformed string, or one without a second part, ends in null through the
			// caught exception.
			if (!saved.isEmpty()) {
				Location location = new Location("");
				// Split only on the separator, not on the minus sign of a negative coordinate.
				location.setLatitude(Double.parseDouble(saved.split("(?<=\\d)-")[0]));
				location.setLongitude(Double.parseDouble(saved.split("(?<=\\d)-")[1]));
				return location;
			}
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * Writes the timestamp that hasRecentLocation reads and the "latitude-longitude" string that
	 * loadSavedLocation parses.
	 */
	public void saveLocation(Context context, Location location) {
		SharedPreference.setLong(context, "LAST_LOCATION_DETECTED_TIMESTAMP", SystemClock.elapsedRealtime());
		SharedPreference.setString(context, "LAST_LOCATION_DETECTED", location.getLatitude() + "-" + location.getLongitude());
	}

	/**
	 * Does nothing when lastLocation is null, so no callback is made on that path.
	 */
	private void geocodeLastLocation() {
		if (lastLocation != null) {
			// A cache hit builds the address synchronously; a miss hands the coordinates to
			// LocationAddressFetcher.
			GeoPlace place = PlaceCache.getGeoPlace(appContext, lastLocation.getLatitude(), lastLocation.getLongitude());
			if (place != null) {
				Geometry geometry = new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(
						lastLocation.getLatitude(), lastLocation.getLongitude()));
				// Reuses the stored current address so its other fields survive; only a newly
				// created one is flagged as the current address.
				Address address = ApplicationModules.getCurrentAddress(appContext);
				if (address == null) {
					address = new Address();
					address.isCurrentAddress = true;
				}
				address.setGeometry(geometry);

				if (!TextUtils.isEmpty(place.country_code)) {
					address.setCountry_code(place.country_code);
				}

				// With location services off the short place name is stored, otherwise the full
				// one; both branches persist the address and then report success.
				if (!WeatherUtils.isLocationEnabled(appContext)) {
					address.setFormatted_address(place.short_address_name);
					PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
					finish(address, true);
				} else {
					address.setFormatted_address(place.full_address_name);
					PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
					finish(address, true);
				}

				// The country code is saved only after finish(), so the callback runs before
				// setCountryCode.
				if (!TextUtils.isEmpty(address.getCountry_code())) {
					PreferenceHelper.setCountryCode(appContext, address.getCountry_code());
				}
			} else {
				geocodeCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
	}

	private void geocodeCoordinates(double latitude, double longitude) {
		new LocationAddressFetcher(appContext, this).fetchAddress(appContext, latitude, longitude);
	}

	@Override
	public void onPlaceFound(GeoPlace place) {
		finish(ApplicationModules.getCurrentAddress(appContext), true);
	}

	@Override
	public void onFailure(String message) {
		finish(null, false);
	}

	private void requestNetworkLocation(Context context) {
		LocationDetector detector = new LocationDetector(new RequestCallback() {
			@Override
			public void onResult(RequestType type, String response, String rawData) {
				// Responses without a country code end the lookup as a failure.
				if (TextUtils.isEmpty(response) || !response.contains("country_code")) {
					finish(null, false);
					return;
				}

				// If copying the parsed fields throws, the fields set so far stay, the formatted
				// address falls back to txt_current_location when empty, and success is still
				// reported.
				LocationNetwork location = DataUtils.parserObject(response, LocationNetwork.class);
				Address address = ApplicationModules.getCurrentAddress(context);
				if (address == null) {
					address = new Address();
					address.isCurrentAddress = true;
				}
				try {
					address.setCountry_code(location.country_code);
					// Produces "City,Country" with no space after the comma.
					address.setFormatted_address(location.getCity() + "," + location.getCountry());
					address.setGeometry(new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(
							location.getLatitude(), location.getLongitude())));
					PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
					if (!TextUtils.isEmpty(address.getCountry_code())) {
						PreferenceHelper.setCountryCode(context, address.getCountry_code());
					}
				} catch (Exception e) {
					if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
						address.setFormatted_address(context.getString(R.string.txt_current_location));
					}
				}
				PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
				// finish() also clears locating when this is the fallback of a GPS lookup.
				finish(address, true);
			}

			@Override
			public void onError(RequestType type, int error, String message) {
				// Network errors are reported with the generic not-found message; error and
				// message are not used.
				finish(null, false);
			}
		});
		detector.detectLocation(context);
	}

	/**
	 * True only while a GPS subscription or its follow-up address fetch is pending.
	 */
	public boolean isLocating() {
		return locating;
	}
}
