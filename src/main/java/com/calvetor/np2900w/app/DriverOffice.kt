package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.TcpNplLink
import java.io.IOException

/**
 * Connects directly to the printer [serial] on this network, checks that it is the right one and
 * supports remote printing, authenticates, then runs [op] on it and returns its result.
 */
suspend fun <R> Driver.office(serial: String, op: suspend (NplClient) -> R): R {
    // Tried in order: directory entry, current board, then resolve; relayed or IP-less entries are
    // skipped.
    val board = directory.net(serial)?.takeIf { it.ip.isNotEmpty() && !it.viaRemote }
        ?: _board.value?.takeIf { it.serial.equals(serial, true) && it.ip.isNotEmpty() && !it.viaRemote }
        ?: resolve(serial)
        ?: throw IOException("printer $serial not found on this network")
    return TcpNplLink.connect(board.ip).use { link ->
        val c = link.client
        val hello = c.hello("NP2900W-Android-remote-office")
        // The IP may now belong to another printer, so the hello serial must match before auth.
        if (!hello.serial.equals(serial, true))
            throw IOException("the printer there is ${hello.serial}, not $serial")
        if (!c.proto4) throw UnsupportedOperationException("the printer's firmware has no remote printing")
        c.auth()
        op(c)
    }
}
