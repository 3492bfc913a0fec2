/*
 * Plays one audio URL at a time with Android's MediaPlayer for React Native JavaScript. It sends
 * "state" events with a status code, id and url, and "progress" events with position and duration
 * in seconds plus the url. setup must run first: its player waits in preparingPlayer until
 * asynchronous preparation ends, then becomes mediaPlayer, which the other calls act on. play
 * starts a one-second TickTask timer, and pause and release stop it.
 */
package evvinor.android.roboshield

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Timer
import java.util.TimerTask

class TrackPlayerModule(val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  private var timer: Timer? = null
  private var mediaPlayer: MediaPlayer? = null
  private var preparingPlayer: MediaPlayer? = null
  /**
   * Reset to 1 by setup; setRate stores it while paused, and play applies it.
   */
  private var rate: Float = 1F
  private var url: String? = null
  private var id: String? = null
  private var PROGRESS_EVENT: String = "progress"
  private var STATE_EVENT: String = "state"

  inner class TickTask : TimerTask() {
    override fun run() {
      // Runs on the timer's thread, taking turns with release, so no tick reads a released player.
      synchronized(this@TrackPlayerModule) {
        mediaPlayer?.let { mp ->
          sendEvent(PROGRESS_EVENT, getProgress(mp))
        }
      }
    }
  }

  /**
   * Host pause and resume leave playback alone; only destruction frees the prepared player.
   */
  init {
    context.addLifecycleEventListener(object : LifecycleEventListener {
      override fun onHostPause() {}

      override fun onHostResume() {}

      override fun onHostDestroy() {
        mediaPlayer?.let {
          release(it)
        }
      }
    })
  }

  @ReactMethod
  fun setup(options: ReadableMap) {
    // The player of an earlier setup, prepared or still preparing, is freed first.
    mediaPlayer?.let { release(it) }
    preparingPlayer?.release()
    rate = 1F
    // Echoed in every state event until release clears url.
    url = options.getString("url")
    id = options.getString("id")
    val mp = MediaPlayer()
    preparingPlayer = mp
    try {
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .build()
      )
      mp.setDataSource(url)
      // Calls made before preparation succeeds find no mediaPlayer and do nothing.
      mp.setOnPreparedListener {
        preparingPlayer = null
        mediaPlayer = mp
        emitStateEvent(PlayerStatus.READY_TO_PLAY)
      }
      mp.setOnCompletionListener {
        emitStateEvent(PlayerStatus.PLAYBACK_COMPLETED)
      }
      // Errors found while preparing or playing; handled, so completion is not reported too.
      mp.setOnErrorListener { _, _, _ ->
        emitStateEvent(PlayerStatus.FAILED)
        true
      }
      mp.prepareAsync()
    } catch (e: Exception) {
      mp.release()
      emitStateEvent(PlayerStatus.FAILED)
    }
  }

  @ReactMethod
  fun play() {
    mediaPlayer?.let { mp ->
      //run timer
      if (timer == null) {
        timer = Timer()
        timer!!.schedule(TickTask(), 0, 1000)
      }
      // On a prepared player, a nonzero speed starts playback as start() would.
      mp.playbackParams = mp.playbackParams.setSpeed(rate)
    }
  }

  @ReactMethod
  fun pause() {
    mediaPlayer?.pause()
    //stop timer
    timer?.let {
      timer?.cancel()
      timer = null
    }
  }

  @ReactMethod
  fun seekTo(position: String) {
    // position is in seconds, so "12.5" becomes 12500 ms; progress is sent without waiting for the
    // next tick.
    mediaPlayer?.seekTo((position.toDouble() * 1000).toInt())
    mediaPlayer?.let { mp ->
      sendEvent(PROGRESS_EVENT, getProgress(mp))
    }
  }

  @ReactMethod
  fun reset(promise: Promise) {
    // Zeroed progress goes out only if a player existed; the promise always resolves.
    mediaPlayer?.let {
      release(it)
      sendEvent(PROGRESS_EVENT, getProgress(null))
    }
    promise.resolve(null)
  }

  @ReactMethod
  fun setRate(value: String) {
    mediaPlayer?.let { mp ->
      rate = value.toFloat()
      // When paused, setting a nonzero speed would resume playback, so only the stored rate
      // changes.
      if (mp.isPlaying) {
        mp.playbackParams = mp.playbackParams.setSpeed(rate)
      }
    }
  }

  private fun getProgress(mediaPlayer: MediaPlayer?): WritableMap {
    val writableMap = Arguments.createMap()
    // Milliseconds become seconds, e.g. 90500 becomes 90.5; a null player gives zeros and an empty
    // url.
    writableMap.putDouble("position", (if (mediaPlayer != null) mediaPlayer.currentPosition.toDouble() else 0.0) / 1000)
    writableMap.putDouble("duration", (if (mediaPlayer != null) mediaPlayer.duration.toDouble() else 0.0) / 1000)
    writableMap.putString("url", (if (mediaPlayer != null) url else ""))
    return writableMap
  }

  /**
   * Shares the module lock with TickTask, so no tick runs mid-release; afterwards play, pause,
   * seekTo and setRate do nothing until a new setup prepares.
   */
  @Synchronized
  private fun release(mediaPlayer: MediaPlayer) {
    mediaPlayer.stop()
    mediaPlayer.release()
    url = null
    this.mediaPlayer = null
    timer?.let {
      timer?.cancel()
      timer = null
    }
  }

  override fun getName(): String {
    return "TrackPlayerModule"
  }

  private fun sendEvent(eventName: String, params: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  private fun emitStateEvent(state: PlayerStatus) {
    val writableMap = Arguments.createMap()
    writableMap.putInt("status", state.value)
    writableMap.putString("id", id)
    writableMap.putString("url", url)
    sendEvent(STATE_EVENT, writableMap)
  }
}
