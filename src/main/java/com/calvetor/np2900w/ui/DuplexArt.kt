package com.calvetor.np2900w.ui

/**
 * Placeholder art for the two-sided scene that [Stage] draws on its 460×330 grid: one solid shape
 * each for the body, the cover and their outlines, the tray and cover clips, the ring button with
 * its cap and light, and the camera and tray/cover geometry the sheets are projected with. Shapes
 * are polygons of "x,y" points separated by spaces; several polygons in one string are separated
 * by ';'.
 */
object DuplexArt {

    /** Body fills: (colour, polygons). */
    val BODY_FILLS: List<Pair<String, String>> = listOf(
        "#E9E4EC" to "90,140 310,140 330,250 70,250",
    )

    /** Cover washes: (colour, polygons), drawn translucent over the sheets. */
    val COVER_FILLS: List<Pair<String, String>> = listOf(
        "#B9A8C4" to "112,150 288,150 298,235 102,235",
    )

    /** Body outlines: (stroke width, dashed, polylines). */
    val BODY_LINES: List<Triple<Float, Boolean, String>> = listOf(
        Triple(1.6f, false, "90,140 310,140 330,250 70,250 90,140"),
    )

    /** Cover outlines: (stroke width, dashed, polylines). */
    val COVER_LINES: List<Triple<Float, Boolean, String>> = listOf(
        Triple(1.2f, true, "112,150 288,150 298,235 102,235 112,150"),
    )

    /** The opening above the body where the tray's sheets show. */
    const val TRAY_CLIP = "118,0 282,0 282,142 118,142"

    /** The cover, where the printed sheets stand. */
    const val COVER_CLIP = "110,150 290,150 300,235 100,235"

    /** The ring button the pointer presses, its cap and its light. */
    const val RING = "299,134 317,134 317,144 299,144"
    const val CAP = "302,136 314,136 314,142 302,142"
    const val LED = "306,138 310,138 310,140 306,140"

    // Camera, looking down 25° at the printer from 1300 mm; y runs down, z away from the viewer.
    val EYE = doubleArrayOf(0.0, -549.40374, -1178.200123)
    val FORWARD = doubleArrayOf(0.0, 0.422618, 0.906308)
    val RIGHT = doubleArrayOf(1.0, 0.0, 0.0)
    val UP = doubleArrayOf(0.0, -0.906308, 0.422618)

    // The loading tray at the back: where a sheet's edge enters, the way the sheet runs out of
    // the printer, and the tray's normal.
    val TRAY_START = doubleArrayOf(0.0, 20.0, 80.0)
    val TRAY_OUT = doubleArrayOf(0.0, -0.8, 0.6)
    val TRAY_UP = doubleArrayOf(0.0, -0.6, -0.8)

    // The cover at the front, where the printed fronts stand: the foot of a sheet, the way it
    // rises, and the cover's normal.
    val COVER_START = doubleArrayOf(0.0, 30.0, 40.0)
    val COVER_UP = doubleArrayOf(0.0, 0.170074, -0.985431)
    val COVER_AWAY = doubleArrayOf(0.0, -0.985431, -0.170074)
}
