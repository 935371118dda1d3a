/*
 * Keeps the device's current address up to date. A sticky service connects a Play services
 * location client, asks for one high-accuracy fix and turns that fix into an address. It first
 * enqueues FetchAddressIntentService, whose answer returns to LocationResultReceiver; when that
 * path throws or gives no usable address, a reverse-geocode HTTP request is sent and its JSON is
 * parsed off the main thread. On success the address is saved under "KEY_OBJECT_ADDRESS", a
 * location broadcast is sent, widgets and the ongoing notification are refreshed and an
 * AddressChangeEvent is posted. lastLocation and fetchingAddress are shared by these callbacks,
 * and a Handler repeats the cycle every 180000 ms while the screen is on.
 */
package com.weather.forecast.weatherchannel.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.CurrentLocation.CurrentLocation;
import com.weather.forecast.weatherchannel.models.GeoPlace;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.Geometry;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Objects;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import app.presenter.LocationAddressFetcher;
import app.presenter.RequestCallback;
import app.presenter.RequestType;
import app.presenter.HttpRequester2;
import app.presenter.WeatherUrls;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.common.api.GoogleApiClient;

import app.core.LanguageUtils;
import app.core.PlaceCache;
import app.core.WeatherUtils;

import app.widget.WidgetSettings;

