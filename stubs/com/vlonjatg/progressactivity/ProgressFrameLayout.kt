/*
 * Stand-in for com.vlonjatg.progressactivity.ProgressFrameLayout, which no reachable registry
 * serves: a FrameLayout that shows a progress bar in place of its content while loading.
 */
package com.vlonjatg.progressactivity

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

class ProgressFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val progressBar = ProgressBar(context).apply { visibility = GONE }

    init {
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showLoading() = show(loading = true)

    fun showContent() = show(loading = false)

    private fun show(loading: Boolean) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.visibility = if ((child === progressBar) == loading) VISIBLE else GONE
        }
    }
}
