package com.calvetor.np2900w.core

/** One workbook tab as the engine measured it: its extent in pages. */
data class OfficeSheet(val index: Int, val name: String, val pages: Int, val grid: Boolean)
