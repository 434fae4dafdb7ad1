/*
 * Runs a reporting loop: execute sends the connected flag to the host through the native layer,
 * counts the report, and then waits ContentStore's p2Interval. ServerConfig.refresh sets enabled
 * and host, and the loop ends when either is cleared or the coroutine is cancelled.
 */
package store

import androidx.lifecycle.ViewModel
import app.sbox.leanback.catchontv.SboxApplication
import com.sbox.leanback.utils.SboxNative
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * The network job: while enabled with a host, reports the connection state to the host at the
 * operator's interval.
 */
class NetworkStore {
    class NetworkViewModel : ViewModel() {
        var job: Job? = null
    }

    var enabled = false
    var host = ""
    /**
     * Volatile because the connectivity callback may write it from another thread while the loop
     * reads it.
     */
    @Volatile
    var connected = false
    var reports = 0
    val callback = NetworkViewModel()
    var networkCallback: NetworkStateCallback? = null

    suspend fun execute() {
        while (coroutineContext.isActive && enabled && host.isNotEmpty()) {
            val request = JSONObject().put("function", "omni.netReport").put("host", host).put("connected", connected)
            SboxNative.getInstance().sboxJniCall(request.toString())
            reports++
            delay(ContentStore.getInstance().p2Interval)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): NetworkStore = SboxApplication.single { NetworkStore() }
    }
}
