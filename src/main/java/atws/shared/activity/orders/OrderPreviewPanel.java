/*
 * Binds the views of the order preview screen and fills them from an order preview response.
 * updatePreview is the entry point and can be called again; each call clears and rebuilds its rows
 * and lists. The screen shows either a cost details list or positional amount texts, and either
 * server-built cost section rows or a fixed grid of equity, margin, maintenance and position
 * values. Then come the allocation, note and error lists, a disclaimer, a price timestamp and an
 * optional disclosure. The cost report button either asks the fragment for a fresh preview with
 * the report or downloads the report already present, through the fragment's download mediator.
 */
package atws.shared.activity.orders;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.app.ActivityDialog;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import app.contract3.ContractDetails;

import control.AllowedFeatures;
import control.Record;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

import feedback.state.CostDetails;
import feedback.state.CostSection;
import feedback.state.OrderPreview;
import feedback.state.FeedbackFlags;

import app.resources.AndroidResources;


import utils.BaseUrlBuilder;
import utils.CommonUtils2;

public class OrderPreviewPanel {
    public final View rootView;
    public final View noCostView;
    public final OrderEntryCallbacks orderFragment;
    public final LinearLayout detailsContainer;
    public final LinearLayout rowsContainer;
    public final TextView summaryText;
    public final TextView statusText;
    public final TextView secondValueText;
    public final TextView thirdValueText;
    public final RecyclerView costRecycler;
    public final View rulesPlaceholder;

    public final TextView sellRowThird;
    public final TextView buyRowThird;
    public final TextView sellRowSecond;
    public final TextView buyRowSecond;
    public final TextView sellRowFirst;
    public final TextView buyRowFirst;
    public final TextView summaryRowFirst;

    public final TextView sellRowFifth;
    public final TextView buyRowFifth;
    public final TextView sellRowFourth;
    public final TextView buyRowFourth;

    public final TextView summaryRowSecond;

    public final View listsContainer;
    public final ViewGroup allocationsContainer;
    public final ViewGroup warningsContainer;
    public final ViewGroup notesContainer;
    public final TextView disclaimerText;
    /**
     * Null until a disclosure is first needed; the stub is inflated only once and the same view is
     * reused after that.
     */
    public View disclosureView;
    public final View timestampRow;
    public final TextView timestampText;
    public final OrderPreviewSectionViews costReportSection;

    public final TextView titleText;
    public final TextView htmlNoteText;

    public final Record record;

    public final View costReportRow;
    public final View costReportButton;

    public final BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadMediator;

    /**
     * Looks up every view once. The lists area and the disclaimer start hidden until updatePreview
     * decides to show them.
     */
    public OrderPreviewPanel(View rootView, Record rec, OrderEntryCallbacks fragment) {
        orderFragment = fragment;
        record = rec;
        this.rootView = rootView;
        titleText = (TextView) rootView.findViewById(ViewIds.preview_title);
        detailsContainer = rootView.findViewById(ViewIds.cost_section_container);
        rowsContainer = detailsContainer.findViewById(ViewIds.values_container);
        rulesPlaceholder = rootView.findViewById(ViewIds.cost_section_placeholder);
        costRecycler = rootView.findViewById(ViewIds.cost_details_list);
        costReportRow = rootView.findViewById(ViewIds.cost_report_row);
        costReportButton = rootView.findViewById(ViewIds.cost_report_button);
        noCostView = rootView.findViewById(ViewIds.no_cost_details);

        summaryText = (TextView) rootView.findViewById(ViewIds.amount_first);
        statusText = (TextView) rootView.findViewById(ViewIds.amount_label);
        secondValueText = (TextView) rootView.findViewById(ViewIds.amount_second);
        thirdValueText = (TextView) rootView.findViewById(ViewIds.amount_third);
        htmlNoteText = (TextView) rootView.findViewById(ViewIds.cost_details_note);

        sellRowThird = (TextView) rootView.findViewById(ViewIds.equity_third);
        sellRowSecond = (TextView) rootView.findViewById(ViewIds.margin_third);
        sellRowFourth = (TextView) rootView.findViewById(ViewIds.maintenance_third);
        buyRowFourth = (TextView) rootView.findViewById(ViewIds.position_third);
        buyRowSecond = (TextView) rootView.findViewById(ViewIds.equity_second);
        buyRowThird = (TextView) rootView.findViewById(ViewIds.margin_second);
        sellRowFifth = (TextView) rootView.findViewById(ViewIds.maintenance_second);
        buyRowFifth = (TextView) rootView.findViewById(ViewIds.position_second);
        buyRowFirst = (TextView) rootView.findViewById(ViewIds.equity_first);
        sellRowFirst = (TextView) rootView.findViewById(ViewIds.margin_first);
        summaryRowFirst = (TextView) rootView.findViewById(ViewIds.maintenance_first);
        summaryRowSecond = (TextView) rootView.findViewById(ViewIds.position_first);

        listsContainer = rootView.findViewById(ViewIds.lists_container);
        allocationsContainer = (ViewGroup) rootView.findViewById(ViewIds.infos_container);
        warningsContainer = (ViewGroup) rootView.findViewById(ViewIds.notes_container);
        notesContainer = (ViewGroup) rootView.findViewById(ViewIds.errors_container);
        timestampRow = rootView.findViewById(ViewIds.timestamp_row);
        timestampText = rootView.findViewById(ViewIds.timestamp_text);
        costReportSection = new OrderPreviewSectionViews(rootView);

        listsContainer.setVisibility(View.GONE);

        disclaimerText = (TextView) rootView.findViewById(ViewIds.status_text);
        BaseUIUtil.setVisible(disclaimerText, false);

        downloadMediator = orderFragment.downloadManagerMediator();
    }

