/*
 * Connects the views of each preview grid cell to the fields of
 * AppWidgetPreviewAdapter.ViewHolder, and later clears them. The constructor finds the card, both
 * preview images and the name label in the inflated item layout. unbind then nulls those same four
 * fields, so it must run after the constructor and only once.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.weather.forecast.weatherchannel.R;

/**
 * <p>
 * View binding class to work with ButterKnife annotation
 * for {@link AppWidgetPreviewAdapter.ViewHolder} class.
 *
 */
public class AppWidgetPreviewAdapter$ViewHolder_ViewBinding implements Unbinder
{
	private AppWidgetPreviewAdapter.ViewHolder target;

	@UiThread
	public AppWidgetPreviewAdapter$ViewHolder_ViewBinding(AppWidgetPreviewAdapter.ViewHolder target, View source)
	{
		this.target = target;

		// Each lookup fails at once if the layout lacks the id or the view has another type, so
		// item_app_widgets must keep all four ids.
		target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
		target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", AppCompatImageView.class);
		target.ivWidgetPreview = Utils.findRequiredViewAsType(source, R.id.iv_widget_preview, "field 'ivWidgetPreview'", AppCompatImageView.class);
		target.tvWidgetName = Utils.findRequiredViewAsType(source, R.id.tv_widget_name, "field 'tvWidgetName'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind()
	{
		AppWidgetPreviewAdapter.ViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing the target first means a second unbind hits the null check above and throws.
		this.target = null;

		target.cardView = null;
		target.ivBackgroundPreview = null;
		target.ivWidgetPreview = null;
		target.tvWidgetName = null;
	}
}
