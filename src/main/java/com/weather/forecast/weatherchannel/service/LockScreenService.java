package com.weather.forecast.weatherchannel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.List;

import app.chart.LockScreenPagerAdapter;
import app.core.NotificationPermissionHelper;
import app.core.WeatherUtils;
import app.listener.ForecastSettings;
import app.state.AppState;
import callbacks.ServiceRequestListener;

/**
 * Shows the lock screen: an overlay window over everything else holding a ViewPager with
 * LockScreenPagerAdapter's two pages, filled from the first location's cached weather. Sliding the
 * unlock bar (or switching the lock screen off) removes the overlay and stops the service. Needs
 * the draw-over-apps permission; without it the service stops at once.
 */
public class LockScreenService extends Service implements ServiceRequestListener, ForecastSettings, LockScreenPagerAdapter.PageListener {

    private WindowManager windowManager;
    private View overlayView;
    private ViewPager viewPager;
    private LockScreenPagerAdapter pagerAdapter;

    /**
     * From Android O a background app may not start services, so this only succeeds while the app
     * counts as in the foreground (e.g. WidgetService runs); otherwise the start is logged and
     * dropped.
     */
    public static void start(Context context) {
        try {
            context.startService(new Intent(context, LockScreenService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (overlayView == null) {
            showOverlay();
        }
        return START_NOT_STICKY;
    }

    private void showOverlay() {
        if (!WeatherUtils.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        try {
            List<Address> addresses = ApplicationModules.getAddressList(this);
            Address address = addresses.isEmpty() ? null : addresses.get(0);
            WeatherEntity weather = null;
            String addressName = "";
            if (address != null) {
                addressName = address.getFormatted_address();
                weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            }

            overlayView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
            viewPager = overlayView.findViewById(R.id.pager_lock_screen);
            pagerAdapter = new LockScreenPagerAdapter(this, weather, addressName, this, this, this,
                    new NotificationPermissionHelper(this), viewPager);
            viewPager.setAdapter(pagerAdapter);

            // TYPE_APPLICATION_OVERLAY is required from API 26; TYPE_SYSTEM_ALERT before, as the
            // pager's settings dialog does.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlayView, params);
            AppState.lockScreenActive = true;
        } catch (Exception e) {
            DebugLog.loge(e);
            removeOverlay();
            stopSelf();
        }
    }

    private void removeOverlay() {
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
            // Dropping the adapter destroys its pages, which unregisters it from AppState.
            viewPager.setAdapter(null);
            pagerAdapter = null;
        }
        if (overlayView != null) {
            try {
                if (overlayView.isAttachedToWindow()) windowManager.removeView(overlayView);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            overlayView = null;
        }
        AppState.lockScreenActive = false;
    }

    @Override
    public void onUnlock() {
        removeOverlay();
        stopSelf();
    }

    /**
     * Keeps the pager from taking over the horizontal slide of the unlock bar.
     */
    @Override
    public void onUnlockBarTouch() {
        if (viewPager != null) {
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * The camera, share and rate icons leave the lock screen and open what they show. The settings
     * icon and the settings dialog's Done are handled by the pager itself.
     */
    @Override
    public void handleClick(View view, boolean flag) {
        try {
            int id = view.getId();
            if (id == R.id.iv_camera_lock) {
                onUnlock();
                startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (id == R.id.iv_share_details_lock) {
                onUnlock();
                AppState.shareApp(this);
            } else if (id == R.id.iv_rate_details_lock) {
                onUnlock();
                WeatherUtils.rateApp(this);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
