/*
 * Builds each cell of the page preview strip. PreviewItemContent is invoked once per lazy-list
 * index, collects the cell's thumbnail, current-page flag and print flag from the shared
 * SheetState and PreviewWorker, and remembers that index's select and toggle actions. Thumb lays
 * these out as a bordered tile holding the page image or a tinted placeholder, a round print badge
 * in its top-right corner, and the one-based page number below. Taps on the tile go to onSelect;
 * taps on the badge go to onRemove.
 */
package com.calvetor.np2900w.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Renders one preview strip cell for the item at [index]: reads the [SheetState] revisions so the cell
 * recomposes when they change, takes the thumbnail from [PreviewWorker], and hands the cell's two callbacks to
 * [Thumb]. */
class PreviewItemContent(
    private val items: List<Int>,
    private val state: SheetState,
    private val worker: PreviewWorker,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        val rev = state.previewRev
        val rev2 = state.rev
        // A null result means the page has no thumbnail yet, and Thumb then draws the tinted
        // placeholder.
        val pic = worker.thumb(index)
        val cur = index == state.cur
        val prints = state.pages.prints(index)
        // Keying on state and index keeps the same action objects across recompositions of this
        // cell and makes new ones only when the index or state changes; both are passed where a ()
        // -> Unit is expected.
        val onSelect = remember(state, index) { SelectPageAction(state, index) }
        val onRemove = remember(state, index) { TogglePageAction(state, index) }
        Thumb(
            p = index,
            pic = pic,
            cur = cur,
            prints = prints,
            onSelect = onSelect,
            onRemove = onRemove,
        )
    }
}

/** One cell of the preview strip: the page's thumb (a plain tile until it is rendered), ringed
 *  when it is the page shown big, faded when it will not print; a tap shows it big, the ✓ in its
 *  corner leaves it out or puts it back. */
@Composable
fun Thumb(
    p: Int,
    pic: PreviewWorker.Picture?,
    cur: Boolean,
    prints: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    Column(Modifier.padding(4.dp).width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The clickable comes before the inner padding, so the whole 110 dp tile answers taps,
        // including its 4 dp inset.
        Box(
            Modifier.height(110.dp).fillMaxWidth()
                .border(if (cur) 2.dp else 1.dp, if (cur) Mtc.purple else Mtc.line, shape)
                .clickable(onClick = onSelect).padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (pic != null) {
                // ContentScale.Fit keeps the page's aspect ratio inside the tile, and pages left
                // out of printing draw at 35% opacity.
                Image(
                    pic.image.asImageBitmap(), null,
                    Modifier.fillMaxSize().alpha(if (prints) 1f else 0.35f), contentScale = ContentScale.Fit,
                )
            } else {
                Box(Modifier.fillMaxSize().background(Mtc.tint))
            }
            // The badge is declared after the image, so it is drawn on top and takes taps in its
            // own corner. Its spoken label names the action a tap would do: "leave" while the page
            // prints, "keep" while it does not.
            Box(
                Modifier.align(Alignment.TopEnd).size(22.dp)
                    .background(if (prints) Mtc.purple else Color.White, CircleShape)
                    .border(1.2.dp, Mtc.purple, CircleShape)
                    .clickable(onClick = onRemove)
                    .semantics { contentDescription = L10n.t(if (prints) "file.preview.leave" else "file.preview.keep") },
                contentAlignment = Alignment.Center,
            ) {
                if (prints) BasicText("✓", style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold))
            }
        }
        // Indexes are zero-based, so index 0 is labelled "1".
        BasicText("${p + 1}", Modifier.padding(top = 2.dp),
            style = TextStyle(color = if (cur) Mtc.deep else Mtc.muted, fontSize = 11.5.sp,
                fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal))
    }
}
