package app.splash

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.sbox.leanback.catchontv.MainActivity
import app.sbox.leanback.netgo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pairing.PairInfo

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun launchShowsSplashWithCheckingTextAndDeviceId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.msg_check_auth), activity.findViewById<TextView>(R.id.splashMsgLbl).text.toString())
        assertEquals(PairInfo.pairId(), activity.findViewById<TextView>(R.id.dsnLbl).text.toString())
        assertTrue(activity.findViewById<View>(R.id.playerLoadingImg).visibility == View.VISIBLE)
    }
}
