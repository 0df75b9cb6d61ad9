/*
 * Sends authenticated POST requests through Fuel and hands their JSON results back to the main
 * thread. Subclasses supply a `location` and optional `params`. `execute` queues the command on
 * one shared single-thread executor, which calls `sendRequest` (build, send, log to analytics) and
 * then posts the callback to the main looper. The companion's `init` sets the shared `FuelManager`
 * base path, base headers and timeouts once, before any command uses the class. Static helpers
 * read `message` and `type` fields from responses and render HTML, and `showError` turns a failure
 * into a dialog.
 */
package com.landeren.www

import androidx.core.text.HtmlCompat
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

abstract class NetworkCommand(@JvmField protected val context: Context)
{
	/**
	 * Returns at once; the callback later runs on the main thread with either a response or an
	 * error.
	 */
	open fun execute(callback: ResponseCallback) {
		val handler = Handler(Looper.getMainLooper())
		executor.execute { executeAndDeliver(this, handler, callback) }
	}

	/**
	 * Blocks the calling thread; `responseJson` yields (request, response, result), and only the
	 * `Result` is kept and logged.
	 */
	open fun sendRequest(): Result<*, *> {
		val result = buildRequest().responseJson()
		val apiResult = result.third
		logResult(apiResult.component1(), apiResult.component2())
		return apiResult
	}

	protected fun getContext(): Context {
		return context
	}

	/**
	 * Logs one `network_command` event per request with the endpoint, a "true"/"false" success
	 * flag and the error text, which is empty on success.
	 */
	protected fun logResult(response: FuelJson?, error: FuelError?) {
		val args = Bundle()
		args.putString("location", location)
		args.putString("success", if (error == null) "true" else "false")
		args.putString("error", if (error != null) getErrorMessage(error) else "")

		analytics.logEvent("network_command", args)
	}

	protected abstract val location: String

	protected open val params: List<ParamPair>?
		get() = null

	/**
	 * `location` is resolved against the `basePath` set in the companion's `init`. The
	 * `Authentication` header is added only for a logged-in session, while `Identity` is sent on
	 * every request.
	 */
	protected fun buildRequest(): Request {
		val request = Fuel.post(location, params)
		if (UserSession.isLoggedIn) {
			request.header("Authentication" to UserSession.jwt)
		}
		request.header("Identity" to UserSession.fcmToken)
		return request
	}

	/**
	 * Prefers the server's response body, read as HTML, and uses the exception's localized message
	 * only when the body fails to decode or renders empty.
	 */
	private fun getErrorMessage(e: FuelError): String {
		var message: CharSequence = ""
		try {
			message = fromHtml(String(e.errorData, Charset.defaultCharset()))
		} catch (e2: Throwable) {
			// falls back to the exception message below
		}

		if (message.isEmpty()) {
			message = fromHtml(e.exception.localizedMessage ?: "")
		}

		return message.toString()
	}

	/**
	 * Shows a dialog only when the context is a live `Activity`. A 500 status shows a fixed
	 * server-error string, and a 426 status makes OK open the store. Any exception is reported to
	 * Crashlytics instead of being thrown.
	 */
	fun showError(error: FuelError) {
		try {
			val context = context as? Activity
			if (context == null) return
			if (context.isFinishing) return

			val message = if (error.response.statusCode == 500)
				getContext().resources.getString(R.string.serverErrorMessage)
			else
				getErrorMessage(error)

			AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, if (error.response.statusCode == 426) DialogInterface.OnClickListener { _, _ -> AbonApplication.openStore(context) } else null)
				.show()

		} catch (e2: Throwable) {
			FirebaseCrashlytics.getInstance().recordException(e2)
		}
	}

	companion object util {
		private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(AbonApplication.getAppContext())
		private val executor: ExecutorService = Executors.newSingleThreadExecutor()
		init {
			val lang = AbonApplication.locale.language
			// Only the language code "uk" maps to "ua"; every other locale sends "ru".
			val language = if (lang.equals("uk")) "ua" else "ru"
			val httpApi = FuelManager.instance
			httpApi.basePath = "${AbonApplication.getAppContext().getString(R.string.baseUrl)}mobile/1"
			httpApi.baseHeaders = (hashMapOf("User-Agent" to "PortalClient_mobile", "Content-Language" to language, "App-Version" to "1.4.7"))
			httpApi.timeoutInMillisecond = 60000
			httpApi.timeoutReadInMillisecond = 60000
		}

		/**
		 * Runs on the single executor thread. `future.get()` blocks that thread until the callback
		 * finishes on the main thread, so neither the next request nor its delivery starts before
		 * this delivery completes.
		 */
		private fun executeAndDeliver(command: NetworkCommand, handler: Handler, callback: ResponseCallback) {
			val result = command.sendRequest()
			val response = result.component1() as FuelJson?
			val error = result.component2() as FuelError?
			val future = FutureTask({
				deliverResult(callback, response, error)
			}, null)

			handler.post(future)
			future.get()
		}

		private fun deliverResult(callback: ResponseCallback, response: FuelJson?, error: FuelError?) {
			callback.onResponse(response, error)
		}

		/**
		 * True only when an active network exists and reports both the internet and validated
		 * capabilities.
		 */
		fun isNetworkAvailable(context: Context): Boolean {
			val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val activeNetwork = cm.activeNetwork ?: return false
			val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
			return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
					networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		}

		/**
		 * A null response, a non-object body or a missing field gives an empty `Spanned`. Parse
		 * errors are also reported to Crashlytics.
		 */
		fun getHtmlField(response: FuelJson?, field: String): Spanned {
			return try {
				val json = response?.obj()
				if (json == null || !json.has(field))
					HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)
				else
					fromHtml(json.getString(field))
			} catch (e: Throwable) {
				FirebaseCrashlytics.getInstance().recordException(e)
				HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)
			}
		}

		fun fromHtml(str: String): Spanned {
			return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST)
		}

		/**
		 * Returns the `message` field with leading and trailing whitespace trimmed.
		 */
		fun getMessage(response: FuelJson?): Spanned? {
			return getHtmlField(response, "message").trim() as Spanned
		}

		/**
		 * True only when the body is a JSON object whose `type` is exactly "success". A missing
		 * field or a non-object body is recorded and gives false.
		 */
		fun isSuccess(response: FuelJson?): Boolean {
			return try {
				response?.obj()?.getString("type") == "success"
			} catch (e: Throwable) {
				FirebaseCrashlytics.getInstance().recordException(e)
				Log.d("AbonNetworkCommand", "Error checking result status.", e)
				false
			}
		}
	}
}

typealias ParamPair = Pair<String, Any?>

fun interface ResponseCallback {
	fun onResponse(response: FuelJson?, error: FuelError?)
}

fun interface SuccessCallback {
	fun onSuccess(text: Spanned)
}

fun interface Action {
	operator fun invoke()
}
