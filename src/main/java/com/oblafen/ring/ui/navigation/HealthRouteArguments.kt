package com.oblafen.ring.ui.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry

/**
 * Arguments of the destination being composed: inside a NavHost destination the view-model store
 * owner is that destination's back stack entry.
 */
@Composable
internal fun routeArguments(): Bundle? = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments
