/*
 * Speaks text for the web layer through Android's TextToSpeech engine, which binds asynchronously
 * in load(). Until the init callback arrives, speak() parks only the newest call and getVoices()
 * queues every call. The callback then either replays them or, on failure, answers the voice
 * requests with an empty list. Each utterance sets its voice and rate and then speaks. With the
 * car connected, transient ducking focus is requested first and abandoned when the progress
 * listener reports done or error, or when stop() runs. The ready, failed and pending fields are
 * shared by the init callback (main thread) and the plugin methods (plugin thread), which read and
 * change them only while holding the plugin's lock.
 */
package app.rogue.retake;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import app.rogue.retake.car.RogueCar;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Native text-to-speech. Utterances are emitted as navigation-guidance speech;
// speak() replaces any current speech (QUEUE_FLUSH) and stop() silences it.
@CapacitorPlugin(name = "Speech")
public class SpeechPlugin extends Plugin {
  /**
   * Created in load() and null before that, which is why handleOnDestroy checks it.
   */
  private TextToSpeech tts;
  // Guards utterances issued before onInit completes (the engine is bound
  // asynchronously).
  private boolean ready = false;
  // Once the engine fails to init, no callback is ever coming back — answer every
  // subsequent call immediately instead of parking its PluginCall forever.
  private boolean failed = false;
  /**
   * say() reads text, voice and rate from this call when init arrives, although speak() has
   * already resolved it.
   */
  private PluginCall pendingSpeak = null;
  /**
   * Each waiting call is answered exactly once by the init callback, either with voices or with an
   * empty list, and the list is then cleared.
   */
  private final List<PluginCall> pendingVoices = new ArrayList<>();
  // Audio focus held while an utterance plays with the car connected.
  private AudioFocusRequest focus;

