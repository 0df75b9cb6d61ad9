/*
 * Hosts FaqFragment in a loading layout whose container and progress bar are registered with
 * LoadingActivity, so the fragment's setLoading calls act on them.
 */
package com.landeren.www

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.LoadingActivity
import ui.binding.LoadingLayoutBinding

class HelpActivity : LoadingActivity() {
    private lateinit var binding: LoadingLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoadingLayoutBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setFadeTarget(binding.container)
        setProgressBar(binding.progressBar)

        val fragmentManager = supportFragmentManager

        // Adds the fragment only when the container is empty, so after recreation the fragment
        // restored by the FragmentManager is kept instead of a second one being stacked on it.
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = FaqFragment.create()

            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, HelpActivity::class.java)
        }
    }
}
