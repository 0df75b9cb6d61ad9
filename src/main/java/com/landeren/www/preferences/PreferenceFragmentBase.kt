/*
 * Common abstract base for this app's preference fragments.
 */
package com.landeren.www.preferences

import androidx.preference.PreferenceFragmentCompat

abstract class PreferenceFragmentBase: PreferenceFragmentCompat()
