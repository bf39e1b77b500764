/*
 * Base fragment for the refer-a-friend screen. Its layout is assembled from the arguments built by
 * createBundle: stub layouts, image, title, text, action bitmask and bold flag. Subclasses wire
 * the buttons and the disclaimer. Button presses go through onButtonClicked to the registered
 * ShareListener, and the host activity drives the nested ProgressIndicator through
 * setProgressStatus. The indicator state is saved as an enum ordinal and restored in
 * onCreateGuarded before any views exist; bindViews in onCreateViewGuarded then draws it.
 */
package atws.activity.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.login.LoginLanguage;

import utils.CommonUtils2;

public abstract class FriendReferralFragment extends BaseFragment {

    /**
     * The indicator state is stored as its ordinal, so the order of State's constants decides how
     * a saved value is read back.
     */
    private static final String PROGRESS_STATE = "FriendReferralFragment.progressState";

    private static final String SHARE_ACTIONS = "FriendReferralFragment.SHARE_ACTIONS";

    private static final String BOLD_TITLES = "FriendReferralFragment.BOLD_TITLES";

    private static final String DESCRIPTION_LAYOUT = "FriendReferralFragment.DESCRIPTION_LAYOUT";

    private static final String ACTIONS_LAYOUT = "FriendReferralFragment.ACTIONS_LAYOUT";

    private static final String CONTENT_IMAGE = "FriendReferralFragment.CONTENT_IMAGE";

    private static final String TITLE_TEXT = "FriendReferralFragment.TITLE_TEXT";

    private static final String CONTENT_TEXT = "FriendReferralFragment.CONTENT_TEXT";

    /**
     * Share actions to be shown
     */
    public static final int SMS = 1;
    /**
     * Each action is its own bit, so a set of actions fits in one int; the activity never puts
     * INITIAL into the button mask and uses it only for its fetch-and-display step.
     */
    public static final int EMAIL = 1 << 1;
    public static final int CLIPBOARD = 1 << 2;
    public static final int SHARE = 1 << 3;
    public static final int INITIAL = 1 << 4;

    private final ProgressIndicator m_progressIndicator = new ProgressIndicator();

    private ShareListener m_listener;

    /**
     * Every key written here is read back in onCreateViewGuarded; because CONTENT_IMAGE is always
     * put, the launcher-icon fallback there applies only to bundles built some other way.
     */
    static public Bundle createBundle(int shareActions, int descriptionLayoutId, int actionsLayoutId,
            int contentImageId, int titleId, CharSequence contentText, boolean boldTitles) {
        Bundle bundle = new Bundle();
        bundle.putInt(SHARE_ACTIONS, shareActions);
        bundle.putInt(DESCRIPTION_LAYOUT, descriptionLayoutId);
        bundle.putInt(ACTIONS_LAYOUT, actionsLayoutId);
        bundle.putInt(CONTENT_IMAGE, contentImageId);
        bundle.putInt(TITLE_TEXT, titleId);
        bundle.putCharSequence(CONTENT_TEXT, contentText);
        bundle.putBoolean(BOLD_TITLES, boldTitles);
        return bundle;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the ordinal saved in onSaveInstanceGuarded; views are not bound yet, so
            // setState only records the value.
            ProgressIndicator.State progressState = ProgressIndicator.State.values()[savedInstanceState.getInt(PROGRESS_STATE)];
            m_progressIndicator.setState(progressState);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.friend_referral_fragment, container, false);

        // The description and action areas come from layout ids in the arguments; those ids must
        // be valid layouts, because inflate is called right away.
        ViewStub descriptionViewStub = rootView.findViewById(R.id.descriptionViewStub);
        descriptionViewStub.setLayoutResource(getArguments().getInt(DESCRIPTION_LAYOUT));
        descriptionViewStub.inflate();

        ViewStub actionsViewStub = rootView.findViewById(R.id.actionsViewStub);
        actionsViewStub.setLayoutResource(getArguments().getInt(ACTIONS_LAYOUT));
        actionsViewStub.inflate();

