package net.caltano.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View animations of the game. Durations are in milliseconds and distances in pixels. The endless
 * ones stop with view.clearAnimation().
 */
public class AnimationHelper {
    /**
     * Shows the view and fades it in after the delay.
     */
    public static void fadeIn(View view, int duration, int delay) {
        view.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(duration);
        anim.setStartOffset(delay);
        view.startAnimation(anim);
    }

    /**
     * Grows the view to scale around its centre and back, in duration in all.
     */
    public static void pulseScale(View view, int duration, float scale) {
        Animation anim = new ScaleAnimation(1f, scale, 1f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration / 2);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        view.startAnimation(anim);
    }

    /**
     * Swings the view endlessly between -degrees and degrees around the pivot, given in pixels
     * from the view's top left.
     */
    public static void rotateRepeat(View view, int pivotX, int pivotY, int duration, int degrees) {
        Animation anim = new RotateAnimation(-degrees, degrees, pivotX, pivotY);
        anim.setDuration(duration);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    /**
     * Shakes the view twice sideways by dx (a negative dx starts to the left), then hides it.
     */
    public static void shakeHorizontalAndHide(View view, int duration, int dx) {
        Animation anim = new TranslateAnimation(0, dx, 0, 0);
        anim.setDuration(duration);
        anim.setInterpolator(new CycleInterpolator(2));
        hideOnEnd(view, anim);
        view.startAnimation(anim);
    }

    /**
     * Moves the view up and down by dy endlessly, one way in duration.
     */
    public static void shakeVertical(View view, int duration, int dy) {
        Animation anim = new TranslateAnimation(0, 0, 0, dy);
        anim.setDuration(duration);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    /**
     * Shows the view, moves it up by dy, then hides it.
     */
    public static void slideUpAndHide(View view, int duration, int dy) {
        view.setVisibility(View.VISIBLE);
        Animation anim = new TranslateAnimation(0, 0, 0, -dy);
        anim.setDuration(duration);
        hideOnEnd(view, anim);
        view.startAnimation(anim);
    }

    /**
     * Turns the view around its centre endlessly, one turn in 4 seconds.
     */
    public static void startSpin(View view) {
        Animation anim = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(4000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    private static void hideOnEnd(final View view, Animation anim) {
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
