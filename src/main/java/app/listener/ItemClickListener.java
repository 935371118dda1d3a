package app.listener;

import android.view.View;

/**
 * Row taps from the list adapters: the view tapped, the row position and a flag the caller passes
 * along (false from every adapter today).
 */
public interface ItemClickListener {
    void onItemClick(View view, int position, boolean flag);
}
