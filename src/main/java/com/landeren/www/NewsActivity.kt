/*
 * Hosts a fragment built by NewsFragment's factory inside FragmentHostActivity, and createIntent
 * builds the explicit intent that starts it.
 */
package com.landeren.www

import android.content.Context
import android.content.Intent
import app.ui.FragmentHostActivity

class NewsActivity : FragmentHostActivity() {
    override fun createFragment(): NewsFragment {
        return NewsFragment.factory.create()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, NewsActivity::class.java)
        }
    }
}
