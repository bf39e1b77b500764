package app;

/**
 * A screen container (activity or fragment) that sits in a tree of containers.
 */
public interface AppBase {

    /** The container that holds this one; null at the top. */
    AppBase getParent();
}
