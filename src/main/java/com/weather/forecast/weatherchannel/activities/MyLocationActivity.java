/*
 * Screen that lists saved addresses, toggles use of the current location, deletes addresses in an
 * edit mode and adds new ones through SearchLocationActivity. After changes it reloads the list
 * from Preference storage and often rebuilds the adapter around the new list. addressListChanged
 * records any change so the result intent can tell the caller to refresh. currentAddress remembers
 * the top saved address and is used to decide when the ongoing notification must restart. Leaving
 * the screen needs at least one saved address or current location turned on.
 */
package com.weather.forecast.weatherchannel.activities;

import app.listener.ItemClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.LocationAdapter;
import app.core.NotificationScheduler;
import app.core.WeatherUtils;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.database.PreferenceHelper;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.service.OngoingNotificationService;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements ItemClickListener, LocationAdapter.OnLocationChangedListener {

    Toolbar toolbar;

    private LinearLayout bannerEditLayout;
    private RecyclerView locationList;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editLocationIcon;
    private ImageView deleteLocationIcon;
    private ImageView darkBackgroundView;
    /**
     * Replaced in init by the stored list or a fresh empty one.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private LocationAdapter adapter;
    /**
     * Set to the first saved address on load, cleared when the list becomes empty and set again
     * after an add when it was null.
     */
    private Address currentAddress;

    /**
     * True while the delete icon is shown and the adapter lets rows be selected for deletion.
     */
    private boolean editMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by the toggle, deletions and adds. Its extra in the result tells the caller the list
     * changed.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        init();
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return bannerEditLayout;
    }

    private void init() {
        // A null or empty stored list both give a new empty list, so later size checks on
        // addressList need no null check.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            addressList = new ArrayList<>();
        } else {
            addressList = Preference.getAddressList(this);
        }

        if (addressList.size() > 0) {
            currentAddress = addressList.get(0);
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerEditLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationIcon = findViewById(R.id.iv_edit_location);
        deleteLocationIcon = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);
        darkBackgroundView = findViewById(R.id.iv_dark_background);

        // The activity is passed twice, once as the row-click listener and once as the data-change
        // listener.
        adapter = new LocationAdapter(this, addressList, editMode, this, this);
        LinearLayoutManager locationListLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(locationListLayout);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        deleteLocationIcon.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The same KEY_CURRENT_LOCATION preference is read again in onBack to decide whether
        // leaving is allowed.
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        currentLocationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onCurrentLocationToggled(buttonView, isChecked));

        toolbar.setNavigationOnClickListener(view -> onBack());

        editLocationIcon.setOnClickListener(view -> enterDeleteMode());

        // If no rows are selected, this tap leaves edit mode and shows the edit icon again.
        // Otherwise it asks the adapter to confirm deleting the selection.
        deleteLocationIcon.setOnClickListener(view -> {
            if (adapter != null) {
                if (adapter.isSelectionEmpty()) {
                    editMode = false;
                    deleteLocationIcon.setVisibility(View.GONE);
                    editLocationIcon.setVisibility(View.VISIBLE);
                    adapter.setEditMode(editMode);
                } else {
                    adapter.confirmDelete(0);
                }
            }
        });

        addLocationLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), SearchLocationActivity.class);
            // Request code 115 is matched in onActivityResult to reload the list after a search.
            startActivityForResult(intent, 115);
        });

        // The edit icon is shown only when storage holds at least one address.
        if (Preference.getAddressList(this).size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
        } else {
            editLocationIcon.setVisibility(View.VISIBLE);
        }

        updateDarkBackground();
    }

    /**
     * Flipping the toggle counts as a list change. It saves the preference, notifies listeners
     * that the location changed and restarts the ongoing notification if that is enabled.
     */
    private void onCurrentLocationToggled(CompoundButton buttonView, boolean isChecked) {
        this.addressListChanged = true;
        if (isChecked) {
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
            currentLocationEnabled = true;
        } else {
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
            currentLocationEnabled = false;
        }
        WeatherUtils.notifyLocationChanged(this.getContext());
        if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
            OngoingNotificationService.start(getContext());
        }
    }

    private void enterDeleteMode() {
        // This guard makes taps while already in edit mode do nothing, so the toast shows only
        // once.
        if (!editMode) {
            editMode = true;
            deleteLocationIcon.setVisibility(View.VISIBLE);
            editLocationIcon.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));

            // init has already created the adapter, so normally only setEditMode runs.
            if (adapter == null) {
                adapter = new LocationAdapter(this, addressList, editMode, this, this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setEditMode(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void goBack() {
        onBack();
    }

    private void onBack() {
        // Reads from storage, not from fields, so changes made elsewhere still count.
        boolean currentLocationOn = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        // Leaving is allowed with one or more saved addresses or with current location on. For
        // example, an empty list with the toggle off keeps the screen open and shows the toast.
        if ((Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() != 0)
                || currentLocationOn) {

            Intent intent = new Intent();
            // The extra is added after setResult on the same Intent object that is returned when
            // finish runs.
            setResult(RESULT_OK, intent);
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        } else {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    public void updateDarkBackground() {
        // The dark overlay appears only when KEY_DARK_BACKGROUND_ENABLE is true. It defaults to
        // false.
        boolean isDarkBackgroundEnable = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isDarkBackgroundEnable) {
            darkBackgroundView.setVisibility(View.GONE);
        } else {
            darkBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean flag) {
        // Only a tap on a row's ll_my_location view returns a result. The result carries that
        // row's formatted address.
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            intent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onDataChanged() {
        if (editMode) {
            addressList = Preference.getAddressList(this);
            adapter = new LocationAdapter(this, addressList, editMode, this, this);
            locationList.setAdapter(adapter);
        }
        addressListChanged = true;
        // With no addresses left, both icons hide and currentAddress is cleared. The ongoing
        // notification restarts only if current location is off.
        if (addressList.size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.GONE);
            currentAddress = null;
            if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && !currentLocationToggle.isChecked()) {
                NotificationScheduler.startOngoingNotificationIfEnabled(this);
            }
        } else {
            if (editMode) {
                deleteLocationIcon.setVisibility(View.VISIBLE);
            } else {
                editLocationIcon.setVisibility(View.VISIBLE);
            }
            // The notification restarts only when the top address differs from currentAddress. For
            // example, deleting top entry "A" so that "B" moves up triggers a restart, while
            // deleting a lower entry does not.
            if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && !WeatherUtils.isCurrentLocationEnabled(getContext())) {
                if (currentAddress != null) {
                    if (!currentAddress.getFormatted_address().equals(addressList.get(0).getFormatted_address())) {
                        NotificationScheduler.startOngoingNotificationIfEnabled(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 115:
                    addressListChanged = true;
                    // The search screen has saved to storage, so the list is reloaded from there.
                    if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                        addressList = Preference.getAddressList(this);
                    } else {
                        addressList = new ArrayList<>();
                    }
                    // The selection is carried over to the rebuilt adapter, so rows picked in edit
                    // mode stay selected after an add.
                    List<String> selectedAddress = new ArrayList<>();
                    if (adapter != null) {
                        selectedAddress = adapter.getSelected();
                    }
                    adapter = new LocationAdapter(this, addressList, editMode, this, this);
                    adapter.setSelected(selectedAddress);
                    locationList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                        editLocationIcon.setVisibility(View.GONE);
                        deleteLocationIcon.setVisibility(View.GONE);
                    } else {
                        if (editMode) {
                            deleteLocationIcon.setVisibility(View.VISIBLE);
                        } else {
                            editLocationIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs only when no top address was remembered, for example when the list was
                    // empty before this add. It then adopts the new first address and starts the
                    // notification service, provided current location is off.
                    if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && (currentAddress == null) && !WeatherUtils.isCurrentLocationEnabled(getContext())) {
                        if (addressList.size() > 0) {
                            currentAddress = addressList.get(0);
                        }
                        OngoingNotificationService.start(getContext());
                    }
                    break;
            }
        }
    }
}
