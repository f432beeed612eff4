/*
 * Describes one print job and converts it to and from a JSON object. Jobs are built through of,
 * which normalizes options and stores a canonical page-turn key. fromJson reads each field loosely
 * and then also goes through of, so a loaded job gets the same normalization. toJson leaves out
 * null fields and a false duplex, and fromJson reads those absences back as null or false.
 */
package com.calvetor.np2900w.core

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.ranges.coerceIn

/**
 * Something to print: image files or a PDF, with the job's paper, pages, copies, page turn and
 * print options.
 */
data class JobDoc(
    /** [IMAGES] for raw image files, or [PDF] for a PDF. */
    val kind: String,
    /** Paths of the job's files. */
    val files: List<String>,
    /** Paper key, or null. */
    val paper: String? = null,
    /** Selected pages, or null. */
    val pages: List<Int>? = null,
    /** Number of copies; read back from JSON clamped to 1..[PageOrder.MAX_COPIES]. */
    val copies: Int = 1,
    /** Page-turn key, or null for [PageTurn.Auto]. */
    val turn: String? = null,
    /** Print option overrides, or null. */
    val options: JobPrintOptions? = null,
    val duplex: Boolean = false,
) {
    /**
     * An empty file list gives false; otherwise every path must name an existing regular file, so
     * one directory or missing path fails the whole job.
     */
    fun exists(): Boolean = files.isNotEmpty() && files.all { File(it).isFile }

    fun toJson(): JsonObject = buildJsonObject {
        put("kind", kind)
        put("files", JsonArray(files.map { JsonPrimitive(it) }))
        paper?.let { put("paper", it) }
        pages?.let { put("pages", JsonArray(it.map { n -> JsonPrimitive(n) })) }
        // Copies is written as stored here; only fromJson clamps it.
        put("copies", copies)
        turn?.let { put("turn", it) }
        options?.let { put("options", it.toJson()) }
        if (duplex) put("duplex", true)
    }

    companion object {
        const val IMAGES = "images"
        const val PDF = "pdf"

        /**
         * Returns null only when kind is not a primitive or files is not an array; any other bad
         * field falls back to its default, so a missing or zero copies becomes 1 and 5000 becomes
         * 999.
         */
        fun fromJson(o: JsonObject): JobDoc? {
            val kind = (o["kind"] as? JsonPrimitive)?.content ?: return null
            val files = (o["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return null
            val paper = (o["paper"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Non-integer entries are dropped rather than failing the read, so [1, "x", 3] gives
            // [1, 3].
            val pages = (o["pages"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
            return of(kind, files, paper, pages,
                ((o["copies"] as? JsonPrimitive)?.intOrNull ?: 1).coerceIn(1, PageOrder.MAX_COPIES),
                (o["turn"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                JobPrintOptions.fromJson(o["options"] as? JsonObject),
                (o["duplex"] as? JsonPrimitive)?.takeIf { !it.isString }?.content == "true")
        }

        /**
         * Build a [JobDoc], normalizing [options] and storing an [PageTurn.Auto] turn as null.
         */
        fun of(kind: String, files: List<String>, paper: String? = null, pages: List<Int>? = null, copies: Int = 1,
               turn: String? = null, options: JobPrintOptions? = null, duplex: Boolean = false): JobDoc {
            // A result equal to PageTurn.Auto is stored as null, so the default turn is never
            // written to JSON; any other result is stored by its key.
            val theTurn = PageTurn.parse(turn)
            return JobDoc(kind, files, paper, pages, copies, if (theTurn == PageTurn.Auto) null else theTurn.key,
                options?.normal(), duplex)
        }
    }
}
