/*
 * Leanback search screen whose results adapter holds a recent-keywords row, a live TV row, a
 * webcast row, and then one row for each valid entry of the config's "main" array. Each new query
 * is saved at the front of the recent-keyword list, which drops duplicates and is capped at 50.
 * The list is written to a file and the recent row is rebuilt. Then every result row is cleared
 * and refilled by its own Main-dispatcher coroutine. While the fragment is resumed it sits in the
 * main activity's key listeners, where it limits D-pad focus movement and opens a delete menu for
 * keyword cards. Back is handled in two phases: the key-down sets a flag, and the key-up removes
 * the fragment.
 */
package app.splash

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.SpeechOrbView
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import app.sbox.leanback.netgo.R
import cards.CardListRow
import com.sbox.leanback.cards.presenters.SboxPosterCardPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.KeywordMenuClickListener
import org.json.JSONArray
import org.json.JSONObject
import presenter.ContentCardPresenter
import store.ContentStore
import rows.CardListRowPresenter
import search.SearchFragmentBase
import util.JsonUtils
import java.io.File
import java.lang.reflect.Method
import java.util.ArrayList

class KeywordSearchFragment : SearchFragmentBase(), SearchFragmentBase.SearchResultProvider, View.OnKeyListener,
    ContentStore.Listener {
    var recentRow: ArrayObjectAdapter? = null
    var liveTvRow: ArrayObjectAdapter? = null
    var webcastRow: ArrayObjectAdapter? = null
    var detailFragment: ContentsDetailFragment? = null
    var lastFocusedView: View? = null
    var backPressed: Boolean = false
    var rowsAdapter: ArrayObjectAdapter? = null
    /**
     * Config-driven menu rows, in config order; each query clears and refills them.
     */
    var cardRows: ArrayList<CardListRow> = ArrayList<CardListRow>()

    /**
     * Remembers the last handled query so the same text is not recorded or searched twice in a
     * row.
     */
    private var lastQuery = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = super.onCreateView(inflater, container, savedInstanceState)
        v.setBackgroundResource(R.drawable.background)
        rowsAdapter = ArrayObjectAdapter(CardListRowPresenter())
        // The runnable is posted only when another instance was current, and any pending post is
        // removed first so it is never queued twice.
        if (currentFragment != this) {
            currentFragment = this
            handler.removeCallbacks(runnable)
            handler.post(runnable)
        }
        status = 1
        // Header ids are 1 for recent, 2 for live TV and 3 for webcast, so idx is 4 when the menu
        // rows begin.
        var header: HeaderItem = HeaderItem(1, requireContext().resources.getString(R.string.recent_keyword))
        recentRow = ArrayObjectAdapter(ContentCardPresenter(requireContext(), null))
        // Adding at size() appends, so the rows keep their creation order.
        rowsAdapter!!.add(rowsAdapter!!.size(), CardListRow(header, recentRow!!, JSONObject()))
        val recentKeys = ContentStore.getInstance().recentKeywords
        addItemsToRow(recentRow, recentKeys)
        var idx: Long = 2
        header = HeaderItem(idx++, requireContext().resources.getString(R.string.livetv))
        liveTvRow = ArrayObjectAdapter(ContentCardPresenter(requireContext(), null))
        rowsAdapter!!.add(
            rowsAdapter!!.size(),
            CardListRow(header, liveTvRow!!, JSONObject())
        )
        header =
            HeaderItem(idx++, requireContext().resources.getString(R.string.webcast))
        webcastRow = ArrayObjectAdapter(ContentCardPresenter(requireContext(), null))
        rowsAdapter!!.add(
            rowsAdapter!!.size(),
            CardListRow(header, webcastRow!!, JSONObject())
        )
        try {
            val store = ContentStore.getInstance()
            val menuArr = store.config.getJSONArray("main")
            var i = 0
            val length = menuArr.length()
            while (i < length) {
                // Each entry is parsed in its own try, so a malformed entry is skipped and the
                // rest still get rows. idx only advances on success, so the ids stay consecutive,
                // e.g. 4, 5, 6 for three valid entries. A missing "main" array leaves just the
                // three fixed rows.
                try {
                    val menu = menuArr.getJSONObject(i)
                    val title = menu.getString("title")
                    val xtKey = menu.getString("xtKey")
                    val act = menu.getString("type")
                    // The row carries a fresh object holding only title, xtKey and type, not the
                    // whole config entry.
                    val menuObj = JSONObject()
                    menuObj.put("title", title)
                    menuObj.put("xtKey", xtKey)
                    menuObj.put("type", act)
                    val menuRow = CardListRow(HeaderItem(idx, title),
                        ArrayObjectAdapter(ContentCardPresenter(requireContext(), null)),
                        menuObj)
                    rowsAdapter!!.add(rowsAdapter!!.size(), menuRow)
                    cardRows.add(menuRow)
                    idx++
                } catch (ignored: Exception) {
                }
                i++
            }
        } catch (ignored: Exception) {
        }
        val listener = ItemClickListener(this)
        if (listener != currentListener) {
            // If rowsSupportFragment is null, currentListener is still updated but no listener
            // gets attached.
            currentListener = listener
            rowsSupportFragment?.setOnItemViewClickedListener(listener)
        }
        // Handler() binds to the creating thread's looper, and the empty query is set 100 ms after
        // the view is created.
        Handler().postDelayed({ setSearchQuery("", true) }, 100)
        return v
    }

    /**
     * Each keyword object gets "resId" in place, so the same objects held by ContentStore gain
     * that key too. A null row or a null list returns without changes.
     */
    fun addItemsToRow(row: ArrayObjectAdapter?, keys: JSONArray?) {
        row ?: return
        keys ?: return
        val keyLen = keys.length()
        for (i in 0 until keyLen) {
            keys.getJSONObject(i).put("resId", R.drawable.ic_baseline_search_w)
            row.add(keys.getJSONObject(i))
        }
    }

    fun showKeywordMenu(row: JSONObject, view: View) {
        val ctx = SboxApplication.mainActivity!!
        val mContext = ContextThemeWrapper(ctx, R.style.SboxPopupMenu)
        val menu = PopupMenu(mContext, view, Gravity.CENTER, 0, R.style.SboxPopupMenu)
        try {
            var act = ""
            try {
                if (!row.isNull("type")) {
                    act = row.getString("type")
                }
            } catch (ignored: Exception) {
            }
            // A missing or null "type" leaves act empty, so only keyword rows get a menu; other
            // rows return without showing anything.
            if ("keyword" != act) {
                return
            }
            menu.menu.add(R.string.rm_keyword).setIcon(R.drawable.ic_baseline_delete_forever_w)
            menu.menu.add(R.string.rm_all_keyword)
                .setIcon(R.drawable.ic_baseline_delete_forever_w)
        } catch (ignored: Exception) {
            return
        }
        // Make the popup show the icons of its menu items
        try {
            // The PopupMenu's declared fields are searched for "mPopup", and
            // setForceShowIcon(true) is invoked on it reflectively. If any step fails, the menu is
            // still shown, just without forced icons.
            val mFields = menu.javaClass.declaredFields
            for (field in mFields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val mPopup = field[menu]
                    val mPopupClass =
                        Class.forName(mPopup.javaClass.name)
                    val setForceIcons: Method = mPopupClass.getMethod("setForceShowIcon", Boolean::class.java)
                    setForceIcons.invoke(mPopup, true)
                    break
                }
            }
        } catch (ignored: Exception) {
        }
        menu.show()
        // The click listener gets the row data and this fragment, so the chosen item can act on
        // the keyword list.
        menu.setOnMenuItemClickListener(KeywordMenuClickListener(ctx, row, this))
    }

    override fun onDestroy() {
        // Unregistering here stops onEpgReady calls after the fragment is destroyed.
        ContentStore.getInstance().removeListener(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause().
        SboxApplication.mainActivity!!.keyListeners.add(this)
    }

    override fun onPause() {
        // Removed before super.onPause(), which keeps key events from reaching a paused fragment;
        // search is then marked inactive on the activity.
        SboxApplication.mainActivity!!.keyListeners.remove(this)
        super.onPause()
        SboxApplication.mainActivity!!.setSearchActive(false)
    }

    override fun onEpgReady() {
        try {
            val context: Context = SboxApplication.appContext()
            // If detailFragment is null, the !! throws and is swallowed, so no card is updated.
            val data = detailFragment!!.contents
            val card = detailFragment!!.cardView
            SboxPosterCardPresenter.updateCard(context, data, card as BaseCardView)
        } catch (ignored: Exception) {
        }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        // rowsAdapter is only set in onCreateView, so calling this before the view exists throws.
        return rowsAdapter!!
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Null, empty or unchanged text returns early, so clearing the field keeps the previous
        // results on screen.
        if (newQuery == null || newQuery.isEmpty() || lastQuery == newQuery) {
            return true
        }
        lastQuery = newQuery
        // The new keyword goes first, and older entries with the same name are skipped. For
        // example, [a, b, c] with query "b" becomes [b, a, c].
        val item = JsonUtils.create("type", "keyword", "name", newQuery)
        val store = ContentStore.getInstance()
        val path: String = SboxApplication.appContext().getFilesDir().getAbsolutePath() + "/recentKeywords.dat"
        val f = File(path)
        val recentKeys = JSONArray()
        recentKeys.put(item)
        val newItemName = item.getString("name")
        for (i in 0 until store.recentKeywords.length()) {
            val tmp = store.recentKeywords.getJSONObject(i)
            if (tmp.getString("name") != newItemName) {
                recentKeys.put(tmp)
            }
        }
        // Only the last, oldest entry is dropped. A list of 50 plus a new name gives 51, which
        // trims back to 50.
        if (recentKeys.length() > 50) {
            recentKeys.remove(recentKeys.length() - 1)
        }
        store.recentKeywords = recentKeys
        try {
            // A failed write is ignored; the in-memory list in the store is already updated.
            f.writeText(recentKeys.toString())
        } catch (ignored: Exception) {
        }
        recentRow!!.clear()
        addItemsToRow(recentRow, ContentStore.getInstance().recentKeywords)
        val isEmpty = newQuery.isEmpty()
        if (!isEmpty) {
            // All result rows are emptied before the searches start, so results from the previous
            // query don't mix with the new ones.
            liveTvRow!!.clear()
            webcastRow!!.clear()
            try {
                for (r in cardRows) {
                    (r.adapter as ArrayObjectAdapter).clear()
                }
            } catch (ignored: Exception) {
            }
            // Each search gets its own scope on the Main dispatcher, so rows fill independently as
            // their searches finish.
            CoroutineScope(Dispatchers.Main).launch { searchLiveTv(newQuery, this@KeywordSearchFragment) }
            CoroutineScope(Dispatchers.Main).launch { searchWebcast(this@KeywordSearchFragment, newQuery) }
            try {
                for (r in cardRows) {
                    CoroutineScope(Dispatchers.Main).launch { searchMenuRow(r, newQuery) }
                }
            } catch (ignored: Exception) {
            }
        }
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submit does nothing extra, because searching already happens on each text change.
        return true
    }

    /**
     * Returning true consumes the event, and false lets default focus handling run. Every key-down
     * resets backPressed and records the view, so a Back key-up only acts when the key-down just
     * before it was Back.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event!!.action == KeyEvent.ACTION_DOWN) {
            backPressed = false
            lastFocusedView = v
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                backPressed = true
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (v is SpeechOrbView) return true
                // On the last row, Down is consumed so focus cannot leave the results grid.
                if (rowsSupportFragment!!.verticalGridView.selectedPosition == rowsAdapter!!.size() - 1) return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up is blocked on keyword cards, on the speech orb, and on the recent-keywords
                // grid; the matching key-up below moves focus to the text editor instead.
                if (v is BaseCardView) {
                    try {
                        val data = v.tag as JSONObject
                        if ("keyword" == data.getString("type")) return true
                    } catch (ignored: Exception) {
                    }
                } else if (v is SpeechOrbView) {
                    return true
                } else if (v is HorizontalGridView && v.contentDescription.equals(requireContext().getString(R.string.recent_keyword))) {
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (v is BaseCardView) {
                    // The row is found from the vertical grid's selected position. Left is
                    // consumed when the focused card's data is item 0 of that row's adapter, which
                    // keeps focus from leaving the row on the left.
                    if (((rowsAdapter!![rowsSupportFragment!!.verticalGridView.selectedPosition] as CardListRow).adapter as ArrayObjectAdapter).indexOf(
                            v.tag
                        ) == 0
                    ) {
                        return true
                    }
                } else if (v is HorizontalGridView) {
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // A long press is consumed even when the view is not a card; the failed cast is
                // swallowed and no menu appears.
                if (event.isLongPress) {
                    try {
                        val data = (v as BaseCardView).tag as JSONObject
                        showKeywordMenu(data, v)
                    } catch (ignored: Exception) {
                    }
                    return true
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            when (keyCode) {
                // The Menu key opens the same popup on release that a long press on Center opens
                // on key-down.
                KeyEvent.KEYCODE_MENU -> {
                    try {
                        val data = (v as BaseCardView).tag as JSONObject
                        showKeywordMenu(data, v)
                    } catch (ignored: Exception) {
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // The view must match the one recorded at key-down, so Up only jumps to the
                    // editor when the press started on this same keyword card.
                    if (lastFocusedView == v && v is BaseCardView) {
                        try {
                            val data = v.tag as JSONObject
                            if ("keyword" == data.getString("type")) {
                                searchTextEditor!!.requestFocus(R.id.lb_search_text_editor)
                                return true
                            }
                        } catch (ignored: Exception) {
                        }
                    } else if (v is HorizontalGridView && v.contentDescription.equals(requireContext().getString(R.string.recent_keyword))) {
                        searchTextEditor!!.requestFocus(R.id.lb_search_text_editor)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (v is SpeechOrbView) {
                        // Down on the speech orb moves focus into the results grid explicitly.
                        rowsSupportFragment!!.verticalGridView.requestFocus()
                        return true
                    }
                    if (rowsSupportFragment!!.verticalGridView.selectedPosition == rowsAdapter!!.size() - 1) {
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (v is BaseCardView) {
                        if (((rowsAdapter!![rowsSupportFragment!!.verticalGridView.selectedPosition] as CardListRow).adapter as ArrayObjectAdapter).indexOf(
                                v.tag
                            ) == 0
                        ) {
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Only a Back whose key-down was seen here removes the fragment, using a slide
                    // animation, and then returns focus to the main fragment's focus target.
                    if (backPressed) {
                        backPressed = false
                        val ctx = SboxApplication.mainActivity!!
                        val ft = ctx.supportFragmentManager.beginTransaction()
                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                        ft.remove(this@KeywordSearchFragment).commit()
                        val frag = SboxApplication.mainActivity!!.mainFragment
                        frag!!.getFocusTarget().requestFocus()
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
