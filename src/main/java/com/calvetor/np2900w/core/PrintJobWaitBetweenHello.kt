/*
 * Sends hello with the job's client name through the link's client and returns the reply.
 */
package com.calvetor.np2900w.core

import kotlin.jvm.internal.Ref

suspend fun printJobWaitBetweenHello(nl: Ref.ObjectRef<NplLink>, job: PrintJob): NplHello {
    return nl.element.client.hello(job.clientName)
}
