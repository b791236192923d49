/*
 * Deletes the avatar through the API client, holds the uploading flag only for the request itself,
 * and on success blanks the cached profile image; success and failure each show a toast,
 * preferring the server's message.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

suspend fun deleteProfileAvatar(apiClient: PrivolinApiClient, isAvatarUploading: MutableState<Boolean>, user: MutableState<UserProfile?>, toastMsg: MutableState<Pair<String, Boolean>?>) {
    isAvatarUploading.value = true
    val res = apiClient.deleteAvatar()
    isAvatarUploading.value = false
    if (res.optBoolean("success", false)) {
        user.value = user.value?.copy(profileImage = "")
        showToast(toastMsg, res.optString("message", "تصویر پروفایل حذف شد"))
    } else {
        showToast(toastMsg, res.optString("message", "خطا در حذف تصویر"), true)
    }
}
