package scheduling

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

/**
 * Whether the device has a network connection, updated while observed.
 */
class ConnectivityLiveData(private val context: Context) {
    fun observe(): LiveData<Boolean> = object : LiveData<Boolean>() {
        private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        private val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = postValue(true)

            override fun onLost(network: Network) = postValue(manager.activeNetworkInfo?.isConnected == true)
        }

        override fun onActive() {
            value = manager.activeNetworkInfo?.isConnected == true
            manager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        }

        override fun onInactive() = manager.unregisterNetworkCallback(callback)
    }
}
