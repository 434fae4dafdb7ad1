package app.sbox.leanback.catchontv.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.data.AppCache
import app.sbox.leanback.netgo.R
import cards.CardListRow
import org.json.JSONArray
import org.json.JSONObject
import store.ContentStore

/** The main screen: a search entry over the rows of the app's menu (the app data's "main"). */
class MainFragment : Fragment() {
    var rowBrowseFragment: RowBrowseFragment? = null
    private lateinit var searchButton: Button
    private val rows get() = rowBrowseFragment?.contentFragment as? RowBrowseFragment.ContentRowsFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0x10, 0x10, 0x18))
        }
        searchButton = Button(requireContext()).apply {
            setText(R.string.search)
            setOnClickListener { SboxApplication.mainActivity?.openSearch() }
        }
        root.addView(searchButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val frame = FrameLayout(requireContext()).apply { id = View.generateViewId() }
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val info = ContentStore.getInstance().info
        val menu = JSONObject().put("list", info.optJSONArray("main") ?: JSONArray()).put("viewType", info.optString("viewType"))
        rowBrowseFragment = RowBrowseFragment(menu)
        childFragmentManager.beginTransaction().replace(frame.id, rowBrowseFragment!!).commit()
        return root
    }

    /** Where focus goes back to when a screen over this one closes. */
    fun getFocusTarget(): View {
        return rows?.verticalGridView ?: searchButton
    }

    /** Whether the selected row is the live channels row. */
    fun isLiveRowSelected(): Boolean {
        val rows = rows ?: return false
        if (rows.selectedPosition !in 0 until rows.rowsAdapter.size()) return false
        val row = rows.rowsAdapter.get(rows.selectedPosition) as? CardListRow
        return row?.data?.optString("type").equals("live", true)
    }

    /** Shows the live channels as they are now, after the group filter changed. */
    fun refreshLiveRow() {
        val rows = rows ?: return
        for (i in 0 until rows.rowsAdapter.size()) {
            val row = rows.rowsAdapter.get(i) as CardListRow
            if (row.data?.optString("type").equals("live", true)) {
                (row.adapter as ArrayObjectAdapter).clear()
                (row.adapter as ArrayObjectAdapter).addAll(0, AppCache.instance().channels)
            }
        }
    }
}
