package com.oblafen.ring.ui.theme

// ==================== 环颜色体系 ====================
// 支持多皮肤切换，色值通过 RingColorScheme + CompositionLocal 提供
// 当前默认皮肤：黑金金属质感（BlackGold）

/** 强调色 */
val Gold         = BlackGoldColors.accent           // 金
/**
 * These constants read BlackGoldColors directly, not LocalRingColors, so they keep black-gold
 * values even when RingTheme provides another skin. Use LocalRingColors.current where a color must
 * follow the skin.
 */
val GoldLight    = BlackGoldColors.accentLight      // 浅金
val GoldSoft     = BlackGoldColors.accentSoft       // 柔金
val Teal         = BlackGoldColors.teal             // 科技蓝
val TealSoft     = BlackGoldColors.tealSoft         // 浅科技蓝

/** 背景 */
val BGMain        = BlackGoldColors.bgMain          // 深邃黑
val BGDeep        = BlackGoldColors.bgDeep          // 更深黑
val Surface1      = BlackGoldColors.surface1        // 卡片深灰
val Surface2      = BlackGoldColors.surface2        // 卡片中灰
val Surface3      = BlackGoldColors.surface3        // 卡片浅灰

/** 文字 */
val TextPrimary   = BlackGoldColors.textPrimary     // 主文字 白灰
val TextSecondary = BlackGoldColors.textSecondary   // 次文字 中灰
val TextTertiary  = BlackGoldColors.textTertiary    // 三级文字 深灰

/** 状态色 */
val SuccessGreen  = BlackGoldColors.success         // 成功 金属绿色
/**
 * warning also becomes the Material error color in RingTheme.
 */
val WarningRed    = BlackGoldColors.warning         // 警告 金属红色
val InfoBlue      = BlackGoldColors.info            // 信息 金属蓝色

/** 边框 */
val DividerThin   = BlackGoldColors.dividerThin     // 微弱分割线
val DividerThick  = BlackGoldColors.dividerThick    // 明显分割线
