package com.calvetor.np2900w.core

/** A render failure, carrying the cause's message or, without one, its class name. */
class RenderFailedException(cause: Throwable) :
    IllegalStateException("render failed: ${cause.message ?: cause.javaClass.simpleName}", cause)
