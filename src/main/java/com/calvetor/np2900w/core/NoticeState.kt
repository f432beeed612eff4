package com.calvetor.np2900w.core

/** Whether what a [Notice] tells of still waits on someone. */
enum class NoticeState {
    /** Nothing to wait on. */
    None,

    /** Still waiting: the job failed, or the printer still needs a hand. */
    Open,

    /** It was put right; see [Notice.resolvedAt]. */
    Resolved,
}
