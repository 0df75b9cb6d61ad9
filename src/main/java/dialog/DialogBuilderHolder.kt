/*
 * Builds an AlertDialog from a theme and string resource IDs that are collected through chained
 * setters and applied in create.
 */
package dialog

import android.app.AlertDialog
import android.content.Context

object DialogBuilderHolder {

    /**
     * Collects a dialog theme and string resources; a resource left at 0 is not shown.
     */
    class Builder(private val context: Context) {
        /**
         * Passed as the theme to AlertDialog.Builder; at 0 the builder uses the context's default
         * alert dialog theme.
         */
        private var type = 0
        private var title = 0
        private var message = 0
        private var positiveButton = 0
        private var negativeButton = 0

        /**
         * Each setter returns this Builder through apply, so calls can be chained.
         */
        fun setType(type: Int) = apply { this.type = type }
        fun setTitle(title: Int) = apply { this.title = title }
        fun setMessage(message: Int) = apply { this.message = message }
        fun setPositiveButton(text: Int) = apply { positiveButton = text }
        fun setNegativeButton(text: Int) = apply { negativeButton = text }

        fun create(): AlertDialog = AlertDialog.Builder(context, type).apply {
            if (title != 0) setTitle(title)
            if (message != 0) setMessage(message)
            // Buttons get a null click listener, so pressing one only dismisses the dialog.
            if (positiveButton != 0) setPositiveButton(positiveButton, null)
            if (negativeButton != 0) setNegativeButton(negativeButton, null)
        }.create()
    }
}
