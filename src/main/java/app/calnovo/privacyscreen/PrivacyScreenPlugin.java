/*
 * Exposes the privacy screen to JavaScript as a Capacitor plugin: load creates it for the host
 * activity and enables it at once, so protection starts on. enable, disable and isEnabled each
 * resolve with an object carrying the recorded enabled flag.
 */
package app.calnovo.privacyscreen;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {

    private PrivacyScreen implementation;

    @Override
    public void load() {
        implementation = new PrivacyScreen(getActivity());
        implementation.enable();
    }

    @PluginMethod
    public void enable(PluginCall call) {
        implementation.enable();
        call.resolve(status());
    }

    @PluginMethod
    public void disable(PluginCall call) {
        implementation.disable();
        call.resolve(status());
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void getPluginVersion(PluginCall call) {
        JSObject ret = new JSObject();
        // Resolves with the fixed text android, not a version number.
        ret.put("version", "android");
        call.resolve(ret);
    }

    private JSObject status() {
        JSObject ret = new JSObject();
        // Reports false while load has not yet created the implementation.
        ret.put("enabled", implementation != null && implementation.isEnabled());
        return ret;
    }
}
