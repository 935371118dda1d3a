package pager;

import androidx.viewpager.widget.ViewPager;

import app.chart.LocationPagerAdapter;

/**
 * Page listener of the main screen's looping pager. A selected page is refreshed, which also sets
 * the toolbar title. Once the pager settles on a mirror page it jumps, without animation, to the
 * real page the mirror shows: page 0 to the last location, page count + 1 to the first.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final LocationPagerAdapter adapter;

    public PageChangeListener(ViewPager viewPager, LocationPagerAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        adapter.updatePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // With one location there are no mirror pages.
        int count = adapter.getLocationCount();
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (position == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
