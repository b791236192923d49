/*
 * Drives MainActivity through AppTestBase's text and content-description helpers to register, sign
 * in and out, edit the profile, upload and delete an avatar, like a song, download, and refresh.
 * After each UI step, the tests check the stub server's own state through a fresh
 * PrivolinApiClient or a plain HTTP read, so each assertion confirms the server's state rather
 * than only the screen.
 */
package ir.privolin.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestBase() {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Signs in with the base class's default account and waits for any text containing the welcome
     * phrase.
     */
    private fun signedIn() {
        signIn()
        waitText("خوش آمدید", substring = true)
    }

    /** What the server says of the session of a new client, which loads the app's stored cookies. */
    private fun serverUser(): UserProfile? = runBlocking { PrivolinApiClient(context).checkAuth() }

    /**
     * Builds a separate client, calls checkAuth on it before posting, and returns the response's
     * success flag, which is false when the flag is absent.
     */
    private fun login(identifier: String, password: String): Boolean = runBlocking {
        val client = PrivolinApiClient(context)
        client.checkAuth()
        client.postJson("login", JSONObject().put("identifier", identifier).put("password", password)).optBoolean("success")
    }

    @Test
    fun registerSignOutAndSignInAgain() {
        clickDescription("پروفایل")
        click("ثبت‌نام")
        type("نام کامل", "نیما تست")
        type("نام کاربری", "nima")
        type("ایمیل", "nima@example.com")
        type("رمز عبور", "pass1234")
        click("ساخت حساب کاربری")
        waitText("حساب کاربری شما ساخته شد")
        // The server already sees the new account as signed in, with no separate login step.
        assertEquals("nima", serverUser()?.username)
        clickDescription("پروفایل")
        click("خروج")
        waitText("از حساب خود خارج شدید", substring = true)
        // After sign-out the stored session no longer belongs to a user, so checkAuth yields null.
        assertEquals(null, serverUser())
        signIn("nima@example.com", "pass1234")
        waitText("خوش آمدید نیما تست")
        assertEquals("nima", serverUser()?.username)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        // The error text checked next is the server's message shown unchanged.
        signIn("sara", "wrong-password")
        waitText("نام کاربری یا رمز عبور اشتباه است")
        assertEquals(null, serverUser())
    }

    @Test
    fun profileNameAndPasswordAreChanged() {
        signedIn()
        clickDescription("پروفایل")
        waitText("@sara", substring = true)
        type("نام کامل", "سارا محمدی")
        type("نام کاربری", "sara_m")
        click("ذخیره تغییرات")
        waitText("پروفایل با موفقیت به‌روزرسانی شد")
        waitText("@sara_m", substring = true)
        assertEquals("سارا محمدی", serverUser()?.fullName)
        type("رمز عبور فعلی", "secret123")
        type("رمز عبور جدید", "newpass99")
        type("تکرار رمز عبور جدید", "newpass99")
        click("به‌روزرسانی رمز عبور")
        waitText("رمز عبور با موفقیت تغییر کرد")
        // The username was changed above, so both logins use the new name. The old password must
        // fail and the new one succeed.
        assertFalse(login("sara_m", "secret123"))
        assertTrue(login("sara_m", "newpass99"))
    }

    @Test
    fun anAvatarIsUploadedFromThePickerAndDeleted() {
        signedIn()
        clickDescription("پروفایل")
        click("تغییر تصویر")
        // Copies the stub cover, read relative to the working directory, into the cache directory
        // to act as the picked file.
        val picked = File(context.cacheDir, "avatar.png").apply { writeBytes(File("stubs/cover.png").readBytes()) }
        val activity = shadowOf(rule.activity)
        // Tapping the button starts a GET_CONTENT request for a result. The shadow answers it with
        // the file's URI, as a picker would.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitText("تصویر پروفایل با موفقیت ذخیره شد")
        val stored = serverUser()!!.profileImage
        assertTrue(stored.startsWith("avatar_1_"))
        // Waits until the app requests the newly stored avatar from the stub.
        waitFor { "GET /profile_image/$stored" in stub.requests }
        clickDescription("حذف تصویر")
        waitText("تصویر پروفایل حذف شد")
        assertEquals("", serverUser()!!.profileImage)
    }

    @Test
    fun aLikeNeedsSignInThenCountsAndIsUndone() {
        val song = serverSong(1)
        val likes = song.getInt("like_count")
        waitText(song.getString("title"))
        // Signed out, the like button shows a prompt and the login form instead of liking.
        clickDescription("لایک")
        waitText("برای لایک کردن ابتدا وارد حساب خود شوید")
        waitText("ورود به ملووین")
        signedIn()
        clickDescription("خانه")
        click(song.getString("title"))
        waitText("$likes لایک", substring = true)
        // The like button on the song page carries the song_like tag.
        rule.onNodeWithTag("song_like").performClick()
        waitText("${likes + 1} لایک", substring = true)
        // One tap changes the server's count by exactly one, and a second tap brings it back.
        assertEquals(1, serverSong(1).getInt("like_count") - likes)
        rule.onNodeWithTag("song_like").performClick()
        waitText("$likes لایک", substring = true)
        assertEquals(likes, serverSong(1).getInt("like_count"))
    }

    @Test
    fun anOfficialDownloadEnqueuesTheTicketUrl() {
        val song = serverSong(21)
        waitText(song.getString("title"))
        click(song.getString("title"))
        click("دانلود")
        waitText("در پوشه Music/Privolin آغاز شد", substring = true)
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download's id is unknown, so this takes the first id from 0 to 100 that the shadow
        // has a request for.
        val request = shadowOf((0L..100L).firstNotNullOf { downloads.getRequest(it) })
        assertTrue(request.uri.toString().startsWith("${stub.baseUrl}?action=download&ticket="))
        // The file is saved under Music/Privolin and named after the title and artist with a
        // "[Privolin]" tag.
        assertTrue(request.destination.path!!.endsWith("Music/Privolin/Caravan_Leila Sadeghi_[Privolin].wav"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" })
        // The ticket URL must actually serve a body longer than 44 bytes.
        assertTrue(URL(request.uri.toString()).readBytes().size > 44)
    }

    @Test
    fun refreshShowsItsToastOnlineAndOffline() {
        waitText(serverSong(1).getString("title"))
        clickDescription("بروزرسانی آرشیو")
        waitText("آرشیو ملووین با موفقیت همگام\u200cسازی شد")
        // Waiting for the first toast to disappear keeps the later offline wait from matching it.
        waitGone("آرشیو ملووین با موفقیت همگام\u200cسازی شد")
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Going offline means clearing the active network and telling each registered callback
        // that the network was lost.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        clickDescription("بروزرسانی آرشیو")
        // Offline, a refresh reports the offline list instead, which holds 0 songs because nothing
        // was downloaded.
        waitText("فهرست آفلاین بروزرسانی شد (0 قطعه)")
    }
}
