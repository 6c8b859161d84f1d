/*
 * Lists the kinds of trailing content a profile item can declare, such as a status dot.
 */
package com.oblafen.ring.ui.profile

enum class ProfileTrailingType {
    ARROW,
    STATUS_DOT,
    VERSION,
    VALUE,
    NONE
}
