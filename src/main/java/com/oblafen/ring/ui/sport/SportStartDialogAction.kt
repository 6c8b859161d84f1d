package com.oblafen.ring.ui.sport

/**
 * A private callback that does nothing when invoked.
 */
private val SportStartDialogAction: () -> Unit = {}
