/*
 * A file-private handler taking a String; its body is empty, so calls do nothing.
 */
package com.oblafen.ring.ui.health

private val AiAnalysisDetailScreenTextHandler3 = { _: String -> }
