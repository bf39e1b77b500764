package atws.activity.contractdetails2;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import app.bot.BotLauncher;
import app.contract3.ContractDescription2;
import app.resources.AndroidResources;

import common.BaseUtils;

import control.Control;

/**
 * Section offering a link and a button that open the bot for the contract; the label names the
 * contract by the screen's caption once the screen has one.
 */
public class AskIbotSection extends BaseCdSectionWrapper {
    private CharSequence m_caption;
    private TextView m_ibotDescriptionLabel;

    public AskIbotSection(SectionHost host, ViewGroup container, ContractDescription2 cd) {
        super(CdSection.ibot.getId(), container, host, cd, R.layout.contract_details_4_ask_ibot_section, CdSection.ibot.getCaptionResId());
    }

    /**
     * Runs from the base constructor: until the screen has a caption, the contract's own display
     * text names it.
     */
    @Override
    public void buildContent(Object initParams) {
        m_caption = PortfolioUtils.formatDisplayText(getOwner());
    }

    @Override
    public void onContentInflated() {
        BaseUIUtil.setVisible(contentView.findViewById(R.id.ibot_icon), !Control.isIbotIconHidden());
        m_ibotDescriptionLabel = (TextView) contentView.findViewById(R.id.ibot_label);
        // The options flow is always hidden in this section.
        contentView.findViewById(R.id.ibot_options_flow).setVisibility(View.GONE);
        contentView.findViewById(R.id.ask_ibot_button).setOnClickListener(this::openIBot);
        updateIBotDescription();
    }

    public void updateCaption(CharSequence caption) {
        if (BaseUtils.isNotEmpty(caption)) {
            m_caption = caption;
            updateIBotDescription();
        }
    }

    private void openIBot(View view) {
        BotLauncher.startBot(view.getContext(), "QuoteDetails", getHost().record(), null);
    }

    /**
     * The bot's name in the label is a link that opens the bot, like the button.
     */
    private void updateIBotDescription() {
        if (m_ibotDescriptionLabel == null) {
            return;
        }
        final String iBotTitle = AndroidResources.getString(R.string.IBOT);
        String formattedString = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1, m_caption, iBotTitle);
        // format once more with a placeholder to find where the link text starts
        String templateString = AndroidResources.getFormattedString(R.string.FIND_INFO_ABOUT_X_1, m_caption, "{1}");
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
                ds.setColor(BaseUIUtil.getThemeColor(m_ibotDescriptionLabel.getContext(), R.attr.buy_blue_background));
                ds.setUnderlineText(false);
            }
        }, startLinkIndex, startLinkIndex + iBotTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        m_ibotDescriptionLabel.setText(spannableText);
        // Without LinkMovementMethod the ClickableSpan receives no taps.
        m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
