/*
 * Gives callers the app name and icon resource ids.
 */
package util

import app.sbox.leanback.netgo.R

object AppInfo {
    @JvmStatic
    fun appNameResId() = R.string.app_name

    @JvmStatic
    fun iconResId() = R.drawable.ic_app
}
