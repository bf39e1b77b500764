/*
 * Switches to the page for a fragment class, passing it the given arguments.
 */
package app.nav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Switches to another page.
 */
public interface FragmentSwitcher {

    void switchPage(Class<? extends Fragment> fragment, Bundle args);

}
