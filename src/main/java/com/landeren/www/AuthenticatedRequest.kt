/*
 * Defines one command per server endpoint, each giving the NetworkCommand base a location path
 * and, where needed, a parameter list to send. Commands that extend AuthenticatedRequest pass
 * every failed reply through handleError before the caller's callback runs, so a 401 sends a
 * package-limited re-authentication broadcast and other errors are shown; commands that extend
 * NetworkCommand directly skip that step. AbstractDownloadRequest runs its own flow: it calls the
 * endpoint and, on a reply judged successful, hands a file download to the system DownloadManager.
 * DocumentRequest turns execution into a success/error pair that pulls one named field out of the
 * JSON reply.
 */
package com.landeren.www

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Sealed base for commands that need a logged-in session: it adds error handling to the inherited
 * execute and leaves sending the request to NetworkCommand.
 */
sealed class AuthenticatedRequest(context: Context) :
    NetworkCommand(context) {

    /**
     * Wraps the caller's callback: when the reply carries an error, handleError runs first, then
     * the callback gets the same response and error unchanged, so callers still see the failure
     * after the broadcast or message.
     */
    override fun execute(callback: ResponseCallback) {
        super.execute { response, error ->
            error?.let { handleError(it) }
            callback.onResponse(response, error)
        }
    }

    /**
     * Protected so AbstractDownloadRequest, which builds its own response handler instead of
     * calling this class's execute, can apply the same 401 and error-display rules.
     */
    protected fun handleError(error: FuelError) {
        // 401 means the session is no longer valid, so the app is asked to authenticate again
        if (error.response.statusCode == 401) {
            // setPackage keeps the intent inside this app's package, and the second argument means
            // only receivers holding that permission get it.
            context.sendBroadcast(
                Intent("Landeren.NeedAuth").apply { setPackage("com.landeren.www") },
                "com.landeren.www.PRIVATE"
            )
        } else {
            // Every status other than 401 goes to the inherited showError, so a 403 or 500 is
            // shown to the user and no re-authentication is requested.
            showError(error)
        }
    }

    /**
     * Extends NetworkCommand directly, so a 401 from a wrong password reaches the caller without
     * the NeedAuth broadcast that would otherwise ask for login again.
     */
    class Login(private val login: String, private val password: String, context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/login"

        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("login" to login, "password" to password)

        /**
         * execute never calls this; the caller passes in the reply after a successful login. The
         * email is stored first, then the remaining session fields are read from the reply.
         */
        fun saveSession(data: FuelJson) {
            UserSession.email = login
            UserSession.updateFromResponse(data)
        }
    }

    /**
     * No parameters are sent, and since it is a plain NetworkCommand a 401 here is not turned into
     * a NeedAuth broadcast.
     */
    class RefreshToken(context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/refresh_token"
    }

    class Logout(context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/logout"
    }

    /**
     * offset is sent as given; the page size is not set by the client, so paging depends on how
     * many letters the server returns.
     */
    class GetLetters(private val accId: Int, private val offset: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_letters"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "offset" to offset)
    }

    class GetUserSettings(context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_user_settings"
    }

    /**
     * The caller's list is sent unchanged, so it must already use the field names the endpoint
     * expects.
     */
    class SetUserSettings(private val user: List<ParamPair>, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/set_user_settings"

        override val params: List<ParamPair>?
            get() = user
    }

    /**
     * Same pass-through as SetUserSettings: the caller builds the password field names and values.
     */
    class SetUserPassword(private val password: List<ParamPair>, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/set_user_password"

        override val params: List<ParamPair>?
            get() = password
    }

    /**
     * Runs without a session, since the reset code is the only credential sent.
     */
    class ForgotPasswordComplete(private val code: String, context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/forgot_password_complete"

        override val params: List<ParamPair>?
            get() = listOf("code" to code)
    }

    class GetNews(private val offset: Int, context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/get_news"

        override val params: List<ParamPair>?
            get() = listOf("offset" to offset)
    }

    /**
     * count and offset together select a window of orders for the account; all three values are
     * sent as integers in the order shown.
     */
    class GetPaymentOrders(private val accId: Int,
                           private val count: Int,
                           private val offset: Int,
                           context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_payment_orders"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "count" to count, "offset" to offset)
    }

    class GetPaymentMagazines(private val accId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_payment_magazines"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId)
    }

    /**
     * Amounts stay strings and go out exactly as typed, with no parsing or rounding, so the caller
     * decides their format.
     */
    class CreateOrder(private val accId: Int,
                      private val magazineId: Int,
                      private val sumPay: String,
                      private val commission: String,
                      context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/create_order"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId,
                           "magazine_id" to magazineId,
                           "commission" to commission,
                           "sum_pay" to sumPay)
    }

    /**
     * Downloads an order document. It asks this location for the file id but fetches the file
     * through the same download action as DownloadTicket, so only the endpoint and parameters
     * differ.
     */
    class GetPaymentOrder(private val accId: Int, private val siteOrderId: String, context: Context) : AbstractDownloadRequest(context) {
        override val location: String
            get() = "/get_payment_order"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "site_order_id" to siteOrderId)

        override val descriptionRes: Int
            get() = R.string.downloadDescription

        override val fileNameRes: Int
            get() = R.string.downloadFileName

        override val downloadAction: String
            get() = "do_download_ticket"
    }

    class GetPaymentError(private val accId: Int,
                          private val siteOrderId: String,
                          context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_payment_error"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "site_order_id" to siteOrderId)
    }

    /**
     * Fetched through DocumentRequest.fetch, which succeeds only when the reply object contains
     * the license key.
     */
    class GetLicense(context: Context) : DocumentRequest(context) {
        override val location: String
            get() = "/get_license"

        override val jsonKey: String
            get() = "license"
    }

    class GetPrivacy(context: Context) : DocumentRequest(context) {
        override val location: String
            get() = "/get_privacy"

        override val jsonKey: String
            get() = "privacy"
    }

    /**
     * Plain NetworkCommand with no parameters; the caller receives the FAQ reply as the server
     * sends it.
     */
    class GetFaq(context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/get_faq"
    }

    /**
     * Sends no request at all: it opens the site's feedback page in an external app.
     */
    class Feedback(context: Context) : NetworkCommand(context) {
        /**
         * Unlike other commands, this is the full site URL from resources rather than a path,
         * because the page is opened outside the app.
         */
        override val location: String
            get() = context.resources.getString(R.string.siteUrl)

        override fun execute(callback: ResponseCallback) {
            // The literal is appended directly, so the siteUrl resource must end with a slash for
            // the page address to be well formed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location + "feedback"))
            // Checking for a handling activity first avoids the exception startActivity would
            // throw when no browser is installed.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.chooserTitle)))
            } else {
                Toast.makeText(context, R.string.noAppFound, Toast.LENGTH_LONG).show()
            }
            // The callback always receives null response and null error, whether the chooser
            // opened or only the toast was shown, so callers cannot tell the two apart.
            callback.onResponse(null, null)
        }
    }

    /**
     * Sent without a session; the address goes under the same name that Register uses.
     */
    class ForgotPassword(private val email: String, context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/forgot_password"

        override val params: List<ParamPair>?
            get() = listOf("reg_mail" to email)
    }

    /**
     * Both password fields are sent unchanged, so whether they match is decided on the server.
     */
    class Register(private val email: String,
                   private val password: String,
                   private val passwordConfirm: String,
                   private val firstName: String,
                   private val lastName: String,
                   private val phone: String,
                   context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/register"

        override val params: List<ParamPair>?
            get() = listOf("reg_mail" to email,
                           "reg_password" to password,
                           "reg_password_confirm" to passwordConfirm,
                           "phone" to phone,
                           "first_name" to firstName,
                           "last_name" to lastName)
    }

    class MakeOshadPayment(private val accId: Int,
                           private val siteOrderId: String,
                           private val sumPay: String,
                           context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/make_oshad_payment"

        /**
         * Returns a fresh ArrayList on each access, so callers may modify it without affecting
         * later requests.
         */
        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("acc_id" to accId,
                                "site_order_id" to siteOrderId,
                                "sum_pay" to sumPay)
    }

    class MakePlatonPayment(private val accId: Int,
                            private val siteOrderId: String,
                            private val sumTotal: String,
                            private val sumTotalWithCommission: String,
                            private val commission: String,
                            private val payments: Map<String, String>,
                            context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/make_platon_payment"

        /**
         * Rebuilt on every access, so later changes to the map show up in the next request.
         */
        override val params: List<ParamPair>?
            get() {
                // The five fixed fields come first; "payment" carries the total including
                // commission, while "sum_pay" carries the total without it.
                val params = arrayListOf<ParamPair>("acc_id" to accId,
                                                    "site_order_id" to siteOrderId,
                                                    "commission" to commission,
                                                    "sum_pay" to sumTotal,
                                                    "payment" to sumTotalWithCommission)
                // Map entries follow the fixed ones in the map's iteration order; for example, two
                // entries give seven parameters in all.
                for (p in payments.entries) {
                    params.add(p.key to p.value)
                }
                return params
            }
    }

    /**
     * Only the order id is sent, with no account id, so the server identifies the order by that id
     * alone.
     */
    class CheckPaymentStatus(private val siteOrderId: String, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/check_payment_status"

        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("site_order_id" to siteOrderId)
    }

    /**
     * The ticket id is sent as "id"; the server's reply must hold the file id that enqueueDownload
     * puts into the download address.
     */
    class DownloadTicket(private val accId: Int, private val ticketId: Int, context: Context) : AbstractDownloadRequest(context) {
        override val location: String
            get() = "/download_ticket"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "id" to ticketId)

        override val descriptionRes: Int
            get() = R.string.downloadDescription

        override val fileNameRes: Int
            get() = R.string.downloadFileName

        override val downloadAction: String
            get() = "do_download_ticket"
    }

    class RefreshPaymentOrder(private val accId: Int, private val siteOrderId: String, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/refresh_payment_order"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "site_order_id" to siteOrderId)
    }

    /**
     * Extends NetworkCommand directly, so marking a letter read gets no 401 broadcast or error
     * display, unlike RemoveLetter.
     */
    class ReadLetter(private val accId: Int, private val letterId: Int, context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/read_letter"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "letter_id" to letterId)
    }

    class RemoveLetter(private val accId: Int, private val letterId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/remove_letter"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "letter_id" to letterId)
    }

    /**
     * "src_cat" is always sent as 1; callers cannot choose another value.
     */
    class SendLetter(private val accId: Int, private val text: String, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/send_letter"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId,
                           "text" to text,
                           "src_cat" to 1)
    }

    /**
     * A null year means the parameter is left out entirely, rather than sent empty.
     */
    class GetBilling(private val accId: Int, private val year: Short?, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_billing"

        override val params: List<ParamPair>?
            get() {
                // Starts with only the account id; for example, GetBilling(7, null) sends one
                // parameter and GetBilling(7, 2023) sends two.
                val params = mutableListOf<ParamPair>("acc_id" to accId)
                year?.let { params.add("year" to it) }
                return params
            }
    }


    class GetOrgs(context: Context) : NetworkCommand(context) {
        override val location: String
            get() = "/get_orgs"
    }

    /**
     * Parameters are declared before location here, but that order has no effect; the four values
     * are sent as listed.
     */
    class AddAccount(private val orgId: Int, private val serviceId: Int, private val accNum: String, private val sumPay: String, context: Context) : AuthenticatedRequest(context) {

        override val params: List<ParamPair>?
            get() = listOf("org_id" to orgId,
                           "service_id" to serviceId,
                           "account" to accNum,
                           "sum_pay" to sumPay)

        override val location: String
            get() = "/add_account"
    }

    /**
     * counterJson must already be serialized by the caller; it is sent as a single string under
     * "dev_array".
     */
    class SendCounter(private val accId: Int, private val counterJson: String, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/send_counter"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId,
                           "dev_array" to counterJson)
    }

    class CreateTicket(private val accId: Int, private val sumPay: String, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/create_ticket"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "sum_pay" to sumPay)
    }

    class RemoveTicket(private val accId: Int, private val ticketId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/remove_ticket"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "id" to ticketId)
    }

    /**
     * Identified by the account number string and organization id instead of the numeric acc_id
     * the other account commands use.
     */
    class RemoveAccount(private val account: String, private val organization: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/remove_account"

        override val params: List<ParamPair>?
            get() = listOf("account" to account, "organization" to organization)
    }

    class GetSaldoServices(private val accId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_saldo_services"

        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("acc_id" to accId)
    }

    class GetPushState(context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_push_state"
    }

    /**
     * The Boolean is passed as-is; how it turns into a request value depends on NetworkCommand's
     * encoding of parameters.
     */
    class SetPushState(private val sendPush: Boolean, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/set_push_state"

        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("send_push" to sendPush)
    }

    class SendCheckTermInfo(private val accId: Int, private val devId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/send_checkterm_info"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId, "dev_id" to devId)
    }

    /**
     * operdate and cubes are strings passed through unchanged, so their format is set by the
     * caller.
     */
    class GetPowerFactors(private val accId: Int,
                          private val operdate: String,
                          private val cubes: String,
                          context: Context) : AuthenticatedRequest(context) {

        override val location: String
            get() = "/get_power_factors"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId,
                           "operdate" to operdate,
                           "cubes" to cubes)
    }

    class GetTicketsList(private val accId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_tickets_list"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId)
    }


    class GetAccountInfo(private val accountId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_account_info"

        override val params: ArrayList<ParamPair>?
            get() = arrayListOf("account_id" to accountId)
    }

    class GetDevice(private val accId: Int, context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_device"

        override val params: List<ParamPair>?
            get() = listOf("acc_id" to accId)
    }

    class GetAccounts(context: Context) : AuthenticatedRequest(context) {
        override val location: String
            get() = "/get_accounts"
    }

    /**
     * Base for endpoints whose successful reply starts a file download; subclasses supply the
     * download action, description resource and file-name resource.
     */
    abstract class AbstractDownloadRequest(context: Context) : AuthenticatedRequest(context) {
        /**
         * Null until a download has been queued; it then holds the DownloadManager id, and only
         * enqueueDownload sets it.
         */
        var downloadId: Long? = null
            private set

        /**
         * Does not call the inherited execute, so the 401 and error-display step is repeated here
         * with handleError.
         */
        override fun execute(callback: ResponseCallback) {
            val endpoint = buildRequest()
            endpoint.responseJson { _, _, result ->
                val (response, error) = result
                // onResult sees the raw reply before any download decision, including replies that
                // carry an error.
                onResult(response, error)

                var fuelError = error
                if (fuelError == null) {
                    if (shouldDownload(response)) {
                        try {
                            // Runs only when the HTTP call succeeded and shouldDownload agrees; a
                            // failure here is not passed to handleError.
                            enqueueDownload(response)
                        } catch (e: Exception) {
                            // Turns a download failure into a FuelError so the callback below
                            // still gets a non-null error even though the HTTP call itself
                            // succeeded.
                            fuelError = FuelError.wrap(e)
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                        }

                    }
                } else {
                    handleError(fuelError)
                }
                // Runs in every case, with either the original HTTP error, the wrapped download
                // error, or null.
                callback.onResponse(response, fuelError)
            }
        }

        private fun enqueueDownload(response: FuelJson?) {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Stringifies whatever downloadId returns; a reply without an id gives the text "null"
            // in the address.
            val downloadId = downloadId(response).toString()

            // The address is basePath, slash, action, slash, id: for an id of 42, the ticket
            // action gives basePath + "/do_download_ticket/42". Wi-Fi and mobile data are allowed
            // but not roaming, and the notification stays after completion.
            val req = DownloadManager.Request(Uri.parse(FuelManager.instance.basePath + "/" + downloadAction + "/" + downloadId))
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setTitle(context.resources.getString(R.string.downloadTitle))
                    .setDescription(context.resources.getString(descriptionRes))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            context.resources.getString(fileNameRes,
                                    SimpleDateFormat("yyyyMMdd_HHmmss", AbonApplication.locale).format(Date())))
            // Queuing returns at once; the system then downloads the file into the public
            // Downloads folder, named by the file-name resource filled with the current local date
            // and time.
            this.downloadId = downloadManager.enqueue(req)
        }


        protected abstract val descriptionRes: Int

        protected abstract val fileNameRes: Int

        protected abstract val downloadAction: String

        /**
         * Empty by default; subclasses override it to inspect the reply before the download step.
         */
        protected open fun onResult(response: FuelJson?, error: FuelError?) {}

        /**
         * By default a download starts only when util.isSuccess accepts the reply.
         */
        protected open fun shouldDownload(response: FuelJson?): Boolean = util.isSuccess(response)

        /**
         * Reads "id" from the reply object; a null reply, or one without that key, yields null.
         */
        protected open fun downloadId(response: FuelJson?): Any? = response?.obj()?.opt("id")
    }

    /**
     * Extends NetworkCommand directly, so errors get no 401 broadcast or message and only lead to
     * onError.
     */
    abstract class DocumentRequest(context: Context) : NetworkCommand(context) {

        protected abstract val jsonKey: String

        /**
         * Combines three failure cases into one onError: an error or null reply, a reply that is
         * not a JSON object, or an object without jsonKey.
         */
        fun fetch(onSuccess: SuccessCallback, onError: Action) {
            execute { response, error ->
                val json: JSONObject?
                if (error == null && response != null) {
                    json = try {
                        response.obj()
                    } catch (e: JSONException) {
                        // Parse failures are recorded and then handled like a missing key, so the
                        // caller only sees onError.
                        FirebaseCrashlytics.getInstance().recordException(e)
                        null
                    }
                } else {
                    json = null
                }

                if (json == null || !json.has(jsonKey)) {
                    onError()
                } else {
                    // Reached only when the key exists; getHtmlField reads the field's text from
                    // the reply for onSuccess.
                    onSuccess.onSuccess(getHtmlField(response, jsonKey))
                }
            }
        }
    }
}
