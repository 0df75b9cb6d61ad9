package app.billing.chart

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.landeren.www.R
import app.res.ScrollEdgeTouchListener
import app.ui.AccountCardFragment

import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand
import com.landeren.www.model.Letter
import com.landeren.www.model.Letters

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import java.text.SimpleDateFormat
import java.util.Date

import databinding.LetterFragmentBinding
import databinding.LetterItemBinding

/**
 * Shows the letters of the current accountCard in a reversed list. Pulling past the top loads
 * older letters and pulling past the bottom reloads from the start. The input field posts a new
 * letter, and the delete button removes an unread outgoing letter. A broadcast for this account
 * triggers a reload.
 */
class LetterFragment : AccountCardFragment() {

	/** Binding of this fragment's view. */
	private var binding: LetterFragmentBinding? = null
	/** The letters loaded so far. */
	private var letters: Letters? = null
	/** Id of the letter selected in the list. */
	private var selectedLetterId: Int? = null

	/**
	 * Registered in onResume and unregistered in onPause, so notifications only reach the fragment
	 * while it is resumed.
	 */
	private val notificationReceiver = NotificationReceiver()

	/**
	 * The receiver is registered with a permission string, so only senders that hold that
	 * permission can deliver to it.
	 */
	override fun onResume() {
		super.onResume()
		val filter = IntentFilter("com.landeren.www.ABON_SHOW_NOTIFICATION")
		// From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity?.registerReceiver(notificationReceiver, filter, "com.landeren.www.PRIVATE",
				null, Context.RECEIVER_NOT_EXPORTED)
		} else {
			// Older APIs have no flags parameter, so this overload is the only option there.
			@Suppress("UnspecifiedRegisterReceiverFlag")
			activity?.registerReceiver(notificationReceiver, filter,
				"com.landeren.www.PRIVATE", null)
		}
	}

	override fun onPause() {
		super.onPause()
		// This must stay paired with the registration in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		activity?.unregisterReceiver(notificationReceiver)
	}

	/**
	 * The content starts hidden until letters exist. If the card is not loaded yet, the first page
	 * is fetched later by onCardLoaded instead of here.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		updateEmptyState()
		if (accountCard != null) loadMore()
		requestPermissionsIfNeeded()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View {
		binding = LetterFragmentBinding.inflate(inflater, container, false)
		val root = binding!!.root

		// With reverseLayout, item 0 is drawn at the bottom. New letters inserted at index 0
		// appear at the bottom, and older pages grow toward the top.
		binding!!.lettersList.layoutManager = LinearLayoutManager(binding!!.lettersList.context).apply {
			reverseLayout = true
		}
		// letters lives on the fragment, so after the view is recreated the new adapter starts
		// with the letters already loaded.
		binding!!.lettersList.adapter = LetterAdapter(letters)
		// Overscroll at the top edge pages in older letters. Overscroll at the bottom edge reloads
		// from offset 0.
		binding!!.lettersList.setOnTouchListener(ScrollEdgeTouchListener(
			::onOverscrollTop,
			::onOverscrollBottom
		))
		binding!!.sendButton.setOnClickListener(::onSendButtonClick)
		val inputField = binding!!.inputField
		inputField.imeOptions = EditorInfo.IME_ACTION_DONE
		inputField.setRawInputType(InputType.TYPE_CLASS_TEXT)
		inputField.setOnEditorActionListener(::onEditorAction)
		inputField.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				// INVISIBLE rather than GONE keeps the button's layout space, so the field does
				// not resize as text appears or is cleared.
				binding?.sendButton?.visibility = if ((s?.length ?: 0) > 0) View.VISIBLE else View.INVISIBLE
			}
			override fun afterTextChanged(s: Editable?) {}
		})

		return root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// The view is gone, so every later callback reaches the views through binding? and does
		// nothing when it is null.
		binding = null
	}

	override fun onCardLoaded() {
		loadMore()
	}

	/**
	 * Progress visibility also serves as the busy flag that fetchLetters reads through
	 * isProgressVisible.
	 */
	override fun setLoadingState(show: Boolean) {
		binding?.progressView?.visibility = if (show) View.VISIBLE else View.GONE
	}

	@Suppress("FunctionName")
	private fun checkTopAndLoad() {
		binding?.lettersList?.let {
			// canScrollVertically(-1) is false when the list cannot scroll up, meaning the oldest
			// loaded letter is visible. Another page is then requested, which repeats until the
			// screen is filled or hasArch is false.
			if (!it.canScrollVertically(-1)) loadMore()
		}
	}

	private fun loadMore() {
		// With nothing loaded the first page is fetched at offset 0. After that, pages are fetched
		// only while the server reports more through hasArch, starting at letters.offset.
		if (letters == null || letters!!.hasArch)
			fetchLetters(letters?.offset ?: 0, ::appendLetters)
	}

	private fun onOverscrollTop() { loadMore() }

	private fun onOverscrollBottom() { refreshLetters() }

	@Suppress("UNUSED_ANONYMOUS_PARAMETER", "FunctionName")
	private fun onSendButtonClick(v: View) { submitInput() }

	@Suppress("FunctionName")
	private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
		// IME_ACTION_UNSPECIFIED also covers the hardware Enter key, which calls this on key-down
		// and again on key-up; only key-down sends. Returning false for other actions leaves them
		// to default handling.
		if (actionId != EditorInfo.IME_ACTION_UNSPECIFIED && actionId != EditorInfo.IME_ACTION_DONE)
			return false
		// The soft keyboard passes a null event, and null is not ACTION_UP, so a tap on Done sends
		// once. A hardware Enter sends only on its key-down call.
		if (event?.action != KeyEvent.ACTION_UP) submitInput()
		return true
	}

	/** Loads letters from the network. */
	private fun fetchLetters(offset: Int, success: (Letters) -> Unit) {
		// Calls made while a request shows progress are dropped, not queued. This includes calls
		// made while a letter is being sent.
		if (accountCard == null || isProgressVisible()) return
		setLoadingState(true)
		// The callback can arrive after the fragment is detached, and isAdded guards the resources
		// and activity use that follows.
		AuthenticatedRequest.GetLetters(accountCard!!.id, offset, requireContext()).execute { response, err ->
			if (!isAdded) return@execute
			setLoadingState(false)
			if (err == null) {
				val parsed = Letters.fromJson(response)
				val errMsg = parsed?.error ?: ""
				// A null parse result with no error text also takes the error branch, so its toast
				// shows an empty message. A transport error (err non-null) shows nothing.
				if (errMsg.isEmpty() && parsed != null) {
					// The page is stored before the adapter is refreshed. The read marking and the
					// delayed top check then see the updated list.
					success(parsed)
					refreshAdapter()
					updateEmptyState()
					markIncomingRead()
					// Chains further page loads until the list is tall enough to scroll.
					checkScrollableAfterDelay()
				} else {
					var msg = resources.getString(R.string.fetchLettersError, NetworkCommand.fromHtml(errMsg))
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	/** Deletes the selected letter on the server. */
	private fun deleteSelectedLetter() {
		// selectedLetterId is set by confirmDelete just before this call.
		if (accountCard == null || selectedLetterId == null) return
		setLoadingState(true)
		AuthenticatedRequest.RemoveLetter(accountCard!!.id, selectedLetterId!!, requireContext())
			.execute { response, err ->
			if (!isAdded) return@execute
			setLoadingState(false)
			if (err == null) {
				if (NetworkCommand.isSuccess(response)) {
					// The local list loses the letter at once. The refresh then merges a fresh
					// first page from the server.
					letters?.removeLetter(selectedLetterId!!)
					// Loading was cleared just above, so this fetch is not blocked by the busy
					// check.
					refreshLetters()
				} else {
					val msg = resources.getString(R.string.deleteLetterError,
						NetworkCommand.getMessage(response))
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	/** Sends the letter to the server. */
	private fun postLetter(letter: Letter) {
		// submitInput has already turned loading on and checked accountCard, so neither is
		// repeated here.
		AuthenticatedRequest.SendLetter(accountCard!!.id,
			letter.message, requireContext()).execute { response, err ->
			if (!isAdded) return@execute
			setLoadingState(false)
			if (err == null) {
				if (NetworkCommand.isSuccess(response)) {
					// This is the same object inserted into the list, so the shown item stops
					// being pending on the next bind.
					letter.pending = false
					refreshLetters()
				} else {
					val msg = resources.getString(R.string.sendLetterError,
						NetworkCommand.getMessage(response))
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	/** Reloads the letters from the start with fetchLetters. */
	private fun refreshLetters() {
		// Offset 0 with merge keeps pages loaded earlier, while append is used for older pages.
		fetchLetters(0, ::mergeLetters)
	}

	/** Submits the text of the input field as a letter. */
	private fun submitInput() {
		// Reached only from the send button and editor action, which exist only while the view
		// does.
		val b = binding!!
		val msg = b.inputField.text.toString()
		if (accountCard == null || msg.isEmpty()) return
		setLoadingState(true)
		// The timestamp is local device time in day.month.year hour:minute:second form, shown
		// until the refresh brings the server's copy.
		val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", AbonApplication.getLocale())
		val timestamp = format.format(Date())
		// Marked pending so it gets the pending background and can be removed locally before the
		// server confirms it.
		val letter = Letter(0, null, msg, timestamp, false,
			pending = true)
		// If nothing has loaded yet, the letter is not shown but is still posted.
		if (letters != null) letters!!.letters?.add(0, letter)
		refreshAdapter()
		// Clearing the field fires the text watcher, which hides the send button.
		b.inputField.text = null
		postLetter(letter)
	}

	/** Marks unread incoming letters as read. */
	private fun markIncomingRead() {
		// One ReadLetter request is sent per unread incoming letter. readed changes only on a
		// successful reply, and the adapter is not refreshed, so backgrounds update on the next
		// bind.
		if (letters?.letters != null && accountCard != null)
			for (letter in letters!!.letters!!) {
				if (letter.incoming && !letter.readed) {
					AuthenticatedRequest.ReadLetter(accountCard!!.id, letter.id,
						requireContext()).execute { response, err ->
						if (isAdded && err == null &&
							NetworkCommand.isSuccess(response)) letter.readed = true
					}
				}
			}
		// The unread count is reset and RESULT_OK is set right away, regardless of whether those
		// requests succeed.
		accountCard?.accountData?.newLettersCount = 0
		activity?.setResult(Activity.RESULT_OK)
	}

	/** Hands the letters to the list's adapter and refreshes it. */
	private fun refreshAdapter() {
		val list = binding?.lettersList
		if (list != null) {
			(list.adapter as LetterAdapter).setLetters(letters)
			list.adapter?.notifyDataSetChanged()
		}
	}

	/** Hides or shows the content according to lettersBlocked. */
	private fun updateEmptyState() {
		// Stays hidden both before the first page arrives and when the server blocks letters.
		binding?.contentView?.visibility =
			if (letters == null || letters!!.lettersBlocked) View.GONE else View.VISIBLE
	}

	/** Requests the notification permission. */
	@Suppress("DEPRECATION")
	private fun requestPermissionsIfNeeded() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(requireContext(),
					Manifest.permission.POST_NOTIFICATIONS) !=
				PackageManager.PERMISSION_GRANTED
			) {
				// registerForActivityResult must run before the fragment reaches STARTED, and
				// onViewCreated comes before onStart. Each call without the permission registers a
				// new launcher.
				val launcher = registerForActivityResult(
					ActivityResultContracts.RequestPermission()
				) { onPermissionResult(it) }
				// When a rationale is due, the request is launched only after OK; Cancel does
				// nothing.
				if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					AlertDialog.Builder(requireActivity())
						.setMessage(R.string.notificationRationale)
						.setNegativeButton(android.R.string.cancel) {
							dialog: DialogInterface?, which: Int -> onCancelClicked(dialog, which) }
						.setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
							onPermissionConfirmed(launcher, dialog, which) }
						.show()
				} else {
					launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
				}
			}
		}
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onCancelClicked(dialog: DialogInterface?, which: Int) {
		// No action required
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onPermissionConfirmed(launcher: ActivityResultLauncher<String>,
									  dialog: DialogInterface?, which: Int) {
		launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onPermissionResult(isGranted: Boolean) {
		// No action required
	}

	/** After 500 ms, loads more if the list cannot scroll up any further. */
	private fun checkScrollableAfterDelay() {
		// The 500 ms delay lets the list lay out the new items before its scroll range is checked.
		Handler(Looper.getMainLooper()).postDelayed({ checkTopAndLoad() }, 500)
	}

	/** Tells whether the progress view is shown. */
	private fun isProgressVisible(): Boolean {
		return binding?.progressView?.visibility == View.VISIBLE
	}

	private fun appendLetters(data: Letters) {
		// The first page becomes the list, and later pages are appended to it.
		if (letters == null) letters = data else letters!!.append(data)
	}

	private fun mergeLetters(data: Letters) {
		// The first fetch becomes the list; otherwise the fresh first page is merged in.
		if (letters == null) letters = data else letters!!.merge(data)
	}

	/**
	 * letters here is the adapter's own copy of the reference, replaced through setLetters by
	 * refreshAdapter.
	 */
	inner class LetterAdapter(private var letters: Letters?) :
		RecyclerView.Adapter<LetterViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LetterViewHolder {
			val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.letter_item, parent, false)
			return LetterViewHolder(view)
		}

		fun setLetters(letters: Letters?) {
			this.letters = letters
		}

		override fun onBindViewHolder(holder: LetterViewHolder, position: Int) {
			// Position 0 is the first element, which reverseLayout places at the bottom.
			val obj = letters?.letters?.get(position)
			holder.bind(obj)
		}

		override fun getItemCount(): Int {
			return letters?.letters?.size ?: 0
		}
	}

	inner class LetterViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
		/** Binding of this holder's item view. */
		private val binding: LetterItemBinding = LetterItemBinding.bind(mView)
		/** The letter this holder shows. */
		private var letter: Letter? = null

		@Suppress("UNUSED_ANONYMOUS_PARAMETER")
		fun bind(obj: Letter?) {
			// Stored so the click and delete handlers act on the letter this recycled holder
			// currently shows.
			letter = obj
			binding.messageText.text = obj?.message
			binding.timestampText.text = obj?.timestamp
			binding.authorText.text = obj?.author

			bindAlignment()
			bindBackground()

			binding.deleteButton.setOnClickListener(::onLetterClicked)
		}

		@Suppress("UNUSED_ANONYMOUS_PARAMETER")
		private fun onLetterClicked(view: View?) {
			// Only outgoing letters not yet read can be deleted. This matches bindAlignment, which
			// shows the button only for them.
			if (letter != null && !letter!!.incoming && letter!!.readed == false) {
				AlertDialog.Builder(activity)
					.setMessage(R.string.confirmDeleteMessage)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok) { dialog: DialogInterface,
																which: Int -> confirmDelete(dialog, which) }
					.show()
			}
		}

		@Suppress("UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER")
		private fun confirmDelete(dialog: DialogInterface, which: Int) {
			// A pending letter has no server id yet, so it is only removed from the list.
			if (letter?.pending == true) {
				letters?.letters?.remove(letter)
				refreshAdapter()
				return
			}
			selectedLetterId = letter?.id
			deleteSelectedLetter()
		}

		private fun bindBackground() {
			// Holders are recycled, so the default is set first. An incoming read letter keeps it,
			// and every other case replaces it: incoming unread gets incoming, outgoing pending
			// gets pending, outgoing read gets sent, outgoing unread gets unread.
			binding.backgroundView.background = ContextCompat.getDrawable(activity!!, R.drawable.letter_background_default)
			letter?.let {
				binding.backgroundView.background = if (letter!!.incoming) {
					if (letter!!.readed)
						binding.backgroundView.background
					else
						ContextCompat.getDrawable(activity!!, R.drawable.letter_background_incoming)
				} else {
					if (letter!!.pending)
						ContextCompat.getDrawable(activity!!, R.drawable.letter_background_pending)
					else
						if (letter!!.readed)
							ContextCompat.getDrawable(activity!!, R.drawable.letter_background_sent)
						else
							ContextCompat.getDrawable(activity!!, R.drawable.letter_background_unread)
				}
			}
		}

		private fun bindAlignment() {
			// Reset on every bind because recycled holders may still show the button from a
			// previous letter.
			binding.deleteButton.visibility = View.GONE

			if (letter?.incoming == true) {
				binding.bubble.gravity = Gravity.START
				binding.authorText.visibility = View.VISIBLE
			} else {
				binding.bubble.gravity = Gravity.END
				binding.authorText.visibility = View.GONE
				// Checking readed == false, rather than !readed, leaves the button hidden when
				// letter is null.
				if (letter?.readed == false)
					binding.deleteButton.visibility = View.VISIBLE
			}
		}
	}

	private inner class NotificationReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			// The broadcast carries another Intent in its "intent" extra. API 33 adds the typed
			// getter, and older versions use the deprecated one.
			val inner = if (intent == null) null else
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					intent.getParcelableExtra("intent", Intent::class.java)
				else
					@Suppress("DEPRECATION") intent.getParcelableExtra<Intent>("intent")
			// Reacts only when the inner intent names this fragment's accountId. Intents without
			// acc_id are ignored rather than matched against the default 0.
			if (inner != null && inner.hasExtra("acc_id") &&
				inner.getIntExtra("acc_id", 0) == accountId) {
				// Sets the result code that the sender of an ordered broadcast reads back once
				// receivers finish.
				resultCode = Activity.RESULT_CANCELED
				refreshLetters()
			}
		}
	}
}
