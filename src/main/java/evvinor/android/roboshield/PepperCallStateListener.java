/*
 * Wraps call-state listening in start and stop, passing each state integer to the callback given
 * at construction. On API 31 and later it registers a CallStateListener subclass through
 * registerTelephonyCallback on the main executor. Earlier versions use the PhoneStateListener
 * listen API. stop removes whichever kind start created, so stop must follow start.
 */
package evvinor.android.roboshield;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.function.Consumer;

public class PepperCallStateListener
{
	private final Context context;

	private final TelephonyManager telephonyManager;

	/**
	 * Set only by start on API 31 and later; the PhoneStateListener field below is used on earlier
	 * versions.
	 */
	private CallStateListener callStateListener;

	private PhoneStateListener phoneStateListener;

	private final Consumer<Integer> callback;

	private static final String LOG_TAG = "PepperCallStateListener";

	public PepperCallStateListener(Context context, Consumer<Integer> callback) {
		this.context = context;
		this.callback = callback;
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void start()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			this.callStateListener = new CallStateListener() {
				@Override
				public void onCallStateChanged(int state) {
					PepperCallStateListener.this.callback.accept(state);
				}
			};

			// Using the main executor runs the callback on the main thread, where PepperCallPopup
			// removes its view. On these versions the call-state callback requires the
			// READ_PHONE_STATE permission.
			this.telephonyManager.registerTelephonyCallback(this.context.getMainExecutor(), this.callStateListener);

			Log.i(LOG_TAG, "Register call state listener using registerTelephonyCallback");
		} else {
			this.phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String phoneNumber) {
					PepperCallStateListener.this.callback.accept(state);
				}
			};

			this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			Log.i(LOG_TAG, "Register call state listener using listen");
		}
	}

	public void stop ()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Passes the listener created by start, which must already have been called.
			this.telephonyManager.unregisterTelephonyCallback(this.callStateListener);

			Log.i(LOG_TAG, "Unregister call state listener using unregisterTelephonyCallback");
		} else {
			// LISTEN_NONE removes every event this listener was registered for.
			this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);

			Log.i(LOG_TAG, "Unregister call state listener using listen");
		}
	}
}
