/*
 * Holds a serializable snapshot of one contract-details section's display settings, built by
 * create from a CdSection, the descriptor matched by that section's id, the record's exchange and
 * the screen position. The section's URL parts are stored and later turned into WebRequestParams
 * by createWebParams. The position is kept as its enum name and restored with valueOf.
 */
package atws.impact.contractdetails3.config;

import androidx.fragment.app.Fragment;

import atws.shared.persistent.CdSection;
import atws.shared.web.WebRequestParams;

import control.Record;

import app.contract3.SecType;

import java.io.Serializable;

import app.text.CommonUtils2;

import utils.PairData;

public class SectionConfig implements Serializable {
    public final String code;
    /**
     * Despite their names, titleText, subtitleText and hintText hold the section's base URL, path
     * and more-URL values. All three are null when the section has no URLs.
     */
    public final String titleText;
    public final String subtitleText;
    public final String hintText;
    public final PairData<Integer, Integer> sideMargins;
    public final Class<? extends Fragment> fragmentClass;
    public final boolean expandable;
    public final int layoutResId;
    public final String moreLinkTitle;
    public final boolean needBottomSeparator;
    public final boolean showHeader;
    /**
     * Filled from record.getExchange(), then passed as the conid-exchange string in
     * createWebParams.
     */
    public final String exchange;
    /**
     * Stored as a name string so the config carries only a plain string for the position;
     * getSectionPosition converts it back.
     */
    public final String positionName;
    public final Integer containerId;
    public final String title;
    public final int topMargin;

    public SectionConfig(CdSection section, Class<? extends Fragment> fragmentClass, boolean expandable, String title,
        String moreLinkTitle, int layoutResId, boolean showHeader, String exchange, PairData<Integer, Integer> margins,
        int topMargin, boolean needBottomSeparator, Integer containerId, String positionName
    ) {
        this.code = section.getId();
        final CdSection.SectionUrls urls = section.getUrls();
        if (urls != null) {
            this.titleText = urls.getBaseUrlValue();
            this.subtitleText = urls.getPathValue();
            this.hintText = urls.getMoreUrlValue();
        } else {
            titleText = subtitleText = hintText = null;
        }
        this.fragmentClass = fragmentClass;
        this.expandable = expandable;
        this.title = title;
        this.moreLinkTitle = moreLinkTitle;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;
        this.exchange = exchange;
        sideMargins = margins;
        this.topMargin = topMargin;
        this.needBottomSeparator = needBottomSeparator;
        this.containerId = containerId;
        this.positionName = positionName;
    }

    /**
     * Returns null for an unavailable section or when the descriptor gives no fragment class;
     * descriptors() filters out such nulls. Expandability follows section.isCustom(), and the
     * container id and position name come from the requested position.
     */
    public static SectionConfig create(CdSection section, Record record, SecType secType,
        ContractDetails3SectionDescriptor.SectionPosition position
    ) {
        if (!section.isAvailable()) {
            return null;
        }
        final String sectionName = section.getId();
        // The descriptor is found again by the section id; an id with no matching code name yields
        // DEFAULT_WEB_SECTION's settings.
        final ContractDetails3SectionDescriptor descriptor = ContractDetails3SectionDescriptor.resolveByCodeName(sectionName);
        final String caption = section.getCaption();
        final Class<? extends Fragment> fragmentClass = descriptor.fragmentClass(secType);
        // customTitle is used when it has text; otherwise the section caption is used.
        final String title = CommonUtils2.isNotEmpty(descriptor.customTitle()) ? descriptor.customTitle() : caption;
        if (fragmentClass != null) {
            return new SectionConfig(
                section,
                fragmentClass,
                section.isCustom(),
                title,
                descriptor.showMoreLinkTitle(),
                descriptor.layoutResId(secType),
                descriptor.showHeader(),
                record.getExchange(),
                descriptor.sideMargins(),
                descriptor.topMargin(),
                descriptor.needBottomSeparator(),
                position.specificContainerId(),
                position.name()
            );
        }

        return null;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public String getMoreLinkTitle() {
        return moreLinkTitle;
    }

    public String getHintText() {
        return hintText;
    }

    public boolean isNeedBottomSeparator() {
        return needBottomSeparator;
    }

    /**
     * Uses the base URL and path from the section URLs, plus the exchange string, to build the
     * request for web-based section fragments.
     */
    public WebRequestParams createWebParams() {
        final WebRequestParams params = new WebRequestParams();
        params.setBaseUrl(titleText);
        params.setRelUrl(subtitleText);
        params.setConidExStr(exchange);
        return params;
    }

    public String getCodeName() {
        return code;
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name; create always stores
     * position.name(), so a config built there round-trips.
     */
    public ContractDetails3SectionDescriptor.SectionPosition getSectionPosition() {
        return ContractDetails3SectionDescriptor.SectionPosition.valueOf(positionName);
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public PairData<Integer, Integer> getSideMargins() {
        return sideMargins;
    }

    public Integer getContainerId() {
        return containerId;
    }

    public String getTitle() {
        return title;
    }

    public int getTopMargin() {
        return topMargin;
    }
}
