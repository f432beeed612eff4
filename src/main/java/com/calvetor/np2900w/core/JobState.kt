package com.calvetor.np2900w.core

/**
 * Lifecycle of a queued job.
 */
enum class JobState { Queued, Rendering, Sending, Printing, Held, Printed, Failed, Canceled }
