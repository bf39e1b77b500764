/*
 * Wraps an Animator so it can be passed wherever an AnimatableView.Listener is expected.
 */
package animation;

import android.animation.Animator;


public final class AnimatorWrapper implements AnimatableView.Listener {

    public final Animator animator;

    public AnimatorWrapper(Animator animator) {
        this.animator = animator;
    }
}
