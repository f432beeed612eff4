/*
 * Holds one page placement: a rotation flag, a scale factor, and an integer position and size.
 */
package com.calvetor.np2900w.core

data class Fit(val rotate: Boolean, val scale: Double, val x: Int, val y: Int, val w: Int, val h: Int)
