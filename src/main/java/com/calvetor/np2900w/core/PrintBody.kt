package com.calvetor.np2900w.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The job body: runs the job while a keep-alive runs alongside. */
internal suspend fun PrintJob.printBody(
    client: NplClient,
    first: Ref.ObjectRef<NplPage?>,
    doc: PageSource,
    encoder: PageEncoder,
    pages: Int,
): JobResult = coroutineScope {
    // Keep the link alive on the IO dispatcher until the job ends.
    val keepAlive = launch(Dispatchers.IO) { keepAlive(client) }
    try {
        val proto2 = client.proto2
        if (!proto2) {
            // Without proto2, the first page is encoded up front.
            first.element = runScoped {
                encoder.encodePage(doc, 0).also { releaseTransients() }
            }
        }
        // With proto2, first.element is passed exactly as the caller left it.
        runJob(client, doc, encoder, first.element, pages, proto2)
    } finally {
        // Cancelled in finally so the scope can return even when the job fails; coroutineScope
        // waits for every child, including this keep-alive.
        keepAlive.cancel()
    }
}
