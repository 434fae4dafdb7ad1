/*
 * Robolectric tests walk the splash screen from launch through the host check, update offer,
 * notification, operation state and code entry, on to data loading and the main screen. Every
 * reply comes from the SboxNative data set, and tests that need other replies change it with
 * useData before launching. atCodeInput() waits until the licence check has shown the code input.
 * loaded() forces the activated state from that point and waits for one of the three ways loading
 * can end.
 */
package app.splash

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import app.launch
import app.operator
import app.useData
import app.waitUntil
import app.sbox.leanback.catchontv.AppDialogActivity
import app.sbox.leanback.catchontv.MainActivity
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.netgo.R
import client.SeriesUpdateViewModel
import client.VodUpdateViewModel
import data.AdultUpdateViewModel
import data.P2pConfig
import dialog.MessageDialogFragment
import goblin.Goblin
import goblin.ServiceBinding
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pairing.PairInfo
import store.ContentStore
import store.EpgStore
import store.NetworkStore
import store.ServerConfig

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @After
    fun resetData() {
        // SboxNative reads its data from the file this property names when it is set; clearing it
        // makes the next test start from the bundled data set.
        System.clearProperty("sboxnative.data")
    }

    /**
     * Throws a ClassCastException once main_frame holds another fragment, so it is used only while
     * the splash screen is showing.
     */
    private fun splash(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_frame) as SplashFragment

    /**
     * The newest MessageDialogFragment, or null when none has been added.
     */
    private fun messageDialog(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MessageDialogFragment>().lastOrNull()

    /**
     * Reads the text of the latest dialog, which must be an AlertDialog or the cast fails.
     */
    private fun alertMessage() = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()

    /** Starts the app and waits behind the licence check, at the code input. */
    private fun atCodeInput(): MainActivity {
        val activity = launch()
        // The input becoming visible marks the end of the licence check and of the startup checks
        // that come before it.
        waitUntil { splash(activity).inputView.visibility == View.VISIBLE }
        return activity
    }

    /** Starts the app and loads the data as an activated device would. */
    private fun loaded(): MainActivity {
        val activity = atCodeInput()
        // SboxNative answers checkAtStartup with opState 3 every time, so the test writes 0 into
        // the response and runs handleOperationState again to take the activated path.
        splash(activity).response.put("opState", 0)
        splash(activity).handleOperationState()
        // Loading ends in one of three ways: the run-main dialog on a first run, a message dialog
        // on a fatal error, or the main screen directly on a later run.
        waitUntil { activity.supportFragmentManager.fragments.any { it is RunMainDialog || it is MessageDialogFragment } || activity.mainFragment != null }
        return activity
    }

    @Test
    fun launchShowsSplashThenChecksHostsUntilOneAnswers() {
        val activity = launch()
        assertEquals(activity.getString(R.string.msg_check_auth), activity.findViewById<TextView>(R.id.splashMsgLbl).text.toString())
        // The device label shows the pairing id.
        assertEquals(PairInfo.pairId(), activity.findViewById<TextView>(R.id.dsnLbl).text.toString())
        waitUntil { splash(activity).inputView.visibility == View.VISIBLE }
        val store = ContentStore.getInstance()
        // The store keeps the host that answered, together with the app data, Xtream server list,
        // interval and expiry that came with it.
        assertEquals("oass-west.example", store.host)
        assertEquals("http://data.example/netgo/", store.appInfo().getJSONObject("hostData").getString("dataUB"))
        assertTrue(store.xtreamInfos.has("movies") && store.xtreamInfos.has("adultXtream"))
        assertEquals(45000L, store.p2Interval)
        assertTrue(store.expiry > 0)
    }

    @Test
    fun noHostAnsweringShowsAuthFailureThatClosesTheApp() {
        // With no operators, SboxNative gives an empty checkAtStartup reply for every host.
        useData { it.put("operators", JSONObject()) }
        val activity = launch()
        waitUntil { messageDialog(activity) != null }
        assertEquals(activity.getString(R.string.err_msg_app_auth_fail), alertMessage())
        // Dismissing the failure dialog finishes the activity.
        messageDialog(activity)!!.dialog!!.dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersion() {
        for ((version, offered) in listOf("1.5" to true, "1.4.14.1" to true, "1.4.14" to false, "1.4" to false, "1.4.9" to false)) {
            useData { operator(it).put("latestApp", JSONObject().put("version", version).put("notes", "New")) }
            val activity = launch()
            // Waits until either the update activity has started or the flow has gone on to the
            // code input.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null || splash(activity).inputView.visibility == View.VISIBLE }
            val started = shadowOf(activity).nextStartedActivity
            // The version serves as the failure message, so a failure names the case that broke.
            assertEquals(version, offered, started?.component?.className == AppDialogActivity::class.java.name)
            if (offered) {
                assertEquals(version, JSONObject(started.getStringExtra("jsonObj")!!).getString("version"))
                // While the offer is shown, the code input stays hidden.
                assertEquals(View.GONE, splash(activity).inputView.visibility)
            }
        }
    }

    @Test
    fun updateOfferShowsVersionAndCloses() {
        val intent = android.content.Intent(SboxApplication.appContext(), AppDialogActivity::class.java)
            .putExtra("jsonObj", JSONObject().put("version", "1.5").put("notes", "Faster search.").toString())
        // The offer activity is built on its own, with the JSON extra the splash screen would
        // send.
        val activity = org.robolectric.Robolectric.buildActivity(AppDialogActivity::class.java, intent).setup().get()
        val texts = (activity.window.decorView as android.view.ViewGroup).let { root ->
            val out = ArrayList<String>()
            // Collects the text of every TextView in the window, depth first, so the checks do not
            // depend on view ids.
            fun walk(v: View) {
                if (v is TextView) out.add(v.text.toString())
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            out
        }
        // The heading formats the version into msg_update_available, and the notes appear as
        // given.
        assertTrue(texts.contains(activity.getString(R.string.msg_update_available, "1.5")))
        assertTrue(texts.contains("Faster search."))
        activity.findViewById<View>(R.id.okBtn).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun notificationThatMustShowIsShownBeforeTheOperationState() {
        // The message goes under the key "JsonUtils", with mustShow set.
        useData { operator(it).put("notification", JSONObject().put("mustShow", true).put("JsonUtils", "Maintenance tonight")) }
        val activity = launch()
        waitUntil { messageDialog(activity) != null }
        assertEquals("Maintenance tonight", alertMessage())
        // The operation state is handled only after the notification closes, so the input is still
        // hidden here.
        assertEquals(View.GONE, splash(activity).inputView.visibility)
        messageDialog(activity)!!.dialog!!.dismiss()
        waitUntil { splash(activity).inputView.visibility == View.VISIBLE }
    }

    @Test
    fun unknownOperationStateShowsUnsupportedDeviceDialog() {
        val activity = atCodeInput()
        val fragment = splash(activity)
        // A state the screen does not know, here 7, replaces the whole response.
        fragment.response = JSONObject().put("opState", 7)
        fragment.handleOperationState()
        waitUntil { messageDialog(activity) != null }
        assertEquals(activity.getString(R.string.err_msg_unsupport_dev), alertMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the unsupported-device dialog finishes the activity.
        waitUntil { activity.isFinishing }
    }

    @Test
    fun codeInputClearsRejectsMalformedCodesAndReportsARefusal() {
        val activity = atCodeInput()
        val fragment = splash(activity)
        fragment.codeEdit.setText("ABCD1234")
        fragment.clearButton.performClick()
        assertEquals("", fragment.codeEdit.text.toString())
        // An empty code, one with a symbol and one seven characters long are each rejected on the
        // device with a toast, so no dialog appears.
        for (code in listOf("", "ab!", "1234567")) {
            fragment.codeEdit.setText(code)
            fragment.okButton.performClick()
            assertEquals(activity.getString(R.string.err_msg_invalid_code), ShadowToast.getTextOfLatestToast())
            assertNull(messageDialog(activity))
        }
        fragment.codeEdit.setText("ABCD1234")
        // A well-formed code is sent on; SboxNative refuses every prepay code with result 1, which
        // shows err_msg_active_prepay_code.
        fragment.okButton.performClick()
        waitUntil { messageDialog(activity) != null }
        assertEquals(activity.getString(R.string.err_msg_active_prepay_code), alertMessage())
        messageDialog(activity)!!.dialog!!.dismiss()
        assertEquals(View.VISIBLE, fragment.inputView.visibility)
        // After the refusal the input stays visible and takes focus back for another try.
        assertTrue(fragment.codeEdit.hasFocus())
    }

    @Test
    fun loadDataCreatesAndLoadsProvidersThenRunMainOpensTheMainScreenOnce() {
        val activity = loaded()
        val store = ContentStore.getInstance()
        // cot_pc comes from the getCotPC reply for the operator that answered.
        assertEquals("NG-4417", store.cotPc)
        assertTrue(store.essentialMap.getBoolean("news"))
        // Each catalogue key gets the provider type that matches its content.
        assertTrue(store.providers["movies"] is VodUpdateViewModel)
        assertTrue(store.providers["shows"] is SeriesUpdateViewModel)
        assertTrue(store.providers["adult"] is AdultUpdateViewModel)
        waitUntil { (store.providers["shows"] as SeriesUpdateViewModel).state.done }
        assertEquals(2, (store.providers["shows"] as SeriesUpdateViewModel).seriesList.size)
        // The EPG address from the app data is kept in ServerConfig.
        assertEquals("http://epg.example/", ServerConfig.getInstance().epgUrlBase)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<RunMainDialog>().single()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the run-main dialog opens the main screen.
        waitUntil { activity.mainFragment != null }

        // a later run goes straight to the main screen
        store.load()
        // Reloading from disk shows that accepting the dialog was saved as isRunMain.
        assertTrue(store.state().getBoolean("isRunMain"))
        val again = loaded()
        assertNotNull(again.mainFragment)
        // With isRunMain saved, a second launch opens the main screen and never adds the dialog.
        assertTrue(again.supportFragmentManager.fragments.none { it is RunMainDialog })
    }

    @Test
    fun appDataThatDoesNotParseGivesTheFatalDialog() {
        // An empty appData map makes SboxNative give an empty getAppData reply for any data
        // address.
        useData { it.put("appData", JSONObject()) }
        val activity = loaded()
        assertEquals(activity.getString(R.string.err_msg_app_data_load_fail), alertMessage())
        messageDialog(activity)!!.dialog!!.dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun loadDataStartsTheBackgroundJobs() {
        Goblin.connected.set(false)
        loaded()
        val network = NetworkStore.getInstance()
        // After loading, the content sync and EPG jobs are running.
        assertTrue(ContentStore.getInstance().sync.job!!.isActive)
        assertTrue(EpgStore.getInstance().epg.job!!.isActive)
        waitUntil { network.reports > 0 }
        // Loading sends at least one network report and asks the P2P layer to stop.
        assertTrue(P2pConfig.getInstance().stopped)
        waitUntil { network.networkCallback != null }
        val app = SboxApplication.application
        // Loading binds the app's service connection, configures Goblin and registers a network
        // callback with the connectivity service.
        assertTrue(shadowOf(app).boundServiceConnections.contains(ServiceBinding.connection))
        assertEquals("net.example", Goblin.goblinConfig!!.host)
        assertTrue(Goblin.configured)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(shadowOf(connectivity).networkCallbacks.contains(network.networkCallback))
        assertFalse(network.host.isEmpty())
    }
}
