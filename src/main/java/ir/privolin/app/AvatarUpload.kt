/*
 * Uploads the picture at the given URI as the user's avatar, with an upload flag set for the
 * duration of the call. On success, the held profile gets the returned image path. The server's
 * message, or a fallback text, is shown as a toast.
 */
package ir.privolin.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// Avatar Upload handler
suspend fun updateAvatar(
    apiClient: PrivolinApiClient,
    context: Context,
    uri: Uri,
    isAvatarUploading: MutableState<Boolean>,
    user: MutableState<UserProfile?>,
    toastMsg: MutableState<Pair<String, Boolean>?>
) {
    isAvatarUploading.value = true
    val res = apiClient.uploadAvatar(context, uri)
    isAvatarUploading.value = false
    if (res.optBoolean("success", false)) {
        val newImg = res.optString("profile_image", "")
        // If no profile is held, user stays null; a missing profile_image is stored as an empty
        // string.
        user.value = user.value?.copy(profileImage = newImg)
        showToast(
            toastMsg,
            res.optString("message", "تصویر پروفایل با موفقیت ذخیره شد")
        )
    } else {
        showToast(
            toastMsg,
            res.optString("message", "خطا در ذخیره‌سازی عکس"),
            isError = true
        )
    }
}
