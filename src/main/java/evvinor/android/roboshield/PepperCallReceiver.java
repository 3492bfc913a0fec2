/*
 * Reacts to phone-state broadcasts, but only while call forwarding is enabled in
 * PepperPreferences. On ringing it shows a PepperCallPopup once, with the call-received flag as a
 * guard against repeats. On idle after such a call, it clears the flag and the stored call data
 * and has PepperContactsManager reset the Pepper contact. Other states are ignored.
 */
package evvinor.android.roboshield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PepperCallReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "PepperCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (!action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            return;
        }
        PepperPreferences preferences = new PepperPreferences(context);

        if (!preferences.getCallForwardingIsEnabled()) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.i(LOG_TAG, "Receive call state: " + state);

        // Idle without the flag set means no popup was pending, so it falls through to the ringing
        // check and returns.
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && preferences.getCallIsReceived()) {
            var contactsManager = new PepperContactsManager(context);

            Log.i(LOG_TAG, "Start to make post-updates");

            preferences.setCallIsReceived(false);
            preferences.setCallData(null);
            contactsManager.resetPepperContact(preferences);
            return;
        }
        if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            return;
        }
        Log.i(LOG_TAG, "Call is received: " + preferences.getCallIsReceived());

        // A repeated ringing broadcast during the same call stops here.
        if (preferences.getCallIsReceived()) {
            return;
        }
        preferences.setCallIsReceived(true); // Prevent multiple call popups
        Log.i(LOG_TAG, "Init call popup");

        (new PepperCallPopup(context)).show();
    }
}
