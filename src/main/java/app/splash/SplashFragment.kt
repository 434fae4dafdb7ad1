/*
 * Shows a splash screen with a spinning app icon while authorization is checked, then branches on
 * the JSON in `response` to a notice dialog, an activation-code panel, an unsupported-device exit
 * or loading of app data. handleNotification shows a required notice first; when there is none, or
 * after its OK button, control moves to handleOperationState, which picks the branch from opState.
 * loadData fills the ContentStore singleton from native JSON calls on the IO dispatcher and starts
 * the provider view models. It then restarts the sync, EPG and network jobs and opens the main
 * screen, either at once or behind a one-time dialog. Methods share state through the
 * ContentStore, EpgStore, NetworkStore and SboxApplication singletons rather than through
 * arguments.
 */
package app.splash

import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope

import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.netgo.R

import com.sbox.app.secure5.SecurexService
import com.sbox.leanback.utils.SboxNative

import config.GoblinConfig
import data.AdultUpdateViewModel
import client.SeriesUpdateViewModel
import client.VodUpdateViewModel
import dialog.MessageDialogFragment
import files.FileHelper
import goblin.Goblin
import goblin.ServiceBinding
import pairing.PairInfo
import services.AppServices
import store.ContentStore
import store.EpgStore
import store.NetworkStateCallback
import store.NetworkStore
import store.ServerConfig
import util.AppInfo
import util.JsonUtils
import widget.SpinnerDrawable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Fragment for the splash layout, holding the views that the authorization and activation flow
 * switches between.
 */
class SplashFragment : Fragment() {

