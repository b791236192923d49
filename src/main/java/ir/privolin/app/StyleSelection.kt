/*
 * Handles a tap on one music style in the style selector, as a no-argument function object that
 * can be passed where a callback is expected. The modal target decides whether the style only sets
 * the home filter or also reruns the explore search. In both cases the selector modal is closed
 * afterwards.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the shared Compose states it writes to, and reads their values when invoked rather than
 * when it is built.
 */
class StyleSelection(
    private val style: MusicStyle,
    private val styleModalTarget: MutableState<String>,
    private val homeSelectedStyle: MutableState<MusicStyle?>,
    private val selectedStyle: MutableState<MusicStyle?>,
    private val searchKeyword: MutableState<String>,
    private val trackMin: MutableState<String>,
    private val trackMax: MutableState<String>,
    private val scope: CoroutineScope,
    private val searchJob: MutableState<Job?>,
    private val isOnline: Boolean,
    private val apiClient: PrivolinApiClient,
    private val explorePage: MutableState<Int>,
    private val allArchiveSongs: MutableState<List<Song>>,
    private val offlineSongs: MutableState<List<Song>>,
    private val exploreSongs: MutableState<List<Song>>,
    private val isSearchLoading: MutableState<Boolean>,
    private val likedStore: LikedSongsStore,
    private val user: MutableState<UserProfile?>,
    private val showStyleSelectorModal: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Any target other than exactly "home" takes the search branch.
        if (styleModalTarget.value == "home") {
            homeSelectedStyle.value = style
        } else {
            // The new style is passed explicitly, together with the keyword and track range as
            // they stand at this moment.
            selectedStyle.value = style
            // Run the search immediately (no debounce delay)
            executeOptimizedSearch(
                scope,
                searchKeyword,
                selectedStyle,
                trackMin,
                trackMax,
                searchJob,
                isOnline,
                apiClient,
                explorePage,
                allArchiveSongs,
                offlineSongs,
                exploreSongs,
                isSearchLoading,
                likedStore,
                user,
                searchKeyword.value,
                style,
                trackMin.value,
                trackMax.value,
                0L
            )
        }
        showStyleSelectorModal.value = false
    }
}
