package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSetResult
import com.calvetor.np2900w.core.TcpNplLink
import java.io.IOException

/** Opens a link to the printer with this [serial], checks that it is that printer, runs [set] on it
 *  and, when the printer took it, reads its status back into what we know of it. */
suspend fun setOnPrinter(
    serial: String,
    set: suspend NplClient.() -> NplSetResult,
): NplSetResult {
    // An entry with an empty ip counts as unknown and is resolved afresh.
    val ip = (Driver.directory.net(serial)?.takeIf { it.ip.isNotEmpty() }
        ?: Driver.resolve(serial)
        ?: throw IOException("printer $serial not found")).ip
    return TcpNplLink.connect(ip).use { link ->
        val client = link.client
        val hello = client.hello("NP2900W-Android-set")
        // The serial match ignores case; another device at this ip is refused before auth or any
        // set.
        if (!hello.serial.equals(serial, true)) {
            throw IOException("the printer there is ${hello.serial}, not $serial")
        }
        if (!client.proto3) {
            throw UnsupportedOperationException("the printer's firmware cannot keep a name or an alignment")
        }
        client.auth()
        val result = client.set()
        Log.info("printer $serial: set key ${result.key} -> ${if (result.ok) "done" else "refused ${result.code} ${result.message}"}")
        // A failed or non-NP2900W status read is dropped; the set result is still returned.
        if (result.ok) runCatching { BoardInfo.parse(client.status()) }.getOrNull()
            ?.takeIf { it.looksLikeNp2900w }?.let { board ->
            val found = board.copy(ip = ip)
            // Only the configured printer is published; any other one just updates the directory.
            if (serial.equals(Driver.settings.printerSerial, true)) Driver.publish(found)
            else Driver.directory.found(found)
        }
        result
    }
}
