/*
 * Sends the old and new passwords to the change_password endpoint while a loading flag is set,
 * then shows the server's message or a fallback text as a toast.
 */
package ir.privolin.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// Change Password handler
suspend fun changePassword(
    apiClient: PrivolinApiClient,
    isActionLoading: MutableState<Boolean>,

    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    toastMsg: MutableState<Pair<String, Boolean>?>
) {
    isActionLoading.value = true
    // confirmPassword is not included in the payload; only the two fields below are sent.
    val payload = JSONObject()
        .put("old_password", oldPassword.value)
        .put("new_password", newPassword.value)

    val res = apiClient.postJson("change_password", payload)
    isActionLoading.value = false
    if (res.optBoolean("success", false)) {
        // The fields are cleared only on success, so after a failure the user's input stays for
        // another try.
        oldPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        showToast(
            toastMsg,
            res.optString("message", "رمز عبور با موفقیت تغییر کرد")
        )
    } else {
        showToast(
            toastMsg,
            res.optString("message", "خطا در تغییر رمز عبور"),
            isError = true
        )
    }
}
