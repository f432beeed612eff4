package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.Log

/**
 * Any throwable from block is logged under "io" and swallowed, so the caller never sees it.
 */
internal inline fun ioBlock(block: () -> Unit) {
    runCatching(block).onFailure { e -> Log.error("io", e) }
}
