/*
 * Stand-in for the device network service SDK's state: whether it is enabled, configured and
 * connected, and its configuration.
 */
package goblin

import config.GoblinConfig
import java.util.concurrent.atomic.AtomicBoolean

object Goblin {
    val connected = AtomicBoolean(false)
    var enabled = false
    var configured = false
    var goblinConfig: GoblinConfig? = null
}
