/*
 * Keeps OkHttp cookies both in memory and in private SharedPreferences, so they survive restarts.
 * The constructor reloads the stored strings and saveFromResponse writes to both copies.
 * loadForRequest returns the unexpired cookies matching a URL, and getCookieHeaderString joins
 * those into a Cookie header value.
 */
package ir.privolin.app

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// ==========================================
// مدیریت کوکی‌ها (Persistent Cookie Jar) برای ارتباط امن با سایت
// ==========================================
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs: SharedPreferences = context.getSharedPreferences("privolin_cookies", Context.MODE_PRIVATE)
    private val cookieStore = LinkedHashMap<String, Cookie>()

    init {
        // بارگذاری کوکی‌های ذخیره شده هنگام راه‌اندازی کلاینت
        val allCookies = prefs.all
        for ((key, value) in allCookies) {
            if (value is String) {
                // Keys look like "domain|name", so the host for parsing the stored string is
                // rebuilt from the part before the bar.
                val domain = key.substringBefore("|")
                val url = try {
                    HttpUrl.Builder().scheme("https").host(domain).build()
                } catch (e: IllegalArgumentException) {
                    HttpUrl.Builder().scheme("https").host("app.musicservice.example").build()
                }
                // Stored strings that no longer parse are skipped but stay in preferences.
                val cookie = Cookie.parse(url, value)
                if (cookie != null) {
                    cookieStore[key] = cookie
                }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            // A cookie with the same domain and name replaces the earlier one, whatever its path.
            val key = cookie.domain + "|" + cookie.name
            cookieStore[key] = cookie
            editor.putString(key, cookie.toString())
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are never deleted, only left out here.
        return cookieStore.values.filter { it.expiresAt >= now && it.matches(url) }
    }

    @Synchronized
    fun getCookieHeaderString(urlStr: String): String {
        val url = urlStr.toHttpUrlOrNull() ?: return ""
        val cookies = loadForRequest(url)
        // Example: cookies a=1 and b=2 give "a=1; b=2". An unparseable URL gives an empty string.
        return cookies.joinToString("; ") { "${it.name}=${it.value}" }
    }
}
