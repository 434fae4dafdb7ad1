package app.sbox.leanback.catchontv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.VerticalGridView
import app.splash.ItemClickListener
import cards.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import presenter.ContentCardPresenter
import rows.CardListRowPresenter

/**
 * Browses a menu: one row per entry of its "list", or, with "viewType" "grid", all their cards in
 * one grid. [contentFragment] is the rows or grid fragment shown.
 */
class RowBrowseFragment(private val menu: JSONObject) : Fragment() {
    var contentFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext()).apply { id = View.generateViewId() }
        val entries = menu.optJSONArray("list") ?: JSONArray()
        contentFragment = if (menu.optString("viewType") == "grid") ContentGridFragment(entries) else ContentRowsFragment(entries)
        childFragmentManager.beginTransaction().replace(frame.id, contentFragment!!).commit()
        return frame
    }

    /** One row per menu entry, each filled with the entry's cards. */
    class ContentRowsFragment(private val entries: JSONArray) : RowsSupportFragment() {
        val recycler: VerticalGridView get() = verticalGridView!!
        val rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = rowsAdapter
            onItemViewClickedListener = ItemClickListener(this)
            for (i in 0 until entries.length()) {
                val entry = entries.optJSONObject(i) ?: continue
                val row = ArrayObjectAdapter(ContentCardPresenter(requireContext(), this))
                rowsAdapter.add(CardListRow(HeaderItem(i.toLong(), entry.optString("title")), row, entry))
                CoroutineScope(Dispatchers.Main).launch {
                    row.addAll(0, withContext(Dispatchers.IO) { itemsOf(entry) })
                }
            }
        }

        fun showUrlChooser(cont: JSONObject, view: View?) = showUrlChooser(this, cont)
    }

    /** The cards of every menu entry in one grid. */
    class ContentGridFragment(private val entries: JSONArray) : VerticalGridSupportFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            fillGrid(this, 4, ItemClickListener(this), (0 until entries.length()).mapNotNull { entries.optJSONObject(it) })
        }
    }
}
