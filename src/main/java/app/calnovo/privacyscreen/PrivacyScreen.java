/*
 * Adds or clears FLAG_SECURE on an activity's window, which keeps its contents out of screenshots
 * and non-secure displays, and records the requested state in a field. Each window change goes
 * through runOnMainThread, which runs it at once on the main thread or posts it to the activity's
 * UI thread otherwise.
 */
package app.calnovo.privacyscreen;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public class PrivacyScreen {

    private final Activity activity;
    /**
     * Set before the window change runs, so isEnabled reports the request even while a posted
     * change is still pending.
     */
    private boolean enabled;

    public PrivacyScreen(final Activity activity) {
        this.activity = activity;
    }

    public void enable() {
        enabled = true;
        runOnMainThread(
            () -> {
                final Window window = activity.getWindow();
                if (window != null) {
                    window.addFlags(LayoutParams.FLAG_SECURE);
                }
            }
        );
    }

    public void disable() {
        enabled = false;
        runOnMainThread(
            () -> {
                final Window window = activity.getWindow();
                if (window != null) {
                    window.clearFlags(LayoutParams.FLAG_SECURE);
                }
            }
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }
}
