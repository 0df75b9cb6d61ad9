/*
 * Open AppCompatCheckBox subclass built only through the two-argument XML constructor.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

open class BaseCheckBox(context: Context, attrs: AttributeSet) : AppCompatCheckBox(context, attrs)
