package com.calvetor.np2900w.core

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Persists the print-job history as JSON Lines: one object per line, appended
 * as jobs change state. Only history maintenance rewrites the file, and it does
 * so entirely.
 *
 * The history is capped both in records ([maxHistory]) and time ([keepDays]).
 * Aged terminal records are dropped; compaction (rewriting the whole file in one
 * pass) runs on load when the file has grown too long or records were dropped.
 * Corruption is tolerated: an unreadable line is skipped.
 */
class JobStore(
    private val file: File,
    val maxHistory: Int = 200,
    val keepDays: Int = 3,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** How the file is read, line by line; replaceable, e.g. to simulate a read error. */
    private val readLines: (File, (String) -> Unit) -> Unit = { f, each -> f.forEachLine(Charsets.UTF_8, each) }
) {
    private val jobs = LinkedHashMap<String, JobRecord>()

    /** Did the load read the file to the end? If not - compaction and the
     *  rewrite are not allowed on such a file: it would wipe the post-error
     *  records that the loop never reached. */
    @Volatile
    private var intact = true

    init { load() }

    private fun load() {
        synchronized(this) {
            jobs.clear()
            if (!file.isFile) return
            var lines = 0
            try {
                // Lines that cannot be parsed are skipped.
                readLines(file) { line ->
                    lines++
                    if (line.isBlank()) return@readLines
                    // A line that is not a JSON object, or that lacks id, created or a known
                    // state, gives null here and is skipped.
                    val rec = runCatching { fromJson(Json.parseToJsonElement(line).jsonObject) }.getOrNull()
                        ?: return@readLines
                    // Every state change is appended, so one id can appear on many lines. The
                    // later line wins, while the map keeps the position of the id's first line.
                    jobs[rec.id] = rec
                }
            } catch (e: Exception) {
                // A bad patch in the middle of the file: what came to hand is kept
                // in memory, the file itself as the user left it.
                intact = false
                Log.warn("job store: read failed after $lines line(s): ${e.message} - keeping the file as it is")
            }
            val dropped = dropOld()    // aged records are removed from memory right after loading
            // Compaction needs a fully read file. With maxHistory 200 it runs once more than 800
            // lines were read (blank and unreadable ones included), or when dropOld removed
            // anything.
            if (intact && (lines > maxHistory * 4 || dropped)) compact()
            // A record still active after loading was cut off when the process stopped. It is
            // closed as Failed and appended, so the next load reads it as terminal.
            for (r in jobs.values.toList()) {
                if (!r.isTerminal) {
                    r.state = JobState.Failed
                    r.messageKey = "job.interrupted"; r.message = ""
                    r.finished = now()
                    append(r)
                }
            }
        }
    }

    /** We drop the records that are out of the history depth. @return whether anything was dropped. */
    private fun dropOld(): Boolean {
        // With keepDays 3 the cut-off is now minus 259,200,000 ms. A record's age counts from
        // finished, or from created when it never finished.
        val minCreated = now() - keepDays * 24 * 3600000L
        val old = jobs.values.filter { it.isTerminal && (it.finished ?: it.created) < minCreated }.map { it.id }
        old.forEach { jobs.remove(it) }
        return old.isNotEmpty()
    }

    /** We rewrite the journal keeping at most [maxHistory] of the most recent terminal
     *  records (active ones are always kept). Only on a file that is fully read into
     *  memory: on a damaged one the loop never got to the post-error records, and rewriting
     *  would wipe them. */
    private fun compact() {
        if (!intact) return
        val active = jobs.values.filter { !it.isTerminal }
        val terminal = jobs.values.filter { it.isTerminal }
        // Only terminal records count toward the cap, newest by created first. Active records are
        // kept however many there are.
        val keep = terminal.sortedByDescending { it.created }.take(maxHistory)
        jobs.clear()
        for (r in (active + keep).sortedBy { it.created }) jobs[r.id] = r
        runCatching {
            file.parentFile?.mkdirs()
            // The new body goes to a side file first, so the journal is replaced whole. If the
            // rename fails, the old file is deleted and the rename is tried again.
            val tmp = File(file.path + ".tmp")
            val body = buildString {
                for (r in jobs.values) { append(toJson(r)).append('\n') }
            }
            tmp.writeText(body, Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.delete(); tmp.renameTo(file)
            }
        }.onFailure { Log.warn("job store: compact: ${it.message}") }
    }

    /** Drops the terminal jobs older than [keepDays] and rewrites the file if any were dropped.
     *  Returns what was dropped. */
    fun prune(): List<JobRecord> = synchronized(this) {
        val minCreated = now() - keepDays * 24 * 3600000L
        val old = jobs.values.filter { it.isTerminal && (it.finished ?: it.created) < minCreated }
        if (old.isNotEmpty()) {
            old.forEach { jobs.remove(it.id) }
            // On a partly read file compact() returns at once, so the dropped lines stay on disk.
            // The next load's dropOld removes them again.
            compact()
        }
        old
    }

    /** We append one record (as the last one) to the end of the file. If the file does not
     *  end with a newline (a torn last line), one is written first. */
    private fun append(r: JobRecord) {
        runCatching {
            file.parentFile?.mkdirs()
            // Only the last byte is read. If it is not a newline, a line break goes first so the
            // new record does not join a torn line.
            val hasTail = file.isFile && file.length() > 0 &&
                RandomAccessFile(file, "r").use {
                    it.seek(it.length() - 1); it.read() != '\n'.code
                }
            val entry = buildString {
                if (hasTail) append('\n')
                append(toJson(r)).append('\n')
            }
            FileOutputStream(file, true).use { it.write(entry.toByteArray(Charsets.UTF_8)) }
        }.onFailure { Log.warn("job store: ${it.message}") }
    }

    /** We write down the job state (a new line is the newest in the file). */
    fun update(r: JobRecord) = synchronized(this) { jobs[r.id] = r; append(r) }

    /** We "capture" a record. @return false if a different, still active object with
     *  the same id is already in the store. */
    fun claim(r: JobRecord): Boolean = synchronized(this) {
        val existing = jobs[r.id]
        // Re-claiming the same object, or replacing a terminal record, is allowed. Only a
        // different, still active record with the same id blocks the claim.
        if (existing != null && existing !== r && !existing.isTerminal) return false
        jobs[r.id] = r
        append(r)
        true
    }

    // Newest first by creation time. The result is a copy, taken under the lock.
    fun all(): List<JobRecord> = synchronized(this) { jobs.values.sortedByDescending { it.created } }
    fun get(id: String): JobRecord? = synchronized(this) { jobs[id] }

    companion object {
        fun toJson(r: JobRecord): JsonObject = buildJsonObject {
            put("id", r.id); put("name", r.name); put("created", r.created)
            r.finished?.let { put("finished", it) }
            put("state", r.state.name)
            put("pages", r.pages); put("pagesPrinted", r.pagesPrinted)
            put("pagesSent", r.pagesSent); put("wireBytes", r.wireBytes)
            put("messageKey", r.messageKey); put("message", r.message)
            put("attempts", r.attempts)
            put("printerSerial", r.printerSerial)
            put("tag", r.tag)
            if (r.remote) put("remote", true)
            r.doc?.let { put("doc", it.toJson()) }
        }

        /** A numeric (non-string) field as a Long. */
        private fun JsonObject.num(key: String): Long? =
            (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        fun fromJson(o: JsonObject): JobRecord? {
            val id = o.str("id")?.takeIf { it.isNotEmpty() } ?: return null
            // A quoted number is rejected here, so the line is skipped.
            val created = o.num("created") ?: return null
            val name = o.str("name") ?: ""
            val r = JobRecord(id, name, created)
            r.state = o.str("state")?.let { s -> JobState.entries.firstOrNull { it.name == s } } ?: return null
            r.finished = o.num("finished")
            r.pages = o.num("pages")?.toInt() ?: 0
            r.pagesPrinted = o.num("pagesPrinted")?.toInt() ?: 0
            r.pagesSent = o.num("pagesSent")?.toInt() ?: 0
            r.wireBytes = o.num("wireBytes") ?: 0
            r.messageKey = o.str("messageKey") ?: ""
            r.message = o.str("message") ?: ""
            r.attempts = o.num("attempts")?.toInt() ?: 0
            r.printerSerial = o.str("printerSerial") ?: ""
            // The tag is kept only in 1..0xFFFFFFFF. Outside that range or when absent, a fresh
            // tag is made.
            r.tag = o.num("tag")?.let { if (it in 1..0xFFFFFFFFL) it else null } ?: JobRecord.newTag()
            // Only an unquoted JSON true counts.
            r.remote = (o["remote"] as? JsonPrimitive)?.takeUnless { it.isString }?.content == "true"
            r.doc = (o["doc"] as? JsonObject)?.let(JobDoc::fromJson)
            return r
        }
    }
}
