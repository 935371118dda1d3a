/*
 * Supplies a ViewPager with one HomeFragment per saved location, arranged so that paging can wrap
 * around. With more than one location it adds two mirror pages, so the page count is size + 2, and
 * toRealPosition maps each page to its location. With three locations, pages 0 to 4 show locations
 * 2, 0, 1, 2, 0. Fragments made in getItem are cached by page so that pause, prepare and update
 * calls can reach them, and an update for a page that does not exist yet is held until
 * finishUpdate.
 */
package app.chart;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weather.forecast.weatherchannel.models.Location.Address;

import app.hourly.HomeFragment;

import java.util.ArrayList;

public class LocationPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> locations = new ArrayList<>();
    /**
     * Maps each page number to its HomeFragment. initFragments fills the keys with null, and
     * getItem replaces each null as its page is created.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean looping = true;
    /** A page selected before the pager created it: updatePage runs for it once it is there. */
    private int pendingPage = -1;

    public LocationPagerAdapter(FragmentManager fm, ArrayList<Address> list) {
        super(fm);
        locations = list;
        if (locations == null)
            locations = new ArrayList<Address>();

        initFragments();
    }

    // With more than one location, pages 0 and size + 1 mirror the last and first locations
    private  void initFragments(){
        // Rebuilt from scratch, with count matching getCount, so there is one slot per page. A
        // single location gets no mirror pages.
        fragments.clear();
        int size = locations.size();
        int count = size > 1 ? size + 2 : size;
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    public void pauseFragment(int position) {
        int count = locations.size();
        boolean isUpdate = true;
        // Mirror pages at 0 and count + 1 are never paused here, only pages 1 to count.
        if (position == 0 || position == count + 1) isUpdate = false;
        if (fragments.get(position) != null && isUpdate == true) ((HomeFragment) fragments.get(position)).pause();
    }

    public void prepareAdjacentPage(int position) {
        int count = locations.size();
        int pos = 0;
        boolean isUpdate = true;
        // Only real pages 1 to count get the address pushed. The second argument is true only for
        // the first location.
        if (position == 0) {
            isUpdate = false;
            pos = count - 1;
        } else if (position == count + 1) {
            isUpdate = false;

        } else {
            pos = position - 1;
        }
        if (fragments.get(position) != null && isUpdate == true) {
            ((HomeFragment) fragments.get(position)).applyAddress(locations.get(pos), pos == 0);

        }
    }

    public void updatePage(int position) {
        int count = locations.size();
        int pos = 0;
        // Unlike the two methods above, this also updates mirror pages. With three locations, page
        // 0 gets location 2 and page 4 gets location 0.
        if (position == 0) {
            pos = count - 1;
        } else if (position == count + 1) {
            pos = 0;
        } else {
            pos = position - 1;
        }
        if (fragments.get(position) != null) {
            ((HomeFragment) fragments.get(position)).applyAddress(locations.get(pos), pos==0);
        } else {
            // Only one pending page is kept, so a later call for another missing page replaces it.
            pendingPage = position;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // finishUpdate runs after the pager has applied its page changes, so the pending page may
        // exist now. pendingPage is cleared before the retry so the retry cannot schedule itself
        // again.
        if (pendingPage >= 0 && fragments.get(pendingPage) != null) {
            int position = pendingPage;
            pendingPage = -1;
            updatePage(position);
        }
    }

    @Override
    public int getCount() {
        int size = locations.size();
        return size > 1 ? size + 2 : size;
    }

    @Override
    public Fragment getItem(int position) {
        int pos = toRealPosition(position);
        if (fragments.get(position) == null) {
            // The second argument is false only for page 1, which is the first location's page.
            HomeFragment fragment = HomeFragment.newInstance(locations.get(pos), position != 1);
            fragment.pagePosition = position;
            fragments.put(position, fragment);
        }
        return fragments.get(position);
    }

    /**
     * Same as locations.size(), since the constructor replaces a null list with an empty one.
     */
    public int getLocationCount() {
        return locations == null ? 0 : locations.size();
    }

    /**
     * With a single location, page 0 gives count - 1 = 0, so it maps correctly without mirror
     * pages.
     */
    public int toRealPosition(int position) {
        int count = locations.size();
        int realPosition = 0;
        if (position == 0) {
            realPosition = count - 1;
        } else if (position == count + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        return realPosition;
    }

    /**
     * On a network error every page created so far is paused, so no refresh spinner keeps turning.
     * Clearing the error changes nothing here; pages reload through updatePage.
     */
    public void setNetworkError(boolean networkError) {
        if (!networkError) return;
        for (int i = 0; i < fragments.size(); i++) {
            HomeFragment f = (HomeFragment) fragments.valueAt(i);
            if (f != null)
                f.pause();
        }
    }

    public void setFragmentsVisible(boolean visible){
        if(fragments != null){
            // Looking up by key i reaches every slot, because initFragments stored keys 0 to
            // count-1.
            for(int i=0 ; i< fragments.size();i++){
                HomeFragment f = (HomeFragment)fragments.get(i);
                if(f != null)
                    f.setPageVisible(visible);
            }
        }
    }

}
