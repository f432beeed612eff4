/*
 * A stand-in for LibreOfficeKit (org.libreoffice.kit), which is LibreOffice itself and is not
 * rebuilt here: it hands the work to Debian's LibreOffice (`soffice --headless`). Only the members
 * OfficeService calls.
 */
package org.libreoffice.kit

import android.content.Context
import java.io.File
import java.nio.ByteBuffer

object LibreOfficeKit {
    /** Whether LibreOffice can be run: an executable `soffice` on the PATH. */
    fun init(context: Context): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).any { File(it, "soffice").canExecute() }

    /** The handle Office and the macro runner take; nothing is kept behind it here. */
    fun getLibreOfficeKitHandle(): ByteBuffer = ByteBuffer.allocateDirect(8)
}
