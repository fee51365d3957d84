/*
 * Shared base for the screen tests: it starts MainActivity through Robolectric and reads back the
 * preferences, views, notifications and pending intents the app leaves behind. The subclasses
 * drive the app through these helpers and call idle whenever queued main-thread work, such as
 * fragment commits or broadcasts, has to run before they check results.
 */
package step.forward.volume.booster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Starts the app as the launcher does and reads what it shows and stores.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start, resume and visible, so onCreate's
     * notification and reminder are in place on return.
     */
    protected MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the same file under PREFS_NAME as MainActivity, so a value written here before start
     * is what the app reads.
     */
    protected SharedPreferences prefs() {
        return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything queued on the paused main looper, such as an asynchronous fragment commit.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected static String textOf(Notification notification) {
        // Reads the text set through setContentText, for example "Volume is boosted".
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Returns the class named by the intent behind the tap action, so tests can check that it
     * opens MainActivity.
     */
    protected static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
