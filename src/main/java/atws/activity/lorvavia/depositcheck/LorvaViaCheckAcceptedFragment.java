/*
 * Result screen shown after a check is accepted: it displays the success image and a Done button
 * that acts like the back key, titled as a deposit screen.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.app.R;

public class LorvaViaCheckAcceptedFragment extends LorvaViaCheckDetailsFragment
{
    public static LorvaViaCheckAcceptedFragment createFragment() {
        return new LorvaViaCheckAcceptedFragment();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_check_accepted_fragment, container, false);

        ((ImageView) view.findViewById(R.id.resultImageView)).setImageResource(LorvaViaAlertFragment.successImage( getContext() ));

        // Done goes through the activity's back press, so it follows the same path as the hardware
        // back key.
        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public int getTitleTextResId() {
        // The title comes from a resource id.
        return R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE;
    }
}