    /**
     * The clicked button is not used; the fragment is asked to request a new preview that includes
     * the cost report.
     */
    private void requestEuCostReport(View costReportButton) {
        orderFragment.requestOrderPreviewWithIbkrEuCostReport();
    }

    /**
     * Requests the report with the GET type; both callbacks post their UI work to rootView so it
     * runs on the UI thread.
     */
    private void downloadCostReport(final JSONObject costReport, View costReportButton) {
        OrderUtils.fetchCostReport(
                record.getSecType(),
                costReport,
                ICostReportCallback.CostReportType.GET,
                new ICostReportCallback() {
                    private void showToast(String message) {
                        Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
                    }

                    private void showCostReport(StringBuilder builder, JSONObject costReport) {
                        // The report is passed as a log-safe string next to the view URL.
                        downloadMediator.downloadReport(builder.toString(), OrderUtils.obfuscateJsonForLog(CommonUtils2.toStringSafe(costReport)));
                    }

                    @Override
                    public void onReportReceived(JSONObject costReport, String contentType, String viewRedirectUrl) {
                        // The URL-encoded content type is appended as the "q" parameter, so
                        // "application/pdf" becomes "application%2Fpdf". If encoding fails, the
                        // error is logged and the URL is used without the parameter.
                        StringBuilder reportUrl = new StringBuilder(viewRedirectUrl);
                        try {
                            BaseUrlBuilder.appendParam(
                                    reportUrl,
                                    "q",
                                    URLEncoder.encode(contentType, StandardCharsets.UTF_8.name())
                            );
                        } catch (Exception e) {
                            CommonUtils2.logException(e);
                        }
                        rootView.post(() -> showCostReport(reportUrl, costReport));
                    }

                    @Override
                    public void onMessage(String message) {
                        // A failed view is recorded in the preview validation flags when they
                        // exist, and the message is shown as a long toast.
                        FeedbackFlags tracker = orderFragment.getPreviewValidation();
                        if (tracker != null) {
                            tracker.addViewFailed();
                        }
                        rootView.post(() -> showToast(message));
                    }
                }
        );
    }

    public TextView getSummaryText() {
        return summaryText;
    }

