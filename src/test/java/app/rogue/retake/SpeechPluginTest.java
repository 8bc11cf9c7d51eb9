/*
 * Drives the Speech plugin through page calls and checks the ShadowTextToSpeech engine and
 * AudioManager shadow that result. Voices are registered with the shadow before launch, and
 * engineReady fires the success callback on the newest engine, which is the one the plugin created
 * at launch. Speak calls made before that callback resolve at once, and their text is spoken only
 * after it. Voice listing waits for the engine in the same way. Audio focus is requested only when
 * the car is projecting and the link is on, and it is given back when the utterance finishes.
 */
package app.rogue.retake;

import static app.rogue.retake.PhoneHost.call;
import static app.rogue.retake.PhoneHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The page's Speech plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class SpeechPluginTest {
  // Each voice is high quality, normal latency and marked as not needing the network; any features
  // passed in, such as the not-installed flag, go into its feature set.
  private static void voice(String name, Locale locale, String... features) {
    ShadowTextToSpeech.addVoice(new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL,
        false, new java.util.HashSet<>(java.util.Arrays.asList(features))));
  }

  private static ShadowTextToSpeech engine() {
    // The newest TextToSpeech made by the app, which is the one the plugin built during launch.
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  private static void engineReady() {
    // Stands in for the engine finishing its start-up; the idle then runs whatever the plugin held
    // back until now.
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    PhoneHost.idle();
  }

  @Test
  public void speaksQueuedTextOnceReadyWithTheChosenVoiceAndAClampedRate() {
    voice("en-gb-x-gbd-local", Locale.UK);
    MainActivity activity = PhoneHost.launch(null);
    call(activity, "1", "Speech", "speak",
        "{\"text\":\"Turn left\",\"voice\":\"en-gb-x-gbd-local\",\"rate\":3.5}");
    // The call resolves with success even though nothing can be spoken yet: the text is held back.
    assertTrue(last("1").optBoolean("success"));
    assertNull("not before the engine is ready", engine().getLastSpokenText());

    engineReady();
    assertEquals(Collections.singletonList("Turn left"), engine().getSpokenTextList());
    assertEquals("en-gb-x-gbd-local", engine().getCurrentVoice().getName());
    // The engine's private parameter bundle is read by reflection because the shadow does not
    // expose the speech rate.
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    // The rate is stored as hundredths, so 200 is a rate of 2.0: the requested 3.5 is clamped down
    // to 2.0.
    assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

    call(activity, "2", "Speech", "speak", "{\"text\":\"\"}");
    assertTrue(last("2").optBoolean("success"));
    // Empty text still resolves with success but adds nothing to the spoken list, which stays at
    // one entry.
    assertEquals("empty text speaks nothing", 1, engine().getSpokenTextList().size());

    call(activity, "3", "Speech", "stop", "{}");
    assertTrue(last("3").optBoolean("success"));
    assertTrue(engine().isStopped());
  }

  // The phone language here is English: the en-GB voice is kept with the en-US ones, while the
  // French voice and the not-installed network voice are left out. The list is sorted by id, and
  // each voice carries a gender of female, male or empty.
  @Test
  public void listsInstalledVoicesOfThePhoneLanguageSortedWithGender() throws Exception {
    voice("en-us-x-tpd-local", Locale.US);
    voice("en-us-neural-female", Locale.US);
    voice("en-us-smtm-x", Locale.US);
    voice("en-us-x-zzz-local", Locale.US);
    voice("en-gb-x-gba-local", Locale.UK);
    voice("en-us-x-iob-network", Locale.US, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    voice("fr-fr-x-frc-local", Locale.FRANCE);
    MainActivity activity = PhoneHost.launch(null);
    call(activity, "v", "Speech", "getVoices", "{}");   // waits for the engine
    engineReady();

    JSONArray voices = last("v").getJSONObject("data").getJSONArray("voices");
    String[][] expected = {
        {"en-gb-x-gba-local", "en-GB", "female"},
        {"en-us-neural-female", "en-US", "female"},
        {"en-us-smtm-x", "en-US", "male"},
        {"en-us-x-tpd-local", "en-US", "male"},
        {"en-us-x-zzz-local", "en-US", ""},
    };
    assertEquals(expected.length, voices.length());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i][0], voices.getJSONObject(i).getString("id"));
      assertEquals(expected[i][1], voices.getJSONObject(i).getString("lang"));
      // The expected id is the failure message, so a mismatch names the voice concerned.
      assertEquals(expected[i][0], expected[i][2], voices.getJSONObject(i).getString("gender"));
    }
  }

  @Test
  public void takesAudioFocusOnlyWithTheCarConnectedAndGivesItBack() {
    MainActivity activity = PhoneHost.launch(null);
    engineReady();
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    call(activity, "1", "Speech", "speak", "{\"text\":\"Keep right\"}");
    // With no car connected, speaking asks for no audio focus.
    assertNull("no car: the phone keeps its default", shadowOf(audio).getLastAudioFocusRequest());

    PhoneHost.projecting();
    call(activity, "on", "CarBridge", "setEnabled", "{\"on\":true}");
    call(activity, "2", "Speech", "speak", "{\"text\":\"Keep left\"}");
    AudioFocusRequest taken = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
    // Focus is transient and lets other audio duck instead of stopping.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, taken.getFocusGain());
    // Completion of utterance "rogue" must release the very request object that was taken.
    engine().getUtteranceProgressListener().onDone("rogue");
    assertSame(taken, shadowOf(audio).getLastAbandonedAudioFocusRequest());
  }
}
