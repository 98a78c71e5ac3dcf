package com.gardadex.weather.forecast.accu.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun arc of the home page: a half circle over the top of the view, from sunrise on the left
 * to sunset on the right. The part up to progress/max is drawn bright, with the sun as a dot at
 * its end; the rest is a faint track. With max 100 and progress 25 the bright part covers the
 * first quarter of the half circle.
 */
public class CircularSeekBar extends View {

    /**
     * The arc starts at the left (180°) and sweeps clockwise over the top.
     */
    private static final float START_ANGLE = 180f;
    /**
     * Half a circle: a full sweep runs from the left end, over the top, to the right end.
     */
    private static final float FULL_SWEEP = 180f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(Color.argb(90, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#FFD54F"));
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(Color.parseColor("#FFC107"));
    }

    /**
     * Sets the value the arc's full length stands for; values below 1 count as 1.
     */
    public void setMax(int max) {
        // max is never below 1, so the sweep division in onDraw never divides by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    /**
     * Sets how far the bright part goes, kept within 0..max.
     */
    public void setProgress(int progress) {
        // Clamped against the max at the time of the call, so set the max first. With max 100, 150
        // gives 100 and -5 gives 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float sunRadius = 7 * density;
        // The inset keeps the sun dot and the stroke at the arc's ends inside the view's padding.
        float inset = sunRadius + trackPaint.getStrokeWidth();
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        float bottom = getHeight() - getPaddingBottom() - inset;
        // A view too small for the inset draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        // The circle is the largest that fits, centred in the view.
        float size = Math.min(right - left, bottom - top);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        // These are the bounds of the whole circle; only its top half is drawn.
        arcBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);

        canvas.drawArc(arcBounds, START_ANGLE, FULL_SWEEP, false, trackPaint);
        // Float division: progress 25 of max 100 gives a 45° sweep.
        float sweep = FULL_SWEEP * progress / max;
        // At progress 0 only the track is drawn, and the sun sits at the left end.
        if (sweep > 0) {
            canvas.drawArc(arcBounds, START_ANGLE, sweep, false, progressPaint);
        }
        // Canvas angles run clockwise from three o'clock with y growing downward. A 90° sweep
        // gives 270°, which puts the sun at (cx, cy - size / 2), the top of the circle.
        double angle = Math.toRadians(START_ANGLE + sweep);
        float sunX = (float) (cx + Math.cos(angle) * size / 2f);
        float sunY = (float) (cy + Math.sin(angle) * size / 2f);
        canvas.drawCircle(sunX, sunY, sunRadius, sunPaint);
    }
}
