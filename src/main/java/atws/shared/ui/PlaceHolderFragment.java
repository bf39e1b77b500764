/*
 * Fragment that shows one text label reading "Hello world from section: " followed by a section
 * number. newInstance stores the number in the arguments, and onCreateView reads it back.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

public class PlaceHolderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceHolderFragment newInstance(int sectionNumber) {
        PlaceHolderFragment fragment = new PlaceHolderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds2.placeholder_fragment, container, false);

        TextView tv = (TextView) rootView.findViewById(ViewIds.section_label);
        // Uses 1 when the fragment has no arguments, for example when it is created without
        // newInstance.
        tv.setText("Hello world from section: " + (getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 1));
        return rootView;
    }

}
