/*
 * Robolectric tests drive the keyword search screen opened from the main screen. search() waits
 * for the movie and show catalogues to finish loading, presses the search key and returns the one
 * resumed KeywordSearchFragment. query() submits text and waits until no row still ends in a
 * loading placeholder. Each test then reads the rows back through names() and checks the recent
 * keyword list, its saving and its limit, the keyword card menu, and what clicking a result opens.
 */
package app.splash

import android.view.KeyEvent
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import app.mainScreen
import app.sbox.leanback.catchontv.MainActivity
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import app.waitUntil
import client.SeriesUpdateViewModel
import client.VodUpdateViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import store.ContentStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var activity: MainActivity

    /**
     * Maps each item of an adapter to its "name", falling back to "label" when there is none; a
     * null row fails with a NullPointerException rather than giving an empty list.
     */
    private fun names(row: ArrayObjectAdapter?) = (0 until row!!.size()).map { (row.get(it) as JSONObject).let { j -> j.optString("name", j.optString("label")) } }

    /** The main screen with loaded catalogues, and the search screen opened from its search entry. */
    private fun search(): KeywordSearchFragment {
        activity = mainScreen()
        val store = ContentStore.getInstance()
        // Movie and series results come from these two providers, so searching before both report
        // done could leave the card rows empty.
        waitUntil { (store.providers["movies"] as VodUpdateViewModel).state.done && (store.providers["shows"] as SeriesUpdateViewModel).state.done }
        // The search key is sent as a down event then an up event, as real input would arrive.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH))
        waitUntil { activity.supportFragmentManager.fragments.any { it is KeywordSearchFragment && it.isResumed } }
        // single() also fails the test if more than one search screen has been added.
        return activity.supportFragmentManager.fragments.filterIsInstance<KeywordSearchFragment>().single()
    }

    private fun query(fragment: KeywordSearchFragment, text: String) {
        fragment.setSearchQuery(text, true)
        // While its search runs, the webcast row ends in an item of type "loading"; the size check
        // comes first so an empty row never reaches get(-1).
        waitUntil { fragment.webcastRow!!.size() == 0 || (fragment.webcastRow!!.get(fragment.webcastRow!!.size() - 1) as JSONObject).optString("type") != "loading" }
        // Every card row must also be free of loading placeholders, so the assertions only see
        // final results.
        waitUntil { fragment.cardRows.all { r -> (0 until r.adapter.size()).none { (r.adapter.get(it) as JSONObject).optString("type") == "loading" } } }
    }

    @Test
    fun queryFillsRecentKeywordsThenLiveWebcastAndXtreamRows() {
        val fragment = search()
        query(fragment, "ocean")
        assertEquals(listOf("ocean"), names(fragment.recentRow))
        // Live, webcast and card rows match "ocean" without regard to case, so "Ocean TV" and
        // "Cold Case Ocean" both count.
        assertEquals(listOf("Ocean TV"), names(fragment.liveTvRow))
        assertEquals(listOf("Ocean talk", "Ocean sounds"), names(fragment.webcastRow))
        assertEquals(listOf("Movies", "Series"), fragment.cardRows.map { it.headerItem.name })
        assertEquals(listOf("Ocean Run"), names(fragment.cardRows[0].adapter as ArrayObjectAdapter))
        assertEquals(listOf("Cold Case Ocean"), names(fragment.cardRows[1].adapter as ArrayObjectAdapter))
        // the keywords survive a restart of the store
        assertEquals("ocean", ContentStore().apply { load() }.recentKeywords.getJSONObject(0).getString("name"))
    }

    @Test
    fun repeatedKeywordMovesToTheFrontAndTheListStaysAtFifty() {
        val fragment = search()
        val old = JSONArray()
        // Fills the store with 50 keywords, k0 first and k49 last, so the list starts at its
        // limit.
        for (i in 0 until 50) old.put(JSONObject().put("type", "keyword").put("name", "k$i"))
        ContentStore.getInstance().recentKeywords = old
        query(fragment, "k7")
        // k7 already exists, so it is moved rather than added: the list stays at 50 and reads k7,
        // k0, k1 … k6, k8 … k49.
        assertEquals(50, ContentStore.getInstance().recentKeywords.length())
        assertEquals(listOf("k7", "k0", "k1"), names(fragment.recentRow).take(3))
        query(fragment, "fresh")
        // A new keyword at full length goes to the front and pushes the last one out, giving
        // fresh, k7, k0 … k48, so k49 is gone.
        assertEquals(50, ContentStore.getInstance().recentKeywords.length())
        assertEquals(listOf("fresh", "k7", "k0"), names(fragment.recentRow).take(3))
        assertTrue(!names(fragment.recentRow).contains("k49"))
        // an empty query changes nothing
        fragment.onQueryTextChange("")
        assertEquals("fresh", ContentStore.getInstance().recentKeywords.getJSONObject(0).getString("name"))
    }

    @Test
    fun keywordCardSearchesAgainAndItsMenuRemovesOneOrAll() {
        val fragment = search()
        query(fragment, "talk")
        query(fragment, "ocean")
        // Searching "talk" then "ocean" leaves ocean first in the recent row, so the talk card is
        // picked by name, not by position.
        val talk = (0 until fragment.recentRow!!.size()).map { fragment.recentRow!!.get(it) as JSONObject }.first { it.getString("name") == "talk" }
        // Clicking a keyword card runs its search again, which also moves that keyword back to the
        // front.
        ItemClickListener(fragment).onItemClicked(null, talk, null, null)
        waitUntil { names(fragment.webcastRow) == listOf("Ocean talk", "City talk") }
        assertEquals(listOf("talk", "ocean"), names(fragment.recentRow))

        // The popup menu needs an anchor view; a plain card tagged with the keyword serves as one.
        val card = BaseCardView(activity).apply { tag = talk }
        fragment.showKeywordMenu(talk, card)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 0 removes only this keyword, both from the row and from recentKeywords.dat in
        // the files folder.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertEquals(listOf("ocean"), names(fragment.recentRow))
        assertEquals(1, JSONArray(File(activity.filesDir, "recentKeywords.dat").readText()).length())
        fragment.showKeywordMenu(fragment.recentRow!!.get(0) as JSONObject, card)
        val second = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 1 clears every keyword, both in the row and in the store.
        shadowOf(second).onMenuItemClickListener.onMenuItemClick(second.menu.getItem(1))
        assertEquals(0, fragment.recentRow!!.size())
        assertEquals(0, ContentStore.getInstance().recentKeywords.length())
    }

    @Test
    fun resultsOpenTheDetailWhichTheScreenTracksAndBackClosesTheScreen() {
        val fragment = search()
        query(fragment, "ocean")
        val movie = fragment.cardRows[0].adapter.get(0) as JSONObject
        // Unlike keyword and live items, a result card is clicked with its row as the last
        // argument.
        ItemClickListener(fragment).onItemClicked(null, movie, null, fragment.cardRows[0])
        waitUntil { fragment.detailFragment != null && fragment.detailFragment!!.isResumed }
        // While the detail is open, the search screen is registered as a ContentStore listener.
        assertTrue(ContentStore.getInstance().listeners.contains(fragment))
        val detail = activity.supportFragmentManager.fragments.last { it is ContentsDetailFragment } as ContentsDetailFragment
        assertTrue(detail === fragment.detailFragment)
        // Back closes only the detail; the search screen stays open for the live TV click below.
        activity.onBackPressed()
        waitUntil { !detail.isAdded }

        ItemClickListener(fragment).onItemClicked(null, fragment.liveTvRow!!.get(0) as JSONObject, null, null)
        // A live channel starts another activity, with the channel id of the matching entry as the
        // "chId" extra.
        assertEquals("401", shadowOf(activity).nextStartedActivity.getStringExtra("chId"))

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        waitUntil { activity.supportFragmentManager.fragments.none { it is KeywordSearchFragment } }
        // Closing the search screen must leave no key listener registered on the activity.
        assertTrue(activity.keyListeners.isEmpty())
    }
}
