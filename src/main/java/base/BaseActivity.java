package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.BaseApplication;

import app.lifecycle.LifecycleCallbacks;
import app.presenter.RequestCallback;
import app.presenter.RequestType;
import app.resource.ids.AdManager;
import app.resource.ids.AdsManager;
import app.state.AppState;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's screens: the bottom banner, back handling through goBack, the replies of the
 * app.presenter requests, and the temperature-unit hook that every open screen gets when the unit
 * changes.
 */
public abstract class BaseActivity extends AppCompatActivity implements RequestCallback, Response.ErrorListener {

    /**
     * Subscriptions that live as long as this screen; disposed in onDestroy.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    private int resultKeyCount = 0;

    private final LifecycleCallbacks unitListener = new LifecycleCallbacks() {
        @Override
        public void onTemperatureUnitChanged() {
            updateTemperatureUnit();
        }
    };

    /**
     * The view the bottom banner goes into; null when the screen shows none.
     */
    protected abstract ViewGroup getBannerContainer();

    public static Context getAppContext() {
        return BaseApplication.getInstance().getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.temperatureUnitEvents.addListener(unitListener);
    }

    /**
     * Screens get their bottom banner once built, if consent allows ads by then. MainActivity asks
     * again when its consent step is done.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (AdsManager.getInstance().canRequestAds()) {
            showBannerAds(getBannerContainer());
        }
    }

    @Override
    protected void onDestroy() {
        AppState.temperatureUnitEvents.removeListener(unitListener);
        disposables.dispose();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    protected void showBannerAds(ViewGroup container) {
        if (container != null) {
            AdManager.getInstance().showBanner(container);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * What back does. By default a shown fragment is popped, otherwise the screen finishes.
     */
    public synchronized void goBack() {
        super.onBackPressed();
    }

    /**
     * Called when the temperature unit changes, so the screen can show temperatures in the new
     * unit. Screens that show none keep this empty default.
     */
    public void updateTemperatureUnit() {
    }

    /**
     * Starts an activity for its result from anywhere, also after the screen has resumed (e.g. from
     * a dialog button), which registerForActivityResult does not allow.
     */
    public ActivityResultLauncher<Intent> registerForResult(ActivityResultCallback<ActivityResult> callback) {
        String key = getClass().getName() + "#result" + (resultKeyCount++);
        return getActivityResultRegistry().register(key, new ActivityResultContracts.StartActivityForResult(), callback);
    }

    @Override
    public void onResult(RequestType requestType, String response, String extra) {
        DebugLog.loge("onResult " + requestType);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        DebugLog.loge("onError " + requestType + " " + errorCode + ": " + message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.loge(error);
    }
}
