/*
 * Draws an 18 dp black icon for a play control, showing a pause symbol while active is true and a
 * play arrow otherwise.
 */
package ir.privolin.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PlayPauseIcon(
    private val active: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The content description stays the same in both states; only the vector changes with
        // active.
        Icon(
            imageVector = if (active) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = "پخش",
            modifier = Modifier.size(18.dp),
            tint = Color.Black
        )
    }
}
