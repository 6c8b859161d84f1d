/*
 * Defines the app's navigation destinations as a closed set of singleton objects, each holding a
 * route pattern string. Names in braces mark path or query arguments. Destinations that take
 * arguments add a createRoute helper that builds a concrete string in the same shape as the
 * pattern, and ARG_ constants that name the argument keys. Any change to a pattern must be made in
 * its createRoute helper as well, or the built strings will no longer match.
 */
package com.oblafen.ring.ui.navigation

/**
 * 路由定义
 *
 * 集中管理所有路由字符串，避免硬编码
 */
sealed class Routes(val route: String) {
    // ========== 启动与认证模块 ==========

    /** 启动页 */
    data object Splash : Routes("splash")

    /** 登录页 */
    data object Login : Routes("login")

    // ========== 新手引导模块 ==========

    /** 新手引导页 */
    data object Onboarding : Routes("onboarding")

    /** 用户信息填写页 */
    data object UserInfoSetup : Routes("user_info_setup")

    /** 蓝牙权限申请页 */
    data object BluetoothPermission : Routes("bluetooth_permission")

    // ========== 首页模块 ==========

    /** 底部导航主页 */
    data object Home : Routes("home")

    // ========== 运动模块 ==========

    /** 运动界面 */
    data object SportTab : Routes("sport_tab")

    /** 运动主页（运动选择） */
    data object SportHome : Routes("sport_home")

    /** 运动详情 */
    data object SportDetail : Routes("sport_detail/{sessionId}") {
        /**
         * The session id is inserted as a path segment exactly as given, so createRoute("42")
         * returns "sport_detail/42".
         */
        fun createRoute(sessionId: String) = "sport_detail/$sessionId"
    }

    /** 运动趋势 */
    data object SportTrend : Routes("sport_trend")

    /** 历史运动 */
    data object SportHistory : Routes("sport_history")

    /** 实时运动页 */
    data object SportActive : Routes("sport_active/{sportType}/{isOutdoor}") {
        /**
         * Both values become path segments, and string interpolation renders the Boolean as "true"
         * or "false", so ("run", true) yields "sport_active/run/true".
         */
        fun createRoute(sportType: String, isOutdoor: Boolean) = "sport_active/$sportType/$isOutdoor"
    }

    // ========== 健康模块 ==========

    /** 健康界面（主页面） */
    data object Health : Routes("health")

    /** 步数数据详情页 */
    data object StepsDetail : Routes("steps_detail")

    /** ECG 测量页 */
    data object EcgMeasure : Routes("ecg_measure?reset={reset}") {
        /**
         * reset:
         * - true：强制进入“可重新开始”的状态（例如点击重新开始）
         * - false：保持当前测量状态（例如返回测量中）
         */
        fun createRoute(reset: Boolean = false) = "ecg_measure?reset=$reset"
        /**
         * This key matches the {reset} placeholder in the pattern. Unlike the date routes,
         * createRoute always writes the query, and its default produces "ecg_measure?reset=false".
         */
        const val ARG_RESET = "reset"
    }

    /** ECG 结果页 */
    data object EcgResult : Routes("ecg_result/{localId}") {
        /**
         * The id becomes one path segment, so "abc" gives "ecg_result/abc".
         */
        fun createRoute(localId: String) = "ecg_result/$localId"
        /**
         * This value must stay equal to the name inside the braces of the pattern.
         */
        const val ARG_LOCAL_ID = "localId"
    }

    /** 心率测量页 */
    data object HeartRateMeasure : Routes("heart_rate_measure")

    /** 血氧测量页 */
    data object BloodOxygenMeasure : Routes("blood_oxygen_measure")

    /** 血压测量页 */
    data object BloodPressureMeasure : Routes("blood_pressure_measure")

    /** 体温测量页 */
    data object TemperatureMeasure : Routes("temperature_measure")

    /** HRV 测量页 */
    data object HrvMeasure : Routes("hrv_measure")

    /** 压力测量页 */
    data object PressureMeasure : Routes("pressure_measure")

    /** 血糖测量页 */
    data object BloodSugarMeasure : Routes("blood_sugar_measure")

    /** 血糖校准页 */
    data object BloodSugarCalibration : Routes("blood_sugar_calibration")

    /** 血脂测量页 */
    data object BloodLipidMeasure : Routes("blood_lipid_measure")

    /** 尿酸测量页 */
    data object UricAcidMeasure : Routes("uric_acid_measure")

    /** 心率趋势详情 */
    data object HeartRateDetail : Routes("heart_rate_detail?date={date}") {
        /**
         * This key must match the {date} placeholder used in the pattern.
         */
        const val ARG_DATE = "date"
        /**
         * The date is optional. A null date drops the whole query part, and any other value,
         * including an empty string, is appended as given.
         */
        fun createRoute(date: String? = null): String {
            // For example, null gives "heart_rate_detail", "x" gives "heart_rate_detail?date=x",
            // and "" gives "heart_rate_detail?date=".
            return if (date != null) "heart_rate_detail?date=$date" else "heart_rate_detail"
        }
    }

