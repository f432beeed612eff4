/*
 * Classifies file names as text or spreadsheet documents by extension and, for names lacking one,
 * derives an extension from a MIME type. ext takes the lowercase extension after the last slash or
 * backslash, and isOffice, isSpreadsheet and officeName all rely on it.
 */
package com.calvetor.np2900w.core

object OfficeDocs {
    val wordExt = listOf("doc", "docx", "docm", "dot", "dotx", "rtf", "odt")
    val excelExt = listOf("xls", "xlsx", "xlsm", "xlsb", "csv", "ods")

    val mimeExt = mapOf(
        "application/msword" to "doc",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.template" to "dotx",
        "application/vnd.ms-word.document.macroenabled.12" to "docm",
        "application/rtf" to "rtf",
        "text/rtf" to "rtf",
        "application/vnd.oasis.opendocument.text" to "odt",
        "application/vnd.ms-excel" to "xls",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/vnd.ms-excel.sheet.macroenabled.12" to "xlsm",
        "application/vnd.ms-excel.sheet.binary.macroenabled.12" to "xlsb",
        "text/csv" to "csv",
        "text/comma-separated-values" to "csv",
        "application/vnd.oasis.opendocument.spreadsheet" to "ods"
    )

    private fun ext(path: String): String {
        val name = path.substringAfterLast('/').substringAfterLast('\\')
        val dot = name.lastIndexOf('.')
        // No dot, or a dot only at index 0 (e.g. ".csv"), yields an empty extension, which matches
        // neither list.
        return if (dot <= 0) "" else name.substring(dot + 1).lowercase()
    }

    fun isOffice(path: String) = ext(path) in wordExt || ext(path) in excelExt
    fun isSpreadsheet(path: String) = ext(path) in excelExt

    /** Имя документа: само имя, если у него уже офисное расширение, иначе —
     *  имя с расширением по MIME. null — MIME не офисный. */
    fun officeName(name: String, mime: String?): String? {
        if (isOffice(name)) return name
        // Parameters such as "; charset=utf-8" are dropped and case is folded before lookup; a
        // null or unlisted MIME type gives null.
        val ext = mimeExt[mime?.lowercase()?.substringBefore(';')?.trim()]
        return ext?.let { "$name.$it" }
    }
}
