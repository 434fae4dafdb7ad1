/*
 * Handles the three buttons of a group filter dialog, chosen by action: 0 marks every group in the
 * adapter's map as shown, 1 marks every group hidden, and any other value saves. The two select
 * paths only change the adapter's map and repaint the list, so nothing is stored until the save
 * path runs. Saving writes the map to the content store's settings and field, forces essential
 * groups on, saves, reloads the app cache and the store, then calls the dialog's positive listener
 * and dismisses the dialog.
 */
package app.splash

import android.view.View
import app.sbox.leanback.catchontv.data.AppCache
import app.sbox.leanback.catchontv.model.GroupFilterAdapter
import app.sbox.leanback.catchontv.model.GroupViewHolder
import store.ContentStore
import java.util.Locale

/**
 * action is fixed for each instance, so each button needs its own handler.
 */
internal class FilterClickHandler(private val fragment: FilterDialog, val action: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {//select all
                val adapter = fragment.groupsView().adapter as GroupFilterAdapter
                run {
                    for (grp in adapter.mGroupFilterMap.keys()) {
                        adapter.mGroupFilterMap.put(grp, true)
                    }
                }
                // One adapter serves both lists, and showChannels picks whose holders are
                // refreshed. A group with no holder on screen is rebound when it shows again.
                val listView = if (adapter.showChannels) adapter.filterDialog!!.channelsView() else adapter.filterDialog!!.groupsView()
                for (idx in 0 until adapter.mGroups.size) {
                    val holder = listView.findViewHolderForAdapterPosition(idx) as GroupViewHolder?
                    if (holder == null) adapter.notifyItemChanged(idx)
                    else holder.updateGroup(adapter.mGroups[idx] as String, false, adapter.showChannels)
                }
            }
            1 -> {//select none
                val adapter = fragment.groupsView().adapter as GroupFilterAdapter
                run {
                    for (grp in adapter.mGroupFilterMap.keys()) {
                        adapter.mGroupFilterMap.put(grp, false)
                    }
                }
                val listView = if (adapter.showChannels) adapter.filterDialog!!.channelsView() else adapter.filterDialog!!.groupsView()
                for (idx in 0 until adapter.mGroups.size) {
                    val holder = listView.findViewHolderForAdapterPosition(idx) as GroupViewHolder?
                    if (holder == null) adapter.notifyItemChanged(idx)
                    else holder.updateGroup(adapter.mGroups[idx] as String, false, adapter.showChannels)
                }
            }
            else -> {//OK to save
                val adapter = fragment.groupsView().adapter as GroupFilterAdapter
                val appCache = AppCache.instance()
                val groupFilterMap = adapter.mGroupFilterMap
                val contentStore = ContentStore.getInstance()
                // The map is stored under chGroupFilterMap before the essential groups are forced
                // on below.
                contentStore.settings().put("chGroupFilterMap", groupFilterMap)
                contentStore.groupFilterMap = groupFilterMap
                // essential groups always stay visible
                for (grp in contentStore.essentialMap.keys())
                    // Keys are lowercased with the default locale, so an essential group named
                    // News sets the key news.
                    ContentStore.getInstance().groupFilterMap.put(grp.lowercase(Locale.getDefault()), true)
                ContentStore.getInstance().save()
                // Save runs before the app cache reload and the store load, and the positive
                // listener is called only after both, with which set to 1.
                appCache.reload(false)
                ContentStore.getInstance().load()
                if (fragment.positiveListener != null)
                    fragment.positiveListener!!.onClick(fragment.dialog, 1)
                fragment.dismissDialog(false, false)
            }
        }
    }
}
