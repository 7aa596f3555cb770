/*
 * Robolectric tests that build MainActivity through its full lifecycle and then inspect its
 * window, its WebView and the Capacitor bridge. One test reads the window's edge-to-edge and
 * contrast settings. It then feeds made-up insets to the content view and checks the scrim height
 * and the WebView's dark-mode switches. Two other tests post a bridge message as the web app
 * would, pump the main looper until the reply script appears, and check the reply, the stored
 * preferences and the widget text. Each test relies on the shadowed ServiceWorkerController and on
 * the WebView package registered before it.
 */
package com.beltatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.MessageHandler;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// The app opens with black system bars, and the web app's BeltatiaWidget.update call works,
// with MainActivity started as Android starts it and Capacitor's real bridge inside.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    // The host lacks a ServiceWorkerController, which a phone's WebView supplies.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static factory so every call gets a fresh stub whose settings are null and
         * whose client setter does nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Robolectric's application for the current test, used as the context for the widget manager
     * and for shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, registering a WebView package with Robolectric's WebView shadow
     * before any activity is built.
     */
    @Before
    public void installWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void openingLocksTheSystemBarsBlack() {
        // setup() drives the activity through create, start and resume, so plugin registration has
        // already happened when the bridge is queried.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("BeltatiaWidget"));
        // The field is read by reflection because Window only offers a setter for it; false means
        // the content is drawn under the system bars.
        assertFalse((boolean) ReflectionHelpers.getField(activity.getWindow(), "mDecorFitsSystemWindows"));
        assertFalse(activity.getWindow().isStatusBarContrastEnforced());
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The scrim is found as the last child of the content frame, so it must stay the last view
        // added there.
        View scrim = content.getChildAt(content.getChildCount() - 1);
        // With a 24 px status bar inset and a 40 px cutout inset at the top, the scrim must take
        // 40, following the cutout rather than only the status bar.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 40, 0, 0))
                .build());
        assertEquals(40, scrim.getLayoutParams().height);

        WebView webView = activity.getBridge().getWebView();
        // A black background with both dark-mode switches off keeps the system from recolouring
        // the page.
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertFalse(webView.isForceDarkAllowed());
        assertFalse(webView.getSettings().isAlgorithmicDarkeningAllowed());
    }

    @Test
    public void updateStoresTheDaysRefreshesTheWidgetAndReplies() throws InterruptedException {
        // The widget is placed before the activity starts, so the update has an existing id to
        // refresh.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(StreakWidgetProvider.class, R.layout.widget_streak);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Today, yesterday and three days ago are logged: the run is 2 because day −2 is missing,
        // and best stays 5 as sent.
        String reply = update(activity, "{\"active\":[\"" + day(0) + "\",\"" + day(-1) + "\",\"" + day(-3) + "\"],\"best\":5}");

        // The reply is checked as a substring of the evaluated JavaScript, and it is passed as the
        // message so a failure prints it.
        assertTrue(reply, reply.contains("\"count\":2") && reply.contains("\"best\":5"));
        assertEquals("2", ((TextView) widgets.getViewFor(id).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void updateWithoutActiveStoresNoDaysAndKeepsTheBest() throws InterruptedException {
        // The preferences start with today logged and best 9, so the update must clear the days
        // without lowering the best to 3.
        StreakStore.save(app, "[\"" + day(0) + "\"]", 9);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String reply = update(activity, "{\"best\":3}");

        assertTrue(reply, reply.contains("\"count\":0") && reply.contains("\"best\":9"));
        // A request without active is stored as an empty JSON array, not left as it was.
        assertEquals("[]", app.getSharedPreferences(StreakStore.PREFS, 0).getString("active", null));
    }

    /**
     * Shifts today by offset days in local time and formats the result with StreakStore.ymd;
     * Calendar rolls months and years, so day(-1) on the 1st gives the last day of the month
     * before.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return StreakStore.ymd(c);
    }

    // Posts what the web app posts for BeltatiaWidget.update and waits (10 s at most) for the reply
    // that Capacitor evaluates in the WebView.
    private static String update(MainActivity activity, String options) throws InterruptedException {
        // Fetches the object registered as androidBridge, the same entry point the page's
        // JavaScript posts to.
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"7\",\"pluginId\":\"BeltatiaWidget\",\"methodName\":\"update\",\"options\":" + options + "}");
        String js = null;
        // Idling the main looper on each pass runs the work the bridge posted back, and the loop
        // ends at the first evaluated script carrying callbackId 7, the id sent above. On timeout
        // the last script, or null, is returned and the caller's checks fail.
        for (int i = 0; i < 500 && (js == null || !js.contains("\"callbackId\":\"7\"")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            js = webView.getLastEvaluatedJavascript();
        }
        return js;
    }
}
