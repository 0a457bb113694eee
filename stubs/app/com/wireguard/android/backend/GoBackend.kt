/*
 * Stand-in for WireGuard's GoBackend (com.wireguard.android:tunnel). The real backend needs the
 * native wg-go library and Android's VpnService, which the host (Robolectric) doesn't have; the
 * rest of the tunnel package (Config, Key, KeyPair, Tunnel) is the real one. This keeps, per
 * process, the state and last config of each tunnel it was asked to set, and tells the tunnel of
 * each change. No packets are moved.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun interface AlwaysOnCallback {
        fun alwaysOnTriggered()
    }

    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    /** UP needs a config, the given one or the one the tunnel was last brought up with. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) {
            if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (target == Tunnel.State.UP) {
            configs[tunnel.name] = config ?: configs[tunnel.name]
                ?: throw IllegalStateException("No configuration for tunnel ${tunnel.name}")
        }
        if (states.put(tunnel.name, target) != target) tunnel.onStateChange(target)
        return target
    }

    companion object {
        private val states = HashMap<String, Tunnel.State>()
        private val configs = HashMap<String, Config>()
        private var alwaysOnCallback: AlwaysOnCallback? = null

        @JvmStatic
        fun setAlwaysOnCallback(cb: AlwaysOnCallback) {
            alwaysOnCallback = cb
        }
    }
}
