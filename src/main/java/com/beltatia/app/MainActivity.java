/*
 * Hosts the Capacitor web app with black, dark-styled system bars and a black strip under the
 * status bar, and registers the widget plugin the web side calls. Content is laid out edge to
 * edge, so the strip's height is set from the status-bar and display-cutout insets. The bar, strip
 * and WebView settings are applied on create, again at several delays, and on every resume. Each
 * pass is idempotent: the strip view is created only once, and the later passes only re-apply
 * colors and flags.
 */
package com.beltatia.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private View statusBarScrim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there already includes the plugin.
        registerPlugin(BeltatiaWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        lockSystemBars();
        installStatusBarScrim();

        // Each posted pass re-applies the same settings, so anything that changes the bars or
        // WebView colors after the first frame, up to 1600 ms in, is overwritten again.
        View decorView = getWindow() != null ? getWindow().getDecorView() : null;
        if (decorView != null) {
            decorView.post(this::lockSystemBars);
            decorView.post(this::installStatusBarScrim);
            decorView.postDelayed(this::lockSystemBars, 400);
            decorView.postDelayed(this::installStatusBarScrim, 400);
            decorView.postDelayed(this::lockSystemBars, 1600);
            decorView.postDelayed(this::installStatusBarScrim, 1600);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lockSystemBars();
        installStatusBarScrim();
    }

    private void lockSystemBars() {
        Window window = getWindow();
        if (window == null) return;

        // Drawing behind the system bars is why the scrim in installStatusBarScrim is needed to
        // keep the status area black.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        View decorView = window.getDecorView();
        decorView.setBackgroundColor(Color.BLACK);

        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // From API 29 the system may lay its own translucent contrast scrim over the bars; turning
        // it off keeps them solid black.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller != null) {
            // False means light icons, which stay readable on the black bars.
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        }

        if (getBridge() != null && getBridge().getWebView() != null) {
            configureWebView(getBridge().getWebView());
        }
    }

    private void installStatusBarScrim() {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;

        // The null check makes repeat calls skip creation, so only one scrim view and one inset
        // listener are ever installed.
        if (statusBarScrim == null) {
            statusBarScrim = new View(this);
            statusBarScrim.setBackgroundColor(Color.BLACK);
            statusBarScrim.setClickable(false);
            statusBarScrim.setFocusable(false);
            statusBarScrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // Starts at zero height; the inset listener below gives it its real height.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                Gravity.TOP
            );
            content.addView(statusBarScrim, params);

            ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
                ViewGroup.LayoutParams scrimParams = statusBarScrim.getLayoutParams();
                // For example, a 63 px status-bar or cutout top inset gives a 63 px scrim.
                scrimParams.height = Math.max(bars.top, 0);
                statusBarScrim.setLayoutParams(scrimParams);
                // Insets are returned unconsumed so the content's other views still receive them.
                return insets;
            });
            ViewCompat.requestApplyInsets(content);
        }

        if (getBridge() != null && getBridge().getWebView() != null) {
            configureWebView(getBridge().getWebView());
        }
    }

    /**
     * Stops Android's automatic dark-mode recoloring (force dark from API 29, algorithmic
     * darkening from API 33) so the page keeps its own colors over a black background.
     */
    private void configureWebView(WebView webView) {
        webView.setBackgroundColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 29) {
            webView.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            webView.getSettings().setAlgorithmicDarkeningAllowed(false);
        }
    }
}
