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

import config.AdsFlags;
import consent.AdConsent;
import events.AddressChangeEvent;
import events.AddressEvent;

import java.util.List;

import app.reactive.k_2;
import app.reactive.l_2;
import app.reactive.q_2;
import app.reactive.r_2;
import ob.a_2;
import ob.b_2;
import ud.c_2;
import ud.m_2;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service that shows a weather overlay dialog for the first saved address. It stops
 * itself without consent or overlay permission, when no data can be shown, or when the dialog is
 * dismissed.
 */
public class GetDataNewsService extends Service implements RequestCallback, DialogInterface.OnDismissListener {

    private static final String CHANNEL_ID = "Weather News Channel_ID";
    private static final String CHANNEL_NAME = "Weather News Channel_Name";

    private Context context;
    private a_2 disposables;
    private final Handler handler = new Handler();
    private WeatherDataLoader weatherRequest;
    private WeatherNewsDialog weatherNewsDialog;
    private WeatherEntity weatherEntity;
    private Address address;
    private boolean interstitialLoading = false;

    private BannerAdWrapper adManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language so getString returns localized text.
        super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before startForegroundNotification, which builds the notification from this
        // context.
        context = LanguageUtils.applySavedLanguage(this);
        disposables = new a_2();
        // Registration for onMessageEvent, undone by c_2.c().r(this) in onDestroy.
        c_2.c().p(this);
        startForegroundNotification();

