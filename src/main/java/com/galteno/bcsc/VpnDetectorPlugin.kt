/*
 * Tells the web layer whether the device's current active network is carried over a VPN, resolving
 * a single active flag.
 */
package com.galteno.bcsc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VpnDetector")
class VpnDetectorPlugin : Plugin() {
  @PluginMethod
  fun isVpnActive(call: PluginCall) {
    // If the connectivity service can't be obtained, the call resolves with active false rather
    // than rejecting.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: run {
        val result = JSObject()
        result.put("active", false)
        call.resolve(result)
        return
      }

    val activeNetwork = cm.activeNetwork
    val caps = cm.getNetworkCapabilities(activeNetwork)
    // No active network or no capabilities leaves caps null, which also gives false.
    val vpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    val result = JSObject()
    result.put("active", vpnActive)
    call.resolve(result)
  }
}
