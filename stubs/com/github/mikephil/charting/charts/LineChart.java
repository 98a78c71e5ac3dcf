/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart view. It keeps its data and draws, for each data set, the fill under the
 * line (drawable or colour), the line, the point dots when enabled and each point's value label
 * (through the set's {@link IValueFormatter}). Axes, description and legend are kept as
 * settings but not drawn; the left axis's bounds, when set, fix the vertical scale. The chart
 * takes no touches, so the gesture settings are accepted and have nothing to act on.
 */
public class LineChart extends View {

    /**
     * Room kept around the plot for the line's width and the labels' half width, in dp.
     */
    private static final float PLOT_INSET_DP = 15f;
    private static final float CIRCLE_RADIUS_DP = 3f;
    private static final float LABEL_GAP_DP = 5f;
    /**
     * Alpha of a plain fill colour, so the fill stays lighter than the line.
     */
    private static final int FILL_ALPHA = 96;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartData<ILineDataSet> data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The data last set, or null; it is a LineData when the caller set one.
     */
    public ChartData<ILineDataSet> getData() {
        return data;
    }

    public void setData(ChartData<ILineDataSet> data) {
        this.data = data;
        invalidate();
    }

    /**
     * Call after the data changed (and its notifyDataChanged ran); the next draw uses it.
     */
    public void notifyDataSetChanged() {
        // Only redraws here; MPAndroidChart also recomputes its axes and offsets.
        invalidate();
    }

    /**
     * These gesture setters are empty here; MPAndroidChart applies them to touch handling.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    /**
     * The stand-in never draws a grid background.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null data draws nothing here; MPAndroidChart shows its no-data text.
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float inset = PLOT_INSET_DP * density;
        float left = getPaddingLeft() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        // The top keeps room for the highest point's value label.
        float labelRoom = 0f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            labelRoom = Math.max(labelRoom, (set.getValueTextSize() + LABEL_GAP_DP + CIRCLE_RADIUS_DP) * density);
        }
        float top = getPaddingTop() + Math.max(inset, labelRoom);
        float bottom = getHeight() - getPaddingBottom() - inset;
        if (right <= left || bottom <= top) {
            return;
        }

        float xMin = data.getXMin();
        float xRange = data.getXMax() - xMin;
        float yMin = axisLeft.getAxisMinimum(data.getYMin());
        float yRange = axisLeft.getAxisMaximum(data.getYMax()) - yMin;

        for (int setIndex = 0; setIndex < data.getDataSetCount(); setIndex++) {
            ILineDataSet set = data.getDataSetByIndex(setIndex);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                // A single x (or y) value is placed in the middle of the plot.
                xs[i] = xRange > 0 ? left + (entry.getX() - xMin) / xRange * (right - left) : (left + right) / 2f;
                ys[i] = yRange > 0 ? bottom - (entry.getY() - yMin) / yRange * (bottom - top) : (top + bottom) / 2f;
                if (i == 0) {
                    line.moveTo(xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                drawFill(canvas, line, xs[0], xs[count - 1], left, top, right, bottom, set);
            }

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            if (count > 1) {
                canvas.drawPath(line, linePaint);
            }
            if (set.isDrawCirclesEnabled() || count == 1) {
                fillPaint.setColor(set.getColor());
                for (int i = 0; i < count; i++) {
                    canvas.drawCircle(xs[i], ys[i], CIRCLE_RADIUS_DP * density, fillPaint);
                }
            }

            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(set.getValueTextSize() * density);
            IValueFormatter formatter = set.getValueFormatter();
            float gap = (LABEL_GAP_DP + (set.isDrawCirclesEnabled() ? CIRCLE_RADIUS_DP : 0f)) * density;
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                String label = formatter != null
                        ? formatter.getFormattedValue(entry.getY(), entry, setIndex)
                        : String.valueOf(entry.getY());
                if (label != null) {
                    canvas.drawText(label, xs[i], ys[i] - gap, valuePaint);
                }
            }
        }
    }

    /**
     * Fills the area between the line and the bottom of the plot, with the set's drawable
     * (stretched over the plot and clipped to the area) or its fill colour.
     */
    private void drawFill(Canvas canvas, Path line, float firstX, float lastX, float left, float top,
                          float right, float bottom, ILineDataSet set) {
        Path area = new Path(line);
        area.lineTo(lastX, bottom);
        area.lineTo(firstX, bottom);
        area.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            canvas.save();
            canvas.clipPath(area);
            drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
            drawable.draw(canvas);
            canvas.restore();
        } else {
            fillPaint.setColor(set.getFillColor());
            fillPaint.setAlpha(FILL_ALPHA);
            canvas.drawPath(area, fillPaint);
        }
    }
}
