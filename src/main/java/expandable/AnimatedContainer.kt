/*
 * Shows a LinearLayout's content at a fraction of its measured height, from 0 when collapsed to 1
 * when expanded, and animates that fraction with a ValueAnimator. Every expand and collapse call
 * goes through animateTo. It cancels any running animation, records the new state at once, and
 * then either jumps to the target or animates from the current fraction. Each fraction change
 * requests a layout, onMeasure scales the height, and the listener hears the result once the
 * target is reached.
 */
package expandable

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.widget.LinearLayout
import kotlin.math.roundToInt

open class AnimatedContainer(context: Context) : LinearLayout(context) {

    private var duration = 300
    private var listener: AnimationListener? = null
    private var animator: ValueAnimator? = null
    /**
     * Starts at 1 with expandedState true, so a new container shows its full height.
     */
    private var fraction = 1f
    private var expandedState = true

    val isExpanded: Boolean
        get() = expandedState

    fun setDuration(duration: Int) {
        this.duration = duration
    }

    fun setListener(listener: AnimationListener?) {
        this.listener = listener
    }

    /**
     * A zero duration jumps straight to the end state, and the listener is still notified.
     */
    fun setExpanded(expanded: Boolean) {
        if (expanded) expand(0, null) else collapse(0, null)
    }

    fun expand() = expand(duration, null)

    fun collapse() = collapse(duration, null)

    fun expand(duration: Int, timeInterpolator: TimeInterpolator?) = animateTo(true, duration, timeInterpolator)

    fun collapse(duration: Int, timeInterpolator: TimeInterpolator?) = animateTo(false, duration, timeInterpolator)

    /**
     * Listeners are removed before cancel because cancel also fires onAnimationEnd, which would
     * otherwise notify about a state that is being replaced.
     */
    fun cancelAnimations() {
        animator?.run {
            removeAllListeners()
            cancel()
        }
        animator = null
    }

    private fun animateTo(expanded: Boolean, duration: Int, timeInterpolator: TimeInterpolator?) {
        cancelAnimations()
        // Set before any animation runs, so isExpanded already reports the target while the height
        // is still moving.
        expandedState = expanded
        val target = if (expanded) 1f else 0f
        if (duration <= 0) {
            setFraction(target)
            notifyListener()
            return
        }
        // Starts from the current fraction, so a reversal continues from the visible height. For
        // example, collapsing at 0.4 animates from 0.4 to 0 over the full duration.
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            this.duration = duration.toLong()
            timeInterpolator?.let { interpolator = it }
            addUpdateListener { setFraction(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    notifyListener()
                }
            })
            start()
        }
    }

    private fun setFraction(value: Float) {
        fraction = value
        requestLayout()
    }

    private fun notifyListener() {
        if (isExpanded) listener?.onExpanded() else listener?.onCollapsed()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children keep their full measured sizes, and only the container's height is scaled. For
        // example, 200 px at 0.25 gives 50, and 201 px gives 50.25, which rounds to 50.
        setMeasuredDimension(measuredWidth, (measuredHeight * fraction).roundToInt())
    }
}