        ImageView contentImageView = rootView.findViewById(R.id.contentImageView);
        // The chosen layouts may leave out the image view, hence the null check.
        if (contentImageView != null) {
            contentImageView.setImageResource(getArguments().getInt(CONTENT_IMAGE, R.mipmap.ic_launcher));
        }

        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getInt(TITLE_TEXT));

        TextView contentTextView = rootView.findViewById(R.id.contentTextView);
        contentTextView.setText(getArguments().getCharSequence(CONTENT_TEXT));

        // Subclasses show or hide buttons from the bitmask; LoginLanguage.isEnabled() is passed as
        // isRestrictedProfile.
        initShareButtons(rootView, getArguments().getInt(SHARE_ACTIONS), LoginLanguage.isEnabled());

        View progressIndicatorView = rootView.findViewById(R.id.progressIndicator);
        // Binding draws whatever state was restored in onCreateGuarded.
        m_progressIndicator.bindViews(progressIndicatorView);

        TextView disclaimerTextView = rootView.findViewById(R.id.disclaimerTextView);
        setupDisclaimerTextView(disclaimerTextView);

        // Bold mode also sets the title's top padding to the nav_l dimension and keeps its other
        // paddings.
        if (getArguments().getBoolean(BOLD_TITLES)) {
            titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            titleTextView.setPadding(
                    titleTextView.getPaddingLeft(),
                    getResources().getDimensionPixelSize(R.dimen.nav_l),
                    titleTextView.getPaddingRight(),
                    titleTextView.getTotalPaddingBottom());

            TextView shareTextView = rootView.findViewById(R.id.shareTextView);
            shareTextView.setTypeface(shareTextView.getTypeface(), Typeface.BOLD);
        }

        return rootView;
    }

    @Override
    public BaseSubscription createSubscription(final BaseSubscription.SubscriptionKey key, final Object... args) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        outState.putInt(PROGRESS_STATE, m_progressIndicator.getState().ordinal());
    }

    public abstract void setupDisclaimerTextView(TextView textView);

    public abstract void initShareButtons(View rootView, int shareActions, boolean isRestrictedProfile);

    /**
     * Both views for an action appear only when its bit is in shareActions; for example,
     * shareActions 14 with shareAction 1 (SMS) hides both. The second view is shown only when
     * enableLong is true, and both send the same action to onButtonClicked.
     */
    public final void initShareAction(View rootView, int shareButtonId, int shareActionButtonId, int shareAction, int shareActions, boolean enableLong) {
        View shareButton = rootView.findViewById(shareButtonId);
        View shareActionButton = rootView.findViewById(shareActionButtonId);
        if ((shareActions & shareAction) > 0) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(v -> onButtonClicked(shareAction));
            if (enableLong) {
                shareActionButton.setVisibility(View.VISIBLE);
                shareActionButton.setOnClickListener(v -> onButtonClicked(shareAction));
            } else {
                shareActionButton.setVisibility(View.GONE);
            }
        } else {
            shareButton.setVisibility(View.GONE);
            shareActionButton.setVisibility(View.GONE);
        }
    }

    public void setProgressStatus(ProgressIndicator.State status) {
        m_progressIndicator.setState(status);
    }

    public void onButtonClicked(int buttonId) {
        // Clicks before a listener is registered are dropped.
        if (m_listener != null) {
            m_listener.onShareClicked(buttonId);
        }
    }

    /**
     * Does nothing here; subclasses that display the link override it.
     */
    public void updateReferralLinkInUi(String referralLink) {}

    public void setOnFriendReferralFragmentListenerListener(ShareListener listener) {
        m_listener = listener;
    }

    public interface ShareListener {
        void onShareClicked(int buttonId);
    }

    /**
     * Keeps the state apart from its views, so the state can be set before the views are bound.
     */
    public static class ProgressIndicator {

        public enum State {
            NONE, LOADING, ERROR
        }

        public State state = ProgressIndicator.State.NONE;

        public View loadingContainer;
        public View loadingProgressBar;
        public View errorImageView;
        public TextView messageTextView;

        public State getState() {
            return state;
        }

        public void bindViews(View container) {
            loadingContainer = container;
            loadingProgressBar = container.findViewById(R.id.loadingProgressBar);
            errorImageView = loadingContainer.findViewById(R.id.errorImageView);
            messageTextView = loadingContainer.findViewById(R.id.messageTextView);
            updateViews();
        }

        public void setState(State state) {
            // Views are refreshed only when the state really changes and only once they are bound.
            if (this.state != state) {
                this.state = state;
                if (loadingContainer != null) {
                    updateViews();
                }
            }
        }

        /**
         * Needs bindViews to have run, since it uses the bound views; LOADING shows the spinner
         * and progress text, while ERROR shows the error icon and error text.
         */
        public final void updateViews() {
            switch (state) {
                case NONE:
                    loadingContainer.setVisibility(View.GONE);
                    break;
                case LOADING:
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    errorImageView.setVisibility(View.GONE);
                    messageTextView.setText(R.string.FRIEND_REFERRAL_SHARE_PROGRESS);
                    break;
                case ERROR:
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                    errorImageView.setVisibility(View.VISIBLE);
                    messageTextView.setText(R.string.FRIEND_REFERRAL_SHARE_ERROR);
                    break;
                default:
                    CommonUtils2.logWarning("Unknown State was set to ProgressIndicator in \"Refer a Friend\" screen");
                    loadingContainer.setVisibility(View.GONE);
                    state = State.NONE;
            }
        }
    }
}