    /**
     * Rebuilds the rows from scratch, so repeated calls do not stack rows; nothing happens when
     * the layout has no rows container.
     */
    public final void populateRows(CostSection costSection) {
        if (rowsContainer == null) {
            return;
        }
        rowsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(rowsContainer.getContext());
        for (CostSection.CostSectionRow row : costSection.getRows()) {
            View rowView = inflater.inflate(LayoutIds2.cost_section_row, rowsContainer, false);
            rowsContainer.addView(rowView);
            TextView heading = rowView.findViewById(ViewIds.row_title);
            heading.setText(row.getTitle());
            LinearLayout rowValuesContainer = rowView.findViewById(ViewIds.values_container);
            // Each value gets its own text view, in the order the row lists them.
            for (String value : row.getValues()) {
                AdjustableTextView valueText = (AdjustableTextView) inflater.inflate(LayoutIds2.cost_section_value, rowValuesContainer, false);
                valueText.setText(value);
                rowValuesContainer.addView(valueText);
            }
            // Header rows get a larger bold title and no divider. Their size is the header
            // dimension in pixels divided by the text scale.
            if (CommonUtils2.equalStrings(row.getType(), "header")) {
                heading.setTextSize(AndroidResources.getDimensionPixels(ResourceIds.header_text_size) / BaseUIUtil.getTextScale());
                heading.setTypeface(null, Typeface.BOLD);
                rowView.findViewById(ViewIds.row_divider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown only when the info exists and its highlight is TRUE; a null info or a null highlight
     * hides it.
     */
    public final void updateDisclosure(BuyingPowerInfo buyingPowerInfo) {
        boolean showDisclosure = CommonUtils2.booleanOrDefault(buyingPowerInfo != null ? buyingPowerInfo.getHighlight() : Boolean.FALSE, false);
        // The disclosure layout is inflated from its stub on first use, and the title click opens
        // the matching FAQ page.
        if (showDisclosure && disclosureView == null) {
            ViewStub disclosureStub = rootView.findViewById(ViewIds.disclosure_stub);
            disclosureStub.setLayoutResource(LayoutIds2.disclosure_layout);
            disclosureStub.inflate();
            disclosureView = rootView.findViewById(ViewIds.disclosure_container);
            LinkTextView textView = (LinkTextView) disclosureView.findViewById(ViewIds.disclosure_text);
            textView.setText(BaseUIUtil.fromHtml(AndroidResources.getString(StringIds.disclosure_html)), TextView.BufferType.SPANNABLE);
            textView.linkClickCallback(new Runnable() {
                @Override
                public void run() {
                    LinksUtils.openFaqPageWithIcon("disclosure_auto_curr_conv", StringIds.disclosure_title);
                }
            }, true);
        }
        // The top margin is removed when the preview notice above is visible.
        if (showDisclosure && rootView.findViewById(ViewIds.preview_notice).getVisibility() == View.VISIBLE) {
            ((LinearLayout.LayoutParams) disclosureView.getLayoutParams()).topMargin = 0;
        }
        BaseUIUtil.setVisible(disclosureView, showDisclosure);
    }

    /**
     * A null preview is treated as having no details, no cost section and no cost report, so every
     * slot falls back to defaults or empty text.
     */
    public void updatePreview(OrderPreview.OrderPreviewResponse preview, BuyingPowerInfo buyingPowerInfo, boolean euIbkrClearingFeatureEnabled) {
        CostDetails details = preview != null ? preview.getImpactSummary() : null;
        boolean hasDetails = details != null;
        CostSection costSection = preview != null ? preview.getImpactAmounts() : null;
        boolean hasCostSection = costSection != null;
        JSONObject costReport = preview != null ? preview.getEuCostReport() : null;
        boolean hasCostReport = costReport != null;
        BaseUIUtil.setVisible(noCostView, !hasDetails);
        BaseUIUtil.setVisible(costRecycler, hasDetails);
        BaseUIUtil.setVisible(detailsContainer, hasCostSection);
        BaseUIUtil.setVisible(rulesPlaceholder, !hasCostSection);
        // The report row is shown when a report is present or the feature is on. When the feature
        // is on, the click requests a new report even if one is already present.
        BaseUIUtil.setVisible(costReportRow, hasCostReport || euIbkrClearingFeatureEnabled);
        if (euIbkrClearingFeatureEnabled) {
            costReportButton.setOnClickListener(this::requestEuCostReport);
        } else if (hasCostReport) {
            costReportButton.setOnClickListener(v -> downloadCostReport(costReport, v));
        }

        String summary;
        String detailsHtml;
        if (hasDetails) {
            // A null title falls back to the default preview title.
            summary = details.getTitle();
            if (summary != null) {
                titleText.setText(summary);
            } else {
                titleText.setText(StringIds.preview_title_default);
            }
            // A new adapter is set on every update, so the list always reflects the latest
            // details.
            costRecycler.setAdapter(new CostReportAdapter(costRecycler.getContext(), details, false));
            // The divider is added only once, so repeated updates reuse the same decoration.
            if (costRecycler.getItemDecorationCount() == 0) {
                costRecycler.addItemDecoration(new DividerItemDecoration(costRecycler.getContext(), DividerItemDecoration.VERTICAL));
            }
            // The note is rendered as HTML when present; otherwise its view is hidden.
            detailsHtml = details.getNote();
            if (detailsHtml != null) {
                htmlNoteText.setVisibility(View.VISIBLE);
                htmlNoteText.setText(Html.fromHtml(detailsHtml));
            } else {
                htmlNoteText.setVisibility(View.GONE);
            }
        } else {
            titleText.setText(StringIds.preview_title_default);
            List<String> amounts = (preview != null) ? preview.getAmounts() : null;
            // Amounts are read by position: index 0 is the summary, 1 the second value and 2 the
            // third. Missing entries become "", so a list of two leaves the third blank.
            summary = (amounts != null) && (amounts.size() > 0) ? amounts.get(0) : "";
            summaryText.setText(summary);
            String statusValue = (amounts != null) && (amounts.size() > 1) ? amounts.get(1) : "";
            ContractDetails contractDetails = record.getContractDetails();
            boolean isLiquid = (contractDetails != null) && contractDetails.isLiquid();
            // The label switches to the liquid form when the contract details say the contract is
            // liquid.
            statusText.setText(isLiquid ? StringIds.liquid_amount_label : StringIds.amount_label);
            secondValueText.setText(statusValue);
            String thirdValue = (amounts != null) && (amounts.size() > 2) ? amounts.get(2) : "";
            thirdValueText.setText(thirdValue);
            htmlNoteText.setVisibility(View.GONE);
        }

        if (hasCostSection) {
            populateRows(costSection);
        } else {
            // Equities, margins, maintenances and positions each supply up to three entries, read
            // by position; missing entries become "". Each entry is written to its own text view.
            List<String> equities = (preview != null) ? preview.getEquities() : null;
            String equityFirst = (equities != null) && (equities.size() > 0) ? equities.get(0) : "";
            String equitySecond = (equities != null) && (equities.size() > 1) ? equities.get(1) : "";
            String equityThird = (equities != null) && (equities.size() > 2) ? equities.get(2) : "";
            buyRowFirst.setText(equityFirst);
            buyRowSecond.setText(equitySecond);
            sellRowThird.setText(equityThird);

            List<String> margins = (preview != null) ? preview.getMargins() : null;
            String marginFirst = (margins != null) && (margins.size() > 0) ? margins.get(0) : "";
            String marginSecond = (margins != null) && (margins.size() > 1) ? margins.get(1) : "";
            String marginThird = (margins != null) && (margins.size() > 2) ? margins.get(2) : "";
            sellRowFirst.setText(marginFirst);
            buyRowThird.setText(marginSecond);
            sellRowSecond.setText(marginThird);

            List<String> margins2 = (preview != null) ? preview.getMaintenances() : null;
            String margin2First = (margins2 != null) && (margins2.size() > 0) ? margins2.get(0) : "";
            String margin2Second = (margins2 != null) && (margins2.size() > 1) ? margins2.get(1) : "";
            String margin2Third = (margins2 != null) && (margins2.size() > 2) ? margins2.get(2) : "";
            summaryRowFirst.setText(margin2First);
            sellRowFifth.setText(margin2Second);
            sellRowFourth.setText(margin2Third);

            List<String> adjusted = (preview != null) ? preview.getPositions() : null;
            String adjustedFirst = (adjusted != null) && (adjusted.size() > 0) ? adjusted.get(0) : "";
            String adjustedSecond = (adjusted != null) && (adjusted.size() > 1) ? adjusted.get(1) : "";
            String adjustedThird = (adjusted != null) && (adjusted.size() > 2) ? adjusted.get(2) : "";
            summaryRowSecond.setText(adjustedFirst);
            buyRowFifth.setText(adjustedSecond);
            buyRowFourth.setText(adjustedThird);
        }

        List<String> infos = preview != null ? preview.getInfos() : null;
        // A null or empty info list hides the whole lists area, the notes and errors included,
        // even if those are not empty.
        if (CommonUtils2.isEmptyCollection(infos)) {
            listsContainer.setVisibility(View.GONE);
        } else {
            listsContainer.setVisibility(View.VISIBLE);
            allocationsContainer.removeAllViews();
            warningsContainer.removeAllViews();
            notesContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(listsContainer.getContext());
            // Each info entry is looked up as an account id or name.
            for (String accountIdAccountName : infos) {
                View rowView = inflater.inflate(LayoutIds2.allocation_item, null);
                TextView titleText = rowView.findViewById(ViewIds.list_item_text);
                allocationsContainer.addView(rowView);
                AllocationAccount account = AllocationDataHolder.findAccountByIdOrName(accountIdAccountName);
                if (account != null) {
                    titleText.setText(account.getDisplayAlias());
                    if (titleText instanceof PrivacyModeTextView) {
                        PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) titleText, account);
                    }
                } else {
                    // no matching allocation: show the raw value
                    CommonUtils2.logErrorMessage("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + accountIdAccountName);
                    titleText.setText(accountIdAccountName);
                }
            }
            // The preview is non-null here, because a non-empty info list can only have come from
            // it.
            for (String warning : preview.getNotes()) {
                View rowView = inflater.inflate(LayoutIds2.preview_list_item, null);
                TextView titleText = rowView.findViewById(ViewIds.list_item_text);
                warningsContainer.addView(rowView);
                titleText.setText(warning);
            }
            for (String error : preview.getErrorsList()) {
                View rowView = inflater.inflate(LayoutIds2.preview_list_item, null);
                TextView titleText = rowView.findViewById(ViewIds.list_item_text);
                notesContainer.addView(rowView);
                titleText.setText(error);
            }
        }
        // update bottom disclaimer
        String disclaimer = preview != null ? preview.getStatus() : null;
        // The disclaimer is hidden when null or empty; otherwise it is rendered as HTML.
        BaseUIUtil.setVisibleAll(CommonUtils2.isNotEmpty(disclaimer), disclaimerText);
        if (CommonUtils2.isNotEmpty(disclaimer)) {
            disclaimerText.setText(Html.fromHtml(disclaimer), TextView.BufferType.SPANNABLE);
        }
        costReportSection.updateVisibility(preview);
        // The timestamp row shows only when the record has a price timestamp; the record's
        // provider flag chooses the suffix added to it.
        String priceTimestamp = record.getPriceTimestamp();
        if (CommonUtils2.isNotEmpty(priceTimestamp)) {
            timestampRow.setVisibility(View.VISIBLE);
            timestampText.setText(AndroidResources.getFormattedString(StringIds.price_timestamp_format, BaseUIUtil.appendSuffix(priceTimestamp, record.isProviderFlagged())));
        } else {
            timestampRow.setVisibility(View.GONE);
        }
        updateDisclosure(buyingPowerInfo);
    }

    /**
     * Shows one row per cost detail item. The privacy layout variant is chosen once per adapter
     * from the feature check, and useDialogSheet makes info dialogs fully dim the background.
     */
    public static class CostReportAdapter extends RecyclerView.Adapter<CostReportAdapter.CostRowHolder> {
        public final LayoutInflater inflater;
        public final CostDetails costReport;
        public final boolean showPrivacy = AllowedFeatures.isImpact();
        public final boolean useDialogSheet;

        public CostReportAdapter(Context context, CostDetails myCostReport, boolean useDialogSheet) {
            inflater = LayoutInflater.from(context);
            costReport = myCostReport;
            this.useDialogSheet = useDialogSheet;
        }

        private void showInfoDialog(CostRowHolder holder, String message, View view) {
            Context context = holder.infoIcon.getContext();
            ActivityDialog dialog = BaseUIUtil.createDialogWithDefaults(context, message, StringIds.info_dialog_title, 0, null, null);
            if(useDialogSheet) {
                BaseUIUtil.setDimAmountFull(dialog);
            }
            dialog.show();
        }

        /**
         * The icon is shown and opens a dialog with the message only when the message is
         * non-empty; otherwise it is hidden.
         */
        public final void bindInfoIcon(CostRowHolder holder, String infoMessage) {
            if (CommonUtils2.isNotEmpty(infoMessage)) {
                if (holder.infoIcon != null) {
                    BaseUIUtil.setVisible(holder.infoIcon, true);
                    holder.infoIcon.setOnClickListener((view) -> showInfoDialog(holder, infoMessage, view));
                }
            } else {
                BaseUIUtil.setVisible(holder.infoIcon, false);
            }
        }

        @Override
        public void onBindViewHolder(CostRowHolder holder, int position) {
            // Items are cast to cost detail items, which must hold for every entry in the list.
            CostDetails.CostDetailItem detailItem = (CostDetails.CostDetailItem) costReport.getItems().get(position);
            holder.titleText.setText(detailItem.getLabel());
            holder.valueText.setText(detailItem.getValue());
            bindInfoIcon(holder, detailItem.getInfo());
        }

        @Override
        public CostRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CostRowHolder(inflater, parent, showPrivacy);
        }

        @Override
        public int getItemCount() {
            return costReport.getItems().size();
        }

        public static class CostRowHolder extends RecyclerView.ViewHolder {
            public final TextView titleText;
            public final TextView valueText;
            public final ImageView infoIcon;

            /**
             * The layout variant comes from the adapter's privacy flag; the title, value and info
             * views are then looked up inside it.
             */
            public CostRowHolder(LayoutInflater inflater, ViewGroup parent, boolean showPrivacy) {
                super(inflater.inflate(showPrivacy ? LayoutIds2.cost_item_privacy : LayoutIds2.cost_item, parent, false));
                titleText = itemView.findViewById(ViewIds.cost_item_title);
                valueText = itemView.findViewById(ViewIds.cost_item_value);
                infoIcon = itemView.findViewById(ViewIds.cost_item_info);
            }
        }
    }
}
