/*
 * Skin colours are coded 0..6 with DEFAULT equal to YELLOW (2); isValid accepts exactly that
 * range, so 6 passes while 7 or -1 fails.
 */
package com.oblafen.ring.domain.user

/**
 * 客户端用户肤色编码。
 *
 * 0=白色，1=白黄，2=黄，3=棕，4=深棕，5=黑色，6=其他。
 */
object UserSkinColor {
    const val WHITE = 0
    const val WHITE_YELLOW = 1
    const val YELLOW = 2
    const val BROWN = 3
    const val DARK_BROWN = 4
    const val BLACK = 5
    const val OTHER = 6
    const val DEFAULT = YELLOW

    fun isValid(value: Int): Boolean = value in WHITE..OTHER
}
