/*
 * Screens calls through PepperCallScreening built by Robolectric and reads back the response the
 * service gave. An incoming call from a stranger is expected to be rejected outright, with all
 * four rejection flags set together. Contacts, outgoing calls, the Pepper number itself, calls
 * while forwarding is off and calls without contacts permission are let through.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;

@RunWith(RobolectricTestRunner.class)
public class PepperCallScreeningTest {
  private static final String PEPPER = "+15550001111";

  private Application app;
  private PepperCallScreening service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    // Alice is stored with a country code and spaces, unlike the bare ten digits one test dials.
    ContactsProviderStandIn.addContact(app.getContentResolver(), 1, "Alice", "+1 555 123 4567");
    setForwarding(app, "true");
    new PepperPreferences(app).setPepperPhone(PEPPER);
    service = Robolectric.setupService(PepperCallScreening.class);
  }

  /** As the JavaScript onboarding writes it. */
  static void setForwarding(Context app, String enabled) {
    // The flag is stored as a string, not a boolean, so callers pass "true" or "false".
    app.getSharedPreferences("group.com.anchorfree.roboshield", Context.MODE_PRIVATE)
        .edit().putString("pepper.call-forwarding-is-enabled", enabled).commit();
  }

  private boolean rejected(String number, int direction) {
    Call.Details details = CallDetailsBuilder.newBuilder()
        .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
        .setCallDirection(direction)
        .build();
    service.onScreenCall(details);
    // Reads the response from the most recent onScreenCall; calling get fails if the service never
    // answered.
    CallResponse response = shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    List<Boolean> flags = List.of(response.getRejectCall(), response.getDisallowCall(),
        response.getSkipNotification(), response.getSkipCallLog());
    // Worked case: [true, true, true, true] contains no false, so the check passes, while [true,
    // false, true, true] contains false and fails. The reject flag is then returned as the
    // verdict.
    assertTrue("all or none of the rejection flags: " + flags, !flags.contains(!flags.get(0)));
    return flags.get(0);
  }

  @Test
  public void rejectsAnIncomingStrangerAndACallWithoutHandle() {
    assertTrue(rejected("+15559876543", Call.Details.DIRECTION_INCOMING));
    // A call with no handle counts as a stranger and is rejected too.
    assertTrue(rejected(null, Call.Details.DIRECTION_INCOMING));
  }

  @Test
  public void letsThroughAContactByThePlatformsNumberMatchAndOutgoingCalls() {
    // This passes only if the lookup uses the platform's number matching rather than exact string
    // equality.
    assertEquals(false, rejected("5551234567", Call.Details.DIRECTION_INCOMING));
    assertEquals(false, rejected("+15559876543", Call.Details.DIRECTION_OUTGOING));
  }

  @Test
  public void letsThroughPeppersOwnNumber() {
    // Calls from the Pepper number are let through even though it is not among the contacts added
    // in setUp.
    assertEquals(false, rejected(PEPPER, Call.Details.DIRECTION_INCOMING));
  }

  @Test
  public void letsAStrangerThroughWhileForwardingIsOff() {
    setForwarding(app, "false");
    assertEquals(false, rejected("+15559876543", Call.Details.DIRECTION_INCOMING));
  }

  @Test
  public void letsAStrangerThroughWithoutReadContacts() {
    // Without READ_CONTACTS no one can be confirmed as a contact, yet the stranger is let through
    // instead of rejected.
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    assertEquals(false, rejected("+15559876543", Call.Details.DIRECTION_INCOMING));
  }
}
