package com.garbevan.ultimate

import com.wireguard.android.backend.Tunnel

/**
 * A tunnel with a fixed name. State changes are received but not acted on.
 */
class GarbevanTunnel : Tunnel {

    override fun getName(): String = "garbevan_auto"

    override fun onStateChange(newState: Tunnel.State) {
    }
}
