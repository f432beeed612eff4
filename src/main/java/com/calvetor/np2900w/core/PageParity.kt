package com.calvetor.np2900w.core

/** Odd/Even page selection on 1-based page numbers. All = every selected page. */
enum class PageParity { All, Odd, Even }
