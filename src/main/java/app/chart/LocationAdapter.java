/*
 * Lists saved locations by formatted address and removes them in two ways. Outside edit mode each
 * row shows a delete icon that removes that one location after a confirmation dialog, and tapping
 * a row goes to the item listener. In edit mode the icon is hidden, and taps add or remove a row's
 * address in a selection list, which is highlighted when rows are bound. Removals update stored
 * data through Preference and then call OnLocationChangedListener so the host can react.
 */
package app.chart;

import app.listener.ItemClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import java.util.ArrayList;
import java.util.List;

import app.core.WeatherUtils;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private ArrayList<Address> locations = new ArrayList<>();
    private Context context;
    private boolean editMode = false;
    /**
     * Selection is keyed by formatted address rather than by position, so entries that share the
     * same address are selected together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ItemClickListener listener;
    private OnLocationChangedListener changeCallback;

    public LocationAdapter(Context context, ArrayList<Address> mData, boolean editMode, ItemClickListener listener,
                           OnLocationChangedListener changeCallback) {
        this.context = context;
        this.locations = mData;
        this.editMode = editMode;
        this.listener = listener;
        this.changeCallback = changeCallback;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        // Reset first because holders are recycled. Without it, a highlight from a selected row
        // would stay on whatever address the holder shows next.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (this.editMode) {
            holder.deleteIcon.setVisibility(View.GONE);

            // Selected rows get a translucent black overlay, recomputed on every bind from
            // selectedAddresses.
            if (selectedAddresses.contains(locations.get(position).getFormatted_address()))
                holder.container.setBackgroundColor(Color.parseColor("#5C000000"));
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.infoText.setText(locations.get(position).getFormatted_address());
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What the dialog does depends on editMode when its button is pressed, not on
                // which row's icon opened it.
                confirmDelete(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps toggle the selection in edit mode and go to the listener otherwise, with
                // the position this row was bound at.
                if (editMode)
                    toggleSelection(locations.get(position).getFormatted_address());
                else
                    listener.onItemClick(view, position, false);
            }
        });
    }

    public void confirmDelete(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // In edit mode the positive button deletes every selected address and ignores
                // position. Otherwise only the given row is removed.
                if (editMode)
                    deleteSelected();
                else
                    removeLocation(position);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Removes the location from the list and from storage at the same index, so storage is
     * expected to hold locations in the list's order.
     */
    private void removeLocation(int index) {
        locations.remove(index);
        Preference.removeDataBase(context, index);
        notifyItemRemoved(index);
        // Rebinds the rows from index onward so their click handlers capture the new, shifted
        // positions. For example, removing index 1 of 4 leaves 3 rows, and the two rows that moved
        // up to indexes 1 and 2 are rebound.
        notifyItemRangeChanged(index, locations.size());
        changeCallback.onDataChanged();

        // The first location drives the ongoing notification
        if (index == 0 && WeatherUtils.isOngoingNotificationEnabled(context)) {
            OngoingNotificationService.start(context);
        }
    }

    /**
     * Deletes each selected address from storage by its string and then clears the selection. The
     * adapter's locations list is left as is, and onDataChanged is the host's signal that storage
     * has changed.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeCallback.onDataChanged();
    }

    private void toggleSelection(String id) {
        if (selectedAddresses.contains(id))
            selectedAddresses.remove(id);
        else
            selectedAddresses.add(id);
        // Rebinds every row so that the highlights match the new selection.
        notifyDataSetChanged();
    }

    public List<String> getSelected() {
        // Returns the live list, not a copy, so changes made by the caller alter the selection
        // directly.
        return selectedAddresses;
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public void setSelected(List<String> selectedAddresses) {
        // Replaces the list reference without a rebind, and the highlights update on the next
        // bind. The given list must support add, remove and clear, because toggleSelection and
        // setEditMode modify it.
        this.selectedAddresses = selectedAddresses;
    }

    public void setEditMode(boolean editMode) {
        // Switching modes always starts with an empty selection and rebinds every row to show or
        // hide the delete icon.
        this.editMode = editMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.locations.size();
    }

    public interface OnLocationChangedListener {
        void onDataChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView infoText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View view) {
            super(view);
            infoText = view.findViewById(R.id.tvInfoLocation);
            deleteIcon = view.findViewById(R.id.ivDelete);
            container = view.findViewById(R.id.ll_my_location);
        }
    }

}
