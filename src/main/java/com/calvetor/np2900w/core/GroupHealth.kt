package com.calvetor.np2900w.core

/** Rollup health of a browse-list group's members. */
enum class GroupHealth { Quiet, Busy, Hand, Offline }
