package com.calvetor.np2900w.office

import com.calvetor.np2900w.core.OfficeDocs
import com.calvetor.np2900w.core.OfficeOptions
import java.io.File

/**
 * One document prepared for conversion: its name, its work directory and its input file.
 */
class OfficeSession internal constructor(
    val name: String,
    val workDir: File,
    val input: File
) {
    /**
     * Guarded by the lock on nextLayout.
     */
    private var layouts = 0

    val spreadsheet: Boolean get() = OfficeDocs.isSpreadsheet(name)

    @Volatile
    var disposed = false
        private set

    /**
     * Numbers start at 1, and concurrent callers never get the same one.
     */
    @Synchronized
    internal fun nextLayout(): Int = ++layouts

    /** Lays out the document with [options] through [OfficeConverter]. */
    fun layout(options: OfficeOptions, cancel: CancelFlag? = null): OfficeConverter.Result =
        OfficeConverter.layout(this, options, cancel)

    /**
     * Marks the session disposed and deletes its work directory once the converter is quiet.
     */
    fun dispose() {
        // Set first so other threads see the session as gone before the files are deleted.
        disposed = true
        // Deletion waits until the converter is quiet, so a running layout keeps its input.
        OfficeConverter.afterQuiet { workDir.deleteRecursively() }
    }
}
