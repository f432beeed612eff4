/*
 * Declares five named enum constants with no fields or behavior.
 */
package com.calvetor.np2900w.core

enum class PageGrant {
    Go,
    Done,
    Refused,
    Silent,
    Again,
}
