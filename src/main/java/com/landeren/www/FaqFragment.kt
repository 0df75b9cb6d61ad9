/*
 * Shows a list of question-and-answer pairs fetched from the server, and keeps the fetched Faq
 * across recreation through the saved-state Bundle. onCreateView restores any saved Faq and
 * attaches an adapter that reads the fragment's faq field directly, so the list stays empty until
 * data arrives. onViewCreated starts a request only when nothing was restored. On success the
 * field is replaced and the adapter redrawn, while a LoadingActivity host, if there is one, is
 * told when the request starts and ends.
 */
package com.landeren.www

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.LoadingActivity
import com.landeren.www.model.Faq
import com.landeren.www.model.FaqData
import ui.binding.CardEntryPairBinding
import ui.binding.RecyclerBinding

class FaqFragment : Fragment() {
    private var binding: RecyclerBinding? = null
    /**
     * Stays null until it is restored or loaded, and the adapter reports zero items while it is
     * null.
     */
    private var faq: Faq? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        if (savedInstanceState != null && savedInstanceState.containsKey("faq")) {
            // API 33 and above use the typed getSerializable overload; older versions use the
            // untyped call with a safe cast, which gives null when the stored value is not a Faq.
            faq = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getSerializable("faq", Faq::class.java)
            } else {
                savedInstanceState.getSerializable("faq") as? Faq
            }
        }

        binding = RecyclerBinding.inflate(
            inflater, container, false
        )

        with(binding!!.recyclerView) {
            layoutManager = LinearLayoutManager(context)
            adapter = FaqAdapter()
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared when the view is destroyed, which is why refreshList reaches the RecyclerView
        // only through safe calls.
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("faq", faq)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        if (faq == null) loadFaq()
    }

    private fun loadFaq() {
        val request = AuthenticatedRequest.GetFaq(requireContext())
        setLoading(true)
        request.execute { response, e ->
            if (!isAdded) return@execute
            setLoading(false)
            when {
                e != null -> request.showError(e)
                // Only an error-free, successful response replaces faq; any other response leaves
                // the earlier data in place and shows a toast.
                NetworkCommand.util.isSuccess(response) -> {
                    faq = Faq.fromJson(response)
                    refreshList()
                }
                else -> Toast.makeText(activity, R.string.requestFailed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun refreshList() {
        binding?.recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun setLoading(load: Boolean) {
        val activity = activity
        if (activity is LoadingActivity) {
            activity.setLoading(load)
        }
    }

    inner class FaqAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.card_entry_pair, parent, false
            )
            return FaqViewHolder(view)
        }

        /**
         * Returns zero when either faq or its list is null.
         */
        override fun getItemCount(): Int = faq?.faq?.size ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as FaqViewHolder, position)
        }

        fun bindItem(holder: FaqViewHolder, position: Int) {
            holder.bind(faq?.faq?.get(position))
        }
    }

    class FaqViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private val binding: CardEntryPairBinding = CardEntryPairBinding.bind(mView)

        fun bind(data: FaqData?) {
            // The question fills entryTwo and the answer fills entryOne; a null item clears both
            // values.
            binding.entryTwo.value = data?.question
            binding.entryOne.value = data?.answer
        }
    }

    companion object {
        fun create(): FaqFragment {
            return FaqFragment()
        }
    }
}
