/*
 * Gates first use of the app behind a consent dialog that cannot be dismissed by back press or
 * outside taps, and reports success through onAccepted only after PrivacyConsentStore.accept()
 * returns true. Three screen-level states come from two saved values: a non-null documentRoute
 * that resolves to a LegalDocument shows that document full screen, otherwise showPrompt chooses
 * between the dialog and a declined message that can reopen it. Tapping a link in the dialog sets
 * documentRoute, and backing out of the document clears it, which brings back the dialog because
 * showPrompt was left unchanged.
 */
package com.oblafen.ring.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.oblafen.ring.R
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.ui.profile.privacy.LegalDocument
import com.oblafen.ring.ui.profile.privacy.LegalDocumentScreen
import com.oblafen.ring.ui.theme.LocalRingColors

/** 首次打开应用时展示，请用户阅读并同意法律文档。 */
@Composable
fun FirstLaunchConsentScreen(
    onAccepted: () -> Unit,
) {
    val scheme = LocalRingColors.current
    val context = LocalContext.current
    // Keyed on context so a new store is built only when the context instance changes, not on
    // every recomposition.
    val consentStore = remember(context) { PrivacyConsentStore(context) }
    // rememberSaveable keeps showPrompt and documentRoute across configuration changes, so an open
    // document or the declined state survives rotation.
    var showPrompt by rememberSaveable { mutableStateOf(true) }
    var documentRoute by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the error flag resets to false whenever this state is recreated, unlike
    // the two saveable values above.
    var saveFailed by remember { mutableStateOf(false) }
    // A null route yields no document here only if fromRoute maps null to null; any route that
    // resolves to a document takes the full-screen branch below.
    val openedDocument = LegalDocument.fromRoute(documentRoute)
    if (openedDocument != null) {
        // Back from the document only clears the route; showPrompt is untouched, so the dialog
        // reappears on the next composition.
        BackHandler { documentRoute = null }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            LegalDocumentScreen(
                document = openedDocument,
                onBack = { documentRoute = null },
            )
        }
        // Returning early keeps the Dialog below out of composition, otherwise it would draw above
        // the document screen.
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Reached only after the exit button set showPrompt to false; while the prompt shows, this
        // Box stays an empty background under the dialog.
        if (!showPrompt) {
            Column(
                modifier = Modifier
                    .padding(28.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.first_consent_title),
                    color = scheme.accent,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    stringResource(R.string.first_consent_declined),
                    color = scheme.textSecondary,
                )
                Spacer(Modifier.height(20.dp))
                // Reopening the prompt is the only way back from the declined state on this
                // screen.
                Button(onClick = { showPrompt = true }) {
                    Text(stringResource(R.string.first_consent_view_again))
                }
            }
        }
    }
    if (showPrompt) {
        // An empty onDismissRequest plus both dismiss flags off means only the two buttons and the
        // links change state while the dialog is up.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = scheme.surface1,
                border = BorderStroke(1.dp, scheme.accent.copy(alpha = 0.18f)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.first_consent_title),
                        modifier = Modifier.fillMaxWidth(),
                        color = scheme.textPrimary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        stringResource(R.string.first_consent_body),
                        color = scheme.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(20.dp))
                    // 各文档链接横向排列，视宽度自动换行。
                    val legalLinksText = buildAnnotatedString {
                        // Builds one line of link titles, each wrapped in its own annotation, so a
                        // tap can be mapped back to a document.
                        LegalDocument.entries.forEach { document ->
                            if (length > 0) append("   ")
                            // The annotation spans only the styled title that follows, so the
                            // spaces between titles carry no route.
                            pushStringAnnotation("legal", document.routeValue)
                            withStyle(SpanStyle(color = scheme.accent)) {
                                append(stringResource(document.titleRes))
                            }
                            // Closes the annotation opened above; withStyle pops its own style, so
                            // this pop matches pushStringAnnotation.
                            pop()
                        }
                    }
                    // The click offset is a character index into legalLinksText; querying the
                    // "legal" tag at start = end = offset returns the annotation covering that
                    // character, so a tap on a separator finds nothing and changes no state.
                    ClickableText(
                        text = legalLinksText,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center),
                        onClick = { offset ->
                            legalLinksText
                                .getStringAnnotations(
                                    "legal",
                                    start = offset,
                                    end = offset,
                                )
                                .firstOrNull()
                                ?.let { documentRoute = it.item }
                        },
                    )
                    // Set only by a failed accept(); the message then stays visible for as long as
                    // this composition lives.
                    if (saveFailed) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.first_consent_save_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    // 两个操作按钮等宽，并由 IntrinsicSize.Min 拉齐高度。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Exit only hides the dialog and shows the declined text; no call is made
                        // to the consent store.
                        OutlinedButton(
                            onClick = { showPrompt = false },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .fillMaxHeight(),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, scheme.accent.copy(alpha = 0.65f)),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.first_consent_exit),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Same sizing rules as the exit button, so both share weight and height.
                        Button(
                            onClick = {
                                if (consentStore.accept()) {
                                    onAccepted()
                                } else {
                                    saveFailed = true
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .fillMaxHeight(),
                            shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.first_consent_accept),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}
