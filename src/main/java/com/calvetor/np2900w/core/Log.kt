package com.calvetor.np2900w.core

/**
 * Logging through a hook: while [sink] is null, logging is a no-op.
 */
object Log {
    /**
     * Volatile, so a sink set on one thread is seen by threads that log.
     */
    @Volatile
    var sink: ((Char, String) -> Unit)? = null

    fun info(m: String) { sink?.invoke('I', m) }

    fun warn(m: String) { sink?.invoke('W', m) }

    fun error(m: String, t: Throwable? = null) {
        // Only the exception's class and message are passed, never its stack trace.
        sink?.invoke('E', if (t != null) "$m: ${t.javaClass.simpleName}: ${t.message}" else m)
    }
}
