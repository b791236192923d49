/*
 * Renders one selectable row of a style picker inside a lazy list, looking up the style at the
 * given index and highlighting it when its id matches the current selection. The class holds the
 * style list, per-style song counts and a set of MutableState holders shared with the surrounding
 * screen. invoke reads styleModalTargetState on each composition to pick which selection to
 * compare against. It hands the same holders to StyleSelection, whose result becomes the row's
 * click handler.
 */
package ir.privolin.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Groups everything one row needs; the state holders are shared objects, so rows and the caller
 * work with the same instances rather than copies of their values.
 */
class StyleItemContent(
    val items: List<MusicStyle>,
    val styleSongCounts: Map<Int, Int>,
    val coroutineScope: CoroutineScope,
    val isOnline: Boolean,
    val apiClient: PrivolinApiClient,
    val likedStore: LikedSongsStore,
    val styleModalTargetState: MutableState<String>,
    val homeSelectedStyleState: MutableState<MusicStyle?>,
    val selectedStyleState: MutableState<MusicStyle?>,
    val searchKeywordState: MutableState<String>,
    val trackMinState: MutableState<String>,
    val trackMaxState: MutableState<String>,
    val searchJobState: MutableState<Job?>,
    val explorePageState: MutableState<Int>,
    val allArchiveSongsState: MutableState<List<Song>>,
    val offlineSongsState: MutableState<List<Song>>,
    val exploreSongsState: MutableState<List<Song>>,
    val isSearchLoadingState: MutableState<Boolean>,
    val userState: MutableState<UserProfile?>,
    val showStyleSelectorModalState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val style = items[index]
        val target = styleModalTargetState.value
        // A target of "home" reads the home screen's selection, and any other value reads
        // selectedStyleState.
        val selected = if (target == "home") {
            homeSelectedStyleState.value
        } else {
            selectedStyleState.value
        }
        // Matches by id rather than by object equality, so an equal-id style from another list
        // still counts as selected; a null selection leaves every row unselected.
        val isSelected = selected?.id == style.id
        // Styles missing from the count map are treated as having no songs, e.g. an id with no
        // entry yields 0 and takes the dimmed label branch below.
        val songCount = styleSongCounts[style.id] ?: 0
        // The clip, background and border all use the same 12dp rounded shape so the tint, outline
        // and click ripple share one outline.
        val itemModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isSelected) {
                    spotifyGreen.copy(alpha = 0.2f)
                } else {
                    bgCard
                }
            )
            .border(
                width = 1.dp,
                color = if (isSelected) {
                    spotifyGreen
                } else {
                    Color.White.copy(alpha = 0.05f)
                },
                shape = RoundedCornerShape(12.dp)
            )

        // The handler is rebuilt only when one of these five keys changes; the state holders are
        // not keys, so a remembered handler keeps the holder objects it received when it was first
        // built.
        val onStyleClick: () -> Unit = remember(style, coroutineScope, isOnline, apiClient, likedStore) {
            StyleSelection(
                style,
                styleModalTargetState,
                homeSelectedStyleState,
                selectedStyleState,
                searchKeywordState,
                trackMinState,
                trackMaxState,
                coroutineScope,
                searchJobState,
                isOnline,
                apiClient,
                explorePageState,
                allArchiveSongsState,
                offlineSongsState,
                exploreSongsState,
                isSearchLoadingState,
                likedStore,
                userState,
                showStyleSelectorModalState
            )
        }

        // clickable sits after the clip and before the padding, so the whole padded row responds
        // to taps and the ripple stays inside the rounded corners.
        Row(
            modifier = itemModifier
                .clickable(onClick = onStyleClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "#${style.id}",
                    color = textSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = style.name,
                    color = if (isSelected) spotifyGreen else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Only positive counts get the green pill; zero or any lower value shows the fixed
            // dimmed zero label instead of the actual number.
            if (songCount > 0) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(spotifyGreen.copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "$songCount آهنگ",
                        color = spotifyGreen,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            } else {
                Text(
                    text = "۰ آهنگ",
                    color = textSecondary.copy(alpha = 0.5f),
                    fontSize = 10.sp
                )
            }
        }
    }
}
