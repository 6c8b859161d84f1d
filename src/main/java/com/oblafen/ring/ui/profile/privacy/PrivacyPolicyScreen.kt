/*
 * Shows a legal document from the server in a WebView under a top bar, with the page language
 * taken from the app's active locale or the stored setting. LegalDocumentScreen builds the URL
 * with resolveLegalDocumentLanguage and buildLegalDocumentUrl, and remembers it per context,
 * language and document. The WebView factory loads that URL, and the update block reloads only
 * when the URL changes. The WebViewClient callbacks write the shared loading and error state,
 * which decides whether a centered spinner or message covers the page.
 */
package com.oblafen.ring.ui.profile.privacy

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.localRingColors
import java.util.Locale

private const val TAG = "RingApp"

@Composable
fun PrivacyPolicyScreen(controller: NavHostController?) {
    // A null controller makes the back action do nothing.
    LegalDocumentScreen(document = LegalDocument.PRIVACY_POLICY, onBack = { controller?.popBackStack() })
}

@Composable
fun LegalDocumentScreen(document: LegalDocument, onBack: () -> Unit) {
    val scheme = localRingColors.current
    val context = LocalContext.current
    // Starts true so the spinner shows until the first page finishes or fails.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Read here because stringResource only works in composition, not inside the WebView callbacks
    // that need the text.
    val loadErrorText = stringResource(R.string.privacy_load_failed)
    val activeLanguage by AppLocaleManager.languageTag.collectAsState()
    // Keyed on activeLanguage, so a language switch yields a new URL that the update block then
    // notices.
    val legalDocumentUrl = remember(context, activeLanguage, document) {
        val storedLanguage = UnitSettingsPreferences(context.applicationContext).get().languageTag
        // A blank active tag falls back to the stored preference, and a "SYSTEM" value is then
        // mapped to the device locale.
        val resolvedLanguage = resolveLegalDocumentLanguage(context, activeLanguage.ifBlank { storedLanguage })
        buildLegalDocumentUrl(document, resolvedLanguage).also { url ->
            AppLogger.i(
                TAG,
                "legal document url resolved: document=${document.routeValue}, storedLanguage=$storedLanguage, " +
                    "activeLanguage=$activeLanguage, lang=$resolvedLanguage, url=$url"
            )
        }
    }
    Column(Modifier.fillMaxSize().background(scheme.bgMain)) {
        RingTopBar(stringResource(document.titleRes), onBack)
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = {
                    WebView(it).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Together with clearCache below, this makes each load fetch the page from
                        // the network, so it never comes from a stored copy.
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        isVerticalScrollBarEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // This also runs after a failed load, so loading clears in both
                                // cases while any error text stays set.
                                loading = false
                                AppLogger.i(TAG, "legal document page finished: url=$url")
                            }

                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, err: WebResourceError?) {
                                // Only main-frame failures count; a failing image or script leaves
                                // the page as it is.
                                if (request != null && request.isForMainFrame) {
                                    loading = false
                                    error = loadErrorText
                                    AppLogger.e(TAG, "legal document load failed: url=${this@apply.url}, err=${err?.description}")
                                }
                            }
                        }
                        // Transparent so the column's bgMain shows behind the page before and
                        // while it renders.
                        setBackgroundColor(Color.TRANSPARENT)
                        clearCache(true)
                        AppLogger.i(TAG, "legal document load: url=$legalDocumentUrl")
                        loadUrl(legalDocumentUrl)
                    }
                },
                update = { webView ->
                    if (webView.url != legalDocumentUrl) {
                        loading = true
                        error = null
                        webView.clearCache(true)
                        AppLogger.i(TAG, "legal document reload: previousUrl=${webView.url}, url=$legalDocumentUrl")
                        webView.loadUrl(legalDocumentUrl)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Both overlays are drawn on top of the WebView, centered in the same Box.
            if (loading) CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = scheme.accent
            )
            error?.let {
                Text(
                    it,
                    modifier = Modifier.align(Alignment.Center),
                    color = scheme.textSecondary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Builds the URL from the API base. The part from "/api/v1/" onward is cut and any trailing
 * slashes are trimmed, then "privacy", the document's fileName and a lang query are appended. If
 * the base lacks "/api/v1/", the whole string is kept as the base.
 */
private fun buildLegalDocumentUrl(document: LegalDocument, language: String): String {
    // Legal documents live under the site root, so the API path is stripped from the base URL.
    val base = com.oblafen.ring.BuildConfig.API_BASE_URL.substringBefore("/api/v1/").trimEnd('/')
    return Uri.parse(base)
        .buildUpon()
        .appendPath("privacy")
        .appendPath(document.fileName)
        .appendQueryParameter("lang", language)
        .build()
        .toString()
}

/**
 * Picks one of three page languages. "zh-Hant" or "zh_HK" gives "zh-TW", "zh-SG" gives "zh-CN",
 * and "fr-FR" gives "en". An empty or unparsable tag gives an empty language and so falls to "en".
 */
private fun resolveLegalDocumentLanguage(context: Context, languageTag: String): String {
    val effectiveLanguageTag = if (languageTag.equals("SYSTEM", ignoreCase = true)) {
        // Uses the first locale in the device's configured list, or an empty string if there is
        // none.
        context.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    } else {
        languageTag
    }
    // forLanguageTag expects hyphen-separated BCP 47 tags, so a tag stored as "zh_TW" is turned
    // into "zh-TW" before parsing.
    val locale = Locale.forLanguageTag(effectiveLanguageTag.replace('_', '-'))
    val language = locale.language.lowercase(Locale.US)
    val script = locale.script
    val country = locale.country.uppercase(Locale.US)
    return when {
        language == "zh" && (script == "Hant" || country in setOf("TW", "HK", "MO")) -> "zh-TW"
        language == "zh" -> "zh-CN"
        else -> "en"
    }
}
