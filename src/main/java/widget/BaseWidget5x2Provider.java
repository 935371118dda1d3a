package widget;

import android.content.Context;
import android.widget.RemoteViews;

import app.widget3.ExtendedDetailedWidget;

/**
 * Opaque 5x2, 5x3 and 5x4 widgets: drawn like the transparent ExtendedDetailedWidget, on the
 * background of the weather condition (or the dark one) instead of the translucent opacity
 * bitmap.
 */
public abstract class BaseWidget5x2Provider extends ExtendedDetailedWidget {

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
