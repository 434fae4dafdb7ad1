/*
 * Robolectric tests that browse from the main screen through folders, detail screens and playback,
 * using the native layer's data set. Each test starts with mainScreen and clicks cards by title
 * through click. click first scrolls a rows fragment to the matching row and item so that Leanback
 * creates the card view. The tests then check the fragment on top, the started intent's extras,
 * PlaylistHolder and ContentStore favourites. resetData clears the data override after each test
 * so that edits made through useData do not leak into the next test.
 */
package app.sbox.leanback.catchontv

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ImageCardView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import app.mainScreen
import app.sbox.leanback.catchontv.manager.AlarmManager
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment
import app.sbox.leanback.netgo.R
import app.waitUntil
import data.PlaylistHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import store.ContentStore

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private lateinit var activity: MainActivity

    @After
    fun resetData() {
        // Runs after every test, so a test that called useData leaves the default data set for the
        // next one.
        System.clearProperty("sboxnative.data")
    }

    /**
     * Fragments are listed in the order they were added, so the last one in main_frame is the
     * newest screen.
     */
    private fun top(): Fragment = activity.supportFragmentManager.fragments.last { it.id == R.id.main_frame }

    private fun find(view: View, name: String): ImageCardView? {
        // Depth-first search of the view tree for a card whose title equals name; it returns the
        // first match, or null.
        if (view is ImageCardView && view.titleText?.toString() == name) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), name)?.let { return it }
        return null
    }

    /** Clicks the card named [name] on the screen on top, scrolling [rows] to it first. */
    private fun click(name: String, rows: RowsSupportFragment? = null) {
        if (rows != null) {
            val adapter = rows.adapter as ArrayObjectAdapter
            fun named(row: Int): Int? {
                val items = (adapter.get(row) as ListRow).adapter
                // Matches on name or on label, so action items such as the favourite button can be
                // found by their label text.
                return (0 until items.size()).firstOrNull { (items.get(it) as JSONObject).let { j -> j.optString("name") == name || j.optString("label") == name } }
            }
            // Rows may fill in after loading, so the click waits until some row holds the item.
            waitUntil { (0 until adapter.size()).any { named(it) != null } }
            val row = (0 until adapter.size()).first { named(it) != null }
            rows.setSelectedPosition(row, false)
            // A row's view holder exists only once the row is laid out after selection; selecting
            // the item in its grid then brings the card into view for find.
            waitUntil { rows.getRowViewHolder(row) != null }
            (rows.getRowViewHolder(row) as ListRowPresenter.ViewHolder).gridView.selectedPosition = named(row)!!
        }
        waitUntil { top().view?.let { find(it, name) } != null }
        find(top().view!!, name)!!.performClick()
        // waitUntil { true } idles the looper once, so the click's posted work runs before the
        // test goes on.
        waitUntil { true }
    }

    private fun mainRows() = activity.mainFragment!!.rowBrowseFragment!!.contentFragment as RowBrowseFragment.ContentRowsFragment

    private fun detail() = top() as ContentsDetailFragment

    private fun rowNames(rows: ContentsDetailFragment.ContentRowsFragment) =
        (0 until rows.rowsAdapter.size()).map { (rows.rowsAdapter.get(it) as ListRow).headerItem.name }

    private fun items(row: ListRow) = (0 until row.adapter.size()).map { (row.adapter.get(it) as JSONObject).getString("name") }

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next started
     * activity, or null when there is none.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun mainScreenRowsOpenFoldersSubFoldersAndDetails() {
        activity = mainScreen()
        // The main screen has one row per section, in this order.
        assertEquals(listOf("Live TV", "Movies", "Series", "Events", "Webcasts"),
            (0 until mainRows().rowsAdapter.size()).map { (mainRows().rowsAdapter.get(it) as ListRow).headerItem.name })
        click("Action", mainRows())
        val folder = top() as SubRowBrowseFragment
        assertEquals("Action", folder.folder.getString("name"))
        click("Night Chase")
        // A card in a folder opens its detail screen on top of the folder.
        assertEquals("Night Chase", detail().contents.getString("name"))

        // Two backs unwind the detail and then the folder, returning to the main fragment.
        activity.onBackPressed()
        waitUntil { top() === folder }
        activity.onBackPressed()
        waitUntil { top() === activity.mainFragment }
        click("Documentaries", mainRows())
        click("Archive")
        assertEquals("Archive", (top() as SubRowBrowseFragment).folder.getString("name"))
        click("Old harbour")
        // An item in the sub-folder starts the player at once, with its JSON in the contents
        // extra.
        assertEquals("http://cam.example/old.m3u8", JSONObject(started().getStringExtra("contents")!!).getString("url"))
    }

    @Test
    fun seriesDetailGetsSeasonRowsAndTogglesTheFavouriteInPlace() {
        activity = mainScreen()
        click("Drama", mainRows())
        click("Harbour Lights")
        val rows = detail().rowsFragment!!
        // Season rows arrive after the series info loads: the first row with an empty header holds
        // the actions, followed by one row per season.
        waitUntil { rows.rowsAdapter.size() == 3 }
        assertEquals(listOf("", "Season 1", "Season 2"), rowNames(rows))
        assertEquals(listOf("Episode 1", "Episode 2"), items(rows.rowsAdapter.get(1) as ListRow))
        assertTrue(detail().contentView.info.text.contains("2019"))
        assertEquals("A port town keeps its secrets.", detail().contentView.plot.text.toString())

        // Each toggle changes the favourite in ContentStore and swaps the button's label in place,
        // so the same detail screen shows add_fav again.
        click(activity.getString(R.string.add_fav), rows)
        assertTrue(ContentStore.getInstance().isFavorite(detail().contents))
        click(activity.getString(R.string.rm_fav), rows)
        assertFalse(ContentStore.getInstance().isFavorite(detail().contents))
        assertNotNull(find(top().view!!, activity.getString(R.string.add_fav)))

        click("Episode 2", rows)
        val holder = PlaylistHolder.getInstance()
        // Clicking an episode gives the whole season to PlaylistHolder, with position set to the
        // clicked episode's index.
        assertTrue(started().getBooleanExtra("usePlayList", false))
        assertEquals(2, holder.playlist.length())
        assertEquals(1, holder.position)
        assertEquals("http://series.example/series/demo/d3mo/4112.mkv", holder.playlist.getJSONObject(1).getString("url"))

        // The back action closes the detail screen.
        click(activity.getString(R.string.back), rows)
        waitUntil { top() !is ContentsDetailFragment }
    }

    @Test
    fun seriesWithEmptyDurationsAndAnUnlistedSeasonKeepsItsRowsAndTrailer() {
        app.useData {
            // The edits blank the run time and a season's duration, rename season 1, and add
            // episodes for a season 3 that the seasons array does not list.
            val info = it.getJSONObject("xtream").getJSONObject("http://series.example/").getJSONObject("seriesInfo").getJSONObject("41")
            info.getJSONObject("info").put("episode_run_time", "").put("youtube_trailer", "tr41")
            info.getJSONArray("seasons").getJSONObject(0).put("duration", "").put("name", "First light")
            info.getJSONObject("episodes").put("3", org.json.JSONArray().put(JSONObject().put("id", 4131).put("episode_num", 1).put("container_extension", "mkv")))
        }
        activity = mainScreen()
        click("Drama", mainRows())
        click("Harbour Lights")
        val rows = detail().rowsFragment!!
        waitUntil { rows.rowsAdapter.size() == 4 }
        // The renamed season keeps its name, and the unlisted season still gets a row, named by
        // its number.
        assertEquals(listOf("", "First light", "Season 2", "Season 3"), rowNames(rows))
        // The trailer comes from the info's youtube_trailer field.
        assertEquals("tr41", rows.contentJson.getJSONObject("mediaInfo").getString("trailer"))
    }

    @Test
    fun movieDetailPlaysAndSwapsToARelatedMovie() {
        activity = mainScreen()
        click("Action", mainRows())
        click("Ocean Run")
        val detail = detail()
        click(activity.getString(R.string.play), detail.rowsFragment)
        assertTrue(started().getBooleanExtra("usePlayList", false))
        assertEquals("Ocean Run", PlaylistHolder.getInstance().playlist.getJSONObject(0).getString("name"))
        // A player built with usePlayList reads what the play click left in PlaylistHolder.
        val player = org.robolectric.Robolectric.buildActivity(PlayerActivity::class.java,
            android.content.Intent().putExtra("usePlayList", true)).setup().get()
        assertEquals("Ocean Run", player.titleView.text.toString())
        assertEquals("http://vod.example/movie/demo/d3mo/7.mkv", player.urlView.text.toString())

        click("Night Chase", detail.rowsFragment)
        // Clicking a related movie reuses the same detail fragment instead of opening a new one.
        assertTrue(detail === top())
        assertEquals("Night Chase", detail.contents.getString("name"))
        assertEquals("Night Chase", detail.contentView.title.text.toString())
    }

    @Test
    fun omniItemShowsItsSeasonsAndLiveAndWebcastCardsPlay() {
        activity = mainScreen()
        click("News One", mainRows())
        val live = started()
        // A live channel card starts the player with isLive and the channel id rather than a
        // contents extra.
        assertTrue(live.getBooleanExtra("isLive", false))
        assertEquals("101", live.getStringExtra("chId"))
        click("Harbour cam", mainRows())
        assertEquals("Harbour cam", JSONObject(started().getStringExtra("contents")!!).getString("name"))
        click("Nature", mainRows())
        val rows = detail().rowsFragment!!
        waitUntil { rows.rowsAdapter.size() == 3 }
        assertEquals(listOf("", "Season 1", "Season 2"), rowNames(rows))
        assertEquals(listOf("Forests", "Rivers"), items(rows.rowsAdapter.get(1) as ListRow))
        // an episode card that has episodes of its own gets them as more rows
        val episodes = JSONObject().put("name", "More").put("isEp", true).put("url", "omniiptv://nature")
        // The listener is called directly with an item that has isEp and an omniiptv url.
        app.splash.ItemClickListener(rows).onItemClicked(null, episodes, null, rows.rowsAdapter.get(1) as ListRow)
        // Its episodes arrive as two more rows after the three already shown.
        waitUntil { rows.rowsAdapter.size() == 5 }
    }

    @Test
    fun eventsToggleAlarmsInTheFuturePlayInThePastAndChooseAmongUrls() {
        activity = mainScreen()
        val alarms = AlarmManager.getInstance()
        click("Cup final", mainRows())
        val cup = find(top().view!!, "Cup final")!!
        // A future event's first click sets an alarm, shows alarm_on on the card and schedules a
        // system alarm; a newly built AlarmManager also reports it.
        assertTrue(alarms.hasAlarm(cup.tag as JSONObject))
        assertEquals(activity.getString(R.string.alarm_on), cup.contentText.toString())
        assertNotNull(shadowOf(activity.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
        assertTrue(AlarmManager().hasAlarm(cup.tag as JSONObject))
        // A second click on the same event clears the alarm, and the event starts nothing.
        click("Cup final", mainRows())
        assertFalse(alarms.hasAlarm(cup.tag as JSONObject))
        assertNull(started())

        click("Season opener (replay)", mainRows())
        // A past event plays its url directly.
        assertEquals("http://live.example/opener.m3u8", JSONObject(started().getStringExtra("contents")!!).getString("url"))

        click("Grand prix", mainRows())
        // An event with several urls opens a chooser, and picking item 1 plays the second url.
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, chooser.listView.adapter.count)
        shadowOf(chooser).clickOnItem(1)
        assertEquals("http://live.example/gp-onboard.m3u8", JSONObject(started().getStringExtra("contents")!!).getString("url"))
    }

    @Test
    fun cocoaEventUrlCountsAndACardWithoutType() {
        activity = mainScreen()
        val listener = app.splash.ItemClickListener(mainRows())
        // startUtcMs is 1000 ms after the epoch, so the event counts as past and plays.
        val event = JSONObject().put("type", "cocoaevt").put("id", "x").put("startUtcMs", 1000L)
        listener.onItemClicked(null, JSONObject(event.toString()).put("urls", org.json.JSONArray()), null, null)
        // With no urls, nothing starts.
        assertNull(started())
        listener.onItemClicked(null, JSONObject(event.toString()).put("urls", org.json.JSONArray()
            .put(JSONObject().put("url", "http://one.example/a.m3u8"))), null, null)
        // A single url plays without a chooser.
        assertEquals("http://one.example/a.m3u8", JSONObject(started().getStringExtra("contents")!!).getString("url"))

        click("Action", mainRows())
        click("Ocean Run")
        val detailListener = app.splash.ItemClickListener(detail().rowsFragment!!)
        // An item without a type, clicked in a detail row, starts nothing and leaves the detail
        // screen on top.
        detailListener.onItemClicked(null, JSONObject().put("name", "untyped"), null, detail().rowsFragment!!.rowsAdapter.get(0) as ListRow)
        assertNull(started())
        assertTrue(top() is ContentsDetailFragment)
    }
}
