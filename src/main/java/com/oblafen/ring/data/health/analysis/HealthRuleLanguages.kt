/*
 * Reduces any language tag to a supported form and builds the order in which languages are tried.
 */
package com.oblafen.ring.data.health.analysis

import java.util.Locale

object HealthRuleLanguages {
    private const val ZH_CN = "zh-CN"
    private const val ZH_TW = "zh-TW"
    private const val EN_US = "en-US"

    fun normalizeLanguageTag(languageTag: String): String {
        val raw = languageTag
        // SYSTEM or blank means the device's default locale, normalized by these same rules.
        if (raw == "SYSTEM" || raw.isBlank()) {
            return normalizeLanguageTag(Locale.getDefault().toLanguageTag())
        }

        val tag = raw.replace('_', '-')
        return when {
            tag.equals(ZH_CN, ignoreCase = true) -> ZH_CN
            tag.equals(ZH_TW, ignoreCase = true) -> ZH_TW
            tag.equals(EN_US, ignoreCase = true) -> EN_US
            // Traditional Chinese script or region tags, such as zh_HK, become zh-TW.
            tag.startsWith("zh-Hant", ignoreCase = true) ||
                tag.startsWith("zh-TW", ignoreCase = true) ||
                tag.startsWith("zh-HK", ignoreCase = true) -> ZH_TW
            // Any other zh tag becomes zh-CN; other unknown tags keep their canonical form, or
            // fall to zh-CN if undetermined.
            tag.startsWith("zh", ignoreCase = true) -> ZH_CN
            tag.startsWith("en", ignoreCase = true) -> EN_US
            else -> Locale.forLanguageTag(tag).toLanguageTag().takeIf { it.isNotBlank() && it != "und" } ?: ZH_CN
        }
    }

    fun fallbackLanguageTags(languageTag: String): List<String> {
        // For example, ja-JP gives ja-JP, en-US, zh-CN, while en-GB gives just en-US, zh-CN once
        // duplicates are removed.
        return listOf(normalizeLanguageTag(languageTag), EN_US, ZH_CN).distinct()
    }
}
