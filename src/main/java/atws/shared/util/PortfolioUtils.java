/*
 * Static helpers for portfolio and contract screens: checks that decide which actions a record or
 * security type allows from its type, flags and enabled features, counts of orders in a contract
 * model's data store, and spannable text with inline drawable icons. One shared piece of state,
 * contractDetailsCache, holds contracts for a single security id; setCachedPeriods replaces it and
 * getCachedPeriods returns them only for a matching id. The rest open the contract details screen
 * and apply RTL-aware margins.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.resources.AndroidResources;

import control.Record;

import app.navigation.AppPlatformHolder;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import app.orders.Contract;

import java.util.Currency;
import java.util.Map;

import app.ids.DrawableIds;

import common.BaseUtils;

import orders.OrderRecord;
import orders.OrderStatusChecker;

import portfolio.Position;

import utils.CommonUtils2;
import utils.PairData;
import utils.StringUtils;

import app.jaltavio.ContractJaltaVioModel;

public class PortfolioUtils {

    /**
     * Single-entry cache pairing a security id with its contracts; it starts with both parts null
     * and is replaced as a whole pair, so id and array change together.
     */
    public static PairData<Integer, Contract[]> contractDetailsCache = new PairData<>(null, null);

    public static boolean isModifiable(Record record) {
        // True only when SecType reports neither isBagType nor isBondBillOrFund, market data
        // availability counts as both per MarketDataAvailability, and the record is not flagged.
        SecType secType = SecType.fromCode(record.getSecType());
        return !secType.isBagType() && !secType.isBondBillOrFund() &&
                control.MarketDataAvailability.isBoth(record.getMarketDataAvailability()) && !record.isFlagged();
    }

    /**
     * The option chain is offered for an enabled contract of a type that options are written on:
     * stocks and indices (options) and futures (futures options), as the details screen opens it.
     */
    /**
     * Futures are offered for a contract of a type that futures are written on: stocks, indices and
     * commodities.
     */
    public static boolean isFuturesSupported(String secType) {
        SecType st = SecType.fromCode(secType);
        // Stocks as SecType.isStock judges them, indices and commodities qualify; every other
        // type, futures included, does not.
        return SecType.isStock(st) || st == SecType.INDEX || st == SecType.COMMODITY;
    }

    public static boolean isOptionsSupported(String secType, boolean enabled) {
        SecType st = SecType.fromCode(secType);
        // The enabled flag is checked first, so a disabled contract is rejected whatever its type;
        // futures qualify here, unlike in isFuturesSupported.
        return enabled && (SecType.isStock(st) || st == SecType.INDEX || SecType.isFuture(st));
    }

    public static boolean containsStatusFlag(String status, boolean isFund) {
        // True only when isFund is set and the non-empty status contains the futures type code as
        // a substring.
        return (!BaseUtils.isEmpty(status) && status.contains(SecType.FUTURES.getCode())) && isFund;
    }

    public static boolean canCancelOrder(final Record record) {
        // Requires the option-roll feature, an option or futures-option type, and a record that is
        // neither flagged nor disabled.
        return control.Control.getInstance().getAllowedFeatures().isOptionRoll() &&
                SecType.isOptionOrFop(SecType.fromCode(record.getSecType())) && !record.isFlagged() && !record.isDisabled();
    }

    public static boolean hasMatchingTag(Record record) {
        // A null record or an empty tag label yields false; otherwise the label must contain the
        // options type code.
        return record != null && containsTag(record.getTagLabel());
    }

    public static boolean containsTag(String tag) {
        return !BaseUtils.isEmpty(tag) && tag.contains(SecType.OPTIONS.getCode());
    }

    public static boolean isSpecialStatus(SecType secType) {
        return BaseUtils.equalObjects(secType, SecType.STOCK) && control.Control.getInstance().getAllowedFeatures().isCalendar();
    }

    public static int countActiveOrders(ContractJaltaVioModel contractJaltaVioModel) {
        int activeOrdersCount = 0;
        // All three counters share one scan: a null order map counts as zero, and the instanceof
        // test skips null values, so only actual order records are counted.
        final Map<Long, OrderRecord> orderMap = contractJaltaVioModel.getModel().getDataStore().getOrders();
        if (orderMap != null) {
            for (Object obj : orderMap.values()) {
                if (obj instanceof OrderRecord) {
                    OrderRecord record = (OrderRecord) obj;
                    // Active status is judged by OrderStatusChecker from the status symbol;
                    // countOpenOrders uses the separate open-status test, so the two counts can
                    // differ.
                    if (OrderStatusChecker.isActive(record.getOrderStatusSymbol())) {
                        activeOrdersCount++;
                    }
                }
            }
        }
        return activeOrdersCount;
    }

    public static int countAllOrders(ContractJaltaVioModel contractJaltaVioModel) {
        int totalOrdersCount = 0;
        final Map<Long, OrderRecord> orderMap = contractJaltaVioModel.getModel().getDataStore().getOrders();
        if (orderMap != null) {
            for (Object obj : orderMap.values()) {
                if (obj instanceof OrderRecord) {
                    totalOrdersCount++;
                }
            }
        }
        return totalOrdersCount;
    }

    public static int countOpenOrders(ContractJaltaVioModel contractJaltaVioModel) {
        int openOrdersCount = 0;
        final Map<Long, OrderRecord> orderMap = contractJaltaVioModel.getModel().getDataStore().getOrders();
        if (orderMap != null) {
            for (Object obj : orderMap.values()) {
                if (obj instanceof OrderRecord) {
                    OrderRecord record = (OrderRecord) obj;
                    if (OrderStatusChecker.isOpenStatus(record.getOrderStatusSymbol())) {
                        openOrdersCount++;
                    }
                }
            }
        }
        return openOrdersCount;
    }

    public static Contract[] getCachedPeriods(int secId) {
        // The cached id is read through intOrDefault with MIN_VALUE as default; after
        // setCachedPeriods(42, periods), a call with 42 returns periods and a call with 7 returns
        // null.
        Integer cachedSecId = CommonUtils2.intOrDefault(contractDetailsCache.getValOne(), Integer.MIN_VALUE);
        return cachedSecId == secId ? contractDetailsCache.getValTwo() : null;
    }

    public static String getCurrencyDisplayName(String currencyCode) {
        // Currency.getInstance throws IllegalArgumentException for codes that are not ISO 4217
        // currencies, turned here into a null result; the default-locale display name is
        // capitalized word by word.
        try {
            return StringUtils.capitalizeWords(Currency.getInstance(currencyCode).getDisplayName());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static CharSequence formatDisplayText(ContractDescription2 item) {
        String siSymbol = item.getSecType();

        return ContractDescription2.buildDescription(item.getContract(), siSymbol,
                item.getSymbol(), item.getDescriptionPart2(), item.getDescriptionPart3(), item.getDescriptionPart5(),
                item.getFormattedName(), item.isEventTrader());
    }

    public static Spannable createIconSpan(Context context, int stringId) {
        final String text = AndroidResources.getString(stringId);
        final SpannableString span = new SpannableString(text);
        // A copy from the constant state is mutated so the white tint applies only to this
        // drawable, not to other users of the same resource.
        final Drawable frozenFlag = AppCompatResources.getDrawable(context, DrawableIds.ic_frozen_flag)
                .getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(frozenFlag, 0xFFFFFFFF);
        // The icon is 14 units scaled by the text scale and truncated, so a scale of 1.5 gives 21
        // by 21 pixels.
        int widthHeight = (int) (14 * BaseUIUtil.getTextScale());
        frozenFlag.setBounds(0, 0, widthHeight, widthHeight);
        // The span runs from "{" through "}" inclusive, so the string must contain both; a missing
        // "{" would give setSpan a start of -1.
        span.setSpan(new ImageSpan(frozenFlag, DynamicDrawableSpan.ALIGN_BASELINE), text.indexOf("{"), text.indexOf("}") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static void openContractDetails(Activity activity, Position position) {
        try {
            Contract contract = Contract.fromPosition(position);
            // The intent targets a package context for BaseUIUtil.appPackageName; if that package
            // is not found, the error is logged and no screen opens.
            Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.appPackageName, 0),
                    AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
            intent.putExtra("atws.contractdetails.data", contract);
            intent.putExtra("atws.contractdetails.availableChartPeriods", position.getPrimaryExchange());
            activity.startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS);
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils2.logErrorWithCause("Failed to open contract details for position=" + position, e);
        }
    }

    public static void setCachedPeriods(int secId, Contract[] details) {
        contractDetailsCache = new PairData<>(secId, details);
    }

    public static void setTextWithIcon(TextView textView, int stringId) {
        setIconText(textView, AndroidResources.getString(stringId));
    }

    public static void setIconText(TextView textView, String text) {
        // The leading space separates the icon from the preceding text.
        final String iconSymbol = " _";
        SpannableString span = new SpannableString(text + iconSymbol);
        final Drawable icon = AppCompatResources.getDrawable(textView.getContext(),
                DrawableIds.ic_arrow_back_end)
                .getConstantState().newDrawable().mutate();
        icon.setAutoMirrored(true);
        icon.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // The icon takes the current text color and a square size equal to the text size, so it
        // matches the surrounding text.
        DrawableCompat.setTint(icon, textView.getCurrentTextColor());
        int widthHeight = (int) textView.getTextSize();
        icon.setBounds(0, 0, widthHeight, widthHeight);
        // the icon replaces the trailing "_" placeholder
        span.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE), span.length() - 1, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        // When the user application status feature is not allowed, the view is disabled and drawn
        // at 40% opacity.
        boolean allow = control.Control.getInstance().getAllowedFeatures().isUserApplicationStatusChecked();
        textView.setEnabled(allow);
        textView.setAlpha(allow ? 1f : 0.4f);
    }

    /**
     * Applies the given horizontal and vertical margins to margin layout parameters.
     * @param view - target view to set margins for.
     * @param horizontalMargins - pair of left and right offsets.
     * @param verticalMargins - pair of top and bottom offsets.
     * @return true if margins were really changed, false otherwise.
     */
    public static boolean applyMargins(View view, PairData<Integer, Integer> horizontalMargins,
                                       PairData<Integer, Integer> verticalMargins) {
        boolean changed = false;
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            // Left and right swap in right-to-left layouts: with horizontal margins (8, 16), RTL
            // sets left to 16 and right to 8.
            Integer leftMargin = BaseUIUtil.isRtl() ? horizontalMargins.getValTwo() : horizontalMargins.getValOne();
            // Each side is written only when its value is non-null, not negative and different
            // from the current one, so null or -1 leaves that side as is and changed stays false
            // when nothing differs.
            if (leftMargin != null && leftMargin > -1 &&
                    ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin != leftMargin) {
                ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = leftMargin;
                changed = true;
            }
            Integer rightMargin = BaseUIUtil.isRtl() ? horizontalMargins.getValOne() : horizontalMargins.getValTwo();
            if (rightMargin != null && rightMargin > -1 &&
                    ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin != rightMargin) {
                ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = rightMargin;
                changed = true;
            }
            Integer topMargin = verticalMargins.getValOne();
            if (topMargin != null && topMargin > -1 &&
                    ((ViewGroup.MarginLayoutParams) layoutParams).topMargin != topMargin) {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topMargin;
                changed = true;
            }
            Integer bottomMargin = verticalMargins.getValTwo();
            if (bottomMargin != null && bottomMargin > -1 &&
                    ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin != bottomMargin) {
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = bottomMargin;
                changed = true;
            }
        }
        return changed;
    }

}
