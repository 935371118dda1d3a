/*
 * A JobIntentService refreshes the weather for the single saved address named by a widget's
 * ADDRESS_ID extra. onHandleWork looks up the address, and startRefresh either finishes at once,
 * resolves the current location first, or calls fetchWeather. fetchWeather keeps cached data
 * younger than 30 minutes and otherwise requests hourly weather; onResult hands the response to a
 * background save, which records the request state in WidgetHelper. The worker thread blocks in a
 * wait loop on the volatile running flag until finishUpdate clears it and wakes the thread, or
 * until two minutes pass.
 */
package com.weather.forecast.weatherchannel.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.location.CurrentLocationProvider;
import app.location.LocationCallback;

import app.presenter.WeatherDataLoader;
import app.presenter.RequestCallback;
import app.presenter.RequestType;

import app.widget.WidgetHelper;

import app.core.PermissionHelper;
import app.core.WeatherUtils;
import app.core.LanguageUtils;

public class WidgetDataService extends JobIntentService implements RequestCallback, LocationCallback {

    /**
     * Set from the extra in onHandleWork, or replaced by a located address in onAddressFound;
     * saveWeatherData stores the weather under this address's id.
     */
    private Address address;
    private WeatherDataLoader weatherRequest;
    private CurrentLocationProvider locationClient;
    private String addressId = "";
    private Handler handler = new Handler();
    /**
     * Written by the handler and Rx callbacks and read by the waiting worker thread; volatile so
     * that the loop sees the change.
     */
    private volatile boolean running = false;
    private long startTime = 0;
    private Context appContext;

    /**
     * Handles a failed save the same way as scheduleFinish: it marks the address as requested and
     * finishes one second later.
     */
    private void handleError(Throwable ignored) throws Exception {
        WidgetHelper.markRequested(addressId);
        this.handler.postDelayed(this::finishUpdate, 1000);
    }

