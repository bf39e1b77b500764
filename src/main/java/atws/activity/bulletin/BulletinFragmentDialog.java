/*
 * Dialog that hosts a single BulletinDetailsFragment. Once its view exists it marks the fragment
 * as on screen and registers itself as the dismiss listener, so the last bulletin's button reads
 * Done and closes the dialog.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.ui.Dismissible;
import atws.shared.ui.SingleFragmentDialog;

public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {

    @Override
    public Fragment createFragment(FragmentManager fm) {
        return new BulletinDetailsFragment();
    }

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The casts hold because createFragment always returns a BulletinDetailsFragment.
        final View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment) fragment()).onScreen(true);
        ((BulletinDetailsFragment) fragment()).dismissListener(this);
        return view;
    }

    @Override
    public String logPrefix() {
        return "Bulletins Fragment";
    }
}
