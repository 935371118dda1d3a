/*
 * Shows a two-column grid of home-screen widget previews and switches to a how-to-add guide
 * fragment on request. onCreate builds a fixed list of sixteen entries, eight standard and eight
 * transparent, in sizes from 4x1 to 5x4. It hands that same list to AppWidgetPreviewAdapter and
 * applies the stored dark-background flag. Tapping a card or the guide menu item pushes the guide,
 * retitles the toolbar and hides the guide menu item, and back navigation with a fragment showing
 * restores both. The settings menu item opens AppWidgetSettingActivity.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.utility.SharedPreference;
import com.weather.forecast.weatherchannel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import gb.WidgetItem;

import base.BaseActivity;

import app.core.FragmentUtils2;
import app.core.LanguageUtils;
import app.core.WeatherUtils;

public class AppWidgetsGuideActivity extends BaseActivity
    implements AppWidgetPreviewAdapter.OnGuideRequestListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    /**
     * Set to this activity in onCreate. It is used for the adapter, the layout manager, the
     * preference lookup and the settings intent.
     */
    private Context context;
    /**
     * Shared with the adapter by reference, so refilling it changes what the grid draws. It must
     * exist before loadWidgetItems clears it.
     */
    private List<WidgetItem> widgetItems;
    private AppWidgetPreviewAdapter adapter;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    private Menu menu;

    @Override
    protected ViewGroup getBannerContainer() {
        return frAdsContainer;
    }

    private void loadWidgetItems() {
        // Clearing first means a repeated call refills the list instead of appending a second set.
        widgetItems.clear();
        final String appName = getString(R.string.lbl_widget);
        final String transName = getString(R.string.lbl_transparent_widget);
        // Each entry pairs a preview drawable and a label with a background from WeatherUtils. The
        // label is the localized name plus its grid size, such as the widget label followed by "
        // [4x1]".
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_4x1, appName + " [4x1]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_4x2, appName + " [4x2]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_4x3, appName + " [4x3]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_4x4, appName + " [4x4]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_5x1, appName + " [5x1]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_5x2, appName + " [5x2]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_5x3, appName + " [5x3]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.widget_preview_5x4, appName + " [5x4]", WeatherUtils.getPreviewBackground()));

        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_4x1, transName + " [4x1]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_4x2, transName + " [4x2]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_4x3, transName + " [4x3]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_4x4, transName + " [4x4]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_5x1, transName + " [5x1]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_5x2, transName + " [5x2]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_5x3, transName + " [5x3]", WeatherUtils.getPreviewBackground()));
        widgetItems.add(new WidgetItem(R.drawable.preview_transparent_widget_5x4, transName + " [5x4]", WeatherUtils.getPreviewBackground()));
    }

    public void setupRecyclerView() {
        adapter = new AppWidgetPreviewAdapter(context, widgetItems, this);
        // Two columns, so the sixteen entries fill eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(adapter);
    }

    public void applyDarkBackground() {
        boolean darkBg = SharedPreference.getBoolean(
                context, "KEY_DARK_BACKGROUND_ENABLE", Boolean.FALSE);
        if (!darkBg) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public synchronized void showWidgetGuide() {
        // Runs before showFragment, so the guide is added on top of an emptied back stack rather
        // than over an earlier guide.
        FragmentUtils2.popAllBackStack(
                getSupportFragmentManager());
        FragmentUtils2.showFragment(
                AppWidgetsGuideFragment.newInstance(),
                true,
                "AppWidgetsGuideFragment",
                getSupportFragmentManager(),
                R.id.fragment_container);

        Objects.requireNonNull(getSupportActionBar())
                .setTitle(R.string.lbl_how_to_add_widget);

        // If a card is tapped before the menu exists, the check skips this. The guide item then
        // stays visible as inflated.
        if (menu != null) {
            menu.findItem(R.id.action_widget_guide)
                    .setVisible(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context returned by
        // LanguageUtils.applySavedLanguage.
        super.attachBaseContext(
                LanguageUtils.applySavedLanguage(newBase));
    }

    @Override
    public void onGuideRequested() {
        showWidgetGuide();
    }

    @Override
    public void onBackPressed() {
        // A non-empty back stack means the guide is showing. The menu item and the grid title are
        // restored before super pops it.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            if (menu != null) {
                menu.findItem(R.id.action_widget_guide)
                        .setVisible(true);
            }
            Objects.requireNonNull(getSupportActionBar())
                    .setTitle(R.string.lbl_app_widgets);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        // The context, the list and the bound views must all be ready before the three setup calls
        // below, which use them.
        context = this;
        widgetItems = new ArrayList<>();
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar())
                .setDisplayHomeAsUpEnabled(true);

        loadWidgetItems();
        setupRecyclerView();
        applyDarkBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.widget_guide_menu, menu);
        // Stored so showWidgetGuide and onBackPressed can toggle the guide item later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_widget_guide) {
            showWidgetGuide();
            return true;
        }

        if (id == R.id.action_widget_settings) {
            // Settings open as a separate activity, not as a fragment on this screen's back stack.
            startActivity(new Intent(
                    context, AppWidgetSettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing up through onBackPressed also restores the title and menu item when the guide is
        // closed this way.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
