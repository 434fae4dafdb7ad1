/*
 * Handles the keyword popup menu. It rebuilds the recent keyword list in ContentStore without the
 * chosen keyword, or empty for remove-all. It then writes the list to recentKeywords.dat and
 * refills the search screen's recent row.
 */
package listeners

import android.content.Context
import android.view.MenuItem
import android.widget.PopupMenu
import app.splash.KeywordSearchFragment
import app.sbox.leanback.netgo.R
import org.json.JSONArray
import org.json.JSONObject
import store.ContentStore
import java.io.File

/** The keyword menu: removes the keyword, or all keywords, from the store and the file. */
class KeywordMenuClickListener(private val context: Context, private val keyword: JSONObject,
                               private val fragment: KeywordSearchFragment) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val store = ContentStore.getInstance()
        val kept = JSONArray()
        // The menu item is told apart by its title text; any item other than remove-all removes
        // just this keyword.
        if (item.title != context.getString(R.string.rm_all_keyword)) {
            for (i in 0 until store.recentKeywords.length()) {
                val k = store.recentKeywords.getJSONObject(i)
                // Every entry with the same name is removed, duplicates included.
                if (k.optString("name") != keyword.optString("name")) kept.put(k)
            }
        }
        store.recentKeywords = kept
        // The whole file is overwritten with the kept list.
        File(context.filesDir, "recentKeywords.dat").writeText(kept.toString())
        fragment.recentRow?.clear()
        fragment.addItemsToRow(fragment.recentRow, kept)
        // Returning true marks the click as handled.
        return true
    }
}
