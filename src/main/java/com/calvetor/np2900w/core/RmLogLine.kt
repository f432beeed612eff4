package com.calvetor.np2900w.core

/** A log entry carrying a job fingerprint, its time and its page count. */
class RmLogLine(val fp: ByteArray, val at: Long, val pages: Int)
