/*
 * The Android Auto host here: the car library's test host (TestCarContext, SessionController,
 * TestScreenManager, TestNavigationManager) on Robolectric, used by the car tests and CarStart.
 * Sessions come from RogueCarAppService as the host asks for them; the test host moves a session's
 * screens apart from it, so they are moved together here. The test host keeps toasts but
 * not alerts, so its AppManager is wrapped by one that also keeps the alerts shown and counts the
 * redraws asked for.
 */
package app.rogue.retake.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.webkit.WebView;

import androidx.car.app.AppManager;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.HostDispatcher;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.SessionInfo;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.Alert;
import androidx.car.app.model.Template;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

final class CarHost {
  final TestCarContext car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
  final TestAppManager app = car.getCarService(TestAppManager.class);
  final List<Alert> alerts = new ArrayList<>();
  int redraws = 0;
  SessionController session;

  CarHost() {
    car.updateHandshakeInfo(new HandshakeInfo("host", CarAppApiLevels.getLatest()));   // as a host does on binding
    car.overrideCarService(AppManager.class,
        new AppManager(car, new HostDispatcher(), car.getLifecycleOwner().getLifecycle()) {
          @Override public void setSurfaceCallback(SurfaceCallback callback) { app.setSurfaceCallback(callback); }
          @Override public void showToast(CharSequence text, int duration) { app.showToast(text, duration); }
          @Override public void showAlert(Alert alert) { alerts.add(alert); }
          @Override public void invalidate() { redraws++; }
        });
  }

  static void grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /** The host asks the service for a session, started with {@code intent}, and moves it to {@code state}. */
  CarHost open(Intent intent, Lifecycle.State state) {
    session = new SessionController(Robolectric.setupService(RogueCarAppService.class)
        .onCreateSession(new SessionInfo(SessionInfo.DISPLAY_TYPE_MAIN, "main")), car, intent);
    move(state);
    return this;
  }

  /** Moves the session, and its screens with it, as the host's binding does. */
  void move(Lifecycle.State state) {
    session.moveToState(state);
    car.getLifecycleOwner().getRegistry().setCurrentState(state);
    PhoneHost.idle();
  }

  Screen top() { return car.getCarService(TestScreenManager.class).getTop(); }

  Template template() { return top().onGetTemplate(); }

  TestNavigationManager navigation() { return car.getCarService(TestNavigationManager.class); }

  /** The driver presses a button or a row. */
  static void click(OnClickDelegate button) {
    button.sendClick(new OnDoneCallback() {
      @Override public void onSuccess(Bundleable response) { }
      @Override public void onFailure(Bundleable response) { }
    });
    PhoneHost.idle();
  }

  /** The host hands the map screen its surface, and the car page loads. */
  WebView surface() {
    CarMapRenderer map = (CarMapRenderer) app.getSurfaceCallback();
    map.onVisibleAreaChanged(new Rect(0, 40, 800, 480));
    map.onSurfaceAvailable(new SurfaceContainer(new Surface(new SurfaceTexture(0)), 800, 480, 160));
    PhoneHost.idle();
    WebView web = ReflectionHelpers.getField(map, "web");
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    PhoneHost.idle();
    return web;
  }

  /** What the car page was asked to do, oldest first. */
  static List<String> pageCalls() {
    List<String> out = new ArrayList<>();
    for (String js : PhoneHost.evaluated) {
      if (js.startsWith("window.rogueCar&&rogueCar.")) out.add(js.substring(26));
    }
    return out;
  }

  /** The page pushes its state ({@code json}, lenient) through the bridge. */
  static void update(MainActivity phone, String json) {
    PhoneHost.call(phone, "update", "CarBridge", "update", "{state:" + json + "}");
  }
}
