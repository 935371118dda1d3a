/*
 * Butter Knife binder that looks up MainActivity's views by id, stores them in the activity's
 * fields and attaches debounced click handlers. unbind releases them. The constructor throws if a
 * required view is missing from source, and unbind can run only once.
 */
package com.weather.forecast.weatherchannel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewWarningAutoStartManager;

  private View viewProgressLoading;

  private View viewSplash;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    View view;
    // This view is both a field and a click target, so it is looked up once, then cast and kept
    // for unbind.
    view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
    target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
    viewWarningAutoStartManager = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDialogAutoStartManager();
      }
    });
    target.frBottomBanner = Utils.findRequiredViewAsType(source, R.id.fr_bottom_banner, "field 'frBottomBanner'", ViewGroup.class);
    // The progress and splash views have no activity field. They are kept here only so unbind can
    // detach their fakeClick listeners.
    view = Utils.findRequiredView(source, R.id.progress_loading, "method 'fakeClick'");
    viewProgressLoading = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
    viewSplash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivDarkBackground = null;
    target.ivWarningAutoStartManager = null;
    target.frBottomBanner = null;

    // Clearing the listeners drops the anonymous classes, which hold the activity through target.
    viewWarningAutoStartManager.setOnClickListener(null);
    viewWarningAutoStartManager = null;
    viewProgressLoading.setOnClickListener(null);
    viewProgressLoading = null;
    viewSplash.setOnClickListener(null);
    viewSplash = null;
  }
}
