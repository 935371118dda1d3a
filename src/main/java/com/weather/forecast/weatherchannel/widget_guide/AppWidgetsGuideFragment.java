/*
 * Shows the widget guide as a swipeable pager of four steps, each with a description string and a
 * drawable. When the view is created, the steps are built and handed to WidgetGuideAdapter with
 * the child fragment manager, and the pager is linked to the dot indicator. The next button's
 * label and icon follow the selected page through updateNextButton. A click on the button either
 * moves one page forward or, on the final page, backs out of the screen.
 */
package com.weather.forecast.weatherchannel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.weather.forecast.weatherchannel.R;
import com.weather.forecast.weatherchannel.weather.indicator.CirclePageIndicatorLockScreen;

import guide.WidgetGuideAdapter;
import guide.WidgetGuideStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the user through four guide pages. The button on the last page closes the screen through
 * getActivity().onBackPressed().
 */
public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;

    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;

    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;

    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    private Unbinder unbinder;

    private Context context;
    /**
     * Filled in onViewCreated and shared with the adapter; its size decides which index counts as
     * the last page.
     */
    private List<WidgetGuideStep> guideSteps = new ArrayList<>();
    private WidgetGuideAdapter adapter;

    private void populateGuideSteps() {
        // Clearing first keeps the list at four entries when the view is recreated and
        // onViewCreated runs again; without it a second pass would leave eight.
        guideSteps.clear();
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With four steps the last index is 3: pos 3 shows the confirm text with a check icon, while
     * pos 0 to 2 show next with an arrow.
     */
    private void updateNextButton(int pos){
        if(pos == guideSteps.size() - 1){
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        }else{
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views, because the fragment instance can outlive its view.
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        populateGuideSteps();
        adapter = new WidgetGuideAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);

        // The listener fires only on later selection changes, so the button is set by hand for the
        // first page.
        updateNextButton(0);

        // Only onPageSelected(i) does anything here: it keeps the button in step with index i.
        // The other two do nothing.
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                updateNextButton(i);
            }
        });
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide(){
        // From page 1 this moves to page 2; from page 3, the last of four, it calls the activity's
        // onBackPressed instead.
        if(pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1){
            getActivity().onBackPressed();
        }else{
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    // Intentionally empty: swallows clicks on the container.
    @OnClick(R.id.rl_container)
    void fakeClick(){

    }
}
