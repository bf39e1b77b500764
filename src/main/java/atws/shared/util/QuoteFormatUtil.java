/*
 * Formats quote prices and change text and decides whether the user or a record is limited in
 * market data. Restriction checks read account access from Control, feature flags from
 * FeaturesHelper and AllowedFeatures, and record fields; formatting methods turn null input into
 * empty text.
 */
package atws.shared.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import app.resources.AndroidResources;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import app.locale.LocalizedStrings;

import app.ids.StringIds;


import app.contract3.SecType;

import utils.CommonUtils2;
import utils.FeaturesHelper;

public class QuoteFormatUtil {

    /**
     * Because && binds tighter than ||, the user is restricted without full access, or when the
     * market data check is enabled and market data is not allowed.
     */
    public static boolean isRestrictedForCurrentUser() {
        return !Control.hasFullAccess() ||
                FeaturesHelper.getInstance().isMarketDataCheckEnabled() &&
                        !Control.getInstance().marketDataSettings().isAllowed();
    }

    public static boolean isRestrictedAccount() {
        return !Control.hasFullAccess();
    }

    /**
     * USD or "$" becomes a dollar prefix kept after any sign, so "+1.5" becomes "+$1.5"; other
     * currencies are appended, so "12.3" with "EUR" becomes "12.3 EUR". If either value is empty
     * the price is returned as is, with null turned into "".
     */
    public static String formatQuotePrice(String quotePrice, String currency) {
        if (CommonUtils2.isNotEmpty(quotePrice) && CommonUtils2.isNotEmpty(currency)) {
            if (!"USD".equals(currency) && !"$".equals(currency)) {
                quotePrice += " " + currency;
            } else {
                final char firstChar = quotePrice.charAt(0);
                if (firstChar == '+' || firstChar == '-') {
                    quotePrice = firstChar + "$" + quotePrice.substring(1);
                } else {
                    quotePrice = "$" + quotePrice;
                }
            }
        }
        return CommonUtils2.nullToEmpty(quotePrice);

    }

    public static boolean isRestrictedAccountAlt() {
        return !Control.hasFullAccess();
    }

    public static boolean isRecordEligible(Record record) {
        return record != null && hasMarketDataRestriction(record.isMdStubRecord(), record.getExchange(), record.getSecType(),
                record.getCurrency(), record.chart(), record.altChart(), record.featurePreviewData().isActive());
    }

    /**
     * Requires a non-empty, non-SMART exchange, a type other than forex or index, no active
     * feature preview and an empty chart, plus any one of: restricted mode, an alternate chart, a
     * stub flag that is false, or a currency other than USD. A null stub flag is defaulted to
     * true.
     */
    public static boolean hasMarketDataRestriction(Boolean isMdStubRecord, String exchange, String secType, String currency,
            String chart, String altChart, boolean isFeaturePreview) {
        return CommonUtils2.isNotEmpty(exchange) && !SecType.FOREX.getCode().equals(secType) &&
                !SecType.INDEX.getCode().equals(secType) && !"SMART".equals(exchange) &&
                !isFeaturePreview && CommonUtils2.isEmptyText(chart) &&
                (AllowedFeatures.isRestrictedMode() || CommonUtils2.isNotEmpty(altChart)
                        || !CommonUtils2.booleanOrDefault(isMdStubRecord, true) || (currency != null &&
                        !"USD".equals(currency)));
    }

    /**
     * For change "+1.20" and percent "(0.5%)" the text is "+1.20 (0.5%)", and the size span covers
     * positions 5 to 12, shrinking the space and percentage to 70% or 50%.
     */
    public static CharSequence buildChangeText(Context context, CharSequence change, CharSequence percentChange) {
        SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(CommonUtils2.nullToEmpty(change));
        wordtoSpan.append(" ");
        wordtoSpan.append(CommonUtils2.nullToEmpty(percentChange));
        float sizeOverride = AllowedFeatures.useLargeChangeText() ? 0.7f : 0.5f;
        wordtoSpan.setSpan(new RelativeSizeSpan(sizeOverride), CommonUtils2.nullToEmpty(change).length(),
                wordtoSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return wordtoSpan;
    }

    /**
     * Without full access, the restricted message is filled with brand placeholders; otherwise
     * only the brand name text is returned.
     */
    public static String getRestrictionMessage() {
        return !Control.hasFullAccess() ? AndroidResources.getJoinedString(StringIds.restricted_message, "${mobileTws}",
                "${companyName}")
                : LocalizedStrings.applyBrandSubstitutions("${mobileTws}");
    }
}
