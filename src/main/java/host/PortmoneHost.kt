/*
 * Places the fragment from createFragment in the content area, passing the acc_id and magazine_id
 * intent extras (0 when absent). That fragment gets the first say over back presses.
 */
package host

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import app.ui.LoadingActivity
import com.landeren.www.card.payment.MagazineFragment

abstract class PortmoneHost : LoadingActivity() {

    abstract fun createFragment(accId: Int, orgMagazineId: Int): MagazineFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is skipped when a fragment is already there, for example one restored after
        // recreation, so a second one is never added.
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            val fragment = createFragment(intent.getIntExtra("acc_id", 0), intent.getIntExtra("magazine_id", 0))
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    fun bindPortmoneViews(form: View, progress: ProgressBar) {
        setFadeTarget(form)
        setProgressBar(progress)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? MagazineFragment
        // The activity handles back itself unless the fragment returns true; a missing fragment or
        // one of another type counts as not handled.
        if (fragment?.handleBackPress() != true) super.onBackPressed()
    }
}
