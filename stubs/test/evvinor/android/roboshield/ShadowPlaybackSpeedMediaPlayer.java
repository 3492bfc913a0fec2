/*
 * Stand-in, for the Robolectric host only, for the device player's playback speed, which
 * Robolectric's own MediaPlayer lacks (its getPlaybackParams() gives null). It keeps the playback
 * params, and a non-zero speed on a prepared or paused player starts it, as the platform's
 * MediaPlayer documents. Register it with @Config(shadows = ShadowPlaybackSpeedMediaPlayer.class).
 */
package evvinor.android.roboshield;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Keeps the last PlaybackParams, starting at speed 1, and starts a prepared or paused player when
 * given a non-zero speed.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackSpeedMediaPlayer extends ShadowMediaPlayer {
  @RealObject
  private MediaPlayer realPlayer;

  private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1f);

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return playbackParams;
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    playbackParams = params;
    if (params.getSpeed() != 0 && (getState() == State.PREPARED || getState() == State.PAUSED)) {
      realPlayer.start();
    }
  }
}
