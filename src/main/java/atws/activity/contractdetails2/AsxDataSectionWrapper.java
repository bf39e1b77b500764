/*
 * Shows a contract's ASX data as a list of label/value rows inside a section that stays hidden
 * until those data arrive. onContentInflated hides the root and caches the row container. On the
 * first record that carries ASX data, onRecordUpdated calls populateFields to inflate one row per
 * AsxDataField and then shows the section. The populated flag makes this happen once per wrapper,
 * so later record updates don't add duplicate rows. Rows whose field has a tooltip get an info
 * icon that opens showTooltip.
 */
package atws.activity.contractdetails2;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.SectionDescriptor;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;

import app.contract3.ContractDescription2;

import control.Record;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.resources.AndroidResources;

/**
 * UI wrapper for ASX Data section of Contract Details activity.
 */
public class AsxDataSectionWrapper extends BaseCdSectionWrapper {

	public static final SectionDescriptor persistentSettings = SectionDescriptor.ASX_DATA;
    /**
     * Row parent found in onContentInflated. populateFields appends to it, so it must be set
     * before the first record update reaches this wrapper.
     */
    public ViewGroup container;
    public boolean populated;

    public AsxDataSectionWrapper(ViewGroup parent, SectionHost container, ContractDescription2 contractDetails) {
        super(persistentSettings.getId(), parent, container, contractDetails, R.layout.contract_details_section_asx_data,
		       R.string.FINANCIAL_INSTRUMENT_DESCRIPTION);
    }


    @Override
    public FlagSet getSettings() {
        return new FlagSet(MarketField.ASX_DATA);
    }

	@Override
	public void onContentInflated() {
		// The section stays hidden until onRecordUpdated sees ASX data, so an instrument without
		// them never shows an empty section.
		getSectionRoot().setVisibility(View.GONE);
		container = getSectionRoot().findViewById(R.id.container);
	}

	@Override
    public void buildContent(Object currentUi) {
    }

    /**
     * Adds rows in AsxDataField declaration order and never clears the container first, so calling
     * it twice on the same container doubles every row.
     */
    public static void populateFields(LayoutInflater inflater, ViewGroup container, int layout, Record record) {
        for (AsxDataField field : AsxDataField.values()) {
            int labelId = field.labelResourceId();
            String value = field.value(record);

			View item = inflater.inflate(layout, container, false);

			((TextView)item.findViewById(R.id.label)).setText(labelId);
			((TextView)item.findViewById(R.id.value)).setText(value);
			// Only fields with a positive tooltip resource get the info icon. Any other field
			// leaves the icon as the row layout defines it.
			if (field.getTooltip() > 0) {
				ImageView info = item.findViewById(R.id.infoSign);
				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(v -> showTooltip(info, v));
			}
			container.addView(item);
        }
    }

	/**
	 * Builds the tooltip text from the multiplier string. When the links filter accepts, it
	 * appends a line with a clickable show-more span that opens the FAQ page, and it shows the
	 * result anchored on the icon.
	 */
	public static void showTooltip(ImageView anchor, View v) {
		SpannableString faqLink = null;
		if (BaseUIUtil.LINKS_FILTER.accept(faqLink != null ? faqLink.toString() : null)) {
			ClickableSpan span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					LinksUtils.openFaqPageWithIcon("asx_variable_tick", 0);
				}
			};
			String showMore = AndroidResources.getString(R.string.SHOW_MORE);
			faqLink = new SpannableString(showMore);
			faqLink.setSpan(span, 0, showMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		CharSequence text = AndroidResources.getString(R.string.ASX_MULTIPLIER_TOOLTIP);
		if (faqLink != null) {
			text = TextUtils.concat(text, "\n", faqLink);
		}

		BaseUIUtil.showTooltip(anchor, text);
	}

	public boolean isSectionRootVisible() {
		return getSectionRoot().getVisibility() == View.VISIBLE;
	}

    @Override
	public void onRecordUpdated(Record r) {
		// Null ASX data, or a section that is already populated, leaves the view unchanged.
		if (r.getAsxData() != null && !populated) {
			populateFields(getHost().activity().getLayoutInflater(), container, R.layout.asx_data_name_value, r);
			getSectionRoot().setVisibility(View.VISIBLE);
			populated = true;
		}
	}
}
