package app.welvabex

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

/** The map's network state: whether the system is online, and the latest failure the map reported. */
object MapNetwork {
    private val online = MutableStateFlow(true)
    private val failure = MutableStateFlow<String?>(null)
    private var initialized: Context? = null
    val connected: StateFlow<Boolean> = online.asStateFlow()
    /** The latest style or tile load failure; null again after a load succeeds. */
    val error: StateFlow<String?> = failure.asStateFlow()

    /** Runs before a map view is created; a second call for the same application does nothing. */
    fun initialize(context: Context) {
        val app = context.applicationContext
        if (initialized === app) return
        initialized = app
        failure.value = null
        MapLibre.getInstance(app)
        HttpRequestUtil.setRequestListener(object : HttpRequestUtil.RequestListener {
            override fun onSuccess(url: String) { failure.value = null }
            override fun onFailure(url: String, message: String) { failure.value = "底图加载失败：$message" }
        })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Starts from the current state; the callback follows the default network from here on.
        online.value = connectivity.activeNetwork != null
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { online.value = true }
            override fun onLost(network: Network) { online.value = false }
        })
    }
}
