/*
 * Contract-details section that shows a sentence naming the contract, with a clickable bot title
 * inside it, plus a button. Both the title and the button launch the bot with the current record.
 * onCreateGuarded builds the model from the fragment arguments, and onViewCreatedGuarded then
 * binds the views and renders the label, so the model must exist before the view is created. Each
 * later record update re-renders the label. The text is rebuilt only when the plain text changes.
 * The section opens no market-data subscription of its own.
 */
package atws.activity.contractdetails4.section;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.SectionDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import app.resources.AndroidResources;

import control.Control;
import control.MktDataChangeSet;
import control.Record;

import org.json.JSONException;

import app.bot.BotLauncher;

public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements SectionDelegate {
    /**
     * Built from the fragment arguments in onCreateGuarded; openIBot and the label refresh both
     * read it, so neither may run before onCreateGuarded.
     */
    private ContractDetailsModel m_contractDetailsData;
    private TextView m_ibotDescriptionLabel;

    /**
     * Shared target of the button and the clickable span: starts the bot from the tapped view's
     * context, with the "QuoteDetails" source and the current record.
     */
    private void openIBot(View view) {
        BotLauncher.startBot(view.getContext(), "QuoteDetails", m_contractDetailsData.getRecord(), null);
    }

    /**
     * Builds the localized sentence and compares it with what the label already shows. Equal text
     * is skipped, so repeated record updates do not re-create the span or reset the movement
     * method.
     */
    private void updateIBotDescriptionIfNeeded() {
        final String iBotTitle = AndroidResources.getString(R.string.IBOT);
        String formattedString = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1,
            PortfolioUtils.formatDisplayText(m_contractDetailsData.getContract()),
            iBotTitle);
        final CharSequence oldText = m_ibotDescriptionLabel.getText();
        // Compares characters only, via toString, so a label that already holds the same text as a
        // SpannableString counts as unchanged.
        if (!oldText.toString().equals(formattedString)) {
            // format once more with a placeholder to find where the link text starts
            String templateString = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1,
                PortfolioUtils.formatDisplayText(m_contractDetailsData.getContract()),
                "{1}");
            // The contract text is the same in both formats, so the placeholder's index is where
            // the title starts in the real sentence. For a template rendering as "Ask {1} now",
            // the index is 4 and the span covers 4 to 4 plus the title length. The resource must
            // contain the title argument.
            int startLinkIndex = templateString.indexOf("{1}");
            SpannableString spannableText = new SpannableString(formattedString);
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openIBot(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Link colour comes from the theme's buy_blue_background attribute, and the
                    // underline is removed.
                    ds.setColor(BaseUIUtil.getThemeColor(m_ibotDescriptionLabel.getContext(), R.attr.buy_blue_background));
                    ds.setUnderlineText(false);
                }
            }, startLinkIndex, startLinkIndex + iBotTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_ibotDescriptionLabel.setText(spannableText);
            // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
            m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... original) {
        // NULL_SUBSCRIPTION: no data stream is opened here; updates arrive only through
        // updateFromRecordUi.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_contractDetailsData = new ContractDetailsModel(requireArguments());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The bot icon is hidden whenever Control reports the icon as hidden.
        BaseUIUtil.setVisible(view.findViewById(R.id.ibot_icon), !Control.isIbotIconHidden());
        m_ibotDescriptionLabel = (TextView) view.findViewById(R.id.ibot_label);
        // The options flow is always hidden in this section; only the label and the button remain
        // interactive.
        view.findViewById(R.id.ibot_options_flow).setVisibility(View.GONE);
        view.findViewById(R.id.ask_ibot_button).setOnClickListener((view1) -> openIBot(view1));
        // First render happens here, before any record update arrives.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public SubscriptionHost subscriptionManager() {
        BaseActivity activity = getBaseActivity();
        // Returns the activity only when it implements SubscriptionHost; otherwise null.
        return activity instanceof SubscriptionHost ? (SubscriptionHost) activity : null;
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangeSet changeSet) {
        // Every update re-checks the label, because the contract's display text can change; the
        // text-equality guard keeps this cheap.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }
}
