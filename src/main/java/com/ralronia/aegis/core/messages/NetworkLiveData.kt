/*
 * Publishes whether the device has a usable network as a LiveData Boolean, and only while it has
 * active observers. On activation it posts a snapshot from updateState, then registers a default
 * network callback that posts true on availability and false on loss. On deactivation it
 * unregisters that callback. Values go through postValue, so the callback may deliver them from
 * any thread.
 */
package com.ralronia.aegis.core.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

/**
 * The [LiveData] implementation that provides information about network connectivity
 * This will listen to connectivity updates and provides lifecycle callbacks
 */
internal class NetworkLiveData(reference: WeakReference<Context>) : LiveData<Boolean>() {

    /**
     * A context that has already been collected yields null, and the non-null cast then throws at
     * construction.
     */
    private val connectivityManager =
        reference.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A new callback is created on each activation; onInactive assumes onActive has already set
     * it.
     */
    private lateinit var connectivityManagerCallback: ConnectivityCallback

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }

    override fun onActive() {
        super.onActive()
        updateState()
        connectivityManagerCallback = ConnectivityCallback(this)
        connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback)
    }

    internal class ConnectivityCallback(private val owner: NetworkLiveData): ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            owner.postValue(true)
        }

        override fun onLost(network: Network) {
            owner.postValue(false)
        }
    }

    /**
     * Updates LiveData on receiving broadcast
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateState()
        }
    }

    /**
     * Posts the legacy connected flag first. If there is an active network with capabilities, it
     * then posts whether that network uses cellular or Wi-Fi. An active network without
     * capabilities posts false.
     */
    fun updateState() {
        val info = connectivityManager.activeNetworkInfo
        postValue(info != null && info.isConnected)
        val active = connectivityManager.activeNetwork
        if (active != null) {
            val ncs = connectivityManager.getNetworkCapabilities(active)
            if (ncs != null) {
                postValue(ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return
            }
            postValue(false)
        }
    }
}
