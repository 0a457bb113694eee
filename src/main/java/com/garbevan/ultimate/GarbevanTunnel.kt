package com.garbevan.ultimate

import com.wireguard.android.backend.Tunnel

/**
 * A tunnel with a fixed name. It keeps the last state the backend reported.
 */
class GarbevanTunnel : Tunnel {
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = "garbevan_auto"

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
