package com.calbelix.mobileiq.resource;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animations the screens share: a result panel sliding in, a panel growing to a height, a
 * spinning icon.
 */
public class AnimationHelper {

    /** Slides the view in from offsetPx below its place. */
    public static Animator createAnimator(View view, int offsetPx) {
        return ObjectAnimator.ofFloat(view, "translationY", offsetPx, 0f).setDuration(300);
    }

    public static Animator createShowAnimator(View view, int offsetPx) {
        return createAnimator(view, offsetPx);
    }

    public static Animator createHeightAnimation(View view, int offsetPx) {
        return createAnimator(view, offsetPx);
    }

    /** Grows the view's height from 0 to heightPx; reverse() collapses it again. */
    public static ValueAnimator animateHeight(final View view, int heightPx) {
        ValueAnimator animator = ValueAnimator.ofInt(0, heightPx);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    lp.height = (Integer) animation.getAnimatedValue();
                    view.setLayoutParams(lp);
                }
            }
        });
        return animator;
    }

    public static ValueAnimator createProgressAnimator(View view, int heightPx) {
        return animateHeight(view, heightPx).setDuration(300);
    }

    /** One turn a second around the view's centre, until cancelled. */
    public static RotateAnimation createRotateAnimation() {
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }
}
