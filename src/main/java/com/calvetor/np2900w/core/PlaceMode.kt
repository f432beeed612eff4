/*
 * Declares a two-value enum, Actual and Fit, with no members beyond its constants.
 */
package com.calvetor.np2900w.core

enum class PlaceMode { Actual, Fit }
