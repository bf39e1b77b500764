/*
 * Binds a contract header panel from a Record. The constructor inflates a fund or default header
 * into a stub, looks up every child view once, and wires Back, the More button and its enlarged
 * touch area. bindRecord stores the record and runs the per-section updates in a fixed order. Each
 * update shows, hides or fills its views from record fields, and funds skip the symbol line and
 * price fields. The More button opens a ViewTooltipHelper only after a record has been bound, and
 * closePopup releases it.
 */
package app.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.contractdetails.ContractTextStyle;
import atws.activity.contractdetails.EnableTradeSso;
import atws.shared.activity.login.LoginState;
import atws.shared.ui.CheckableImageView;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.QuoteFormatUtil;

import app.contract3.ContractDescription2;
import app.contract3.ContractDetails;
import app.contract3.SecType;

import app.ids.AttrIds;
import app.ids.DimenIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;
import common.BaseUtils;

import control.Record;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utils.CommonUtils2;
import utils.DateFormats;

public class TopPanelHolder extends ContractTextStyle {
    /**
     * Null until showPopup runs with a bound record, and set back to null by closePopup.
     */
    public ViewTooltipHelper popup;
    public final Activity activity;
    public final ViewGroup root;
    public final ViewGroup container;
    public final View moreView;
    public final ImageView photoView;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView symbolText;
    public final TextView symbolSubText;
    public final TextView quoteText;
    public final TextView quoteAltText;
    public final TextView bidText;
    public final TextView askText;
    public final TextView sizeText;
    public final ImageView iconView;
    public final View badgeView;
    public final TextView countText;
    public final TextView tagText;
    public final TextView tagAltText;
    public final TextView dateText;
    /**
     * Last record passed to bindRecord; showPopup needs it, so More does nothing before the first
     * bind.
     */
    public Record m_record;
    /**
     * Last portfolio count that was rendered; -1 means none yet, so the first parsed count other
     * than -1 restyles the label.
     */
    public int lastPosition = -1;
    /**
     * Two entries in fixed order, the first action then the second.
     */
    public final List<View> actionViews;
    /**
     * Two toggles in fixed order, the first then the second.
     */
    public final List<CheckableImageView> toggleViews;

    public TopPanelHolder(Activity activity, ViewGroup root, ViewGroup stubContainer, SecType secType) {
        super(activity);
        this.activity = activity;
        this.root = root;
        this.container = stubContainer;

        // Runs before the lookups below, so any of them that live in the inflated header layout
        // can be found.
        inflateStub(root, secType);

        moreView = bindMoreView(root);

        ImageView mBack = (ImageView) root.findViewById(ViewIds.back_button);
        mBack.setOnClickListener(this::onBackClick);
        // Auto-mirroring flips the back arrow for right-to-left layouts.
        mBack.getDrawable().setAutoMirrored(true);
        BaseUIUtil.setDescriptionOrRes(mBack, StringIds.back_description, "BACK");

        photoView = (ImageView) root.findViewById(ViewIds.photo);
        primaryText = (TextView) root.findViewById(ViewIds.primary_text);
        secondaryText = (TextView) root.findViewById(ViewIds.secondary_text);
        symbolText = (TextView) root.findViewById(ViewIds.symbol_text);
        symbolSubText = (TextView) root.findViewById(ViewIds.symbol_sub_text);
        quoteText = (TextView) root.findViewById(ViewIds.quote_text);
        quoteAltText = (TextView) root.findViewById(ViewIds.quote_alt_text);
        bidText = (TextView) root.findViewById(ViewIds.bid_text);
        askText = (TextView) root.findViewById(ViewIds.ask_text);
        sizeText = (TextView) root.findViewById(ViewIds.size_text);
        iconView = (ImageView) root.findViewById(ViewIds.icon);
        badgeView = root.findViewById(ViewIds.badge);

        tagText = (TextView) root.findViewById(ViewIds.tag_text);
        tagAltText = (TextView) root.findViewById(ViewIds.tag_alt_text);

        // Lists are filled in the order callers index them; findViewById may add null when a
        // layout lacks an id.
        actionViews = new ArrayList<>();
        actionViews.add(root.findViewById(ViewIds.first_action));
        actionViews.add(root.findViewById(ViewIds.second_action));

        toggleViews = new ArrayList<>();
        toggleViews.add((CheckableImageView) root.findViewById(ViewIds.first_toggle));
        toggleViews.add((CheckableImageView) root.findViewById(ViewIds.second_toggle));

        countText = (TextView) root.findViewById(ViewIds.count_text);
        dateText = (TextView) root.findViewById(ViewIds.date_text);

        AccessibilityUtils.postPausedMarketDataDelegate(root.findViewById(ViewIds.paused_market_data));
    }

