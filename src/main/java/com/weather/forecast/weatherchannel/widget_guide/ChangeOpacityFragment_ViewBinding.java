/*
 * Connects a ChangeOpacityFragment to its layout: four views go into the fragment's fields, the
 * apply button calls onApply and the container calls fakeClick. unbind reverses this by nulling
 * those fields and detaching both listeners.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.forecast.weatherchannel.R;

public class ChangeOpacityFragment_ViewBinding implements Unbinder {
    private ChangeOpacityFragment target;

    /**
     * Kept so unbind can detach the click listeners.
     */
    private View viewApply;

    private View viewContainer;

    /**
     * Lookups throw when an id is absent or the view has a different class, so the layout must
     * contain all six ids.
     */
    public ChangeOpacityFragment_ViewBinding(final ChangeOpacityFragment target, View source) {
        this.target = target;

        View view;
        target.ivBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'ivBackground'", ImageView.class);
        target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", ImageView.class);
        target.seekBarOpacity = Utils.findRequiredViewAsType(source, R.id.seek_bar_opacity, "field 'seekBarOpacity'", AppCompatSeekBar.class);
        target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_apply, "method 'onApply'");
        viewApply = view;
        // Debouncing helps keep one quick double tap from saving and showing the toast twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onApply();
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
        ChangeOpacityFragment target = this.target;
        // Fails on a second call, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBackground = null;
        target.ivBackgroundPreview = null;
        target.seekBarOpacity = null;
        target.ivDarkBackground = null;

        // Listeners are removed before the view references are dropped, because they capture the
        // fragment and would keep it reachable from the views.
        viewApply.setOnClickListener(null);
        viewApply = null;
        viewContainer.setOnClickListener(null);
        viewContainer = null;
    }
}
