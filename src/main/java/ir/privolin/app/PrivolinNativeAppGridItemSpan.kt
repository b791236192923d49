/*
 * Maps a grid index to a span by passing the song at that index to span.
 */
package ir.privolin.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PrivolinNativeAppGridItemSpan(
    private val span: (LazyGridItemSpanScope, Song) -> GridItemSpan,
    private val items: List<Song>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
