package com.ab.videoplayer.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

/**
 * A SeekBar turned a quarter turn, with 0 at the bottom and max at the top. Width and height are
 * swapped before they reach SeekBar, so SeekBar lays out its track along the view's height.
 *
 * A drag reports to the listener given to setListner with fromUser = true; a progress set from
 * code reports fromUser = false, as a plain SeekBar does.
 */
class VerticalSeekBar : SeekBar {

    private var listener: OnSeekBarChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The swapped sizes make SeekBar size its track to the view's height.
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // SeekBar measured itself with the specs swapped. Swapping back makes, for example, a 600
        // x 48 horizontal bar report 48 wide and 600 high.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        // Turns the horizontal drawing so its start is at the bottom of the view
        c.rotate(-90f)
        // After the -90° turn, x runs upward. Moving the origin by -height puts progress 0 at the
        // bottom edge.
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    /**
     * Keeps the listener for drag callbacks and also sets it as the SeekBar's own listener, which
     * reports progress set from code.
     */
    fun setListner(listener: OnSeekBarChangeListener) {
        this.listener = listener
        setOnSeekBarChangeListener(listener)
    }

    /**
     * SeekBar lays out its thumb only on a size change, so the layout is redone here to move the
     * thumb to the new progress.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // onSizeChanged swaps the arguments again before SeekBar sees them; 0, 0 as old sizes
        // forces the thumb to be placed again.
        onSizeChanged(width, height, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            // Returning false lets a parent handle touches while the bar is disabled.
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                listener?.onStartTrackingTouch(this)
                trackTouch(event)
            }
            MotionEvent.ACTION_MOVE -> trackTouch(event)
            MotionEvent.ACTION_UP -> {
                trackTouch(event)
                isPressed = false
                listener?.onStopTrackingTouch(this)
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                listener?.onStopTrackingTouch(this)
            }
        }
        // Every event is taken, so the parent never starts its own scroll in the middle of a drag.
        return true
    }

    /**
     * Sets the progress under the touch: max at the top edge, 0 at the bottom, clamped to 0..max.
     * SeekBar's own listener is taken off while the progress is set, so the change reaches the
     * listener once, with fromUser = true, and only when the progress really changed.
     */
    private fun trackTouch(event: MotionEvent) {
        // Height is 0 before the first layout; returning here avoids a division by zero.
        if (height <= 0) {
            return
        }
        // e.g. max 100, height 400, y 100 gives 100 - 25 = 75. A touch below the view gives a
        // negative value, which clamps to 0.
        val touched = (max - (max * event.y / height)).toInt().coerceIn(0, max)
        if (touched == progress) {
            return
        }
        setOnSeekBarChangeListener(null)
        progress = touched
        // Put back right away, so progress set from code still reaches the listener.
        setOnSeekBarChangeListener(listener)
        listener?.onProgressChanged(this, progress, true)
    }
}
