/*
 * Application class that fixes the app's language and exposes shared helpers. Its instance
 * initializer records the single instance, which getAppContext then reads from anywhere.
 * attachBaseContext applies the fixed locale as both the AppCompat application locale and the JVM
 * default. The companion also wraps contexts in that locale, asks for legacy storage permission
 * and opens a store listing.
 */
package com.landeren.www

import android.Manifest
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

class AbonApplication : Application() {
    companion object {

        /**
         * Assigned in the instance initializer, so it is null until the framework constructs the
         * Application; only this class can assign it.
         */
        @JvmStatic
        var instance: AbonApplication? = null
            private set

        /**
         * Dereferences instance with !!, so a call made before the Application exists throws
         * NullPointerException.
         */
        @JvmStatic
        fun getAppContext(): Context {
            return instance!!.applicationContext
        }

        @JvmField
        val locale: Locale = Locale.forLanguageTag("uk")

        fun getLocale(): Locale {
            return locale
        }

        /**
         * Copies the context's configuration, sets the fixed locale on the copy and returns a new
         * context built from it, leaving the given context unchanged.
         */
        fun wrapContext(context: Context): Context {
            val config = Configuration(context.resources.configuration)
            config.setLocale(getLocale())
            return context.createConfigurationContext(config)
        }

        /**
         * Below Android Q this returns true only when write-external-storage is granted. Otherwise
         * it returns false after either showing a snackbar whose OK action requests the
         * permission, when a rationale is due and a view exists, or requesting it directly when no
         * rationale is due. With a rationale due and a null view, nothing is shown or requested.
         * From Q on it always returns true.
         */
        fun checkStoragePermission(fragment: Fragment, view: View?, requestPermission: ActivityResultLauncher<String?>, message_id: Int): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (view != null) {
                            Snackbar.make(view, message_id, Snackbar.LENGTH_LONG)
                                .setAction(android.R.string.ok) { requestStoragePermission(requestPermission, view) }
                                .show()
                        }
                    } else
                        requestStoragePermission(requestPermission, view)

                    return false
                }
            }
            return true
        }

        private fun requestStoragePermission(requestPermission: ActivityResultLauncher<String?>, view: View?) {
            requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        /**
         * Opens the market: URI in an activity of the package com.android.vending as a new, reset
         * task. If no such activity matches, it opens the web listing instead, and if nothing can
         * handle that either, it shows a toast.
         */
        fun openStore(context: Context) {
            val applicationId = "com.landeren.www"
            val mIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$applicationId"))
            val resolveInfoList: List<ResolveInfo> = context.packageManager.queryIntentActivities(mIntent, 0)
            for (resolveInfo in resolveInfoList) {
                if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                    val componentName = ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    mIntent.component = componentName
                    context.startActivity(mIntent)
                    return
                }
            }
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$applicationId"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.no_store_app, Toast.LENGTH_LONG).show()
            }
        }
    }

    init {
        instance = this
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale))
        Locale.setDefault(locale)
    }
}