        loadAddresses();

    }

    private void loadAddresses() {
        if (!AdConsent.isAccepted(this)) {
            // Without consent nothing loads; onStartCommand stops the service in that case.
            return;
        }

        context = LanguageUtils.applySavedLanguage(GetDataNewsService.this);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            stopSelf();
            return;
        }

        // Reads cached weather off the main thread and delivers the result to onAddressLoaded.
        b_2 task =
                q_2.b(emiter -> fetchWeather(addresses, emiter))
                        .g(ic.a_2.b())
                        .d(nb.a_2.a())
                        .e(aBoolean -> onAddressLoaded(aBoolean), throwable -> onLoadError(throwable));
        disposables.a(task);

        // Ad setup runs later on this handler's thread instead of inside onCreate.
        handler.post(() -> setupAd());

    }

    private void setupAd() {
        if (AdsFlags.enabled) {
            adManager = AdManager.getInstance().getBannerAd(this);
            if (adManager != null) {

                adManager.setAdListener(new BannerAdListener() {
                    @Override
                    public void onAdFailed(int addError) {
                        super.onAdFailed(addError);

                        // If the ad fails, the dialog hides its ad area; a missing dialog is left
                        // alone.
                        if (weatherNewsDialog != null)
                            weatherNewsDialog.hideAdView();
                    }

                    @Override
                    public void onAdShown() {
                        super.onAdShown();
                        // The dialog may not exist yet when the ad arrives; in that case the view
                        // is not passed.
                        if (weatherNewsDialog != null && adManager != null) {
                            weatherNewsDialog.showAdView(adManager.getView());
                        }
                    }
                });

                adManager.loadIfAvailable();
            }
        }
    }

    private void fetchWeather(List<Address> list, r_2<Boolean> emitter) throws Exception {
        try {
            // Only the first address is used. Emits true when cached data exists for it.
            address = list.get(0);
            if (address != null)
                weatherEntity = ApplicationModules.getInstants().getWeatherData(this.context, ApplicationModules.getAddressId(address));
            emitter.a(weatherEntity != null);
        } catch (Exception e) {
            emitter.onError(e);
        }

    }

    private void onAddressLoaded(Boolean isLoaded) throws Exception {
        if (weatherEntity != null) {
            // Cached data is shown at once, before any refresh below.
            showNewsDialog(weatherEntity);
        }

        if (address != null) {
            //Reload data if they are too old (15-minutes)
            if (address.getGeometry() != null
                    && address.getGeometry().getLocation() != null
                    && (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) > (15L * 60L * 1000))) {
                // 15L * 60L * 1000 is 900000 ms. The refresh needs geometry with a location,
                // because it queries by latitude and longitude.
                weatherRequest = new WeatherDataLoader(RequestType.WEATHER_REQUEST, this);
                weatherRequest.getWeatherData(
                        LanguageUtils.applySavedLanguage(GetDataNewsService.this)
                        , address.getGeometry().getLocation().getLat()
                        , address.getGeometry().getLocation().getLng()
                        , 0
                );
            }
        }

    }

    private static void onLoadError(Throwable throwable) throws Exception {
    }

    @Override
    public void onResult(RequestType requests, String data, String url) {
        // context is null after onDismiss or onDestroy, so late responses are dropped.
        if (context == null) {
            return;
        }
        if (requests.equals(RequestType.WEATHER_REQUEST)) {
            // Weather request
            if (data != null && !data.isEmpty()) {
                b_2 task =
                        k_2.e(emitter -> parseWeatherResponse(data, emitter))
                                .r(ic.a_2.b())
                                .l(nb.a_2.a())
                                .o(o -> onWeatherLoaded(o), throwable -> onWeatherError(throwable));
                disposables.a(task);
            }
        }

    }

    /**
     * Runs off the main thread; the result goes to onWeatherLoaded.
     */
    private void parseWeatherResponse(String data, l_2<Object> emitter) throws Exception {
        try {
            WeatherEntity weather = DataUtils.parserObject(data, WeatherEntity.class);
            if (weather != null) {
                weatherEntity = weather;
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                // Stamping the time now restarts the 15-minute staleness window checked in
                // onAddressLoaded.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    ApplicationModules.getInstants().saveWeatherData(this.context, ApplicationModules.getAddressId(address), weather);
                }
                emitter.b(true);

            } else {
                emitter.b(false);
            }
        } catch (Exception e) {
            emitter.onError(e);
        }
        emitter.a();
    }


    private void onWeatherLoaded(Object isLoaded) throws Exception {

        // A false result with cached data keeps the cached dialog; with nothing cached the service
        // stops.
        if ((boolean) isLoaded) {
            showNewsDialog(weatherEntity);
        } else {
            if (weatherEntity == null) {
                onDismiss(null);
            }
        }

    }

    private void onWeatherError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
        // A failed refresh keeps showing cached data; only with nothing cached does the service
        // stop.
        if (weatherEntity == null) {
            onDismiss(null);
        }
    }

    @Override
    public void onRequestError(RequestType request, int errorCode, String description) {
        if (weatherEntity == null) {
            onDismiss(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Only an orientation change rebuilds the dialog: the old one is hidden and a new one
            // is created with the same data.
            if (newConfig.orientation != context.getResources().getConfiguration().orientation) {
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

    @Override
    public void onDestroy() {
        WidgetService.refreshNotification(this);
        // Cleared first so callbacks arriving during teardown are ignored; disposing stops pending
        // background tasks.
        context = null;
        if (disposables != null) {
            disposables.d();
        }

        WidgetService.refreshNotification(this);
        c_2.c().r(this);

        super.onDestroy();
        DebugLog.loge("Destroy service weather news");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, so each start request is met with startForeground.
        startForegroundNotification();
        if (!AdConsent.isAccepted(this)) {
            stopForeground(true);
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            mBuilder.m(getString(R.string.app_name));
            mBuilder.l(getString(R.string.lbl_daily_weather_news));
            mBuilder.v(true);
            mBuilder.x(R.drawable.ic_notification_icon);

            // The channel must exist and be set on the builder before startForeground posts the
            // notification.
            createNotificationChannel(context, mBuilder);//Setup notification

            // From Android 14 the foreground service type must be passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(111, mBuilder.b(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(111, mBuilder.b());
            }

        }
    }

    public static void createNotificationChannel(Context context, NotificationCompat.Builder mBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            // Silent channel. Android applies these settings only when the channel is first
            // created, so later edits here do not reach existing installs.
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            mBuilder.g(CHANNEL_ID);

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
        if (context != null && RuntimePermissions.checkOverlayPermission(context)) {
            // While an interstitial loads, the dialog is held back; onMessageEvent shows it once
            // loading ends.
            if (interstitialLoading) {
                return;
            }

            // The first call creates the dialog; later calls update it in place.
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
     * Only INTERSTITIAL_LOADING events matter, and their value must be a Boolean or the cast
     * fails.
     */
    @m_2(sticky = true, threadMode = ThreadMode.MAIN)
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
     * Also called directly with null when there is nothing to show.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (weatherNewsDialog != null) {
            weatherNewsDialog.releaseBindings();
            weatherNewsDialog = null;
        }
        // Clearing context makes onResult ignore late responses and stops showNewsDialog from
        // showing anything.
        context = null;
        weatherEntity = null;

        DebugLog.loge("");
        stopForeground(true);
        stopSelf();
    }
}
