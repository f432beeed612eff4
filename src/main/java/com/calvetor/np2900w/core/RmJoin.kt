/*
 * Holds seq, fp, until and code4 together as read-only properties, with no logic of its own.
 */
package com.calvetor.np2900w.core

class RmJoin(val seq: Long, val fp: ByteArray, val until: Long, val code4: ByteArray)
