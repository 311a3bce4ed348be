/*
 * Owns the two status-bar notifications for the call screen: an ongoing in-call notice and a
 * missed-call notice. Each uses its own fixed ID, so the two can be posted and cancelled
 * independently. init must run before either setter, because the setters do nothing while
 * notificationManager is null. Each notification is built on first show and then cached, so
 * callerName and sessionId are fixed at that first build.
 */
package net.torvonia.app.xstapp.avchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;

public class CallNotifier {
    /**
     * Separate IDs let the in-call and missed notices coexist and be cancelled independently.
     */
    private static final int NOTIFICATION_ID_IN_CALL = 111;
    private static final int NOTIFICATION_ID_MISSED = 112;

    private Context context;
    private Notification callNotification;
    private Notification missedCallNotification;
    private NotificationManager notificationManager;
    private String callerName;
    private long sessionId;

    public CallNotifier(Context context) {
        this.context = context;
    }

    public void init(String name, long sessionId) {
        callerName = name;
        this.sessionId = sessionId;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void ensureCallNotification() {
        if (callNotification == null) {
            // Tapping returns to the call screen; SINGLE_TOP reuses an instance already on top
            // instead of stacking a new one.
            Intent notifyIntent = new Intent(XSTApp.instance, AudioCallActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(XSTApp.instance, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Ongoing, so the notice stays until setCallNotificationShown(false) cancels it.
            callNotification = new NotificationCompat.Builder(XSTApp.instance)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(callerName).setContentText("通话中...")
                    .setOngoing(true).setContentIntent(pendingIntent).build();
        }
    }

    private void ensureMissedCallNotification() {
        if (missedCallNotification == null) {
            Intent notifyIntent = new Intent(XSTApp.instance, MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // sid carries the session id given to init, which is -1 when the activity had none.
            notifyIntent.putExtra("sid", sessionId);
            PendingIntent pendingIntent = PendingIntent.getActivity(XSTApp.instance, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String message = XSTApp.instance.getName() + ": 【网络通话】";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(XSTApp.instance)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(context.getString(R.string.avchat_no_pickup_call))
                    .setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent);

            // Defaults follow the app's vibrate and ring settings; with both off, no defaults are
            // set and the notice makes no sound or vibration.
            boolean enableVibrate = XSTApp.instance.isVibrateOn();
            boolean enableRing = XSTApp.instance.isRingOn();

            if (enableVibrate && enableRing) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (enableVibrate) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else if (enableRing) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            missedCallNotification = builder.build();
        }
    }

    /**
     * Showing builds the cached notification when needed; posting again under the same ID replaces
     * the notice rather than adding a second one.
     */
    public void setCallNotificationShown(boolean shown) {
        if (notificationManager != null) {
            if (shown) {
                ensureCallNotification();
                notificationManager.notify(NOTIFICATION_ID_IN_CALL, callNotification);
            } else {
                notificationManager.cancel(NOTIFICATION_ID_IN_CALL);
            }
        }
    }

    /**
     * Same pattern as the in-call notice; the missed notice also clears itself when tapped because
     * of setAutoCancel.
     */
    public void setMissedCallNotificationShown(boolean shown) {
        if (notificationManager != null) {
            if (shown) {
                ensureMissedCallNotification();
                notificationManager.notify(NOTIFICATION_ID_MISSED, missedCallNotification);
            } else {
                notificationManager.cancel(NOTIFICATION_ID_MISSED);
            }
        }
    }
}