    /**
     * The click listener is attached whether or not a screen reader is active at bind time.
     */
    public final View bindMoreView(ViewGroup root) {
        View more = root.findViewById(ViewIds.more_button);
        // Recomputes the enlarged hit area after every layout pass, because the view's bounds can
        // change with each pass.
        more.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            expandHitArea(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
        // Each tap creates a new tooltip through showPopup.
        more.setOnClickListener(this::onMoreClick);
        return more;
    }

    // Enlarges the parent's touch target for the view by the configured padding on every side.
    public static void expandHitArea(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The hit rectangle is in the parent's coordinates. Negating touch_padding makes inset
        // grow it outward, so a padding of 8 px on a 40×40 view gives a 56×56 target. Each call
        // replaces the parent's single touch delegate.
        Rect rect = new Rect();
        v.getHitRect(rect);
        View parent = (View) v.getParent();
        int padding = v.getResources().getDimensionPixelSize(DimenIds.touch_padding) * -1;
        rect.inset(padding, padding);
        parent.setTouchDelegate(new TouchDelegate(rect, v));
    }

    private void onMoreClick(View v) {
        showPopup();
    }

    private void onBackClick(View v) {
        activity.onBackPressed();
    }

    public boolean isPopupShowing() {
        // Reports true only when a tooltip exists and the helper's hide call returns true for it.
        return popup != null && popup.hideTooltipIfShowing();
    }

    public List<View> getActionViews() {
        return actionViews;
    }

    public List<CheckableImageView> getToggleViews() {
        return toggleViews;
    }

    public void setPhoto(Bitmap photo) {
        // The bitmap is scaled to the view before display, and the root relayouts because the
        // photo was hidden until now.
        photoView.setImageBitmap(BaseUIUtil.scaleLogo(photo, photoView));
        BaseUIUtil.setVisible(photoView, true);
        root.requestLayout();
    }

    public void showPopup() {
        if (m_record != null) {
            // A fresh helper anchored on the More view replaces any previous one without
            // dismissing it.
            popup = new ViewTooltipHelper(container, moreView);
            popup.showTooltip(m_record);
        }
    }

    public void closePopup() {
        // Clearing the field afterwards makes isPopupShowing return false until the next
        // showPopup.
        if (popup != null) {
            popup.dismissTooltip();
            popup = null;
        }
    }

    public final void inflateStub(View root, SecType type) {
        // A ViewStub removes itself from the hierarchy when inflated, so this works once per root;
        // funds get the fund header and every other type the default.
        ViewStub stub = (ViewStub) root.findViewById(ViewIds.header_stub);
        boolean isFund = SecType.isFund(type);
        int layout = isFund ? LayoutIds2.header_fund : LayoutIds2.header_default;
        stub.setLayoutResource(layout);
        stub.inflate();
    }

    public void bindRecord(Record r) {
        // Uses the record's own symbol as the fallback label for updateSymbol.
        bindRecord(r, r.getSymbol());
    }

    public void bindRecord(Record r, String local) {
        // The record is stored first so the popup can use it; each updater reads only r.
        m_record = r;
        updateSymbol(r, local);
        updateDescription(r);
        updateButtons(r);
        updateIcon(r);
        updateTags(r);
        updateCount(r);
        updateDate(r);
    }

    public void setNames(String stockName, String secondaryTitle, CharSequence change) {
        // The symbol pair is written only when both views exist. Both receive the same change
        // text, built from the stock name and change and made bidi-safe.
        if (symbolText != null && symbolSubText != null) {
            Context context = symbolText.getContext();
            CharSequence changeText = QuoteFormatUtil.buildChangeText(context, stockName, change);
            changeText = BaseUIUtil.applyBidi(changeText);
            symbolText.setText(changeText);
            symbolSubText.setText(changeText);
        }
        if (primaryText != null) {
            primaryText.setText(secondaryTitle);
        }
    }

    public final void updateCount(Record r) {
        // The label shows only when the record has a portfolio, the label parses as an int and the
        // count is at least 0. Text and colours are rebuilt only when the count changes. For "7"
        // after nothing bound, lastPosition becomes 7, the count string is formatted and the high
        // style is used since 7 > 5, and the label is visible. For "0" the label uses count_none
        // with the low style. A non-number is logged and the label stays hidden.
        String cnt = r.getPortfolioLabel();
        boolean hasPortfolio = r.hasPortfolio();
        boolean visible = false;
        if (hasPortfolio && BaseUtils.isNotEmpty(cnt)) {
            if (null != countText) {
                try {
                    int count = Integer.parseInt(cnt);
                    if (count != lastPosition) {
                        lastPosition = count;

                        // Update the counter text
                        String labelText;
                        if (0 == count) {
                            labelText = AndroidResources.getString(StringIds.count_none);
                        } else if (LoginState.isActive()) {
                            labelText = AndroidResources.getFormattedString(StringIds.count_format_alt, BaseUIUtil.applyBidi(Integer.toString(count)));
                        } else {
                            labelText = AndroidResources.getFormattedString(StringIds.count_format, BaseUIUtil.applyBidi(Integer.toString(count)));
                        }
                        countText.setText(labelText);

                        // Update count background color and text color
                        int backgroundResourceId = count > 5 ? DrawableIds.count_background_high : DrawableIds.count_background_low;
                        // The threshold is strict, so exactly 5 still uses the low style.
                        int textColorAttributeId = count > 5 ? AttrIds.count_text_color_high : AttrIds.count_text_color_low;
                        int textColor = BaseUIUtil.getThemeColor(countText.getContext(), textColorAttributeId);
                        countText.setBackgroundResource(backgroundResourceId);
                        countText.setTextColor(textColor);
                    }
                    // A negative count keeps the label hidden even when it was rendered.
                    visible = count > -1;
                } catch (NumberFormatException e1) {
                    CommonUtils2.logErrorMessage("TopPanelHolder.updateUiFromRecord. Can't parse string '" + cnt + "' to int");
                }
            }
        }

        if (BaseUIUtil.isVisibleMatch(countText, visible)) {
            BaseUIUtil.setVisible(countText, visible);
        }
    }

    public void updateTags(Record r) {
        // Both tag views get the same label; the helper's name says it skips unchanged text.
        BaseUIUtil.setTextIfChanged(tagText, r.getTagLabel());
        BaseUIUtil.setTextIfChanged(tagAltText, r.getTagLabel());
    }

    public final void updateIcon(Record r) {
        // The status code becomes a colour through getStatusColor, and the colour picks both the
        // icon and its spoken label.
        String type = r.getStatusCode();
        boolean compact = true;
        int res = BaseUIUtil.getStatusColor(r, type, compact);
        int id = BaseUIUtil.getIconResForType(res);
        iconView.setImageResource(id);
        iconView.setContentDescription(AndroidResources.getString(BaseUIUtil.getStatusLabelRes(res)));

        // An icon resource of 0 means no icon, so the view is hidden.
        boolean hasIcon = 0 != id;
        boolean hasBadge = EnableTradeSso.hasDetails(r);
        BaseUIUtil.setVisible(iconView, hasIcon);
        BaseUIUtil.setVisible(badgeView, hasBadge);

        boolean moreVisible = moreView.getVisibility() == View.VISIBLE;
        boolean iconOrBadgeVisible = hasIcon || hasBadge;
        // The More button shows exactly when the icon or the badge shows, and its visibility is
        // touched only when that differs from now.
        if (moreVisible != iconOrBadgeVisible) {
            BaseUIUtil.setVisible(moreView, iconOrBadgeVisible);
        }
    }

    public final void updateSymbol(Record r, String local) {
        // Fund headers do not fill the symbol line here; updateTitles fills their names instead.
        if (SecType.isFund(SecType.fromCode(r.getSecType()))) {
            return;
        }
        ContractDetails c = r.getContractDetails();
        String title = c.getUnderlying();
        // A non-empty underlying from the contract details takes precedence; otherwise the
        // caller's local symbol is shown, which bindRecord(r) makes r.getSymbol().
        String symbol = BaseUtils.isNotEmpty(title) ? title : local;
        if (symbolText != null) {
            symbolText.setText(symbol);
        }
        if (symbolSubText != null) {
            symbolSubText.setText(symbol);
        }
    }

    public final void updateDate(Record r) {
        String expire = r.getExpiry();
        String disp = r.getContractDescription();
        // The date is wanted only when the expiry is non-empty, the security type has an expiry,
        // and the description is real text starting with "C".
        boolean date = BaseUtils.isNotEmpty(expire) && SecType.fromCode(r.getSecType()).hasExpiry() && BaseUtils.isRealText(disp) && disp.startsWith("C");
        if (BaseUIUtil.isVisibleMatch(dateText, date)) {
            if (date) {
                try {
                    // Converts the API-format expiry to the display format, then wraps it in the
                    // HTML expiry template.
                    SimpleDateFormat targetFormat = DateFormats.DATE_FORMAT;
                    DateFormat sourceFormat = DateFormats.apiDate;
                    // If parsing or formatting fails, the error is logged and the label is hidden.
                    Date dateValue = sourceFormat.parse(expire);
                    expire = targetFormat.format(dateValue);
                    Spanned span = Html.fromHtml(AndroidResources.getFormattedString(StringIds.expiry_date_format, expire), Html.FROM_HTML_MODE_LEGACY);
                    CharSequence text = BaseUIUtil.applyBidi(span);
                    dateText.setText(text);
                } catch (Exception e1) {
                    CommonUtils2.logErrorMessage("TopPanelHolder.updateDate. Can't parse expiry '" + expire + "': " + e1);
                    date = false;
                }
            }
            BaseUIUtil.setVisible(dateText, date);
        }
    }

    public final void updateButtons(Record r) {
        SecType type = SecType.fromCode(r.getSecType());
        boolean isFund = SecType.isFund(type);
        // Funds hide bid, ask and size. Other types fill bid and ask through bindNameAndSymbol,
        // and show the size view only when size info is non-empty, though its text is not set
        // here.
        if (isFund) {
            bidText.setVisibility(View.GONE);
            askText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
        } else {
            bindNameAndSymbol(bidText, r);
            bindNameAndSymbol(askText, r);
            String text = r.getSizeInfo();
            BaseUIUtil.setVisible(sizeText, BaseUtils.isNotEmpty(text));
        }
    }

    public final void updateDescription(Record r) {
        // The description is ellipsized with the snapshot flag before both views get it. Both are
        // hidden when the result is not real text, yet their text and spoken descriptions are
        // still set.
        CharSequence text = BaseUIUtil.ellipsizeAndBidi(r.getContractDescription(), r.getSnapshotFlag());
        boolean visible = BaseUtils.isRealText(text);
        BaseUIUtil.setVisible(quoteText, visible);
        BaseUIUtil.setVisible(quoteAltText, visible);
        quoteText.setText(BaseUIUtil.applyBidi(text));
        quoteAltText.setText(BaseUIUtil.applyBidi(text));
        int res = StringIds.quote_description;
        quoteText.setContentDescription(AndroidResources.getFormattedString(res, text));
        quoteAltText.setContentDescription(AndroidResources.getFormattedString(res, text));
    }

    public void updateTitles(Record r, SecType type, String currency, CharSequence change) {
        // Funds use the second underlying as the name and the first as the secondary title, passed
        // to setNames with the change text.
        if (SecType.isFund(type)) {
            ContractDetails c = r.getContractDetails();
            String title = c.getUnderlying2();
            String sub = c.getUnderlying();
            setNames(title, sub, change);
        } else {
            String display = r.getDisplayName();
            String sub = r.getSubTitle();
            // Falls back to the currency when the subtitle is empty.
            sub = BaseUtils.isNotEmpty(sub) ? sub : currency;
            String detail = r.getDetailText();
            String exch = r.getExchange();
            String local = r.getLocalSymbol();
            String conid = r.getConid();
            // One description is built from display name, type code, subtitle, detail, exchange,
            // local symbol and conid, and shown in both title views when they exist.
            String brand = ContractDescription2.build(display, type.getCode(), sub, detail, exch, local, conid).toString();
            if (primaryText != null) {
                primaryText.setText(brand);
            }
            if (secondaryText != null) {
                secondaryText.setText(brand);
            }
        }
    }
}
