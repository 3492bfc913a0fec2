/*
 * Posts high-priority notifications through one shared instance, which makes sure its channel
 * exists when it is first created. postNotification builds a big-text notification with a bold
 * title and a summary line. Tapping it brings up MainActivity carrying the extras of the intent
 * that caused the notification. Each notification gets its own id, so new ones add to the shade
 * rather than replacing older ones.
 */
package evvinor.android.roboshield;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

public class PepperNotificationsManager {
    private final String LOG_TAG = "PepperNotificationsManager";
    private final String CHANNEL_ID = "channel_pepper";
    private final String CHANNEL_NAME = "Channel Pepper";

    private final Context context;
    /**
     * Declared volatile so that a thread which sees the instance also sees its finished
     * construction, as the double-checked locking below needs.
     */
    private static volatile PepperNotificationsManager INSTANCE;

    private PepperNotificationsManager(Context context) {
        this.context = context;
        initNotificationsChannel();
    }

    /**
     * Only the first call's context is kept; later callers get the same instance whatever context
     * they pass.
     */
    public static PepperNotificationsManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PepperNotificationsManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PepperNotificationsManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private void initNotificationsChannel() {
        Log.d(LOG_TAG, "Initialize notifications channel.");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.getNotificationChannels().forEach(it ->
                                                                      Log.d(LOG_TAG, "Found notification channel with id: " + it.getId()));

        // The channel is created whenever it is missing, even when the app has other channels.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // High importance lets the notifications pop up on screen. Vibration is set only at
            // creation, since an existing channel keeps its settings.
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void postNotification(String
                                         title, String message, String additionalMessageText, Intent intent) {
        Log.d(LOG_TAG, "Post notification.");

        Intent resultIntent = new Intent(context , MainActivity.class);
        resultIntent.putExtras(intent.getExtras());
        // An existing MainActivity in the task is brought to the top and receives the intent in
        // onNewIntent, instead of a new copy being started.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Every notification shares request code 0, and FLAG_UPDATE_CURRENT replaces the extras of
        // the existing PendingIntent, so any posted notification opens MainActivity with the
        // latest extras. Android 12 and later require the mutability flag to be stated.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent,
                                          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Spannable titleSpannable = new SpannableString(title);
        titleSpannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                title.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Notification.BigTextStyle bigNotificationStyle =
                new Notification.BigTextStyle();
        bigNotificationStyle.setBigContentTitle(titleSpannable);
        bigNotificationStyle.bigText(message);
        bigNotificationStyle.setSummaryText(additionalMessageText);

        // ID_NULL: no "notification_icon" drawable exists, so the launcher icon is used instead.
        int notificationIconId =
                context.getResources().getIdentifier("notification_icon", "drawable",
                                                     context.getPackageName());

        if (notificationIconId == Resources.ID_NULL) {
            notificationIconId = context.getApplicationInfo().icon;
        }

        Notification.Builder notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(titleSpannable)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setStyle(bigNotificationStyle)
                .setSmallIcon(notificationIconId)
                .setAutoCancel(true);

        // The nanosecond clock cut to its low 32 bits gives a new id on each call, so earlier
        // notifications are kept.
        int notificationId = (int) System.nanoTime();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.build());
    }
}
