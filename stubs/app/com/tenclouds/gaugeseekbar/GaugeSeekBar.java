// Stand-in for GaugeSeekBar's GaugeSeekBar: a round gauge with a 270-degree arc, open at the
// bottom, showing a progress from 0 to 1 that a touch on the arc sets.
package com.tenclouds.gaugeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class GaugeSeekBar extends View {
    /** Where progress 0 sits: down-left, in degrees clockwise from the right. */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float strokeWidth;
    private float progress;
    private Function1<Float, Unit> progressChangedCallback;

    public GaugeSeekBar(Context context) {
        this(context, null);
    }

    /**
     * None of the library's own XML attributes are read; arc, stroke width and colours are fixed
     * here.
     */
    public GaugeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        int accent = Color.rgb(0x21, 0x96, 0xF3);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            accent = value.data;
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        progressPaint.set(trackPaint);
        progressPaint.setColor(accent);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(accent);
    }

    public float getProgress() {
        return progress;
    }

    /** Clamped to 0..1; does not call the callback (only the user's touches do). */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public Function1<Float, Unit> getProgressChangedCallback() {
        return progressChangedCallback;
    }

    /** Called with the new progress each time a touch moves the gauge. */
    public void setProgressChangedCallback(Function1<Float, Unit> progressChangedCallback) {
        this.progressChangedCallback = progressChangedCallback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = strokeWidth * 1.5f;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = getWidth() - getPaddingRight() - inset;
        float bottom = getHeight() - getPaddingBottom() - inset;
        float size = Math.min(right - left, bottom - top);
        if (size <= 0) {
            return;
        }
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        arcBounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * progress, false, progressPaint);
        double thumbAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * progress);
        canvas.drawCircle(cx + (float) Math.cos(thumbAngle) * size / 2,
                cy + (float) Math.sin(thumbAngle) * size / 2, strokeWidth * 1.5f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setProgressFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The angle of the touch around the centre gives the progress along the arc. */
    private void setProgressFromTouch(float x, float y) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        double angle = Math.toDegrees(Math.atan2(y - cy, x - cx));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        float newProgress;
        if (fromStart <= SWEEP_ANGLE) {
            newProgress = (float) (fromStart / SWEEP_ANGLE);
        } else {
            // In the open gap at the bottom: the nearer end of the arc.
            newProgress = fromStart - SWEEP_ANGLE < 360 - fromStart ? 1f : 0f;
        }
        setProgress(newProgress);
        if (progressChangedCallback != null) {
            progressChangedCallback.invoke(progress);
        }
    }
}
