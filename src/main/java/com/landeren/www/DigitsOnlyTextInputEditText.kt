/*
 * A text field limited to short numbers. Attributes decide whether a leading minus and a decimal
 * part are allowed; a regex is built from them and enforced by an InputFilter, and the keyboard
 * type is set to match. init must read the attributes before building the pattern, and build the
 * pattern before the filter can run.
 */
package com.landeren.www

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import java.util.regex.Pattern

class DigitsOnlyTextInputEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : TextInputEditText(context, attrs) {

    private lateinit var numberPattern: Pattern
    private var allowNegative = false
    /**
     * Without attributes, or when they are absent, decimals are allowed and negatives are not.
     */
    private var allowDecimal = true

    init {
        readAttributes(attrs)
        buildPattern()
        configureInput()
    }

    private fun readAttributes(
            attrs: AttributeSet?
    ) {
        attrs?.let {
            context.obtainStyledAttributes(
                    it, R.styleable.DigitsOnlyInput
            ).apply {
                try {
                    allowNegative = getBoolean(
                            R.styleable.DigitsOnlyInput_allowNegative, allowNegative
                    )

                    allowDecimal = getBoolean(
                            R.styleable.DigitsOnlyInput_allowDecimal, allowDecimal
                    )

                } finally {
                    recycle()
                }
            }
        }
    }

    /**
     * Every part is optional, so empty or partial input such as "-" or "12." still matches while
     * typing. With both flags the pattern is ^-?[0-9]{0,6}(\.[0-9]{0,2})?$, which accepts "123.45"
     * and rejects "123.456" and "1234567".
     */
    private fun buildPattern() = StringBuilder("^").apply {
        if(allowNegative) {
            append("-?")
        }

        append("[0-9]{0,6}")

        if(allowDecimal) {
            append("(\\.[0-9]{0,2})?")
        }
    }.append("$").toString().let {
        numberPattern = Pattern.compile(it)
    }

    private fun configureInput() {
        inputType = InputType.TYPE_CLASS_NUMBER

        if (allowNegative) {
            inputType = inputType or InputType.TYPE_NUMBER_FLAG_SIGNED
        }

        if (allowDecimal) {
            inputType = inputType or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        setSingleLine()

        maxLines = 1

        // Assigning the array replaces any filters set earlier, such as a maxLength from XML.
        filters = arrayOf(DigitsFilter())
    }

    private inner class DigitsFilter : InputFilter {
        override fun filter(
                source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
        ): CharSequence? {
            // Builds the whole text as it would look after the edit, deletions included, so the
            // pattern is checked against the final value.
            val newText = SpannableStringBuilder(dest).insert(
                    dstart, source, start, end
            ).toString()

            // Returning "" drops the entire inserted text, and null keeps the edit unchanged, so
            // each edit is accepted or rejected as a whole.
            return if (!numberPattern.matcher(newText).matches()) "" else null
        }
    }
}
