/*
 * Base activity that runs every context through AbonApplication.wrapContext and sets the title
 * from the activity's manifest label.
 */
package app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.landeren.www.AbonApplication

abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(AbonApplication.wrapContext(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val activityInfo = packageManager.getActivityInfo(componentName, 0)
            // A labelRes of 0 means no label resource is declared, so the default title is kept.
            if (activityInfo.labelRes != 0) {
                setTitle(activityInfo.labelRes)
            }
        } catch (ignored: PackageManager.NameNotFoundException) {

        }
    }
}
