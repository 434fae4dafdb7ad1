/*
 * A DialogFragment that shows a fixed title, message and icon in an AlertDialog with one button.
 * The texts are resolved when the object is built. setPositiveButton can change the button until
 * the dialog is created, and showDialog adds the fragment to a fragment manager.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A message with a title, an icon and one button. */
class MessageDialogFragment(private val title: String, private val message: String, private val icon: Drawable?) :
    DialogFragment() {
    /**
     * Defaults to the platform OK text with no listener.
     */
    private var buttonText = android.R.string.ok
    private var buttonListener: DialogInterface.OnClickListener? = null

    /**
     * Forwards the texts and icon unchanged to the primary constructor.
     */
    constructor(activity: Activity, title: String, message: String, icon: Drawable?) : this(title, message, icon)

    /**
     * Resources are resolved through the activity here, so the texts stay as they were when the
     * object was built.
     */
    constructor(activity: Activity, titleRes: Int, messageRes: Int, iconRes: Int) :
        this(activity.getString(titleRes), activity.getString(messageRes), activity.getDrawable(iconRes))

    /**
     * Takes effect only if called before onCreateDialog reads these fields.
     */
    fun setPositiveButton(textRes: Int, listener: DialogInterface.OnClickListener) {
        buttonText = textRes
        buttonListener = listener
    }

    fun showDialog(manager: FragmentManager) {
        // Shown without a tag, so it can't be found by tag later.
        show(manager, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setPositiveButton(buttonText, buttonListener)
            .create()
}
