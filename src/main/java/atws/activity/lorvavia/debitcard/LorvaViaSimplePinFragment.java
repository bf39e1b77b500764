package atws.activity.lorvavia.debitcard;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.resources.AndroidResources;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

/**
 * PIN entry screen with a title line and an action button of the caller's text and tint.
 */
public class LorvaViaSimplePinFragment extends LorvaViaBasePinFragment {
    private static final String TITLE_TEXT = "titleText";
    private static final String ACTION_TEXT = "actionText";
    private static final String ACTION_TINT = "actionTint";

    /**
     * A zero title id hides the title line; a zero tint keeps the button's own colour.
     */
    public static LorvaViaSimplePinFragment createFragment(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId) {
        LorvaViaSimplePinFragment f = new LorvaViaSimplePinFragment();
        Bundle args = LorvaViaBaseFragment.createBundle(windowTitleTextId);
        args.putInt(TITLE_TEXT, titleTextId);
        args.putInt(ACTION_TEXT, actionTextId);
        args.putInt(ACTION_TINT, actionTintId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateViewGuardedInt(View v) {
        Bundle args = getArguments();
        TextView titleView = v.findViewById(R.id.titleTextView);
        int titleTextId = args.getInt(TITLE_TEXT, 0);
        BaseUIUtil.setVisible(titleView, titleTextId != 0);
        if (titleTextId != 0) {
            titleView.setText(titleTextId);
        }
        Button actionButton = v.findViewById(getActionButtonId());
        actionButton.setText(args.getInt(ACTION_TEXT, R.string.SUBMIT));
        int tint = args.getInt(ACTION_TINT, 0);
        if (tint != 0) {
            actionButton.setBackgroundTintList(ColorStateList.valueOf(AndroidResources.getColor(tint)));
        }
    }

    @Override
    public int getFragmentResId() {
        return R.layout.lorvavia_simple_pin_fragment;
    }

    @Override
    public int getActionButtonId() {
        return R.id.actionButton;
    }
}
