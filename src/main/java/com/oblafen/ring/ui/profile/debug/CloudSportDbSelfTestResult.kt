/*
 * Builds a new SportCloudDaoSelfTest over the view model's db on each call.
 */
package com.oblafen.ring.ui.profile.debug

/**
 * 在当前数据库上运行运动自测，并返回测试结果字符串。
 */
suspend fun DebugViewModel.cloudSportDbSelfTestResult(): String {
    val testHelper = SportCloudDaoSelfTest(db)
    return testHelper.run()
}
