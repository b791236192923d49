/*
 * Holds ready-made composable lambdas for the app's button labels, icons and one empty-state card,
 * each stored once as a property of a single object. Screens can pass these values straight into
 * Compose content slots instead of writing the same inline lambda again. Lambdas typed RowScope.()
 * -> Unit match button content slots, plain () -> Unit lambdas match icon slots, and the one
 * LazyItemScope lambda matches a lazy list item. Colors such as dangerRose, spotifyGreen, bgCard,
 * textPrimary and textSecondary are shared top-level values of the package. The properties share
 * no state and can be read in any order.
 */
package ir.privolin.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every property is set once, when the object is first accessed, and captures nothing but
 * constants and package-level colors. Reading a property twice therefore gives the same lambda
 * instance, so a caller that passes it as a parameter sees an equal value on each recomposition.
 */
internal object ComposableSingletonsMainActivity {
  /**
   * The RowScope receiver lets the text sit directly in a button's horizontal content row without
   * a Row of its own.
   */
  internal val loginSignUpLabel: @Composable RowScope.() -> Unit = { Text("ورود / عضویت", fontSize = 11.sp, fontWeight = FontWeight.Black) }
  /**
   * The white tint is fixed, so the icon ignores whatever content color the enclosing button or
   * surface provides.
   */
  internal val nextTrackIcon: @Composable () -> Unit = { Icon(Icons.Filled.SkipPrevious, "بعدی", modifier = Modifier.size(20.dp), tint = Color.White) }
  /**
   * This icon, like the next three, sets no tint, so Material3 Icon draws it in the current
   * LocalContentColor and it follows the selected or unselected color of its container.
   */
  internal val homeIcon: @Composable () -> Unit = { Icon(Icons.Default.Home, "خانه", modifier = Modifier.size(20.dp)) }
  internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, "جستجو", modifier = Modifier.size(20.dp)) }
  internal val libraryIcon: @Composable () -> Unit = { Icon(Icons.Default.LibraryMusic, "کتابخانه", modifier = Modifier.size(20.dp)) }
  internal val profileIcon: @Composable () -> Unit = { Icon(Icons.Default.Person, "پروفایل", modifier = Modifier.size(20.dp)) }
  /**
   * The icon's contentDescription is null because the text next to it already labels the control,
   * and the 4dp Spacer is the only gap between icon and text.
   */
  internal val playTopLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("پخش برترین‌ها", fontSize = 11.sp, fontWeight = FontWeight.Black)
  }
  internal val viewAllArchiveLabel: @Composable RowScope.() -> Unit = { Text("مشاهده کل آرشیو", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
  internal val showAllGenresLabel: @Composable RowScope.() -> Unit = { Text("نمایش همه سبک‌ها", fontSize = 11.sp, fontWeight = FontWeight.Black) }
  /**
   * Icon and text are both tinted white explicitly, so this pair stays white even inside a
   * container whose content color differs.
   */
  internal val addToPlaylistButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(Modifier.width(4.dp))
    Text("افزودن به پلی‌لیست", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
  internal val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "اشتراک‌گذاری", modifier = Modifier.size(18.dp), tint = Color.White) }
  /**
   * No size modifier is given here, so the icon is drawn at its own default size rather than the
   * 18–20dp used elsewhere.
   */
  internal val clearFiltersIcon: @Composable () -> Unit = { Icon(Icons.Default.FilterAltOff, "پاک کردن فیلترها", tint = dangerRose) }
  internal val applyFilterLabel: @Composable RowScope.() -> Unit = { Text("اعمال فیلتر", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  /**
   * The icon comes first and the text second, so in a right-to-left layout the right-pointing
   * chevron sits at the outer right edge, pointing toward the start.
   */
  internal val previousPageButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("قبلی", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
  /**
   * This is the mirror of the previous-page content: text first, then a left-pointing chevron,
   * which ends up at the outer left edge in a right-to-left layout.
   */
  internal val nextPageButton: @Composable RowScope.() -> Unit = {
    Text("بعدی", fontSize = 11.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.width(4.dp))
    Icon(Icons.Default.ChevronLeft, null, modifier = Modifier.size(16.dp))
  }
  /**
   * The text color is set directly to spotifyGreen, so the label does not take the content color
   * of its button.
   */
  internal val showFullArchiveOutlined: @Composable RowScope.() -> Unit = { Text("نمایش کل آرشیو", color = spotifyGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
  internal val deleteAllOfflineIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteSweep, "حذف همه آهنگ‌های آفلاین", modifier = Modifier.size(18.dp), tint = dangerRose) }
  /**
   * Modifier order matters here. clip comes before background, so the bgCard fill gets the 16dp
   * rounded corners; if the order were swapped, the corners would be square. padding comes after
   * background, so the 24dp inset lies inside the colored area.
   */
  internal val offlineEmptyCard: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bgCard).padding(24.dp),
      contentAlignment = Alignment.Center
    ) {
      // The \n splits the message into two lines, and TextAlign.Center centers each line
      // separately inside the centered Box.
      Text(
        "هنوز آهنگی در حافظه آفلاین وجود ندارد.\nهر آهنگی که پخش کنید به‌صورت خودکار و بایت‌به‌بایت در این بخش برای پخش بدون اینترنت ذخیره می‌شود.",
        color = textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
      )
    }
  }
  internal val freeLoginLabel: @Composable RowScope.() -> Unit = { Text("ورود / عضویت رایگان", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val createListLabel: @Composable RowScope.() -> Unit = { Text("+ ساخت لیست", fontSize = 11.sp, fontWeight = FontWeight.Black) }
  /**
   * No size is given, unlike the 17–18dp delete icons below; each of those also carries its own
   * content description.
   */
  internal val deletePlaylistIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف پلی‌لیست", tint = dangerRose) }
  internal val playListButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("پخش لیست", fontSize = 11.sp, fontWeight = FontWeight.Black)
  }
  /**
   * Sized 17dp to match removeFromListIcon, and tinted textPrimary rather than the danger color
   * the delete icons use.
   */
  internal val downloadIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, "دانلود", modifier = Modifier.size(17.dp), tint = textPrimary) }
  internal val removeFromListIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف از لیست", modifier = Modifier.size(17.dp), tint = dangerRose) }
  internal val loginShortLabel: @Composable RowScope.() -> Unit = { Text("ورود", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val signUpLabel: @Composable RowScope.() -> Unit = { Text("ثبت‌نام", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val loginToPrivolinLabel: @Composable RowScope.() -> Unit = { Text("ورود به ملووین", fontSize = 13.sp, fontWeight = FontWeight.Black) }
  internal val createAccountLabel: @Composable RowScope.() -> Unit = { Text("ساخت حساب کاربری", fontSize = 13.sp, fontWeight = FontWeight.Black) }
  internal val changeImageLabel: @Composable RowScope.() -> Unit = { Text("تغییر تصویر", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val deleteImageIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف تصویر", modifier = Modifier.size(18.dp), tint = dangerRose) }
  internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("خروج", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
  internal val saveChangesLabel: @Composable RowScope.() -> Unit = { Text("ذخیره تغییرات", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val updatePasswordLabel: @Composable RowScope.() -> Unit = { Text("به‌روزرسانی رمز عبور", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val shareIconSecondary: @Composable () -> Unit = { Icon(Icons.Default.Share, "اشتراک‌گذاری", tint = textSecondary) }
  /**
   * This icon and skipNextLargeIcon have a null contentDescription, so neither icon has an
   * accessibility label of its own; any label has to come from the surrounding control.
   */
  internal val skipPreviousLargeIcon: @Composable () -> Unit = { Icon(Icons.Filled.SkipPrevious, null, modifier = Modifier.size(32.dp), tint = Color.White) }
  internal val skipNextLargeIcon: @Composable () -> Unit = { Icon(Icons.Filled.SkipNext, null, modifier = Modifier.size(32.dp), tint = Color.White) }
  internal val downloadLabel: @Composable RowScope.() -> Unit = { Text("دانلود", fontSize = 11.sp, fontWeight = FontWeight.Black) }
  internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "بستن", tint = textSecondary) }
  internal val removeFromOfflineLabel: @Composable RowScope.() -> Unit = { Text("حذف از آفلاین", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  /**
   * The cancel and close labels from here on differ only in wording, fontSize and weight; entries
   * without a fontSize take their size from the enclosing LocalTextStyle.
   */
  internal val cancelOutlinedLabel: @Composable RowScope.() -> Unit = { Text("انصراف", color = Color.White, fontSize = 12.sp) }
  internal val deleteAllLabel: @Composable RowScope.() -> Unit = { Text("حذف همه", fontSize = 12.sp, fontWeight = FontWeight.Black) }
  internal val cancelTextWhite12: @Composable RowScope.() -> Unit = { Text("لغو", color = Color.White, fontSize = 12.sp) }
  /**
   * No color is set, so the text uses the content color of the button it is placed in.
   */
  internal val createLabel: @Composable RowScope.() -> Unit = { Text("ایجاد", fontWeight = FontWeight.Black) }
  internal val cancelTextWhiteDefault: @Composable RowScope.() -> Unit = { Text("انصراف", color = Color.White) }
  internal val deleteBoldLabel: @Composable RowScope.() -> Unit = { Text("حذف", fontWeight = FontWeight.Bold) }
  internal val cancelTextWhite: @Composable RowScope.() -> Unit = { Text("لغو", color = Color.White) }
  internal val closeTextWhite: @Composable RowScope.() -> Unit = { Text("بستن", color = Color.White) }
  /**
   * Same content as previousPageButton, but stored as a separate instance, so changing one does
   * not change the other.
   */
  internal val previousBoldButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("قبلی", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
  /**
   * Same content as nextPageButton, likewise stored as its own instance.
   */
  internal val nextBlackButton: @Composable RowScope.() -> Unit = {
    Text("بعدی", fontSize = 11.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.width(4.dp))
    Icon(Icons.Default.ChevronLeft, null, modifier = Modifier.size(16.dp))
  }
  /**
   * The same download glyph as downloadIcon, but 18dp and tinted spotifyGreen instead of
   * textPrimary.
   */
  internal val downloadGreenIcon: @Composable () -> Unit = { Icon(Icons.Default.Download, "دانلود", modifier = Modifier.size(18.dp), tint = spotifyGreen) }
  internal val addToPlaylistIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "افزودن به پلی‌لیست", modifier = Modifier.size(18.dp), tint = textSecondary) }
  /**
   * A DeleteOutline variant at 18dp in dangerRose; only its content description sets it apart from
   * deleteImageIcon.
   */
  internal val removeFromOfflinePlayIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف از پخش آفلاین", modifier = Modifier.size(18.dp), tint = dangerRose) }
}
