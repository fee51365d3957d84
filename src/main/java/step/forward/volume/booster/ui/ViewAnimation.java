/*
 * Starts XML animation resources on a view and can replay one from a recorded start time. The
 * constructor can start an animation at once, but only for IMAGEVIEW or RELATIVELAYOUT targets.
 * beginTiming records a start time and sets started. resume then reloads an animation and restarts
 * it with that start time, so playback continues from the elapsed point. resume clears started, so
 * a second resume does nothing until beginTiming runs again. As an Animation itself, this class
 * fades alpha between startAlpha and endAlpha.
 */
package step.forward.volume.booster.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ViewAnimation extends Animation {
    /**
     * Set once per timing run on the first resume, as startTime minus currentTime. beginTiming
     * resets it to 0.
     */
    private long pausedOffset = 0;
    private long initialStartTime;
    private View view;
    private Context context;
    private long startTime;
    private long currentTime;
    private boolean started = false;
    private Animation animation;
    protected int sdkVersion = Build.VERSION.SDK_INT;
    protected ImageView imageView = null;
    protected RelativeLayout relativeLayout = null;
    protected Button button = null;
    private float startAlpha;
    private float endAlpha;

    public enum AnimationTarget {IMAGEVIEW, TEXTVIEW, RELATIVELAYOUT, BUTTON}

    public ViewAnimation(View view, Context context, AnimationTarget target, int viewId,
                         int animationResId, boolean start) {
        // view and context are stored whether or not start is true; resumeAnimation relies on both.
        this.view = view;
        this.context = context;
        if (start) {
            // getting the start time
            initialStartTime = getStartTime();
            // TEXTVIEW and BUTTON have no case, so for them nothing starts.
            switch (target) {
                case IMAGEVIEW:
                    // The view is hidden while the resource loads and shown just before
                    // startAnimation, so it appears as the animation begins.
                    view.setVisibility(View.GONE);
                    // loading the animation resource
                    animation = AnimationUtils.loadAnimation(context, animationResId);
                    currentTime = AnimationUtils.currentAnimationTimeMillis();
                    Log.d("start", String.valueOf(currentTime));
                    // Play the animation
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(animation);
                    break;
                case RELATIVELAYOUT:
                    view.setVisibility(View.GONE);
                    animation = AnimationUtils.loadAnimation(context, animationResId);
                    // Fill-after keeps the final frame once the animation ends. The IMAGEVIEW
                    // branch does not set it, so that view returns to its normal state.
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(animation);
                    break;
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear fade, for example: startAlpha 0.2, endAlpha 1.0 and interpolatedTime 0.5 give 0.2
        // + 0.8 × 0.5 = 0.6.
        float alpha = startAlpha + (endAlpha - startAlpha) * interpolatedTime;
        t.setAlpha(alpha);
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // Only alpha is changed, so the framework need not handle matrix or bounds changes.
        return false;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        return super.getTransformation(currentTime, outTransformation);
    }

    protected void resumeAnimation(int resID, boolean resume) {
        if (resume) {
            // Taken only on the first resume after beginTiming. For example, startTime 1000 and
            // currentTime 400 give 600.
            if (started && pausedOffset == 0) {
                pausedOffset = startTime - currentTime;
            }
            // Without a prior beginTiming, started is false and nothing is replayed.
            if (started) {
                animation = AnimationUtils.loadAnimation(context, resID);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                view.startAnimation(animation);
                // Reuses the recorded start time: begun at 1000 ms and resumed at 1600 ms, it
                // plays from 600 ms in. Set after startAnimation, which resets the start time.
                animation.setStartTime(startTime);
            }
        }
    }

    public void beginTiming() {
        pausedOffset = 0;
        // Uses the animation clock, the same time base that setStartTime expects.
        startTime = AnimationUtils.currentAnimationTimeMillis();
        started = true;
    }

    public void resume(int resID) {
        resumeAnimation(resID, true);
        // Cleared even when nothing played, so the next timing run needs beginTiming again.
        started = false;
    }
}
