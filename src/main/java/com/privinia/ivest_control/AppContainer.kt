package com.privinia.ivest_control

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import coil3.ImageLoader
import com.privinia.ivest_control.data.api.HttpClients
import com.privinia.ivest_control.data.api.NetworkState
import com.privinia.ivest_control.data.repo.Logos
import com.privinia.ivest_control.data.repo.ServerSession
import com.privinia.ivest_control.data.session.KeystoreRefreshTokenStore
import com.privinia.ivest_control.data.settings.DataStoreSettings
import com.privinia.ivest_control.data.settings.ServerEnv
import com.privinia.ivest_control.ui.main.LaunchRequests
import okhttp3.OkHttpClient

/**
 * Dependency container: builds the settings, the token store, the shared HTTP
 * client, the server session and the logo loader.
 */
class AppContainer(context: Context) {
    private val allowCleartext: Boolean = false
    private val log: ((String) -> Unit)? = null

    /**
     * Runs before the properties below, so it may only use the parameter and the flags declared
     * above it.
     */
    init {
        val cm: ConnectivityManager? =
            context.getSystemService(ConnectivityManager::class.java)
        // Online state read from the active network; an unreadable signal counts
        // as online.
        NetworkState.isOnline = {
            try {
                val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
                // No manager, no active network or no capabilities all count as offline.
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } catch (e: Throwable) {
                true
            }
        }
    }

    val settings: DataStoreSettings = DataStoreSettings(context)
    private val tokens: KeystoreRefreshTokenStore = KeystoreRefreshTokenStore(context)

    /** The single SHARED HTTP client: used by the `ServerSession` and by
     *  `logoLoader`. */
    private val http: OkHttpClient = HttpClients.create(log = null, allowCleartext = allowCleartext)

    /**
     * Must come after tokens and http, which are initialised in declaration order and would still
     * be null here otherwise.
     */
    val session: ServerSession = ServerSession(
        ServerEnv.PROD.defaultUrl,
        tokens,
        http,
        deviceName(),
        allowCleartext,
        null,
    )

    val launch: LaunchRequests = LaunchRequests()

    val logoLoader: ImageLoader by lazy {
        // The source is set before the loader is built, once, on first access.
        Logos.source = session
        Logos.imageLoader(appContext, http)
    }

    /**
     * Declared after logoLoader, which only works because the lazy body runs after construction
     * finishes.
     */
    private val appContext: Context = context.applicationContext

    val allowsCleartext: Boolean get() = allowCleartext

    /** "Server choice" is always HIDDEN: the server URL is the PROD one. */
    val allowsServerChoice: Boolean get() = false

    private fun deviceName(): String {
        val model = Build.MODEL ?: ""
        val safeModel = model.filter { !it.isISOControl() }.trim()
        // Control characters are dropped, so "Pixel\n7" becomes "Android Pixel7". An empty model
        // gives "Android", and the result is capped at 100 characters.
        return "Android $safeModel".trim().take(100)
    }
}
