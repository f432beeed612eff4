package com.calvetor.np2900w.core

/** Discrete speed/link grade. */
enum class HealthGrade { Unknown, Good, Slow, Poor, Down }
