package ir.privolin.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// Official authenticated download handler via ticket system and DownloadManager
suspend fun handleOfficialDownload(
    song: Song,
    apiClient: PrivolinApiClient,
    context: Context,
    toastMsg: MutableState<Pair<String, Boolean>?>
) {
    try {
        showToast(toastMsg, "در حال آماده‌سازی لینک امن دانلود «${song.title}»...")
        // Auth is fetched only when no CSRF token is held yet, so the ticket POST below has one.
        if (apiClient.csrfToken.isEmpty()) {
            apiClient.checkAuth()
        }

        val payload = JSONObject().put("song_id", song.id)
        val res = apiClient.postJson("get_download_ticket", payload)
        if (res.optBoolean("success", false)) {
            var dlUrl = res.optString("dl_url", "")
            // Normalize URL (if relative, prefix it with the app base URL)
            if (!dlUrl.startsWith("http")) {
                val base = "https://app.streaming.example/"
                dlUrl = base + dlUrl.trimStart('/')
            }

            // Retrieve cookies for authenticated stream proxy
            val cookieStr = apiClient.cookieJar.getCookieHeaderString("https://app.streaming.example/")

            // Characters not allowed in file names are replaced with "_". For example, title
            // "A/B", artist "C" and format "MP3" give "A_B_C_[Privolin].mp3". An empty title falls
            // back to Track_<id>, and an empty format falls back to flac.
            val cleanTitle = song.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            val filename = (if (cleanTitle.isEmpty()) "Track_${song.id}" else cleanTitle) +
                    "_" +
                    song.displayArtist.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim() +
                    "_[Privolin]." +
                    song.format.lowercase().ifEmpty { "flac" }

            val request = DownloadManager.Request(Uri.parse(dlUrl))
            // The Cookie header is added only when the jar holds cookies for the base URL.
            if (cookieStr.isNotEmpty()) {
                request.addRequestHeader("Cookie", cookieStr)
            }
            request.addRequestHeader("User-Agent", "PrivolinNativeAndroid/1.3.0")
            request.addRequestHeader("Referer", "https://app.streaming.example/")

            request.setTitle("${song.title} | Privolin")
            request.setDescription("در حال دانلود با کیفیت اورجینال از ملوین...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "Privolin/$filename")

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            showToast(toastMsg, "دانلود «${song.title}» در پوشه Music/Privolin آغاز شد")
        } else {
            showToast(
                toastMsg,
                res.optString("message", "خطا در صدور مجوز دانلود امن"),
                isError = true
            )
        }
    } catch (e: Exception) {
        // Any exception thrown above, including from checkAuth, ends in an error toast. If the
        // exception has no message, the toast shows the prefix alone.
        showToast(toastMsg, "خطا در شروع دانلود: ${e.localizedMessage ?: ""}", isError = true)
    }
}
