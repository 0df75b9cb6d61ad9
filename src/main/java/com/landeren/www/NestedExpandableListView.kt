/*
 * Makes an ExpandableListView report a height that fits its rows whenever the parent does not fix
 * its height exactly. It measures up to 99 adapter rows one by one, adds one divider per row, and
 * uses that sum as the height, unless an AT_MOST limit is smaller.
 */
package com.landeren.www

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView

class NestedExpandableListView(context: Context, attrs: AttributeSet): ExpandableListView(context, attrs) {
    // Unless the height is exact, sizes the list to the summed height of its first items
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val mode = MeasureSpec.getMode(heightMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)

        if (mode != MeasureSpec.EXACTLY) {
            val adapter = adapter
            var totalHeight = 0

            if (adapter != null && !adapter.isEmpty) {
                // Only the first MAX_SIZE rows are measured, so a list of 150 rows gets a height
                // that covers 99 of them.
                for (i in 0 until adapter.count.coerceAtMost(MAX_SIZE)) {
                    val view = adapter.getView(i, null, this)

                    if (view is ViewGroup) {
                        view.layoutParams = WrapContentLayoutParams()
                    }

                    view.measure(widthMeasureSpec, heightMeasureSpec)
                    totalHeight += view.measuredHeight
                }

                // Adds one divider height for each measured row.
                totalHeight += dividerHeight * adapter.count.coerceAtMost(MAX_SIZE)
            }
            // Under AT_MOST the sum is used only when it fits: with a limit of 500 and rows
            // summing to 620, the height stays 500. UNSPECIFIED always takes the sum.
            if (mode != MeasureSpec.AT_MOST || totalHeight <= height) height = totalHeight
        } else {
            // EXACTLY keeps the height that super.onMeasure already set.
            height = measuredHeight
        }

        setMeasuredDimension(measuredWidth, height)
    }
    class WrapContentLayoutParams : AbsListView.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    companion object {
        private const val MAX_SIZE = 99
    }
}
