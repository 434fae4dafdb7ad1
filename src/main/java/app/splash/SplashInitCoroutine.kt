/*
 * Drives the splash screen after startup. It fetches host settings on the IO dispatcher, then
 * chooses between an auth failure dialog, an app update screen, a notification dialog and
 * handleOperationState. An empty or null reply shows the failure dialog, and dismissing it
 * finishes mainActivity. Otherwise the reply is kept in response, and a newer latestApp version
 * opens AppDialogActivity and returns. When no update is offered, the operation state is handled
 * either at once or after the notification dialog is dismissed.
 */
package app.splash

import android.content.Intent
import app.sbox.leanback.catchontv.AppDialogActivity
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.netgo.R
import store.ContentStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import util.AppInfo
import dialog.MessageDialogFragment
import kotlin.math.min

internal suspend fun SplashFragment.splashInit(scope: CoroutineScope) {
    val res: JSONObject?
    run {
        res = scope.async (Dispatchers.IO) {
            hostsFetch()
        }.await()
    }
    // hostsFetch returns an empty object when no host passed, so a length of 0 signals failure.
    if (res == null || res.length() == 0) {
        run {
            MessageDialogFragment(requireActivity(), AppInfo.appNameResId(), R.string.err_msg_app_auth_fail, appIconRes)
                .apply {
                    setPositiveButton(R.string.ok) { d, _ -> d.dismiss() }
                    SboxApplication.mainActivity?.let {
                        show(it.supportFragmentManager, null)
                        it.supportFragmentManager.executePendingTransactions()
                        dialog?.setOnDismissListener { SboxApplication.mainActivity?.finish() }
                    }
                }
        }
    } else {
        response = res

        val latestApp: JSONObject?
        run {
            latestApp = try {
                if (!response.isNull("latestApp")) response.getJSONObject("latestApp") else null
            } catch (e: Exception) {
                null
            }
        }
        if (latestApp != null) {
            // latestApp.version is compared against this current version. A missing or null
            // version becomes 0.0.0, which compares older, so no update is offered.
            val currVer = "1.4.14"
            val latestVer: String =
                try {
                    if (!latestApp.isNull("version")) latestApp.getString("version") else "0.0.0"
                } catch (e: Exception) {
                    "0.0.0"
                }
            // Makes sure the store singleton exists
            ContentStore.getInstance()
            var okToUpdateApp = false
            run {
                // Versions are compared part by part. Each part keeps only its text before the
                // first space, with non-digits removed; a part that is then empty or too large for
                // an Int counts as 0. For example, 1.4.14 against 1.5 gives 4 < 5 at the second
                // part, so cmp = -1 and the update is offered.
                val currVerSplit = currVer.split(".").toTypedArray()
                val latestVerSplit = latestVer.split(".").toTypedArray()
                val len = currVerSplit.size
                val len2 = latestVerSplit.size
                var cmp = 0
                for (i in 0 until min(len, len2)) {
                    var curr = 0
                    var latest = 0
                    try {
                        curr =
                            currVerSplit[i].split(" ").toTypedArray()[0].replace(
                                "[^\\d]".toRegex(),
                                ""
                            ).toInt()
                    } catch (e: NumberFormatException) {
                    }
                    try {
                        latest =
                            latestVerSplit[i].split(" ").toTypedArray()[0].replace(
                                "[^\\d]".toRegex(),
                                ""
                            ).toInt()
                    } catch (e: NumberFormatException) {
                    }
                    if (curr < latest) {
                        cmp = -1
                        break
                    } else if (curr > latest) {
                        cmp = 1
                        break
                    }
                }
                if (cmp == 0 && len != len2) cmp = if (len > len2) 1 else -1
                // The update is offered only when the latest version is strictly newer.
                okToUpdateApp = cmp < 0
            }
            // Offering the update ends the splash flow here. The notification and the
            // operation state are skipped.
            if (okToUpdateApp) {
                with (Intent(SboxApplication.appContext(), AppDialogActivity::class.java)) {
                    // The whole latestApp object is passed to the dialog activity as a JSON string
                    // under jsonObj.
                    putExtra("jsonObj", latestApp.toString())
                    startActivity(this)
                }
                return
            }
        }

        var mustShowNoti = false
        val notification: JSONObject? = try {
            if (!response.isNull("notification")) response.getJSONObject("notification")
            else null
        } catch (e: Exception) {
            null
        }
        if (notification != null) {
            // A missing or non-boolean mustShow means no notification dialog is shown.
            mustShowNoti = try {
                notification.getBoolean("mustShow")
            } catch (e: Exception) {
                false
            }
        }
        // The operation state is checked right away, or only after the notification is dismissed.
        // If mainActivity is null when a notification is due, it is never checked.
        if (mustShowNoti) {
            val title = requireContext().resources.getString(AppInfo.appNameResId())
            val message = try {
                // notification is non-null here, because mustShowNoti can only be true when it was
                // found. The message is read from the JsonUtils key, and a null or missing value
                // gives an empty message.
                if (!notification!!.isNull("JsonUtils")) notification.getString("JsonUtils")
                else ""
            } catch (e: Exception) {
                ""
            }
            MessageDialogFragment(requireActivity(), title, message,
                requireContext().resources.getDrawable(appIconRes))
                .apply {
                    setPositiveButton(R.string.ok) { d, _ -> d.dismiss() }
                    SboxApplication.mainActivity?.let {
                        show(it.supportFragmentManager, null)
                        it.supportFragmentManager.executePendingTransactions()
                        dialog?.setOnDismissListener { handleOperationState() }
                    }
                }
        } else
            handleOperationState()
    }
}
