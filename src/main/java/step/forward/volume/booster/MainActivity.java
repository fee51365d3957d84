/*
 * Runs the app's single screen, swapping a boost fragment and a settings fragment in one container
 * and setting the toolbar titles and up arrow from the fragment back stack. What the app shows
 * outside the screen comes from the shared preferences file: updateNotification reads
 * notificationIcon and boosted, updateAppReminder reads appReminder, and onBackPressed reads
 * doubleClick. Calling either update method again after one of those keys changes brings the
 * system notification or alarm in line with it, and BoostState does so for the reminder. onCreate
 * calls both, so every start reflects the stored settings. The static notification builder is
 * shared with ReminderReceiver, so both notifications carry the same channel and open this
 * activity.
 */
package step.forward.volume.booster;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Hosts the boost screen and, from the toolbar menu, the settings screen. Keeps the ongoing
 * notification and the reminder alarm in line with the settings stored in PREFS_NAME.
 */
public class MainActivity extends AppCompatActivity implements SettingsFragment.ToolbarTitleListener {

    /**
     * Preferences file name, shared with the tests through AppTest.prefs; stored settings are only
     * found under this exact name.
     */
    public static final String PREFS_NAME = "VolumeBooster";
    /**
     * Separate IDs keep the ongoing status and the reminder as two notifications; posting under
     * one ID replaces or cancels only that one.
     */
    static final int NOTIFICATION_ID = 1;
    static final int REMINDER_ID = 2;
    private static final String CHANNEL_ID = "volume_booster";
    /**
     * Longest gap, in uptime milliseconds, between two back presses that still counts as a double
     * press.
     */
    private static final long DOUBLE_CLICK_MILLIS = 2000;

    private SharedPreferences preferences;
    /**
     * Starts at Long.MIN_VALUE, so the first comparison is against Long.MIN_VALUE + 2000, which
     * cannot overflow and never exceeds the current uptime; the first back press therefore always
     * shows the toast.
     */
    private long backPressedAt = Long.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be assigned before the update calls at the end of onCreate and before any back
        // press reads it.
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The titles are drawn in the layout's own toolbar_title and toolbar_subtitle views by
        // setTitles, so the built-in title is hidden to avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setTitles(getString(R.string.app_name), getString(R.string.app_subtitle));

        final FragmentManager fragments = getSupportFragmentManager();
        // Back from the settings screen: the boost screen's titles come back and the arrow goes.
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means the boost screen is in the container again, whether Up or
                // Back popped the settings screen.
                if (fragments.getBackStackEntryCount() == 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    setTitles(getString(R.string.app_name), getString(R.string.app_subtitle));
                }
            }
        });
        // On recreation the fragment manager restores BoostFragment itself; adding another here
        // would leave two in the container.
        if (savedInstanceState == null) {
            fragments.beginTransaction().add(R.id.container, new BoostFragment()).commit();
        }
        // Runs on every creation, recreation included, so each start re-posts the notification and
        // pushes the reminder a full day past this moment.
        updateNotification();
        updateAppReminder();
    }

    /**
     * Part of ToolbarTitleListener, so the settings screen can set its own titles; the views are
     * looked up on each call.
     */
    @Override
    public void setTitles(String title, String subtitle) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        ((TextView) findViewById(R.id.toolbar_subtitle)).setText(subtitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The back stack entry is what later lets Back or Up return here: popping it brings
            // the count to zero and the listener restores the boost titles.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment()).addToBackStack(null).commit();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Pops the settings entry; the back stack listener then hides the arrow and restores
            // the titles.
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With doubleClick on, the boost screen leaves only on a second back within two seconds.
     */
    @Override
    public void onBackPressed() {
        // Uptime does not jump when the wall clock is changed, and the tests advance it through
        // the main looper.
        long now = SystemClock.uptimeMillis();
        // Only on the boost screen: with settings open the count is 1 and Back pops the stack
        // instead. Example: a press at 10000 stores 10000; another at 11500 is not past 12000 and
        // leaves, while one at 12500 shows the toast again and restarts the window.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && preferences.getBoolean("doubleClick", false)
                && now > backPressedAt + DOUBLE_CLICK_MILLIS) {
            backPressedAt = now;
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Posts the ongoing notification that tells whether the volume is boosted, or removes it when
     * notificationIcon is off.
     */
    public void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Defaults to on, so with nothing stored the notification is shown.
        if (!preferences.getBoolean("notificationIcon", true)) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        int text = preferences.getBoolean("boosted", false)
                ? R.string.volume_boosted : R.string.volume_not_boosted;
        // Reusing NOTIFICATION_ID swaps the text in place instead of adding a second notification;
        // setOngoing keeps the user from swiping it away.
        manager.notify(NOTIFICATION_ID, notification(this, text).setOngoing(true).build());
    }

    /**
     * Schedules the reminder a day from now, replacing any earlier one, or cancels it when
     * appReminder is off.
     */
    public void updateAppReminder() {
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 and the same explicit intent give an equal PendingIntent on every call,
        // which is what lets set replace the earlier alarm and lets cancel find it.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0,
                new Intent(this, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (preferences.getBoolean("appReminder", true)) {
            // A one-shot wall-clock alarm that wakes the device; it does not repeat, so a later
            // reminder depends on this method running again, for example at the next start or
            // boost.
            alarms.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, reminder);
        } else {
            alarms.cancel(reminder);
        }
    }

    /**
     * A notification with the app's name and the given text that opens the app when tapped.
     */
    static NotificationCompat.Builder notification(Context context, int text) {
        // Notification channels exist only from API 26, where a notification whose channel is not
        // registered is not shown; registering an existing ID again does not create a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            context.getString(R.string.notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Built the same way on every call, so the status notification and the reminder share one
        // PendingIntent that opens this activity.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setContentIntent(open);
    }
}
