/*
 * Reports internet reachability in two ways: a Flow that emits true or false as the default
 * network changes, and a one-shot HTTP check. getNetworkFlow registers a callback for each
 * collector and emits the current state from NetworkStatus. It then emits a fresh HTTP probe
 * result each time a network becomes available, and false when one is lost. The callback is
 * unregistered when collection ends.
 */
package app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.MutableLiveData
import app.billing.NetworkStatus
import app.reload.logError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

object NetworkUtils {
    val networkLiveData = MutableLiveData<Boolean>()

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getNetworkFlow(context: Context): Flow<Boolean> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = DefaultNetworkCallback(this)

        // Registering before reading the initial state means a change that happens in between
        // still produces an emission.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        val initialState = NetworkStatus.isConnected(context)

        // Send initial state
        trySend(initialState)

        awaitClose {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * Blocks the calling thread through connect and response, so it must not run on the main
     * thread. The callback gets true only for an HTTP 200 response, and false for any other code
     * or thrown exception.
     */
    fun checkInternetConnection(callBack: (Boolean) -> Unit) {
        try {
            val url = URL("https://www.google.com/")
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", "Android")
            connection.setRequestProperty("Connection", "close")
            connection.connectTimeout = 1500
            connection.connect()

            // Check response code
            val result = connection.responseCode == HttpURLConnection.HTTP_OK
            callBack.invoke(result)
            connection.disconnect()
            return
        } catch (e: IOException) {
            logError("Error checking internet connection," + e.message)
        } catch (e: Exception) {
            logError("Error another exception ," + e.message)
        }
        callBack.invoke(false)
    }

    private class DefaultNetworkCallback(private val producer: ProducerScope<Boolean>) :
        ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The probe runs synchronously inside this callback, blocking its thread until the
            // request completes or fails.
            checkInternetConnection { hasInternet ->
                producer.trySend(hasInternet)
            }
        }

        override fun onLost(network: Network) {
            producer.trySend(false)
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A missing active network yields false, and a network that is still connecting counts as
        // connected.
        return activeNetwork?.isConnectedOrConnecting == true
    }
}
