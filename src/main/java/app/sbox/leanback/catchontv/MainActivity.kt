package app.sbox.leanback.catchontv

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import app.sbox.leanback.catchontv.ui.MainFragment
import app.sbox.leanback.netgo.R
import app.splash.FilterDialog
import app.splash.KeywordSearchFragment
import app.splash.SplashFragment

/**
 * The launcher activity: shows the splash in main_frame, then the main screen, and the search and
 * filter screens over it.
 */
class MainActivity : FragmentActivity() {
    val keyListeners = ArrayList<View.OnKeyListener>()
    var mainFragment: MainFragment? = null
    private lateinit var loadingView: View
    private var searchActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The screens are built anew from the store; fragments made with arguments are not restored.
        super.onCreate(null)
        SboxApplication.mainActivity = this
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = R.id.main_frame })
        loadingView = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(loadingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
        supportFragmentManager.beginTransaction().replace(R.id.main_frame, SplashFragment()).commit()
    }

    override fun onDestroy() {
        if (SboxApplication.mainActivity === this) SboxApplication.mainActivity = null
        super.onDestroy()
    }

    fun setLoading(loading: Boolean) {
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
        loadingView.bringToFront()
    }

    fun openMain() {
        if (mainFragment != null) return
        mainFragment = MainFragment()
        supportFragmentManager.beginTransaction().replace(R.id.main_frame, mainFragment!!).commit()
    }

    fun openSearch() {
        if (searchActive) return
        setSearchActive(true)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
            .add(R.id.main_frame, KeywordSearchFragment()).commit()
    }

    /** Opens the channel group filter; its OK refreshes the live row of the main screen. */
    fun openFilter() {
        val dialog = FilterDialog()
        dialog.positiveListener = DialogInterface.OnClickListener { _, _ -> mainFragment?.refreshLiveRow() }
        dialog.show(supportFragmentManager, null)
    }

    fun setSearchActive(active: Boolean) {
        searchActive = active
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        for (listener in ArrayList(keyListeners)) {
            if (listener.onKey(currentFocus, event.keyCode, event)) return true
        }
        val onMain = mainFragment != null && topScreen() === mainFragment
        if (event.keyCode == KeyEvent.KEYCODE_MENU && onMain && mainFragment!!.isLiveRowSelected()) {
            if (event.action == KeyEvent.ACTION_UP) openFilter()
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH && mainFragment != null) {
            if (event.action == KeyEvent.ACTION_UP) openSearch()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** The screen shown on top in main_frame. */
    private fun topScreen() = supportFragmentManager.fragments.lastOrNull { it.id == R.id.main_frame }

    /** BACK closes the screen shown over the main screen (a detail or folder), else the app. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val top = topScreen()
        if (mainFragment != null && top != null && top !== mainFragment) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).remove(top).commit()
            return
        }
        super.onBackPressed()
    }
}
