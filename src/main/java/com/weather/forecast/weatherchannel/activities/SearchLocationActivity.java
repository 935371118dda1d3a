/*
 * Lets the user type a place name and pick a result to add to the saved address list. Typing
 * passes through a debounced subject into a local lookup. If that lookup finds nothing, or the
 * user presses the keyboard search key or the recent-address label, a geocode request is sent. Its
 * response is parsed, saved locally, and the local lookup is run again to fill the list. The
 * fields searchText, searchTextServer and isSearchingOnServer tie these async callbacks to the
 * current input so stale answers are dropped, and a 10-second handler timeout falls back to local
 * search if the server path stalls.
 */
package com.weather.forecast.weatherchannel.activities;

import app.listener.ItemClickListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.database.ApplicationModules;
import com.weather.forecast.weatherchannel.database.Preference;
import com.weather.forecast.weatherchannel.models.Location.Address;
import com.weather.forecast.weatherchannel.models.Location.ResultSearch;
import com.weather.forecast.weatherchannel.models.search.SearchAddress;
import com.weather.forecast.weatherchannel.models.search.SearchAddressEntity;

import app.chart.SearchLocationAdapter;

import app.presenter.WeatherUrls;
import app.presenter.RequestType;
import app.presenter.HttpRequester2;

import app.core.WeatherUtils;

