/*
 * Keeps the list of remote printers in memory and in a JSON file at file, and every read and
 * change of the list takes lock, so a load, an edit and a save happen as one step. Reads come from
 * a cache tied to the file it was read from, and each change rewrites the whole file through a
 * temp file. put, remove and answered call changed only after the lock is released, so listeners
 * run outside it. join dials an invite and stores the printer it learns about through put.
 */
package com.calvetor.np2900w.core

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray

/**
 * The list of remote printers ([RemotePrinter]).
 *
 * A small JSON file wholly rewritten on change, written through a temp file.
 */
object RemoteBook {

    private val lock = Any()
    /**
     * The file is kept with the list, so setting file to another file makes load read the new file
     * instead of returning the old list.
     */
    private var cache: Pair<File, List<RemotePrinter>>? = null   // keyed by file
    @Volatile var changed: (() -> Unit)? = null
    @Volatile var file: File? = null   // null: nothing is read or written

    fun all(): List<RemotePrinter> = synchronized(lock) { load() }

    fun find(id: String): RemotePrinter? = synchronized(lock) { load().firstOrNull { it.id == id } }

    fun bySerial(serial: String): RemotePrinter? {
        // A serial that is not exactly 12 characters matches nothing, so a short serial such as
        // "abc" returns null without reading the list.
        if (serial.length != 12) return null
        return all().firstOrNull { it.serial.equals(serial, ignoreCase = true) }
    }

    /** Insert or replace - by id, and by serial - then write. */
    fun put(p: RemotePrinter) {
        synchronized(lock) {
            val list = load().toMutableList()
            // Drops both the entry with the same id and any entry with the same 12-character
            // serial, so a printer stored under a new id replaces its old record. A shorter serial
            // only matches by id.
            list.removeAll { it.id == p.id || (p.serial.length == 12 &&
                it.serial.equals(p.serial, ignoreCase = true)) }
            list.add(p)
            save(list)
        }
        changed?.invoke()
    }

    fun remove(id: String) {
        synchronized(lock) { save(load().filter { it.id != id }) }
        changed?.invoke()
    }

    /** Refresh what a line's Welcome said - name, serial, until, printer clock. */
    fun answered(id: String, w: RemoteWire.Welcome): RemotePrinter? {
        val old: RemotePrinter
        val updated: RemotePrinter
        synchronized(lock) {
            val list = load().toMutableList()
            val i = list.indexOfFirst { it.id == id }
            // Returning here releases the lock, and for an unknown id nothing is saved and changed
            // is not called.
            if (i < 0) return null
            old = list[i]
            // Only Ok, Joined and Expired replace the stored until.
            val accepted = w.verdict == RemoteVerdict.Ok || w.verdict == RemoteVerdict.Joined
                || w.verdict == RemoteVerdict.Expired
            // An empty name or serial in the welcome keeps the stored one, and a now of 0 keeps
            // the old printerNow. Any verdict other than those three keeps the old until.
            updated = old.copy(
                name = w.printerName.ifEmpty { old.name },
                serial = w.serial.ifEmpty { old.serial },
                until = if (accepted) w.until else old.until,
                printerNow = if (w.now != 0L) w.now else old.printerNow,
                seenAt = System.currentTimeMillis(),
                lastVerdict = w.verdict.name)
            list[i] = updated
            save(list)
        }
        // Logs only when the verdict differs from the last one stored.
        if (old.lastVerdict != updated.lastVerdict)
            Log.info("remote: printer ${updated.serial} (${updated.id}) now says ${updated.lastVerdict}" +
                " (was ${old.lastVerdict.ifEmpty { "-" }})")
        changed?.invoke()
        return updated
    }

    // An unreadable file is logged and treated as empty.
    private fun load(): List<RemotePrinter> {
        val f = file ?: return emptyList()
        // Returns the cached list without touching the disk when it was read from this same file.
        cache?.let { (cf, list) -> if (cf == f) return list }
        val list = try {
            if (!f.isFile) emptyList<RemotePrinter>()
            else (Json.parseToJsonElement(f.readText()) as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { o -> RemotePrinter.fromJson(o) } }
                ?: emptyList()
        } catch (e: Exception) {
            Log.info("remote: ${f.name} unreadable - ${e.message}")
            emptyList()
        }
        // An unreadable or empty result is cached as well, so the file is not read again until
        // reread is called or file changes.
        cache = f to list
        return list
    }

    private fun save(all: List<RemotePrinter>) {
        val f = file ?: return
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(buildJsonArray { all.forEach { add(it.toJson()) } }.toString())
        // If the rename fails, the target is deleted and the rename is tried once more. If that
        // also fails, the method throws and the cache keeps the previous list.
        if (!tmp.renameTo(f)) {
            f.delete()
            if (!tmp.renameTo(f)) throw IOException("could not write ${f.name}")
        }
        cache = f to all.toList()
    }

    /** Forget the in-memory read, so the next load reads the file again. */
    internal fun reread() { synchronized(lock) { cache = null } }

    /**
     * Join an invite: dial, take the welcome, and store the printer it describes.
     */
    suspend fun join(inv: RemoteWire.Invite, me: RemoteIdentity, deviceName: String): RemotePrinter {
        val target = RemoteTarget(inv.printerId, inv.printerKey, me, deviceName, RemoteKind.Android, inv.code)
        // use closes the link even when put throws.
        return RemoteNplLink.connect(target).use { link ->
            val w = link.welcome
            val now = System.currentTimeMillis()
            val printer = RemotePrinter(id = inv.printerId, key = RemoteWire.b64Url(inv.printerKey),
                name = w.printerName, serial = w.serial, until = w.until, printerNow = w.now,
                joinedAt = now, lastVerdict = w.verdict.name,
                seenAt = now)
            put(printer)
            // An until of 0 is logged as "forever".
            Log.info("remote: joined printer ${printer.id} (${printer.serial}), until ${if (printer.until == 0L) "forever" else printer.until}")
            printer
        }
    }

    /**
     * Unlike join, builds the target without an invite code.
     */
    fun target(p: RemotePrinter, me: RemoteIdentity, deviceName: String) =
        RemoteTarget(p.id, p.keyBytes, me, deviceName, RemoteKind.Android)
}
