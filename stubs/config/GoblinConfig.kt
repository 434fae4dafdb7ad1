/*
 * Stand-in for the device network service SDK's configuration.
 */
package config

data class GoblinConfig(val pairId: String, val model: String, val product: String, val device: String, val host: String)
