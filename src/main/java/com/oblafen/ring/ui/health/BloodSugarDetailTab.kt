/*
 * Lists the tabs DAY, WEEK and MONTH; ordinals follow this declaration order.
 */
package com.oblafen.ring.ui.health

enum class BloodSugarDetailTab { DAY, WEEK, MONTH }
