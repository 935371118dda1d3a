package callbacks;

import com.weather.forecast.weatherchannel.models.radar.RadarType;

/**
 * Choices made on the radar screen: a layer from the drop menu, a link from the radar page.
 */
public interface RadarListener {

    void onRadarTypeSelected(RadarType type);

    void openUrl(String url);
}
