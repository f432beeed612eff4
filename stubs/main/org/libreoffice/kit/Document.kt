/*
 * A stand-in for LibreOfficeKit's Document (org.libreoffice.kit), which is LibreOffice itself and
 * is not rebuilt here: saveAs runs Debian's LibreOffice, `soffice --headless --convert-to`, through
 * a ProcessBuilder, on the instance's profile. Only the members OfficeService calls.
 */
package org.libreoffice.kit

import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files

class Document internal constructor(private val file: File, private val profile: String) {
    /** Converts the document to [format] and writes it to the `file://` [url]. */
    fun saveAs(url: String?, format: String, options: String?) {
        val out = File(URI(url))
        val dir = Files.createTempDirectory("lok").toFile()
        try {
            val p = ProcessBuilder("soffice", "--headless", "--norestore", "-env:UserInstallation=$profile", "--convert-to", format, "--outdir", dir.path, file.path)
                .redirectErrorStream(true).start()
            val said = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IOException("soffice: $said")
            val made = File(dir, file.nameWithoutExtension + "." + format)
            if (!made.isFile) throw IOException("soffice made no $format: $said")
            made.copyTo(out, overwrite = true)
        } finally { dir.deleteRecursively() }
    }

    /** Nothing is held open between calls. */
    fun destroy() {}
}
