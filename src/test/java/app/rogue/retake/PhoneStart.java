/*
 * The start of the phone app in its host: launches MainActivity in Robolectric, set up as
 * PhoneHost does, and prints the page the bridge loaded and the plugins it registered.
 * Run with the README's start command (not a test: Surefire runs it only when named).
 */
package app.rogue.retake;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class PhoneStart {
  @Test
  public void start() throws Exception {
    Bridge bridge = PhoneHost.launch(null).getBridge();
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    String page = PhoneHost.served(bridge, url + "/");   // the WebView asks for the root path
    System.out.println("page: " + url + " serves "
        + page.substring(page.indexOf("<title>"), page.indexOf("</title>") + 8) + ", "
        + page.length() + " characters, with " + (page.contains("nativeBridge") ? "" : "no ")
        + "native bridge");
    for (String name : new String[]{"Speech", "CarBridge"}) {
      System.out.println("plugin " + name + ": " + (bridge.getPlugin(name) == null ? "missing"
          : bridge.getPlugin(name).getInstance().getClass().getName()));
    }
  }
}
