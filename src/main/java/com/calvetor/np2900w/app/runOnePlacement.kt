package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.PlacementSettings

/**
 * Bound reference, so each call goes straight to Driver.placementFor.
 */
val runOnePlacement: (BoardInfo) -> PlacementSettings = Driver::placementFor
