package qa;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView holder that fills its views for a position in bind.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Subclasses fill their views here and call super first; the base has no views of its own.
     */
    public void bind(int position) {
    }

    /**
     * Hook for releasing what bind set up when the holder is recycled.
     */
    protected void onViewRecycled() {
    }
}
