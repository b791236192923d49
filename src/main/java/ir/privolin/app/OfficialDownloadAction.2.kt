package ir.privolin.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

class OfficialDownloadAction(
    private val song: Song,
    private val isOnline: Boolean,
    private val toastMsg: androidx.compose.runtime.MutableState<Pair<String, Boolean>>,
    private val scope: CoroutineScope,
    private val apiClient: PrivolinApiClient,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // isOnline is the value captured at construction, not checked again at the tap.
        handleOfficialDownload(isOnline, toastMsg, scope, apiClient, context, song)
    }
}
