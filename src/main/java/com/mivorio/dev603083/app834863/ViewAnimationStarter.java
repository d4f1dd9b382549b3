/*
 * A Runnable that starts an Animation on a view when it runs. It holds the view only weakly, so a
 * queued task does not keep the view alive.
 */
package com.mivorio.dev603083.app834863;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        if (view != null && animation != null) {
            // A view that is GONE is skipped, as is a collected view or a null animation. An
            // INVISIBLE view still starts the animation.
            if (view.getVisibility() == View.GONE) return;
            view.startAnimation(animation);
        }
    }
}
