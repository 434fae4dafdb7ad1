/*
 * Routes a click on a Leanback card to the action that fits the card's JSON item: starting the
 * player, toggling an event alarm or favourite, opening a folder or a detail screen. Each
 * constructor binds the listener to one host fragment, and onItemClicked picks its branch by which
 * of the six lateinit fields is set. Playback is handed to PlayerActivity either as a serialized
 * JSON extra, as a live channel id, or through PlaylistHolder with only the usePlayList flag.
 * Folders and details are added to main_frame through the main activity's fragment manager with a
 * slide animation. Card state changes are written back into the same JSONObject and redrawn
 * through a card presenter.
 */
package app.splash

import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.manager.AlarmManager
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment
import app.sbox.leanback.catchontv.ui.EpisodeLoader
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.catchontv.ui.SubRowBrowseFragment
import app.sbox.leanback.netgo.R
import cards.CardListRow
import com.sbox.leanback.cards.presenters.SboxBannerCardPresenter
import com.sbox.leanback.cards.presenters.SboxEventBCardPresenter
import com.sbox.leanback.cards.presenters.SboxEventBSubCardPresenter
import com.sbox.leanback.cards.presenters.SboxIconCardPresenter
import store.ContentStore
import data.PlaylistHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

/**
 * Every item reaching this listener must be a JSONObject; each branch casts the item, so any other
 * item type throws ClassCastException.
 */
class ItemClickListener: OnItemViewClickedListener {
    /**
     * Each of the six constructors sets exactly one of these six fields and nothing else assigns
     * them, so only one field is ever initialized per instance. The ::isInitialized checks in
     * onItemClicked therefore select the branch for the host fragment the listener was built with.
     */
    private lateinit var detailRowsFragment: ContentsDetailFragment.ContentRowsFragment
    private lateinit var gridFragment : RowBrowseFragment.ContentGridFragment
    private lateinit var rowsFragment : RowBrowseFragment.ContentRowsFragment
    private lateinit var searchFragment : KeywordSearchFragment
    private lateinit var subGridFragment : SubRowBrowseFragment.ContentGridFragment
    private lateinit var subRowsFragment : SubRowBrowseFragment.ContentRowsFragment
    /**
     * Use the constructor that matches the host; the branch it selects decides which click types
     * are handled and how.
     */
    constructor(fragment: ContentsDetailFragment.ContentRowsFragment) {
        this.detailRowsFragment = fragment
    }
    constructor(fragment: RowBrowseFragment.ContentGridFragment) {
        this.gridFragment = fragment
    }
    constructor(fragment: RowBrowseFragment.ContentRowsFragment) {
        this.rowsFragment = fragment
    }
    constructor(fragment: KeywordSearchFragment) {
        this.searchFragment = fragment
    }
    constructor(fragment: SubRowBrowseFragment.ContentGridFragment) {
        this.subGridFragment = fragment
    }
    constructor(fragment: SubRowBrowseFragment.ContentRowsFragment) {
        this.subRowsFragment = fragment
    }

