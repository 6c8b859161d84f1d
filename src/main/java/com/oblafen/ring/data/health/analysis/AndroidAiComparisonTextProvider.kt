/*
 * Builds comparison sentences from Android string resources in the requested language. It copies
 * the app configuration, sets the normalized locale on the copy, and reads strings from a context
 * created from that copy. The app's own configuration is left unchanged.
 */
package com.oblafen.ring.data.health.analysis

import android.content.Context
import android.content.res.Configuration
import com.oblafen.ring.R
import java.util.Locale
import kotlin.math.abs

class AndroidAiComparisonTextProvider(context: Context) : AiComparisonTextProvider {
    /**
     * Keeps the application context rather than the context passed in.
     */
    private val appContext = context.applicationContext

    override fun resolve(trend: String, scoreDelta: Int?, languageTag: String): String? {
        // Strings are looked up in a context switched to the requested language.
        val configuration = Configuration(appContext.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(HealthRuleLanguages.normalizeLanguageTag(languageTag)))
        }
        val localizedContext = appContext.createConfigurationContext(configuration)
        // "up" and "down" format the magnitude, so a delta of -3 shows as 3 and the chosen string
        // carries the direction. Both return null without a delta, as does any unknown trend.
        return when (trend) {
            "up" -> scoreDelta?.let { localizedContext.getString(R.string.ai_comparison_score_up, abs(it)) }
            "down" -> scoreDelta?.let { localizedContext.getString(R.string.ai_comparison_score_down, abs(it)) }
            "flat" -> localizedContext.getString(R.string.ai_comparison_score_flat)
            else -> null
        }
    }
}