  @Override
  public void load() {
    // The callback fires once when binding ends; any status other than SUCCESS marks the engine as
    // failed for good.
    tts = new TextToSpeech(getContext(), status -> {
      if (status != TextToSpeech.SUCCESS) {
        synchronized (this) {
          failed = true;
          // The parked speak call was already resolved, so dropping it leaves nothing unanswered.
          pendingSpeak = null;
          // Waiting voice requests get an empty list rather than a rejection.
          for (PluginCall call : pendingVoices) { noVoices(call); }
          pendingVoices.clear();
        }
        return;
      }
      // Default language for the engine; say() overrides it per utterance with a chosen or default
      // voice.
      tts.setLanguage(Locale.getDefault());
      tts.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
      // Release focus the moment an utterance finishes or fails.
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) {}
        @Override public void onDone(String utteranceId) { releaseFocus(); }
        @Override public void onError(String utteranceId) { releaseFocus(); }
        @Override public void onStop(String utteranceId, boolean interrupted) {}
      });
      // Set only after the attributes and listener are installed, so later speak() calls go
      // straight to say() on a fully configured engine.
      synchronized (this) {
        ready = true;
        if (pendingSpeak != null) {
          say(pendingSpeak);
          pendingSpeak = null;
        }
        for (PluginCall call : pendingVoices) { resolveVoices(call); }
        pendingVoices.clear();
      }
    });
  }

  /**
   * Voice choice: an exact name match among installed voices; otherwise the engine's default
   * voice; if that is null or throws, the default locale. For example, voice "" skips the search
   * and uses the default voice.
   */
  private void say(PluginCall call) {
    String text = call.getString("text", "");
    String voiceName = call.getString("voice", "");
    Double rate = call.getDouble("rate", 1.0);
    Voice selected = null;
    if (voiceName != null && !voiceName.isEmpty()) {
      Set<Voice> voices = installedVoices();
      if (voices != null) {
        for (Voice v : voices) {
          if (v.getName().equals(voiceName)) { selected = v; break; }
        }
      }
    }
    if (selected != null) {
      tts.setVoice(selected);
    } else {
      Voice fallback = null;
      try { fallback = tts.getDefaultVoice(); } catch (RuntimeException ignored) {}
      if (fallback != null) {
        tts.setVoice(fallback);
      } else {
        tts.setLanguage(Locale.getDefault());
      }
    }
    // Rate is clamped to 0.5–2 (1 = normal).
    float speechRate = rate == null ? 1.0f : (float) Math.max(0.5, Math.min(2.0, rate));
    tts.setSpeechRate(speechRate);
    // Focus is requested before speak() so it is already held when the utterance starts.
    carFocus();
    // QUEUE_FLUSH replaces whatever is currently being spoken.
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rogue");
  }

  // With the car connected, request transient, duck-allowing focus for the
  // utterance; released per-utterance by the progress listener.
  private void carFocus() {
    // AudioFocusRequest exists only from API 26, so older devices never take focus here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    if (!RogueCar.get(getContext()).isConnected()) return; // mobile keeps its default
    AudioManager am = getContext().getSystemService(AudioManager.class);
    if (am == null) return;
    // Built once and reused, so releaseFocus() abandons the same request object that was
    // requested.
    if (focus == null) {
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .build();
    }
    am.requestAudioFocus(focus);
  }

  private void releaseFocus() {
    // A null focus means no car utterance has requested focus yet, so there is nothing to abandon.
    if (focus == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    AudioManager am = getContext().getSystemService(AudioManager.class);
    if (am != null) am.abandonAudioFocusRequest(focus);
  }

  @PluginMethod
  public synchronized void speak(PluginCall call) {
    // Empty or missing text resolves at once without touching the engine or the pending slot, so
    // current speech keeps playing.
    String text = call.getString("text", "");
    if (text == null || text.isEmpty()) {
      call.resolve();
      return;
    }
    if (ready) {
      say(call);
      call.resolve();
    } else if (!failed) {
      // Still binding: play once ready (resolve now). Only the latest waiter is kept.
      pendingSpeak = call;
      call.resolve();
    } else {
      call.resolve(); // engine dead: nothing will ever play
    }
  }

  @PluginMethod
  public synchronized void stop(PluginCall call) {
    // Clearing the parked call stops it from being spoken when init finishes later; the engine
    // itself is only stopped once it is ready.
    pendingSpeak = null;
    if (ready) tts.stop();
    // Released explicitly because the listener's onStop does nothing.
    releaseFocus();
    call.resolve();
  }

  // List the installed TTS voices for the settings picker.
  @PluginMethod
  public synchronized void getVoices(PluginCall call) {
    // Three states: ready answers now, failed answers empty, and binding waits for the init
    // callback.
    if (ready) {
      resolveVoices(call);
    } else if (failed) {
      noVoices(call);
    } else {
      pendingVoices.add(call);
    }
  }

  // No engine → empty list, not a rejection.
  private static void noVoices(PluginCall call) {
    JSObject out = new JSObject();
    out.put("voices", new JSArray());
    call.resolve(out);
  }

  // RuntimeException covers engines that throw instead of returning voices.
  private Set<Voice> installedVoices() {
    // Callers treat null as "no voices".
    try { return tts.getVoices(); } catch (RuntimeException ignored) { return null; }
  }

  // Installed voices in the phone's primary language, sorted by locale label then name.
  private void resolveVoices(PluginCall call) {
    // Only installed voices whose language matches the phone's are kept. For example, with "en",
    // the en-US and en-GB voices stay and fr-FR is dropped. They are sorted by locale display
    // name, so "English (United Kingdom)" precedes "English (United States)", then by name.
    JSArray voices = new JSArray();
    Set<Voice> installed = installedVoices();
    String lang = Locale.getDefault().getLanguage(); // e.g. "en"
    if (installed != null) {
      List<Voice> list = new ArrayList<>();
      for (Voice v : installed) {
        Set<String> features = v.getFeatures();
        if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
        Locale vl = v.getLocale();
        if (vl == null) continue;
        // A null name is excluded because the name serves as the id and feeds the sort and
        // genderOf().
        if (v.getName() != null && lang.equals(vl.getLanguage())) list.add(v);
      }
      list.sort((x, y) -> {
        int c = x.getLocale().getDisplayName().compareTo(y.getLocale().getDisplayName());
        return c != 0 ? c : x.getName().compareTo(y.getName());
      });
      for (Voice v : list) {
        JSObject o = new JSObject();
        o.put("id", v.getName());
        o.put("lang", v.getLocale().toLanguageTag());
        o.put("label", v.getLocale().getDisplayName());
        o.put("network", v.isNetworkConnectionRequired());
        o.put("quality", v.getQuality());
        o.put("gender", genderOf(v.getName()));
        voices.put(o);
      }
    }
    JSObject out = new JSObject();
    out.put("voices", voices);
    call.resolve(out);
  }

  // Best-effort gender. Android's Voice exposes none, so pull the signal out of the
  // voice id. Unknown → "" (the picker shows no label rather than a wrong one).
  // Google TTS voice codes (the -x-<code> part of the id) with a known gender;
  // anything not listed stays unlabeled.
  private static final Set<String> GOOGLE_FEMALE = new HashSet<>(Arrays.asList(
      "sfg", "tpc", "tpf",
      "iob", "iog", "fis", "gba", "gbc", "gbg", "fbf", "aua", "auc",
      "cxx", "ahp", "frc", "dea", "deb", "esc", "itb", "itc"));
  private static final Set<String> GOOGLE_MALE = new HashSet<>(Arrays.asList(
      "iol", "iom", "tpd", "rjs", "gbb", "gbd", "fbd", "aub",
      "aud", "frb", "frd", "deg", "esd", "itd"));

  private static String genderOf(String name) {
    String id = name.toLowerCase(Locale.ROOT);
    // "female" must be tested before "male" because it contains "male"; "en-us-neural-female"
    // would otherwise be labelled male.
    if (id.contains("female")) return "female";
    if (id.contains("male")) return "male";    // substring catches "neural-male"
    // smtf = female, smtm = male
    if (id.contains("smtf")) return "female";
    if (id.contains("smtm")) return "male";
    // Google TTS: look the three-letter -x-<code> up in the known sets.
    Matcher g = Pattern.compile("-x-([a-z]{3})").matcher(id);
    if (g.find()) {
      if (GOOGLE_FEMALE.contains(g.group(1))) return "female";
      if (GOOGLE_MALE.contains(g.group(1))) return "male";
    }
    return "";
  }

  @Override
  protected synchronized void handleOnDestroy() {
    // Clears ready so later speak() and getVoices() calls no longer reach the shut-down engine.
    ready = false;
    if (tts != null) tts.shutdown();
  }
}