import base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {
    private LinearLayout bannerLayout;
    private ImageView iv_dark_background;

    private View viewSearch, progressBar;
    private TextView tvRecentAddress;
    private EditText edSearch;
    private ImageView ivClose;
    private ListView lvSearchLocation;
    private SearchLocationAdapter searchLocationAdapter;
    /**
     * Backs the adapter, and onItemClick reads it by list position, so it must always hold exactly
     * what the list shows.
     */
    private ArrayList<Address> searchListResult = new ArrayList<>();

    private PublishSubject<String> searchSubject;
    /**
     * Latest trimmed input, set on every text change; local-search callbacks whose query differs
     * from it are discarded.
     */
    private String searchText = "";
    /**
     * Text last sent to the server, or empty; while it equals the input, searchLocally does
     * nothing, so the debounced lookup cannot replace the pending server search.
     */
    private String searchTextServer = "";
    private boolean isKeyboardShowing = false;
    /**
     * True from sending a server request until the saved result or the timeout consumes it;
     * whichever comes first resets it, so only one of them acts.
     */
    private boolean isSearchingOnServer = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-checks the keyboard flag when it runs, because the keyboard may reopen during the 250 ms
     * delay.
     */
    private final Runnable showBannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isKeyboardShowing && bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private void searchLocally(String value) {
        if (searchTextServer.equals(value)) {
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, value, (searchText, result) -> onLocalSearchDone(value, searchText, result));
    }

    /**
     * Fires 10 s after a server search. searchTextServer is cleared only after searchLocally is
     * called, so that call returns early when the input still equals the text sent to the server.
     */
    Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            if (isSearchingOnServer) {
                isSearchingOnServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                searchLocally(edSearch.getText().toString().trim());
                searchTextServer = "";
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the framework from restoring saved view state, so the screen always
        // starts empty.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        init();

        // Focus and the keyboard are requested a little after creation rather than immediately.
        handler.postDelayed(() -> focusSearchInput(), 250);
    }

    private void init() {
        viewSearch = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        ivClose = findViewById(R.id.iv_close);
        tvRecentAddress = findViewById(R.id.tv_recent_address_searched);
        edSearch = findViewById(R.id.et_search_location);
        lvSearchLocation = findViewById(R.id.lv_search_location);
        bannerLayout = findViewById(R.id.ll_banner_bottom);
        iv_dark_background = findViewById(R.id.iv_dark_background);
        tvRecentAddress.setVisibility(View.GONE);

        initSearchSubject();
        registerKeyboardListener();
        // With text, the button clears it. With empty text, it first hides an open keyboard and
        // only leaves the screen on a second press.
        ivClose.setOnClickListener(v -> {
            if (edSearch.getText().toString().isEmpty()) {
                if (isKeyboardShowing) {
                    UtilsLib.hideKeyboard(getContext(), edSearch);
                } else {
                    onBackPressed();
                }
            } else {
                edSearch.setText("");
            }

        });
        // The label appears only after a non-empty local result and lets the user ask the server
        // for more.
        tvRecentAddress.setOnClickListener(v -> {
            tvRecentAddress.setVisibility(View.GONE);
            UtilsLib.hideKeyboard(getContext(), edSearch);
            searchOnServer(edSearch.getText().toString().trim());
        });
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty input clears the list at once, skipping the debounce; any other input is
                // pushed through the subject.
                searchText = edSearch.getText().toString().trim();
                if (edSearch.getText().toString().isEmpty()) {
                    tvRecentAddress.setVisibility(View.GONE);
                    searchListResult.clear();
                    updateAdapter();
                } else {
                    searchSubject.onNext(searchText);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        // The search key skips local lookup and queries the server directly; returning true marks
        // the action as handled.
        edSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                tvRecentAddress.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), edSearch);
                searchOnServer(edSearch.getText().toString().trim());
                return true;
            }
            return false;
        });
        updateDarkBackground();
    }

    @Override
    public synchronized void goBack() {
        onBack();
    }

    private void onBack() {
        finish();
    }

    @Override
    protected ViewGroup getBannerContainer() {
        return bannerLayout;
    }

    /**
     * Only the last value after 400 ms without new input passes through; typing "par" and then
     * "paris" within that window gives one lookup for "paris". Results are delivered on the main
     * thread because they touch views.
     */
    @SuppressLint("CheckResult")
    private void initSearchSubject() {
        searchSubject = PublishSubject.create();
        searchSubject
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String it) {
                        if (it != null && !it.isEmpty()) {
                            searchLocally(it);
                        }
                    }
                });
    }

    private void registerKeyboardListener() {
        KeyboardUtils.registerSoftInputChangedListener(this, this::onSoftInputChanged);
    }

    /**
     * A keyboard height above 100 counts as open. Any pending banner show is removed first, so a
     * quick close-then-open leaves the banner hidden.
     */
    private void onSoftInputChanged(int height) {
        handler.removeCallbacks(showBannerRunnable);

        if (height > 100) {
            isKeyboardShowing = true;
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            isKeyboardShowing = false;
            handler.postDelayed(showBannerRunnable, 250);
        }
    }

    private void focusSearchInput() {
        if (edSearch != null) {
            edSearch.requestFocus();
            UtilsLib.showKeyboard(this, edSearch);
        }
    }


    /**
     * Called after server results were saved and looked up again. The list is replaced only if the
     * input still equals the searched text, and an empty result shows a no-result toast.
     */
    private void onLocalSearchResult(String currentText, List<Address> filtered) {
        progressBar.setVisibility(View.GONE);
        tvRecentAddress.setVisibility(View.GONE);
        // Clearing this lets later typing of the same text search locally again.
        searchTextServer = "";

        String searchTextValue = edSearch.getText().toString().trim();
        if (searchTextValue.equals(currentText)) {
            try {
                searchListResult.clear();
                searchListResult.addAll(filtered);
                updateAdapter();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (searchListResult.isEmpty()) {
                UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
            }
        }
    }

    /**
     * currentText is the value handed to searchLocally, and searchText is the query reported back.
     * The result is dropped if the input changed since then.
     */
    private void onLocalSearchDone(String currentText, String searchText, List<Address> filtered) {
        if (!this.searchText.equals(searchText)) {
            return;
        }

        try {
            searchListResult.clear();

            // lưu tối đa 50 results
            if (filtered.size() >= 50) {
                // subList is only a view of filtered, so it is copied into its own list. For
                // example, 73 matches keep the first 50.
                List<Address> subList = filtered.subList(0, 50);
                searchListResult.addAll(new ArrayList<>(subList));
            } else {
                searchListResult.addAll(filtered);
            }
            updateAdapter();

            // Nothing found locally falls through to a server search; otherwise the label offering
            // a server search is shown.
            if (searchListResult.isEmpty()) {
                tvRecentAddress.setVisibility(View.GONE);
                searchOnServer(currentText);
            } else {
                tvRecentAddress.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Acts only if the saved query is still the current input and no timeout has already consumed
     * the pending search. It then re-runs the local lookup, so the newly stored results reach the
     * list through onLocalSearchResult.
     */
    private void onAddressSaved(String value, Object result) throws Exception {
        if (!value.equals(searchText)) return;
        if (isSearchingOnServer) {
            isSearchingOnServer = false;
            ApplicationModules.getInstants().searchLocal(this, value, (text, filtered) -> onLocalSearchResult(text, filtered));
        }
    }

    /**
     * Parses to a JsonObject first and then maps it to ResultSearch. Any parse failure returns
     * null, which onResult skips.
     */
    private ResultSearch parseResultSearch(String response) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(json, new TypeToken<ResultSearch>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("CheckResult")
    private void saveSearchResults(String searchText, ResultSearch resultSearch) {
        // Nothing is stored for an empty query or a response without a results list.
        if (searchText == null || searchText.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }

        SearchAddress searchAddress = new SearchAddress();
        // The stored key is the normalized query, and later local lookups match against it.
        searchAddress.key = WeatherUtils.normalizeSearchText(searchText);

        List<SearchAddressEntity> entityList = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // Each item has its own try, so a result missing geometry is skipped and the rest are
            // still saved.
            try {
                Address item = resultSearch.getResults().get(i);

                SearchAddressEntity entity = new SearchAddressEntity();
                entity.address_name = item.getFormatted_address();
                entity.country_name = "";
                entity.latitude = item.getGeometry().getLocation().getLat();
                entity.longitude = item.getGeometry().getLocation().getLng();
                entityList.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        searchAddress.results = entityList;
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onAddressSaved(searchText, response));
    }


    /**
     * When offline, only a toast is shown and no search state changes. When online, the state is
     * set before the request so that the result and timeout callbacks can check it.
     */
    private void searchOnServer(String text) {
        if (WeatherUtils.isNetworkConnected(this)) {
            searchTextServer = text;
            progressBar.setVisibility(View.VISIBLE);
            isSearchingOnServer = true;
            DebugLog.loge("searchOnServer");
            // The query text goes with the request, and onResult uses its query argument as the
            // key for saving.
            new HttpRequester2().sendGetWithTag(WeatherUrls.buildGeocodeAddressUrl(getContext(), text),
                    "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, text);

            // Restarts the 10 s deadline for this request.
            startSearchTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending banner, focus and timeout runnables so none of them touch views
        // after destroy.
        handler.removeCallbacksAndMessages(null);
        try {
            KeyboardUtils.unregisterSoftInputChangedListener(getWindow());
        } catch (Exception ignored) {
        }
    }

    /**
     * Only location responses are handled here; a response that fails to parse is ignored.
     */
    @Override
    public void onResult(RequestType requestType, String response, String query) {
        super.onResult(requestType, response, query);
        DebugLog.logd("searchText: " + query);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch searchResults = parseResultSearch(response);
            if (searchResults != null) {
                saveSearchResults(query, searchResults);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean flag) {
        // The picked address is compared case-insensitively with each saved formatted address. The
        // non-short-circuit & still calls equalsIgnoreCase with a null saved address, which simply
        // gives false.
        if (view.getId() == R.id.ll_item_search) {

            boolean isAdd = true;
            if (Preference.getAddressList(this) != null) {
                for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
                    Address address = Preference.getAddressList(this).get(i);
                    boolean hasFormattedAddress = address.getFormatted_address() != null;
                    if (searchListResult.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address()) & hasFormattedAddress) {
                        isAdd = false;
                        break;
                    }
                }
            }
            // A new address is saved and returned with RESULT_OK. A duplicate just closes the
            // screen without setting a result.
            if (isAdd) {
                Preference.saveAddress(this, searchListResult.get(position));
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", searchListResult.get(position));
            }
            finish();



        }
    }

    /**
     * A new adapter is built on every update over the same shared list, and the list view is made
     * visible.
     */
    public void updateAdapter() {
        searchLocationAdapter = new SearchLocationAdapter(this, searchListResult, this);
        lvSearchLocation.setAdapter(searchLocationAdapter);
        searchLocationAdapter.notifyDataSetChanged();
        lvSearchLocation.setVisibility(View.VISIBLE);
    }
    /**
     * The overlay follows a stored flag that defaults to off.
     */
    public void updateDarkBackground(){
        boolean enable_night_mode = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!enable_night_mode){
            iv_dark_background.setVisibility(View.GONE);
        }else {
            iv_dark_background.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing first means only the latest server search has a pending deadline.
     */
    public void startSearchTimeout(){
        handler.removeCallbacks(searchTimeout);
        handler.postDelayed(searchTimeout, 10000);
    }

}
