/*
 * Stand-in for io.apptik.widget.MultiSlider: the served 1.2 lacks addThumbOnPos, removeThumb and
 * getNumberOfThumb. A slider between min and max with several draggable thumbs (two at first);
 * each value change, by drag or by code, is reported to the value-change listener.
 */
package io.apptik.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Styled attributes in attrs, such as the range or the number of thumbs, are not read in this
 * stub, unlike the library's MultiSlider, which sets them from the layout XML; here the range
 * always starts as 0 to 100 with two thumbs.
 */
class MultiSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    fun interface OnThumbValueChangeListener {
        fun onValueChanged(multiSlider: MultiSlider, thumb: Thumb, thumbIndex: Int, value: Int)
    }

    inner class Thumb(value: Int) {
        var value: Int = value
            set(newValue) {
                field = newValue.coerceIn(min, max)
                listener?.onValueChanged(this@MultiSlider, this, thumbs.indexOf(this), field)
                invalidate()
            }
    }

    var min = 0
    var max = 100

    private val thumbs = mutableListOf(Thumb(0), Thumb(100))
    private var listener: OnThumbValueChangeListener? = null
    private var dragged: Thumb? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbColors = intArrayOf(Color.rgb(46, 125, 50), Color.rgb(255, 112, 67), Color.rgb(198, 40, 40))

    fun getThumb(index: Int): Thumb = thumbs[index]

    fun getNumberOfThumb(): Int = thumbs.size

    /** Adds a thumb holding [value] at index [pos]; the thumbs from there on move up one. */
    fun addThumbOnPos(pos: Int, value: Int) {
        thumbs.add(pos, Thumb(value.coerceIn(min, max)))
        invalidate()
    }

    fun removeThumb(index: Int) {
        thumbs.removeAt(index)
        invalidate()
    }

    fun setOnThumbValueChangeListener(listener: OnThumbValueChangeListener) {
        this.listener = listener
    }

    private fun xOf(value: Int): Float =
        paddingLeft + (width - paddingLeft - paddingRight) * (value - min).toFloat() / (max - min).coerceAtLeast(1)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragged = thumbs.minByOrNull { abs(xOf(it.value) - event.x) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = null
        }
        val usable = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        dragged?.value = min + ((event.x - paddingLeft) / usable * (max - min)).toInt()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.GRAY
        canvas.drawRect(xOf(min), y - 2, xOf(max), y + 2, paint)
        thumbs.forEachIndexed { index, thumb ->
            paint.color = thumbColors[index % thumbColors.size]
            canvas.drawCircle(xOf(thumb.value), y, height / 4f, paint)
        }
    }
}
