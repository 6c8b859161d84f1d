package com.oblafen.ring.ui.theme

// 小写名放在单独的文件里：与 Color.kt / ColorScheme.kt 的大写名同在一个文件时 JVM getter 同名冲突。

/** 小写名：各页面按此名导入，值同 Color.kt 的大写常量 */
val gold          = Gold
val goldSoft      = GoldSoft
val teal          = Teal
val tealSoft      = TealSoft
val surface2      = Surface2
val textPrimary   = TextPrimary
val textSecondary = TextSecondary
val textTertiary  = TextTertiary
val successGreen  = SuccessGreen
val warningRed    = WarningRed
val infoBlue      = InfoBlue
val dividerThin   = DividerThin

/** 同 LocalRingColors（部分页面按小写名读取） */
val localRingColors = LocalRingColors

