/*
 * Checks the settings screen and the settings it controls: the menu and back-stack navigation, the
 * doubleClick back rule, the ongoing notification and the daily reminder. Each test starts from
 * the boost screen, opens settings through the menu, toggles a row, then reads the stored key and
 * the notification or alarm that MainActivity updates. openSettings idles the looper because the
 * fragment transaction is committed asynchronously.
 */
package step.forward.volume.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.widget.CheckBox;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingsScreenTest extends AppTest {

    private static void openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
    }

    private static boolean showsUpArrow(MainActivity activity) {
        // Tests the up-arrow bit in the action bar's display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static void assertOnBoostScreen(MainActivity activity) {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BoostFragment);
        assertEquals("Volume Booster", text(activity, R.id.toolbar_title));
        assertFalse(showsUpArrow(activity));
    }

    @Test
    public void menuOpensSettingsWhereRowsToggleAndUpOrBackReturn() {
        MainActivity activity = start();
        openSettings(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals(context.getString(R.string.settings), text(activity, R.id.toolbar_title));
        assertEquals(context.getString(R.string.custFont1), text(activity, R.id.toolbar_subtitle));
        assertTrue(showsUpArrow(activity));

        // Tapping a row toggles its checkbox and stores the new value; doubleClick is now on,
        // which the back checks below rely on.
        activity.findViewById(R.id.doubleClickLayout).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.doubleClickSwitch)).isChecked());
        assertTrue(prefs().getBoolean("doubleClick", false));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertOnBoostScreen(activity);

        openSettings(activity);
        // Even with doubleClick on, Back with settings open only pops the stack, since the back
        // stack count is 1, so no toast appears and the activity keeps running.
        activity.onBackPressed();
        idle();
        assertOnBoostScreen(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubleClickDecidesHowManyBacksLeave() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        prefs().edit().putBoolean("doubleClick", true).commit();
        activity = start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Advancing 2500 ms moves past the 2000 ms window, so the next press counts as a first
        // press again and only shows the toast; the press right after it falls inside the window
        // and finishes the activity.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationFollowsBoostedAndItsSwitch() {
        MainActivity activity = start();
        Notification posted = notifications().getNotification(MainActivity.NOTIFICATION_ID);
        assertEquals("Volume is not boosted", textOf(posted));
        // The ongoing flag comes from setOngoing in updateNotification.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), opens(posted));

        openSettings(activity);
        activity.findViewById(R.id.notificationLayout).performClick();
        assertFalse(prefs().getBoolean("notificationIcon", true));
        assertNull(notifications().getNotification(MainActivity.NOTIFICATION_ID));
    }

    @Test
    public void reminderIsADayAheadPostsWhenFiredAndFollowsItsSwitch() throws Exception {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Allows 1000 ms of slack, since the alarm time was taken during start and not at this
        // moment.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 1000);

        // Sending the stored PendingIntent delivers the broadcast to ReminderReceiver; idle lets
        // it run before the notification is read.
        alarm.operation.send();
        idle();
        Notification reminder = notifications().getNotification(MainActivity.REMINDER_ID);
        assertEquals(context.getString(R.string.reminder), textOf(reminder));
        assertEquals(MainActivity.class.getName(), opens(reminder));

        openSettings(activity);
        // Switching the reminder off should cancel the alarm, so no alarm is left scheduled.
        activity.findViewById(R.id.appReminderLayout).performClick();
        assertFalse(prefs().getBoolean("appReminder", true));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
