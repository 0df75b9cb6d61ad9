/*
 * Hosts an AccountCardFragment subclass for a single account. The account id is taken either from
 * a VIEW deep link or from the "acc_id" extra that accountFragmentIntent sets.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class AccountFragmentActivity : FragmentHostActivity() {

    /**
     * Must name an AccountCardFragment subclass, since newInstance assigns the new object to that
     * type.
     */
    protected abstract fun getFragmentClass(): Class<*>

    override fun createFragment(): Fragment {
        // A VIEW link with three path segments carries the account id in its last segment
        fun getAccountIdFromData(data: Uri?): Int {
            // Example: a path /x/y/42 gives 42. A non-numeric last segment is recorded to
            // Crashlytics and gives 0.
            val isDeeplink = Intent.ACTION_VIEW == intent.action && data != null
                    && data.pathSegments?.size == 3
            return if (isDeeplink) {
                try {
                    data!!.lastPathSegment!!.toInt()
                } catch (error: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(error)
                    return 0
                }
            } else {
                // Without the extra the id is 0, and no card lookup matches it.
                intent.getIntExtra("acc_id", 0)
            }
        }
        return AccountCardFragment.newInstance(getAccountIdFromData(intent.data), getFragmentClass() as Class<out AccountCardFragment>)
    }

    companion object {
        fun accountFragmentIntent(accId: Int, cls: Class<out Activity>, context: Context): Intent =
            Intent(context, cls).putExtra("acc_id", accId)
    }
}
