/*
 * Builds the channel group filter dialog in code from the channels in ContentStore.info. Group
 * names are collected in first-seen order and paired with a copy of the stored group filter map,
 * in which groups not yet in it default to on. GroupFilterAdapter shows the groups, and showGroup
 * fills the second column with one group's channels. The three buttons pass action codes to
 * FilterClickHandler, and dismissDialog closes the dialog, optionally at once.
 */
package app.splash

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sbox.leanback.catchontv.model.GroupFilterAdapter
import app.sbox.leanback.netgo.R
import org.json.JSONArray
import org.json.JSONObject
import store.ContentStore
import java.util.Locale

/**
 * The channel group filter: every group of the app data's channels with its state, the channels
 * of the group last toggled, and the All, None and OK buttons.
 */
class FilterDialog : DialogFragment() {
    var positiveListener: DialogInterface.OnClickListener? = null
    private lateinit var groups: RecyclerView
    private lateinit var channels: RecyclerView

    fun groupsView() = groups
    fun channelsView() = channels

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val store = ContentStore.getInstance()
        val all = store.info.optJSONArray("channels") ?: JSONArray()
        val names = ArrayList<Any>()
        // Parsing the stored map's text makes a separate object, so the defaults added below do
        // not touch ContentStore's map.
        val map = JSONObject(store.groupFilterMap.toString())
        for (i in 0 until all.length()) {
            val group = all.getJSONObject(i).optString("group")
            // Names keep their case and first-seen order; contains makes each check a linear scan.
            if (group.isNotEmpty() && !names.contains(group)) names.add(group)
            // Keys are lowercased with the device locale, and groups not yet in the map start as
            // true; for example, groups "News" and "news" give two names but one key "news".
            if (group.isNotEmpty() && !map.has(group.lowercase(Locale.getDefault()))) map.put(group.lowercase(Locale.getDefault()), true)
        }
        groups = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = GroupFilterAdapter(names, map, false, this@FilterDialog)
        }
        channels = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val lists = LinearLayout(context)
        // The two lists share the width equally at a fixed height of 400 pixels.
        lists.addView(groups, LinearLayout.LayoutParams(0, 400, 1f))
        lists.addView(channels, LinearLayout.LayoutParams(0, 400, 1f))
        val buttons = LinearLayout(context)
        // Action codes 0, 1 and 2 tell FilterClickHandler which button was pressed.
        for ((action, label) in listOf(0 to R.string.select_all, 1 to R.string.select_none, 2 to R.string.ok)) {
            buttons.addView(Button(context).apply {
                setText(label)
                setOnClickListener(FilterClickHandler(this@FilterDialog, action))
            })
        }
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(lists)
        root.addView(buttons, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return Dialog(context).apply {
            setTitle(R.string.channel_groups)
            setContentView(root)
        }
    }

    /** Lists the channels of [group] beside the groups. */
    fun showGroup(group: String) {
        val all = ContentStore.getInstance().info.optJSONArray("channels") ?: JSONArray()
        val names = ArrayList<Any>()
        for (i in 0 until all.length()) {
            val channel = all.getJSONObject(i)
            // Matching is exact and case-sensitive, unlike the lowercased keys of the group map.
            if (channel.optString("group") == group) names.add(channel.optString("label"))
        }
        // Channel rows get an empty state object and the true flag, unlike the group list.
        channels.adapter = GroupFilterAdapter(names, JSONObject(), true, this)
    }

    fun dismissDialog(allowStateLoss: Boolean, now: Boolean) {
        if (allowStateLoss) dismissAllowingStateLoss() else dismiss()
        // Runs the queued removal before returning, so callers see the dialog gone at once.
        if (now) parentFragmentManager.executePendingTransactions()
    }
}
