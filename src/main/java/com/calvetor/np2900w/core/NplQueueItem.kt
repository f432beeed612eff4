package com.calvetor.np2900w.core

/** One parked session in a `queued` notice. */
data class NplQueueItem(val tag: Long, val pages: Int, val usb: Boolean)
