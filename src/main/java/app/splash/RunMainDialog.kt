/*
 * A one-button AlertDialog titled with the app name that hands the OK press to the listener it was
 * built with.
 */
package app.splash

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.sbox.leanback.netgo.R
import util.AppInfo

/** Shown on the first run once the data is loaded; OK opens the main screen. */
class RunMainDialog(private val listener: DialogInterface.OnClickListener) : DialogFragment() {
    /**
     * The listener is kept as given and attached to the positive button when the dialog is built.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(AppInfo.appNameResId())
            .setMessage(R.string.msg_run_main)
            .setPositiveButton(R.string.ok, listener)
            .create()
}
