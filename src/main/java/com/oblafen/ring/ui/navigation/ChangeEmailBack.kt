package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

// Callback that returns to the previous entry of the tab back stack.
fun ChangeEmailBack(tabNavController: NavHostController): () -> Unit =
    { tabNavController.popBackStack() }
