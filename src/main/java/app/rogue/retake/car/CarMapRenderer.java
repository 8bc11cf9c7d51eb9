/*
 * Draws the car map by putting a WebView on a Presentation whose VirtualDisplay renders into the
 * host's Surface. Host callbacks are reposted to the main thread, where open and close build and
 * tear down the display, presentation and WebView together. After the page loads, push sends the
 * visible area, hub state, route and a recenter call through js(), each only when it differs from
 * what was last sent. The sent fields record what was sent and are reset on reload and close. Pan
 * and pinch gestures become page calls, and panning turns off following.
 */
package app.rogue.retake.car;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.car.app.CarContext;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.webkit.WebViewAssetLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The moving map: the bundled <code>public/car.html</code> page in a WebView,
 * shown on a {@link VirtualDisplay} backed by the car host's surface.
 *
 * <p>The page is served from the app's assets and may not navigate away.
 * Car state, the route and map gestures are passed to it as JavaScript calls.
 */
final class CarMapRenderer implements SurfaceCallback, RogueCar.Listener {
    private static final String TAG = "RogueCar";
    private static final String HOST = "appassets.androidplatform.net";
    private static final String PAGE = "https://" + HOST + "/assets/public/car.html";

    private final CarContext ctx;
    private final RogueCar hub;
    private final Handler main = new Handler(Looper.getMainLooper());
    private VirtualDisplay display;
    private Presentation presentation;
    private WebView web;
    private boolean loaded = false;
    /**
     * An empty string means nothing has been sent; a null state is sent as the text "null".
     */
    private String sentState = "";
    private double[] sentRoute = null;
    /**
     * Starts true so that recenter is sent only when following turns back on after a pan, not on
     * the first push.
     */
    private boolean sentFollowing = true;
    private Rect visible;
    private int dpi = DisplayMetrics.DENSITY_DEFAULT;

    CarMapRenderer(CarContext ctx) {
        this.ctx = ctx;
        this.hub = RogueCar.get(ctx);
    }

    @Override
    public void onSurfaceAvailable(SurfaceContainer c) {
        main.post(() -> open(c));
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant"})
    private void open(SurfaceContainer c) {
        // Tears down any earlier display first, so a new surface replaces the old one. A null or
        // zero-size surface leaves nothing open.
        close();
        Surface surface = c.getSurface();
        if (surface == null || c.getWidth() <= 0 || c.getHeight() <= 0) return;
        dpi = c.getDpi() > 0 ? c.getDpi() : DisplayMetrics.DENSITY_DEFAULT;
        DisplayManager dm = ctx.getSystemService(DisplayManager.class);
        try {
            // OWN_CONTENT_ONLY: the display shows only what is put on it,
            // never a mirror of another display.
            display = dm.createVirtualDisplay("RogueCarMap", c.getWidth(), c.getHeight(), dpi,
                    surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            presentation = new Presentation(ctx, display.getDisplay());
            WebView w = new WebView(presentation.getContext());
            w.setBackgroundColor(Color.rgb(11, 11, 13));
            WebSettings s = w.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                    .setDomain(HOST)
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(ctx))
                    .build();
            w.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                    // Requests under HOST's /assets/ path are answered from the app's bundled
                    // assets.
                    return assets.shouldInterceptRequest(r.getUrl());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loaded = true;
                    // A fresh page has received nothing, so clearing these makes push resend the
                    // visible area, the full state and the route.
                    sentState = "";
                    sentRoute = null;
                    push();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                    return true; // the page never leaves itself
                }
            });
            presentation.setContentView(w);
            presentation.show();
            web = w;
            w.loadUrl(PAGE);
            // The hub listener is registered only after setup succeeds. On failure, close()
            // releases whatever was partly created.
            hub.addListener(this);
        } catch (RuntimeException e) {
            Log.w(TAG, "car map couldn't start", e);
            close();
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceContainer c) {
        main.post(this::close);
    }

    @Override
    public void onVisibleAreaChanged(Rect r) {
        main.post(() -> {
            // Keeps a copy so that later changes to r don't alter the stored area used when the
            // page loads.
            visible = new Rect(r);
            // While the page has nothing yet there is no view to refit;
            // push() replays this rect on load.
            js("rogueCar.view(" + rect(r) + ")");
        });
    }

    @Override
    public void onStableAreaChanged(Rect stable) {
    }

    @Override
    public void onScroll(float dx, float dy) {
        main.post(() -> {
            // A manual pan stops following. push later sends recenter once following is true
            // again.
            hub.setFollowing(false);
            js("rogueCar.pan(" + dx + "," + dy + ")");
        });
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        main.post(() -> js("rogueCar.zoomBy(" + scaleFactor + "," + focusX + "," + focusY + ")"));
    }

    void zoom(int delta) {
        // Unlike the host callbacks, this isn't reposted, so callers must already be on the main
        // thread, which WebView calls require.
        js("rogueCar.zoom(" + delta + ")");
    }

    @Override
    public void onCarChanged() {
        push();
    }

    private void push() {
        if (!loaded || web == null) return;
        // An empty sentState marks the first push after a load, when the stored visible area is
        // replayed.
        if (visible != null && sentState.isEmpty()) js("rogueCar.view(" + rect(visible) + ")");
        JSONObject state = hub.state();
        String json = state == null ? "null" : state.toString();
        if (!json.equals(sentState)) {
            sentState = json;
            js("rogueCar.state(" + json + ")");
        }
        double[] route = hub.route();
        // Routes are compared by reference, so only a different array instance from the hub
        // resends the route.
        if (route != sentRoute) {
            sentRoute = route;
            JSONArray coords = new JSONArray();
            try {
                for (double v : route) coords.put(v);
            } catch (JSONException never) { }
            js("rogueCar.route(" + coords + "," + JSONObject.quote(hub.routeKind()) + ")");
        }
        boolean follow = hub.following();
        // For example, following goes from true to false after a pan and nothing is sent. When it
        // becomes true again, a single recenter is sent.
        if (follow && !sentFollowing) js("rogueCar.recenter()");
        sentFollowing = follow;
    }

    private String rect(Rect r) {
        // Builds a JS object literal. For example, Rect(0, 0, 800, 480) at 160 dpi gives
        // "{left:0,top:0,right:800,bottom:480,dpi:160}".
        return "{left:" + r.left + ",top:" + r.top + ",right:" + r.right + ",bottom:" + r.bottom
                + ",dpi:" + dpi + "}";
    }

    private void js(String code) {
        // Does nothing until the page has loaded. The "window.rogueCar&&" prefix skips the call if
        // the page script hasn't defined rogueCar.
        if (web != null && loaded) web.evaluateJavascript("window.rogueCar&&" + code, null);
    }

    void close() {
        // Unregistering first stops hub changes from pushing into a view that is being torn down.
        hub.removeListener(this);
        loaded = false;
        sentState = "";
        sentRoute = null;
        sentFollowing = true;
        if (presentation != null) try {
            presentation.dismiss();
        } catch (RuntimeException ignored) { }
        presentation = null;
        if (web != null) web.destroy();
        web = null;
        // The display is released last because the presentation and WebView are shown on it.
        if (display != null) display.release();
        display = null;
    }
}
