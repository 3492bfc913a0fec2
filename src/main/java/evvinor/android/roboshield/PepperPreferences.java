/*
 * Gives typed access to one private SharedPreferences file holding the Pepper number, the saved
 * call data, call flags and the call popup's screen position. Each setter writes with commit,
 * which blocks until the value is on disk. A value set in the push receiver is therefore readable
 * by the next component that opens this file.
 */
package evvinor.android.roboshield;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class PepperPreferences {
  private static final String LOG_TAG = "PepperPreferences";
  private static final String PREFERENCES_KEY = "group.com.anchorfree.roboshield";

  private final String PHONE_NUMBER_KEY = "pepper.native.phone-number";
  private final String CALL_IS_RECEIVED_KEY = "pepper.native.call-is-received";
  private final String CALL_DATA_KEY = "pepper.native.call-data";
  private final String CALL_POPUP_POSITION_KEY = "pepper.native.call-popup-position";
  private final String CALL_LOG_IS_RESTORED_KEY = "pepper.native.call-log-is-restored";
  private final String CALL_FORWARDING_IS_ENABLED = "pepper.call-forwarding-is-enabled";

  private final SharedPreferences preferences;

  public PepperPreferences(Context context) {
    this.preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
  }

  public void setPepperPhone(String phoneNumber){
    preferences.edit().putString(this.PHONE_NUMBER_KEY, phoneNumber).commit();
  }

  public String getPepperPhone() {
    return preferences.getString(this.PHONE_NUMBER_KEY, "");
  }

  public boolean getCallForwardingIsEnabled() {
    // Stored as a string: anything but "true" in any letter case, or no value at all, reads as
    // false.
    return Boolean.parseBoolean(preferences.getString(this.CALL_FORWARDING_IS_ENABLED, "false"));
  }


  /**
   * Kept as one "x:y" string; for example, (120, -40) becomes "120:-40".
   */
  public void setCallPopupPosition(int x, int y) {
    preferences
            .edit()
            .putString(this.CALL_POPUP_POSITION_KEY, x + ":" + y)
            .commit();
  }

  public int[] getCallPopupPosition() {
    String position = preferences.getString(this.CALL_POPUP_POSITION_KEY, "");
    if(position.length() == 0) {
      return null;
    }
    // Split at the first colon and parsed back, so "120:-40" gives [120, -40]; null means no
    // position was saved.
    return Arrays.stream(position.split(":", 2)).mapToInt(Integer::parseInt).toArray();
  }

  public void setCallIsReceived(boolean status){
    preferences.edit().putBoolean(this.CALL_IS_RECEIVED_KEY, status).commit();
  }

  public boolean getCallIsReceived() {
    return preferences.getBoolean(this.CALL_IS_RECEIVED_KEY, false);
  }

  public void setCallLogsIsRestored(boolean status){
    preferences.edit().putBoolean(this.CALL_LOG_IS_RESTORED_KEY, status).commit();
  }

  public boolean getCallLogsIsRestored() {
    return preferences.getBoolean(this.CALL_LOG_IS_RESTORED_KEY, false);
  }

  public void setCallData(String callData) {
    // A null callData removes the key, which is how the receiver clears it after a call.
    preferences.edit().putString(this.CALL_DATA_KEY, callData).commit();
  }

  /**
   * Never returns null. With no saved JSON the object keeps its default values, and when parsing
   * fails part way, the fields read before the failure are already set.
   */
  public PepperCallData getCallData() {
    String callDataJson = preferences.getString(this.CALL_DATA_KEY, null);
    PepperCallData callData = new PepperCallData();
    if(callDataJson != null) {
      try{
        callData.fromJson(callDataJson);
      } catch (Exception e) {
        Log.e(LOG_TAG, e.toString());
      }
    } else {
      Log.e(LOG_TAG, "Call data is empty");
    }
    return callData;
  }
}
