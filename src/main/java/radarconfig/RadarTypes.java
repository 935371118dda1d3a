package radarconfig;

import android.content.Context;
import android.net.Uri;

import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.Precipitation;
import com.weather.forecast.weatherchannel.models.Pressure;
import com.weather.forecast.weatherchannel.models.WindSpeed;
import com.weather.forecast.weatherchannel.models.radar.RadarType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.core.WeatherUtils;

/**
 * The layers of the radar page. A layer is kept by its LayerType name (the key saved as radar
 * type); the page knows it by its overlay id and shows its values in the metric (unit) set here
 * from the app's unit settings.
 */
public class RadarTypes {

    public enum LayerType {
        RADAR("radar", R.string.lbl_radar_type_radar),
        TEMPERATURE("temp", R.string.lbl_radar_type_temperature),
        WIND("wind", R.string.lbl_radar_type_wind),
        RAIN("rain", R.string.lbl_radar_type_rain),
        CLOUDS("clouds", R.string.lbl_radar_type_clouds),
        PRESSURE("pressure", R.string.lbl_radar_type_pressure),
        HUMIDITY("rh", R.string.lbl_radar_type_humidity);

        final String overlayId;
        final int title;

        LayerType(String overlayId, int title) {
            this.overlayId = overlayId;
            this.title = title;
        }
    }

    /**
     * The host of the radar page; its own links load in the page, others open outside.
     */
    private static final String RADAR_HOST = "radar.weatherradar.example";

    public static final String DEFAULT_LAYER = LayerType.RADAR.toString();

    /**
     * The overlay ids assumed until the page reports the ones it offers.
     */
    public static final String[] DEFAULT_METRIC_TYPES = {"radar", "temp", "wind", "rain", "clouds", "pressure", "rh"};

    /**
     * An unknown key is the default layer.
     */
    private static LayerType getLayer(String layerType) {
        for (LayerType layer : LayerType.values()) {
            if (layer.toString().equals(layerType)) {
                return layer;
            }
        }
        return LayerType.RADAR;
    }

    public static String getTypeTitle(Context context, String layerType) {
        return context.getString(getLayer(layerType).title);
    }

    public static String getOverlayId(String layerType) {
        return getLayer(layerType).overlayId;
    }

    /**
     * Every layer as a drop-menu entry.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();
        for (LayerType layer : LayerType.values()) {
            list.add(new RadarType(context.getString(layer.title), layer.toString(),
                    R.drawable.ic_radar_layer, R.drawable.ic_radar_layer_active));
        }
        return list;
    }

    /**
     * The page's metric for the layer in the unit chosen in the app, for example "°F" for
     * temperature. Empty when the layer has no unit or the page has none for the chosen one.
     */
    public static String getMetricValue(Context context, String layerType) {
        switch (getLayer(layerType)) {
            case TEMPERATURE:
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case WIND:
                String wind = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                if (WindSpeed.Mph.toString().equals(wind)) return "mph";
                if (WindSpeed.Ms.toString().equals(wind)) return "m/s";
                if (WindSpeed.Knot.toString().equals(wind)) return "kt";
                if (WindSpeed.Kmh.toString().equals(wind)) return "km/h";
                return "";
            case RAIN:
                String precipitation = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
                return Precipitation.in.toString().equals(precipitation) ? "in" : "mm";
            case PRESSURE:
                String pressure = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
                if (Pressure.mmHg.toString().equals(pressure)) return "mmHg";
                if (Pressure.inHg.toString().equals(pressure)) return "inHg";
                // mbar and hPa are the same measure.
                return "hPa";
            default:
                return "";
        }
    }

    /**
     * Query parameters that open the page with the layer's metric, for example "&metric=%C2%B0F".
     */
    public static String getUrlSuffix(Context context, String layerType) {
        String metric = getMetricValue(context, layerType);
        if (metric.isEmpty()) return "";
        try {
            return "&metric=" + URLEncoder.encode(metric, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Loads that are not web pages (blank, data or script URLs) say nothing about the map.
     */
    public static boolean isIgnoredUrl(String url) {
        return url == null || !(url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Links away from the radar page open outside the app; the page's own loads stay in the view.
     * Returns true when the link was taken away from the view.
     */
    public static boolean shouldOverride(Context context, String url) {
        if (isIgnoredUrl(url) || RADAR_HOST.equals(Uri.parse(url).getHost())) {
            return false;
        }
        WeatherUtils.openUrl(context, url);
        return true;
    }
}
