/*
 * Hosts one fragment in the content view. The subclass-made fragment is added only when none is
 * there yet, so a recreated activity keeps the fragment restored by the fragment manager.
 */
package app.ui

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class FragmentHostActivity : BaseActivity() {

    abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, createFragment()).commit()
        }
    }
}
