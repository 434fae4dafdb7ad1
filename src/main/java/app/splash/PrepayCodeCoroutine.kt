/*
 * Runs prepay code activation on the IO dispatcher and then updates the splash fragment. A reply
 * whose result is 0 hides the input view and calls onActivationSucceeded; anything else shows an
 * error dialog. The loading indicator on mainActivity is on only while the IO call runs.
 */
package app.splash

import android.view.View
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.netgo.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import util.AppInfo
import dialog.MessageDialogFragment

internal  suspend fun SplashFragment.prepayCode(scope: CoroutineScope, code: String) {
    run {
        var resultOK = false
        run {
            SboxApplication.mainActivity!!.setLoading(true)
            val r: JSONObject? = scope.async (Dispatchers.IO) {
                activatePrepayCode(code)
            }.await()
            SboxApplication.mainActivity!!.setLoading(false)
            if (r != null) {
                // A missing or non-integer result counts as failure. When parsing fails,
                // activatePrepayCode returns an empty object, which ends up here.
                resultOK = try { r.getInt("result") == 0 } catch (e: Exception) { false }
            }
        }
        if (resultOK) {
            inputView.visibility = View.GONE
            onActivationSucceeded()
        } else {
            MessageDialogFragment(requireActivity(), AppInfo.appNameResId(), R.string.err_msg_active_prepay_code, appIconRes)
                .apply {
                    setPositiveButton(R.string.ok) { d, _ -> d.dismiss() }
                    SboxApplication.mainActivity?.let {
                        show(it.supportFragmentManager, null)
                        // Pending transactions are run so the dialog exists before its dismiss
                        // listener is set, and dismissing it returns focus to inputView. If
                        // mainActivity is null, no dialog is shown.
                        it.supportFragmentManager.executePendingTransactions()
                        dialog?.setOnDismissListener { inputView.requestFocus() }
                    }
                }
        }
    }
}
