/*
 * RemoteViewsService that gives each onGetViewFactory call a fresh DailyRemoteViewsFactory built
 * from this service and the incoming intent.
 */
package com.weather.forecast.weatherchannel.widgets.items;

import android.content.Intent;
import android.widget.RemoteViewsService;

import items.DailyRemoteViewsFactory;

public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyRemoteViewsFactory(this, intent);
    }

}
