/*
 * Shows one folder of JSON items full-screen over the screen it was opened from, as a grid or as
 * rows depending on the folder's "viewType". The outer fragment owns a plain frame and swaps a
 * child fragment into it whenever a folder is shown, recording that folder in folder. The child
 * fragments build their adapters from the JSON and hand clicks to ItemClickListener. Nested
 * folders replace the child in the same frame, and when the outer view is destroyed focus returns
 * to the view that opened it.
 */
package app.sbox.leanback.catchontv.ui

import android.graphics.Color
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
import org.json.JSONObject
import presenter.ContentCardPresenter
import rows.CardListRowPresenter

/**
 * A folder's contents over the list it was opened from: a grid when its "viewType" is "grid",
 * else rows. [openFolder] shows a sub-folder in place; closing gives focus back to [focusView].
 */
class SubRowBrowseFragment(private val cont: JSONObject, private val focusView: View?) : Fragment() {
    /**
     * Id of the generated frame; it is set in onCreateView before the first show, because every
     * child replace targets it.
     */
    private var frameId = 0
    /**
     * The folder currently displayed, updated by each show before its child fragment is swapped
     * in.
     */
    var folder: JSONObject = cont
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(requireContext()).apply {
            id = View.generateViewId()
            setBackgroundColor(Color.rgb(0x10, 0x10, 0x18))
            // A clickable frame takes touches on its empty areas itself instead of letting them
            // reach the views beneath.
            isClickable = true
        }
        frameId = frame.id
        // commit() only schedules the replace, so it runs after this frame has been returned and
        // attached.
        show(cont)
        return frame
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs once the view is gone so focus lands back on the opener; a null focusView leaves
        // focus wherever the system puts it.
        focusView?.requestFocus()
    }

    /**
     * Replaces the shown folder without a back stack entry, so popping does not bring the previous
     * folder back.
     */
    fun openFolder(cont: JSONObject) {
        show(cont)
    }

    private fun show(folder: JSONObject) {
        this.folder = folder
        // Only the exact value "grid" picks the grid; a missing or different viewType gives rows.
        val content = if (folder.optString("viewType") == "grid") ContentGridFragment(this, folder) else ContentRowsFragment(this, folder)
        childFragmentManager.beginTransaction().replace(frameId, content).commit()
    }

    /** The folder's cards in one grid. */
    class ContentGridFragment(val browseFragment: SubRowBrowseFragment, private val folder: JSONObject) : VerticalGridSupportFragment() {
        var contentsFragment: Fragment? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Title and contents are set in onCreate, before the grid's view exists.
            title = folder.optString("name")
            fillGrid(this, 5, ItemClickListener(this), listOf(folder))
        }

        /**
         * Forwards to the package-level showUrlChooser with this fragment as the host.
         */
        fun showUrlChooser(cont: JSONObject, view: View?) = showUrlChooser(this, cont)
    }

    /** One row per sub-folder of the folder, after a row of its other cards. */
    class ContentRowsFragment(val browseFragment: SubRowBrowseFragment, private val folder: JSONObject) : RowsSupportFragment() {
        /**
         * Only valid while the rows view exists; before onCreateView or after the view is
         * destroyed the !! throws.
         */
        val recycler: VerticalGridView get() = verticalGridView!!
        val rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = rowsAdapter
            onItemViewClickedListener = ItemClickListener(this)
            // Items are read on the IO dispatcher, and the adapters are filled back on Main.
            CoroutineScope(Dispatchers.Main).launch {
                val items = withContext(Dispatchers.IO) { itemsOf(folder) }
                val loose = ArrayObjectAdapter(ContentCardPresenter(requireContext(), this@ContentRowsFragment))
                // The row of loose cards goes in first, at index 0 with header id 0, so it can be
                // dropped by index later.
                rowsAdapter.add(CardListRow(HeaderItem(0, folder.optString("name")), loose, folder))
                for (item in items) {
                    // Only items that carry a "list" and are not of type "folder" get a row of
                    // their own; folders and plain items become loose cards of the first row.
                    if (item.has("list") && item.optString("type").lowercase() != "folder") {
                        val row = ArrayObjectAdapter(ContentCardPresenter(requireContext(), this@ContentRowsFragment))
                        // Each such row's items are fetched on IO one after another, so rows are
                        // added in item order.
                        row.addAll(0, withContext(Dispatchers.IO) { itemsOf(item) })
                        // The header id is the row count before adding, so two list items get ids
                        // 1 and 2 after the loose row's 0.
                        rowsAdapter.add(CardListRow(HeaderItem(rowsAdapter.size().toLong(), item.optString("name")), row, item))
                    } else loose.add(item)
                }
                // With no loose cards the empty first row is removed, leaving, in that example,
                // only rows 1 and 2.
                if (loose.size() == 0) rowsAdapter.removeItems(0, 1)
            }
        }
    }
}
