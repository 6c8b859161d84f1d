/*
 * Enumerates the three tab periods: day, week and month.
 */
package com.oblafen.ring.ui.health

enum class HrDetailTab { DAY, WEEK, MONTH }
