/*
 * Holds the whole-job print options and keeps them in a normal form. Both of and fromJson pass
 * through normal, so stored darkness stays within -5..5 and the margin is a non-negative value
 * rounded to 0.1 mm. sameAs compares two option sets with that rounding in mind.
 */
package com.calvetor.np2900w.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.ranges.coerceIn

/**
 * Whole-job print options: mono darkness, full-bleed fit with its margin, and duplex.
 */
data class JobPrintOptions(
  val darkness: Int,
  val fullBleedFit: Boolean,
  val fullBleedMarginMm: Double,
  val duplex: Boolean = false,
) {

  /** Clamps darkness to -5..5 and rounds the margin to 0.1 mm, never below 0. */
  fun normal(): JobPrintOptions = copy(
    darkness          = darkness.coerceIn(-5, 5),
    fullBleedMarginMm = max(0.0, round(fullBleedMarginMm * 10) / 10.0),
  )

  /**
   * The margin is compared only when full-bleed fit is on. The 0.05 tolerance absorbs floating
   * error between rounded margins, so 2.0 and 2.04 match but 2.0 and 2.1 do not.
   */
  infix fun sameAs(o: JobPrintOptions): Boolean = darkness == o.darkness &&
      fullBleedFit == o.fullBleedFit && duplex == o.duplex &&
      (!fullBleedFit || abs(fullBleedMarginMm - o.fullBleedMarginMm) < 0.05)

  fun toJson(): JsonObject = buildJsonObject {
    put("darkness", darkness)
    put("fit", fullBleedFit)
    put("margin", fullBleedMarginMm)
    if (duplex) put("duplex", true)
  }

  companion object {

    fun of(s: PrintSettings): JobPrintOptions = JobPrintOptions(
      darkness          = s.darkness,
      fullBleedFit      = s.fullBleedFit,
      fullBleedMarginMm = s.fullBleedMarginMm,
      duplex            = s.duplex,
    ).normal()

    /**
     * Darkness, fit and margin must all be present as non-string primitives, or the whole result
     * is null; a quoted "3" is rejected. A missing duplex defaults to false.
     */
    fun fromJson(o: JsonObject?): JobPrintOptions? {
      if (o == null) return null
      val d  = (o["darkness"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull     ?: return null
      val f  = (o["fit"]      as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: return null
      val m  = (o["margin"]   as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull  ?: return null
      // Non-finite margins are rejected here because normal would otherwise carry them through
      // rounding unchanged.
      if (m.isNaN() || m.isInfinite()) return null
      val du = (o["duplex"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false
      return JobPrintOptions(d, f, m, du).normal()
    }
  }
}
