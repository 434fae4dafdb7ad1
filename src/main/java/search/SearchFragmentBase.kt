/*
 * Extends Leanback's search fragment with state that subclasses share: the fragment and click
 * listener in use, a status value, and a main-looper handler with a runnable that registers the
 * fragment as its own result provider.
 */
package search

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import app.sbox.leanback.netgo.R

/** Leanback's search fragment with the state the app's search screen keeps. */
open class SearchFragmentBase : SearchSupportFragment() {
    interface SearchResultProvider : SearchSupportFragment.SearchResultProvider

    var currentFragment: Fragment? = null
    var currentListener: OnItemViewClickedListener? = null
    var status = 0
    val handler = Handler(Looper.getMainLooper())

    /** Makes this fragment the result provider. */
    val runnable = Runnable { setSearchResultProvider(this as SearchSupportFragment.SearchResultProvider) }

    val searchTextEditor: View?
        get() = view?.findViewById(R.id.lb_search_text_editor)

    /** Runs the search for [keyword] as if it had been typed. */
    fun searchKeyword(keyword: String) {
        // Passing true submits the query at once instead of only filling the search box.
        setSearchQuery(keyword, true)
    }
}
