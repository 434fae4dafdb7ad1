package app.sbox.leanback.catchontv

import android.app.Application
import android.content.Context

/**
 * The application. App-wide stores live in [singletons], so they last as long as the process.
 */
class SboxApplication : Application() {
    val singletons = HashMap<Class<*>, Any>()

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        var mainActivity: MainActivity? = null
        lateinit var application: SboxApplication

        @JvmStatic
        fun appContext(): Context = application.applicationContext

        /** The one instance of T in this process, made by [create] on first use. */
        inline fun <reified T : Any> single(create: () -> T): T =
            synchronized(application.singletons) {
                application.singletons.getOrPut(T::class.java) { create() } as T
            }
    }
}
