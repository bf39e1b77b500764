/*
 * Shows the rate-the-app screen. The text view's HTML becomes a link that opens feedback, and the
 * button logs a RATE event, then opens the store link through ClientController when one exists.
 * Building the view also calls FyiIntroActions.postponeRatings(null).
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.fyi.FyiIntroActions;
import app.platform.ClientController;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

import java.util.Objects;

public class RatingFragment extends BaseFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating, container, false);
        LinkTextView ratingTextView = view.findViewById(R.id.ratingTextView);
        // The HTML markup comes from the layout's own text, which is parsed again into spans.
        ratingTextView.setText(BaseUIUtil.fromHtml(ratingTextView.getText().toString()), TextView.BufferType.SPANNABLE);

        ratingTextView.linkClickCallback(
            () -> FyiIntroActions.sendFeedback(ratingTextView.getContext()), true);
        view.findViewById(R.id.ratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FyiIntroActions.logUserFeedback("RATE");
                // Objects.toString with a null default keeps a missing market link as null instead
                // of the text "null", so the warning branch runs.
                String marketLink = Objects.toString(BaseUIUtil.getMarketLink(getContext()), null);
                if (marketLink != null) {
                    ClientController.getInstance().openUrl(marketLink, true);
                } else {
                    CommonUtils2.logWarning("Unable to open app market! " + marketLink);
                }
            }
        });
        FyiIntroActions.postponeRatings(null);
        return view;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public atws.shared.activity.base.BaseSubscription createSubscription(BaseSubscription.SubscriptionKey id, Object... params) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }
}
