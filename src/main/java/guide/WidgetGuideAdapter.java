/*
 * Builds each guide page on demand from its step through PagerWidgetGuideItem.newInstance, and the
 * page count follows the list size.
 */
package guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weather.forecast.weatherchannel.widget_guide.PagerWidgetGuideItem;

import java.util.List;

/**
 * One PagerWidgetGuideItem page per guide step, in list order.
 */
public class WidgetGuideAdapter extends FragmentStatePagerAdapter {

    private final List<WidgetGuideStep> steps;

    public WidgetGuideAdapter(FragmentManager fragmentManager, List<WidgetGuideStep> steps) {
        // Only the current page's fragment is resumed. The state adapter may destroy off-screen
        // fragments and keep only their saved state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        // position runs from 0 to getCount() - 1 and indexes the list directly.
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
