/*
 * A view that consumes every touch, so gestures do not reach views beneath it. Its constructors
 * just forward to View.
 */
package com.ab.videoplayer.customviews

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class GestureView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Returning true claims the whole gesture, including later move and up events.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
