/*
 * Fragment for the startup screen. It inflates the startup layout and fills the logo text, logo
 * icon and version label with fixed values.
 */
package atws.activity.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

public class StartupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.startup, container, false);

        ((TextView) view.findViewById(R.id.text_launch_logo)).setText("Demo Trader");
        ((ImageView) view.findViewById(R.id.image_launch_logo)).setImageResource(R.drawable.ib_icon);

        TextView versionText = view.findViewById(R.id.text_version);
        versionText.setText("8.4.772" + BaseUIUtil.getEmptyString());

        return view;
    }
}
