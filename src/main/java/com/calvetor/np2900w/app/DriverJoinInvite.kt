package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.RemoteBook
import com.calvetor.np2900w.core.RemotePrinter
import com.calvetor.np2900w.core.RemoteWire

suspend fun Driver.join(invite: RemoteWire.Invite): RemotePrinter {
    val printer = RemoteBook.join(invite, RemoteKeys.mine(ctx), remoteName)
    // Only a 12-character serial is remembered and selected; otherwise the printer is just
    // returned.
    if (printer.serial.length == 12) {
        book.remember(printer.serial, "", "", printer.name.takeIf { it.isNotEmpty() })
        // The stored IP is only reused when it belongs to this same printer.
        use(printer.serial, (if (printer.serial.equals(settings.printerSerial, true)) settings.printerIp else null) ?: "", "", null)
    }
    return printer
}
