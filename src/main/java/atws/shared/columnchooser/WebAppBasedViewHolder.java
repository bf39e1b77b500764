/*
 * Renders one table cell from a web-app column descriptor. The constructor resolves each display
 * rule once into a DisplayRuleState and picks a FieldsCombine mode. Binding reads field values
 * through the column with the current row filter, builds the cell text (time, fractional numbers,
 * HTML, combined fields) and adds decorations such as pips, tick diamonds, in-the-money highlight,
 * italics, privacy hiding, images and option-chain colors. Two-row combine modes bind each field
 * into its own line view from textViews, which createFieldViews must fill first. setRowFilter and
 * setColorProvider supply state that is read at bind time.
 */
package atws.shared.columnchooser;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.ColoredTextViewHolder;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.RecordCellHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.BaseRow;
import app.model.DisplayItem;
import app.navigation.AppPlatformHolder;
import app.contract3.ComboContract;
import app.contract3.SecType;
import app.events.ColorResolver;
import app.events.OptionChainIntents;
import app.resources.AndroidResources;
import app.text.tags.FixTags;

import column.WebAppColumnsDescriptorWrapper;

import control.Control;
import control.ColumnDataSource;
import control.OrderSide;

import trade.TradeView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.OrderRulesResponse;

import utils.CommonUtils2;
import utils.DateTimeUtils;
import utils.LinkUtils;

public abstract class WebAppBasedViewHolder extends RecordCellHolder implements ColumnBindable {

    /**
     * Set through setColorProvider. While it is null, option-chain coloring is skipped in both
     * resolveTextColor and bindFieldView.
     */
    public ColorResolver m_colorProvider;
    /**
     * Each rule state below is fixed at construction from the column descriptor and is never
     * recomputed.
     */
    public final DisplayRuleState haltedRule;
    public final DisplayRuleState marketDataTypeRule;
    public final DisplayRuleState negPosRule;
    public final DisplayRuleState priceRule;
    public final DisplayRuleState priceTickRule;
    public final DisplayRuleState timeRule;
    public final DisplayRuleState zigZagRule;
    public final DisplayRuleState inTheMoneyRule;
    public final DisplayRuleState colorFormattedRule;
    public final DisplayRuleState fxChangeRule;
    public final DisplayRuleState italicsRule;
    public final DisplayRuleState sensitiveRule;
    public final DisplayRuleState fractionalRule;
    public final DisplayRuleState imageRule;
    /**
     * Theme colors are looked up once from the item view's context. highlightColor backs the
     * in-the-money background, and actionColor tints the trade action label.
     */
    public final int highlightColor;
    public final int actionColor;
    /**
     * Supplied by setRowFilter and passed to every column value lookup. Where the code checks it,
     * a null filter counts as not enabled.
     */
    public ColumnFlag rowFilter;
    public final WebAppColumn column;
    /**
     * Maps a field fix tag to its line view. createFieldViews fills it, and the two-row path of
     * bindValue reads it without a null check, so every descriptor field needs an entry before a
     * two-row bind.
     */
    public final Map<Integer, TextView> textViews = new HashMap<>(2);

    public final FieldsCombine fieldsCombine;

    /**
     * One Calendar shared by all holders and used only by formatTime.
     */
    public static final Calendar calendar = Calendar.getInstance();

    /**
     * Null or empty time yields an empty string without calling the formatter.
     */
    public static String formatTime(String time) {
        return CommonUtils2.isNotEmpty(time) ? DateTimeUtils.formatTime(time, calendar) : "";
    }

