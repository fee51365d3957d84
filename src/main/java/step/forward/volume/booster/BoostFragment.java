/*
 * Shows three sliders that set the system, media and notification stream volumes, saving each
 * level in shared preferences and asking MainActivity to refresh its notification after every
 * change. When the view is created, the saved levels are pushed silently to AudioManager and to
 * the sliders, falling back to each stream's maximum when nothing is saved, and only then are the
 * slider listeners attached. The Boost button starts a ten-second CalibrationTask whose dialog
 * message changes every two seconds. At its third step the task raises every equalizer band and
 * moves all three sliders to their maxima, and when it finishes it stores those maxima with the
 * boosted flag set. Decorative image animators are created with the view and are resumed or paused
 * with the fragment's lifecycle.
 */
package step.forward.volume.booster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import step.forward.volume.booster.ui.ViewAnimation;

public class BoostFragment extends Fragment {

    private View rootView;
    private Vibrator vibrator = null;
    /**
     * Filled from getStreamMaxVolume in setupVolumeControls and read later by the listeners and
     * the boost step as both slider maximum and boost target, so they stay 0 until the view has
     * been created.
     */
    private Integer systemMaxVolume = 0;
    private Integer mediaMaxVolume = 0;
    private Integer notifyMaxVolume = 0;
    protected android.view.animation.Animation animation = null;
    protected ImageView raindrop1, raindrop2, raindrop3, raindrop4, circle1, circle2, circle3;
    protected RelativeLayout systemWrapper,mediaWrapper,notificationsWrapper = null;
    /**
     * Built in bindViews during onCreateView; onResume and onPause dereference the seven image
     * animators, which works because onCreateView always precedes onResume.
     */
    private ViewAnimation raindrop1Animator, raindrop2Animator, raindrop3Animator, raindrop4Animator, circle1Animator, circle2Animator, circle3Animator, systemWrapperAnimator, mediaWrapperAnimator,notificationsWrapperAnimator = null;
    private TextView systemProgress, mediaProgress, notifyProgress;
    private SeekBar systemSeekBar, mediaSeekBar, notifySeekBar;
    private AudioManager audioManager;
    private SharedPreferences preferences;
    /**
     * Keeps the effect from the latest boost so the next boost can release it; stays null until a
     * boost reaches step 3.
     */
    private Equalizer equalizer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(step.forward.volume.booster.R.layout.fragment_main,
                container, false);
        // Both helpers call getActivity(), which is non-null while onCreateView runs; neither
        // reads fields the other sets, so their order does not matter.
        setupVolumeControls(rootView);
        bindViews(rootView);

