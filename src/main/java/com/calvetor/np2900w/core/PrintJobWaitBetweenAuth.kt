/*
 * Runs auth on the client of whatever link the reference holds when called.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobWaitBetweenAuth(nl: Ref.ObjectRef<NplLink>) {
    nl.element.client.auth()
}
