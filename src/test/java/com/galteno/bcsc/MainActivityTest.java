/*
 * Drives MainActivity under Robolectric and exercises its four plug-ins through the same bridge
 * message path that the web page uses. start() builds a fresh activity before each test. call()
 * posts a JSON message to the "androidBridge" interface, then idles the "CapacitorPlugins" looper
 * and the main looper until the WebView's last evaluated script carries the matching callbackId.
 * The tests check the answers against the window's FLAG_SECURE bit, the active network's
 * capabilities, global settings and a drawn MRZ image. Recognition runs a tesseract process on the
 * recognizer's own executor thread, so its answers arrive in real time and call() has to poll.
 */
package com.galteno.bcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import com.getcapacitor.MessageHandler;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognizer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.concurrent.RejectedExecutionException;
import javax.imageio.ImageIO;
import kotlin.Lazy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Robolectric builds MainActivity and calls the plug-ins as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * The recognition test draws these two lines into an image and expects them back joined by a
     * newline, so any new value must still be drawable and readable by tesseract.
     */
    private static final String[] MRZ = {
        "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
        "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
    };

    /** Robolectric's ServiceWorkerController has no instance; Capacitor sets a client on it at start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        /**
         * Startup gets a usable object instead of failing: it returns null web settings and
         * ignores the client, so no service worker traffic is observed.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Incremented before each call, so every message gets its own id. JUnit builds a new test
     * instance per method, so ids restart at 1 in every test.
     */
    private int callbackId;

    @Before
    public void start() {
        // Robolectric has no WebView package; Capacitor checks its version at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // This must come before buildActivity, because the version check happens while the
        // activity starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the plug-ins are
        // registered and the window flags are set before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts the message that the web page posts and returns the answer that reaches the WebView. */
    private JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(
            new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString()
        );
        // The plug-in thread is looked up by name; get() throws NoSuchElementException if no
        // looper with that name exists yet.
        Looper plugins = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("CapacitorPlugins")).findAny().get();
        long deadline = System.currentTimeMillis() + 30_000;
        // Idling the plug-in looper runs the queued plug-in call, and idling the main looper
        // delivers the resulting evaluateJavascript. Recognition finishes on another thread, so
        // the loop sleeps and retries until the 30-second deadline.
        while (true) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            // Only the most recent script is inspected. The id is matched with its closing quote,
            // so id 1 matches "callbackId":"1" but not "callbackId":"11".
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                System.out.println(pluginId + "." + methodName + " -> " + js);
                // The answer is taken to be one call wrapping a JSON object, so the text between
                // the first '(' and the last ')' is parsed as that object.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            assertTrue("no answer to " + methodName, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private JSONObject data(String pluginId, String methodName) throws Exception {
        // Sends empty options and returns only the "data" member; an answer that carries "error"
        // instead makes getJSONObject throw JSONException.
        return call(pluginId, methodName, new JSONObject()).getJSONObject("data");
    }

    private JSONObject recognizeText(String base64) throws Exception {
        return call("MrzOfflineOcr", "recognizeText", new JSONObject().put("base64", base64));
    }

    private String rejection(String base64) throws Exception {
        return recognizeText(base64).getJSONObject("error").getString("message");
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private boolean secure() {
        // Tests the FLAG_SECURE bit in the current window attributes, so the result follows every
        // change the plug-in makes to the flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void startsWithAllPluginsAndASecureWindow() {
        for (String pluginId : new String[] { "MrzOfflineOcr", "VpnDetector", "DevToolsDetector", "PrivacyScreen" }) {
            assertNotNull(pluginId, activity.getBridge().getPlugin(pluginId));
            System.out.println("MainActivity started with " + pluginId);
        }
        assertTrue(secure());
    }

    @Test
    public void privacyScreenDisableAndEnableClearAndSetTheFlag() throws Exception {
        // Each answer reports the new state, and the window flag must change along with it.
        assertFalse(data("PrivacyScreen", "disable").getBoolean("enabled"));
        assertFalse(secure());
        assertTrue(data("PrivacyScreen", "enable").getBoolean("enabled"));
        assertTrue(secure());
    }

    @Test
    public void privacyScreenIsEnabledFollowsTheCalls() throws Exception {
        // The window is secure from startup, so the first query reports true before any enable
        // call.
        assertTrue(data("PrivacyScreen", "isEnabled").getBoolean("enabled"));
        data("PrivacyScreen", "disable");
        assertFalse(data("PrivacyScreen", "isEnabled").getBoolean("enabled"));
    }

    @Test
    public void privacyScreenGetPluginVersion() throws Exception {
        assertEquals("android", data("PrivacyScreen", "getPluginVersion").getString("version"));
    }

    @Test
    public void vpnDetectorReadsTheActiveNetworksTransport() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(data("VpnDetector", "isVpnActive").getBoolean("active"));
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(data("VpnDetector", "isVpnActive").getBoolean("active"));
    }

    @Test
    public void devToolsDetectorReadsDeveloperSettingsAndAdb() throws Exception {
        ContentResolver settings = activity.getContentResolver();
        assertFalse(data("DevToolsDetector", "isDevToolsEnabled").getBoolean("enabled"));
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 1);
        assertTrue(data("DevToolsDetector", "isDevToolsEnabled").getBoolean("enabled"));
        // ADB is reset to 0 first, so the last check proves that developer settings alone are
        // enough to report true.
        Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(settings, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(data("DevToolsDetector", "isDevToolsEnabled").getBoolean("enabled"));
    }

    @Test
    public void mrzOfflineOcrIsAvailable() throws Exception {
        assertTrue(data("MrzOfflineOcr", "isAvailable").getBoolean("available"));
    }

    @Test
    public void recognizeTextReadsADrawnMrzInReadingOrder() throws Exception {
        // A 1400 by 160 white canvas with 32-point black text; the baselines sit at y=60 and
        // y=120, both lines starting at x=40.
        BufferedImage image = new BufferedImage(1400, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 1400, 160);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        graphics.drawString(MRZ[0], 40, 60);
        graphics.drawString(MRZ[1], 40, 120);
        byte[] png = png(image);
        // The MIME encoder breaks the text every 60 characters with a newline and a space, so the
        // plug-in has to strip the data-URL prefix and the whitespace before decoding.
        String dataUrl = "data:image/png;base64," + Base64.getMimeEncoder(60, "\n ".getBytes()).encodeToString(png);
        // Plain base64 and the data URL must give identical results.
        for (String base64 : new String[] { Base64.getEncoder().encodeToString(png), dataUrl }) {
            JSONObject result = recognizeText(base64).getJSONObject("data");
            assertEquals(MRZ[0] + "\n" + MRZ[1], result.getString("text"));
            JSONArray lines = result.getJSONArray("lines");
            assertEquals(2, lines.length());
            for (int i = 0; i < 2; i++) {
                JSONObject line = lines.getJSONObject(i);
                assertEquals(MRZ[i], line.getString("text"));
                assertTrue(Math.abs(line.getInt("x") - 40) < 10);
                // y plus height is the bottom of the box, which must lie within 15 pixels of the
                // baseline. For example, a first line with top 30 and height 28 ends at 58, 2 from
                // 60.
                assertTrue(Math.abs(line.getInt("y") + line.getInt("height") - (60 + 60 * i)) < 15);
                assertTrue(line.getInt("width") > 600 && line.getInt("height") > 15);
            }
        }
    }

    @Test
    public void recognizeTextRejectsMissingInvalidAndUnreadableInput() throws Exception {
        // A blank string counts as missing, not as invalid base64.
        assertEquals("base64 is required", rejection(" "));
        // A single character cannot form a complete base64 quantum, so decoding fails.
        assertEquals("Invalid base64 image", rejection("a"));
        // The bytes decode as base64 but are not an image, so decoding the bitmap fails.
        assertEquals("Could not decode image", rejection(Base64.getEncoder().encodeToString("not an image".getBytes())));
        // tesseract refuses an image wider than 32767 pixels.
        BufferedImage tooWide = new BufferedImage(32768, 1, BufferedImage.TYPE_INT_RGB);
        // One pixel past tesseract's limit, so the error comes from the recognizer and is reported
        // with the generic message.
        assertEquals("Text recognition failed", rejection(Base64.getEncoder().encodeToString(png(tooWide))));
    }

    @Test
    public void destroyClosesTheRecognizer() throws Exception {
        Object plugin = activity.getBridge().getPlugin("MrzOfflineOcr").getInstance();
        controller.pause().stop().destroy();
        // The Kotlin lazy property is stored in a field with the $delegate suffix; reflection
        // reads it to reach the recognizer that the plug-in holds.
        Field recognizer = MrzOfflineOcrPlugin.class.getDeclaredField("recognizer$delegate");
        recognizer.setAccessible(true);
        TextRecognizer closed = (TextRecognizer) ((Lazy<?>) recognizer.get(plugin)).getValue();
        InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
        // A closed recognizer has a shut-down executor, so process() fails right away with
        // RejectedExecutionException instead of returning a task.
        assertThrows(RejectedExecutionException.class, () -> closed.process(image));
    }
}