import org.greenrobot.eventbus.EventBus;
import events.AddressChangeEvent;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, RequestCallback, Response.ErrorListener {

    /**
     * Set to the service itself in onCreate; onConnected does nothing while it is still null.
     */
    private Context context;

    /**
     * Passed to FetchAddressIntentService as an extra, so geocoder results come back to this
     * service.
     */
    private LocationResultReceiver resultReceiver;

    /**
     * Runs updateRunnable for the periodic refresh; onDestroy removes any pending run.
     */
    private Handler handler = new Handler();

    private GoogleApiClient googleApiClient;
    /**
     * Latest fix from onLocationChanged, null until the first one arrives. Both address paths read
     * their coordinates from it.
     */
    protected Location lastLocation;
    /**
     * True from startAddressFetch until LocationResultReceiver gets a result; while true,
     * onConnected starts the lookup again after a reconnect.
     */
    protected boolean fetchingAddress = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and above the foreground notification is posted before any location work. Every
        // start command then rebuilds the location connection, and START_STICKY lets the system
        // restart the service after it is killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        refreshLocation();
        return START_STICKY;
    }

    // Starts the service only on devices below Android O
    public static void start(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting makes onConnected run again, which issues a new location request.
        googleApiClient.connect();
    }

    protected void fetchAddress() {

        try {
            // Nothing is enqueued while the intent service is already running, so only one
            // geocoder job is queued at a time.
            if (!UtilsLib.isServiceRunning(this, FetchAddressIntentService.class)) {
                Intent intent = new Intent(this, FetchAddressIntentService.class);
                intent.putExtra("com.weather.forecast.weatherchannel.RECEIVER", resultReceiver);
                intent.putExtra("com.weather.forecast.weatherchannel.LOCATION_DATA_EXTRA", lastLocation);
                FetchAddressIntentService.enqueueWork(this, intent);
            }

        } catch (Exception e) {
            // If enqueueing throws, the same fix is geocoded over HTTP instead; lastLocation must
            // already be set here.
            requestAddressByLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }


    }

    @Override
    public void onConnected(Bundle bundle) {
        if (null == context) {
            return;
        }
        try {

            boolean hasLocationPermission = hasLocationPermission(context);
            if (hasLocationPermission) {
                // The next refresh is scheduled before the request, so the cycle goes on even when
                // no fix is delivered.
                scheduleNextUpdate();

                // numUpdates 1 means the listener receives a single fix per connection; the next
                // fix comes only after refreshLocation reconnects 180000 ms later.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(180000L);
                locationRequest.setFastestInterval(30000L);
                locationRequest.setNumUpdates(1);

                LocationServices.FusedLocationApi
                        .requestLocationUpdates(googleApiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // An address lookup still pending when the connection dropped is started again once
            // reconnected.
            if (fetchingAddress) {
                startAddressFetch();
            }

        } catch (Exception ex) {

        }

    }

    class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            // The flag clears on every result. Result code 0 with a non-empty address is saved
            // with lastLocation's coordinates. An empty address or any other code falls back to
            // HTTP reverse geocoding, and nothing happens when lastLocation is null.
            fetchingAddress = false;
            String address = bundle.getString("com.weather.forecast.weatherchannel.RESULT_DATA_KEY");
            // Country code defaults to an empty string and is stored only when non-empty.
            String countryCode = bundle.getString("com.weather.forecast.weatherchannel.RESULT_DATA_COUNTRY_CODE_KEY", "");
            if (lastLocation != null) {
                if (resultCode == 0) {

                    if (address != null && !address.isEmpty()) {
                        Address addressDetail = new Address();
                        addressDetail.setFormatted_address(address);
                        if (!TextUtils.isEmpty(countryCode)) {
                            addressDetail.setCountry_code(countryCode);
                        }
                        addressDetail.isCurrentAddress = true;
                        Geometry geometry = new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        addressDetail.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(addressDetail, "KEY_OBJECT_ADDRESS", context);
                        // This broadcast carries no DETECT_LOCATION extra, unlike the failure
                        // broadcast, which sets it to false.
                        Intent intent = new Intent("com.weather.forecast.weatherchannelBROADCAST_LOCATION_SERVICE_ACTION");
                        sendBroadcast(intent);
                        onAddressUpdated();

                    } else {
                        requestAddressByLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    requestAddressByLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Only address-detail failures report that detection stopped; other request types are
        // ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationStopped();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Null fixes are ignored. Each real fix replaces lastLocation and starts an address
        // lookup.
        if (location != null) {
            DebugLog.logd("\n----\n" +
                    "latitude: " + location.getLatitude() + "\n" +
                    "longitude: " + location.getLongitude() + "\n" +
                    "----");
            lastLocation = location;
            startAddressFetch();
        }
    }

    protected synchronized void buildLocationClient() {

        try {
            // The client is built only when Play services reports SUCCESS. Otherwise
            // googleApiClient stays null and refreshLocation does nothing.
            int resultCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            broadcastLocationStopped();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int checkFineLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int checkCoarsePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both fine and coarse permission must be granted; either one alone returns false, and no
        // location request is made.
        return checkFineLocationPermission == PackageManager.PERMISSION_GRANTED
                && checkCoarsePermission == PackageManager.PERMISSION_GRANTED;
    }

    public void onAddressUpdated() {
        DebugLog.loge("");
        // Widgets are refreshed only when they show the location name, and the ongoing
        // notification service is started only below O.
        if (WidgetSettings.isShowLocationName(context)) {
            WeatherUtils.updateAllWidgets(context);
        }
        if (WeatherUtils.isOngoingNotificationEnabled(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                OngoingNotificationService.start(context);
            }
        }
        EventBus.getDefault().post(AddressChangeEvent.CURRENT_ADDRESS_CHANGED);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection disconnects the client and sends the failure broadcast.
        disconnectLocationClient();
        broadcastLocationStopped();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler is created on the thread running onCreate, so geocoder results are delivered
        // on that thread.
        resultReceiver = new LocationResultReceiver(new Handler());
        buildLocationClient();
        // Provider changes are watched for the whole life of the service; onDestroy unregisters
        // the receiver.
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providersReceiver);
        disconnectLocationClient();
        // Removing the pending refresh keeps it from running after the service is destroyed.
        if (handler != null)
            handler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }

    /**
     * One bound reference is kept so postDelayed and removeCallbacks refer to the same Runnable.
     */
    private Runnable updateRunnable = this::updateIfScreenOn;


    private void startForegroundNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "weather_detect_current_location");
        builder.setOngoing(true).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_current_location))
                .setSmallIcon(R.drawable.ic_loacation)
                .setSound(null).setCategory(NotificationCompat.CATEGORY_SERVICE);

        // The channel id must match the one given to the builder. Sound, lights, vibration and
        // badge are all off, so the persistent notification stays quiet.
        NotificationChannel channel = new NotificationChannel("weather_detect_current_location", "Weather Detect Current Location Service", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
         Objects.requireNonNull((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        // Notification id 11 identifies this foreground notification.
        startForeground(11, builder.build());
    }

    private void refreshLocation() {
        // Disconnecting first makes the following connect call trigger onConnected and a fresh
        // request. The client is rebuilt if an earlier build did not create it.
        disconnectLocationClient();
        if (googleApiClient == null) {
            buildLocationClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void disconnectLocationClient() {
        // Only a connected client is disconnected; a null or unconnected client is left as is.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    private void fetchAddressIfLocated() {
        if (lastLocation != null) {
            startAddressFetch();
        }
    }

    private void scheduleNextUpdate() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting keeps at most one refresh pending. Two calls 60000 ms apart
        // leave a single run, 180000 ms after the second call.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 180000L);
    }

    private void updateIfScreenOn() {

        // While the screen is off no location work is done; the check is just repeated after
        // another interval.
        if (WeatherUtils.isScreenOn(this)) {
            DebugLog.loge("Screen is ON" + " -> update location");
            refreshLocation();
        } else {
            DebugLog.loge("Screen is OFF" + " -> do nothing -> start interval delay");
            scheduleNextUpdate();
        }
    }

    BroadcastReceiver providersReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // With GPS on, a new fix is requested; with it off, the last known fix, if any, is
            // geocoded again.
            if (isGpsEnabled()) {
                refreshLocation();
            } else {
                fetchAddressIfLocated();
            }

        }
    };


    public void startAddressFetch() {
        // The flag is set before the fetch so onConnected can resume the lookup after a reconnect.
        fetchingAddress = true;
        fetchAddress();
    }


    private void broadcastLocationStopped() {
        Intent intent = new Intent("com.weather.forecast.weatherchannelBROADCAST_LOCATION_SERVICE_ACTION");
        // DETECT_LOCATION false marks the broadcast as a failure, unlike the success broadcasts.
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResult(RequestType requestType, String response, String url) {

        if (requestType == RequestType.ADDRESS_DETAILS) {
            // A null or empty response is dropped silently, without a failure broadcast.
            if (null != response && !response.isEmpty()) {
                // Parsing and saving run on the io scheduler; any error is handled on the main
                // thread by onAddressError. The fix is read here, on the main thread that sets it.
                Location fix = lastLocation;
                Maybe.create(emitter -> saveAddressFromJson(response, fix, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(LocationService::acceptResult, this::onAddressError);
            }
        }


    }

    /**
     * The success value is not used; saving has already happened inside the emitter.
     */
    private static void acceptResult(Object result) throws Exception {

    }

    /**
     * Any error from saving, including a response with no results, reports that detection stopped.
     */
    private void onAddressError(Throwable throwable) throws Exception {
        broadcastLocationStopped();
    }


    private void saveAddressFromJson(String json, Location fix, MaybeEmitter<Object> emitter) throws Exception {
        CurrentLocation currentLocation = parseCurrentLocation(json);
        // A parse failure returns null. That, or an empty result list, is signalled as an error
        // and ends in onAddressError.
        if (null != currentLocation && !currentLocation.getResults().isEmpty()) {

            try {
                // Only the first result is used for the address, name and country code.
                String fullAddress = currentLocation.getResults().get(0).getFormatted_address();
                String locationName = LocationAddressFetcher.getLocationName(currentLocation.getResults().get(0));
                String countryCode = LocationAddressFetcher.getCountryCode(currentLocation.getResults().get(0));

                // When full addresses are turned off, the stored formatted address is the short
                // location name, so both GeoPlace names end up equal.
                if (!WeatherUtils.isShowFullAddress(context)) {
                    fullAddress = locationName;
                }

                Address addressDetail = new Address();
                // Coordinates come from the fix captured when the response arrived, not from
                // lastLocation at parse time.
                Geometry geometry = new Geometry(new com.weather.forecast.weatherchannel.models.Location.Location(fix.getLatitude(), fix.getLongitude()));

                addressDetail.setFormatted_address(fullAddress);
                if (!TextUtils.isEmpty(countryCode)) {
                    addressDetail.setCountry_code(countryCode);
                }
                addressDetail.setGeometry(geometry);

                addressDetail.isCurrentAddress = true;

                PreferenceHelper.saveObjectSPR(addressDetail, "KEY_OBJECT_ADDRESS", context);
                onAddressUpdated();


                Intent intent = new Intent("com.weather.forecast.weatherchannelBROADCAST_LOCATION_SERVICE_ACTION");
                sendBroadcast(intent);

                // The same address is also cached as a GeoPlace, with latitude and longitude
                // stored as strings.
                GeoPlace place = new GeoPlace();
                place.latitude = String.valueOf(fix.getLatitude());
                place.longitude = String.valueOf(fix.getLongitude());
                place.full_address_name = fullAddress;
                place.short_address_name = locationName;
                place.country_code = countryCode;
                PlaceCache.cacheGeoPlace(this, place);

                emitter.onSuccess(true);

            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }

        } else {
            emitter.onError(new NullPointerException(""));
        }

        emitter.onComplete();

    }

    /**
     * The JSON is read into a JsonObject first and then mapped to CurrentLocation. Any parse error
     * returns null.
     */
    private CurrentLocation parseCurrentLocation(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jo = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jo, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ignored) {

        }
        return null;
    }


    private void requestAddressByLatLng(double latitude, double longitude) {
        try {
            // No request is sent while offline, and no failure broadcast is sent either.
            if (WeatherUtils.isNetworkConnected(this)) {
                DebugLog.loge("");
                // The answer arrives in onResult or onError with RequestType.ADDRESS_DETAILS.
                new HttpRequester2()
                        .sendGetWithErrorCodes(WeatherUrls.buildReverseGeocodeUrl(LanguageUtils.applySavedLanguage(this), latitude, longitude),
                                "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Any exception, including a missing LocationManager, returns false and is treated as
            // GPS being off.
            return  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Network-level failures send the same failure broadcast as address errors.
        DebugLog.loge(volleyError.getMessage());
        broadcastLocationStopped();
    }

}
