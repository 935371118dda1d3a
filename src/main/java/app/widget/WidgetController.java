/*
 * Picks which saved address each home-screen widget shows and asks the widgets to redraw.
 * Addresses come from ApplicationModules as a list indexed by position. selectAddress clamps a
 * requested position into that list, while nextAddress and previousAddress step the stored
 * position with wrap-around. Each choice is written through WidgetHelper.saveWidgetAddress as both
 * the address id and its position. The stepping methods then call updateWidgets so the provider
 * redraws with the new choice.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.weather.WeatherEntity;

import java.util.List;

public class WidgetController {

    /**
     * Clamps index into the list range, then stores that address for the widget and returns it.
     * For example, with 3 addresses, -2 becomes 0 and 7 becomes 2. With no addresses, the widget's
     * entry is reset to an empty id at position 0 and null is returned.
     */
    public Address selectAddress(Context context, int index, int widgetGlobalId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty() ) {
            if (index < 0) index = 0;
            if (index >= addresses.size()) index = addresses.size() - 1;
            Address address = addresses.get(index);
            WidgetHelper.saveWidgetAddress(context, widgetGlobalId, ApplicationModules.getAddressId(address), index);
            return address;
        } else {
            WidgetHelper.saveWidgetAddress(context, widgetGlobalId, "", 0);
        }
        return null;
    }

    public WeatherEntity getWeatherForAddress(Context context, Address address) {
        // Weather is keyed by the same getAddressId value that selectAddress and the stepping
        // methods store for a widget.
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void nextAddress(Context context, int widgetId, Class widgetClass) {

        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetHelper.getAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {
            // A stored position at or past the last index wraps to the first address; with 3
            // addresses, position 2 goes to 0. A missing entry reads as -1, takes the other branch
            // and also lands on 0.
            if (addressPosition >= addressList.size() - 1) {
                String addressId = ApplicationModules.getAddressId(addressList.get(0));
                WidgetHelper.saveWidgetAddress(context, widgetId, addressId, 0);
            } else {
                int nextPosition = addressPosition + 1;
                String nextAddressUUID = ApplicationModules.getAddressId(addressList.get(nextPosition));
                WidgetHelper.saveWidgetAddress(context, widgetId, nextAddressUUID, nextPosition);
            }
        }
        // The broadcast is sent even when the address list is empty, so widgets are still asked to
        // redraw.
        updateWidgets(context, widgetClass);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetHelper.getAddressPosition(context, widgetId));
        
    }

    public void previousAddress(Context context, int widgetId, Class widgetClass) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetHelper.getAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + addressPosition);
        if (!addressList.isEmpty()) {
            // Only a position from 1 to size-1 steps back by one. Position 0, a missing entry (-1)
            // or a position past the end wraps to the last address; with 3 addresses, position 0
            // goes to 2.
            if (addressPosition > 0 && addressPosition <= addressList.size() - 1) {
                int position = addressPosition - 1;
                String addressId = ApplicationModules.getAddressId(addressList.get(position));
                WidgetHelper.saveWidgetAddress(context, widgetId, addressId, position);
            } else {
                String addressId = ApplicationModules.getAddressId(addressList.get(addressList.size() - 1));
                WidgetHelper.saveWidgetAddress(context, widgetId, addressId, addressList.size() - 1);
            }
        }
        updateWidgets(context, widgetClass);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetHelper.getAddressPosition(context, widgetId));
    }

    /**
     * Sends one broadcast carrying every widget id of the given provider class, which is how an
     * AppWidgetProvider receives onUpdate. Nothing is sent when that class has no widgets placed.
     */
    public void updateWidgets(Context context, Class widgetClass) {
        Intent updateIntent = new Intent(context, widgetClass);
        updateIntent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
        if (ids != null && ids.length > 0) {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateIntent);
        }
    }


}
