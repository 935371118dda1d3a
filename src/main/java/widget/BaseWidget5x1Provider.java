package widget;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget3.DetailedWeatherWidget;

/**
 * Opaque 5x1 widgets: drawn like the transparent DetailedWeatherWidget, on the background of the weather
 * condition (or the dark one) instead of the translucent opacity bitmap.
 */
public abstract class BaseWidget5x1Provider extends DetailedWeatherWidget {

    @Override
    protected void applyBackgroundBitmap(Context context, RemoteViews rv, int appWidgetId, float opacity) {
        applyConditionBackground(context, rv, address);
    }

    /**
     * Without an address the opaque empty views are shown.
     */
    @Override
    public RemoteViews buildTransparentEmptyViews(Context context, int appWidgetId) {
        return buildEmptyViews(context, appWidgetId);
    }
}
