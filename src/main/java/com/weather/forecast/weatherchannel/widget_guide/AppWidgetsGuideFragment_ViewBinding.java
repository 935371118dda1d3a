/*
 * Connects an AppWidgetsGuideFragment to its inflated layout. Four views are looked up into the
 * fragment's fields, and two views get click listeners that call onNextGuide and fakeClick. The
 * clickable views are kept in fields so that unbind can detach their listeners as well as clear
 * the fragment's references.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.weather.indicator.CirclePageIndicatorLockScreen;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
    private AppWidgetsGuideFragment target;

    /**
     * These two are held only so unbind can remove their listeners.
     */
    private View viewNextPage;

    private View viewContainer;

    /**
     * The target is final because the anonymous listeners capture it. The lookups throw if an id
     * is missing or a view has the wrong class.
     */
    public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
        this.target = target;

        View view;
        target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.pager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
        target.circlePager = Utils.findRequiredViewAsType(source, R.id.circle_pager, "field 'circlePager'", CirclePageIndicatorLockScreen.class);
        target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.tv_next_guide, "field 'tvNextGuide'", TextView.class);
        target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.iv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
        view = Utils.findRequiredView(source, R.id.ll_next_page, "method 'onNextGuide'");
        viewNextPage = view;
        // DebouncingOnClickListener ignores a click that comes while a previous one is still
        // pending, which helps keep a fast double tap from advancing two pages.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextGuide();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
        viewContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        AppWidgetsGuideFragment target = this.target;
        // Calling unbind twice fails here, since the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerWidgetGuide = null;
        target.circlePager = null;
        target.tvNextGuide = null;
        target.ivNextGuide = null;

        viewNextPage.setOnClickListener(null);
        viewNextPage = null;
        viewContainer.setOnClickListener(null);
        viewContainer = null;
    }
}
