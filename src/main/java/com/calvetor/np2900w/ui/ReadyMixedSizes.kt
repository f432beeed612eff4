package com.calvetor.np2900w.ui

import com.calvetor.np2900w.app.FilePrint

/** Whether a loaded PDF mixes page sizes. */
suspend fun readyMixedSizes(d: PreviewWorker.Doc): Boolean =
    FilePrint.mixedSizes((d as PreviewWorker.Doc.Pdf).file)
