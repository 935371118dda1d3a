/*
 * Builds the radar layer menu in code, with no layout file: a vertical list holding one clickable
 * row per layer, each row an icon that swaps to its active form while pressed, followed by the
 * layer title. The rows come from RadarTypes.getRadarTypes in LayerType order. A row is added only
 * when the layer's overlay id, looked up from the saved key, is in metricTypes.
 */
package widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.models.radar.RadarType;

import java.util.List;

import callbacks.RadarListener;
import radarconfig.RadarTypes;

/**
 * The radar screen's layer menu: one row per layer the page offers (its overlay id is among
 * metricTypes). A tap on a row reports that layer to the listener.
 */
public class RadarDropMenu extends LinearLayout {

    /**
     * A null or empty metricTypes gives a menu with no rows. For example the TEMPERATURE entry has
     * type "TEMPERATURE", and getOverlayId turns that into "temp" for the check. The 12 dp padding
     * is converted once and shared by every row.
     */
    public RadarDropMenu(Context context, List<String> metricTypes, RadarListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.radar_menu_background));
        int padding = UtilsLib.convertDPtoPixel(context, 12);
        for (RadarType type : RadarTypes.getRadarTypes(context)) {
            if (metricTypes != null && metricTypes.contains(RadarTypes.getOverlayId(type.type))) {
                addView(createRow(context, type, listener, padding));
            }
        }
    }

    private LinearLayout createRow(Context context, RadarType type, RadarListener listener, int padding) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setClickable(true);
        // The lambda keeps this row's RadarType, so each row reports its own layer; listener is
        // called without a null check.
        row.setOnClickListener(v -> listener.onRadarTypeSelected(type));

        // The active icon shows while the row is pressed.
        StateListDrawable icon = new StateListDrawable();
        // The pressed state must be added before the empty state set, because a StateListDrawable
        // uses the first entry that matches and the empty set matches every state.
        icon.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, type.iconActive));
        icon.addState(new int[]{}, ContextCompat.getDrawable(context, type.icon));
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        // Without this the icon would never see the row's pressed state, since only the row takes
        // the touch.
        iconView.setDuplicateParentStateEnabled(true);
        int size = UtilsLib.convertDPtoPixel(context, 24);
        row.addView(iconView, new LayoutParams(size, size));

        TextView title = new TextView(context);
        title.setText(type.title);
        title.setTextColor(ContextCompat.getColor(context, R.color.radar_menu_text));
        title.setPadding(padding, 0, 0, 0);
        row.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
