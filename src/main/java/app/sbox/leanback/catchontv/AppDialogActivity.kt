package app.sbox.leanback.catchontv

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.sbox.leanback.netgo.R
import org.json.JSONObject

/**
 * Shows the update offer handed in the "jsonObj" extra: its version and whatever text it carries.
 */
class AppDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val obj = try { JSONObject(intent.getStringExtra("jsonObj") ?: "") } catch (e: Exception) { JSONObject() }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        layout.addView(TextView(this).apply {
            text = getString(R.string.msg_update_available, obj.optString("version"))
            textSize = 24f
        })
        for (key in obj.keys()) {
            val value = obj.opt(key)
            if (key != "version" && value is String) layout.addView(TextView(this).apply { text = value })
        }
        layout.addView(Button(this).apply {
            id = R.id.okBtn
            setText(R.string.ok)
            setOnClickListener { finish() }
        })
        setContentView(layout)
    }
}
