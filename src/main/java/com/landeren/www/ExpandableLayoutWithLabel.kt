/*
 * A vertical layout made of a clickable label above an animated container, with every other child
 * routed into the container. Attributes set the initial expanded state, the label text and
 * appearance, and a size used while expanded. Clicking the label toggles the container, and the
 * animation callbacks swap the label's arrow icon. After the first layout pass, a one-shot
 * listener applies the initial state with zero duration.
 */
package com.landeren.www

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import expandable.AnimatedContainer
import expandable.AnimationListener

class ExpandableLayoutWithLabel(
        context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    /**
     * Stays false when no attributes are given; when attributes exist, readAttributes defaults it
     * to true.
     */
    private var initiallyExpanded = false
    private var contentWidth = 0.0f
    private val labelView = TextView(context)
    /**
     * Property initialisers run before init, so the addView override can already tell the label
     * and content apart and attach them directly.
     */
    private val content = ExpandableContent(context, this)

    init {
        orientation = VERTICAL
        addView(labelView)
        addView(content)
        readAttributes(attrs)
        buildLabel()
        setupContent()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(
                    it,
                    R.styleable.ExpandableLayout
            ).apply {
                try {
                    initiallyExpanded = getBoolean(
                            R.styleable.ExpandableLayout_initiallyExpanded, true
                    )

                    labelText = getString(
                            R.styleable.ExpandableLayout_labelText
                    )

                    // getDimension returns pixels as a float; the value is only used while it is
                    // greater than zero.
                    contentWidth = getDimension(
                            R.styleable.ExpandableLayout_contentWidth, contentWidth
                    )

                    TextViewCompat.setTextAppearance(labelView, getResourceId(
                            R.styleable.ExpandableLayout_labelTextAppearance,
                            android.R.style.TextAppearance_Small
                    ))
                } finally {
                    recycle()
                }
            }
        }
    }

    var labelText: CharSequence?
        get() = labelView.text
        set(value) {
            labelView.text = value
        }

    class ExpandableContent(
            context: Context, private val expandableLayout: ExpandableLayoutWithLabel
    ) : AnimatedContainer(context) {
        // While expanded, a positive contentWidth caps the measured height
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Example: a contentWidth of 240.5 px becomes an AT_MOST height spec of 240.
            super.onMeasure(
                    widthMeasureSpec,
                    if (expandableLayout.contentWidth.compareTo(0) > 0 && isExpanded) {
                        MeasureSpec.makeMeasureSpec(
                                expandableLayout.contentWidth.toInt(), MeasureSpec.AT_MOST
                        )
                    } else {
                        heightMeasureSpec
                    }
            )
        }
    }

    /**
     * The down arrow shows the expanded state and the right arrow the collapsed one.
     */
    private fun updateIndicator(expanded: Boolean) {
        labelView.setCompoundDrawablesWithIntrinsicBounds(
                if (expanded) {
                    R.drawable.ic_keyboard_arrow_down_black_24dp
                } else {
                    R.drawable.ic_keyboard_arrow_right_black_24dp
                }, 0, 0, 0
        )
    }

    private fun setupContent() {
        content.setDuration(200)
        content.orientation = VERTICAL
        // This sets the container's state before any layout, and the listener below applies it
        // again once sizes are known.
        content.setExpanded(initiallyExpanded)
        content.setPadding(
                0, content.resources.getDimension(R.dimen.size8dp).toInt(), 0, 0
        )

        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                applyInitialState()
                // The listener removes itself, so the initial state is applied only on the first
                // global layout.
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        content.setListener(object : AnimationListener() {
            override fun onExpanded() {
                super.onExpanded()
                updateIndicator(true)
            }

            override fun onCollapsed() {
                super.onCollapsed()
                updateIndicator(false)
            }
        })
    }

    private fun buildLabel() {
        // addView in init has already given the label LinearLayout params, so the type check
        // passes and the label fills the row's width.
        labelView.layoutParams.apply {
            if (this is LayoutParams) {
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.WRAP_CONTENT
                labelView.compoundDrawablePadding = (labelView.resources.getDimension(
                        R.dimen.size4dp
                )).toInt()
            }
        }

        labelView.setOnClickListener {
            if (content.isExpanded) {
                content.collapse()
            } else {
                content.expand()
            }
        }

        updateIndicator(initiallyExpanded)
    }

    // Children other than the label and the content container go into the content container
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child != labelView && child != content) {
            // The index is passed through unchanged, so it counts among the container's children,
            // not this layout's.
            content.addView(child, index, params)
        } else super.addView(child, index, params)
    }

    /**
     * Cancels any running animation, then jumps to the initial state with duration 0 and no
     * listener.
     */
    fun applyInitialState() {
        content.cancelAnimations()

        if (!initiallyExpanded) {
            content.collapse(0, null)
        } else {
            content.expand(0, null)
        }
    }
}
