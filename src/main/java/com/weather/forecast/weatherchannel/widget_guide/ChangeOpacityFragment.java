/*
 * Lets the user pick a widget opacity on a seek bar while a preview image shows it live, and saves
 * it on apply. The stored opacity is a float read from WidgetSettings and shown on the bar as
 * progress times 100; moving the bar only changes the preview's alpha. onApply writes the progress
 * divided by 100 back, calls WeatherUtils.updateAllWidgets and shows a toast. A dark background
 * image is shown or hidden from a shared preference flag.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.forecast.weatherchannel.R;

import app.core.WeatherUtils;
import app.widget.WidgetSettings;

public class ChangeOpacityFragment extends Fragment {
    @BindView(R.id.iv_background)
    ImageView ivBackground;

    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;

    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;

    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    Unbinder unbinder;
    private Context context;

    public static ChangeOpacityFragment newInstance() {
        Bundle args = new Bundle();
        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, view);
        // A stored opacity of 0.5 becomes progress 50, and the preview starts at the same alpha so
        // it matches the bar before any drag.
        seekBarOpacity.setProgress((int)(WidgetSettings.getOpacity(context)*100));
        ivBackgroundPreview.setAlpha(WidgetSettings.getOpacity(context));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Hides the dark image unless the flag is set, and defaults to hidden when the key was never
     * saved.
     */
    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false))
            ivDarkBackground.setVisibility(View.GONE);
        else
            ivDarkBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 40 gives alpha 0.4; nothing is saved until apply.
                ivBackgroundPreview.setAlpha(seekBarOpacity.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateDarkBackground();
    }

    @OnClick(R.id.btn_apply)
    void onApply(){
        // Progress 75 is stored as 0.75, the same scale onCreateView reads back.
        WidgetSettings.setOpacity(context, seekBarOpacity.getProgress() / 100f);
        WeatherUtils.updateAllWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
    }

    // Intentionally empty: swallows clicks on the container.
    @OnClick(R.id.rl_container)
    void fakeClick(){

    }
}
