package atws.shared.cqe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import atws.app.R;
import atws.shared.app.BaseClient;
import app.resources.AndroidResources;
import utils.CommonUtils2;

/**
 * The sheet that tells the user of pending tasks on the portal: the message and a button that
 * opens the tasks page. The arguments carry "cqe.url", "cqe.message" and "cqe.linkcaption";
 * subclasses give the layout.
 */
public abstract class BaseCqePendingTasksBottomSheetFragment extends BottomSheetDialogFragment {

    public abstract int layoutId();

    /** The caption that came with the message, else the standard one. */
    public String getReviewTasksButtonText() {
        String caption = getArguments() != null ? getArguments().getString("cqe.linkcaption") : null;
        return CommonUtils2.isNotEmpty(caption) ? caption : AndroidResources.getString(R.string.REVIEW_TASKS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutId(), container, false);
        Bundle args = getArguments();
        final String url = args != null ? args.getString("cqe.url") : null;
        String message = args != null ? args.getString("cqe.message") : null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
            TextView messageView = new TextView(inflater.getContext());
            messageView.setPadding(padding, padding, padding, padding);
            messageView.setText(message);
            group.addView(messageView);
            Button review = new Button(inflater.getContext());
            review.setText(getReviewTasksButtonText());
            review.setEnabled(CommonUtils2.isNotEmpty(url));
            review.setOnClickListener(v -> {
                BaseClient.getInstance().openUrl(url, true);
                dismiss();
            });
            group.addView(review);
        }
        return root;
    }
}
