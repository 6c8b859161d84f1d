/*
 * Lists body-mass-index bands, declared from lightest to heaviest.
 */
package com.oblafen.ring.ui.common

enum class BmiCategory {
    Thin,
    Normal,
    Overweight,
    Obese,
}
