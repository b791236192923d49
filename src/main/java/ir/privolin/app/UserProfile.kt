/*
 * Holds user account fields and builds an avatar URL from the stored image name.
 */
package ir.privolin.app

data class UserProfile(
    val id: Int,
    val email: String,
    val username: String,
    val fullName: String,
    val profileImage: String,
) {
    /**
     * The base comes from the privolin.avatars system property or the default host, so "a.png"
     * becomes base/profile_image/a.png.
     */
    val fullAvatarUrl: String?
        get() = if (profileImage.isNotBlank()) {
            "${System.getProperty("privolin.avatars") ?: "https://app.example"}/profile_image/$profileImage"
        } else {
            null
        }
}
