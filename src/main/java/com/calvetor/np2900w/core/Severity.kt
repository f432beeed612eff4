package com.calvetor.np2900w.core

/** A coarse status class. */
enum class Severity { Ok, Busy, Info, Attention, Error }
