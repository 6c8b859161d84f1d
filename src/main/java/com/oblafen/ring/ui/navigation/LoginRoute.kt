/*
 * Builds the login screen's AuthViewModel from app-wide repositories and passes it, with
 * navigation and language callbacks, to the screen-level LoginRoute. The normal and the guest
 * success callbacks both call the same onLoginSucceeded. The legal links navigate through
 * navController.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.oblafen.ring.RememberedEmailStoreFactory
import com.oblafen.ring.RingApp
import com.oblafen.ring.ui.login.AuthViewModel
import com.oblafen.ring.ui.login.AuthViewModelFactory
import com.oblafen.ring.ui.login.LiveAuthUiService

/** 登录页：邮箱登录、注册、找回密码与游客入口；登录或以游客进入后回到根路由。 */
@Composable
fun LoginRoute(
    onLoginSucceeded: () -> Unit,
    navController: NavHostController,
) {
    val context = LocalContext.current
    // Throws ClassCastException if the application object is not a RingApp.
    val app = context.applicationContext as RingApp
    val emailRepositoryProvider = rememberEmailAuthRepositoryProvider(app)
    val cloudAuthRepositoryProvider = rememberCloudAuthRepositoryProvider(app)
    val reviewAccountPreparer = rememberReviewAccountPreparer(app)
    // The factory is remembered with app as its key, so it and its LiveAuthUiService are built
    // once. viewModel uses the factory only when the current store owner has no AuthViewModel yet.
    val viewModel: AuthViewModel = viewModel(
        factory = remember(app) {
            // The remembered login email is loaded when the factory is built; a missing email
            // becomes an empty string.
            AuthViewModelFactory(
                service = LiveAuthUiService(
                    emailRepositoryProvider = emailRepositoryProvider,
                    cloudAuthRepositoryProvider = cloudAuthRepositoryProvider,
                    userRepository = app.userRepository,
                    reviewAccountInitializer = reviewAccountPreparer,
                ),
                initialLoginEmail = RememberedEmailStoreFactory(app)().load().orEmpty(),
            )
        },
    )
    // Fully qualified because this function has the same name as the screen-level route in
    // ui.login.
    com.oblafen.ring.ui.login.LoginRoute(
        viewModel = viewModel,
        onAuthenticated = onLoginSucceeded,
        onGuestAuthenticated = onLoginSucceeded,
        onOpenUserAgreement = rememberAuthLegalUserAgreementAction(navController),
        onOpenPrivacyPolicy = rememberAuthLegalPrivacyPolicyAction(navController),
        onChangeLanguage = rememberLanguageSelectedAction(context, app),
    )
}
