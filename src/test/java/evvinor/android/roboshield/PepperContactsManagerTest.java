/*
 * Checks PepperContactsManager against contacts served by ContactsProviderStandIn. It covers
 * looking up names by phone number, doing nothing at all while READ_CONTACTS is denied, and
 * rewriting the Pepper contact from stored call data so that only that contact's name and phone
 * rows change.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PepperContactsManagerTest {
  private Application app;
  private PepperContactsManager contacts;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    ContactsProviderStandIn.addContact(app.getContentResolver(), 1, "Alice", "+15551234567");
    ContactsProviderStandIn.addContact(app.getContentResolver(), 2, "Bob", "+15557654321");
    contacts = new PepperContactsManager(app);
  }

  @Test
  public void findsTheNameOfAContactsNumberAndNoneForAStranger() {
    assertEquals(List.of("Bob"), contacts.getContactNamesByPhoneNumber("+15557654321"));
    // A number that belongs to no contact gives an empty list, not null.
    assertEquals(List.of(), contacts.getContactNamesByPhoneNumber("+15559876543"));
  }

  @Test
  public void withoutReadContactsNothingIsWrittenOrFound() {
    PepperPreferences preferences = new PepperPreferences(app);
    // The Pepper number here is Bob's, so a write that went through would rename Bob to Jane.
    preferences.setPepperPhone("+15557654321");
    preferences.setCallData("{\"caller_status\":\"spam\",\"caller_name\":\"Jane\",\"pepper_phone_number\":\"+15557654321\"}");
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    // Both writes run while permission is denied; the lookup after permission is granted again
    // shows Bob kept his name.
    contacts.updateContactFromCallData(preferences);
    contacts.resetPepperContact(preferences);
    // The lookup is also empty while the permission is denied, even though Bob's number exists.
    assertEquals(List.of(), contacts.getContactNamesByPhoneNumber("+15557654321"));

    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    assertEquals(List.of("Bob"), contacts.getContactNamesByPhoneNumber("+15557654321"));
  }

  @Test
  public void anUpdateLeavesOtherContactsAndThePepperContactsOtherRows() {
    // Alice's number holds all of the Pepper number's digits.
    ContactsProviderStandIn.addContact(app.getContentResolver(), 7, "RoboShield", "+1555123456");
    // An extra email row on the Pepper contact checks that the update leaves rows of other
    // mimetypes alone.
    ContentValues email = new ContentValues();
    email.put(Data.RAW_CONTACT_ID, 7);
    email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
    email.put(Email.ADDRESS, "forwarding@example.com");
    email.put(Email.TYPE, Email.TYPE_WORK);
    app.getContentResolver().insert(Data.CONTENT_URI, email);
    PepperPreferences preferences = new PepperPreferences(app);
    // Only the call data gives the Pepper number in this test; nothing calls setPepperPhone.
    preferences.setCallData("{\"caller_status\":\"spam\",\"caller_name\":\"Jane\",\"pepper_phone_number\":\"+1555123456\"}");

    contacts.updateContactFromCallData(preferences);
    // A match on contained digits would also rename Alice; she keeps her name.
    assertEquals(List.of("Alice"), contacts.getContactNamesByPhoneNumber("+15551234567"));
    assertEquals(List.of("Jane"), contacts.getContactNamesByPhoneNumber("+1555123456"));
    // The email row keeps its TYPE_WORK value, so the update neither deleted nor rewrote it.
    assertEquals(List.of(String.valueOf(Email.TYPE_WORK)),
        PepperNotificationsReceiverTest.values(app, Email.CONTENT_ITEM_TYPE, Email.TYPE));
  }
}
