/*
 * Stand-in for the device network service SDK's binding: marks the service connected while bound.
 */
package goblin

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

object ServiceBinding {
    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Goblin.connected.set(true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Goblin.connected.set(false)
        }
    }
}
