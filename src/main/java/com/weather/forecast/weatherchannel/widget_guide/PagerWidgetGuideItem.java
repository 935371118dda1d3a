/*
 * Shows one guide step. The step arrives as a Parcelable in the fragment's arguments and is read
 * back in onCreate. Once the view exists, the step's description fills the text view and its icon
 * resource is loaded into the image view through WeatherUtils.loadImage.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.weather.forecast.weatherchannel.R;

import guide.WidgetGuideStep;

import app.core.WeatherUtils;

public class PagerWidgetGuideItem extends Fragment {
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    Unbinder unbinder;

    private WidgetGuideStep guide;

    /**
     * Passing the step through arguments rather than a field lets it survive the fragment being
     * recreated by the system.
     */
    public static PagerWidgetGuideItem newInstance(WidgetGuideStep guide) {
        Bundle args = new Bundle();
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        // This key must match the one read in onCreate.
        args.putParcelable("widgetGuide", guide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the two bound views when the view is destroyed.
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // guide is set in onCreate, which runs before this method, so the step is available here.
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guide.description);
        WeatherUtils.loadImage(getContext(), guide.iconRes, ivStepOfGuide, false);
    }
}
