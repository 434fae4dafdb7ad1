/*
 * Robolectric tests for the live player's programme list and the channel group filter. The EPG
 * tests open the player for a channel and check whether EpgStore queues it, loads its programmes,
 * writes its file and makes the list visible. The filter tests open FilterDialog with MENU on the
 * live row, drive its All, None and OK buttons, and check the settings file, ContentStore's
 * groupFilterMap, AppCache's channels and the live row.
 */
package app.splash

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.leanback.widget.ListRow
import app.mainScreen
import app.sbox.leanback.catchontv.MainActivity
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.data.AppCache
import app.sbox.leanback.catchontv.model.GroupViewHolder
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.netgo.R
import app.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import store.ContentStore
import store.EpgStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EpgFilterTest {
    /**
     * The app data entry of the data set, keyed by its data url.
     */
    private fun appData() = JSONObject(File("stubs/resources/sboxnative/data.json").readText())
        .getJSONObject("appData").getJSONObject("http://data.example/netgo/")

    /**
     * Opens the live player for chId and idles the looper once so its setup finishes.
     */
    private fun player(chId: String) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent().putExtra("isLive", true).putExtra("chId", chId)).setup().get().also { waitUntil { true } }

    @Test
    fun liveChannelShowsItsProgrammesOnceTheLoaderHasThem() {
        mainScreen()
        val player = player("101")
        assertEquals("News One", player.titleView.text.toString())
        // The list appears only after the loader has fetched channel 101's programmes.
        waitUntil { player.epgFragment!!.mEpgView.visibility == View.VISIBLE }
        assertEquals(2, player.epgFragment!!.gridView().adapter!!.itemCount)
        // load also keeps the programmes in filesDir/epg.
        assertTrue(File(SboxApplication.appContext().filesDir, "epg/101.json").exists())
    }

    @Test
    fun channelWithoutProgrammesHidesTheListAndIsQueuedOnlyWithAnEpgId() {
        // Only the app data is set here, without mainScreen, and the test then expects the queue
        // to keep what the player adds.
        ContentStore.getInstance().info = appData()
        val epg = EpgStore.getInstance()
        val noEpgId = player("301")
        // Channel 301 has no epgId, so its list stays hidden and nothing is queued.
        assertEquals(View.GONE, noEpgId.epgFragment!!.mEpgView.visibility)
        assertTrue(epg.epg.queue.isEmpty())
        val queued = player("201")
        assertEquals(View.GONE, queued.epgFragment!!.mEpgView.visibility)
        // Channel 201 has an epgId, so opening it queues its id while its list stays hidden.
        assertEquals("201", epg.epg.queue.peek())

        var told = 0
        ContentStore.getInstance().listeners.add(object : ContentStore.Listener {
            override fun onEpgReady() {
                told++
            }
        })
        // Loads the queued id directly on an IO coroutine, the same way execute would.
        CoroutineScope(Dispatchers.IO).launch { epg.epg.load(epg.epg.queue.poll()!!) }
        waitUntil { told > 0 }
        assertEquals("Match day", epg.epgData.getJSONArray("201").getJSONObject(0).getString("title"))
        // The listener call makes the already open player show the list.
        assertEquals(View.VISIBLE, queued.epgFragment!!.mEpgView.visibility)
    }

    private fun rows(activity: MainActivity) = activity.mainFragment!!.rowBrowseFragment!!.contentFragment as RowBrowseFragment.ContentRowsFragment

    /** Opens the filter with MENU on the live row; gives the dialog and its All, None and OK buttons. */
    private fun openFilter(activity: MainActivity): Pair<FilterDialog, LinearLayout> {
        // Selecting the live row first makes MENU open the group filter.
        rows(activity).setSelectedPosition(0, false)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        waitUntil { activity.supportFragmentManager.fragments.any { it is FilterDialog } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<FilterDialog>().single()
        // The dialog's content holds a LinearLayout whose second child holds the buttons: 0 All, 1
        // None, 2 OK.
        return dialog to (dialog.dialog!!.window!!.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .getChildAt(0).let { (it as LinearLayout).getChildAt(1) as LinearLayout }
    }

    @Test
    fun groupFilterAllNoneAndOkKeepEssentialGroupsAndReloadTheLiveRow() {
        val activity = mainScreen()
        val rows = rows(activity)
        val (dialog, buttons) = openFilter(activity)
        fun holder(i: Int) = dialog.groupsView().findViewHolderForAdapterPosition(i) as GroupViewHolder
        fun states() = (0 until dialog.groupsView().adapter!!.itemCount).map { holder(it).view.text.toString() }

        // Every group starts shown.
        assertEquals(listOf("News  (shown)", "Sports  (shown)", "Kids  (shown)", "Documentary  (shown)"), states())
        (buttons.getChildAt(1) as Button).performClick()
        assertTrue(states().all { it.endsWith("(hidden)") })
        (buttons.getChildAt(0) as Button).performClick()
        assertTrue(states().all { it.endsWith("(shown)") })
        (buttons.getChildAt(1) as Button).performClick()
        // Clicking one group after None turns only that group back to shown.
        holder(2).view.performClick()
        assertEquals("Kids  (shown)", holder(2).view.text.toString())

        (buttons.getChildAt(2) as Button).performClick()
        // OK saves the choice and closes the dialog.
        waitUntil { !dialog.isAdded }
        val store = ContentStore.getInstance()
        val saved = JSONObject(File(activity.filesDir, "settings.json").readText()).getJSONObject("chGroupFilterMap")
        // News stays on after None, so it is kept as an essential group, while Sports is saved as
        // off and Kids as on.
        assertTrue(saved.getBoolean("news"))
        assertFalse(saved.getBoolean("sports"))
        assertTrue(store.groupFilterMap.getBoolean("kids"))
        // Only channels in shown groups remain, and the live row is reloaded with those three.
        assertEquals(listOf("101", "102", "301"), AppCache.instance().channels.map { it.getString("id") })
        val live = rows.rowsAdapter.get(0) as ListRow
        assertEquals(3, live.adapter.size())
    }

    @Test
    fun allAndNoneReachGroupsBelowTheVisibleRows() {
        val activity = mainScreen()
        val channels = ContentStore.getInstance().info.getJSONArray("channels")
        // Thirty more groups make the list longer than the dialog can show at once.
        for (i in 1..30) channels.put(JSONObject().put("id", "9$i").put("label", "Extra $i").put("group", "Extra $i"))
        val (dialog, buttons) = openFilter(activity)
        val groups = dialog.groupsView()
        val last = groups.adapter!!.itemCount - 1
        // The last group has no view holder yet, so All and None must change groups that are not
        // on screen.
        assertEquals(null, groups.findViewHolderForAdapterPosition(last))
        (buttons.getChildAt(1) as Button).performClick()
        groups.scrollToPosition(last)
        waitUntil { groups.findViewHolderForAdapterPosition(last) != null }
        // Scrolling after None shows the far group as hidden.
        assertEquals("Extra 30  (hidden)", (groups.findViewHolderForAdapterPosition(last) as GroupViewHolder).view.text.toString())
        (buttons.getChildAt(0) as Button).performClick()
        groups.scrollToPosition(0)
        waitUntil { groups.findViewHolderForAdapterPosition(0) != null }
        // After All, the first group is shown again.
        assertEquals("News  (shown)", (groups.findViewHolderForAdapterPosition(0) as GroupViewHolder).view.text.toString())
    }
}
