/*
 * A title/value row that inflates card_entry into itself, reads optional name, value, bold and
 * alert attributes, and exposes them as properties that write straight to the two text views. The
 * value is rendered from HTML. When the result has a link, tapping the value opens the first URL
 * with ACTION_VIEW. onMeasure narrows the title's maximum width so that title and value share one
 * row where possible. It never squeezes the title below a third of the available width.
 */
package com.landeren.www

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ui.binding.HeaderBinding

class CardEntry @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(
        context, attrs
) {
    private val alertColor = ContextCompat.getColor(
            context, android.R.color.holo_red_light
    )

    /**
     * With this as root, View.inflate attaches the layout to this view and returns this view, not
     * the inflated root. The binding is therefore made from child 0.
     */
    private val binding: HeaderBinding = View.inflate(
            context, R.layout.card_entry, this
    ).let {
        HeaderBinding.bind(getChildAt(0))
    }

    /**
     * The theme's color state lists are captured before any alert change, so setting alert to
     * false can restore them.
     */
    private val titleColors = binding.titleView.textColors
    private val subtitleColors = binding.subtitleView.textColors

    init {
        attrs?.let {
            context.obtainStyledAttributes(
                    it, R.styleable.CardEntry
            ).apply {
                try {
                    name = getString(R.styleable.CardEntry_name)

                    value = getString(R.styleable.CardEntry_value)

                    boldText = getBoolean(
                            R.styleable.CardEntry_boldText, false
                    )

                    alert = getBoolean(R.styleable.CardEntry_alert, false)
                } finally {
                    recycle()
                }
            }
        }

        updateLinkClick()
    }

    /**
     * Read back by comparing the title's current color with the red value, so it is true only
     * while that exact color is shown.
     */
    var alert : Boolean
        get() = (binding.titleView.currentTextColor == alertColor)
        set(value) {
            if(value) {
                binding.titleView.setTextColor(alertColor)
                binding.subtitleView.setTextColor(alertColor)
            } else {
                binding.titleView.setTextColor(titleColors)
                binding.subtitleView.setTextColor(subtitleColors)
            }
        }

    var boldText : Boolean
        get() = (binding.titleView.typeface.isBold)
        set (value) {
            binding.titleView.setTypeface(
                    null, if(value) Typeface.BOLD else Typeface.NORMAL
            )

            binding.subtitleView.setTypeface(
                    null, if(value) Typeface.BOLD else Typeface.NORMAL
            )
        }

    /**
     * The getter never yields null: unset text reads as an empty string.
     */
    var name : String?
        get() = binding.titleView.text.toString()
        set (value) {
            binding.titleView.text = value
        }

    var value : String?
        get() = binding.subtitleView.text.toString()
        set (value) {
            // Link detection depends on the spans fromHtml produces, so the click handler must be
            // refreshed after every assignment.
            binding.subtitleView.text = value?.let { NetworkCommand.util.fromHtml(it) }
            updateLinkClick()
        }

    /**
     * Throws ClassCastException if the view's layout params are not MarginLayoutParams.
     */
    private fun getHorizontalMargins(view: View): Int {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        return params.leftMargin + params.rightMargin
    }

    private fun getMaxLineWidth(layout: Layout) : Int {
        var maxWidth = 0.0f

        for(i in 0 until layout.lineCount) {
            layout.getLineWidth(i).let { width ->
                if (width > maxWidth) {
                    maxWidth = width
                }
            }
        }

        return maxWidth.toInt()
    }

    /**
     * urls lists the URL spans in the value; only the first one is opened, and a span without a
     * URL does nothing.
     */
    private fun updateLinkClick() {
        if (binding.subtitleView.urls.isNotEmpty()) {
            binding.subtitleView.setOnClickListener {
                (it as TextView).apply {
                    urls[0].let { link ->
                        link?.url?.let { url ->
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).also { intent ->
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        } else {
            if (binding.subtitleView.hasOnClickListeners()) {
                // Clearing the listener leaves the view clickable, so clickability is reset too;
                // this branch runs only if a listener was set.
                binding.subtitleView.setOnClickListener(null)
                binding.subtitleView.isClickable = false
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        binding.titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        binding.subtitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        // The row's width minus the container's left and right margins is what title and value
        // must share.
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalMargins(binding.container)

        binding.titleView.maxWidth = availableWidth
        binding.titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        binding.subtitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        val titleWidth = binding.titleView.measuredWidth
        val subtitleWidth = binding.subtitleView.measuredWidth
        val horizontalMargins = getHorizontalMargins(binding.titleView) + getHorizontalMargins(binding.subtitleView)

        // Example: available 600, subtitle 250, margins 20 and title 400 give 670 > 600, so the
        // title is capped at 600-250-20 = 330. With a subtitle of 500 the result, 80, is below the
        // minimum of 600/3 = 200, so 200 is used.
        if (titleWidth + subtitleWidth + horizontalMargins > availableWidth) {
            var titleMaxWidth = availableWidth - subtitleWidth - horizontalMargins
            val minWidth = availableWidth / 3

            if(titleMaxWidth < minWidth) {
                titleMaxWidth = minWidth
            }

            val spec = MeasureSpec.makeMeasureSpec(titleMaxWidth, MeasureSpec.AT_MOST)
            binding.titleView.measure(spec, MeasureSpec.UNSPECIFIED)
            // When the title wraps, its cap shrinks to its widest line, e.g. from 330 to 290, so
            // no blank space is left beside the wrapped text.
            if (binding.titleView.layout.lineCount > 1) {
                titleMaxWidth = getMaxLineWidth(binding.titleView.layout)
            }

            binding.titleView.maxWidth = titleMaxWidth
        }

        // The parent pass then lays out the children using the max width chosen above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