    var spinnerDrawable: SpinnerDrawable? = null
    lateinit var backgroundView: View
    lateinit var inputView: View
    lateinit var dsnLabel: TextView
    lateinit var codeEdit: EditText
    lateinit var clearButton: Button
    lateinit var okButton: Button
    /**
     * Icon resource read in onCreateView and reused for the spinner and the dialog icons, so the
     * dialog methods rely on onCreateView having run first.
     */
    var appIconRes: Int = 0
    /**
     * Starts as an empty object; while it holds no opState, handleNotification finds no notice and
     * handleOperationState reads -1, which leads to the unsupported-device dialog.
     */
    var response: JSONObject = JSONObject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Marks shared content as not ready each time the view is built, so other readers of the
        // store wait until the flag is set again.
        ContentStore.getInstance().dataReady = false
        val inflate = inflater.inflate(R.layout.splash_fragment, container, false)
        backgroundView = inflate.findViewById(R.id.splashBgView)
        inflate.findViewById<TextView>(R.id.splashMsgLbl).setText(R.string.msg_check_auth)
        appIconRes = AppInfo.iconResId()
        backgroundView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        // Stroke width is half the drawable size clamped to 1..50 and then doubled, so it is
        // always even and between 2 and 100: size 40 gives 40, size 200 gives 100, size 0 gives 2.
        // The outer radius is twice the inner radius clamped to 8..800: inner 10 gives 20, inner 2
        // gives 8. Each value is written back, with geometry recomputed and a redraw requested,
        // only when it differs from the current one.
        spinnerDrawable = SpinnerDrawable(context, appIconRes).also { drawable ->
            val strokeWidth = Math.max(1, Math.min(50, drawable.size / 2)) * 2
            if (drawable.strokeWidth != strokeWidth) {
                drawable.strokeWidth = strokeWidth
                drawable.updateGeometry(drawable.innerRadius, drawable.outerRadius, strokeWidth)
                drawable.invalidateSelf()
            }
            val outerRadius = Math.max(8, Math.min(drawable.innerRadius * 2, 800))
            if (outerRadius != drawable.outerRadius) {
                drawable.outerRadius = outerRadius
                drawable.updateGeometry(drawable.innerRadius, outerRadius, drawable.strokeWidth)
                drawable.invalidateSelf()
            }
        }
        inflate.findViewById<ImageView>(R.id.playerLoadingImg).also { imageView ->
            imageView.setImageDrawable(spinnerDrawable)
            spinnerDrawable!!.spinning = true
            // Endless spinner animation, created once and reused
            if (spinnerDrawable!!.animator == null) {
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.interpolator = DecelerateInterpolator()
                animator.repeatMode = ValueAnimator.RESTART
                animator.repeatCount = ValueAnimator.INFINITE
                animator.duration = 5000L
                spinnerDrawable!!.animator = animator
            }
            // The drawable is registered as the animator's update listener, so each animation
            // frame reaches the drawable itself.
            spinnerDrawable!!.animator!!.addUpdateListener(spinnerDrawable)
            spinnerDrawable!!.animator!!.start()
        }
        inputView = inflate.findViewById(R.id.inputView)
        val activatedLbl = inflate.findViewById<TextView>(R.id.activatedLbl)
        val expiryLbl = inflate.findViewById<TextView>(R.id.expiryLbl)
        dsnLabel = inflate.findViewById<TextView>(R.id.dsnLbl)
        codeEdit = inflate.findViewById<EditText>(R.id.codeEdit)
        clearButton = inflate.findViewById<Button>(R.id.clearBtn)
        okButton = inflate.findViewById<Button>(R.id.okBtn)
        // Shows the pairing id; any exception from reading it leaves the label as inflated.
        try {
            dsnLabel.setText(PairInfo.pairId())
        } catch (e: Exception) {
        }
        // The code panel stays hidden until handleOperationState sees opState 3.
        inputView.setVisibility(View.GONE)
        clearButton.setOnClickListener { codeEdit.setText("") }
        // Trims the typed code and lets the content store judge it; a code it accepts is passed to
        // prepayCode in a new main-thread coroutine, and a rejected code only shows a short toast.
        okButton.setOnClickListener {
            val code = codeEdit.getText().toString().trim()
            if (ContentStore.getInstance().handleInputCode(code)) {
                CoroutineScope(Dispatchers.Main).launch { prepayCode(this, code) }
            } else {
                Toast.makeText(
                    requireActivity(),
                    R.string.err_msg_invalid_code,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The authorization check starts on the main dispatcher as soon as the view exists, and
        // receives the launching scope.
        CoroutineScope(Dispatchers.Main).launch {
            splashInit(this)
        }
        return inflate
    }

    override fun onDestroyView() {
        // The endless spinner stops with its view; the next onCreateView starts a new one.
        spinnerDrawable?.animator?.cancel()
        super.onDestroyView()
    }

    /**
     * Reads the notice leniently: a missing, null or malformed notification, or a missing
     * mustShow, counts as no notice and falls straight through to handleOperationState. When a
     * notice is shown, the method returns early and handleOperationState runs only from
     * NotificationListener after OK is pressed.
     */
    fun handleNotification() {
        val notification: JSONObject? = try {
            if (!response.isNull("notification")) {
                response.getJSONObject("notification")
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
        if (notification != null) {
            var mustShow = false
            try {
                mustShow = notification.getBoolean("mustShow")
            } catch (e: Exception) {
            }
            if (mustShow) {
                val appName = requireContext().getResources().getString(AppInfo.appNameResId())
                val message = try {
                    // The message text sits under the key "JsonUtils"; a missing or null value
                    // gives an empty message.
                    if (!notification.isNull("JsonUtils")) {
                        notification.getString("JsonUtils")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                val icon = requireContext().getResources().getDrawable(appIconRes)
                val messageDialogFragment = MessageDialogFragment(
                    requireActivity(),
                    appName,
                    message,
                    icon
                )
                messageDialogFragment.setPositiveButton(
                    R.string.ok
                    , NotificationListener()
                )
                // Posts the show 100 ms later on this thread's looper instead of showing it at
                // once.
                Handler().postDelayed({ messageDialogFragment.show(childFragmentManager, null) }, 100L)
                return
            }
        }
        handleOperationState()
    }

    /**
     * opState 0 loads data; 3 shows the code panel and focuses the field; any other value,
     * including the -1 used when the key is missing or unreadable, shows the unsupported-device
     * dialog.
     */
    fun handleOperationState() {
        var opState = -1
        try {
            opState = response.getInt("opState")
        } catch (e: Exception) {
        }
        if (opState == 0) {
            loadData()
        } else if (opState != 3) {
            val messageDialogFragment = MessageDialogFragment(
                requireActivity(),
                AppInfo.appNameResId(),
                R.string.err_msg_unsupport_dev,
                appIconRes
            )
            messageDialogFragment.setPositiveButton(
                R.string.ok
                , UnsupportedDeviceListener()
            )
            // Pending transactions are run so that the dialog's Dialog exists before a dismiss
            // listener is attached. The OK listener and any other dismissal both end the task, and
            // nothing is shown while mainActivity is null.
            SboxApplication.mainActivity?.let {
                messageDialogFragment.showDialog(it.supportFragmentManager)
                it.supportFragmentManager.executePendingTransactions()
                messageDialogFragment.dialog?.setOnDismissListener {
                    SboxApplication.mainActivity?.finishAffinity()
                }
            }
        } else {
            inputView.setVisibility(View.VISIBLE)
            codeEdit.requestFocus()
        }
    }

    /**
     * The IO block yields false only when the omni.getAppData output is not valid JSON. Otherwise
     * its value is what ServerConfig.refresh(true) returns, so that call also decides whether the
     * load-failure dialog appears. All other parse errors inside are swallowed and leave earlier
     * store values in place.
     */
    fun loadData() {
        CoroutineScope(Dispatchers.Main).launch {
            val job = async(Dispatchers.IO) {
                val contentStore = ContentStore.getInstance()
                // The request sends empty fip and pip together with the store's host.
                val request: JSONObject = JsonUtils.create("function", "oass.getCotPC", "app", "netgo")
                request.put("fip", "")
                request.put("pip", "")
                request.put("host", contentStore.host)
                AppServices.getInstance()
                val cotPcResponse = androidx.appcompat.widget.k_2.m(
                    SboxNative.getInstance().sboxJniCall(request.toString()),
                    null,
                    null
                )
                // cot_pc is stored only when it is present and non-empty; a parse failure or an
                // empty value keeps whatever the store held before.
                try {
                    val cotPcJson = JSONObject(cotPcResponse)
                    val cotPc = cotPcJson.getString("cot_pc")
                    if (cotPc.isNotEmpty()) {
                        contentStore.cotPc = cotPc
                    }
                } catch (e: Exception) {
                }
                // The same singleton as contentStore, read again under another name.
                val appDataStore = ContentStore.getInstance()
                val appDataRequest = JsonUtils.create("function", "omni.getAppData")
                val appData = SboxNative.getInstance().sboxJniCall(appDataRequest.toString())
                try {
                    appDataStore.info = JSONObject(appData)
                } catch (e: Exception) {
                    return@async false
                }
                // Essential group names are lowercased with the default locale and used as a set
                // in essentialMap. Entries are only added here, never cleared, and a missing
                // essentialChGroups resets essentialGroups to an empty object.
                try {
                    val essentialGroups: JSONObject = appDataStore.info.getJSONObject("essentialChGroups")
                    appDataStore.essentialGroups = essentialGroups
                    val iterator = essentialGroups.keys()
                    while (iterator.hasNext()) {
                        appDataStore.essentialMap.put(iterator.next().lowercase(Locale.getDefault()), true)
                    }
                } catch (e: Exception) {
                    appDataStore.essentialGroups = JSONObject()
                }
                // Each main entry is handled on its own, so one missing xtKey, type or xtreamInfos
                // match skips only that entry. Types other than xtreamVod and xtreamSeries are
                // ignored, and a repeated key replaces the earlier provider.
                try {
                    val mainGroups = appDataStore.info.getJSONArray("main")
                    for (index in 0 until mainGroups.length()) {
                        try {
                            val group: JSONObject = mainGroups.getJSONObject(index)
                            val key = group.getString("xtKey")
                            val type = group.getString(
                                "type"
                            )
                            if (type.equals("xtreamVod", ignoreCase = true)) {
                                val vodUpdateViewModel = VodUpdateViewModel(
                                    appDataStore.xtreamInfos.getJSONObject(
                                        key
                                    )
                                )
                                appDataStore.providers.put(key, vodUpdateViewModel)
                                vodUpdateViewModel.load()
                            } else if (type.equals(
                                    "xtreamSeries",
                                    ignoreCase = true
                                )
                            ) {
                                val seriesUpdateViewModel =
                                    SeriesUpdateViewModel(appDataStore.xtreamInfos.getJSONObject(key))
                                appDataStore.providers.put(
                                    key,
                                    seriesUpdateViewModel
                                )
                                seriesUpdateViewModel.load()
                            }
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
                // The adult provider is registered under the fixed key "adult" from the
                // adultXtream entry, and is skipped when that entry is absent.
                try {
                    val adultUpdateViewModel =
                        AdultUpdateViewModel(appDataStore.xtreamInfos.getJSONObject("adultXtream"))
                    appDataStore.providers.put(
                        "adult",
                        adultUpdateViewModel
                    )
                    adultUpdateViewModel.load()
                } catch (e: Exception) {
                }
                ServerConfig.getInstance().refresh(true)
            }
            // On failure the user only gets a dialog that ends the task; the run-main step below
            // is skipped by the early return.
            if (!job.await()) {
                val messageDialogFragment = MessageDialogFragment(
                    requireActivity(),
                    AppInfo.appNameResId(),
                    R.string.err_msg_app_data_load_fail,
                    appIconRes
                )
                messageDialogFragment.setPositiveButton(R.string.ok, AppDataFailListener())
                SboxApplication.mainActivity?.let {
                    messageDialogFragment.show(it.supportFragmentManager, null)
                    it.supportFragmentManager.executePendingTransactions()
                    messageDialogFragment.dialog?.setOnDismissListener {
                        SboxApplication.mainActivity?.finishAffinity()
                    }
                }
                return@launch
            } else {
                // Each background job is cancelled before it is replaced, so at most one job per
                // view model is started from here. Sync restarts only when autoUpdate is on.
                val contentStore = ContentStore.getInstance()
                val syncViewModel = contentStore.sync
                val syncJob: Job? = syncViewModel.job
                if (syncJob != null) {
                    syncJob.cancel()
                }
                if (contentStore.autoUpdate) {
                    syncViewModel.job = syncViewModel.viewModelScope.launch(Dispatchers.IO) {
                        syncViewModel.execute()
                    }
                }
                val epgViewModel = EpgStore.getInstance().epg
                val epgJob: Job? = epgViewModel.job
                if (epgJob != null) {
                    epgJob.cancel()
                }
                // The epg and epg2 folders under filesDir are removed before the EPG job restarts,
                // so it begins with no cached files; errors from the first delete are ignored.
                val context = SboxApplication.appContext()
                val epgDir = File(context.filesDir.absolutePath + "/epg")
                try {
                    FileHelper.delete(epgDir)
                } catch (e: Exception) {
                }
                FileHelper.deleteQuietly(
                    File(
                        context.filesDir.absolutePath + "/epg2"
                    )
                )
                epgViewModel.job = epgViewModel.viewModelScope.launch(Dispatchers.IO) {
                    epgViewModel.execute()
                }

                val networkStore = NetworkStore.getInstance()
                val networkViewModel = networkStore.callback
                val networkJob: Job? = networkViewModel.job
                if (networkJob != null) {
                    networkJob.cancel()
                }
                // The network job runs only when the store is enabled and has a non-empty host.
                if (networkStore.enabled && networkStore.host.isNotEmpty()) {
                    networkViewModel.job =
                        networkViewModel.viewModelScope.launch(Dispatchers.IO) {
                            networkStore.execute()
                        }
                }
                // This runs 10 s later in a child coroutine without blocking, so the main screen
                // below opens before it fires. It re-reads the store, and registers a network
                // callback only when the Goblin link is still not connected and the package
                // "service.sbox.goblin" is not installed; getPackageInfo throwing
                // NameNotFoundException marks it as absent.
                launch(Dispatchers.IO) {
                    delay(10000L)
                    val store = NetworkStore.getInstance()
                    if (store.enabled && store.host.isNotEmpty()) {
                        if (!Goblin.connected.get()) {
                            var goblinServiceInstalled = false
                            try {
                                SboxApplication.appContext().packageManager.getPackageInfo("service.sbox.goblin", 0)
                                goblinServiceInstalled = true
                            } catch (e: PackageManager.NameNotFoundException) {
                            }
                            if (!goblinServiceInstalled) {
                                // Media config handed to the network callback; filled only when the secure service is used
                                var mediaConfig: Map<String, Any> = LinkedHashMap()
                                // When Goblin is enabled, binds SecurexService, builds the Goblin
                                // config from the pairing id and the device model and product,
                                // fills the media map and marks Goblin as configured. Otherwise
                                // the callback receives an empty map.
                                if (Goblin.enabled) {
                                    val applicationContext = SboxApplication.appContext().applicationContext
                                    applicationContext.bindService(
                                        Intent(
                                            applicationContext,
                                            SecurexService::class.java
                                        ),
                                        ServiceBinding.connection,
                                        Context.BIND_AUTO_CREATE
                                    )
                                    val pairId = PairInfo.pairId()
                                    val model = Build.MODEL
                                    val product = Build.PRODUCT
                                    Goblin.goblinConfig = GoblinConfig(pairId, model, product, model, host = store.host)
                                    mediaConfig = mutableMapOf(
                                        "nptServerHost" to "npt-server.example",
                                        "nptServerPort" to 61113,
                                        "enableSrt" to false
                                    )
                                    Goblin.configured = true
                                }
                                val connectivityManager =
                                    SboxApplication.appContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val callback = NetworkStateCallback(store, mediaConfig)
                                store.networkCallback = callback
                                // API 24 and above track the default network; older versions
                                // register with a request built from default settings.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    connectivityManager.registerDefaultNetworkCallback(callback)
                                } else {
                                    val build = NetworkRequest.Builder().build()
                                    connectivityManager.registerNetworkCallback(
                                        build,
                                        store.networkCallback
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // A missing or unreadable isRunMain flag counts as false. The first run stores true
            // and saves it before the dialog is shown, so later runs open the main screen
            // directly; closing the dialog by OK or by dismissal also opens it.
            var isRunMain = false
            try {
                isRunMain = ContentStore.getInstance().state().getBoolean("isRunMain")
            } catch (e: Exception) {
                isRunMain = false
            }
            if (isRunMain) {
                SboxApplication.mainActivity!!.openMain()
            } else {
                val runMainDialog = RunMainDialog(RunMainOnClickListener())
                SboxApplication.mainActivity?.let {
                    ContentStore.getInstance().state().put("isRunMain", true)
                    ContentStore.getInstance().save()
                    runMainDialog.show(
                        it.supportFragmentManager,
                        null
                    )
                    it.supportFragmentManager.executePendingTransactions()
                    if (runMainDialog.dialog != null) {
                        runMainDialog.dialog!!.setOnDismissListener {
                            SboxApplication.mainActivity?.openMain()
                        }
                    }
                }
            }
        }
    }

    /**
     * A successful activation reuses the full data-loading path.
     */
    fun onActivationSucceeded() {
        loadData()
    }

    /**
     * Declared inner because it calls back into this fragment to continue from the notice to the
     * opState branch.
     */
    internal inner class NotificationListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            handleOperationState()
        }
    }

    /**
     * Ends every activity in the task when the user confirms that the device is unsupported.
     */
    private class UnsupportedDeviceListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            SboxApplication.mainActivity?.finishAffinity()
        }
    }

    /**
     * Ends the task when the app data failed to load.
     */
    private class AppDataFailListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            SboxApplication.mainActivity?.finishAffinity()
        }
    }

    /**
     * Opens the main screen from the first-run dialog; it expects mainActivity to be set when
     * clicked.
     */
    private class RunMainOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            SboxApplication.mainActivity!!.openMain()
        }
    }

}
