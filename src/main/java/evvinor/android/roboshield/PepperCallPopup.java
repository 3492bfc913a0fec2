/*
 * A draggable overlay window that shows the stored call's message above other apps, including the
 * lock screen, without taking focus. show reads the call data and the saved vertical position from
 * PepperPreferences. If the id or intent query is missing, it clears the call-received flag and
 * stops; otherwise it starts a PepperCallStateListener and adds itself to the WindowManager. The
 * listener removes the window once the call goes idle or off-hook, and the Dismiss button removes
 * it directly. Dragging moves the window vertically and saves the final y for later popups, and a
 * one-shot layout pass trims the message to two lines.
 */
package evvinor.android.roboshield;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PepperCallPopup extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
{
	private final WindowManager windowManager;

	private final WindowManager.LayoutParams layoutParams;

	private final PepperPreferences preferences;

	private final PepperCallStateListener callStateListener;

	/**
	 * Raw screen y of the last touch event, so each move shifts the window by the difference.
	 */
	private int previousY;

	private static final String LOG_TAG = "PepperCallPopup";

	public  PepperCallPopup(Context context) {
		super(context);

		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.preferences = new PepperPreferences(context);
		// Hide when the call goes idle or off-hook
		this.callStateListener = new PepperCallStateListener(context, state -> {
			if (state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				hide();
			}
		});

		// The layout is inflated without attaching and then added explicitly, so this FrameLayout
		// is its parent.
		View rootView = LayoutInflater.from(context).inflate(R.layout.pepper_call_popup_layout, this, false);
		addView(rootView);

		// Full width and content height. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps
		// permission, and FLAG_NOT_FOCUSABLE lets key input reach the call screen behind.
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
		);
		Log.i(LOG_TAG, "Popup is created");
	}

	public void show()
	{
		var data = preferences.getCallData();
		var position = preferences.getCallPopupPosition();

		if (position != null) {
			// Only the vertical offset is restored; the horizontal position is saved as 0.
			this.layoutParams.y = position[1];
		}
		if (data.id == null) {
			// Clearing the flag that PepperCallReceiver set lets a later ringing broadcast try
			// again. It also keeps the receiver's idle branch from running its post-call reset.
			preferences.setCallIsReceived(false);
			Log.i(LOG_TAG, "Ignore show popup, data is empty");
			return;
		}
		if (data.intentQuery == null) {
			preferences.setCallIsReceived(false);
			Log.i(LOG_TAG, "Ignore show popup, intent query is empty");
			return;
		}

		TextView caller = this.findViewById(R.id.pepper_call_popup_caller);
		caller.setText("\u201c" + data.getMessage() + "\u201d");
		// Registered before addView, so the line count is read on the first layout pass.
		caller.getViewTreeObserver().addOnGlobalLayoutListener(this);

		TextView dismiss = this.findViewById(R.id.pepper_call_popup_button);
		dismiss.setOnClickListener(v -> {
			this.windowManager.removeView(this);
			Log.i(LOG_TAG, "Popup hided on Dismiss click");
		});

		// The listener starts before the window is added, so an idle or off-hook state can take it
		// down again.
		this.callStateListener.start();
		this.windowManager.addView(this, this.layoutParams);
		Log.i(LOG_TAG, "Popup showed from " + data.from);
	}

	private void hide()
	{
		this.callStateListener.stop();

		// After Dismiss the view is already detached and its window token is null, so removeView
		// is not called a second time.
		if (this.getWindowToken() != null) {
			this.windowManager.removeView(this);
		}
		Log.i(LOG_TAG, "Popup hided on call finished");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			// Returning true on ACTION_DOWN is what makes the following MOVE and UP events arrive
			// here.
			case MotionEvent.ACTION_DOWN:
				this.previousY = (int)event.getRawY();
				return true;
			case MotionEvent.ACTION_MOVE:
				int rawY = (int)event.getRawY();
				int yMoved = rawY - this.previousY;
				// Example: previousY 500 and rawY 520 move the window down 20 pixels, and 520
				// becomes the next reference.
				this.layoutParams.y += yMoved;
				this.windowManager.updateViewLayout(this, this.layoutParams);
				this.previousY = rawY;
				return true;
			case MotionEvent.ACTION_UP:
				this.preferences.setCallPopupPosition(0, this.layoutParams.y);
				return true;
		}
		return false;
	}

	@Override
	public void onGlobalLayout() {
		TextView message = this.findViewById(R.id.pepper_call_popup_caller);
		// The listener is removed first because setText below triggers another layout, which would
		// otherwise call this method again.
		message.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		int lines = message.getLineCount();
		Log.i(LOG_TAG, "Message lines count " + lines);
		if (lines > 0 && lines <= 2) {
			message.setText(message.getText().toString());
		}
		if (lines > 2) {
			// getLineEnd(1) is the character offset just past the second line. Cutting 4
			// characters earlier leaves room for the ellipsis and closing quote, so an end of 80
			// keeps 76 characters plus "...”".
			int endOfSecondLine = message.getLayout().getLineEnd(1);
			String ellipsisMessage = message.getText().subSequence(0, endOfSecondLine - 4) + "...\u201d";
			message.setText(ellipsisMessage);
		}
	}
}
