/*
 * Switches between a content view and a progress bar with short alpha fades. Subclasses register
 * either view through setFadeTarget and setProgressBar before calling setLoading. A view that is
 * not registered is skipped. For each view, visibility is set at once, then a fade runs, and a
 * listener applies the final visibility again when the fade ends.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ProgressBar

abstract class LoadingActivity : BaseActivity() {

    private var contentView: View? = null
    private var progressBar: ProgressBar? = null

    protected fun setFadeTarget(view: View) {
        contentView = view
    }

    protected fun setProgressBar(bar: ProgressBar) {
        progressBar = bar
    }

    /**
     * The duration comes from the platform's config_shortAnimTime. Loading fades the content to 0
     * and the bar to 1, and not loading does the opposite.
     */
    fun setLoading(isLoading: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        val view = contentView
        if (view != null) {
            view.visibility = if (isLoading) View.GONE else View.VISIBLE
            view.animate()
                .setDuration(shortAnimTime)
                .alpha(if (isLoading) 0F else 1F)
                .setListener(ViewFadeListener(view, isLoading))
        }

        val bar = progressBar
        if (bar != null) {
            bar.visibility = if (isLoading) View.VISIBLE else View.GONE
            bar.animate()
                .setDuration(shortAnimTime)
                .alpha(if (isLoading) 1F else 0F)
                .setListener(ProgressFadeListener(bar, isLoading))
        }
    }

    /**
     * Sets the content view to its final visibility once its fade finishes.
     */
    private class ViewFadeListener(
            private val view: View,
            private val isLoading: Boolean
    ) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = if (isLoading) View.GONE else View.VISIBLE
        }
    }

    private class ProgressFadeListener(
            private val bar: ProgressBar,
            private val isLoading: Boolean
    ) : AnimatorListenerAdapter() {

        /**
         * Shows the bar while loading and hides it otherwise, after the fade completes.
         */
        override fun onAnimationEnd(animation: Animator) {
            bar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }
}