    public WebAppBasedViewHolder(WebAppColumn column, View itemView, int moreLineHeight, int balloonWidth, boolean fractionColumn) {
        super(itemView, moreLineHeight, balloonWidth);
        // The subtitle view may be absent from the layout; bindFieldView checks it for null before
        // use.
        m_subtitleView = itemView.findViewById(ViewIds.subtitle);

        this.column = column;
        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor = column.getDescriptor();

        List<WebAppColumnsDescriptorWrapper.DisplayRules> displayRules = columnDescriptor.getDisplayRules();
        List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields = columnDescriptor.getFields();

        // Each rule counts as active if it appears in the column-level rule list or on any field;
        // see DisplayRuleState.
        negPosRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.NEG_POS, displayRules, fields);
        marketDataTypeRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.MARKET_DATA_TYPE, displayRules, fields);
        haltedRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.HALTED, displayRules, fields);
        priceRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.PRICE, displayRules, fields);
        zigZagRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.ZIG_ZAG, displayRules, fields);
        priceTickRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.PRICE_TICK, displayRules, fields);
        timeRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.TIME, displayRules, fields);
        fxChangeRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.FX_CHANGE, displayRules, fields);
        inTheMoneyRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.IN_THE_MONEY, displayRules, fields);
        italicsRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.APPLY_ITALICS, displayRules, fields);
        sensitiveRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.SENSITIVE, displayRules, fields);
        fractionalRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.FRACTIONAL, displayRules, fields);
        colorFormattedRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.COLOR_FORMATTED, displayRules, fields);
        imageRule = new DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules.IMAGE, displayRules, fields);
        // The combine mode is taken from the column-level rules only, never from field rules.
        fieldsCombine = FieldsCombine.findCombine(displayRules);

        highlightColor = BaseUIUtil.getThemeColor(itemView.getContext(), AttrIds.highlight_color);
        actionColor = BaseUIUtil.getThemeColor(itemView.getContext(), AttrIds.action_color);

        // An image column looks up the image view and hides the text view. Otherwise m_imageView
        // stays null and the text shows.
        m_imageView = imageRule.isActive() ? (ImageView) itemView.findViewById(ViewIds.image) : null;
        BaseUIUtil.setVisible(getTextView(), !imageRule.isActive());
    }

    @Override
    public boolean isColorFromRow() {
        // Row-level coloring is used exactly when the halted rule is active.
        return haltedRule.isActive();
    }

    @Override
    public int computeColor(BaseRow record, int valueState) {
        // Without the market data type rule, every cell is colored with fixed state 3 whatever
        // state was computed; this is the same mapping as effectiveLineIndex.
        return super.computeColor(record, !marketDataTypeRule.isActive() ? 3 : valueState);
    }

    @Override
    public void bindValue(BaseRow baseRow, int valueState) {
        // Two-row modes bind the shared cell state once, then bind each field into its own line
        // view with its own color. Other modes bind one combined text into the main view and let
        // bindFieldView do the common binding.
        if (FieldsCombine.isTwoRowCombine(fieldsCombine)) {
            valueState = effectiveLineIndex(valueState);
            super.bindValue(baseRow, valueState);
            for (WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor : column.getDescriptor().getFields()) {
                int fixTag = fieldDescriptor.getFixTag();
                TextView view = textViews.get(fixTag);
                String textValue = column.getValue(baseRow, fixTag, rowFilter);
                // setCommonValue is false because super.bindValue already ran above for this row.
                bindFieldView(baseRow, valueState, view, getFieldText(baseRow, fieldDescriptor), textValue, false);
                // Set after bindFieldView, so this per-field color is the final text color of the
                // line.
                view.setTextColor(resolveTextColor(baseRow, fieldDescriptor));
            }
        } else {
            bindFieldView(baseRow, valueState, getTextView(), getFormattedText(baseRow), getCellText(baseRow), true);
        }
    }

    // without the market data type rule the fixed state 3 is used
    public final int effectiveLineIndex(int valueState) {
        // Example: state 1 stays 1 when the rule is active and becomes 3 otherwise. Applying it
        // twice gives the same result.
        return !marketDataTypeRule.isActive() ? 3 : valueState;
    }

    @Override
    public String getRawValue(ColumnDataSource contractDetailsDataSource) {
        // Concatenates the raw data values of all fields except the special ids, with no
        // separator.
        StringBuilder sb = new StringBuilder();
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor colDescriptor : column.getDescriptor().getFields()) {
            if (WebAppColumnsDescriptorWrapper.specialColumnIds.contains(colDescriptor.getId())) {
                continue;
            }
            sb.append(column.getDataValue(contractDetailsDataSource, colDescriptor.getFixTag()));
        }
        return sb.toString();
    }

    public int resolveTextColor(BaseRow row, WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor) {
        int stateColor;
        // Multi-line columns take their color from the first character of the SIDE value, or use
        // the default color when that value is empty.
        if (column.isMultiLine()) {
            String sideValue = column.getValue(row, FixTags.SIDE.getId(), rowFilter);
            stateColor = CommonUtils2.isNotEmpty(sideValue) ?
                    LinkUtils.getTypeColor(sideValue.charAt(0), getTextView().getContext()) : getDefaultTextColor();
        } else {
            // A null descriptor stands for the whole cell, so the combined formatted text drives
            // the sign-based color.
            CharSequence text = fieldDescriptor == null ? getFormattedText(row) : getFieldText(row, fieldDescriptor);
            String value = text == null ? null : text.toString();
            if (marketDataTypeRule.isActive()) {
                stateColor = getPreferredWidth(row);
                if (stateColor == Integer.MAX_VALUE) {
                    // Neg/pos coloring applies only to the field carrying that rule, or to any
                    // field when the descriptor is null.
                    stateColor = negPosRule.matchesColumn(fieldDescriptor) ?
                            AppPlatformHolder.getSettingsProvider().getValueColor(value, getContext()) : getDefaultTextColor();
                }
            } else {
                stateColor = negPosRule.matchesColumn(fieldDescriptor) ?
                        AppPlatformHolder.getSettingsProvider().getValueColor(value, getContext()) : getDefaultTextColor();
            }

            // Option-chain rows switch to the buy or sell theme color when the side chosen by the
            // row filter matches a side the column highlights. Any other side keeps the color
            // computed above.
            if (row instanceof OptionChainRow && m_colorProvider != null) {
                OptionChainRow chainRow = (OptionChainRow) row;
                OrderSide side = chainRow.getSideModel(rowFilter != null && rowFilter.isEnabled()).getOrderSide();
                if (side == OrderSide.BUY && column.highlightsBuySide()) {
                    stateColor = m_colorProvider.resolveColor(AttrIds.buy_color);
                } else if (side == OrderSide.SELL && column.highlightsSellSide()) {
                    stateColor = m_colorProvider.resolveColor(AttrIds.sell_color);
                }
            }
        }
        return stateColor;
    }

    public CharSequence getFieldText(BaseRow row, WebAppColumnsDescriptorWrapper.FieldDescriptor columnDescriptor) {
        CharSequence cs;
        String colText = column.getValue(row, columnDescriptor.getFixTag(), rowFilter);
        // Precedence: time rule, then fractional numbers, then HTML color formatting, then the
        // trade action label, else the raw value.
        if (timeRule.isActive()) {
            cs = formatTime(colText);
        } else if (!CommonUtils2.isEmpty(colText) && fractionalRule.isActive()) {
            try {
                // Example: "0.5" is parsed and re-rendered by formatPlain; a non-numeric value
                // falls back to the raw text.
                double val = Double.parseDouble(colText);
                cs = OrderRulesResponse.formatPlain(val);
            } catch (NumberFormatException e) {
                cs = colText;
            }
        } else if (CommonUtils2.isNotEmpty(colText) && colorFormattedRule.isActive()) {
            cs = Html.fromHtml(colText);
        } else {
            if (row instanceof TradeView
                    && ((TradeView) row).isValid()
                    && "ACTION_T".equals(column.getColumnId())
                    && CommonUtils2.isNotEmpty(colText)
                    && Control.getInstance().getAllowedFeatures().isActive()) {
                // prefix the value with an underlined action label
                String actionStr = AndroidResources.getString(StringIds.trade_action);
                // For a label L and value V the text is L, a space, then V. All three spans cover
                // only indices 0 to L's length: 70% size, action color and underline.
                SpannableString spanStr = new SpannableString(actionStr + " " + colText);
                spanStr.setSpan(new RelativeSizeSpan(0.7f), 0, actionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new ForegroundColorSpan(actionColor), 0, actionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new UnderlineSpan(), 0, actionStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cs = spanStr;
            } else {
                cs = colText;
            }
        }
        return cs;
    }

    public void createFieldViews(View view, List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields, TextView firstLineView, FieldsCombine fieldsCombine, boolean isFraction, Map<Integer, TextView> textViews) {
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor : fields) {
            // The first field reuses the given first-line view. Later fields get an inflated
            // column_line only for fraction columns; otherwise they get null and stay unmapped.
            TextView tv = i == 0 ? firstLineView :
                    isFraction ? (TextView) (LayoutInflater.from(view.getContext()).inflate(LayoutIds2.column_line, null)) : null;
            if (i != 0 && isFraction) {
                BaseUIUtil.setInvisible(tv, FieldsCombine.isTwoRowCombine(fieldsCombine));
                ((LinearLayout) view).addView(tv);
            }
            if (tv != null) {
                textViews.put(fieldDescriptor.getFixTag(), tv);
                final ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (fieldsCombine == FieldsCombine.COMBINE_OPTION_CHAIN_ROWS) {
                    // Counting lines from one, even lines (second, fourth) get the even-row size,
                    // and odd lines become bold with the odd-row size. Both sizes are divided by
                    // BaseUIUtil's text scale.
                    if ((i + 1) % 2 == 0) {
                        tv.setTextSize(AndroidResources.getDimensionPixels(ResourceIds.even_row_text_size) / BaseUIUtil.getTextScale());
                    } else {
                        tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
                        tv.setTextSize(AndroidResources.getDimensionPixels(ResourceIds.odd_row_text_size) / BaseUIUtil.getTextScale());
                    }
                }
                // i advances only for mapped views, so it counts the rendered lines.
                i++;
            }
        }
    }

    public void bindFieldView(BaseRow row, int valueState, TextView textView, CharSequence text, String textValue, boolean setCommonValue) {
        // Applies the same state mapping as bindValue, so direct callers get consistent results;
        // mapping an already mapped state changes nothing.
        valueState = effectiveLineIndex(valueState);
        // Sensitive columns switch privacy text views to hide mode before the text is set.
        if (sensitiveRule.isActive() && textView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyDisplayMode.HIDE);
        }

        textView.setText(text);
        if (priceRule.isActive()) {
            // Pips are computed from the raw textValue, not from the formatted text.
            ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(row), textView, textValue);
        }
        if (priceTickRule.isActive()) {
            ColumnDecorations.applyDiamond(textView, valueState);
            // Stays 0 when the tick value is missing or unparsable, because the exception is
            // swallowed; 0 is then applied as the tick.
            Integer priceTick = 0;
            try {
                WebAppColumnsDescriptorWrapper.FieldDescriptor tickColumn = priceTickRule.getRuleColumn();
                // The tick comes from the field carrying the rule, or from the first field when
                // only the column has the rule. The PRICE_TICK tag is used only when there are no
                // fields.
                int tickFixTag = tickColumn != null ? tickColumn.getFixTag() : FixTags.PRICE_TICK.getId();
                String tickValue = column.getValue(row, tickFixTag, rowFilter);
                priceTick = Integer.parseInt(tickValue);
            } catch (Exception ignored) {
            }
            if (priceTick != null) {
                ColumnDecorations.applyTick(textView, priceTick);
            }
        } else {
            // reset the tick indicator
            ColumnDecorations.applyTick(textView, 0);
        }

        // Common cell binding runs after the text and tick decorations. The two-row path passes
        // false because it already did this step.
        if (setCommonValue) {
            super.bindValue(row, valueState);
        }

        if (m_subtitleView != null) {
            if (zigZagRule.isActive()) {
                WebAppColumnsDescriptorWrapper.FieldDescriptor zigZagColumn = zigZagRule.getRuleColumn();
                // With no indicator value during a disconnect, the string "true" is passed to the
                // exercise indicator instead.
                String indicatorValue = zigZagColumn != null ? column.getValue(row, zigZagColumn.getFixTag(), rowFilter) : null;
                if (indicatorValue == null && Control.getInstance().isDisconnecting()) {
                    indicatorValue = Boolean.TRUE.toString();
                }
                OptionExerciseUtil.showIfEnabled(m_subtitleView, indicatorValue);
            } else if (m_subtitleView.getVisibility() != View.GONE) {
                m_subtitleView.setVisibility(View.GONE);
            }
        }

        if (inTheMoneyRule.isActive()) {
            WebAppColumnsDescriptorWrapper.FieldDescriptor intmColumn = inTheMoneyRule.getRuleColumn();
            String intmValue = intmColumn != null ? column.getValue(row, intmColumn.getFixTag(), rowFilter) : null;
            // Any non-empty in-the-money value gives the highlight color. Empty or null gives 0, a
            // fully transparent ARGB color that clears the background.
            int color = CommonUtils2.isNotEmpty(intmValue) ? highlightColor : 0;
            applyColor(color);
            textView.setBackgroundColor(color);
        }

        if (italicsRule.isActive()) {
            // Italic only when the ITALIC value parses as "true", ignoring case. Anything else,
            // including null, gives a normal typeface.
            textView.setTypeface(null, Boolean.parseBoolean(column.getValue(row, FixTags.ITALIC.getId(), rowFilter)) ? Typeface.ITALIC : Typeface.NORMAL);
        }

        if (row instanceof OptionChainRow && m_colorProvider != null) {
            OptionChainRow chainRow = (OptionChainRow) row;
            // The enabled state of the row filter is passed as the side flag; a null filter counts
            // as false.
            boolean isCallCol = rowFilter != null && rowFilter.isEnabled();
            OptionChainIntents.colorizeRow(chainRow, isCallCol, textView, m_colorProvider);
            // The same coloring is applied to the text view's parent container.
            OptionChainIntents.colorizeRow(chainRow, isCallCol, (View) textView.getParent(), m_colorProvider);
        }

        if (imageRule.isActive() && m_imageView != null) {
            // The drawable is chosen from the raw text value.
            m_imageView.setImageDrawable(
                    ColorRuleRegistry.resolveDrawable(m_imageView.getContext(), textValue));
        }

        if (column.isMultiLine()) {
            // Multi-line columns wrap to at most 3 lines; nothing here switches other columns back
            // to single line.
            textView.setSingleLine(false);
            textView.setMaxLines(3);
        }
    }

    @Override
    public void setRowFilter(ColumnFlag rowFilter) {
        this.rowFilter = rowFilter;
    }

    @Override
    public void setExtraWidth(int extraWidth) {
        TextView q = getTextView();
        // Only fixed-width text views take the extra width; other views ignore it.
        if (q instanceof FixedColumnTextView) {
            ((FixedColumnTextView) q).extraWidth(extraWidth);
        }
    }

    @Override
    public void setColorProvider(ColorResolver colorProvider) {
        m_colorProvider = colorProvider;
    }

    public final View m_subtitleView;

    public final ImageView m_imageView;

    @Override
    public CharSequence getFormattedText(BaseRow row) {
        // Merges field texts through fieldsCombine, skipping special ids. The counter counts only
        // the fields that are not special, so two-row modes keep just the first of those. Example
        // with COMBINE_SLASH and texts "1", "", "2": the result is "1/2", since empty text adds no
        // separator.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int counter = 0;
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor colDescriptor : column.getDescriptor().getFields()) {
            if (WebAppColumnsDescriptorWrapper.specialColumnIds.contains(colDescriptor.getId())) {
                continue;
            }

            CharSequence colText = getFieldText(row, colDescriptor);
            fieldsCombine.addNextField(sb, colText, counter);
            counter++;
        }
        // Returns null rather than an empty builder when nothing was added.
        return sb.length() > 0 ? sb : null;
    }

    @Override
    public String getCellText(BaseRow row) {
        // Concatenates the non-empty raw values without a separator; returns an empty string when
        // there are none.
        StringBuilder sb = new StringBuilder();
        for (WebAppColumnsDescriptorWrapper.FieldDescriptor colDescriptor : column.getDescriptor().getFields()) {
            if (WebAppColumnsDescriptorWrapper.specialColumnIds.contains(colDescriptor.getId())) {
                continue;
            }
            String colText = column.getValue(row, colDescriptor.getFixTag(), rowFilter);
            if (CommonUtils2.isNotEmpty(colText)) {
                sb.append(colText);
            }
        }
        return sb.toString();
    }

    @Override
    public int getDefaultColor(BaseRow row) {
        // A null descriptor makes resolveTextColor color the whole combined cell.
        return resolveTextColor(row, null);
    }

    @Override
    public int getValueState(BaseRow row) {
        // Only rows that are neither DisplayItems nor selected compute a status code here; all
        // others defer to the superclass.
        if (!(row instanceof DisplayItem) && !row.isSelected()) {
            String contractId = column.getValue(row, FixTags.CONTRACT_ID.getId(), rowFilter);
            String secType = column.getValue(row, FixTags.SEC_TYPE.getId(), rowFilter);
            // Looks up a record by contract id and security type. When that record has a display
            // symbol, the status comes from the record's own fields.
            ColumnDataSource dataSource = CommonUtils2.isNotEmpty(contractId)
                    ? Control.getInstance().getRecordWithSecType(new ComboContract(contractId), SecType.fromCode(secType), null)
                    : null;
            String displaySymbol = dataSource != null ? dataSource.getDisplaySymbol() : null;
            if (dataSource != null && CommonUtils2.isNotEmpty(displaySymbol)) {
                return BaseUIUtil.getStatusCode(displaySymbol, dataSource.getSecType(), dataSource.getSymbol(), dataSource.isCombo(), false);
            }
            String symbol = column.getValue(row, FixTags.DISPLAY_SYMBOL.getId(), rowFilter);
            // Otherwise falls back to column values: the underlying comes from the contract id's
            // symbol or the UNDERLYING field, and FALLBACK_SYMBOL is used if that is empty.
            String underlying = contractId != null
                    ? new ComboContract(contractId).getSymbol()
                    : column.getValue(row, FixTags.UNDERLYING.getId(), rowFilter);
            return BaseUIUtil.getStatusCode(symbol, secType,
                    CommonUtils2.isEmpty(underlying) ? column.getValue(row, FixTags.FALLBACK_SYMBOL.getId(), rowFilter) : underlying,
                    false, false);
        }
        return super.getValueState(row);
    }

    /**
     * Resolved state of one display rule for a column: whether it applies and which field it is
     * tied to.
     */
    public static class DisplayRuleState {
        public final boolean active;
        public final WebAppColumnsDescriptorWrapper.FieldDescriptor ruleColumn;

        public DisplayRuleState(WebAppColumnsDescriptorWrapper.DisplayRules rule, List<WebAppColumnsDescriptorWrapper.DisplayRules> displayRules,
                         List<WebAppColumnsDescriptorWrapper.FieldDescriptor> fields) {
            int size = fields.size();
            // Defaults to the first field so column-level rules still point at a field; it is null
            // only when there are no fields.
            WebAppColumnsDescriptorWrapper.FieldDescriptor ruleColumnTemp = size > 0 ? fields.get(0) : null;
            boolean ruleActive = !CommonUtils2.isEmptyCollection(displayRules) && displayRules.contains(rule);

            // The first field carrying the rule wins and activates the rule, even if the
            // column-level list lacks it.
            for (WebAppColumnsDescriptorWrapper.FieldDescriptor field : fields) {
                boolean hasRule = field.getDisplayRules().contains(rule);
                if (hasRule) {
                    ruleActive = true;
                    ruleColumnTemp = field;
                    break;
                }
            }
            active = ruleActive;
            ruleColumn = ruleColumnTemp;
        }

        public WebAppColumnsDescriptorWrapper.FieldDescriptor getRuleColumn() {
            return ruleColumn;
        }

        public boolean isActive() {
            return active;
        }

        public boolean matchesColumn(WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor) {
            // A null descriptor matches whenever the rule is active. Otherwise the ids are
            // compared ignoring case, and the rule must also be active.
            return fieldDescriptor == null ? active : CommonUtils2.equalsIgnoreCaseNullable(fieldDescriptor.getId(), ruleColumn.getId()) && active;
        }
    }

    /**
     * Defines how several field texts merge into one cell string; modes that don't join fields
     * have a null separator.
     */
    public enum FieldsCombine {
        NONE(null),
        COMBINE_SPACE(" "),
        COMBINE_X("X"),
        COMBINE_SLASH("/"),
        /**
         * Keeps only the first field's text, and nothing at all if that text is empty. The other
         * fields are shown in their own line views by the two-row path.
         */
        COMBINE_OPTION_CHAIN_ROWS(null) {
            @Override
            public void addNextField(SpannableStringBuilder sb, CharSequence colText, int counter) {
                if (counter == 0 && CommonUtils2.isNotEmpty(colText)) {
                    sb.append(colText);
                }
            }
        },
        /**
         * Same first-field-only behavior as COMBINE_OPTION_CHAIN_ROWS, without the odd or even
         * line styling in createFieldViews.
         */
        COMBINE_NEWLINE(null) {
            @Override
            public void addNextField(SpannableStringBuilder sb, CharSequence colText, int counter) {
                if (counter == 0 && CommonUtils2.isNotEmpty(colText)) {
                    sb.append(colText);
                }
            }
        };

        private final String m_separator;

        FieldsCombine(String separator) {
            m_separator = separator;
        }

        /**
         * The first match in this order wins: X, slash, space (COMBINE), option chain rows,
         * newline; NONE if none match. A list holding both COMBINE and COMBINE_X gives COMBINE_X.
         */
        public static FieldsCombine findCombine(List<WebAppColumnsDescriptorWrapper.DisplayRules> displayRules) {
            FieldsCombine result = NONE;
            if (displayRules.contains(WebAppColumnsDescriptorWrapper.DisplayRules.COMBINE_X)) {
                result = COMBINE_X;
            } else if (displayRules.contains(WebAppColumnsDescriptorWrapper.DisplayRules.COMBINE_SLASH)) {
                result = COMBINE_SLASH;
            } else if (displayRules.contains(WebAppColumnsDescriptorWrapper.DisplayRules.COMBINE)) {
                result = COMBINE_SPACE;
            } else if (displayRules.contains(WebAppColumnsDescriptorWrapper.DisplayRules.COMBINE_OPTION_CHAIN_ROWS)) {
                result = COMBINE_OPTION_CHAIN_ROWS;
            } else if (displayRules.contains(WebAppColumnsDescriptorWrapper.DisplayRules.COMBINE_NEWLINE)) {
                result = COMBINE_NEWLINE;
            }
            return result;
        }

        /**
         * Appends non-empty text, preceded by the separator only when something is already in the
         * builder. NONE has no separator, so its texts are concatenated directly.
         */
        public void addNextField(SpannableStringBuilder sb, CharSequence colText, int counter) {
            if (CommonUtils2.isNotEmpty(colText)) {
                String separator = separator();
                if (sb.length() > 0 && CommonUtils2.isNotEmpty(separator)) {
                    sb.append(separator);
                }
                sb.append(colText);
            }
        }

        public static boolean isTwoRowCombine(FieldsCombine fieldsCombine) {
            // These two modes show each field on its own line instead of one combined string.
            return fieldsCombine == COMBINE_OPTION_CHAIN_ROWS || fieldsCombine == COMBINE_NEWLINE;
        }

        public String separator() {
            return m_separator;
        }
    }
}