    /**
     * For every branch, the card's "type" field decides the action. A missing or null "type"
     * becomes "", which falls through to the default action of that branch.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?,
                               item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        if (::detailRowsFragment.isInitialized) {
            val frag = detailRowsFragment
            // The action card JSONObject is changed in place by the favourite toggles below, so
            // the change shows on the next bind of that card.
            val cont = item as JSONObject
            var type = ""
            try {
                type = if (!cont.isNull("type")) {
                    cont.getString("type")
                } else {
                    ""
                }
            } catch (e: Exception) {
            }
            // "action" cards are the buttons of the detail screen; all other cards in this branch
            // are items of its rows.
            if (type == "action") {
                // A missing or non-numeric id stays 0, which matches none of the ids below, so
                // such a click does nothing.
                var id = 0L
                try {
                    id = cont.getLong("id")
                } catch (e: Exception) {
                }
                if (id == 1L) {//Play
                    // The inline preview on the detail screen is stopped before the full-screen
                    // player opens.
                    frag.detailFragment.contentView.stopPlayback()
                    var isCocoa = false
                    try {
                        // isCocoa is read from the detail screen's content, not from the clicked
                        // button; a missing key leaves it false.
                        isCocoa = frag.contentJson.getBoolean("isCocoa")
                    } catch (e: Exception) {
                    }
                    if (isCocoa) {
                        try {
                            // The playlist is emptied and its current item reset before adding, so
                            // the player sees only this one content.
                            PlaylistHolder.getInstance().clear()
                            PlaylistHolder.getInstance().current = null
                            PlaylistHolder.getInstance().addContents(frag.contentJson)
                            val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                            // The intent carries no content extra, only this flag, so the content
                            // reaches the player through PlaylistHolder.
                            intent.putExtra("usePlayList", true)
                            frag.startActivity(intent)
                        } catch (e: java.lang.Exception) {
                        }
                    } else {
                        // An action without "contents", or with a null one, plays the detail
                        // screen's own content, the same as the isCocoa case.
                        if (cont.isNull("contents")) {
                            PlaylistHolder.getInstance().clear()
                            PlaylistHolder.getInstance().current = null
                            PlaylistHolder.getInstance().addContents(frag.contentJson)
                            val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                            intent.putExtra("usePlayList", true)
                            frag.startActivity(intent)
                            return
                        }
                        // When "contents" is present, that object replaces the screen's content in
                        // the playlist. If it is not a JSON object, the inner catch yields null,
                        // the !! throws, and the outer catch ends the click with nothing launched
                        // and the playlist left empty.
                        try {
                            PlaylistHolder.getInstance().clear()
                            PlaylistHolder.getInstance().current = null
                            val contents = try {
                                if (!cont.isNull("contents")) cont.getJSONObject("contents") else null
                            } catch (e: java.lang.Exception) {
                                null
                            }
                            PlaylistHolder.getInstance().addContents(contents!!)
                            val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                            intent.putExtra("usePlayList", true)
                            frag.startActivity(intent)
                        } catch (e: java.lang.Exception) {
                        }
                    }
                } else if (id == 4L) {//Back to list
                    // Removes the whole detail fragment with the slide-out animation, then gives
                    // focus back to the row view that opened it, if one is set.
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    ).remove(frag.detailFragment).commit();
                    frag.rowView?.requestFocus()
                } else if (id == 2L) {//ADD FAV
                    ContentStore.getInstance().addFavorite(frag.contentJson)
                    // The button flips its own id so the next click does the opposite: after
                    // adding, id 2 becomes 3 (remove) with the remove label and icon, and the card
                    // is redrawn at once.
                    cont.put("id", 3L)
                    cont.put("name", frag.getString(R.string.rm_fav))
                    cont.put("resId", R.drawable.ic_baseline_favorite_border_w)
                    SboxIconCardPresenter.updateCardView(
                        SboxApplication.appContext(), cont,
                        itemViewHolder!!.view as BaseCardView
                    )
                }else if (id == 3L) {//RM FAV
                    // Mirror of the add case: id 3 becomes 2 so the next click adds the favourite
                    // again.
                    ContentStore.getInstance().removeFavorite(frag.contentJson)
                    cont.put("id", 2L)
                    cont.put("name", frag.getString(R.string.add_fav))
                    cont.put("resId", R.drawable.ic_baseline_favorite_w)
                    SboxIconCardPresenter.updateCardView(
                        SboxApplication.appContext(), cont,
                        itemViewHolder!!.view as BaseCardView
                    )
                }
            }else {
                // Row items must sit in a CardListRow backed by an ArrayObjectAdapter, or the
                // casts throw. indexOf gives -1 when the item is not in the adapter.
                val gridRowAdap = (row as CardListRow).adapter as ArrayObjectAdapter
                val pos = gridRowAdap.indexOf(item)
                // The adapter is cleared for every row click, so only the xtEpisode path below
                // leaves an adapter in PlaylistHolder.
                PlaylistHolder.getInstance().adapter = null
                var tp = ""
                try {
                    tp = if (!cont.isNull("type")) {
                        cont.getString("type")
                    } else {
                        ""
                    }
                }catch (e:Exception){}
                // This comparison is case-sensitive, unlike the xtMovie check below.
                if (tp == "xtEpisode"){
                    frag.detailFragment.contentView.stopPlayback()
                    PlaylistHolder.getInstance().clear()
                    PlaylistHolder.getInstance().current = null
                    // The whole row becomes the playlist in adapter order, with the clicked card's
                    // index as the start. For a row of five episodes where the third is clicked,
                    // position is 2. Every item must be a JSONObject or the cast throws.
                    val contents = JSONArray()
                    val adapSz = gridRowAdap.size()
                    for (ix in 0 until adapSz) {
                        contents.put(gridRowAdap.get(ix) as JSONObject)
                    }
                    PlaylistHolder.getInstance().playlist = contents
                    PlaylistHolder.getInstance().position = pos
                    PlaylistHolder.getInstance().adapter = gridRowAdap
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("usePlayList", true)
                    // No return follows, so after launching the player the code still reaches the
                    // isEp check below.
                    frag.startActivity(intent)
                }else{
                    // An xtMovie item, matched in any letter case, is shown in the same detail
                    // screen rather than in a new one. The contents are swapped, the header view
                    // is refreshed, and a new rows fragment is built for them and replaces the old
                    // one in contentsDetailFragmentLay.
                    if (tp.equals("xtMovie", true)){
                        frag.detailFragment.contents = cont
                        frag.detailFragment.contentView.setContents(frag.detailFragment.contents)
                        frag.detailFragment.rowsFragment =
                            ContentsDetailFragment.ContentRowsFragment(frag.detailFragment,
                                frag.detailFragment.contentView, frag.detailFragment.contents )
                        SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction()
                            .replace(R.id.contentsDetailFragmentLay, frag.detailFragment.rowsFragment!!)
                            .commit()
                        // Returning here skips the isEp handling for movies.
                        return
                    }
                }
                // isEp is false when the key is missing or not a boolean; the loader is then not
                // started.
                var isEp = false
                try {
                    isEp = cont.getBoolean("isEp")
                }catch (e:Exception){}
                if (isEp) {
                    val contentList = ArrayList<JSONObject>()
                    // A missing or null "url" leaves optUrl empty, and the loader is still
                    // launched with it.
                    var optUrl = ""
                    try {
                        if (!cont.isNull("url")) {
                            optUrl = cont.getString("url")
                        }
                    } catch (e: Exception) {
                    }
                    // EpisodeLoader is passed as the coroutine body, so it runs on the main thread
                    // and fills contentList for frag.
                    CoroutineScope(Dispatchers.Main).launch(
                        block = EpisodeLoader(optUrl, contentList, frag)
                    )
                }
            }
        }else if (::rowsFragment.isInitialized) {
            // Main browse rows: the widest branch, handling live, webcast, events with alarms,
            // multi-URL events, folders and details.
            val frag = rowsFragment
            val cont = item as JSONObject
            var layoutState: Parcelable? = null
            try {
                // Scroll state is taken before any fragment is added so a detail screen can get it
                // back. Any failure, such as a missing layout manager, leaves it null.
                layoutState = frag.recycler.layoutManager!!.onSaveInstanceState()
            }catch (e:Exception){}
            var tp = ""
            try {
                tp = if (!cont.isNull("type")){cont.getString("type")}else{""}
            }catch (e:Exception){}
            // After lowercasing, the == comparisons below accept any letter case from the data,
            // and "19Itv" is compared ignoring case.
            tp = tp.lowercase()
            var isSeries = false
            try {
                // isSeries is false unless the card says otherwise; it only changes how "folder"
                // cards are routed.
                isSeries = cont.getBoolean("isSeries")
            }catch (e:Exception){}
            // Live cards pass only a channel id; a missing id is sent as "".
            if (tp =="live"){
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("isLive", true)
                var optId = ""
                try {
                    if (!cont.isNull("id")){optId = cont.getString("id")}
                }catch (e:Exception){}
                intent.putExtra("chId", optId)
                frag.startActivity(intent)
            }else if (tp == "webcast" || tp.equals("19Itv", true) ) {
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("contents", cont.toString())
                frag.startActivity(intent)
            }else if (tp == "event") {
                try {
                    val now = System.currentTimeMillis()
                    var startUtc = 0L
                    try {
                        startUtc = cont.getLong("startUtcMs")
                    } catch (e: Exception) {
                    }
                    if ((startUtc != 0L) && (now < startUtc)){
                        if (AlarmManager.getInstance().hasAlarm(cont)){
                            AlarmManager.getInstance().removeAlarm(cont)
                        }else {
                            AlarmManager.getInstance().addAlarm(cont)
                        }
                        SboxEventBCardPresenter.updateCardView(
                            SboxApplication.appContext(),
                            cont, itemViewHolder!!.view as BaseCardView)
                        return
                    }
                }catch (e:Exception){}
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("contents", cont.toString())
                frag.startActivity(intent)
            } else if (tp == "cocoaevt") {
                try {
                    val now = System.currentTimeMillis()
                    var startUtc = 0L
                    try {
                        startUtc = cont.getLong("startUtcMs")
                    } catch (e: Exception) {
                    }
                    // This first check only removes an existing alarm; with no alarm set, the
                    // click goes on to URL resolution.
                    if ((startUtc != 0L) && (now < startUtc)){
                        if (AlarmManager.getInstance().hasAlarm(cont)){
                            AlarmManager.getInstance().removeAlarm(cont)
                            SboxEventBCardPresenter.updateCardView(
                                SboxApplication.appContext(),
                                cont, itemViewHolder!!.view as BaseCardView)
                            return
                        }
                    }
                    // A missing "urls" array throws, and the catch ends the click; an empty array
                    // also ends it with no action.
                    val urls = cont.getJSONArray("urls")
                    if (urls.length() == 0){
                        return
                    }else if (urls.length() == 1){
                        // With one entry, its url is copied into the card under "url" before
                        // playing or setting the alarm.
                        cont.put("url", urls.getJSONObject(0).getString("url"))
                    }else if (urls.length() > 1){
                        // With several entries, the chooser takes over using the currently focused
                        // view, and this click ends here.
                        frag.showUrlChooser(cont, SboxApplication.mainActivity!!.currentFocus)
                        return
                    }
                }catch (e:Exception){return}
                // This point is reached for a future event only when it had no alarm, so this
                // toggle adds one. For example, start = now + 60000 with one URL stores that URL,
                // adds the alarm and redraws the card.
                try {
                    val now = System.currentTimeMillis()
                    var startUtc = 0L
                    try {
                        startUtc = cont.getLong("startUtcMs")
                    } catch (e: Exception) {
                    }
                    if ((startUtc != 0L) && (now < startUtc)){
                        if (AlarmManager.getInstance().hasAlarm(cont)){
                            AlarmManager.getInstance().removeAlarm(cont)
                        }else {
                            AlarmManager.getInstance().addAlarm(cont)
                        }
                        SboxEventBCardPresenter.updateCardView(
                            SboxApplication.appContext(),
                            cont, itemViewHolder!!.view as BaseCardView)
                        return
                    }
                }catch (e:Exception){}
                // A started event or one without startUtcMs plays with the card, including any
                // "url" set above.
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("contents", cont.toString())
                frag.startActivity(intent)
            } else {
                val contDetFrag: Fragment
                // Non-series folders and xtfolder or 19folder cards open a sub-browse screen; a
                // series folder goes to the detail screen instead.
                if ((!isSeries && tp =="folder") || tp.equals("xtfolder", true) || tp.equals("19folder", true)){
                    // The sub-browse screen receives the focused view, and it is added on top of
                    // main_frame, so the rows underneath stay in place.
                    contDetFrag = SubRowBrowseFragment(cont, frag.activity!!.currentFocus)
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }else{
                    // The bundle carries the recycler's layout manager and the state saved above
                    // to the detail screen; it stays empty when saving failed.
                    val contentsDetailFragBundle = JSONObject()
                    if (layoutState != null){
                        contentsDetailFragBundle.put("layMgr", frag.recycler.layoutManager)
                        contentsDetailFragBundle.put("parcelable", layoutState)
                    }
                    // Re-parsing the card gives the detail screen its own copy, so its edits do
                    // not change the card's item.
                    val contentsDetailFragContent = JSONObject(cont.toString())
                    contDetFrag = ContentsDetailFragment(
                        contentsDetailFragContent, frag.activity!!.currentFocus, contentsDetailFragBundle
                    )
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }

            }
        }else if (::gridFragment.isInitialized) {
            // Grid variant of the main browse screen: no scroll state is saved, only "webcast"
            // goes straight to the player, and event types open the detail screen.
            val frag = gridFragment
            val cont = item as JSONObject
            var tp = ""
            try {
                tp = if (!cont.isNull("type")){cont.getString("type")}else{""}
            }catch (e:Exception){}
            // Lowercasing here uses the device's default locale, unlike the rows branch.
            tp = tp.lowercase(Locale.getDefault())
            var isSeries = false
            try {
                isSeries = cont.getBoolean("isSeries")
            }catch (e:Exception){}
            if (tp =="live"){
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("isLive", true)
                var optId = ""
                try {
                    if (!cont.isNull("id")){optId = cont.getString("id")}
                }catch (e:Exception){}
                intent.putExtra("chId", optId)
                frag.startActivity(intent)
            }else if (tp == "webcast") {
                val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                intent.putExtra("contents", cont.toString())
                frag.startActivity(intent)
            }else {
                val contDetFrag: Fragment
                if (!isSeries && tp =="folder"){
                    contDetFrag = SubRowBrowseFragment(cont, frag.activity!!.currentFocus)
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }else{
                    // The detail screen gets a copied card and a null bundle, since no scroll
                    // state exists for the grid.
                    val contentsDetailFragContent = JSONObject(cont.toString())
                    contDetFrag = ContentsDetailFragment(
                        contentsDetailFragContent, frag.activity!!.currentFocus, null
                    )
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }

            }
        }else if (::searchFragment.isInitialized) {
            // Search results: keyword suggestions run a new search, while playable items and
            // details open as in the other branches.
            val frag = searchFragment
            val cont = item as JSONObject
            var tp = ""
            try {
                tp = if (!cont.isNull("type")){cont.getString("type")}else{""}
            }catch (e:Exception){}
            tp = tp.lowercase(Locale.getDefault())
            var layoutState: Parcelable? = null
            try {
                // Scroll state comes from the search rows' vertical grid; any null along the chain
                // leaves it null.
                layoutState = frag.rowsSupportFragment!!.verticalGridView.layoutManager!!.onSaveInstanceState()
            }catch (e:Exception){}
            // A keyword card's "name" becomes the new query. KeywordRunnable is posted 200 ms
            // later on a Handler bound to the calling thread's looper. A missing "name" throws,
            // since nothing here catches it.
            if (tp == "keyword"){
                frag.searchKeyword(cont.getString("name"))
                Handler().postDelayed(KeywordRunnable(frag, 1), 200)
            }else {
                if (tp == "live") {
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("isLive", true)
                    var optId = ""
                    try {
                        if (!cont.isNull("id")) {
                            optId = cont.getString("id")
                        }
                    } catch (e: Exception) {
                    }
                    intent.putExtra("chId", optId)
                    frag.startActivity(intent)
                } else if (tp == "webcast" || tp == "event") {
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("contents", cont.toString())
                    frag.startActivity(intent)
                } else {
                    val contentsDetailFragBundle = JSONObject()
                    if (layoutState != null) {
                        contentsDetailFragBundle.put(
                            "layMgr",
                            frag.rowsSupportFragment!!.verticalGridView.layoutManager
                        )
                        contentsDetailFragBundle.put("parcelable", layoutState)
                    }
                    val contentsDetailFragContent = JSONObject(cont.toString())
                    val contDetFrag = ContentsDetailFragment(
                        contentsDetailFragContent,
                        frag.requireActivity().currentFocus,
                        contentsDetailFragBundle
                    )
                    // The types are compared ignoring case. For xtMovie and xtSeries, the search
                    // fragment keeps the detail screen and registers with ContentStore; for other
                    // types it drops both, so only those two types stay linked to store updates.
                    if (tp.equals("xtMovie", true) || tp.equals("xtSeries", true)) {
                        frag.detailFragment = contDetFrag
                        ContentStore.getInstance().listeners.add(frag)
                    } else {
                        frag.detailFragment = null
                        ContentStore.getInstance().listeners.remove(frag)
                    }
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }
            }
        }else if (::subGridFragment.isInitialized) {
            // Sub-browse grid: folders open inside the same browse fragment instead of adding a
            // new fragment.
            val frag = subGridFragment
            val cont = item as JSONObject
            var tp = ""
            try {
                tp = if (!cont.isNull("type")){cont.getString("type")}else{""}
            }catch (e:Exception){}
            tp = tp.lowercase()
            var isSeries = false
            try {
                isSeries = cont.getBoolean("isSeries")
            }catch (e:Exception){}
            // A series folder skips this and ends in the detail screen at the bottom of this
            // branch.
            if (!isSeries && tp =="folder"){
                frag.browseFragment.openFolder(cont)
            }else {
                if (tp =="live"){
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("isLive", true)
                    var optId = ""
                    try {
                        if (!cont.isNull("id")){optId = cont.getString("id")}
                    }catch (e:Exception){}
                    intent.putExtra("chId", optId)
                    frag.startActivity(intent)
                }else if (tp == "webcast" ||
                    tp.equals("19Itv", true) ) {
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("contents", cont.toString())
                    frag.startActivity(intent)
                } else if (tp == "cocoaevt") {
                    try {
                        val now = System.currentTimeMillis()
                        var startUtc = 0L
                        try {
                            startUtc = cont.getLong("startUtcMs")
                        } catch (e: java.lang.Exception) {
                        }
                        if ((startUtc != 0L) && (now < startUtc)){
                            if (AlarmManager.getInstance().hasAlarm(cont)){
                                AlarmManager.getInstance().removeAlarm(cont)
                                SboxEventBSubCardPresenter.updateCardView(
                                    SboxApplication.appContext(),
                                    cont, itemViewHolder!!.view as BaseCardView)
                                // Refresh the main rows so the changed alarm state shows there too
                                try {
                                    // The main rows are redrawn so their copy of the event shows
                                    // the new alarm state. A null anywhere in the chain throws and
                                    // is caught, which skips the refresh, and the refresh runs
                                    // only when the main content is the rows fragment.
                                    val mainRows = SboxApplication.mainActivity!!.mainFragment!!.rowBrowseFragment!!.contentFragment
                                    if (mainRows is RowBrowseFragment.ContentRowsFragment) {
                                        mainRows.recycler.adapter!!.notifyDataSetChanged()
                                    }
                                } catch (e: Exception) {}
                                return
                            }
                        }
                        val urls = cont.getJSONArray("urls")
                        if (urls.length() == 0){
                            return
                        }else if (urls.length() == 1){
                            cont.put("url", urls.getJSONObject(0).getString("url"))
                        }else if (urls.length() > 1){
                            frag.showUrlChooser(cont, SboxApplication.mainActivity!!.currentFocus)
                            return
                        }
                    }catch (e:Exception){return}
                    // Reached for a future event only when no alarm was set, so this adds one;
                    // past or timeless events go on to play.
                    try {
                        val now = System.currentTimeMillis()
                        var startUtc = 0L
                        try {
                            startUtc = cont.getLong("startUtcMs")
                        } catch (e: java.lang.Exception) {
                        }
                        if ((startUtc != 0L) && (now < startUtc)){
                            if (AlarmManager.getInstance().hasAlarm(cont)){
                                AlarmManager.getInstance().removeAlarm(cont)
                            } else {
                                AlarmManager.getInstance().addAlarm(cont)
                            }
                            SboxEventBSubCardPresenter.updateCardView(SboxApplication.appContext(),
                                cont, itemViewHolder!!.view as BaseCardView)
                            try {
                                val mainRows = SboxApplication.mainActivity!!.mainFragment!!.rowBrowseFragment!!.contentFragment
                                if (mainRows is RowBrowseFragment.ContentRowsFragment) {
                                    mainRows.recycler.adapter!!.notifyDataSetChanged()
                                }
                            } catch (e: Exception) {}
                            return
                        }
                    }catch (e:Exception){}
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("contents", cont.toString())
                    frag.startActivity(intent)
                }else {
                    // The new detail screen is also stored on the grid fragment, so the grid keeps
                    // a reference to the screen it opened.
                    val contentsDetailFragContent = JSONObject(cont.toString())
                    val contDetFrag = ContentsDetailFragment(
                        contentsDetailFragContent, frag.activity!!.currentFocus, null
                    )
                    frag.contentsFragment = contDetFrag
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }

            }
        }else if (::subRowsFragment.isInitialized) {
            // Sub-browse rows: like the sub grid, but scroll state is saved, only "event" has the
            // alarm toggle, and cocoaevt cards open the detail screen.
            val frag = subRowsFragment
            val cont = item as JSONObject
            var layoutState: Parcelable? = null
            try {
                // The state is saved before any fragment is added; a failure leaves it null and
                // the bundle below empty.
                layoutState = frag.recycler.layoutManager!!.onSaveInstanceState()
            }catch (e:Exception){}
            var tp = ""
            try {
                tp = if (!cont.isNull("type")){cont.getString("type")}else{""}
            }catch (e:Exception){}
            tp = tp.lowercase(Locale.getDefault())
            var isSeries = false
            try {
                isSeries = cont.getBoolean("isSeries")
            }catch (e:Exception){}
            // Folders open in place through the parent browse fragment.
            if (!isSeries && tp =="folder"){
                frag.browseFragment.openFolder(cont)
            }else {
                if (tp =="live"){
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("isLive", true)
                    var optId = ""
                    try {
                        if (!cont.isNull("id")){optId = cont.getString("id")}
                    }catch (e:Exception){}
                    intent.putExtra("chId", optId)
                    frag.startActivity(intent)
                }else if (tp == "webcast") {
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("contents", cont.toString())
                    frag.startActivity(intent)
                }else if (tp == "event") {
                    try {
                        val now = System.currentTimeMillis()
                        var startUtc = 0L
                        try {
                            startUtc = cont.getLong("startUtcMs")
                        } catch (e: java.lang.Exception) {
                        }
                        if ((startUtc != 0L) && (now < startUtc)){
                            if (AlarmManager.getInstance().hasAlarm(cont)){
                                AlarmManager.getInstance().removeAlarm(cont)
                            } else {
                                AlarmManager.getInstance().addAlarm(cont)
                            }
                            // Event alarms here are redrawn with the banner presenter; the main
                            // rows are not refreshed.
                            SboxBannerCardPresenter.updateCardView(SboxApplication.appContext(),
                                cont, itemViewHolder!!.view as BaseCardView)
                            return
                        }
                    } catch (e: java.lang.Exception) {
                    }
                    val intent = Intent(SboxApplication.appContext(), PlayerActivity::class.java)
                    intent.putExtra("contents", cont.toString())
                    frag.startActivity(intent)
                } else {
                    // As in the main rows, the detail screen gets the layout manager and saved
                    // state only when saving succeeded.
                    val contentsDetailFragBundle = JSONObject()
                    if (layoutState != null) {
                        contentsDetailFragBundle.put("layMgr", frag.recycler.layoutManager)
                        contentsDetailFragBundle.put("parcelable", layoutState)
                    }
                    // The detail screen works on a re-parsed copy of the card, not the adapter's
                    // object.
                    val contentsDetailFragContent = JSONObject(cont.toString())
                    val contDetFrag = ContentsDetailFragment(
                        contentsDetailFragContent,
                        frag.activity!!.currentFocus,
                        contentsDetailFragBundle
                    )
                    SboxApplication.mainActivity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    )
                        .add(
                            R.id.main_frame,
                            contDetFrag
                        ).commit()
                }
            }
        }
    }

}
