/*
 * Packs one song with its download context into a no-argument callback that, when invoked, passes
 * everything to handleOfficialDownload with the song as the last argument.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OfficialDownloadFromListAction(
    private val song: Song,
    private val isOnline: Boolean,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val context: Context
) : () -> Unit {
    override fun invoke() = handleOfficialDownload(isOnline, toastMsg, scope, apiClient, context, song)
}
