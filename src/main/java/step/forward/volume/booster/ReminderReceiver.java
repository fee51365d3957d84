/*
 * Turns the reminder alarm into a notification that uses MainActivity's shared builder, so it
 * opens the app when tapped. Each firing replaces the previous reminder, because it always posts
 * under REMINDER_ID.
 */
package step.forward.volume.booster;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that MainActivity.updateAppReminder schedules and posts the reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Auto-cancel removes the reminder once tapped, while the separate ongoing status notification
     * stays.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                MainActivity.REMINDER_ID,
                MainActivity.notification(context, R.string.reminder).setAutoCancel(true).build());
    }
}
