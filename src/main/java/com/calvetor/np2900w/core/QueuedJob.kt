package com.calvetor.np2900w.core

/** A queued print job. */
data class QueuedJob(
    val user: String,
    val name: String,
    val pages: Long,
    val usb: Boolean = false,
    val id: Long = 0,
    val tag: Long = 0,
    val onPc: Boolean = false,
    val remote: Boolean = false,
)
