/*
 * Common base for the app's screen fragments. It registers itself with five AppState event sources
 * in onCreate and removes itself in onDestroy, so subclasses get unit and format change callbacks
 * only between those two calls. Every listener and request callback here is empty, so a subclass
 * overrides only the ones it reacts to. It also reads the temperature and time format preferences
 * and wraps the attach context with the saved language.
 */
package app.hourly;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.forecast.weatherchannel.MainActivity;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;

import app.core.LanguageUtils;
import app.presenter.RequestCallback;
import app.presenter.RequestType;
import app.resource.ids.AdManager;

import app.progress.ProgressListener;
import app.theme.ThemeListener;
import base.BaseActivity;
import app.refresh.RefreshListener;
import app.lifecycle.LifecycleCallbacks;
import app.error.ErrorListener;
import app.util.ResourceBag;
import app.state.AppState;

public abstract class BaseFragment extends Fragment implements RequestCallback, Response.ErrorListener, LifecycleCallbacks, ProgressListener, ErrorListener, RefreshListener, ThemeListener {

    public MainActivity mainActivity;
    public ResourceBag resources;

    /**
     * Boolean.parseBoolean returns true only for the text "true" in any letter case, so a missing
     * or different stored value gives false.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", getContext()));
    }

    /**
     * Uses the same parsing as isFahrenheit, so only a stored "true" in any letter case selects
     * the 12-hour format.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Volley errors are ignored unless a subclass overrides this handler.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onWeatherDataChanged() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onWindSpeedUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    /**
     * mainActivity holds whatever MainActivity.getInstance() returns when the fragment is
     * constructed, which is before the fragment is attached.
     */
    public BaseFragment() {
        this.mainActivity = MainActivity.getInstance();
        this.resources = new ResourceBag();
    }

    @Override
    public void onAttach(Context context) {
        // Passes the context returned by LanguageUtils.applySavedLanguage to the superclass
        // instead of the raw one, so the fragment is attached with the saved language applied.
        super.onAttach(LanguageUtils.applySavedLanguage(context));
    }

    @Override
    public Context getContext() {
        // The host activity while attached, so screens can use it as one; otherwise the
        // application context from BaseActivity.
        return getActivity() != null ? getActivity() : BaseActivity.getAppContext();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every listener added here must be removed in onDestroy.
        AppState.temperatureUnitEvents.addListener(this);
        AppState.windSpeedEvents.addListener(this);
        AppState.formatEvents.addListener(this);
        AppState.pressureEvents.addListener(this);
        AppState.precipitationEvents.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the same five listeners added in onCreate. One left registered would keep receiving
        // AppState events.
        this.resources.release();
        AppState.temperatureUnitEvents.removeListener(this);
        AppState.windSpeedEvents.removeListener(this);
        AppState.formatEvents.removeListener(this);
        AppState.pressureEvents.removeListener(this);
        AppState.precipitationEvents.removeListener(this);
        super.onDestroy();
    }

    /**
     * Hands the job of showing a banner in viewGroup to the AdManager singleton.
     */
    protected void showBannerAd(ViewGroup viewGroup) {
        AdManager.getInstance().showBanner(viewGroup);
    }

    /**
     * Adding the text to an empty string turns a null argument into the text "null" instead of
     * passing null to makeText. The toast always uses MainActivity.getInstance() as its context,
     * not this fragment's context.
     */
    public void showToast(String str) {
        Toast.makeText(MainActivity.getInstance(), "" + str, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty by default, so request results are ignored unless a subclass overrides this method.
     */
    @Override
    public void onResult(RequestType requestType, String message, String detail) {
    }
}
