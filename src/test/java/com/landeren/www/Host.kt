package com.landeren.www

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.sessions.SessionLifecycleService
import com.landeren.www.model.AccountCardList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StubServer

/** The host's part under Robolectric: what the device and the backend would provide. */
object Host {
    const val PORT = 8089
    private var server: StubServer? = null

    /**
     * A fresh backend on the baseUrl port, a validated network, Firebase's sessions service bound as the device
     * would bind it, Firebase initialised as FirebaseInitProvider would,
     * and the app's process-wide state as a new process has it (its objects outlive one Robolectric test).
     */
    fun start(server: StubServer = StubServer(PORT)): StubServer {
        this.server?.stop()
        val s = server.also { it.start(); this.server = it }
        UserSession.clear()
        PreferencesProvider.preferences.edit().clear().commit()
        AccountCardList.clear()
        LandeRenActivity::class.java.getDeclaredField("privacyText").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val sessions = Intent(app, SessionLifecycleService::class.java)
        val binder = Robolectric.buildService(SessionLifecycleService::class.java, sessions).create().get().onBind(sessions)
        shadowOf(app).setComponentNameAndServiceForBindService(sessions.component, binder)
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        return s
    }

    /** Waits for the app's network worker to finish what tests left queued, then stops the backend. */
    fun stop() {
        var idle = false
        AuthenticatedRequest.GetFaq(RuntimeEnvironment.getApplication()).execute { _, _ -> idle = true }
        waitFor { idle }
        server?.stop()
        server = null
    }

    /** Logs in through the app's own request and loads the account cards as the main screen does. */
    fun signIn(email: String = "olena.test@example.com", password: String = "test1234") {
        val app = RuntimeEnvironment.getApplication()
        val login = AuthenticatedRequest.Login(email, password, app)
        var done = false
        login.execute { r, _ ->
            login.saveSession(r!!)
            AuthenticatedRequest.GetAccounts(app).execute { a, _ -> AccountCardList.fromJson(a); done = true }
        }
        waitFor { done }
    }

    /** Destroys and rebuilds [f]'s view while its screen stays open, as leaving and returning through the back stack does. */
    fun rebuildView(f: Fragment) = f.parentFragmentManager.run {
        beginTransaction().detach(f).commitNow()
        beginTransaction().attach(f).commitNow()
    }

    /** Runs the main looper until [done] holds: network answers reach the screens through it. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
