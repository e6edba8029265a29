/*
 * Subclasses install this as a frame animation's drawable callback. Each frame change invalidates
 * the view, timed frame steps go through the view's scheduler, and onAnimationComplete runs once,
 * 300 ms after the last frame first shows.
 */
package com.bratebex.listen.view;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Redraws a view as its frame animation runs, and says when the last frame is shown.
 */
public abstract class AnimationDrawableCallback implements Drawable.Callback {

    private final Drawable lastFrame;
    private final View view;
    private boolean complete = false;

    public AnimationDrawableCallback(AnimationDrawable animationDrawable, View view) {
        // The frame index is the count minus one, so 12 frames gives frame 11; it is later
        // compared to the current frame by reference.
        this.lastFrame = animationDrawable.getFrame(animationDrawable.getNumberOfFrames() - 1);
        this.view = view;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        view.invalidate();
        if (!complete && who.getCurrent() == lastFrame) {
            // The flag is set before posting, so later invalidations on the last frame do not post
            // the callback again.
            complete = true;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAnimationComplete();
                }
            }, 300);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        view.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        view.unscheduleDrawable(who, what);
    }

    public abstract void onAnimationComplete();
}
