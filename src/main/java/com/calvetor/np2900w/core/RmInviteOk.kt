/*
 * Carries an id, key and code bytes plus an integer lifeS, with no size checks.
 */
package com.calvetor.np2900w.core

class RmInviteOk(val id: String, val key: ByteArray, val code: ByteArray, val lifeS: Int)
