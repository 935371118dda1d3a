/*
 * Supplies a widget's collection views by handing each bound intent to a new daily
 * RemoteViewsFactory.
 */
package com.weather.forecast.weatherchannel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new items.DailyRemoteViewsFactory(this, intent);
    }

}