        return rootView;
    }


    private void bindViews(View rootView) {
        raindrop1 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.raindrop_1);
        raindrop2 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.raindrop_2);
        raindrop3 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.raindrop_3);
        raindrop4 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.raindrop_4);
        circle1 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.circle_1);
        circle2 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.circle_2);
        circle3 = (ImageView) rootView.findViewById(step.forward.volume.booster.R.id.circle_3);
        systemWrapper = (RelativeLayout) rootView.findViewById(R.id.system_wrapper);
        mediaWrapper = (RelativeLayout) rootView.findViewById(R.id.media_wrapper);
        notificationsWrapper = (RelativeLayout) rootView.findViewById(R.id.notifications_wrapper);

        // Each image animator gets its view, the view's id and the same anim resource that
        // startAnimations later passes to resume.
        raindrop1Animator = new ViewAnimation(this.raindrop1, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.raindrop_1, R.anim.raindrop_1, true);
        raindrop2Animator = new ViewAnimation(this.raindrop2, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.raindrop_2, R.anim.raindrop_2, true);
        raindrop3Animator = new ViewAnimation(this.raindrop3, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.raindrop_3, R.anim.raindrop_3, true);
        raindrop4Animator = new ViewAnimation(this.raindrop4, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.raindrop_4, R.anim.raindrop_4, true);
        circle1Animator = new ViewAnimation(this.circle1, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.circle_1, R.anim.circle_1, true);
        circle2Animator = new ViewAnimation(this.circle2, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.circle_2, R.anim.circle_2, true);
        circle3Animator = new ViewAnimation(this.circle3, this.getActivity(),
                ViewAnimation.AnimationTarget.IMAGEVIEW, R.id.circle_3, R.anim.circle_3, true);
        systemWrapperAnimator = new ViewAnimation(this.systemWrapper, this.getActivity(),
                ViewAnimation.AnimationTarget.RELATIVELAYOUT, R.id.system_wrapper, R.anim.appear_1, true);
        mediaWrapperAnimator = new ViewAnimation(this.mediaWrapper, this.getActivity(),
                ViewAnimation.AnimationTarget.RELATIVELAYOUT, R.id.media_wrapper, R.anim.appear_2, true);
        notificationsWrapperAnimator = new ViewAnimation(this.notificationsWrapper, this.getActivity(),
                ViewAnimation.AnimationTarget.RELATIVELAYOUT, R.id.notifications_wrapper, R.anim.appear_3, true);
    }

    /**
     * Called from onResume; each animator is resumed with the anim resource it was constructed
     * with.
     */
    private void startAnimations(){
        this.raindrop1Animator.resume(step.forward.volume.booster.R.anim.raindrop_1);
        this.raindrop2Animator.resume(step.forward.volume.booster.R.anim.raindrop_2);
        this.raindrop3Animator.resume(step.forward.volume.booster.R.anim.raindrop_3);
        this.raindrop4Animator.resume(step.forward.volume.booster.R.anim.raindrop_4);
        this.circle1Animator.resume(step.forward.volume.booster.R.anim.circle_1);
        this.circle2Animator.resume(step.forward.volume.booster.R.anim.circle_2);
        this.circle3Animator.resume(step.forward.volume.booster.R.anim.circle_3);
    }

    /**
     * Called from onPause on the same seven animators that onResume resumes.
     */
    private void stopAnimations(){
        this.raindrop1Animator.beginTiming();
        this.raindrop2Animator.beginTiming();
        this.raindrop3Animator.beginTiming();
        this.raindrop4Animator.beginTiming();
        this.circle1Animator.beginTiming();
        this.circle2Animator.beginTiming();
        this.circle3Animator.beginTiming();
    }


    @Override
    public void onPause(){
        super.onPause();
        stopAnimations();
    }

    @Override
    public void onResume(){
        super.onResume();
        startAnimations();
    }

    private void setupVolumeControls(View parent) {

        mediaProgress = (TextView) parent.findViewById(step.forward.volume.booster.R.id.mediaProgressView);
        systemProgress = (TextView) parent.findViewById(step.forward.volume.booster.R.id.systemProgressView);
        notifyProgress = (TextView) parent.findViewById(R.id.noticesProgressView);
        systemSeekBar = (SeekBar) parent.findViewById(step.forward.volume.booster.R.id.systemSeekBar);
        mediaSeekBar = (SeekBar) parent.findViewById(step.forward.volume.booster.R.id.mediaSeekBar);
        notifySeekBar = (SeekBar) parent.findViewById(step.forward.volume.booster.R.id.notifySeekBar);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        preferences = getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        //SYSTEM VOLUME
        systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // With nothing saved and a stream maximum of 7, for example, the label reads "7/7" and the
        // stream and slider are both set to 7.
        systemProgress.setText(String.valueOf(preferences.getInt("systemVolume", systemMaxVolume)) + "/" + String.valueOf(systemMaxVolume));
        // FLAG_REMOVE_SOUND_AND_VIBRATE restores the saved level with no audible or haptic cue,
        // unlike the FLAG_PLAY_SOUND used when the slider moves.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, preferences.getInt("systemVolume", systemMaxVolume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        systemSeekBar.setMax(systemMaxVolume);
        // Progress is set before the listener is registered, so restoring it does not fire
        // onProgressChanged, rewrite the preference or clear the boosted flag.
        systemSeekBar.setProgress(preferences.getInt("systemVolume", systemMaxVolume));
        systemSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike, since fromUser
                // is ignored; this is how the boost's step 3 also updates labels, volumes and
                // preferences.
                systemProgress.setText(String.valueOf(progress) + "/" + String.valueOf(systemMaxVolume));

                audioManager.setStreamVolume(
                        AudioManager.STREAM_SYSTEM, progress,
                        AudioManager.FLAG_PLAY_SOUND);

                SharedPreferences.Editor editor = preferences.edit();
                // Any slider change clears boosted; onPostExecute sets it back to true after step
                // 3's slider moves have cleared it.
                editor.putBoolean("boosted", false);
                editor.putInt("systemVolume", progress);
                // commit writes synchronously, so the new level is stored before the notification
                // refresh below.
                editor.commit();
                // A boost that outlives its screen (rotated away) moves the old sliders at step 3,
                // when the fragment is detached and getActivity() is null.
                if (getActivity() != null) {
                    ((step.forward.volume.booster.MainActivity) getActivity()).updateNotification();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A 20 ms pulse marks the end of a drag; the notification slider uses 30 ms and
                // the Boost button 50 ms.
                vibrator.vibrate(20);
            }
        });

        //MEDIA VOLUME
        mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mediaProgress.setText(String.valueOf(preferences.getInt("mediaVolume", mediaMaxVolume)) + "/" + String.valueOf(mediaMaxVolume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preferences.getInt("mediaVolume", mediaMaxVolume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mediaSeekBar.setMax(mediaMaxVolume);
        mediaSeekBar.setProgress(preferences.getInt("mediaVolume", mediaMaxVolume));
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Same pattern as the system slider, applied to STREAM_MUSIC under the key
                // mediaVolume.
                mediaProgress.setText(String.valueOf(progress) + "/" + String.valueOf(mediaMaxVolume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("mediaVolume", progress);
                editor.commit();
                if (getActivity() != null) {
                    ((step.forward.volume.booster.MainActivity) getActivity()).updateNotification();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vibrator.vibrate(20);
            }
        });

        //NOTIFY VOLUME
        notifyMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        notifyProgress.setText(String.valueOf(preferences.getInt("notifyVolume", notifyMaxVolume)) + "/" + String.valueOf(notifyMaxVolume));
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, preferences.getInt("notifyVolume", notifyMaxVolume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        notifySeekBar.setMax(notifyMaxVolume);
        notifySeekBar.setProgress(preferences.getInt("notifyVolume", notifyMaxVolume));
        notifySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Same pattern again for STREAM_NOTIFICATION under the key notifyVolume.
                notifyProgress.setText(String.valueOf(progress) + "/" + String.valueOf(notifyMaxVolume));
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, AudioManager.FLAG_PLAY_SOUND);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("notifyVolume", progress);
                editor.commit();
                if (getActivity() != null) {
                    ((step.forward.volume.booster.MainActivity) getActivity()).updateNotification();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vibrator.vibrate(30);
            }
        });

        // boost button
        Button boost = (Button) parent.findViewById(step.forward.volume.booster.R.id.Boost);
        boost.setOnClickListener(// Register Boost Button click event-listener
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBoostClick(v);
                    }
                });

    }

    /**
     * The activity is captured when the button is pressed, so the task keeps using that instance
     * even if the fragment later detaches.
     */
    public void onBoostClick(View view) {
        vibrator.vibrate(50);
        CalibrationTask task = new CalibrationTask(
                (MainActivity) getActivity());
        // onPreExecute runs on the UI thread first, then doInBackground runs on a background
        // thread.
        task.execute();

    }

    protected void applyEqualizer() {
        // Any exception from creating or configuring the effect is caught and dropped, so step 3
        // still goes on to set the three stream volumes.
        try {
            // Uses priority 5 on audio session 0, which attaches the effect to the global output
            // mix rather than to one player.
            // The effect of an earlier press is released before the new one replaces it.
            if (equalizer != null) {
                equalizer.release();
            }
            equalizer = new Equalizer(5, 0);
            short bands = equalizer.getNumberOfBands();
            for (short i = 0; i < bands; i++){
                // getBandLevelRange returns the minimum and maximum band level in millibels, so
                // index 1 sets every band to the top of its range.
                equalizer.setBandLevel(i, equalizer.getBandLevelRange()[1]);
            }
            // The effect is enabled only after all band levels have been set.
            equalizer.setEnabled(true);
        } catch (Exception ex) {
        }
    }

    /**
     * AsyncTask used for the boost procedure
     */
    private class CalibrationTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        /**
         * The activity from the moment the button was pressed; used instead of getActivity() so
         * that completion still has an activity after a detach.
         */
        private MainActivity activity;

        public CalibrationTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, with an empty title; it is shown before the background work starts.
            progressDialog = ProgressDialog.show(activity, "",
                    "Checking your hardware ...", true);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... args) {
            // Sleeps in five 2000 ms steps, ten seconds in total, publishing the values 1 to 4 in
            // between.
            SystemClock.sleep(2000);
            publishProgress(1);
            SystemClock.sleep(2000);
            publishProgress(2);
            SystemClock.sleep(2000);
            publishProgress(3);
            SystemClock.sleep(2000);
            publishProgress(4);
            SystemClock.sleep(2000);
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, so views can be changed here. Value 3 arrives about six
            // seconds in. Value 4 matches no case, so "You are all set" stays on screen for the
            // last four seconds.
            switch (progress[0]) {
                case 1:
                    progressDialog.setMessage("Calibrating your eQualizer ...");
                    break;
                case 2:
                    progressDialog.setMessage("Almost there ...");
                    break;
                case 3:
                    // apply new equalizer settings
                    applyEqualizer();
                    // apply new hardware setting
                    systemProgress.setText(String.valueOf(systemMaxVolume) + "/" + String.valueOf(systemMaxVolume));
                    // When the value changes, setProgress fires the slider listener, which also
                    // writes the volume, saves the level and clears boosted; the explicit
                    // setStreamVolume below repeats the write.
                    systemSeekBar.setProgress(systemMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,systemMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    mediaProgress.setText(String.valueOf(mediaMaxVolume) + "/" + String.valueOf(mediaMaxVolume));
                    mediaSeekBar.setProgress(mediaMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mediaMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    notifyProgress.setText(String.valueOf(notifyMaxVolume) + "/" + String.valueOf(notifyMaxVolume));
                    notifySeekBar.setProgress(notifyMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,notifyMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    progressDialog.setMessage("And Voila! You are all set!");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the UI thread once the 10 seconds are over. If the screen was rotated away
            // meanwhile, the fragment is detached and the dialog's window went with the old activity.
            if (getActivity() != null) {
                progressDialog.dismiss();
            }
            // Called with the captured activity whether or not the fragment is still attached.
            step.forward.volume.booster.BoostState.onBoostComplete(activity);

            // Committed after step 3's listener commits, so boosted ends up true and all three
            // saved levels equal the stream maxima.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("boosted", true);
            editor.putInt("systemVolume", systemMaxVolume);
            editor.putInt("mediaVolume", mediaMaxVolume);
            editor.putInt("notifyVolume", notifyMaxVolume);

            editor.commit();
            // Uses the captured activity, so the refresh also happens when getActivity() is null.
            activity.updateNotification();
        }
    }
}
