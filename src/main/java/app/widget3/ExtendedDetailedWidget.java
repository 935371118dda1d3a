/*
 * Adds humidity, UV index, moon phase, rain chance and wind to the detailed weather widget. After
 * the parent has built and pushed its views, it writes the extra fields into that same RemoteViews
 * and pushes it a second time.
 */
package app.widget3;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.forecast.weatherchannel.R;

import app.core.WeatherUtils;

public abstract class ExtendedDetailedWidget extends DetailedWeatherWidget {
  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    super.updateWidget(context, appWidgetManager, appWidgetId);
    
    // Returns early if the parent produced no view set to add to.
    if (this.remoteViews == null) {
      return;
    }
    
    if (this.weather != null) {
      // The humidity fraction is scaled and rounded, so 0.87 shows as "87%".
      this.remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(this.weather.getCurrently().getHumidity() * 100.0D)) + "%");
      this.remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, this.weather.getCurrently().getUvIndex()));
      // The moon phase text is parsed as a double, so an unparsable value throws
      // NumberFormatException here.
      this.remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(this.weather.getDaily().getData().get(0).getMoonPhase())));
      
      StringBuilder rain = new StringBuilder();
      rain.append("(").append(WeatherUtils.getPrecipTypeText(context, this.weather.getCurrently().getPrecipType())).append(")");
      try {
        // Null becomes "0", and a parse failure falls back to " 0". The float product is truncated
        // by the int cast, so "0.5" gives 50 and the text reads "(type) 50%".
        rain.append(" ").append((int)(Float.parseFloat((this.weather.getCurrently().getPrecipProbability() == null) ? "0" : this.weather.getCurrently().getPrecipProbability()) * 100.0F));
      } catch (NumberFormatException numberFormatException) {
        rain.append(" 0");
      } 
      rain.append("%");
      this.remoteViews.setTextViewText(R.id.tv_rain_probability, rain.toString());
      this.remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, this.weather.getCurrently().getWindSpeed()));
    } else {
      this.remoteViews.setTextViewText(R.id.tv_wind, "--");
      this.remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
      this.remoteViews.setTextViewText(R.id.tv_humidity, "--");
      this.remoteViews.setTextViewText(R.id.tv_uv_index, "--");
    } 

    
    // Second push, carrying the extra fields added on top of the parent's views.
    appWidgetManager.updateAppWidget(appWidgetId, this.remoteViews);
  }
}
