package com.landeren.www

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.StubServer

/** The host's part under Robolectric: what the device and the backend would provide. */
object Host {
    const val PORT = 8089
    private var server: StubServer? = null

    /** A fresh backend on the baseUrl port, a validated network, and Firebase initialised as FirebaseInitProvider would. */
    fun start(): StubServer {
        server?.stop()
        val s = StubServer(PORT).also { it.start(); server = it }
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        return s
    }

    fun stop() {
        server?.stop()
        server = null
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
