package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.FwChannel
import com.calvetor.np2900w.core.FwManifest

/** The verified manifest for the channel, or `null`. */
private suspend fun fetchVerifiedManifest(ch: FwChannel): FwManifest? =
    FwManifest.fetchVerifiedOrNone(ch) { FwManager.get(it, 65536L) }
