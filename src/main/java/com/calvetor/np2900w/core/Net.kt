package com.calvetor.np2900w.core

import java.net.Socket

/**
 * Every socket the library opens comes from [socketFactory], so it can be replaced.
 */
object Net {
    /**
     * Volatile, so a replacement is seen by threads opening sockets later. Sockets already open
     * are unaffected.
     */
    @Volatile var socketFactory: () -> Socket = { Socket() }

    fun newSocket(): Socket = socketFactory()
}
