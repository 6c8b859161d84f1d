/*
 * Click action that navigates to the sport detail route built from the captured record's id.
 */
package com.oblafen.ring.ui.sport

import androidx.navigation.NavHostController
import com.oblafen.ring.ui.navigation.Routes

internal class OpenSportDetailAction(
    private val navController: NavHostController,
    private val record: SportRecord
) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.SportDetail.createRoute(record.id))
    }
}
