package app.sbox.leanback.catchontv.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.recyclerview.widget.RecyclerView
import app.splash.ItemClickListener
import app.sbox.leanback.netgo.R
import cards.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import presenter.ContentCardPresenter
import rows.CardListRowPresenter
import store.ContentStore

/**
 * The detail screen of [contents], opened from [cardView]: its details over a rows fragment of
 * actions, seasons or related movies. Closing restores the list it was opened from (the bundle's
 * "layMgr" and "parcelable") and gives focus back to the card.
 */
class ContentsDetailFragment(var contents: JSONObject, val cardView: View?, private val bundle: JSONObject?) : Fragment() {
    lateinit var contentView: DetailsView
    var rowsFragment: ContentRowsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0x10, 0x10, 0x18))
            isClickable = true
        }
        contentView = DetailsView(requireContext())
        contentView.setContents(contents)
        root.addView(contentView)
        root.addView(FrameLayout(requireContext()).apply { id = R.id.contentsDetailFragmentLay },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rowsFragment = ContentRowsFragment(this, contentView, contents)
        parentFragmentManager.beginTransaction().replace(R.id.contentsDetailFragmentLay, rowsFragment!!).commit()
    }

    override fun onDestroyView() {
        contentView.stopPlayback()
        rowsFragment?.let { parentFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        super.onDestroyView()
        try {
            (bundle!!.get("layMgr") as RecyclerView.LayoutManager).onRestoreInstanceState(bundle.get("parcelable") as Parcelable)
        } catch (ignored: Exception) {
        }
        cardView?.requestFocus()
    }

    /** The details of an item: name, media info and plot; [stopPlayback] stops its trailer preview. */
    class DetailsView(context: Context) : LinearLayout(context) {
        val title = TextView(context).apply { textSize = 28f; setTextColor(Color.WHITE) }
        val info = TextView(context).apply { setTextColor(Color.LTGRAY) }
        val plot = TextView(context).apply { setTextColor(Color.WHITE) }
        var previewing = false

        init {
            orientation = VERTICAL
            setPadding(48, 32, 48, 16)
            addView(title)
            addView(info)
            addView(plot)
        }

        fun setContents(contents: JSONObject, refresh: Boolean = false) {
            title.text = contents.optString("name", contents.optString("label"))
            val media = contents.optJSONObject("mediaInfo") ?: JSONObject()
            info.text = listOf("year", "genres", "duration", "director", "actor").mapNotNull { key ->
                media.opt(key)?.toString()?.takeIf { it.isNotEmpty() }
            }.joinToString("  ·  ")
            plot.text = media.optString("plot")
            previewing = media.optString("trailer").isNotEmpty() && !refresh
        }

        fun stopPlayback() {
            previewing = false
        }
    }

    /**
     * The action row (Play 1, Add 2 / Remove 3 favourite, Back 4), then a series' season rows from
     * LoadSeriesData, or the other movies of a movie's category.
     */
    class ContentRowsFragment(val detailFragment: ContentsDetailFragment, val contentView: DetailsView, val contentJson: JSONObject) :
        RowsSupportFragment() {
        val rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())
        val rowView: View? get() = detailFragment.cardView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = rowsAdapter
            onItemViewClickedListener = ItemClickListener(this)
            val actions = ArrayObjectAdapter(ContentCardPresenter(requireContext(), this))
            actions.add(action(1, R.string.play, 0))
            actions.add(if (ContentStore.getInstance().isFavorite(contentJson)) action(3, R.string.rm_fav, R.drawable.ic_baseline_favorite_border_w)
                else action(2, R.string.add_fav, R.drawable.ic_baseline_favorite_w))
            actions.add(action(4, R.string.back, 0))
            rowsAdapter.add(CardListRow(HeaderItem(0, ""), actions, contentJson))
            val type = contentJson.optString("type")
            val url = contentJson.optString("url")
            if (type.equals("xtSeries", true) || url.startsWith("omniiptv://")) {
                CoroutineScope(Dispatchers.Main).launch {
                    LoadSeriesData(type, contentJson, this@ContentRowsFragment, url, contentJson.optString("xtKey"))(this)
                }
            } else if (type.equals("xtMovie", true)) {
                val category = JSONObject().put("type", "xtFolder").put("mType", "movie")
                    .put("xtKey", contentJson.optString("xtKey")).put("id", contentJson.optString("categoryId"))
                val related = ArrayObjectAdapter(ContentCardPresenter(requireContext(), this))
                rowsAdapter.add(CardListRow(HeaderItem(1, getString(R.string.related)), related, category))
                CoroutineScope(Dispatchers.Main).launch {
                    val items = withContext(Dispatchers.IO) { itemsOf(category) }
                    related.addAll(0, items.filter { it.optString("id") != contentJson.optString("id") })
                }
            }
        }

        private fun action(id: Long, name: Int, resId: Int) =
            JSONObject().put("type", "action").put("id", id).put("name", getString(name)).put("resId", resId)
    }
}
