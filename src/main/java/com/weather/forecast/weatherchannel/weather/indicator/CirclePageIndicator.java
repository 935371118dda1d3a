/*
 * Draws a row or column of page dots for a bound ViewPager, with a filled dot marking the current
 * page. setViewPager makes the indicator the pager's page-change listener. onPageScrolled and
 * onPageSelected turn pager positions into a dot index and a scroll offset. onDraw places the dots
 * three radii apart and slides the fill dot by that offset, or with snap on keeps it on lastPage.
 * With a LocationPagerAdapter, the dot count is the location count and pager positions are shifted
 * for the wrap-around copies. Page events are forwarded to the listener set with
 * setOnPageChangeListener, and the current page survives state saving.
 */
package com.weather.forecast.weatherchannel.weather.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import style.IndicatorStyleable;

import com.weather.forecast.weatherchannel.R;

import app.chart.LocationPagerAdapter;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Offset used on the previous scroll callback. It holds the fill dot still while the last page
     * settles.
     */
    private float lastOffset;
    /**
     * Fraction of the way from currentPage to the next dot. When snap is off, onDraw shifts the
     * fill dot by offset times three radii.
     */
    private float offset;
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * When true, the fill dot jumps to lastPage on selection instead of following the scroll.
     */
    private boolean snap;
    private ViewPager viewPager;
    /**
     * Last state from onPageScrollStateChanged. It starts at 0, which is SCROLL_STATE_IDLE.
     */
    private int scrollState;
    private boolean centered;
    private int currentPage;
    private int lastPage;
    private float radius;
    private final Paint pageColorPaint;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private int touchSlop;
    private float pendingOffset;
    private int activePointerId;
    private int orientation;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.pageColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pendingOffset = -1.0f;
        this.activePointerId = -1;
        // In the layout editor no resources are read, so the paints keep their defaults and
        // radius, centered and snap stay 0 or false.
        if (!this.isInEditMode()) {
            Resources res = this.getResources();
            int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
            int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
            int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
            int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
            float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
            float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
            boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
            boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
            // The indices below are those of R.styleable.CirclePageIndicator, which
            // IndicatorStyleable.CIRCLE_PAGE_INDICATOR is.
            TypedArray a = context.obtainStyledAttributes(attrs, IndicatorStyleable.CIRCLE_PAGE_INDICATOR, defStyle, 0);
            // Attributes missing from the XML and style fall back to the resource defaults read
            // above.
            this.centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
            this.orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
            this.pageColorPaint.setStyle(Paint.Style.FILL);
            this.pageColorPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
            this.strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
            this.radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
            this.snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
            Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
            if (background != null) {
                this.setBackgroundDrawable(background);
            }

            a.recycle();
            ViewConfiguration configuration = ViewConfiguration.get(context);
            this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }
    }

    private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int pageSize = MeasureSpec.getSize(measureSpec);
        // With no pager bound, the spec size is used as is, since there is no count to measure.
        if (mode != MeasureSpec.EXACTLY && this.viewPager != null) {
            int count = this.getRealCount();
            // Each dot takes 2r and each of the count - 1 gaps takes r, plus padding and 1 pixel.
            // For 3 dots with r = 4 and no padding, that is 24 + 8 + 1 = 33 pixels.
            result = (int)((float)(this.getPaddingLeft() + this.getPaddingRight()) + (float)(count * 2) * this.radius + (float)(count - 1) * this.radius + 1.0f);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, pageSize);
            }
        } else {
            result = pageSize;
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int pageSize = MeasureSpec.getSize(measureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // One dot diameter plus padding and 1 pixel; for example, r = 4 with no padding gives
            // 9.
            result = (int)((float)(this.getPaddingTop() + this.getPaddingBottom()) + this.radius * 2.0f + 1.0f);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, pageSize);
            }
        } else {
            result = pageSize;
        }

        return result;
    }

    private int getRealCount() {
        if (this.viewPager != null) {
            // Needs an adapter, which setViewPager checks at bind time. For a LocationPagerAdapter
            // the location count is returned instead of the adapter's count.
            int count = this.viewPager.getAdapter().getCount();
            if (this.viewPager.getAdapter() instanceof LocationPagerAdapter) {
                return ((LocationPagerAdapter) this.viewPager.getAdapter()).getLocationCount();
            }
            return count;
        }
        // An unbound indicator reports 0 dots, so onDraw draws nothing and onTouchEvent declines
        // touches.
        return 0;
    }

    // Pager positions 0 and count + 1 are wrap-around copies of the last and first page
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.currentPage = position;
        // Example with 3 locations: position 0 maps to dot 2, position 4 to dot 0, and position 2
        // to dot 1.
        this.currentPage = position == 0 ? this.getRealCount() - 1 : (position == this.getRealCount() + 1 ? 0 : position - 1);
        // On the last dot, the offset is only taken while settling. If it grows while settling it
        // is held at the previous value, which keeps the fill dot from moving further past the
        // last dot.
        if (this.currentPage != this.getRealCount() - 1) {
            this.offset = positionOffset;
        }

        if (this.currentPage == this.getRealCount() - 1 && this.scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            this.offset = positionOffset;
        }

        if (this.currentPage == this.getRealCount() - 1 && this.lastOffset < positionOffset && this.scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            this.offset = this.lastOffset;
        }

        this.invalidate();
        // Stores the offset actually used, not positionOffset, so a held value stays held on the
        // next callback.
        this.lastOffset = this.offset;
        if (this.pageListener != null) {
            this.pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    /**
     * Keeps the scroll state that onPageScrolled and onPageSelected read, then forwards it.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        this.scrollState = state;
        if (this.pageListener != null) {
            this.pageListener.onPageScrollStateChanged(state);
        }

    }

    @Override
    public void onPageSelected(int position) {
        // Updates only when snapping or idle. With 3 locations, position 4 gives currentPage 0.
        if (this.snap || this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.currentPage = position;
            if (this.viewPager.getAdapter() instanceof LocationPagerAdapter) {
                this.currentPage = ((LocationPagerAdapter) this.viewPager.getAdapter()).toRealPosition(position);
            }

            // lastPage keeps the real page too. It is what snap mode draws.
            this.lastPage = this.currentPage;
            this.invalidate();
        }

        if (this.pageListener != null) {
            this.pageListener.onPageSelected(position);
        }

    }

    public int getFillColor() {
        return this.fillPaint.getColor();
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int getPageColor() {
        return this.pageColorPaint.getColor();
    }

    public float getRadius() {
        return this.radius;
    }

    public int getStrokeColor() {
        return this.strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return this.strokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.viewPager != null) {
            int count = this.getRealCount();
            if (count != 0) {
                // A current page past the end, as after locations are removed, is pulled back by
                // setCurrentItem. That call moves the pager and redraws, and nothing is drawn in
                // this pass.
                if (this.currentPage >= count) {
                    this.setCurrentItem(count - 1);
                } else {
                    int longSize;
                    int longPaddingBefore;
                    int longPaddingAfter;
                    int shortPaddingBefore;
                    // long* is the axis the dots run along and short* the axis across it, so the
                    // same arithmetic serves both orientations.
                    if (this.orientation == LinearLayout.HORIZONTAL) {
                        longSize = this.getWidth();
                        longPaddingBefore = this.getPaddingLeft();
                        longPaddingAfter = this.getPaddingRight();
                        shortPaddingBefore = this.getPaddingTop();
                    } else {
                        longSize = this.getHeight();
                        longPaddingBefore = this.getPaddingTop();
                        longPaddingAfter = this.getPaddingBottom();
                        shortPaddingBefore = this.getPaddingLeft();
                    }

                    float threeRadius = this.radius * 3.0f;
                    float shortOffset = (float)shortPaddingBefore + this.radius;
                    float longOffset = (float)longPaddingBefore + this.radius;
                    if (this.centered) {
                        // Centers the count * 3r run in the padded space. For width 100, no
                        // padding, r = 4 and 3 dots: 4 + 50 - 18 = 36, giving dots at 36, 48 and
                        // 60.
                        longOffset += ((float)longSize - (float)longPaddingBefore - (float)longPaddingAfter) / 2.0f - (float)count * threeRadius / 2.0f;
                    }

                    float radius = this.radius;
                    // With a stroke, the page-color circle shrinks by half the stroke width, so
                    // the stroke drawn at the full radius sits around it.
                    if (this.strokePaint.getStrokeWidth() > 0.0f) {
                        radius -= this.strokePaint.getStrokeWidth() / 2.0f;
                    }

                    int i;
                    for(i = 0; i < count; ++i) {
                        float dX = longOffset + (float)i * threeRadius;
                        float dY = shortOffset;
                        if (this.orientation != LinearLayout.HORIZONTAL) {
                            dY = dX;
                            dX = shortOffset;
                        }

                        // Page dots with a fully transparent color are skipped.
                        if (this.pageColorPaint.getAlpha() > 0) {
                            canvas.drawCircle(dX, dY, radius, this.pageColorPaint);
                        }

                        // radius differs only when a positive stroke width was subtracted, so no
                        // stroke is drawn for width 0.
                        if (radius != this.radius) {
                            canvas.drawCircle(dX, dY, this.radius, this.strokePaint);
                        }
                    }

                    if (this.snap) {
                        i = this.lastPage;
                    } else {
                        i = this.currentPage;
                    }

                    // The fill dot is drawn at full radius over the page dots. Dot 1 with offset
                    // 0.5 and r = 4 lands 1.5 * 12 = 18 past longOffset.
                    float cx = (float)i * threeRadius;
                    if (!this.snap) {
                        cx += this.offset * threeRadius;
                    }

                    if (this.orientation == LinearLayout.HORIZONTAL) {
                        canvas.drawCircle(longOffset + cx, shortOffset, this.radius, this.fillPaint);
                    } else {
                        canvas.drawCircle(shortOffset, longOffset + cx, this.radius, this.fillPaint);
                    }

                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Vertical orientation swaps the roles: the dot-run length goes to the height and the dot
        // diameter to the width.
        if (this.orientation == LinearLayout.HORIZONTAL) {
            this.setMeasuredDimension(this.measureWidth(widthMeasureSpec), this.measureHeight(heightMeasureSpec));
        } else {
            this.setMeasuredDimension(this.measureHeight(widthMeasureSpec), this.measureWidth(heightMeasureSpec));
        }

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState. Only the page is restored, into
        // both currentPage and lastPage.
        CirclePageIndicator.SavedState savedState = (CirclePageIndicator.SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.lastPage = savedState.savedPage;
        this.currentPage = savedState.savedPage;
        this.requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CirclePageIndicator.SavedState savedState = new CirclePageIndicator.SavedState(superState);
        // Only currentPage is kept; offset and scroll state start fresh after a restore.
        savedState.savedPage = this.currentPage;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Otherwise touches are claimed while a bound pager has dots, so the view keeps receiving
        // the gesture. This method itself changes no page.
        if (super.onTouchEvent(ev)) {
            return true;
        } else {
            int count = this.getRealCount();
            return this.viewPager != null && count != 0;
        }
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        this.invalidate();
    }

    public void setCurrentItem(int item) {
        if (this.viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        } else {
            // A location pager with mirror pages shows dot item at pager position item + 1.
            boolean mirrored = this.viewPager.getAdapter() instanceof LocationPagerAdapter && this.getRealCount() > 1;
            // Example with 3 locations: item 0 selects pager position 1. With a single location,
            // or with another adapter, the item is used unchanged.
            this.viewPager.setCurrentItem(mirrored ? item + 1 : item);
            // Set at once rather than waiting for onPageSelected, which only updates while
            // snapping or idle.
            this.currentPage = item;
            this.requestLayout();
            this.invalidate();
        }
    }

    public void setFillColor(int fillColor) {
        this.fillPaint.setColor(fillColor);
        this.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setOrientation(int orientation) {
        // Layout is requested because measureWidth and measureHeight swap their roles with
        // orientation.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        } else {
            this.orientation = orientation;
            this.requestLayout();
        }
    }

    public void setPageColor(int pageColor) {
        this.pageColorPaint.setColor(pageColor);
        this.invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        this.invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        this.invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokePaint.setColor(strokeColor);
        this.invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.invalidate();
    }

    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing. A different pager first detaches this
        // indicator from the old one.
        if (this.viewPager != view) {
            if (this.viewPager != null) {
                this.viewPager.setOnPageChangeListener(null);
            }

            // A pager without an adapter is rejected because getRealCount reads the adapter on
            // every draw and scroll.
            if (view.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            } else {
                this.viewPager = view;
                // setOnPageChangeListener replaces any listener already on the pager. Other code
                // should listen through this indicator's setOnPageChangeListener, which receives
                // every event forwarded.
                this.viewPager.setOnPageChangeListener(this);
                this.invalidate();
            }
        }
    }

    /**
     * Saves the current page on top of the view's own state. The Parcel constructor reads fields
     * in the same order writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        int savedPage;
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.savedPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedPage);
        }
    }
}
