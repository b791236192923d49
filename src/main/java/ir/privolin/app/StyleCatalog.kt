/*
 * Holds a fixed list of music styles and looks them up by numeric id or by name, with the name
 * lookup going through normalizePersianSearch on both the stored names and the query. Both lookup
 * maps are built once from allStyles when the object first initializes, so allStyles must be
 * complete before they are derived. The two resolve methods reconcile an id and a name that may
 * disagree or be missing. The id is trusted when known, and the name is the fallback.
 */
package ir.privolin.app

object StyleCatalog {
    /**
     * Ids run 1 through 97 in order, one per entry, so every id is unique in byIdMap.
     */
    val allStyles: List<MusicStyle> = listOf(
        MusicStyle(1, "پاپ"),
        MusicStyle(2, "هیپ هاپ"),
        MusicStyle(3, "رپ"),
        MusicStyle(4, "لاتین"),
        MusicStyle(5, "ترپ"),
        MusicStyle(6, "رگتون"),
        MusicStyle(7, "راک"),
        MusicStyle(8, "آر اند بی"),
        MusicStyle(9, "الکترونیک"),
        MusicStyle(10, "دنس پاپ"),
        MusicStyle(11, "آفرو بیتس"),
        MusicStyle(12, "کی‌پاپ"),
        MusicStyle(13, "ایندی پاپ"),
        MusicStyle(14, "آلترناتیو راک"),
        MusicStyle(15, "هاوس"),
        MusicStyle(16, "کانتری"),
        MusicStyle(17, "دریل"),
        MusicStyle(18, "لو-فای"),
        MusicStyle(19, "دیپ هاوس"),
        MusicStyle(20, "ایندی راک"),
        MusicStyle(21, "سینث‌پاپ"),
        MusicStyle(22, "متال"),
        MusicStyle(23, "کلاسیک راک"),
        MusicStyle(24, "هارد راک"),
        MusicStyle(25, "موسیقی متن"),
        MusicStyle(26, "تکنو"),
        MusicStyle(27, "تک هاوس"),
        MusicStyle(28, "سول"),
        MusicStyle(29, "دیسکو"),
        MusicStyle(30, "پاپ راک"),
        MusicStyle(31, "پاپ پانک"),
        MusicStyle(32, "پانک راک"),
        MusicStyle(33, "ترنس"),
        MusicStyle(34, "درام اند بیس"),
        MusicStyle(35, "داب‌استپ"),
        MusicStyle(36, "پراگرسیو هاوس"),
        MusicStyle(37, "فیوچر باس"),
        MusicStyle(38, "آکوستیک"),
        MusicStyle(39, "کانتری پاپ"),
        MusicStyle(40, "گرانج"),
        MusicStyle(41, "نو متال"),
        MusicStyle(42, "هوی متال"),
        MusicStyle(43, "متال‌کور"),
        MusicStyle(44, "جی‌پاپ"),
        MusicStyle(45, "نئو-سول"),
        MusicStyle(46, "چیل‌آوت"),
        MusicStyle(47, "امبینت"),
        MusicStyle(48, "بی‌کلام"),
        MusicStyle(49, "جز"),
        MusicStyle(50, "بلوز"),
        MusicStyle(51, "فانک"),
        MusicStyle(52, "فولک"),
        MusicStyle(53, "ایندی فولک"),
        MusicStyle(54, "رگی"),
        MusicStyle(55, "دنس‌هال"),
        MusicStyle(56, "کلاسیک"),
        MusicStyle(57, "نئوکلاسیک"),
        MusicStyle(58, "سینث‌ویو"),
        MusicStyle(59, "دریم پاپ"),
        MusicStyle(60, "شوگیز"),
        MusicStyle(61, "داون‌تمپو"),
        MusicStyle(62, "سالسا"),
        MusicStyle(63, "باچاتا"),
        MusicStyle(64, "بوسا نووا"),
        MusicStyle(65, "تانگو"),
        MusicStyle(66, "پراگرسیو راک"),
        MusicStyle(67, "پست راک"),
        MusicStyle(68, "پست پانک"),
        MusicStyle(69, "سایکدلیک راک"),
        MusicStyle(70, "سافت راک"),
        MusicStyle(71, "ترش متال"),
        MusicStyle(72, "سیمفونیک متال"),
        MusicStyle(73, "پاور متال"),
        MusicStyle(74, "دث متال"),
        MusicStyle(75, "بلک متال"),
        MusicStyle(76, "دووم متال"),
        MusicStyle(77, "سای‌کوآدلیک ترنس"),
        MusicStyle(78, "ایند\u0627ستریال تکنو"),
        MusicStyle(79, "اسید تکنو"),
        MusicStyle(80, "آی‌دی‌ام"),
        MusicStyle(81, "دارک امبینت"),
        MusicStyle(82, "داب"),
        MusicStyle(83, "اسکا"),
        MusicStyle(84, "بلوگراس"),
        MusicStyle(85, "فلامنکو"),
        MusicStyle(86, "سمفونیک"),
        MusicStyle(87, "مجلسی"),
        MusicStyle(88, "باروک"),
        MusicStyle(89, "اپرا"),
        MusicStyle(90, "کُرال"),
        MusicStyle(91, "مدیتیشن و آرامش‌بخش"),
        MusicStyle(92, "آوانگارد"),
        MusicStyle(93, "اکسپریمنتال"),
        MusicStyle(94, "تلفیقی"),
        MusicStyle(95, "سنتی ایرانی"),
        MusicStyle(96, "موسیقی مقامی"),
        MusicStyle(97, "دکلمه")
    )

    private val byIdMap: Map<Int, MusicStyle> =
        allStyles.associateBy { it.id }

    /**
     * associateBy keeps the last entry when two names normalize to the same key, so an earlier
     * style would become unreachable by name.
     */
    private val byNormalizedNameMap: Map<String, MusicStyle> =
        allStyles.associateBy { normalizePersianSearch(it.name) }

    /**
     * Returns null for any id outside 1..97, including zero and negatives.
     */
    fun getById(styleNum: Int): MusicStyle? = byIdMap[styleNum]

    fun getByName(styleName: String): MusicStyle? {
        // Blank input short-circuits to null without calling the normalizer.
        if (styleName.isBlank()) return null

        return byNormalizedNameMap[normalizePersianSearch(styleName)]
    }

    /**
     * Prefers a known id, then the id of a matching name, else echoes the raw id. For example, (0,
     * name of style 3) gives 3, while (200, "") gives 200 unchanged.
     */
    fun resolveStyleNum(rawStyleNum: Int, rawStyleName: String): Int {
        if (rawStyleNum > 0 && byIdMap.containsKey(rawStyleNum)) {
            return rawStyleNum
        }

        return getByName(rawStyleName)?.id ?: rawStyleNum
    }

    /**
     * The id wins over the name. For example, (5, anything) returns style 5's name, and (0, "")
     * returns the fallback literal, which equals style 1's name. A non-blank unknown name is
     * returned as given, unchecked.
     */
    fun resolveStyleName(rawStyleNum: Int, rawStyleName: String): String {
        return getById(rawStyleNum)?.name
            ?: rawStyleName.ifBlank { "پاپ" }
    }
}
