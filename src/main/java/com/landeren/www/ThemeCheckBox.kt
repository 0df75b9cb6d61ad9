/*
 * A check box that cycles the app's night mode through follow-system, light and dark on each
 * click, saves the choice under "abont_theme" and swaps its button drawable to match. The stored
 * mode is read when the view is built and applied through AppCompatDelegate in init. Each change
 * goes through setState, which updates the field, the drawable and the night mode together.
 */
package com.landeren.www

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import widget.BaseCheckBox

class ThemeCheckBox(context: Context, attrs: AttributeSet): BaseCheckBox(context, attrs) {
    /**
     * With no stored value, the box starts in follow-system mode.
     */
    private var theme: Int = PreferencesProvider["abont_theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM] ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

    init {
        setOnClickListener { v -> onThemeClicked(v) }

        // The box only cycles the theme on click, it never stays checked
        setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(buttonView, isChecked) }

        isChecked = false

        updateDrawable()

        // Applies the stored mode as soon as the view exists, so the app theme matches the
        // drawable chosen just above.
        AppCompatDelegate.setDefaultNightMode(theme)
    }

    private fun onThemeClicked(v: View) {
        // Cycles system (-1) -> light (1) -> dark (2) -> system
        setState(when(theme) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> AppCompatDelegate.MODE_NIGHT_NO
            AppCompatDelegate.MODE_NIGHT_NO -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })
        // Saved after setState, so the new mode is stored; for example, a click while in light
        // mode stores MODE_NIGHT_YES.
        PreferencesProvider["abont_theme"] = theme
    }

    private fun onCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Resets the checked state after every change, so the box never shows a checked mark.
        this.isChecked = false
    }

    private fun updateDrawable() {
        val drawableRes = when(theme) {
            AppCompatDelegate.MODE_NIGHT_NO -> R.drawable.theme_light
            AppCompatDelegate.MODE_NIGHT_YES -> R.drawable.theme_dark
            else -> R.drawable.theme_system
        }
        // Replaces the whole button drawable, so the icon itself shows the current mode.
        buttonDrawable = ContextCompat.getDrawable(context, drawableRes)
    }

    private fun setState(v: Int) {
        theme = v
        updateDrawable()
        AppCompatDelegate.setDefaultNightMode(theme)
    }

    companion object {
    }
}
