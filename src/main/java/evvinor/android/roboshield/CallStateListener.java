/*
 * A call-state callback with an empty handler, overridden wherever it is registered.
 */
package evvinor.android.roboshield;

import android.telephony.TelephonyCallback;

class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {

	@Override
	public void onCallStateChanged(int state) {
	}
}
