/*
 * Calls onScrollUp or onScrollDown when a drag, measured between finger down and finger up, goes
 * past threshold pixels while the view cannot scroll further that way.
 */
package app.res

import android.view.MotionEvent
import android.view.View

class ScrollEdgeTouchListener(
    private val onScrollUp: () -> Unit,
    private val onScrollDown: (() -> Unit)? = null,
    private val threshold: Float = 100f,
) : View.OnTouchListener {

    private var startY: Float? = null

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            startY = event.y
        } else if (event != null && event.action == MotionEvent.ACTION_UP) {
            val y = event.y
            // Delta is start minus end. For example, 300 to 450 gives -150, which is past -100 and
            // counts toward the top. With no recorded start the delta is 0 and nothing fires.
            val delta = startY?.minus(y) ?: 0f
            if (delta < -1 * threshold && view?.canScrollVertically(-1) == false) {
                // when scrolled up and reach to first row
                onScrollUp()
            } else if (delta > threshold && view?.canScrollVertically(1) == false) {
                // when scrolled down and reach to last row
                onScrollDown?.invoke()
            }
        }
        // Returning false leaves the event to the view, so normal scrolling still works.
        return false
    }
}
