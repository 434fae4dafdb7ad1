/*
 * Keeps NetworkStore.connected in step with network availability as ConnectivityManager reports
 * it; that flag goes into each report the network job sends.
 */
package store

import android.net.ConnectivityManager
import android.net.Network

/** Follows the default network for the network job; [mediaConfig] is the secure service's media config. */
class NetworkStateCallback(private val store: NetworkStore, val mediaConfig: Map<String, Any>) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        store.connected = true
    }

    override fun onLost(network: Network) {
        store.connected = false
    }
}
