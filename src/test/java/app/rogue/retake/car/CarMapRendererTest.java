/*
 * Checks that CarMapRenderer loads the car page only once the host hands it a surface. It then
 * replays the view, the state and the route queued before that, and sends later state only when it
 * differs. It forwards scroll and scale gestures as page calls, and drops its WebView when the
 * surface goes.
 */
package app.rogue.retake.car;

import static app.rogue.retake.car.CarHost.pageCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.car.app.model.Action;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The car map drawn on the host's surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class CarMapRendererTest {
  @Test
  public void loadsTheCarPageAndSendsItOnlyWhatChanged() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost.grantLocation();
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    String state = "{map:false,dest:{name:'Harbor'}}";
    CarHost.update(phone, state);
    PhoneHost.call(phone, "r", "CarBridge", "setRoute", "{points:[51.5,-0.1,51.6,-0.2],kind:'nav'}");
    assertTrue("nothing before the page", pageCalls().isEmpty());

    WebView web = host.surface();
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/assets/public/car.html", url);
    // The page is served through the request interceptor, and its body must define the
    // window.rogueCar object whose calls pageCalls collects.
    assertTrue(PhoneHost.read(shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, PhoneHost.request(url))).contains("window.rogueCar = {"));
    // The view comes from CarHost.surface's visible area (0,40,800,480) at 160 dpi; the lenient
    // state is re-serialised as strict JSON, and the route keeps its flat lat,lng list and its
    // kind.
    assertEquals(List.of("view({left:0,top:40,right:800,bottom:480,dpi:160})",
        "state({\"map\":false,\"dest\":{\"name\":\"Harbor\"}})", "route([51.5,-0.1,51.6,-0.2],\"nav\")"),
        pageCalls());

    CarHost.update(phone, state);
    assertEquals("the same state is not sent again", 3, pageCalls().size());
    CarMapRenderer map = (CarMapRenderer) host.app.getSurfaceCallback();
    map.onScroll(12f, -4f);
    map.onScale(200f, 100f, 1.5f);
    PhoneHost.idle();
    // A pan or zoom gesture turns following off.
    assertFalse(RogueCar.get(phone).following());
    List<Action> buttons = ((NavigationTemplate) host.template()).getMapActionStrip().getActions();
    // Scale reaches the page as zoomBy with the factor first and the focus point after, and the
    // recenter button adds recenter() after the two gesture calls.
    CarHost.click(buttons.get(1).getOnClickDelegate());   // recenter: pan, recenter, zoom in, zoom out
    assertEquals(List.of("pan(12.0,-4.0)", "zoomBy(1.5,200.0,100.0)", "recenter()"),
        pageCalls().subList(3, 6));

    map.onSurfaceDestroyed(null);
    PhoneHost.idle();
    assertNull(ReflectionHelpers.getField(map, "web"));
  }
}
