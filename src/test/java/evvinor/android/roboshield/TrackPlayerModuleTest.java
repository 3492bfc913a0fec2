/*
 * Drives TrackPlayerModule against Robolectric's shadow MediaPlayer and checks the events it sends
 * to JavaScript. The @Before method takes the React context and the module from the application's
 * host, queues every "state" and "progress" event as a map, registers media for two URLs and
 * records each player the shadow creates. Tests call module methods, idle or advance the main
 * looper so that posted work runs, then read events in order or inspect the newest player's shadow
 * state.
 */
package evvinor.android.roboshield;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackSpeedMediaPlayer.class)
public class TrackPlayerModuleTest {
  private static final String URL = "https://media.example.com/voicemail.mp3";
  private static final String SLOW_URL = "https://media.example.com/slow.mp3";

  /**
   * The listeners fill these queues on whatever thread emits, so a blocking queue lets the test
   * wait with a timeout for events sent from another thread.
   */
  private final BlockingQueue<Map<String, Object>> states = new LinkedBlockingQueue<>();
  private final BlockingQueue<Map<String, Object>> progress = new LinkedBlockingQueue<>();
  /**
   * Every MediaPlayer the shadow has created, oldest first; each setup adds one, and player()
   * reads the last.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  private TrackPlayerModule trackPlayer;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ReactNativeHost host = ((MainApplication) controller.get().getApplication()).getReactNativeHost();
    ReactApplicationContext context = host.getReactContext();
    // The stub emitter calls these listeners at once. toHashMap copies each event, so later writes
    // to it do not change what was queued.
    context.addJSEventListener("state", event -> states.add(((WritableMap) event).toHashMap()));
    context.addJSEventListener("progress", event -> progress.add(((WritableMap) event).toHashMap()));
    trackPlayer = ReactModulesTest.module(host, TrackPlayerModule.class);
    // 60_000 ms of media with no preparation delay. The delay of -1 on the next line means
    // preparation never completes on its own, which leaves SLOW_URL's player preparing.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60_000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW_URL), new MediaInfo(60_000, -1));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * Idling the main looper runs the work that setup posted there before the caller asserts.
   */
  private void setUp(String url) {
    trackPlayer.setup(JavaOnlyMap.of("url", url, "id", "track-1"));
    shadowOf(getMainLooper()).idle();
  }

  /**
   * Gives null after three seconds without an event, so a missing event fails an assertion instead
   * of hanging the test.
   */
  private static Map<String, Object> next(BlockingQueue<Map<String, Object>> events) throws InterruptedException {
    return events.poll(3, TimeUnit.SECONDS);
  }

  private MediaPlayer player() {
    return players.get(players.size() - 1);
  }

  @Test
  public void setupPlayPauseAndTheEnd() throws Exception {
    setUp(URL);
    // Status arrives as 1.0, not 1, because the stub map stores putInt values as Double.
    assertEquals(Map.of("status", 1.0, "id", "track-1", "url", URL), next(states));

    trackPlayer.play();
    // Duration 60.0 is the registered 60_000 ms in seconds.
    assertEquals(Map.of("position", 0.0, "duration", 60.0, "url", URL), next(progress));
    // Moves the looper clock on five seconds. The loop below then drops older ticks until one
    // reports 5.0.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    while (!next(progress).get("position").equals(5.0)) {
      // a tick sent before the clock moved
    }

    trackPlayer.pause();
    assertEquals(State.PAUSED, shadowOf(player()).getState());
    // The sleep lets a tick already under way land before the clear. After that, the 1.5-second
    // wait must see no tick at all.
    Thread.sleep(200);
    progress.clear();
    assertNull(progress.poll(1500, TimeUnit.MILLISECONDS));

    trackPlayer.play();
    // Sixty seconds takes playback past the end of the media, which is reported as status 3.0.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(Map.of("status", 3.0, "id", "track-1", "url", URL), next(states));
  }

  @Test
  public void aSourceThatCannotBeSetOrPreparedFails() throws Exception {
    // No MediaInfo is registered for this URL, so the shadow player cannot take it as a source.
    setUp("https://media.example.com/missing.mp3");
    assertEquals(2.0, next(states).get("status"));

    setUp(SLOW_URL);
    // SLOW_URL never finishes preparing, so an I/O error is raised by hand through the shadow's
    // error listener.
    shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    assertEquals(2.0, next(states).get("status"));
  }

  @Test
  public void aNewSetupFreesThePlayerBeforeIt() throws Exception {
    setUp(URL);
    MediaPlayer ready = player();
    setUp(SLOW_URL);
    // END is the shadow's state after release, so each setup must release the previous player,
    // whether it was prepared or still preparing.
    assertEquals(State.END, shadowOf(ready).getState());
    MediaPlayer preparing = player();
    setUp(URL);
    assertEquals(State.END, shadowOf(preparing).getState());
  }

  @Test
  public void seekRateResetAndTheHostsDestroy() throws Exception {
    setUp(URL);
    // Seconds given as a string: 12.5 becomes the 12_500 ms position asserted below.
    trackPlayer.seekTo("12.5");
    assertEquals(60.0, next(progress).get("duration"));
    shadowOf(getMainLooper()).idle();
    assertEquals(12_500, player().getCurrentPosition());

    trackPlayer.play();
    trackPlayer.setRate("2");
    // A rate set during playback applies at once. A rate set while paused leaves the speed at 2
    // until play applies 1.5.
    assertEquals(2f, player().getPlaybackParams().getSpeed(), 0);
    trackPlayer.pause();
    trackPlayer.setRate("1.5");
    assertEquals(2f, player().getPlaybackParams().getSpeed(), 0);
    trackPlayer.play();
    assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0);

    // Cleared so that the loop below only sees ticks sent from reset on.
    progress.clear();
    assertNull(ReactModulesTest.settled(trackPlayer::reset));
    assertEquals(State.END, shadowOf(player()).getState());
    Map<String, Object> zeroed = Map.of("position", 0.0, "duration", 0.0, "url", "");
    Map<String, Object> event;
    // Ticks still carrying URL may come first and are accepted until the zeroed event with an
    // empty url. A null from next fails the test here with a NullPointerException.
    while (!(event = next(progress)).equals(zeroed)) {
      assertEquals(URL, event.get("url"));
    }

    setUp(URL);
    // After the activity's pause, stop and destroy, the last setup's player must be released.
    controller.pause().stop().destroy();
    assertEquals(State.END, shadowOf(player()).getState());
  }
}
