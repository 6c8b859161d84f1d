/*
 * Chooses which verification code request and email operation apply: binding or changing.
 */
package com.oblafen.ring.ui.profile.account

enum class EmailSettingsMode { BIND, CHANGE }
