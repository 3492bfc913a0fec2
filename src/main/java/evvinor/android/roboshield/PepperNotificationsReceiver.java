/*
 * Receives Firebase Cloud Messaging pushes and takes over those whose data carries a "params" JSON
 * with an "action" and a "payload". A "prescreener-set" push saves the call data and the Pepper
 * number, then rewrites the Pepper contact for the coming call. A "call-finished" push resets that
 * contact, clears the saved call data and posts a notification about the caller. Any other push,
 * or one that fails to parse or handle, goes to the default Firebase handling.
 */
package evvinor.android.roboshield;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class PepperNotificationsReceiver extends FirebaseMessagingService {
  private static final String LOG_TAG = "PepperNotificationsReceiver";
  /**
   * Built at field initialisation, with the service itself as its Context.
   */
  private  final PepperContactsManager contactsManager = new PepperContactsManager(this);

  @Override
  public void onNewToken(@NonNull String token) {

    super.onNewToken(token);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

    super.onMessageReceived(remoteMessage);
  }

  /**
   * The lint suppression covers the paths that handle the push here without calling
   * super.handleIntent.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  public void handleIntent(final Intent intent) {
    // Pushes carrying Pepper call params are handled here; all others fall back to the default handling.
    final RemoteMessage message = new RemoteMessage(intent.getExtras());
    Map<String, String> data = message.getData();
    String payloadJsonString = data.get("params");
    Log.d(LOG_TAG, "Push message received: " + payloadJsonString);
    if (payloadJsonString == null) {
      super.handleIntent(intent);
    } else {
      try {
        JSONObject messageJsonObject = new JSONObject(payloadJsonString);
        if (messageJsonObject.isNull("action") || messageJsonObject.isNull("payload")) {
          Log.d(LOG_TAG, "Skip push without action/payload");
          super.handleIntent(intent);
        } else {
          PepperCallData callData = new PepperCallData();
          // The payload is parsed before the action is checked, so bad payload JSON sends even an
          // unknown action to the catch.
          callData.fromJson(messageJsonObject.getString("payload"));

          if(messageJsonObject.getString("action").equals("call-finished")) {
            Log.d(LOG_TAG, "Call finished push - reset all data");

            Context preferencesContext = this.getApplicationContext();
            PepperPreferences preferences = new PepperPreferences(preferencesContext);
            // The reset runs first: it reads the Pepper number kept under its own key, and the
            // call data is cleared right after.
            contactsManager.resetPepperContact(preferences);
            preferences.setCallData(null);

            // Names saved on the device for the caller's number take precedence over the name sent
            // in the payload.
            ArrayList<String> contactNames = contactsManager.getContactNamesByPhoneNumber(callData.from);

            String titleMessage = contactNames.isEmpty() || contactNames.get(0) == null
                    ? callData.getCallerName()
                    : contactNames.get(0);

            PepperNotificationsManager notificationsManager =
                    PepperNotificationsManager.getInstance(preferencesContext);

            RemoteMessage.Notification remoteNotification = message.getNotification();

            // A data-only push has no notification part: the caller and their message stand in.
            notificationsManager.postNotification(
                    remoteNotification != null ? remoteNotification.getTitle() : titleMessage,
                    remoteNotification != null ? remoteNotification.getBody() : callData.getMessage(),
                    titleMessage,
                    intent
            );

          } else if(messageJsonObject.getString("action").equals("prescreener-set")) {
            PepperPreferences preferences = new PepperPreferences(this.getApplicationContext());
            // Must be saved before updateContactFromCallData, which reads the call data back from
            // preferences rather than using callData.
            preferences.setCallData(messageJsonObject.getString("payload"));

            preferences.setPepperPhone(callData.pepperPhoneNumber);
            // Marks the new call as not yet received.
            preferences.setCallIsReceived(false);

            Log.d(LOG_TAG, "Call data: " + messageJsonObject.getString("payload"));
            contactsManager.updateContactFromCallData(preferences);
          } else {
            Log.d(LOG_TAG, "Skip push with not prescreener-set action");
            super.handleIntent(intent);
          }
        }
      } catch (Exception e) {
        // Any failure hands the push to the default handling and logs the error.
        super.handleIntent(intent);
        Log.e(LOG_TAG, e.toString());
      }
    }
  }
}
