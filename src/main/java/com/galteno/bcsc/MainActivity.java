/*
 * Capacitor host activity that registers the app's plugins.
 */
package com.galteno.bcsc;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      registerPlugin(MrzOfflineOcrPlugin.class);

      registerPlugin(VpnDetectorPlugin.class);
      registerPlugin(DevToolsDetectorPlugin.class);

      // Runs after registration so that the bridge it sets up includes these plugins.
      super.onCreate(savedInstanceState);
   }
}
