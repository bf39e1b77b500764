/*
 * Binds the account section of order entry to its views. The constructor finds the text views, the
 * click targets, the note row and the disclosure button in the given parent, clears the texts and
 * hides the note row. The bind and update methods later fill the conversion label and amount, the
 * exchange rate, the note and the base currency. A tapped exchange rate is parsed, and its
 * absolute value becomes the holder's quantity. The disclosure button opens a tooltip whose link
 * opens a FAQ page.
 */
package atws.shared.activity.orders;

import account.AccountData;
import account.AccountNotice;
import account.AllocationAccount;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.ids.DrawableIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

import atws.shared.ui.ComplianceAnnotationBinder;
import atws.shared.ui.component.LinkClickHandler;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import control.AllowedFeatures;
import control.Record;

import kotlin.Pair;

import utils.StringUtils;

public class AccountDataSection {

    /**
     * Resolved and upper-cased once, when the class loads. It is the placeholder for missing
     * values, and bindExchangeRate also compares it, ignoring case, to tell that no rate is known.
     */
    public static final String upperCaseText = AndroidResources.getString(StringIds.notAvailable).toUpperCase();

    public final TextView m_conversionText;
    public final TextView currencyText;
    public final View primaryClickTarget;
    public final View secondaryClickTarget;
    public final Drawable arrowDrawable;
    public final TextView rateText;
    public final TextView amountText;
    public final View disclosureButton;

    public final View noteRow;
    public final TextView noteText;
    public final ImageView infoIcon;

    public AccountDataSection(View parent) {

        currencyText = (TextView) parent.findViewById(ViewIds.baseCurrency);
        rateText = (TextView) parent.findViewById(ViewIds.conversionLabel);
        amountText = (TextView) parent.findViewById(ViewIds.conversionAmount);
        m_conversionText = (TextView) parent.findViewById(ViewIds.conversionRate);
        secondaryClickTarget = parent.findViewById(ViewIds.conversionRateValue);
        arrowDrawable = AppCompatResources.getDrawable(parent.getContext(), DrawableIds.arrowForward);
        // Auto-mirroring flips the arrow in right-to-left layouts.
        arrowDrawable.setAutoMirrored(true);
        primaryClickTarget = parent.findViewById(ViewIds.conversionRateRow);

        noteRow = parent.findViewById(ViewIds.noteRow);
        infoIcon = (ImageView) parent.findViewById(ViewIds.noteIcon);
        noteText = (TextView) parent.findViewById(ViewIds.noteText);

        disclosureButton = parent.findViewById(ViewIds.disclosureButton);
        disclosureButton.setOnClickListener(b -> showDisclosurePopup(b));

        // Texts start empty so nothing shows before the first bind; the note row stays hidden
        // until bindNote gets real text.
        currencyText.setText("");
        amountText.setText("");
        m_conversionText.setText("");
        noteText.setText("");

        noteRow.setVisibility(View.GONE);
    }

    public static void openCurrencyDisclosureLink() {
        LinksUtils.openFaqPageWithIcon("disclosure_auto_curr_conv", StringIds.autoCurrencyConversionTitle);
    }

    private void showDisclosurePopup(View b) {
        PopupWindow tooltipPopup = BaseUIUtil.showTooltip(disclosureButton, BaseUIUtil.fromHtml(AndroidResources.getString(StringIds.crossCurrencyDisclosure)));

        // The link handler needs a TextView as content. With any other content view, the error is
        // logged and the tooltip shows without link handling.
        if (tooltipPopup.getContentView() instanceof TextView) {
            TextView popupText = (TextView) tooltipPopup.getContentView();
            new LinkClickHandler(popupText).setPreClickAction(() -> openCurrencyDisclosureLink(), true);
        } else {
            CommonUtils2.logErrorMessage("AccountDataSection->Cross-Currency disclosure: TextView is expected to open Link.");
        }
    }

    /**
     * Non-numeric characters are stripped from the text, which is parsed and made absolute. Only a
     * result above zero changes the quantity, so text that parses to 0 leaves the holder as it
     * was.
     */
    public final View.OnClickListener createAmountClickListener(final String text, final OrderEntryDataHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double val = BaseUIUtil.parseDoubleSafe(StringUtils.stripNonNumeric(text)).doubleValue();
                val = Math.abs(val);
                if (val > 0.0) {
                    holder.setQuantityValue(val);
                }
            }
        };
    }

    /**
     * The pair's first value goes to the rate label and its second to the amount. The disclosure
     * button shows only when getHighlight is true; a null highlight counts as false.
     */
    public void bindConversion(BuyingPowerInfo d, Record record) {
        Pair<String, String> result = d.buildLabelAndValue(record);

        amountText.setText(result.getSecond());
        rateText.setText(result.getFirst());

        boolean disclosureVisible = CommonUtils2.booleanOrDefault(d.getHighlight(), false);
        BaseUIUtil.setVisible(disclosureButton, disclosureVisible);
    }


    /**
     * The row needs real note text and the SHOW_FUNDS_ON_HOLD feature, which defaults to allowed.
     * The text and annotation are still bound when the feature keeps the row hidden.
     */
    public void bindNote(String note, AccountNotice noAlerts) {
        if (CommonUtils2.isRealText(note)) {
            BaseUIUtil.setVisible(noteRow, AllowedFeatures.SHOW_FUNDS_ON_HOLD.isAllowed(true));
            noteText.setText(note);
            ComplianceAnnotationBinder.bindAnnotation(noAlerts, noteRow, infoIcon, "OrderEntry", StringIds.noteInfoText);
        } else {
            noteRow.setVisibility(View.GONE);
        }
    }

    public void bindExchangeRate(String conversionRatio, final OrderEntryDataHolder holder) {

        // Clear old listeners
        primaryClickTarget.setOnClickListener(null);
        // Both targets lose their listeners and clickability first, so a rate without a conversion
        // can't keep the previous tap action.
        secondaryClickTarget.setOnClickListener(null);

        primaryClickTarget.setClickable(false);
        secondaryClickTarget.setClickable(false);

        // A rate counts only if it is non-empty, not "0" and not the placeholder. For "0", both
        // targets stay unclickable and no arrow shows, but "0" is still displayed below.
        boolean hasConversion = CommonUtils2.isNotEmpty(conversionRatio) && !"0".equals(conversionRatio) && !upperCaseText.equalsIgnoreCase(conversionRatio);

        if (hasConversion) {
            View.OnClickListener onClickListener = createAmountClickListener(conversionRatio, holder);
            primaryClickTarget.setOnClickListener(onClickListener);
            secondaryClickTarget.setOnClickListener(onClickListener);

            // Enable the decoration
            m_conversionText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowDrawable, null);

        } else {
            m_conversionText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // An empty ratio shows the not-available placeholder instead.
        m_conversionText.setText(CommonUtils2.isEmptyText(conversionRatio) ? upperCaseText : conversionRatio);
    }

    /**
     * The account data shown next to the quantity: the quantity's text becomes the amount of the
     * row; an empty one shows the not-available label, as bindExchangeRate does for the rate.
     */
    public void updateAccountData(String quantityText, AccountData accountData) {
        amountText.setText(CommonUtils2.isEmptyText(quantityText) ? upperCaseText : quantityText);
    }

    public void bindBaseCurrency(AllocationAccount account) {
        String text;

        // A null account and the all-accounts entry both show the placeholder; any other account
        // shows its display alias.
        if (account == null || account.equals(AllocationAccount.allAccount)) {
            text = upperCaseText;
        } else {
            text = account.getDisplayAlias();
        }

        currencyText.setText(text);
    }
}
