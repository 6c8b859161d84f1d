/*
 * Keeps the app's chosen language tag in a StateFlow and applies it to Android contexts.
 * initialize seeds the flow from saved preferences. wrapContext reads the preferences again on
 * every call, not the flow, so the saved value is what drives wrapped contexts.
 * applyAndRecreateIfChanged updates only the flow, then recreates the hosting Activity when that
 * Activity's current locale differs from the target.
 */
package com.oblafen.ring.data.user

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App 内选择的界面语言。语言标签以 UnitSettingsPreferences 中保存的为准，
 * "SYSTEM" 表示跟随系统；[languageTag] 在 initialize 之前为空串。
 */
object AppLocaleManager {
    private val _languageTag = MutableStateFlow("")
    val languageTag: StateFlow<String> = _languageTag.asStateFlow()

    fun initialize(context: Context) {
        _languageTag.value = UnitSettingsPreferences(context.applicationContext).get().languageTag
    }

    fun setLanguage(languageTag: String) {
        _languageTag.value = languageTag
    }

    /** 用保存的语言包装 Activity 的 base context；跟随系统时原样返回。 */
    fun wrapContext(base: Context): Context {
        val locale = localeOf(UnitSettingsPreferences(base).get().languageTag) ?: return base
        // The configuration is copied before setLocale, so the base context's own resources keep
        // their locale.
        val configuration = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(configuration)
    }

    /** 记录新语言；当前界面的语言与之不同时重建所在的 Activity。 */
    fun applyAndRecreateIfChanged(context: Context, languageTag: String) {
        // Only the in-memory flow changes here; wrapContext reads the saved preference, not this
        // flow.
        setLanguage(languageTag)
        // With no explicit tag the target is the device's primary system locale, so choosing the
        // system language recreates the screen only when it currently shows another language.
        val target = localeOf(languageTag) ?: Resources.getSystem().configuration.locales[0]
        if (context.resources.configuration.locales[0] != target) {
            // findActivity unwraps ContextWrapper layers until it reaches an Activity; if none
            // lies underneath, nothing is recreated.
            context.findActivity()?.recreate()
        }
    }

    private fun localeOf(languageTag: String): Locale? =
        languageTag.takeUnless { it.isBlank() || it == UnitSettingsPreferences.LANGUAGE_SYSTEM }
            ?.let(Locale::forLanguageTag)

    /**
     * tailrec turns the walk down the baseContext chain into a loop, so a deep chain of wrappers
     * cannot overflow the stack.
     */
    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
