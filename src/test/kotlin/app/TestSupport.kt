/*
 * Helpers shared by the Robolectric tests: waiting on the main looper while background work runs,
 * pointing the native layer at an edited data set through a system property, and driving the app
 * from launch to the main screen.
 */
package app

import android.os.Looper
import app.sbox.leanback.catchontv.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until [done] holds, while background coroutines work; fails after 15 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!done()) {
        // The deadline is checked before each round, so a condition that never holds fails with
        // "timed out" after 15 s.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // A last idle runs anything posted by the step that made done true.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Points the native stand-in at a copy of its data set changed by [edit]. */
fun useData(edit: (JSONObject) -> Unit) {
    val data = JSONObject(File("stubs/resources/sboxnative/data.json").readText())
    edit(data)
    // The edited copy goes to a temporary file removed on exit; tests clear the property
    // afterwards.
    val file = File.createTempFile("sboxnative", ".json").apply { deleteOnExit() }
    file.writeText(data.toString())
    System.setProperty("sboxnative.data", file.path)
}

fun operator(data: JSONObject): JSONObject = data.getJSONObject("operators").getJSONObject("oass-west.example")

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the app, loads the data as an activated device would, and opens the main screen. */
fun mainScreen(): MainActivity {
    val activity = launch()
    val splash = activity.supportFragmentManager.findFragmentById(app.sbox.leanback.netgo.R.id.main_frame) as app.splash.SplashFragment
    waitUntil { splash.inputView.visibility == android.view.View.VISIBLE }
    // Sets opState in the splash response and calls handleOperationState directly instead of
    // entering a code, then waits for RunMainDialog.
    splash.response.put("opState", 0)
    splash.handleOperationState()
    waitUntil { activity.supportFragmentManager.fragments.any { it is app.splash.RunMainDialog } }
    activity.openMain()
    // The main screen counts as open once the browse content fragment has a view.
    waitUntil { activity.mainFragment?.rowBrowseFragment?.contentFragment?.view != null }
    return activity
}
