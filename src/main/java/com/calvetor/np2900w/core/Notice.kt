package com.calvetor.np2900w.core

/** A notification about a print job. */
data class Notice(
    val id: Long,
    val at: Long,
    val kind: NoticeKind,
    val jobId: String,
    val jobName: String,
    val serial: String,
    val printerName: String,
    val key: String,
    val partial: Boolean = false,
    val seen: Boolean = false,
    val read: Boolean = false,
    val state: NoticeState = NoticeState.None,
    val resolvedAt: Long? = null,
)
