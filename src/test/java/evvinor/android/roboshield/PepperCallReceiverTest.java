/*
 * Drives the phone-state receiver the way the system does: it sets the telephony call state,
 * broadcasts PHONE_STATE_CHANGED and drains the main looper, then inspects the views added through
 * the window manager. Setup registers ContactsProviderStandIn with one contact holding the Pepper
 * number, grants contacts and phone-state permissions, turns forwarding on and stores a call. The
 * tests cover the ringing popup and when it is withheld, how its message is trimmed, dragging and
 * the remembered position, dismissal, hiding when the call goes off hook, and the reset of the
 * call data and the Pepper contact after a received call ends.
 */
package evvinor.android.roboshield;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static evvinor.android.roboshield.PepperCallScreeningTest.setForwarding;
import static evvinor.android.roboshield.PepperNotificationsReceiverTest.values;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PepperCallReceiverTest {
  /**
   * Matches the number of contact 7 in setUp, so the reset test can read that contact back.
   */
  private static final String PEPPER = "+15550001111";
  /**
   * The %s is filled with intent_query. Inside the JSON, \\n becomes a real newline once the JSON
   * is parsed.
   */
  private static final String CALL = "{\"call_sid\":\"CA1\",\"from\":\"+15559876543\",\"caller_status\":\"verified\","
      + "\"intent_query\":\"%s\"}";

  private Application app;
  private PepperPreferences preferences;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    ContactsProviderStandIn.addContact(app.getContentResolver(), 7, "Caller Name", PEPPER);
    // Forwarding is on by default here; one test turns it off to check that the popup is withheld.
    setForwarding(app, "true");
    preferences = new PepperPreferences(app);
    preferences.setPepperPhone(PEPPER);
    preferences.setCallData(String.format(CALL, "CALL ME BACK"));
  }

  /** As the system does: the call state changes, then PHONE_STATE is broadcast. */
  private void broadcast(String state) {
    // Maps the broadcast state to the matching TelephonyManager state so that the polled state and
    // the broadcast never disagree.
    setCallState(state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
        : state.equals(TelephonyManager.EXTRA_STATE_IDLE) ? TelephonyManager.CALL_STATE_IDLE
        : TelephonyManager.CALL_STATE_OFFHOOK);
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    // Idling the main looper delivers the broadcast and runs anything it posts before the test
    // asserts.
    shadowOf(getMainLooper()).idle();
  }

  private void setCallState(int state) {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
    // Also idles, so call-state listeners registered by the popup see the change at once.
    shadowOf(getMainLooper()).idle();
  }

  private List<View> popups() {
    ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return windowManager.getViews();
  }

  private String message(View popup) {
    return ((TextView) popup.findViewById(R.id.pepper_call_popup_caller)).getText().toString();
  }

  private void touch(View popup, int action, int rawY) {
    // The arguments are down time, event time, action, x and y; x is 0 and y is rawY, and with no
    // offset applied getRawY returns the same value.
    popup.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, rawY, 0));
  }

  @Test
  public void ringingShowsTheQuotedMessageOncePerCall() {
    preferences.setCallLogsIsRestored(true);
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    // A second RINGING for the same call must not add a second popup.
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);

    assertEquals(1, popups().size());
    // The message is sentence-cased and wrapped in curly quotes.
    assertEquals("\u201cCall me back\u201d", message(popups().get(0)));
  }

  @Test
  public void ringingShowsNothingWithoutCallSidOrIntentQueryOrForwarding() {
    // Without call_sid, the ringing call is not marked as received.
    preferences.setCallData("{\"intent_query\":\"CALL ME BACK\"}");
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    assertFalse(preferences.getCallIsReceived());

    // Without intent_query, nothing is marked either.
    preferences.setCallData("{\"call_sid\":\"CA1\"}");
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    assertFalse(preferences.getCallIsReceived());

    preferences.setCallData(String.format(CALL, "CALL ME BACK"));
    // With valid call data but forwarding off, there is still no receipt and no popup.
    setForwarding(app, "false");
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    assertFalse(preferences.getCallIsReceived());
    assertEquals(0, popups().size());
  }

  @Test
  public void aMessageLongerThanTwoLinesIsCutAtTheEndOfLineTwo() {
    preferences.setCallData(String.format(CALL, "CALL ME\\nABOUT THE PARCEL\\nAT THE DOOR"));
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);

    // Worked case: line two, "about the parcel", is 16 characters, and its last three are replaced
    // with "...", giving "about the par..."; line three is dropped.
    assertEquals("\u201cCall me\nabout the par...\u201d", message(popups().get(0)));
  }

  @Test
  public void draggingMovesThePopupAndTheNextOneOpensWhereItWasLeft() {
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    View popup = popups().get(0);
    touch(popup, MotionEvent.ACTION_DOWN, 500);
    touch(popup, MotionEvent.ACTION_MOVE, 540);
    touch(popup, MotionEvent.ACTION_MOVE, 530);
    // The offset follows the total movement from the down point, not the sum of the moves: 530
    // minus 500 is 30, so the last move of minus 10 is not added on top of plus 40.
    assertEquals(30, ((WindowManager.LayoutParams) popup.getLayoutParams()).y);
    touch(popup, MotionEvent.ACTION_UP, 530);
    // Lifting the finger stores the position as {x, y}.
    assertArrayEquals(new int[] {0, 30}, preferences.getCallPopupPosition());

    broadcast(TelephonyManager.EXTRA_STATE_IDLE);
    // The IDLE broadcast cleared the call data, so it is stored again before the next ring.
    preferences.setCallData(String.format(CALL, "CALL ME BACK"));
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    assertEquals(1, popups().size());
    assertEquals(30, ((WindowManager.LayoutParams) popups().get(0).getLayoutParams()).y);
  }

  @Test
  public void dismissRemovesThePopupAndTheCallsEndStopsListening() {
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    // Clicking the popup button removes the window at once.
    popups().get(0).findViewById(R.id.pepper_call_popup_button).performClick();
    assertEquals(0, popups().size());

    setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    setCallState(TelephonyManager.CALL_STATE_IDLE);
    // After a dismissal the listener still runs until the call ends, and it logs the end exactly
    // once; this message text is matched exactly.
    assertEquals(1, ShadowLog.getLogsForTag("PepperCallPopup").stream()
        .filter(log -> log.msg.equals("Popup hided on call finished")).count());
  }

  @Test
  public void theCallGoingOffHookHidesThePopup() {
    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    // Going off hook alone removes the popup, with no IDLE broadcast needed.
    setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    assertEquals(0, popups().size());
  }

  @Test
  public void idleAfterAReceivedCallClearsTheCallAndResetsThePepperContact() {
    // IDLE before any received call leaves the stored call data in place.
    broadcast(TelephonyManager.EXTRA_STATE_IDLE);
    assertEquals("CA1", preferences.getCallData().id);

    broadcast(TelephonyManager.EXTRA_STATE_RINGING);
    broadcast(TelephonyManager.EXTRA_STATE_IDLE);

    assertFalse(preferences.getCallIsReceived());
    assertNull(preferences.getCallData().id);
    // After the reset, the Pepper contact has the given name RoboShield, keeps its number, gets
    // the fixed label shown and has an empty photo row.
    assertEquals(List.of("RoboShield"), values(app, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    assertEquals(List.of(PEPPER), values(app, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    assertEquals(List.of("Automatic call forwarding"), values(app, Phone.CONTENT_ITEM_TYPE, Phone.LABEL));
    assertEquals(Collections.singletonList(null), values(app, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO));
  }
}
