/*
 * Connects NavigationDrawerFragment's view fields to views in its layout and routes clicks on two
 * of them to fragment methods. The constructor looks each view up by id under the given root,
 * assigns it into the fragment and wraps the click handlers in debouncing listeners. The two
 * clickable views are also kept in fields here. unbind reverses this once by clearing the
 * fragment's fields and detaching the listeners; a second call throws.
 */
package com.weather.forecast.weatherchannel.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.forecast.weatherchannel.R;

public class NavigationDrawerFragment_ViewBinding implements Unbinder {
  private NavigationDrawerFragment target;

  /**
   * Kept only so unbind can remove the click listener it carries.
   */
  private View autoStartManagerView;

  private View backgroundLocationView;

  public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent under source; the quoted text names the field
    // and method for that error message.
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    autoStartManagerView = view;
    // The debouncing listener drops repeated taps that arrive in quick succession, so a burst of
    // taps does not call the handler several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
    target.rlShareLocationData = Utils.findRequiredViewAsType(source, R.id.rl_share_location_data, "field 'rlShareLocationData'", RelativeLayout.class);
    target.tgShareLocationData = Utils.findRequiredViewAsType(source, R.id.tg_share_location_data, "field 'tgShareLocationData'", ToggleButton.class);
    view = Utils.findRequiredView(source, R.id.fr_background_location, "field 'frBackgroundLocation' and method 'showDialogRequestBackgroundLocation'");
    target.frBackgroundLocation = Utils.castView(view, R.id.fr_background_location, "field 'frBackgroundLocation'", FrameLayout.class);
    backgroundLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showDialogRequestBackgroundLocation();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationDrawerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first marks this binding as released, which makes any later unbind call hit
    // the exception above.
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;
    target.rlShareLocationData = null;
    target.tgShareLocationData = null;
    target.frBackgroundLocation = null;

    // Removing the listeners drops the anonymous listeners' references to the fragment.
    autoStartManagerView.setOnClickListener(null);
    autoStartManagerView = null;
    backgroundLocationView.setOnClickListener(null);
    backgroundLocationView = null;
  }
}
