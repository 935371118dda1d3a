/*
 * Feeds a list of WidgetItem entries into a RecyclerView as preview cards, each showing a name, a
 * widget preview image and a background image. The adapter inflates item_app_widgets for every
 * holder and leaves per-position drawing to the holder's bind, which reads the shared list by
 * index. Tapping any card only notifies the OnGuideRequestListener, and the tapped item is not
 * passed on.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.weather.forecast.weatherchannel.R;

import java.util.List;

import gb.WidgetItem;

import qa.BaseViewHolder;

import app.core.WeatherUtils;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    private OnGuideRequestListener listener;
    private List<WidgetItem> items;

    public AppWidgetPreviewAdapter(
            Context context,
            List<WidgetItem> items,
            OnGuideRequestListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {
        // Drawing is left to the holder, which looks up the item in items by this position.
        baseViewHolder.bind(i);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_app_widgets, viewGroup, false);
        // The view type argument is ignored, so every row gets this one holder type.
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends BaseViewHolder {

        @BindView(R.id.card_view)
        CardView cardView;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Fills the annotated fields from itemView, so bind must not run before this
            // constructor has finished.
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            final WidgetItem item = items.get(position);
            tvWidgetName.setText(item.name);
            // The last flag differs between the two images: false for the widget preview and true
            // for the background. What it does is decided inside WeatherUtils.
            WeatherUtils.loadImage(context, item.preview,
                    ivWidgetPreview, false);
            WeatherUtils.loadImage(context, item.background,
                    ivBackgroundPreview, true);

            // Each bind sets a fresh listener, which replaces the one left from the row's previous
            // position when the view is reused.
            cardView.setOnClickListener(view -> onCardClicked(view));
        }

        @Override
        protected void onViewRecycled() {

        }

        private void onCardClicked(View view) {
            // When the listener is null, taps do nothing.
            if (listener != null) {
                listener.onGuideRequested();
            }
        }
    }

    public interface OnGuideRequestListener {
        void onGuideRequested();
    }
}
