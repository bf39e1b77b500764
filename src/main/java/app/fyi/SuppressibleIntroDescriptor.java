/*
 * The neverAutoShow flag comes from the constructor's disabled argument and makes markDone always
 * pass false, so markDone(true) becomes super.markDone(false).
 */
package app.fyi;

import atws.shared.intro.IntroDescriptor;

/**
 * Represents an intro which can be switched off.
 */
public class SuppressibleIntroDescriptor extends IntroDescriptor {
    public final boolean neverAutoShow;

    public SuppressibleIntroDescriptor(String id) {
        this(id, false);
    }

    public SuppressibleIntroDescriptor(String id, boolean disabled) {
        super(id);
        this.neverAutoShow = disabled;
    }

    @Override public void markDone(boolean toBeShown) {
        super.markDone(!neverAutoShow && toBeShown);
    }
}
