/*
 * Asks the client to set the wanted name and passes back its result.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSetResult

suspend fun renameOn(client: NplClient, wanted: String): NplSetResult {
    return client.setName(wanted)
}
