package app.splash

import android.view.View
import model.EpgListAdapter
import repository.ChannelStore
import store.EpgStore

/**
 * Binds the channel's EPG list and shows the EPG view only when the list has items. Any exception
 * leaves the visibility unchanged.
 */
class EpgLoadTask(val owner: EpgFragment, val channelId: String, val loadEpg: Boolean) :
    Runnable {
    override fun run() {
        val f = owner
        val chId = channelId
        val resetEpg = loadEpg
        try {
            f.gridView().adapter = EpgListAdapter(f.requireContext(), chId, f)
            (f.gridView().adapter as EpgListAdapter).notifyDataSetChanged()
            f.gridView().setSelectedPosition(0)
            if ((f.gridView().adapter as EpgListAdapter).itemCount > 0) {
                f.mEpgView.visibility = View.VISIBLE
            } else {
                if (resetEpg) {
                    // getJSONObject throws for an unknown channel id, which skips both the
                    // queueing and the hiding below.
                    val ch = ChannelStore.getInstance().channels.getJSONObject(chId)
                    var epgId = ""
                    try {
                        if (!ch.isNull("epgId")) {
                            epgId = ch.getString("epgId")
                        }
                    } catch (ignored: Exception) {
                    }
                    // Queue the channel for EPG loading when it has an EPG id but no data yet
                    if (epgId.isNotEmpty()) {
                        val pgmMgr = EpgStore.Companion
                        // Channels that already have EPG data are not queued again.
                        if (!pgmMgr.getInstance().epgData.has(chId)) {
                            pgmMgr.getInstance().epg.queue.offer(chId)
                        }
                    }
                }
                f.mEpgView.visibility = View.GONE
            }
        } catch (ignored: Exception) {
        }
    }
}
