/*
 * A stand-in for LibreOfficeKit (org.libreoffice.kit), which is LibreOffice itself and is not
 * rebuilt here: it hands the work to Debian's LibreOffice (`soffice --headless`), on the app's own
 * profile (the user folder in its data folder, where core/OfficeLayout installs the layout macro). Only the members
 * OfficeService calls.
 */
package org.libreoffice.kit

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

object LibreOfficeKit {
    private var profile = ""

    /**
     * Starts an instance on the app's profile; whether LibreOffice can be run: an executable
     * `soffice` on the PATH. On the phone each instance lives in a fresh `:office` process, and
     * what an earlier one left running died with the process the converter killed: here, where
     * that process is this one, the LibreOffice that an earlier instance started on the profile
     * is ended now.
     */
    fun init(context: Context): Boolean {
        // The profile's user folder is the app's (core/OfficeLayout writes there); LibreOffice's
        // own root beside it is a folder of its own, since LibreOffice clears the `cache` folder
        // of its root on its first start, and the app's cache is in the data folder.
        val data = File(context.applicationInfo.dataDir)
        val root = File(data, "lo").apply { mkdirs(); File(data, "user").mkdirs() }
        val user = File(root, "user").toPath()
        if (!Files.isSymbolicLink(user)) Files.createSymbolicLink(user, File(data, "user").toPath())
        profile = "file://" + root.absolutePath
        ProcessHandle.current().descendants()
            .filter { p -> p.info().arguments().map { "-env:UserInstallation=$profile" in it }.orElse(false) }
            .forEach { it.destroyForcibly() }
        return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).any { File(it, "soffice").canExecute() }
    }

    /** The instance's handle, as Office and the native macro runner take it: the profile's url, ended by a 0. */
    fun getLibreOfficeKitHandle(): ByteBuffer = (profile + "\u0000").toByteArray().let { ByteBuffer.allocateDirect(it.size).put(it) }

    internal fun profile(handle: ByteBuffer): String = String(ByteArray(handle.capacity() - 1) { handle.get(it) })
}
