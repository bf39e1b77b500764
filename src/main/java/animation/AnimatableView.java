package animation;

/** A view that runs an animation and tells a listener about it. */
public interface AnimatableView {

    /** What an animatable view reports its animation to. */
    interface Listener {
    }
}
