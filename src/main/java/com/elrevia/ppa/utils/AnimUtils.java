/*
 * Pulses a view's scale in both axes with a linear AnimatorSet that starts at once. Canceling it
 * then applies a zero-length non-looping run, which leaves the view at that run's end values, 0.9
 * in both axes.
 */
package com.elrevia.ppa.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AnimUtils {

    /**
     * duration is the length of one cycle in ms. Looping pulses 1 to 0.9 to 1 forever; otherwise the
     * view shrinks to 0.9 and stays there.
     */
    public static AnimatorSet startScaleAnimation(final View view, boolean isLoop, int duration) {

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator scalX;
        if (isLoop) {
            scalX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.9f, 1f);
        } else {
            scalX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.9f);
        }
        // The looping path goes 1 to 0.9 to 1, so each repeat starts where the last one ended.
        scalX.setRepeatCount(isLoop ? ObjectAnimator.INFINITE : 0);

        ObjectAnimator scalY;
        if (isLoop) {
            scalY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.9f, 1f);
        } else {
            scalY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.9f);
        }
        scalY.setRepeatCount(isLoop ? ObjectAnimator.INFINITE : 0);


        animatorSet.playTogether(scalX, scalY);
        // The set's duration is applied to both child animators, so one cycle lasts duration ms.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.start();
        return animatorSet;
    }

    public static void cancelScaleAnimation(AnimatorSet animatorSet, View view){
        if (animatorSet != null) {
            animatorSet.cancel();
            // A duration of 0 makes the new animation jump straight to its end values.
            startScaleAnimation(view, false, 0);
        }
    }
}
