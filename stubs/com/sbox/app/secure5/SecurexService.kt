/*
 * Stand-in for the device network service of the secure SDK: a bound service that does nothing.
 */
package com.sbox.app.secure5

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class SecurexService : Service() {
    override fun onBind(intent: Intent?): IBinder = Binder()
}
