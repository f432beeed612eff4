/*
 * A stand-in for LibreOfficeKit's Office (org.libreoffice.kit), which is LibreOffice itself and is
 * not rebuilt here: it hands the work to Debian's LibreOffice (`soffice --headless`). Only the
 * members OfficeService calls.
 */
package org.libreoffice.kit

import java.io.File
import java.net.URI
import java.nio.ByteBuffer

class Office(private val handle: ByteBuffer) {
    /** What went wrong with the last call, or null. */
    var error: String? = null
        private set

    /** The document at the `file://` [url], or null with [error] set when there is none. */
    fun documentLoad(url: String?): Document? {
        val file = runCatching { File(URI(url)) }.getOrNull()
        if (file == null || !file.isFile) { error = "cannot open $url"; return null }
        error = null
        return Document(file, LibreOfficeKit.profile(handle))
    }
}
