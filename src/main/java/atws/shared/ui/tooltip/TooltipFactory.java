/*
 * Turns a tooltip type and gravity into a configured TextTooltip, or null. create first returns
 * null for types already recorded as shown, then switches on the type. Some cases add feature-flag
 * or upgrade-user conditions, and some pick layouts, arrow colors and stroke colors from product
 * flags. The what's-new and markets cases build a spanned body with a bolded link phrase and an
 * appended close icon. Those two cases and the account-menu case pass false for touchDismissible
 * and wire click dismissal through bindDismissHandlers. The upgrade state comes from persistent
 * settings read once, when the shared instance is constructed.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.DimenIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import control.AllowedFeatures;
import control.Control;

import utils.LinkUtils;

/**
 * Special class for creating all tooltips in the application.
 */

public class TooltipFactory {

    /**
     * Read at construction, so the shared instance does not see later changes to the persisted
     * upgrade state.
     */
    public String savedUpgradeCode = TwsPersistentSettings.instance.getLastUpgradeState();

    public static TooltipFactory instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static TooltipFactory getInstance() {
        if (instance == null) {
            instance = new TooltipFactory();
        }

        return instance;
    }

    /**
     * Main method to create tooltips.
     * It includes two things as a rule:
     * 1. IF CLAUSE -- condition of should be shown tooltip
     * 2. Creation itself
     * Returns null when the tooltip was already shown or should not be created.
     */
    public Tooltip create(Context context, TooltipType type, int gravity) {

        // Types whose isShown is overridden to false always pass this check. create does not
        // consult shouldBeShown, so callers must check it themselves where that matters.
        if (type.isShown()) {
            return null;
        }

        switch (type) {
            // Circular highlight around the anchor, with touch dismissal.
            case TAXOPT: {
                return new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds.taxOptTitle),
                        AndroidResources.getString(StringIds.taxOptText),
                        gravity,
                        TextTooltip.HighlightMode.CIRCULAR,
                        type,
                        true);
            }
            // Same title as TAXOPT but a different body, with no highlight drawable.
            case TAXOPT_IN_TRADE: {
                return new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds.taxOptTitle),
                        AndroidResources.getString(StringIds.taxOptInTradeText),
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        true);
            }
            case WATCHLIST_LIBRARY: {
                // Needs both the watchlist library feature and an upgrade user; otherwise falls
                // through to null. This case passes false for touchDismissible.
                if (Control.getInstance().getAllowedFeatures().isWatchlistLibraryEnabled() && isUpgradeUser()) {
                    return new TextTooltip(
                            context,
                            AndroidResources.getString(StringIds.watchlistLibraryTitle),
                            AndroidResources.getString(StringIds.watchlistLibraryText),
                            gravity,
                            TextTooltip.HighlightMode.CIRCULAR,
                            type,
                            false);
                }
                return null;
            }
            // The anonymous subclass sets a fixed width. With horizontal centering this makes
            // createLayoutParams widen the tooltip to at least that dimension and switch to edge
            // alignment.
            case HOT_NEWS: {
                return new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds.hotNewsTitle),
                        AndroidResources.getString(StringIds.hotNewsText),
                        gravity,
                        TextTooltip.HighlightMode.CIRCULAR,
                        type,
                        true) {
                    @Override
                    public int getFixedWidth() {
                        return AndroidResources.getDimensionPixels(DimenIds.hotNewsTooltipWidth);
                    }
                };
            }
            // Empty title with its own layout and arrow color and no stroke; this type is never
            // persisted, so it can reappear.
            case PRESET_ERROR_HELP: {
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds.presetErrorHelpText),
                        null,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.presetErrorTooltip,
                        AndroidResources.getColor(ColorIds.presetErrorTooltipColor),
                        null,
                        true);
            }
            case CHART_TRADER: {
                // Uses the icon constructor, so the standard text tooltip layout must carry the
                // icon view; returns null for non-upgrade users.
                if (isUpgradeUser()) {
                    return new TextTooltip(
                            context,
                            DrawableIds.chartTraderIcon,
                            AndroidResources.getString(StringIds.chartTraderTitle),
                            AndroidResources.getString(StringIds.chartTraderText),
                            gravity,
                            TextTooltip.HighlightMode.CIRCULAR,
                            type,
                            true);
                }
                return null;
            }
            // Both types share one tooltip. The arrow stroke color is set only when
            // isGlobalTraderOnly holds, and is otherwise null.
            case TAPPABLE_COLUMN_INFO:
            case TAPPABLE_COLUMN_INTRO: {
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds.tappableColumnText),
                        null,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.tappableColumnTooltip,
                        BaseUIUtil.getThemeColor(context, AttrIds.tooltipColor),
                        AllowedFeatures.isGlobalTraderOnly() ? BaseUIUtil.getThemeColor(context, AttrIds.tappableColumnStrokeColor) : null,
                        true);
            }
            // Layout and arrow color both switch on isImpact, and the stroke color on
            // isGlobalTraderOnly.
            case LOGIN_PAPER_LIVE: {
                return new TextTooltip(
                        context,
                        "",
                        AndroidResources.getString(StringIds.loginPaperLiveText),
                        null,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        AllowedFeatures.isImpact() ? LayoutIds.tappableColumnTooltip : LayoutIds.textTooltip,
                        BaseUIUtil.getThemeColor(context, AllowedFeatures.isImpact() ? AttrIds.tooltipColor : AttrIds.loginTooltipColor),
                        AllowedFeatures.isGlobalTraderOnly() ? BaseUIUtil.getThemeColor(context, AttrIds.loginTooltipStrokeColor) : null,
                        true);
            }
            case HOME_WHAT_IS_NEW: {

                // The body text is followed by a close hint formatted with the separator field.
                final String message =
                        AndroidResources.getJoinedString(StringIds.whatIsNewText, "${mobileTws}") + " " +
                        AndroidResources.getFormattedString(StringIds.whatIsNewCloseHint, separator);
                final String linkString = AndroidResources.getString(StringIds.whatIsNewLink);

                SpannableStringBuilder ssb = new SpannableStringBuilder(message);
                // Bolds the link phrase inside the message, then appends the close icon as an
                // image span.
                LinkUtils.impl.boldSubstring(ssb, message, linkString);

                final Drawable drawable = AppCompatResources.getDrawable(context, DrawableIds.closeIcon);
                LinkUtils.impl.appendImageSpan(ssb, drawable, message);

                // The plain body is null, so TextTooltip shows the spanned builder.
                TextTooltip tooltip = new TextTooltip(
                        context,
                        "",
                        null,
                        ssb,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.textTooltip,
                        BaseUIUtil.getThemeColor(context, AttrIds.tooltipColor),
                        null,
                        false);

                // Must run after construction, because it reads the text view of the inflated
                // content and tints the icon to its color.
                bindDismissHandlers(tooltip, drawable);

                return tooltip;
            }
            case MARKETS_PAGE: {
                // The close hint here is formatted straight into the message with the separator,
                // with no separate joined part.
                final String message = AndroidResources.getFormattedString(StringIds.marketsPageText, separator);
                final String linkString = AndroidResources.getString(StringIds.marketsPageLink);

                SpannableStringBuilder ssb = new SpannableStringBuilder(message);
                LinkUtils.impl.boldSubstring(ssb, message, linkString);

                final Drawable drawable = AppCompatResources.getDrawable(context, DrawableIds.closeIcon);
                LinkUtils.impl.appendImageSpan(ssb, drawable, message);

                TextTooltip tooltip = new TextTooltip(
                        context,
                        "",
                        null,
                        ssb,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.textTooltip,
                        BaseUIUtil.getThemeColor(context, AttrIds.tooltipColor),
                        null,
                        false);

                bindDismissHandlers(tooltip, drawable);

                return tooltip;
            }
            case ACCOUNT_MENU_INTRODUCTION: {
                // Plain title and body with a dedicated layout; no icon, so the dismiss binding
                // gets null and skips tinting.
                TextTooltip tooltip = new TextTooltip(
                        context,
                        AndroidResources.getString(StringIds.accountMenuTitle),
                        AndroidResources.getString(StringIds.accountMenuText),
                        null,
                        gravity,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.accountMenuTooltip,
                        BaseUIUtil.getThemeColor(context, AttrIds.tooltipColor),
                        null,
                        false);

                bindDismissHandlers(tooltip, null);

                return tooltip;
            }
            default:
                return null;
        }
    }

    /**
     * Requires a text view with the text id in the content (not null-checked). The drawable is
     * tinted to the text's default color. Setting a click listener makes the text view clickable,
     * so taps on the text are consumed there; its own listener makes them dismiss too.
     */
    public final void bindDismissHandlers(TextTooltip tooltip, final Drawable drawable) {
        tooltip.getContentView().setOnClickListener(v -> dismissTooltip(tooltip, v));

        final TextView textView = (TextView) tooltip.getContentView().findViewById(ViewIds.text);
        if (drawable != null) {
            drawable.setTint(textView.getTextColors().getDefaultColor());
        }
        textView.setOnClickListener(v -> dismissFromText(tooltip, v));
    }

    public static void dismissTooltip(TextTooltip tooltip, View v) {
        tooltip.dismiss();
    }

    public static void dismissFromText(TextTooltip tooltip, View v) {
        tooltip.dismiss();
    }

    /**
     * Inserted into the close-hint format strings of the what's-new and markets messages.
     */
    public static String separator = " X ";


    /**
     * Compares the saved code with the UPGRADE state's code name; a null saved code gives false.
     */
    public final boolean isUpgradeUser() {
        return BaseTwsPlatform.UpgradeState.UPGRADE.codeName().equals(this.savedUpgradeCode);
    }
}
