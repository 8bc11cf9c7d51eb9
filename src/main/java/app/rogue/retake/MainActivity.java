/*
 * Runs the app's web content inside a Capacitor bridge activity, kept edge-to-edge with the status
 * and navigation bars hidden. A window-insets listener on the WebView sets a bottom margin for the
 * keyboard (and the navigation bar in landscape), passes cutout sizes to the page as CSS
 * variables, and schedules the bars to be hidden again. Touches near the top or bottom edge open a
 * short "peek" window in which the listener leaves revealed bars alone. Rotation and regaining
 * focus both go through applyBars, which hides the bars and asks for a fresh insets pass, so the
 * listener runs again.
 */
package app.rogue.retake;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.rogue.retake.car.CarBridgePlugin;

import com.getcapacitor.BridgeActivity;

import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * Every delayed task runs on the UI thread through this one handler, so removeCallbacks only
     * cancels tasks posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Last insets script, re-applied when the window regains focus
    private String insetsJs = null;
    /**
     * Last IME visibility the listener saw, so the delayed re-hide is scheduled only when it
     * changes.
     */
    private boolean imeVisible = false;

    /**
     * Two separate Runnable instances: removeCallbacks(rehideLater) cancels only the delayed hide
     * and leaves immediate rehide posts in place.
     */
    private final Runnable rehide = this::hideBars;
    private final Runnable rehideLater = this::hideBars;
    // Edge tap → "peek" at the bars for ~3.5s
    private long peekUntil = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, and the bridge is first read after it.
        registerPlugin(SpeechPlugin.class);
        registerPlugin(CarBridgePlugin.class);
        super.onCreate(savedInstanceState);

        // Full-bleed edge-to-edge: content extends under bars + notch.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Let content into the camera-notch area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+ always lays out into the cutout; API 28–29 use SHORT_EDGES; older versions
            // keep the default.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        final WebView webView = this.getBridge().getWebView();

        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            // Orientation comes from the configuration, not from the insets.
            boolean landscape = isLandscape();

            Insets bar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());

            // If the swipe-revealed bars are still shown and the user isn't
            // peeking, tuck them away.
            boolean barsShown = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                || insets.isVisible(WindowInsetsCompat.Type.statusBars());
            // Posted rather than called, so hiding runs after this listener returns.
            if (barsShown && !userPeeking()) main.post(rehide);

            // When the keyboard shows or hides, hide the bars again shortly after.
            boolean showingIme = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Example: the keyboard opens, false becomes true, and one hide is queued for 300 ms
            // later; further insets passes with the keyboard still up queue nothing.
            if (showingIme != imeVisible) {
                imeVisible = showingIme;
                // Cancelling first means quick keyboard toggles leave only one pending hide.
                main.removeCallbacks(rehideLater);
                main.postDelayed(rehideLater, 300);
            }

            // Reserve the bottom navigation bar (landscape only) or the keyboard
            // as a bottom margin. Side/top cutout insets are exposed to CSS
            // below, not applied as margins.
            int bottomPad = Math.max(landscape ? bar.bottom : 0, keyboard.bottom);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // setLayoutParams only runs when a margin differs; it triggers a new layout, so
            // calling it every time could loop back into this listener.
            if (lp.leftMargin != 0 || lp.rightMargin != 0 || lp.bottomMargin != bottomPad || lp.topMargin != 0) {
                lp.setMargins(0, 0, 0, bottomPad);
                v.setLayoutParams(lp);
            }

            // Expose insets (px → css px) to the web layer. Portrait exposes
            // only the top cutout; landscape exposes only the side insets,
            // taking the larger of the bar and cutout on each side.
            float density = getResources().getDisplayMetrics().density;
            // Example: cut.top 96 px at density 2.75 gives 34.9, rounded to 35 css px.
            int cutTopCss  = landscape ? 0 : Math.round(cut.top / density);
            int cutLeftCss = landscape ? Math.round(Math.max(bar.left, cut.left) / density) : 0;
            int cutRightCss = landscape ? Math.round(Math.max(bar.right, cut.right) / density) : 0;
            // The script sets three custom properties on the root element; the page reads them in
            // its CSS.
            pushInsets("var s=document.documentElement.style;"
                + "s.setProperty('--cut-top','" + cutTopCss + "px');"
                + "s.setProperty('--cut-left','" + cutLeftCss + "px');"
                + "s.setProperty('--cut-right','" + cutRightCss + "px');");

            // Consume the insets
            return WindowInsetsCompat.CONSUMED;
        });

        // Hide the bars again when a keyboard animation starts and when it ends.
        ViewCompat.setWindowInsetsAnimationCallback(webView, new WindowInsetsAnimationCompat.Callback(
            WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override public void onPrepare(WindowInsetsAnimationCompat a) {
                // Only animations that include the IME hide the bars; other inset animations are
                // ignored.
                if ((a.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) hideBars();
            }
            // Insets pass through unchanged on each animation frame.
            @Override public WindowInsetsCompat onProgress(WindowInsetsCompat i, List<WindowInsetsAnimationCompat> r) { return i; }
            @Override public void onEnd(WindowInsetsAnimationCompat a) {
                if ((a.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) hideBars();
            }
        });

        applyBars();
    }

    // Peek at the bars when the user touches the top/bottom edge (swipe-style)
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Example: at density 3 the band is 72 px, so on a 2400 px tall window a touch counts
            // when y < 72 or y > 2328.
            float edge = 24 * getResources().getDisplayMetrics().density; // ~24dp
            int h = getWindow().getDecorView().getHeight();
            float y = ev.getY();
            if (y < edge || y > h - edge) {
                // Uptime is not moved by changes to the wall clock; each new edge touch extends
                // the window.
                peekUntil = SystemClock.uptimeMillis() + 3500;
            }
        }
        // The event is always forwarded; peeking never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    private boolean userPeeking() {
        // True for 3500 ms after the last edge touch; with the initial 0 it is false.
        return SystemClock.uptimeMillis() < peekUntil;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void applyBars() {
        // The bars are hidden first, so the insets pass requested next sees them hidden for the
        // current orientation.
        hideBars();
        // Re-request insets for the current orientation so the margins update
        ViewCompat.requestApplyInsets(this.getBridge().getWebView());
    }

    private void hideBars() {
        // Always fully hide the status + navigation bars. Users can still peek
        // any bar back in by swiping from the edge.
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(getWindow(), decor);
        // Swiped-in bars show only for a moment, and the listener hides them again unless the user
        // is peeking.
        insetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    // Push the insets script to the webview a few times so the values settle
    // even if an early run happened before the page was ready.
    private void pushInsets(String js) {
        // The delayed runs read this field when they fire, so a run queued earlier sends the
        // newest script.
        insetsJs = js;
        final WebView wv = this.getBridge().getWebView();
        // Runs at 0, 600 and 2000 ms; they are never cancelled, so each listener call adds three
        // more.
        for (int delay : new int[]{0, 600, 2000}) {
            main.postDelayed(() -> wv.evaluateJavascript(insetsJs, null), delay);
        }
    }

    // Re-apply the bars on configuration changes such as rotation.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation this refreshes the margins and CSS insets for the new orientation.
        applyBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; only regaining it hides the bars and pushes the insets again.
        if (hasFocus) {
            applyBars();
            // Re-apply the last insets script when focus returns.
            if (insetsJs != null) {
                this.getBridge().getWebView().evaluateJavascript(insetsJs, null);
            }
        }
    }
}
