/*
 * Wraps the support ViewPager so swiping can be switched off at runtime, and so page changes or
 * touch handling that throw are logged or swallowed instead of crashing. Both touch methods pass
 * through the same three gates in order: the pagingEnabled flag, then a check that there is at
 * least one page, then the stock ViewPager behavior.
 */
package com.weather.forecast.weatherchannel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Starts true in the constructor. When false, both touch methods return false, so the pager
     * neither intercepts nor consumes touches and they go to children or parents instead.
     */
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                // With no child views, or an adapter reporting zero items, there is nothing to
                // drag, so the event is declined before ViewPager sees it. An adapter that is null
                // does not block the event here.
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                }
                return super.onInterceptTouchEvent(event);
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                // Same empty-pager gate as in onInterceptTouchEvent, so an event the pager did not
                // intercept is not consumed either.
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                }
                return super.onTouchEvent(event);
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
