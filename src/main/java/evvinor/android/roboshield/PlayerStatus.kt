/*
 * Status codes sent to JavaScript as their integer value in state events.
 */
package evvinor.android.roboshield

enum class PlayerStatus(val value: Int) {
  UNKNOWN(0),
  READY_TO_PLAY(1),
  FAILED(2),
  PLAYBACK_COMPLETED(3)
}
