/*
 * Wraps one song and the values a download needs into a no-argument callback, so a click handler
 * can start an official download just by invoking it.
 */
package ir.privolin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OfficialDownloadAction(
    private val song: Song,
    private val isOnline: Boolean,
    private val toastMsg: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val context: Context
) : () -> Unit {
    override fun invoke() = handleOfficialDownload(isOnline, toastMsg, scope, apiClient, context, song)
}
