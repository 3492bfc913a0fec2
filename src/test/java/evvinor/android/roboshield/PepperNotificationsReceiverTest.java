/*
 * Feeds push intents to PepperNotificationsReceiver through handleIntent, as Firebase delivers
 * them, and records which pushes reach the default onMessageReceived path. A prescreener-set push
 * stores the call and rewrites the Pepper contact's name, label and photo. A call-finished push
 * resets that contact and posts a notification on the app's own channel. Any other shape of push
 * is expected to reach Firebase's handling and change nothing. Helpers read contact 7's rows back
 * and match its photo to an asset by colour.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PepperNotificationsReceiverTest {
  private static final String PEPPER = "+15550001111";
  private static final String CALLER = "+15559876543";

  /** Records what Firebase's own handling hands on to the app. */
  public static class Receiver extends PepperNotificationsReceiver {
    /**
     * Every message listed here went past the receiver's own handling; the tests expect this list
     * to be empty for the pushes the app handles.
     */
    final List<RemoteMessage> firebaseHandled = new ArrayList<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
      firebaseHandled.add(remoteMessage);
      // Calling super keeps the receiver's behaviour unchanged, so the list only records what
      // happened.
      super.onMessageReceived(remoteMessage);
    }
  }

  private Application app;
  private NotificationManager notifications;
  private PepperPreferences preferences;
  private Receiver receiver;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    ContactsProviderStandIn.addContact(app.getContentResolver(), 7, "RoboShield", PEPPER);
    notifications = app.getSystemService(NotificationManager.class);
    preferences = new PepperPreferences(app);
    // PepperNotificationsManager keeps a static INSTANCE, so clearing it stops one test's manager,
    // built on an earlier application, from leaking into the next test.
    ReflectionHelpers.setStaticField(PepperNotificationsManager.class, "INSTANCE", null);
    receiver = Robolectric.setupService(Receiver.class);
  }

  private static JSONObject payload(String status, String phoneType) throws Exception {
    // putOpt leaves phone_type out when it is null, so most cases carry no phone_type key.
    return new JSONObject().put("call_sid", "CA1").put("caller_status", status).put("caller_name", "Jane Roe")
        .put("intent_name", "Delivery").put("intent_query", "CALL ME BACK").put("from", CALLER)
        .put("pepper_phone_number", PEPPER).putOpt("phone_type", phoneType);
  }

  private static Intent push(Object params) {
    // The action and the from extra make the intent look like a message from Firebase.
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456");
    // With null there is no params extra, which is one of the pushes that fall through to
    // Firebase.
    return params == null ? intent : intent.putExtra("params", params.toString());
  }

  private static Intent push(String action, Object payload) throws Exception {
    // The payload is nested as a JSON string inside params, not as an object.
    return push(new JSONObject().put("action", action).put("payload", payload.toString()));
  }

  /** The Pepper contact's (contact 7) values of one column, one a row of the mimetype. */
  static List<String> values(Context app, String mimetype, String column) {
    List<String> values = new ArrayList<>();
    try (Cursor cursor = app.getContentResolver().query(Data.CONTENT_URI, new String[] {column},
        Data.CONTACT_ID + "=7 AND " + Data.MIMETYPE + "=?", new String[] {mimetype}, null)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }

  /** The asset whose colour the Pepper contact's photo has, or null without one. */
  private String avatar() throws Exception {
    byte[] photo;
    try (Cursor cursor = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Photo.PHOTO},
        Data.CONTACT_ID + "=7 AND " + Data.MIMETYPE + "=?", new String[] {Photo.CONTENT_ITEM_TYPE}, null)) {
      // Exactly one photo row is expected, even when its blob is null.
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      photo = cursor.getBlob(0);
    }
    if (photo == null) {
      return null;
    }
    // Compares a single pixel at (8, 8), which is enough when the assets differ in solid colour.
    int rgb = ImageIO.read(new ByteArrayInputStream(photo)).getRGB(8, 8);
    String nearest = null;
    int nearestDistance = Integer.MAX_VALUE;
    for (String name : app.getAssets().list("pepper")) {
      try (InputStream asset = app.getAssets().open("pepper/" + name)) {
        int other = ImageIO.read(asset).getRGB(8, 8);
        int distance = 0;
        // The shifts 0, 8 and 16 take blue, green and red and leave alpha out. Worked case:
        // 0x102030 against 0x112233 gives 3 + 2 + 1 = 6.
        for (int shift = 0; shift < 24; shift += 8) {
          distance += Math.abs((rgb >> shift & 0xff) - (other >> shift & 0xff));
        }
        // A strict less-than keeps the first asset listed when two distances are equal.
        if (distance < nearestDistance) {
          nearest = name;
          nearestDistance = distance;
        }
      }
    }
    return nearest;
  }

  @Test
  public void prescreenerSetStoresTheCallAndRewritesThePepperContact() throws Exception {
    // Set first, so the assertion below shows that prescreener-set clears the received flag.
    preferences.setCallIsReceived(true);
    receiver.handleIntent(push("prescreener-set", payload("verified", null)));

    assertEquals("CA1", preferences.getCallData().id);
    assertEquals(PEPPER, preferences.getPepperPhone());
    assertFalse(preferences.getCallIsReceived());
    assertEquals(List.of("Jane Roe"), values(app, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    assertEquals(List.of(PEPPER), values(app, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
    // The contact label combines the verified status with intent_name.
    assertEquals(List.of("\u2714\ufe0f Verified: Delivery"), values(app, Phone.CONTENT_ITEM_TYPE, Phone.LABEL));
    assertEquals("pepper-avatar-verified.jpg", avatar());
    // The push was handled here and never went on to Firebase.
    assertEquals(0, receiver.firebaseHandled.size());
  }

  @Test
  public void theCallerStatusPicksTheAvatarAndTheSupportLinesOverrideIt() throws Exception {
    // Each row gives the status, the phone_type and the expected asset. The two support phone
    // types replace the status avatar, while personal does not.
    String[][] cases = {
        {"spam", null, "pepper-avatar-spam.jpg"},
        {"unknown", null, "pepper-avatar-unverified.jpg"},
        {"verified", "idg_customer_support", "idg-customer-support.jpg"},
        {"spam", "aura_customer_support", "aura-customer-support.jpg"},
        {"spam", "personal", "pepper-avatar-spam.jpg"},
    };
    for (String[] c : cases) {
      receiver.handleIntent(push("prescreener-set", payload(c[0], c[1])));
      // The failure message names the status and phone type of the failing row.
      assertEquals(c[0] + " " + c[1], c[2], avatar());
    }
  }

  @Test
  public void callFinishedResetsTheContactAndPostsANotificationOnThePepperChannel() throws Exception {
    // An existing fallback channel is created first; the app is still expected to post on its own
    // channel.
    notifications.createNotificationChannel(
        new NotificationChannel("fcm_fallback_notification_channel", "Misc", NotificationManager.IMPORTANCE_DEFAULT));
    // Bob's contact holds the caller's number, so the summary comes from the contact and not from
    // the payload.
    ContactsProviderStandIn.addContact(app.getContentResolver(), 8, "Bob Caller", CALLER);
    receiver.handleIntent(push("prescreener-set", payload("verified", null)));
    receiver.handleIntent(push("call-finished", payload("verified", null))
        .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Call finished").putExtra("gcm.n.body", "Jane left a message"));

    assertNull(preferences.getCallData().id);
    assertEquals(List.of("RoboShield"), values(app, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    assertEquals(List.of("Automatic call forwarding"), values(app, Phone.CONTENT_ITEM_TYPE, Phone.LABEL));
    // The photo row remains, but its blob is null after the reset.
    assertNull(avatar());

    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals("channel_pepper", notification.getChannelId());
    // The app creates channel_pepper itself when it posts.
    assertNotNull(notifications.getNotificationChannel("channel_pepper"));
    assertEquals("Call finished", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Jane left a message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Bob Caller", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
    // Tapping the notification opens MainActivity with the push's extras copied over.
    assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals("Jane left a message", opens.getStringExtra("gcm.n.body"));
    assertEquals(0, receiver.firebaseHandled.size());
  }

  @Test
  public void callFinishedFromAStrangerIsSummedUpWithThePayloadsCallerName() throws Exception {
    receiver.handleIntent(push("call-finished", payload("spam", null))
        .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Call finished").putExtra("gcm.n.body", "Spam call"));

    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // When no contact matches the caller, the payload's caller_name is used as the summary.
    assertEquals("Jane Roe", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
  }

  @Test
  public void callFinishedWithDataOnlyIsPostedWithTheCallersNameAndMessage() throws Exception {
    receiver.handleIntent(push("call-finished", payload("spam", null)));

    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // Without gcm.n extras, the title is the caller name and the text is the sentence-cased
    // intent_query.
    assertEquals("Jane Roe", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Call me back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(0, receiver.firebaseHandled.size());
  }

  @Test
  public void everyOtherPushGetsFirebasesOwnHandling() throws Exception {
    // In order: no params, no action, no payload, an action the app does not handle, and a payload
    // that is not JSON.
    Intent[] pushes = {
        push(null),
        push(new JSONObject().put("payload", payload("verified", null).toString())),
        push(new JSONObject().put("action", "prescreener-set")),
        push("call-started", payload("verified", null)),
        push("prescreener-set", "not json"),
    };
    for (Intent push : pushes) {
      receiver.handleIntent(push);
    }

    // Each of the five pushes reached Firebase once, and none stored a call, posted a notification
    // or renamed the contact.
    assertEquals(pushes.length, receiver.firebaseHandled.size());
    assertNull(preferences.getCallData().id);
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    assertEquals(List.of("RoboShield"), values(app, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
  }
}
