/*
 * Lets JavaScript join and leave a Wi-Fi network by SSID, route the app's traffic over Wi-Fi, and
 * read a local IP address. On API 29 and up, connecting adds a network suggestion and requests a
 * network through a WifiNetworkSpecifier. The single shared networkCallback then binds the process
 * to that network when it comes up and unbinds it when it is lost. Older versions write a
 * WifiConfiguration and enable it directly. The userCancelled flag links the calls: connectToWifi
 * clears it, the callback's onUnavailable sets it, and didUserCancelWifiSuggestion reads it, so it
 * is only meaningful after a connect attempt.
 */
package com.mirivo

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import androidx.annotation.RequiresApi
import com.common.TLogger
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

class WifiModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        private const val TAG: String = "WifiModule"
        /**
         * Matched as exact strings against the address text, so only these eight spellings are
         * skipped.
         */
        private val DSLITE_LIST = setOf(
            "192.0.0.0",
            "192.0.0.1",
            "192.0.0.2",
            "192.0.0.3",
            "192.0.0.4",
            "192.0.0.5",
            "192.0.0.6",
            "192.0.0.7"
        )
    }

    /**
     * Written from the network callback and read by didUserCancelWifiSuggestion; it stays false
     * until a request made by connectToWifi reports it cannot be satisfied.
     */
    private var userCancelled: Boolean = false
    private val logger: TLogger

    init {
        this.logger = TLogger(TAG, context)
    }

    override fun getName(): String {
        return TAG
    }

    /**
     * The promise resolves true when the connect attempt was started, not when the link is up. On
     * API 29 and up the binding happens later in networkCallback.onAvailable. Below that, true
     * means a saved configuration with the matching quoted SSID was found and enabled.
     */
    @SuppressLint("MissingPermission", "NewApi", "WifiManagerPotentialLeak")
    @ReactMethod
    fun connectToWifi(ssid: String, password: String, securityType: String, promise: Promise) {
        var status: Int
        var isConnected: Boolean
        userCancelled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // remove network suggestions we may have already added
            var removeNetworkSuggestionResult = wifiManager.removeNetworkSuggestions(
                listOf(
                    WifiNetworkSuggestion.Builder().setSsid(ssid).build()
                )
            )
            // The removal status is only logged; a failed removal does not stop the connect flow.
            logger.log(
                "connectToWifi: remove WiFi suggestion result",
                removeNetworkSuggestionResult.toString()
            )

            val suggestionBuilder = WifiNetworkSuggestion.Builder().setSsid(ssid)

            // Use the specifier to watch the connectivity
            // status via NetworkCallback.
            val specifierBuilder =
                WifiNetworkSpecifier.Builder().setSsid(ssid)
            // An empty password sets no passphrase, so an open network is described. Any
            // securityType containing "WPA3" in any case, e.g. "wpa3-sae", uses WPA3. Every other
            // value, including an empty string, falls back to WPA2.
            if (password.isNotEmpty()) {
                if (securityType.contains("WPA3", ignoreCase = true)) {
                    suggestionBuilder.setWpa3Passphrase(password)
                    specifierBuilder.setWpa3Passphrase(password)
                } else {
                    suggestionBuilder.setWpa2Passphrase(password)
                    specifierBuilder.setWpa2Passphrase(password)
                }
            }
            val suggestion = suggestionBuilder.build()
            val networkSpecifier = specifierBuilder.build()

            isConnected = false
            status = wifiManager.addNetworkSuggestions(listOf(suggestion))
            logger.log("connectToWifi: add WiFi suggestion status:", status.toString())

            // If the system refuses the suggestion, the method resolves false and requests no
            // network, so the callback never runs.
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                // suggestion could not be added
                promise.resolve(isConnected)
                return
            } else {
                val request =
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(networkSpecifier)
                        .build()
                // Set before the request is even issued; the promise reports that the request was
                // made.
                isConnected = true
                logger.log("connectToWifi: connected successfully to " + ssid)
                // The same callback object is reused across calls and cannot be registered twice,
                // so it is removed first. On a first call it was never registered, and the
                // IllegalArgumentException that follows is only logged.
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                } catch (e: IllegalArgumentException) {
                    logger.log("connectToWifi: callback was not registered")
                }
                connectivityManager.requestNetwork(request, networkCallback)
            }
        } else {
            // WifiConfiguration expects the SSID and an ASCII passphrase wrapped in double quotes,
            // e.g. MyNet becomes "\"MyNet\"". The large priority ranks this entry above other
            // saved networks.
            val conf = WifiConfiguration()
            conf.SSID = String.format("\"%s\"", ssid)
            conf.preSharedKey = String.format("\"%s\"", password)
            conf.priority = 999999

            // addNetwork returns -1 when it fails; the flow goes on anyway and relies on finding
            // an existing entry with the same SSID below.
            status = wifiManager.addNetwork(conf)
            if (status == -1) {
                logger.log("WiFi Config has already been added before")
            }

            isConnected = false
            // Only the first saved entry whose SSID equals the quoted name is used. enableNetwork
            // with true lets the system try that network in preference to others, and reconnect
            // starts the attempt.
            val list = wifiManager.configuredNetworks
            for (i in list) {
                if (i.SSID != null && i.SSID == "\"" + ssid + "\"") {
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(i.networkId, true)
                    wifiManager.reconnect()
                    isConnected = true
                    break
                }
            }
            logger.log("connectToWifi:pre-Android10 flow: connected?: " + isConnected + " to " + ssid)
        }
        promise.resolve(isConnected)
    }

    @SuppressLint("MissingPermission", "NewApi", "WifiManagerPotentialLeak")
    @ReactMethod
    fun bindDataToWifi(promise: Promise) {
        promise.resolve(bindProcessToWifi())
    }

    /**
     * Returns true on every path, including when no networks exist or none is Wi-Fi. On API 29 and
     * up it does nothing, because networkCallback does the binding. Below that, it binds the
     * process to the first network in allNetworks that is Wi-Fi.
     */
    private fun bindProcessToWifi(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }

        val allNetworks = connectivityManager.allNetworks
        if (allNetworks.isEmpty()) {
            logger.log("bindProcessToWifi", "No networks found")
        }

        for (network in allNetworks) {
            var capabilities: NetworkCapabilities? = null
            var info: NetworkInfo? = null

            // Only one of capabilities or info is filled in: the capabilities check covers API 28
            // and up, and the legacy network type covers older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9
                capabilities = (connectivityManager.getNetworkCapabilities(network))
            } else {
                // below Android 9
                info = connectivityManager.getNetworkInfo(network)
            }

            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ) {
                logger.log("bindProcessToWifi", "Binding process to WiFi transport")
                connectivityManager.bindProcessToNetwork(network)
                return true
            } else if (info != null && info.type == ConnectivityManager.TYPE_WIFI) {
                logger.log("bindProcessToWifi", "Binding process to WiFi type: $info")
                connectivityManager.bindProcessToNetwork(network)
                return true
            }
        }
        return true
    }

    /**
     * Isolate user going back to our app from the WiFi suggestion menu
     */
    @SuppressLint("NewApi", "WifiManagerPotentialLeak")
    @ReactMethod
    fun didUserCancelWifiSuggestion(promise: Promise) {
        // Reads the flag as it stands now; it is reset by each connectToWifi call.
        promise.resolve(userCancelled)
    }

    /**
     * On API 29 and up it removes the suggestion, unbinds the process and unregisters the shared
     * callback. Below that it removes every saved entry with the quoted SSID and then disconnects.
     * Any exception is logged, and the promise still resolves with whatever was assigned before
     * the throw. For example, if unregistering throws after bindProcessToNetwork(null) returned
     * true, the result is true.
     */
    @SuppressLint("NewApi", "WifiManagerPotentialLeak")
    @ReactMethod
    fun disconnectFromWifi(ssid: String, promise: Promise) {
        var disconnected = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val networkSuggestion =
                    WifiNetworkSuggestion.Builder().setSsid(ssid).build()
                val removeNetworkSuggestionStatus = wifiManager.removeNetworkSuggestions(
                    listOf(networkSuggestion)
                )
                logger.log(
                    "disconnectFromDeviceWifi: remove network suggestion result",
                    removeNetworkSuggestionStatus.toString()
                )

                disconnected = connectivityManager.bindProcessToNetwork(null)
                // Throws IllegalArgumentException if the callback is not registered, e.g. after
                // onLost already unregistered it or when connectToWifi never requested a network;
                // the catch below absorbs it.
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } else {
                val list = wifiManager.configuredNetworks
                for (i in list) {
                    if (i.SSID != null && i.SSID == "\"" + ssid + "\"") {
                        wifiManager.removeNetwork(i.networkId)
                    }
                }

                // On older versions the result reflects only whether the disconnect call
                // succeeded, not whether the saved entries were removed.
                disconnected = wifiManager.disconnect()
                // unbind process from network
                connectivityManager.bindProcessToNetwork(null)
            }
        } catch (e: Exception) {
            logger.log("disconnectFromWifi threw exception:", e.localizedMessage)
        }


        logger.log("disconnectFromWifi: disconnected?: " + disconnected + ", ssid: " + ssid)
        promise.resolve(disconnected)
    }

    @SuppressLint("NewApi", "WifiManagerPotentialLeak")
    @ReactMethod
    fun getIPAddress(promise: Promise) {
        try {
            val addresses =
                this.getInetAddresses()
            var ipv4: String? = null
            var ipv6: String? = null
            var wlan: String? = null

            for (curAddress in addresses) {
                if (curAddress.isLoopbackAddress) {
                    continue  // skip localhost
                }

                val ip = curAddress.hostAddress.toString()
                if (inDSLITERange(ip)) {
                    continue  // skip ds-lite addresses (192.0.0.0/29)
                }
                // Only scoped IPv6 text such as fe80::1%wlan0 can contain an interface name, so
                // this marks a link-local address on a wlan interface.
                if (ip.contains("wlan")) {
                    wlan = ip
                }

                if (curAddress is Inet4Address) {
                    ipv4 = ip
                } else {
                    ipv6 = ip
                }
            }

            if (ipv4 == null) {
                if (wlan == null) {
                    ipv4 = ipv6
                } else {
                    ipv4 = wlan
                }
            }

            promise.resolve(ipv4)
        } catch (e: Exception) {
            logger.log("getIPAddress threw exception:", e.localizedMessage)
            promise.resolve(null)
        }
    }

    /** The addresses of the device's network interfaces (a setting, so that tests can give their own). */
    internal var getInetAddresses: () -> List<InetAddress> = {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        val addresses: MutableList<InetAddress> = mutableListOf()

        Collections.list<NetworkInterface>(interfaces).forEach { intf ->
            val intfAddresses = intf.interfaceAddresses
            // Addresses from every interface are collected in enumeration order, without checking
            // whether an interface is up.
            addresses.addAll(intfAddresses.map { it.address })
        }

        addresses
    }

    /**
     * Plain text comparison, so an address outside the list's exact spellings is not treated as
     * DS-Lite.
     */
    private fun inDSLITERange(ip: String): Boolean {
        return DSLITE_LIST.contains(ip)
    }

    private val wifiManager: WifiManager =
        this.reactApplicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val connectivityManager: ConnectivityManager =
        this.reactApplicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * One instance serves every connect and disconnect, which is why connectToWifi unregisters it
     * before each new request.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Routes all of the process's sockets over the network granted by the specifier
                // request; the result is only logged.
                val result = connectivityManager.bindProcessToNetwork(network)
                logger.log("onAvailable called", result.toString())
            }

            @RequiresApi(api = Build.VERSION_CODES.Q)
            override fun onLost(network: Network) {
                super.onLost(network)
                val result = connectivityManager.bindProcessToNetwork(null)
                // The callback unregisters itself once the network is lost, so a later
                // disconnectFromWifi or connectToWifi finds it already unregistered.
                connectivityManager.unregisterNetworkCallback(this)
                logger.log("Network onLost: ", result.toString())
            }

            @RequiresApi(api = Build.VERSION_CODES.Q)
            override fun onUnavailable() {
                super.onUnavailable()
                logger.log("Network onUnavailable")
                // Reached when the specifier request cannot be satisfied, which includes the user
                // leaving the system connection dialog without choosing the network.
                userCancelled = true
            }

            @RequiresApi(api = Build.VERSION_CODES.Q)
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.log(
                    "onCapabilitiesChanged called ",
                    mapOf(
                        "network" to network.toString(),
                        "networkCapabilities" to networkCapabilities.toString()
                    )
                        .toString()
                )
            }
        }
}
