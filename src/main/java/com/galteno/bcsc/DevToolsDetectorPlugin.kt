/*
 * Reports to the web layer whether developer options or USB debugging is switched on, reading both
 * global settings and resolving one combined flag.
 */
package com.galteno.bcsc

import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "DevToolsDetector")
class DevToolsDetectorPlugin : Plugin() {
  @PluginMethod
  fun isDevToolsEnabled(call: PluginCall) {
    val devEnabled = Settings.Global.getInt(
      context.contentResolver,
      Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
      0,
    ) != 0

    val adbEnabled = Settings.Global.getInt(
      context.contentResolver,
      Settings.Global.ADB_ENABLED,
      0,
    ) != 0

    val result = JSObject()
    // Either setting alone counts; an absent setting reads as 0 through the default, so it counts
    // as off.
    result.put("enabled", devEnabled || adbEnabled)
    call.resolve(result)
  }
}
