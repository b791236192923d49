/*
 * A zero-argument callable that binds one song with its connectivity flag, toast state, scope, API
 * client and context, so a click can hand all of them to handleOfficialDownload.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DownloadSong(
    private val song: Song,
    private val isOnline: Boolean,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val context: Context,
) : () -> Unit {
    /**
     * isOnline is the value captured at construction and is not rechecked here.
     */
    override fun invoke() {
        handleOfficialDownload(isOnline, toastMsg, scope, apiClient, context, song)
    }
}
