/*
 * Enumerates the two top bar alignment choices: centered or start-aligned.
 */
package com.oblafen.ring.ui.common

/** 顶栏的对齐方式。 */
enum class RingTopBarAlign {
    Center,

    Start,
}
