/*
 * Shows a news list that grows by pages. It fetches the first page when the view is created and
 * the next page whenever the list is scrolled to its bottom, passing the current item count as the
 * offset. The progress bar's visibility guards against overlapping requests. On save, the loaded
 * items go to shared preferences as Gson JSON, and the bundle holds only the preference key. On
 * restore, that JSON is parsed back and the stored entry is cleared.
 */
package com.landeren.www

import ui.binding.FragmentNewsBinding
import ui.binding.ItemNewsBinding
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landeren.www.model.NewsItem
import com.landeren.www.model.NewsList
import com.google.gson.Gson

class NewsFragment : Fragment() {
	companion object NewsFragmentFactory {
		fun newInstance(): NewsFragment {
			return NewsFragment()
		}
	}

	object factory {
		/**
		 * Delegates to the companion's `newInstance`, so both routes build the same fragment.
		 */
		fun create(): NewsFragment = newInstance()
	}

	private var binding: FragmentNewsBinding? = null
	private val newsList = NewsList()

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// The saved bundle holds only the preference key. The JSON is read under that key and then
		// overwritten with an empty string, so it is restored at most once.
		if (savedInstanceState?.containsKey("news_data") == true) {
			val key = savedInstanceState.getString("news_data")
			if (key != null) {
				PreferencesProvider.preferences.let {
                    val data = it.getString(key, "")
                    if (data != null) {
                        if (data.isNotEmpty())
                            newsList.fromJson(data)
                        val editor = it.edit()
                        editor.putString(key, "")
                        editor.apply()
                    }
                }
			}
		}
		binding = FragmentNewsBinding.inflate(inflater, container, false)
		val root = binding!!.root

		val newsRecycler = binding!!.newsRecycler
		newsRecycler.layoutManager = LinearLayoutManager(context)
		newsRecycler.adapter = NewsAdapter()
		newsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				// `canScrollVertically(1)` is false at the bottom, and also when the items do not
				// fill the screen, so a short list keeps requesting pages.
				if (!recyclerView.canScrollVertically(1))
					fetchNews()
			}
		})

		return root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	/**
	 * Writes the whole list as JSON under a fixed key and stores only that key in the bundle.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		val key = "news_data"
		outState.putString("news_data", key)
		PreferencesProvider.preferences.let {
			val json = Gson().toJson(newsList)
			val editor = it.edit()
			editor.putString(key, json)
			editor.apply()
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		fetchNews()
	}

	private fun fetchNews() {
		// Returns without work when the view is gone.
		val binding = binding ?: return
		// A visible progress bar means a request is in flight. This stops repeated `onScrolled`
		// calls from sending the same offset twice.
		if (binding.newsProgressBar.visibility == View.VISIBLE) return

		// For example, with 20 items already loaded, the next request asks for news from offset
		// 20.
		val offset = newsList.size
		val newsRequest = AuthenticatedRequest.GetNews(offset, requireContext())

		binding.newsProgressBar.setVisibility(View.VISIBLE)

		// The callback runs on the main thread. The `isAdded` check stops it from touching the
		// fragment's views after the fragment has been detached.
		newsRequest.execute { response, error ->
			if (isAdded) {
				binding.newsProgressBar.setVisibility(View.GONE)

				if (error == null) {
					if (response != null) {
						// Passes the new page to `newsList` and redraws the whole adapter.
						newsList.fromJson(response)
						binding.newsRecycler.adapter!!.notifyDataSetChanged()
					}
				} else {
					newsRequest.showError(error)
				}
			}
		}
	}

	inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		private val binding = ItemNewsBinding.bind(view)

		init {
			binding.linkButton.setOnClickListener {
				openLink(it)
			}
		}

		/**
		 * Stores the item id in the link button's tag so that `openLink` can read it later without
		 * keeping a reference to the item.
		 */
		fun bind(item: NewsItem) {
			binding.date.let { it.text = item.date}
			binding.org.let {it.text = item.org}
			binding.title.let {it.text = item.title}
			binding.introtext.let {it.text = NetworkCommand.fromHtml(item.introtext).trim()}
			binding.linkButton.let {it.tag = item.id}
		}

		private fun openLink(view: View) {
			// The tag holds the item id set in bind, and it fills both placeholders of the link
			// format.
			val id = view.tag.toString()
			val url = resources.getString(R.string.linkFormat, id, id)
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			startActivity(intent)
		}
	}

	inner class NewsAdapter : RecyclerView.Adapter<NewsViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
			val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)

			return NewsViewHolder(view)
		}

		override fun getItemCount(): Int {
			return newsList.size
		}

		override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
			// Positions run from 0 to `getItemCount() - 1`, so they always index within
			// `newsList`.
			holder.bind(newsList[position])
		}
	}
}
