package com.calvetor.np2900w.core

/**
 * All user placement settings in one immutable snapshot:
 *  - [printableLeftMm]/[printableTopMm]: the start of the printable band (mm).
 *  - [shiftYMm]/[shiftXMm]: placement shifts (mm).
 *  - [pageRows]: the page length in rows.
 */
data class PlacementSettings(
    val printableLeftMm: Double = 5.8,
    val printableTopMm: Double = 0.3,
    val shiftYMm: Double = 2.0,
    val shiftXMm: Double = 0.0,
    val pageRows: Int = 7015,
)
