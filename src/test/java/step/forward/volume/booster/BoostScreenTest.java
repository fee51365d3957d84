/*
 * Drives the boost screen as a user would and checks the volume streams, sliders, labels, stored
 * levels, notification, reminder and vibrations that follow. Most tests seed levels in preferences
 * before start, because the screen restores them when it appears. Boosting finishes on its own
 * schedule, so those tests poll with waitForBoost until the boosted key turns true before checking
 * anything.
 */
package step.forward.volume.booster;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static android.media.AudioManager.STREAM_SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import step.forward.volume.booster.ui.ViewAnimation;

public class BoostScreenTest extends AppTest {

    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Reports how long the shadow vibrator was last asked to vibrate, so a tap of 30 ms can be
     * told apart from the boost's 50 ms.
     */
    private long vibrated() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * Trigger time of the earliest scheduled alarm, which here is the reminder MainActivity set.
     */
    private long reminderAt() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().triggerAtTime;
    }

    private void waitForBoost() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds of real time, draining the
        // main looper on each pass so posted results land; on timeout it returns quietly and the
        // assertions that follow fail.
        for (int i = 0; i < 500 && !prefs().getBoolean("boosted", false); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void startShowsTitlesAndAnimationsThatPauseAndResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Volume Booster", text(activity, R.id.toolbar_title));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BoostFragment);
        assertNotNull(activity.findViewById(R.id.notifications_wrapper).getAnimation());
        View raindrop = activity.findViewById(R.id.raindrop_4);
        Animation running = raindrop.getAnimation();
        assertNotNull(running);

        // Pausing and then advancing the looper 600 ms checks that resuming does not reuse the old
        // animation but starts a fresh one whose start time equals the uptime at the moment of
        // pausing.
        controller.pause();
        long pausedAt = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        controller.resume();
        assertNotSame(running, raindrop.getAnimation());
        assertEquals(pausedAt, raindrop.getAnimation().getStartTime());

        View circle = activity.findViewById(R.id.circle_1);
        // A ViewAnimation built outside the fragment also swaps in a new animation object when
        // resumed after beginTiming.
        ViewAnimation notStarted = new ViewAnimation(circle, activity,
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.circle_1, R.anim.circle_1, false);
        notStarted.beginTiming();
        running = circle.getAnimation();
        notStarted.resume(R.anim.circle_1);
        assertNotSame(running, circle.getAnimation());
    }

    @Test
    public void startRestoresStoredLevelsOrTheMaximum() {
        // Only the media level is stored, so media should come back at 3 while the system stream,
        // which has no stored level, falls back to its maximum.
        prefs().edit().putInt("mediaVolume", 3).commit();
        MainActivity activity = start();
        int mediaMax = audio.getStreamMaxVolume(STREAM_MUSIC);
        int systemMax = audio.getStreamMaxVolume(STREAM_SYSTEM);
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals("3/" + mediaMax, text(activity, R.id.mediaProgressView));
        assertEquals(systemMax, audio.getStreamVolume(STREAM_SYSTEM));
        assertEquals(systemMax + "/" + systemMax, text(activity, R.id.systemProgressView));
    }

    @Test
    public void movingASliderSetsItsStreamAndClearsBoosted() {
        // Starts boosted so the test can check that a manual slider change clears the flag and
        // updates the notification text.
        prefs().edit().putBoolean("boosted", true).commit();
        MainActivity activity = start();
        SeekBar slider = activity.findViewById(R.id.notifySeekBar);
        slider.setProgress(2);
        assertEquals(2, audio.getStreamVolume(STREAM_NOTIFICATION));
        assertEquals("2/" + audio.getStreamMaxVolume(STREAM_NOTIFICATION), text(activity, R.id.noticesProgressView));
        assertEquals(2, prefs().getInt("notifyVolume", -1));
        assertFalse(prefs().getBoolean("boosted", true));
        assertEquals("Volume is not boosted", textOf(notifications().getNotification(MainActivity.NOTIFICATION_ID)));

        // Releasing the slider is expected to give a 30 ms vibration.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(30, vibrated());
    }

    @Test
    public void boostRaisesEveryStreamToItsMaximum() throws InterruptedException {
        // All three levels start at 1, so reaching the maximum can only come from the boost.
        prefs().edit().putInt("systemVolume", 1).putInt("mediaVolume", 1).putInt("notifyVolume", 1).commit();
        MainActivity activity = start();
        long reminderBefore = reminderAt();

        activity.findViewById(R.id.Boost).performClick();
        // The click itself vibrates for 50 ms and shows a progress dialog before the boost
        // finishes.
        assertEquals(50, vibrated());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitForBoost();

        assertFalse(dialog.isShowing());
        // The dialog is closed once the boost is done, and it keeps the final message it last
        // showed.
        assertEquals("And Voila! You are all set!", shadowOf((ProgressDialog) dialog).getMessage().toString());
        int[] streams = {STREAM_SYSTEM, STREAM_MUSIC, STREAM_NOTIFICATION};
        int[] sliders = {R.id.systemSeekBar, R.id.mediaSeekBar, R.id.notifySeekBar};
        int[] labels = {R.id.systemProgressView, R.id.mediaProgressView, R.id.noticesProgressView};
        String[] keys = {"systemVolume", "mediaVolume", "notifyVolume"};
        for (int i = 0; i < 3; i++) {
            int max = audio.getStreamMaxVolume(streams[i]);
            assertEquals(max, audio.getStreamVolume(streams[i]));
            assertEquals(max, ((SeekBar) activity.findViewById(sliders[i])).getProgress());
            assertEquals(max + "/" + max, text(activity, labels[i]));
            assertEquals(max, prefs().getInt(keys[i], -1));
        }
        assertTrue(prefs().getBoolean("boosted", false));
        assertEquals("Volume is boosted", textOf(notifications().getNotification(MainActivity.NOTIFICATION_ID)));
        // Expects the finished boost to have moved the reminder strictly later than the one
        // scheduled at start.
        assertTrue(reminderAt() > reminderBefore);
    }

    @Test
    public void boostEndsWhenTheScreenIsRecreatedMeanwhile() throws InterruptedException {
        prefs().edit().putInt("mediaVolume", 1).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating the activity right after the click checks that the boost still finishes and
        // stores its result even though the screen that started it is gone.
        controller.get().findViewById(R.id.Boost).performClick();
        controller.recreate();
        waitForBoost();

        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), prefs().getInt("mediaVolume", -1));
        assertEquals("Volume is boosted", textOf(notifications().getNotification(MainActivity.NOTIFICATION_ID)));
    }

    @Test
    public void boostButtonAndTitlesCarryTheShippedFont() {
        MainActivity activity = start();
        // The button and both toolbar titles are expected to use the same font loaded from the
        // app's assets.
        for (int id : new int[] {R.id.Boost, R.id.toolbar_title, R.id.toolbar_subtitle}) {
            Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
            assertEquals("fonts/DejaVuSans.ttf", shadowOf(typeface).getFontDescription().getFamilyName());
        }
    }
}
