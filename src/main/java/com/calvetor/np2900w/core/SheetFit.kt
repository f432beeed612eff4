package com.calvetor.np2900w.core

/** How a page is laid out on the sheet. */
enum class SheetFit(val key: String) {
    /** Print at the drawing's own size. */
    AsFile("file"),
    /** Fill the page width, keeping the aspect ratio. */
    Width("width"),
    /** Scale the page to the print area. */
    Page("page"),
}
