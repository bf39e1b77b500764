/*
 * Draws an intro's content into the given parent ViewGroup.
 */
package app.fyi;

import android.view.ViewGroup;

public interface IntroRenderer {
    void renderInto(ViewGroup parent);
}