    @SuppressLint("CheckResult")
    private void saveWeatherAsync(String rawJson) {
        // Parses and saves on an io thread, then delivers the true or false result to onSaveResult
        // on the main thread.
        Observable.create(emitter -> saveWeatherData(rawJson, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onSaveResult,
                        this::handleError
                );
    }


    /**
     * Clears running and calls notifyAll under the same lock the worker waits on, so the worker
     * leaves its loop. Then it refreshes every widget and stops the service.
     */
    private void finishUpdate() {
        try {
            DebugLog.logd("[" + hashCode() + "] Address: " + ApplicationModules.getAddressId(address));
            running = false;
            synchronized (this) {
                notifyAll();
            }
            WidgetHelper.removeAddress(ApplicationModules.getAddressId(address));
            WeatherUtils.updateAllWidgets(appContext);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without location permission, or with location switched off, it falls back to the stored
     * address.
     */
    private void requestCurrentLocation() {
        boolean canResolve = PermissionHelper.getInstance().hasLocationPermission(appContext) && WeatherUtils.isLocationEnabled(appContext);

        if (canResolve) {
            locationClient.locate(getApplicationContext());
        } else {
            fetchWeather(address);
        }
    }


    private void scheduleFinish() {
        WidgetHelper.markRequested(addressId);
        this.handler.postDelayed(this::finishUpdate, 1000);
    }

    /**
     * Every enqueue uses job id 1104, so all widget refreshes go through the same job.
     */
    public static void enqueueWork(Context ctx, Intent intent) {
        JobIntentService.enqueueWork(
                ctx,
                WidgetDataService.class,
                1104,
                intent
        );
    }


    private void fetchWeather(Address addr) {
        if (addr != null) {
            try {
                double lat = addr.getGeometry().getLocation().getLat();
                double lng = addr.getGeometry().getLocation().getLng();
                WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(addr));

                // Compares the age of the cached data with 30 minutes. For example, data written
                // 20 minutes ago gives 1200000, which is under 1800000, so the cache is kept and
                // the work finishes after 3 seconds. An updatedTime of 0 always leads to a new
                // request.
                if (lat != 0 && lng != 0) {
                    if (weatherEntity != null && weatherEntity.getUpdatedTime() > 0 && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 1800000L) {
                        DebugLog.logd("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        handler.postDelayed(this::finishUpdate, 3000);
                    } else {
                        // Keys the request by the formatted address rather than by coordinates.
                        weatherRequest.setLocationKey(addr.getFormatted_address());
                        DebugLog.logd("[" + hashCode() + "] \ngetWeatherData for latitude, longitude: " + lat + "," + lng);
                        handler.post(() -> requestWeather(lat, lng));
                    }
                }
            } catch (Exception e) {
                scheduleFinish();
            }
        } else {
            scheduleFinish();
        }
    }

    private void requestWeather(double lat, double lng) {
        weatherRequest.getWeatherDataHourly(LanguageUtils.applySavedLanguage(this), lat, lng, 0L);
    }

    /**
     * Emits true when the response parses and is saved and false when it does not parse.
     * onComplete follows either way, and after onError RxJava ignores it.
     */
    private void saveWeatherData(String response, ObservableEmitter<Object> emitter) throws Exception {
        try {
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
            if (entity != null) {
                entity.setUpdatedTime(System.currentTimeMillis());
                ApplicationModules.getInstants().saveWeatherData(appContext, ApplicationModules.getAddressId(address), entity);
                emitter.onNext(true);
            } else {
                emitter.onNext(false);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    /**
     * A successful save clears the address's request mark, and a failed one sets it. In both cases
     * the work finishes one second later.
     */
    private void onSaveResult(Object saveResult) throws Exception {
        if ((boolean) saveResult) {
            WidgetHelper.clearRequest(addressId);
        } else {
            WidgetHelper.markRequested(addressId);
        }
        handler.postDelayed(this::finishUpdate, 1000);
    }

    public void startRefresh(Address address) {
        // Set before any path that can finish, so that finishUpdate always clears a flag that is
        // already true.
        running = true;
        if (!UtilsLib.isNetworkConnect(appContext) || address == null)
            handler.postDelayed(this::finishUpdate, 1500);
        else {
            if (!WeatherUtils.isNetworkConnected(appContext)) {
                finishUpdate();
            } else if (address.isCurrentAddress && !locationClient.hasRecentLocation(this)) {
                handler.post(this::requestCurrentLocation);
            } else {
                fetchWeather(address);
            }
        }
    }


    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        scheduleFinish();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageUtils.applySavedLanguage(base));
    }

    @Override
    public void onFailure(String message) {
        // When locating fails, the stored address is used instead.
        fetchWeather(address);

    }

    @Override
    public void onAddressFound(Address result) {
        // A located address replaces the stored one, and its id too, only when it is not null.
        if (result != null) {
            this.address = result;
            this.addressId = ApplicationModules.getAddressId(result);
        }
        fetchWeather(address);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on the JobIntentService worker thread, while the callbacks run on the main thread
        // through the handler and observeOn.
        appContext = LanguageUtils.applySavedLanguage(this);
        String title = Looper.myLooper() == Looper.getMainLooper() ? "MAIN thread" : "IO thread";
        DebugLog.loge("Task run on " + title);

        // With no extras the method returns at once, so the wait loop never starts.
        if (intent.getExtras() == null) {
            return;
        }
        try {
            this.startTime = System.currentTimeMillis();
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.weather.forecast.weatherchannel.WIDGET_REFRESH")) {
                this.addressId = bundle.getString("ADDRESS_ID");
                Address addr;
                addr = ApplicationModules.getAddressByName(appContext, this.addressId);
                this.address = addr;
                // startRefresh is skipped when the id is null; running then stays false and the
                // loop below ends at once.
                if (this.addressId != null) {
                    startRefresh(addr);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        // Wait for the request to finish, giving up after two minutes
        while (running) {
            // Waits for whatever time is left of the two minutes. For example, after 90 seconds it
            // waits for 30 more; once 120 seconds pass, finishUpdate clears running and no further
            // wait happens.
            long timeout = System.currentTimeMillis() - startTime;
            if (timeout >= 2 * 60 * 1000) {
                DebugLog.loge("TIME_OUT");
                finishUpdate();
            }
            // Sleeps until finishUpdate wakes it; running is read again under the same lock.
            synchronized (this) {
                try {
                    if (running) wait(2 * 60 * 1000 - timeout);
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the work is finished at once.
                    finishUpdate();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = LanguageUtils.applySavedLanguage(this);
        weatherRequest = new WeatherDataLoader(this);
        locationClient = new CurrentLocationProvider(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResult(RequestType requestType, String response, String tag) {
        DebugLog.logd("[" + hashCode() + "] \nGet weather data success\n" + tag);
        // A response that arrives after finishUpdate has run is ignored, and only a
        // WEATHER_REQUEST response is saved.
        if (!running) return;
        if (requestType.equals(RequestType.WEATHER_REQUEST))
            saveWeatherAsync(response);
    }


}
