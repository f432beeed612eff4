package com.calvetor.np2900w.ui

/**
 * Placeholder art for the printer portrait that [Art] builds and PrinterHero draws on its 280×160
 * grid: one solid shape each for the body, the cover and their outlines, plus the clip of the
 * tray opening and of the cover, and the camera and tray/cover geometry the paper is projected
 * with. Shapes are polygons of "x,y" points separated by spaces; several polygons in one string
 * are separated by ';'.
 */
object HeroArt {

    /** Body fills: (colour, polygons). */
    val BODY_FILLS: List<Pair<String, String>> = listOf(
        "#E9E4EC" to "40,50 220,50 236,145 24,145",
    )

    /** Cover washes: (colour, polygons), drawn translucent over the paper. */
    val COVER_FILLS: List<Pair<String, String>> = listOf(
        "#B9A8C4" to "84,60 176,60 184,102 76,102",
    )

    /** Body outlines: (stroke width, polylines). */
    val BODY_LINES: List<Pair<Float, String>> = listOf(
        1.6f to "40,50 220,50 236,145 24,145 40,50",
    )

    /** Cover outlines: (stroke width, polylines). */
    val COVER_LINES: List<Pair<Float, String>> = listOf(
        1.2f to "84,60 176,60 184,102 76,102 84,60",
    )

    /** The opening above the body where the tray's sheets show. */
    const val TRAY_CLIP = "88,0 172,0 172,56 88,56"

    /** The cover, where a printed sheet shows as it comes out. */
    const val COVER_CLIP = "86,62 174,62 182,102 78,102"

    // Camera, looking down 25° at the printer from 1700 mm; y runs down, z away from the viewer.
    val EYE = doubleArrayOf(0.0, -718.451045, -1540.723238)
    val FORWARD = doubleArrayOf(0.0, 0.422618, 0.906308)
    val RIGHT = doubleArrayOf(1.0, 0.0, 0.0)
    val UP = doubleArrayOf(0.0, -0.906308, 0.422618)

    // The loading tray at the back: where a sheet's edge enters, the way the sheet runs out of
    // the printer, and the tray's normal.
    val TRAY_START = doubleArrayOf(0.0, 20.0, 80.0)
    val TRAY_OUT = doubleArrayOf(0.0, -0.8, 0.6)
    val TRAY_UP = doubleArrayOf(0.0, -0.6, -0.8)

    // The cover at the front: where a printed sheet leaves the printer, the way it comes out, and
    // the cover's normal.
    val COVER_START = doubleArrayOf(0.0, 30.0, 40.0)
    val COVER_UP = doubleArrayOf(0.0, 0.170074, -0.985431)
    val COVER_AWAY = doubleArrayOf(0.0, -0.985431, -0.170074)
}
