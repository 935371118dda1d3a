/*
 * Foreground service that shows the weather for the first stored address in an overlay dialog and
 * refreshes it from the network when it is stale. onCreate starts the notification and
 * loadAddresses, which reads the cached entry on an IO thread and shows it on the main thread.
 * onAddressLoaded may then start a WeatherDataLoader, and onResult parses, saves and redisplays
 * the response. A banner ad is loaded alongside and placed into the dialog once shown. The service
 * stops itself when consent, addresses, overlay permission or data are missing, and when the
 * dialog is dismissed.
 */
package com.weather.forecast.weatherchannel.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.resource.ids.AdManager;
import app.ads.banner.BannerAdListener;
import app.ads.banner.BannerAdWrapper;
import app.core.LanguageUtils;
import app.presenter.RequestCallback;
import app.presenter.RequestType;
import app.presenter.WeatherDataLoader;

import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;
import com.weather.forecast.weatherchannel.service.WidgetService;

import flags.AdsFlags;
import consent.AdConsent;
import events.AddressChangeEvent;
import events.AddressEvent;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class GetDataNewsService extends Service implements RequestCallback, DialogInterface.OnDismissListener {

    /**
     * Shared by the foreground notification builder and the silent channel created for it.
     */
    private static final String CHANNEL_ID = "Weather News Channel_ID";
    private static final String CHANNEL_NAME = "Weather News Channel_Name";

    /**
     * Language-adjusted context used for the dialog and the notification. It is null after
     * onDismiss or onDestroy, and onResult and showNewsDialog check for that.
     */
    private Context context;
    private CompositeDisposable disposables;
    /**
     * Built while the service is constructed on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();
    private WeatherDataLoader weatherRequest;
    private WeatherNewsDialog weatherNewsDialog;
    private WeatherEntity weatherEntity;
    private Address address;
    /**
     * True while an interstitial is loading, as reported by AddressEvent; showNewsDialog does
     * nothing until it turns false.
     */
    private boolean interstitialLoading = false;
    private int orientation;

    private BannerAdWrapper bannerAd;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language, so getString resolves text in that
        // language.
        super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before startForegroundNotification, which builds its notification
        // from it.
        context = LanguageUtils.applySavedLanguage(this);
        disposables = new CompositeDisposable();
        orientation = getResources().getConfiguration().orientation;
        // Registration for onMessageEvent, undone by EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        // Goes foreground before loadAddresses, which may call stopSelf early.
        startForegroundNotification();

        loadAddresses();

    }

    /**
     * Without ad consent it returns and leaves stopping to onStartCommand. An empty address list
     * stops the service at once. Otherwise the cached lookup runs on an IO thread and its result
     * is handled on the main thread.
     */
    private void loadAddresses() {
        if (!AdConsent.isEnabled(this)) {
            return;
        }

        context = LanguageUtils.applySavedLanguage(GetDataNewsService.this);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            stopSelf();
            return;
        }

        Disposable task =
                Single.<Boolean>create(emitter -> fetchWeather(addresses, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aBoolean -> onAddressLoaded(aBoolean), throwable -> onLoadError(throwable));
        disposables.add(task);

        // Posted rather than called directly, so the banner setup runs after onCreate returns.
        handler.post(() -> setupAd());

    }

    /**
     * Runs only when ads are enabled and AdManager returns a wrapper. The listener changes the
     * dialog only if one exists at that moment.
     */
    private void setupAd() {
        if (AdsFlags.adsEnabled) {
            bannerAd = AdManager.getInstance().getBannerAd(this);
            if (bannerAd != null) {

                bannerAd.addListener(new BannerAdListener() {
                    @Override
                    public void onAdFailed(int errorCode) {
                        super.onAdFailed(errorCode);

                        if (weatherNewsDialog != null)
                            weatherNewsDialog.hideAdView();
                    }

                    @Override
                    public void onAdShown() {
                        super.onAdShown();
                        if (weatherNewsDialog != null && bannerAd != null) {
                            weatherNewsDialog.showAdView(bannerAd.getView());
                        }
                    }
                });

                bannerAd.loadIfAvailable();
            }
        }
    }

    /**
     * Uses only the first address. It writes address and weatherEntity on the IO thread for
     * onAddressLoaded to read, and emits whether a cached entry was found, or the exception.
     */
    private void fetchWeather(List<Address> list, SingleEmitter<Boolean> emitter) throws Exception {
        try {
            address = list.get(0);
            if (address != null)
                weatherEntity = ApplicationModules.getInstants().getWeatherData(this.context, ApplicationModules.getAddressId(address));
            emitter.onSuccess(weatherEntity != null);
        } catch (Exception e) {
            emitter.onError(e);
        }

    }

    /**
     * Shows the cached entry first, then asks the network if the address has coordinates and the
     * entry is missing or older than 900,000 ms. An entry updated 20 minutes ago is 1,200,000 ms
     * old and is reloaded; one from 5 minutes ago is kept.
     */
    private void onAddressLoaded(Boolean isLoaded) throws Exception {
        if (weatherEntity != null) {
            showNewsDialog(weatherEntity);
        }

        if (address != null) {
            //Reload data if they are too old (15-minutes)
            if (address.getGeometry() != null
                    && address.getGeometry().getLocation() != null
                    && (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) > (15L * 60L * 1000))) {
                // The service is the callback, so the answer arrives in onResult or onError.
                weatherRequest = new WeatherDataLoader(RequestType.WEATHER_REQUEST, this);
                weatherRequest.getWeatherData(
                        LanguageUtils.applySavedLanguage(GetDataNewsService.this)
                        , address.getGeometry().getLocation().getLat()
                        , address.getGeometry().getLocation().getLng()
                        , 0
                );
            } else if (weatherEntity == null) {
                // No weather and no place to ask for it (the current location not found yet)
                stopSelf();
            }
        }

    }

    /**
     * A failed cache read is handled like a dismissal, which stops the service.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable);
        onDismiss(null);
    }

    /**
     * Ignores answers once context is null and ignores empty bodies. Other data is parsed on an IO
     * thread, and the outcome is handled on the main thread.
     */
    @Override
    public void onResult(RequestType requestType, String data, String url) {
        if (context == null) {
            return;
        }
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Weather request
            if (data != null && !data.isEmpty()) {
                Disposable task =
                        Observable.create(emitter -> parseWeatherResponse(data, emitter))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(o -> onWeatherLoaded(o), throwable -> onWeatherError(throwable));
                disposables.add(task);
            }
        }

    }

    /**
     * On a parsed entry, stamps it with the address text and the current time so the next
     * 15-minute check sees it as fresh, saves it under the address id, and emits true. A null
     * parse emits false.
     */
    private void parseWeatherResponse(String data, ObservableEmitter<Object> emitter) throws Exception {
        try {
            WeatherEntity weather = DataUtils.parserObject(data, WeatherEntity.class);
            if (weather != null) {
                weatherEntity = weather;
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    ApplicationModules.getInstants().saveWeatherData(this.context, ApplicationModules.getAddressId(address), weather);
                }
                emitter.onNext(true);

            } else {
                emitter.onNext(false);
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
        emitter.onComplete();
    }


    /**
     * A false result stops the service only when there is no cached entry, so a dialog already
     * showing older data stays open.
     */
    private void onWeatherLoaded(Object isLoaded) throws Exception {

        if ((boolean) isLoaded) {
            showNewsDialog(weatherEntity);
        } else {
            if (weatherEntity == null) {
                onDismiss(null);
            }
        }

    }

    /**
     * As in onWeatherLoaded, a failure stops the service only when there is nothing to display.
     */
    private void onWeatherError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
        if (weatherEntity == null) {
            onDismiss(null);
        }
    }

    /**
     * Network errors follow the same rule: the service stops only when it has no weather to show.
     */
    @Override
    public void onError(RequestType request, int errorCode, String description) {
        if (weatherEntity == null) {
            onDismiss(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Only an orientation change rebuilds the dialog: the old one is hidden and a new one
            // is created with the same data. The resources already hold newConfig here, so the
            // orientation is compared with the one last seen.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (weatherNewsDialog != null) {
                    weatherNewsDialog.hideDialog();
                    weatherNewsDialog = null;
                    showNewsDialog(weatherEntity);
                }
            }
            LanguageUtils.applySavedLanguage(this);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Nulling context makes onResult ignore late answers. Disposing the tasks keeps their
     * main-thread handlers from running, and unregistering matches the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        WidgetService.refreshNotification(this);
        context = null;
        if (disposables != null) {
            disposables.dispose();
        }

        WidgetService.refreshNotification(this);
        EventBus.getDefault().unregister(this);

        super.onDestroy();
        DebugLog.loge("Destroy service weather news");
    }

    /**
     * Each start request calls startForeground again. Without ad consent, the service drops the
     * notification and stops at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        if (!AdConsent.isEnabled(this)) {
            stopForeground(true);
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Acts only on Android 8 and later, reusing notification id 111; from Android 14 on, it passes
     * the special-use foreground type.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText(getString(R.string.lbl_daily_weather_news));
            mBuilder.setOngoing(true);
            mBuilder.setSmallIcon(R.drawable.ic_notification_icon);

            createNotificationChannel(context, mBuilder);//Setup notification

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(111, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(111, mBuilder.build());
            }

        }
    }

    /**
     * Creates a channel at default importance with no sound, vibration, lights or badge, and
     * points the builder at it. NotificationManager accepts repeated calls with the same id.
     */
    public static void createNotificationChannel(Context context, NotificationCompat.Builder mBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            mBuilder.setChannelId(CHANNEL_ID);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }


    }


    //***********************************************************************************************************************************
    /*
     *Show Dialog
     *
     * */
    private void showNewsDialog(WeatherEntity weatherEntity) {
        // The first call creates and shows the dialog, with this service as its dismiss listener;
        // later calls repopulate it. Without a context or overlay permission, the service stops
        // instead.
        if (context != null && RuntimePermissions.checkOverlayPermission(context)) {
            if (interstitialLoading) {
                return;
            }

            if (weatherNewsDialog == null) {
                weatherNewsDialog = new WeatherNewsDialog();
                weatherNewsDialog.show(context, address, weatherEntity, GetDataNewsService.this);
            } else {
                weatherNewsDialog.populateWeather(weatherEntity);
            }

        } else {
            // No overlay permission -> Stop service
            stopForeground(true);
            stopSelf();
        }

    }

    /**
     * Sticky, so the last such event posted before registration is delivered on register; it runs
     * on the main thread. When loading ends, the held weather is shown.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressEvent addressEvent) {
        if (addressEvent.getType() == AddressChangeEvent.INTERSTITIAL_LOADING) {
            interstitialLoading = (boolean) addressEvent.getValue();
            if (!interstitialLoading) {
                if (weatherEntity != null) {
                    showNewsDialog(weatherEntity);
                }
            }
        }
    }

    /**
     * Called by the dialog, and internally with null after failures. It releases the dialog,
     * clears context and weather, and stops the service.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (weatherNewsDialog != null) {
            weatherNewsDialog.releaseBindings();
            weatherNewsDialog = null;
        }
        context = null;
        weatherEntity = null;

        DebugLog.loge("");
        stopForeground(true);
        stopSelf();
    }
}
