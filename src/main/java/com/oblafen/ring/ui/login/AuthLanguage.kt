package com.oblafen.ring.ui.login

import com.oblafen.ring.data.user.UnitSettingsPreferences

/**
 * Language tags offered by the login screen's language menu, the same tags the locale settings
 * store, so the choice reads back as the same language there.
 */
object AuthLanguage {
    const val ZH_CN = UnitSettingsPreferences.LANGUAGE_ZH_CN
    const val ZH_TW = UnitSettingsPreferences.LANGUAGE_ZH_TW
    const val EN = UnitSettingsPreferences.LANGUAGE_EN_US
}
