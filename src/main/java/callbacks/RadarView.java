package callbacks;

import com.weather.forecast.weatherchannel.models.AppSettings;
import com.weather.forecast.weatherchannel.models.Location.Address;

import java.util.List;

/**
 * The radar screen as its presenter and the radar page see it.
 */
public interface RadarView {

    void showAddress(Address address);

    void moveRadarToPosition(double latitude, double longitude);

    void onSettingsChanged(AppSettings settings);

    /**
     * The layers the radar page offers, as reported by the page.
     */
    void setMetricTypes(List<String> metricTypes);
}
