package app.widget2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * What every widget size supplies: its layout for the stored height, its row count, its own
 * provider class (the target of its button broadcasts), and how one widget id is drawn.
 */
public abstract class AbstractWidgetProvider extends AppWidgetProvider {

    public abstract int getLayoutId(Context context);

    /**
     * 1 to 4; picks the stored max-height key and the size cut-offs.
     */
    public abstract int getRowCount();

    public abstract Class getWidgetClass();

    /**
     * Builds the views of one widget and pushes them through appWidgetManager.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
}
