/*
 * Hands a finished boost on to MainActivity, which reschedules the reminder from the current time.
 */
package step.forward.volume.booster;

/**
 * What follows a finished boost.
 */
public class BoostState {

    /**
     * Restarts the reminder, so that it comes a day after this boost.
     */
    public static void onBoostComplete(MainActivity activity) {
        activity.updateAppReminder();
    }
}
