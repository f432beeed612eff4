package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.NplLink
import com.calvetor.np2900w.core.TcpNplLink

/** Connects to the printer at the current host on the default port. */
private suspend fun connectUp(): NplLink {
    // No port is passed, so the connect call's default applies.
    return TcpNplLink.connect(FwManager.host)
}
