package com.calvetor.np2900w.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calvetor.np2900w.core.MachineState
import java.text.NumberFormat
import java.util.Locale

/**
 * The app's own language switch, independent of the system language. Looks up strings
 * in the per-language tables, falling back to English and then to the key itself.
 */
object L10n {
    val languages = listOf(
        "en" to "English", "vi" to "Tiếng Việt", "zh" to "中文", "my" to "မြန်မာ",
        "hi" to "हिन्दी", "ar" to "العربية", "th" to "ไทย", "lo" to "ລາວ", "km" to "ខ្មែរ"
    )

    /**
     * Compose state, so reading code recomposes the UI when init changes the language.
     */
    var code by mutableStateOf("en"); private set
    val rtl get() = code == "ar"

    fun init(configured: String) {
        val sys = configured.ifEmpty { Locale.getDefault().language }.lowercase()
        // Prefix match against the table, e.g. "zh-tw" selects "zh". The first listed match wins,
        // and an unknown language falls back to "en".
        code = languages.firstOrNull { sys.startsWith(it.first) }?.first ?: "en"
    }

    /** Locale used for formatting numbers/dates in the current language. */
    val locale: Locale get() = when (code) {
        "vi" -> Locale.forLanguageTag("vi-VN")
        "zh" -> Locale.forLanguageTag("zh-Hans-CN")
        "my" -> Locale.forLanguageTag("my-MM")
        "hi" -> Locale.forLanguageTag("hi-IN")
        "th" -> Locale.forLanguageTag("th-TH-u-ca-gregory-nu-latn")
        "lo" -> Locale.forLanguageTag("lo-LA-u-nu-latn")   // Lao digits avoided
        "km" -> Locale.forLanguageTag("km-KH-u-nu-latn")   // Khmer digits avoided
        "ar" -> Locale.forLanguageTag("ar-IQ-u-nu-latn")   // Arabic digits avoided
        else -> Locale.US
    }

    /**
     * code only takes values from languages, so the else branch is a fallback to English.
     */
    private fun table(c: String): Map<String, String> = when (c) {
        "vi" -> Strings_vi.map; "zh" -> Strings_zh.map; "my" -> Strings_my.map
        "hi" -> Strings_hi.map; "ar" -> Strings_ar.map
        "th" -> Strings_th.map; "lo" -> Strings_lo.map; "km" -> Strings_km.map
        "en" -> Strings_en.map
        else -> Strings_en.map
    }

    /**
     * Lookup order is the current language, then English, then the key itself, so the result is
     * never null.
     */
    fun t(key: String): String = table(code)[key] ?: Strings_en.map[key] ?: key
    /** Like [t], but returns null instead of the key when neither the current language nor English has it. */
    fun tryT(key: String): String? = table(code)[key] ?: Strings_en.map[key]
    fun f(key: String, vararg args: Any?): String = fill(t(key), args)

    /** The text for a [MachineState] in the current language, with its argument filled in when present. */
    fun state(s: MachineState): String =
        if (s.arg != null) f(s.key, s.arg) else t(s.key)

    /** Replaces each `{i}` placeholder with the i-th argument (null becomes empty). */
    fun fill(s: String, args: Array<out Any?>): String {
        var r = s; var i = 0
        // For example, "{0} of {1}" with (3, null) gives "3 of ". Placeholders past the last
        // argument stay as literal text.
        for (a in args) { r = r.replace("{$i}", a?.toString() ?: ""); i++ }
        return r
    }

    /** Integer count with the current language's grouping separators. */
    fun number(n: Long): String = NumberFormat.getIntegerInstance(locale).format(n)

}
