/*
 * Hosts the settings screens, with one pane on normal screens and two on extra large ones.
 * HeaderFragment starts in pane1. Picking a header preference opens its fragment in pane2 on two
 * panes, or replaces pane1 and adds a back stack entry on one pane. The window title follows the
 * chosen header, is kept across recreation and falls back to the settings title when the back
 * stack empties.
 */
package com.landeren.www.preferences

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.landeren.www.R
import app.ui.BaseActivity

class SettingsActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private var cachedDualPane: Boolean? = null

    /**
     * Computed once and cached. Screen size classes are ordered values, so the >= XLARGE test
     * picks two panes only for extra large screens.
     */
    private fun isDualPane(): Boolean {
        if (cachedDualPane == null) {
            val config = resources.configuration

            // NOTE: If layout size is extra large, apply dual-pane design
            cachedDualPane = config.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

        return cachedDualPane!!
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val containerId = if (isDualPane()) {
            R.id.pane2
        } else {
            R.id.pane1
        }
        val extras = pref.extras
        // A preference without a fragment class returns false without changing anything.
        val fragmentInstance = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment ?: return false)

        fragmentInstance.arguments = extras

        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragmentInstance)

        // Only the one-pane layout pushes onto the back stack, so back or up returns to the header
        // list; on two panes the header list stays visible beside the detail.
        if (!isDualPane()) {
            transaction.addToBackStack(null)
        }

        transaction.commit()

        title = pref.title

        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up first pops an opened detail fragment and falls back to the default only when nothing
        // is on the back stack.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }

        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(if (isDualPane()) R.layout.settings_2_pane else R.layout.settings_1_pane)

        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.pane1, HeaderFragment())
                .commit()
        } else {
            title = savedInstanceState.getCharSequence("settingsActivityTitle")
        }

        supportFragmentManager.addOnBackStackChangedListener { updateTitleOnBackStack(this@SettingsActivity) }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("settingsActivityTitle", title)
    }

    class HeaderFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_header, rootKey)
        }
    }

    companion object {
        private fun updateTitleOnBackStack(activity: SettingsActivity) {
            val fragmentManager = activity.supportFragmentManager

            if (fragmentManager.backStackEntryCount == 0) {
                activity.setTitle(R.string.settings_title)
            }
        }

        fun createIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }
}
