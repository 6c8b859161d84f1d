/*
 * A file-private lambda taking no arguments that does nothing when invoked.
 */
package com.oblafen.ring.ui.health

private val AnalysisCardNoOp: () -> Unit = {}
