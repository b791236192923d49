/*
 * Sends the trimmed full name and username to update_profile, and on success copies them into the
 * cached profile; either outcome shows a toast.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun updateProfile(apiClient: PrivolinApiClient, isActionLoading: MutableState<Boolean>, editFullName: MutableState<String>, editUsername: MutableState<String>, user: MutableState<UserProfile?>, toastMsg: MutableState<Pair<String, Boolean>?>) {
    isActionLoading.value = true
    val payload = JSONObject().put("full_name", editFullName.value.trim()).put("username", editUsername.value.trim())
    val res = apiClient.postJson("update_profile", payload)
    isActionLoading.value = false
    if (res.optBoolean("success", false)) {
        // Values are re-read from the edit fields, not from the response, so the profile matches
        // what was sent; a null user stays null.
        user.value = user.value?.copy(fullName = editFullName.value.trim(), username = editUsername.value.trim())
        showToast(toastMsg, res.optString("message", "پروفایل با موفقیت به‌روزرسانی شد"))
    } else {
        showToast(toastMsg, res.optString("message", "خطا در ویرایش اطلاعات"), true)
    }
}
