/*
 * Bundles one print request's pages, copies, paper, page turn, office PDF, printers and job
 * options.
 */
package com.calvetor.np2900w.ui

import com.calvetor.np2900w.core.JobPrintOptions
import com.calvetor.np2900w.core.PageTurn
import com.calvetor.np2900w.core.Paper
import java.io.File

/**
 * As a data class, two choices are equal when all seven fields are equal.
 */
data class PrintChoice(
    val pages: List<Int>?,
    val copies: Int,
    val paper: Paper?,
    val turn: PageTurn,
    val officePdf: File?,
    val printers: List<String>,
    val options: JobPrintOptions,
)
