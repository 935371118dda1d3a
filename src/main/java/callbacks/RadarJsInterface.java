package callbacks;

import android.webkit.JavascriptInterface;

import com.utility.DebugLog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * What the radar page calls as window.Android. The page runs these on the WebView's bridge
 * thread, not the main thread.
 */
public class RadarJsInterface {

    private final RadarView view;
    private final RadarListener listener;

    public RadarJsInterface(RadarView view, RadarListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * The overlay ids the page offers, as a JSON array such as ["radar","temp"]. Text that is not
     * such an array counts as an empty list.
     */
    @JavascriptInterface
    public void setMetricTypes(String metricTypes) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(metricTypes);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        view.setMetricTypes(list);
    }

    /**
     * A link the user followed on the page.
     */
    @JavascriptInterface
    public void openUrl(String url) {
        listener.openUrl(url);
    }
}
