package t;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Tells whether this app may show notifications. */
public class n_2 {

    private final NotificationManagerCompat notificationManager;

    private n_2(NotificationManagerCompat notificationManager) {
        this.notificationManager = notificationManager;
    }

    public static n_2 d(Context context) {
        return new n_2(NotificationManagerCompat.from(context));
    }

    /** hasNotificationPermission */
    public boolean a() {
        return notificationManager.areNotificationsEnabled();
    }
}
