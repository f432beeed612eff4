package com.calvetor.np2900w.core

/** A page as a strided 8-bit-gray buffer (width px, height rows; byte (r*stride+c) is a pixel).
*  [stride] is bytes per row. */
class GrayPage(val width: Int,
               val height: Int,
               val stride: Int,
               val pixels: ByteArray,
               val rotated: Boolean = false)
