// Stand-ins for Jewel's HorizontallyScrollableContainer and VerticallyScrollableContainer: the content
// with a desktop scrollbar along its edge.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun HorizontallyScrollableContainer(scrollState: ScrollState, content: @Composable () -> Unit) =
    Box {
        Box(Modifier.horizontalScroll(scrollState)) { content() }
        HorizontalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.BottomStart).fillMaxWidth())
    }

/** The content lays itself out with [scrollState] (a LazyColumn); the container adds the scrollbar. */
@Composable
fun VerticallyScrollableContainer(scrollState: LazyListState, content: @Composable () -> Unit) =
    Box {
        content()
        VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