    /** 血氧趋势详情 */
    data object BloodOxygenDetail : Routes("blood_oxygen_detail?date={date}") {
        /**
         * This key must match the {date} placeholder used in the pattern.
         */
        const val ARG_DATE = "date"
        /**
         * Only null removes the query here, so an empty string still yields
         * "blood_oxygen_detail?date=".
         */
        fun createRoute(date: String? = null): String {
            return if (date != null) "blood_oxygen_detail?date=$date" else "blood_oxygen_detail"
        }
    }

    /** 体温趋势详情 */
    data object TemperatureDetail : Routes("temperature_detail?date={date}") {
        /**
         * This key must match the {date} placeholder used in the pattern.
         */
        const val ARG_DATE = "date"
        /**
         * A null date produces the bare route, and any non-null value is appended unchanged.
         */
        fun createRoute(date: String? = null): String {
            return if (date != null) "temperature_detail?date=$date" else "temperature_detail"
        }
    }

    /** 血压趋势详情 */
    data object BloodPressureDetail : Routes("blood_pressure_detail")

    /** HRV 趋势详情 */
    data object HrvDetail : Routes("hrv_detail")

    /** 压力趋势详情 */
    data object PressureDetail : Routes("pressure_detail")

    /** 血糖趋势详情 */
    data object BloodSugarDetail : Routes("blood_sugar_detail")

    /** 血脂趋势详情 */
    data object BloodLipidDetail : Routes("blood_lipid_detail")

    /** 尿酸趋势详情 */
    data object UricAcidDetail : Routes("uric_acid_detail")

    /** 睡眠详情页 */
    data object SleepDetail : Routes("sleep_detail?date={date}") {
        /**
         * A null date returns "sleep_detail", while "x" returns "sleep_detail?date=x".
         */
        fun createRoute(date: String? = null): String {
            return if (date != null) "sleep_detail?date=$date" else "sleep_detail"
        }
        /**
         * This key must match the {date} placeholder used in the pattern.
         */
        const val ARG_DATE = "date"
    }

    /** AI 健康分析详情页 */
    data object AiAnalysisDetail : Routes("ai_analysis_detail?date={date}") {
        /** 空白日期按未指定处理 */
        fun createRoute(date: String? = null): String {
            // Because isNullOrBlank is used, "" and "  " both produce the bare
            // "ai_analysis_detail". This differs from the other date routes, which keep an empty
            // string in the query.
            return if (!date.isNullOrBlank()) "ai_analysis_detail?date=$date" else "ai_analysis_detail"
        }
        /**
         * This key must match the {date} placeholder used in the pattern.
         */
        const val ARG_DATE = "date"
    }

    // ========== 我的模块 ==========

    /** 我的页面（主页面） */
    data object Profile : Routes("profile")

    /** 绑定引导页 */
    data object BindingGuide : Routes("binding_guide")

    /** 设备扫描连接页 */
    data object DeviceScan : Routes("device_scan")

    /** 添加设备引导页 */
    data object DeviceScanGuide : Routes("device_scan_guide")

    /** 设备管理页 */
    data object DeviceManage : Routes("device_manage")

    /** 通用设置页 */
    data object ProfileGeneral : Routes("profile_general")

    /** 帮助页 */
    data object ProfileHelp : Routes("profile_help")

    /** 健康设置页 */
    data object HealthSettings : Routes("health_settings")

    /** 用户信息页 */
    data object UserInfo : Routes("user_info")

    /** 健康单位设置页 */
    data object UnitSettings : Routes("unit_settings")

    /** 语言与地区设置页 */
    data object LocaleSettings : Routes("locale_settings")

    /** 编辑资料页 */
    data object ProfileEdit : Routes("profile_edit")

    /** 用户协议页 */
    data object ProfileAgreement : Routes("profile_agreement")

    /** 账号与安全中心 */
    data object AccountSecurity : Routes("account_security")

    /** 隐私政策 */
    data object PrivacyPolicy : Routes("privacy_policy")

    /** 调试页 */
    data object Debug : Routes("debug")

    // ========== 账户中心模块 ==========
    
    /** 修改邮箱 */
    data object ChangeEmail : Routes("change_email")

    /** 绑定邮箱（初次绑定） */
    data object BindEmail : Routes("bind_email")
    
    /** 修改密码 */
    data object ChangePassword : Routes("change_password")

    /** 登录前法律文档详情页 */
    data object AuthLegal : Routes("auth_legal/{document}") {
        /**
         * The document value becomes a single path segment, so "terms" gives "auth_legal/terms".
         */
        fun createRoute(document: String) = "auth_legal/$document"
        /**
         * This key must match the {document} placeholder used in the pattern.
         */
        const val ARG_DOCUMENT = "document"
    }

    // ========== 朋友模块 ==========

    /** 朋友页 */
    data object Friends : Routes("friends")
}
