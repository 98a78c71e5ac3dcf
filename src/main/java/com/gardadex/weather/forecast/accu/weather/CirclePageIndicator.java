package com.gardadex.weather.forecast.accu.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The dots under the home pager: one per page, in a centred row, the current page's filled white
 * and the others faint. It follows the pager it is given (page changes and adapter changes) and
 * passes the pager's page events on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;

    /**
     * Redraws the dots when the pager's page count changes.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A new page count changes the measured width, so a layout is requested, not only a
            // redraw.
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Four density-independent pixels: at density 2.0 the radius is 8 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
        // Alpha 100 of 255, roughly 39 % opaque white.
        pagePaint.setColor(Color.argb(100, 255, 255, 255));
    }

    /**
     * Follows a pager: one dot per page of its adapter, the current item marked.
     *
     * @param pager the pager, with its adapter set
     */
    public void setViewPager(ViewPager pager) {
        // Detach from the previous pager and adapter first, so calling this again, or with null,
        // leaves no stale listener or observer and no duplicate events.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
            observedAdapter = null;
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            // Only the adapter present at this call is observed; getPageCount reads the pager's
            // adapter afresh every time.
            observedAdapter = pager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(adapterObserver);
            }
            // No onPageSelected comes for the page already shown, so the current item is read
            // here.
            currentPage = pager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Sets the dots' radius in pixels.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the listener the pager's page events are passed on to.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    /**
     * The space between two dot centres.
     */
    private float getDotSpacing() {
        // Centres four radii apart leave a gap of two radii, one dot's width, between neighbouring
        // dots.
        return radius * 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // From the first dot's left edge to the last dot's right: 3 pages at radius 8 give 2 × 32
        // + 16 = 80 px plus padding; no pages give padding only.
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (count - 1) * getDotSpacing() + 2 * radius : 0));
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = (count - 1) * getDotSpacing();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // startX is the first dot's centre, placing the row's centre at the middle of the space
        // inside the padding.
        float startX = getPaddingLeft() + contentWidth / 2f - rowWidth / 2f;
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float cy = getPaddingTop() + contentHeight / 2f;
        // Clamped so a page index left from a larger adapter still marks the last dot.
        int current = Math.min(currentPage, count - 1);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * getDotSpacing(), cy, radius, i == current ? currentPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
