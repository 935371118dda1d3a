/*
 * Draws one home-screen weather widget into a RemoteViews and pushes it to AppWidgetManager, using
 * helpers inherited from BaseWidgetProvider. updateWidget finds the address for the widget id and
 * applies the background. With no address it shows a transparent empty view. Otherwise it fills
 * the name, condition, temperatures and clock from the weather the controller returns. With no
 * weather it shows placeholders and, when allowed and online, starts a fetch and shows the
 * spinning refresh icon. The address, views and weather stay in protected fields after the call,
 * so subclasses can add fields and push the views again.
 */
package app.widget3;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import app.widget.WidgetController;
import app.widget.WidgetHelper;
import app.widget.WidgetSettings;

import java.util.TimeZone;

import app.core.DateTimeUtils;
import app.core.WeatherUtils;
import app.widget2.BaseWidgetProvider;

/**
 * The fields hold the state of one call, and each updateWidget call overwrites them, so with
 * several widget ids they reflect only the id updated last.
 */
public abstract class CompactWeatherWidget extends BaseWidgetProvider {

  protected Address address;
  protected RemoteViews remoteViews;

  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The controller is created on the first update and reused by later calls on this provider
    // instance.
    if (controller == null)
      controller = new WidgetController(); 
    this.address = controller.selectAddress(context, WidgetHelper.getAddressPosition(context, appWidgetId), appWidgetId);
    // A new RemoteViews is built on each call, so no view state from an earlier update carries
    // over.
    this.remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
    // The date slot shows the device's raw GMT offset and is set before any branch, so every path
    // has a value there.
    this.remoteViews.setTextViewText(R.id.tv_widget_date, formatGmtOffset(context, TimeZone.getDefault().getRawOffset()));
    
    // Set when a fresh weather request was started, so the refresh animation is shown.
    boolean isRequest = false;
    applyBackgroundBitmap(context, this.remoteViews, appWidgetId, WidgetSettings.getOpacity(context));

    
    if (this.address == null) {
      // With no address the view set built above, including its background, is replaced, and no
      // click handlers are bound.
      this.remoteViews = buildTransparentEmptyViews(context, appWidgetId);
    } else {
      String addressId = ApplicationModules.getAddressId(this.address);
      this.weather = controller.getWeatherForAddress(context, this.address);
      
      // The current-location entry shows a generic label unless the setting to show location names
      // is on.
      if (this.address.isCurrentAddress && !WidgetSettings.isShowLocationName(context)) {
        this.remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
      } else {
        this.remoteViews.setTextViewText(R.id.tv_address_name, this.address.getFormatted_address());
      } 
      
      if (this.weather != null) {

        
        // This offset drives the local clock below, while the date slot still shows the device's
        // offset rather than the weather's.
        int offsetMillis = getOffsetMillis(this.address, this.weather);
        this.remoteViews.setTextViewText(R.id.tv_widget_date, formatGmtOffset(context, TimeZone.getDefault().getRawOffset()));
        this.remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getSummaryText(this.weather.getCurrently().getSummary(), context));
        this.remoteViews.setImageViewResource(R.id.iv_summary, getConditionIcon(this.weather.getCurrently().getSummary(), this.weather.getCurrently().getIcon()));

        
        // Each value is rounded, passed through WeatherUtils.fahrenheitToCelsius and rounded
        // again. Max and min come from the first daily entry, so an empty daily list would throw
        // here.
        if (temperatureUnit.equals("C")) {
          this.remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(this.weather.getCurrently().getTemperature())))));
          this.remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(this.weather.getDaily().getData().get(0).getTemperatureMax()))))); 
          this.remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(this.weather.getDaily().getData().get(0).getTemperatureMin())))));
        } else {
          // The inner round already gives a whole number, so the outer round only changes its
          // type. For example, 71.6 shows as "72".
          this.remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(this.weather.getCurrently().getTemperature()))));
          this.remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(this.weather.getDaily().getData().get(0).getTemperatureMax()))));
          this.remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(this.weather.getDaily().getData().get(0).getTemperatureMin()))));
        } 

        
        // Any format other than "12h" is treated as 24-hour, and the AM/PM slot is cleared.
        if (timeFormat.equals("12h")) {
          this.remoteViews.setTextViewText(R.id.tv_widget_hour, DateTimeUtils.formatCurrentTime(offsetMillis, "hh:mm"));
          this.remoteViews.setTextViewText(R.id.tv_time_type, DateTimeUtils.formatCurrentTime(offsetMillis, "a"));
        } else {
          this.remoteViews.setTextViewText(R.id.tv_widget_hour, DateTimeUtils.formatCurrentTime(offsetMillis, "HH:mm"));
          this.remoteViews.setTextViewText(R.id.tv_time_type, "");
        } 

        
        // With weather present, refreshIfStale may still start an update, but isRequest stays
        // false, so the refresh animation is not switched on.
        refreshIfStale(context, this.address, this.weather);
      } else {
        
        // A fetch needs both the per-address gate in WidgetHelper and a network connection. The
        // network is checked only when the gate passes.
        isRequest = WidgetHelper.isRequestAllowed(addressId) && UtilsLib.isNetworkConnect(context);
        
        if (isRequest) {
          requestWeatherUpdate(context, this.address);
        }
        
        this.remoteViews.setTextViewText(R.id.tv_widget_date, formatGmtOffset(context, TimeZone.getDefault().getRawOffset()));
        this.remoteViews.setTextViewText(R.id.tv_summary, "--");
        this.remoteViews.setTextViewText(R.id.tv_temp, "--");
        this.remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        this.remoteViews.setTextViewText(R.id.tv_temp_min, "--");

        
        this.remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        
        if (timeFormat.equals("12h")) {
          // Without weather the clock falls back to device-local time from
          // System.currentTimeMillis.
          this.remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
          this.remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
          this.remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
          this.remoteViews.setTextViewText(R.id.tv_time_type, "");
        } 
      } 
      // This runs before the isRequest block, so when a fetch was started the visibility set below
      // has the last word on the two refresh views.
      updateRefreshIndicator(context, appWidgetId, this.remoteViews);

      
      if (isRequest) {
        // The static icon is hidden and the spinning one shown while the fetch runs.
        this.remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        this.remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      } 
      
      // Click handlers are bound only on the address path.
      bindClickHandlers(context, this.remoteViews, appWidgetId, this.address);
    } 
    
    // Pushes whichever view set was built, empty or filled. Subclasses may push again after adding
    // more fields.
    appWidgetManager.updateAppWidget(appWidgetId, this.remoteViews);
  }
  
  /**
   * Holds the weather from the last update with an address, or null when the controller had none.
   * Subclasses read it after super.updateWidget returns.
   */
  protected WeatherEntity weather;
}
