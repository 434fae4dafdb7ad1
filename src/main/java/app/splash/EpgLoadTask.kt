/*
 * Rebuilds the fragment's EPG grid for one channel and selects the first row. The EPG view is
 * shown only when the new adapter has items. Otherwise the view is hidden, and if loadEpg is set,
 * the channel is queued for EPG loading when it has a non-empty epgId and no stored data. Any
 * exception is swallowed, so a failure leaves the views as they were at that point.
 */
package app.splash

import android.view.View
import model.EpgListAdapter
import repository.ChannelStore
import store.EpgStore

class EpgLoadTask(val owner: EpgFragment, val channelId: String, val loadEpg: Boolean) :
    Runnable {
    override fun run() {
        try {
            owner.gridView().adapter = EpgListAdapter(owner.requireContext(), channelId, owner)
            (owner.gridView().adapter as EpgListAdapter).notifyDataSetChanged()
            owner.gridView().setSelectedPosition(0)
            if ((owner.gridView().adapter as EpgListAdapter).itemCount > 0) {
                owner.mEpgView.visibility = View.VISIBLE
            } else {
                if (loadEpg) {
                    val ch = ChannelStore.getInstance().channels.getJSONObject(channelId)
                    var epgId = ""
                    try {
                        if (!ch.isNull("epgId")) {
                            epgId = ch.getString("epgId")
                        }
                    } catch (ignored: Exception) {
                    }
                    // Queue the channel for EPG loading when it has an EPG id but no data yet
                    if (epgId.isNotEmpty()) {
                        // Only channels with no entry in the stored EPG data are offered. The
                        // queue's own contents are not checked here.
                        if (!EpgStore.getInstance().epgData.has(channelId)) {
                            EpgStore.getInstance().epg.queue.offer(channelId)
                        }
                    }
                }
                owner.mEpgView.visibility = View.GONE
            }
        } catch (ignored: Exception) {
        }
    }
}
