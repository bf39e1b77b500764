/*
 * Defines the built-in sections of a details screen and builds the live section list from them
 * plus sections described in web app JSON files, filtered by the current AllowedFeatures. Three
 * static fields are shared: registeredSections holds the built-ins (filled by the static block),
 * sections is the current list that every lookup searches, and sectionIdsByKey maps a built-in to
 * the prefixed ids of sections that replace it. After registerListener, feature changes call
 * initAllSections, which replaces sections as a whole. Until that first run, sections is empty, so
 * findById, resolveSections and the dynamic checks in isAvailable find nothing.
 */
package atws.shared.persistent;

import atws.app.R;
import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.ResultHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.AndroidResources;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;

import common.BaseUtils;
import utils.BiMultiMap;

import melneno.WebAppDescriptorsMetaData;

public class CdSection {

    /**
     * The built-in sections. isCustom treats any section that is not equal to one of these as
     * custom.
     */
    public final static List<CdSection> registeredSections = new CopyOnWriteArrayList<>();

    /**
     * The two-argument constructor gives a section that is not removable and is on by default,
     * with no tag, caption, URLs or type.
     */
    public final static CdSection legs = new CdSection("legs", R.string.OPTION_CHAIN);

    public final static CdSection performanceDetails = new CdSection("performance_details", null, R.string.PERFORMANCE_DETAILS_CAPTION, null, null, null, true, true);

    public final static CdSection mktData = new CdSection("mkt_data", R.string.MKT_DATA, true);

    public final static CdSection comboMargin = new CdSection("combo_margin", R.string.COMBO_MARGIN, true);

    public final static CdSection position = new CdSection("position", R.string.POSITIONS);

    public final static CdSection orders = new CdSection("orders", R.string.ORDERS_VIEW);

    public final static CdSection relatedPositions = new CdSection("related_positions", R.string.RELATED_POSITIONS, true);

    public final static CdSection underlying = new CdSection("underlying", R.string.UNDERLYING_INFO_SHORT, true);

    public final static CdSection bond = new CdSection("bond", R.string.YIELDS_BUTTON);

    public final static CdSection asx = new CdSection("asx", R.string.ASX_BUTTON);

    public final static CdSection fund = new CdSection("fund", R.string.FUND_BUTTON);

    public final static CdSection calendar = new CdSection("calendar", R.string.CALENDAR_VIEW, true);

    public final static CdSection ibot = new CdSection("ibot", R.string.SHORTCUTS, true);

    public final static CdSection alignments = new CdSection("alignments", R.string.ALIGNMENTS, true);

    public final static CdSection greeks = new CdSection("greeks", R.string.OPTIONS_STUDIO_WEBAPP_TITLE, true);

    public final static CdSection optionExercise = new CdSection("option_exercise", R.string.OPTION_EXERCISE_SETTINGS_TITLE, true);

    /**
     * The current section list. It is swapped as a whole by setSections and initAllSections, never
     * edited in place here.
     */
    public static List<CdSection> sections = new ArrayList<>();
    public final String id;
    public final String tag;
    /**
     * Integer.MIN_VALUE means there is no caption resource; getCaption then falls back to caption
     * or "".
     */
    public int captionResId;
    public String caption;
    public SectionUrls urls;
    public String type;
    public final boolean removable;
    public final boolean onByDefault;

    /**
     * Maps a built-in section to the "r2_"-prefixed ids that take its place. The reverse
     * direction, from id to built-ins, is used by getSectionsByKey. initSectionIds rebuilds it.
     */
    public static BiMultiMap<CdSection, String> sectionIdsByKey = new BiMultiMap<>();

    public static final ResultHandler featuresListener = new ResultHandler() {
        @Override
        public void handle(AllowedFeatures features, boolean changed) {
            // On a change, the list is rebuilt. If reading or parsing throws, the exception is
            // logged and sections keeps its previous value, because initAllSections assigns the
            // field only at its end.
            if (changed) {
                try {
                    initAllSections();
                } catch (Exception e) {
                    BaseUtils.logWarning("CdSectionWrapperId.IFeaturesListener.update can't init CD sections. Reading file error: " + e.getMessage());
                }
            } else {
                setSections(new ArrayList<>());
            }
        }

        public boolean callInUiThread() {
            return false;
        }
    };

    static {
        // Must stay after the constant fields: static initializers run in textual order, so an
        // earlier call would add nulls to registeredSections.
        registerBuiltins();
    }

    /**
     * Holds the base URL, path and "more" URL of a web section. equals compares all three with
     * null-tolerant string equality, and hashCode maps null to 0 and XORs the three. For example,
     * when path equals moreUrl, the two cancel and the hash is that of baseUrl alone, which still
     * agrees with equals.
     */
    public static class SectionUrls {
        public final String baseUrl;
        public final String path;
        public final String moreUrl;

        public SectionUrls(String baseUrl, String path, String moreUrl) {
            this.baseUrl = baseUrl;
            this.path = path;
            this.moreUrl = moreUrl;
        }

        public String getBaseUrlValue() {
            return baseUrl;
        }

        public String getMoreUrlValue() {
            return moreUrl;
        }

        public String getPathValue() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SectionUrls)) {
                return false;
            }
            SectionUrls ours = (SectionUrls) o;
            return CommonUtils2.equalStrings(baseUrl, ours.baseUrl) && CommonUtils2.equalStrings(path, ours.path) && CommonUtils2.equalStrings(moreUrl, ours.moreUrl);
        }

        @Override
        public int hashCode() {
            final int a = baseUrl == null ? 0 : baseUrl.hashCode();
            final int b = path == null ? 0 : path.hashCode();
            final int c = moreUrl == null ? 0 : moreUrl.hashCode();
            return a ^ b ^ c;
        }
    }

    public CdSection(final String id, final int captionResId) {
        this(id, null, captionResId, null, null, null, false, true);
    }

    public CdSection(final String id, final int captionResId, boolean removable) {
        this(id, null, captionResId, null, null, null, removable, true);
    }

    /**
     * captionResId should be Integer.MIN_VALUE when the caption comes from the caption string
     * instead of a resource.
     */
    public CdSection(final String id, final String tag, final int captionResId, final String caption, final SectionUrls urls, final String type, final boolean removable, final boolean onByDefault) {
        this.id = id;
        this.tag = tag;
        this.captionResId = captionResId;
        this.caption = caption;
        this.urls = urls;
        this.type = type;
        this.removable = removable;
        this.onByDefault = onByDefault;
    }

    public int getCaptionResId() {
        return captionResId;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CdSection)) {
            return false;
        }

        CdSection ours = (CdSection) o;
        return CommonUtils2.equalStrings(id, ours.id) &&
                captionResId == ours.captionResId &&
                CommonUtils2.equalStrings(caption, ours.caption) &&
                CommonUtils2.equalObjects(urls, ours.urls) &&
                removable == ours.removable &&
                onByDefault == ours.onByDefault;
    }

    @Override
    public int hashCode() {
        final int a = CommonUtils2.nullToEmpty(id).hashCode() * 2;
        final int b = captionResId * 3;
        final int c = CommonUtils2.nullToEmpty(caption).hashCode() * 5;
        final int d = (urls != null ? urls.hashCode() : 0) * 7;
        return a + b + c + d + (removable ? 11 : -11) + (onByDefault ? 13 : -13);
    }

    /**
     * The anonymous sections created in initAllSections override this to return false even though
     * they are not registered.
     */
    public boolean isCustom() {
        return !registeredSections.contains(this);
    }

    /**
     * Stores the given list reference itself as the current list.
     */
    public static List setSections(List sections) {
        CdSection.sections = sections;
        return sections;
    }

    /**
     * Keeps the list order and maps each section that isAvailable accepts to its default checked
     * state.
     */
    public static Map<CdSection, Boolean> getEnabledSections() {
        Map<CdSection, Boolean> res = new LinkedHashMap<>();
        for (CdSection section : sections) {
            if (section.isAvailable()) {
                res.put(section, section.isOnByDefault());
            }
        }
        return res;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isAvailable() {
        AllowedFeatures status = Control.getInstance().getAllowedFeatures();
        if (CommonUtils2.equalObjects(this, ibot)) {
            return status.isIbotShortcuts();
        } else if (CommonUtils2.equalObjects(this, performanceDetails)) {
            return AllowedFeatures.isPerformanceDetails();
        } else if (CommonUtils2.equalObjects(this, bond)) {
            return status.isBondTrading();
        } else if (CommonUtils2.equalObjects(this, calendar)) {
            return status.isCalendar();
        } else if (CommonUtils2.equalObjects(this, CdSection.findById(CdSection.prefixId("news")))) {
            return status.isShowWebNews();
        } else if (CommonUtils2.equalObjects(this, CdSection.findById(CdSection.prefixId("keyProfile")))) {
            return status.isKeyProfileWebSection();
        } else if (CommonUtils2.equalObjects(this, CdSection.findById(CdSection.prefixId("analyst_ratings")))
                || CommonUtils2.equalObjects(this, CdSection.findById(CdSection.prefixId("analyst_forecast")))) {
            return status.isResearch();
        } else {
            return true;
        }
    }

    /**
     * An explicit caption wins, then the resource string. For example, chart_disclaimer has no
     * caption and captionResId MIN_VALUE, so it yields "".
     */
    public String getCaption() {
        return CommonUtils2.isNotEmpty(caption) ? caption : captionResId != Integer.MIN_VALUE ? AndroidResources.getString(captionResId) : "";
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("id=" + id);
        if (CommonUtils2.isNotEmpty(caption)) {
            b.append(",");
            b.append("caption=");
            b.append(caption);
        }

        if (CommonUtils2.isNotEmpty(type)) {
            b.append(",");
            b.append("type=");
            b.append(type);
        }
        if (urls != null) {
            b.append(",");
            b.append("url=");
            b.append(urls.baseUrl);
            b.append(urls.path);
            b.append("/");
            b.append("moreUrl=");
            b.append(urls.moreUrl);
        }
        b.append(removable ? ", removable" : "none-removable");
        b.append(onByDefault ? ", ON by default" : "OFF by default");
        return b.toString();
    }

    public String getType() {
        return type;
    }

    public SectionUrls getUrls() {
        return urls;
    }

    /**
     * Searches only the current list, so ids of sections that initAllSections dropped are not
     * found.
     */
    public static CdSection findById(final String id) {
        return findInList(sections, id);
    }

    public static CdSection findInList(List<CdSection> list, String id) {
        // An empty id returns null without logging. An unknown id is logged at debug level before
        // returning null. Otherwise the first section with an equal id wins.
        if (CommonUtils2.isEmptyText(id)) {
            return null;
        }

        for (final CdSection s : list) {
            if (s.getId().equals(id)) {
                return s;
            }
        }
        BaseUtils.logDebug("Unknown CdSectionWrapperId:" + id + " !");
        return null;
    }

    /**
     * Pair with unregisterListener, because the listener is a single static instance.
     */
    public static void registerListener() {
        Control.getInstance().getAllowedFeatures().addListener(featuresListener);
    }

    public static void unregisterListener() {
        Control.getInstance().getAllowedFeatures().removeListener(featuresListener);
    }

    /**
     * Builds the section list from the built-in sections and the web app descriptors.
     */
    public static synchronized void initAllSections() throws IOException, JSONException {
        List<CdSection> sections = new ArrayList<>(registeredSections);

        Control control = Control.getInstance();
        // Without either of these features, only the built-ins are used (see the else branch at
        // the end).
        if (control.getAllowedFeatures().isOptionExerciseNotDisabled() || control.getAllowedFeatures().isContractDetailsFour()) {
            WebAppDescriptorsMetaData webAppMetaData = WebAppDescriptorsMetaData.WEBAPPS;
            final String data = webAppMetaData.readFile();
            // An empty descriptor file leaves the built-ins only.
            if (CommonUtils2.isEmptyText(data)) {
                BaseUtils.logErrorMessage("CDSectionWrapperId.initAllSections can't init sections. Empty file " + webAppMetaData.encryptUserFileName());
                CdSection.sections = sections;
                return;
            }

            // Just in case init section ids.
            initSectionIds();

            JSONObject json = new JSONObject(data);
            // Maps web app type to base URL; a later entry with the same type overwrites an
            // earlier one. Entries missing type or url are logged and skipped. A parse error part
            // way through keeps the entries read so far.
            Map<String, String> webAppDescriptions = new HashMap<>();
            try {
                JSONArray webapps = json.getJSONArray("webapps");
                for (int k = 0; k < webapps.length(); k++) {
                    JSONObject desc = webapps.getJSONObject(k);

                    final String type = desc.optString("type");
                    final String url = desc.optString("url");

                    if (CommonUtils2.isNotEmpty(type) && CommonUtils2.isNotEmpty(url)) {
                        webAppDescriptions.put(type, url);
                    } else {
                        BaseUtils.logErrorMessage("CdSectionWrapperId.initializeAllSections: wrong URL description=" + desc);
                    }
                }
            } catch (JSONException e) {
                BaseUtils.logErrorMessage("CdSectionWrapperId.initializeAllSections: JSON parse error. Data = " + data);
            }
            // Each qd_sections entry becomes a removable, on-by-default section with id
            // prefixId(tag), caption from "name" and its base URL looked up by type. For example,
            // tag "news" gives id "r2_news". A missing base URL is logged, but the section is
            // still added, with a null baseUrl. A section equal to one already listed is not added
            // again.
            if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed()) {
                JSONObject jsonSectionData = null;
                try {
                    final String data1 = WebAppDescriptorsMetaData.QD_SECTIONS.readFile();
                    if (!data1.isEmpty()) {
                        jsonSectionData = new JSONObject(data1);
                        JSONArray sectionsJson = jsonSectionData.getJSONArray("qd_sections");
                        for (int l = 0; l < sectionsJson.length(); l++) {
                            JSONObject desc = sectionsJson.getJSONObject(l);

                            final String type = desc.optString("type");
                            final String url = desc.optString("url");
                            final String moreUrl = desc.optString("more_url");

                            String baseUrl = webAppDescriptions.get(type);

                            if (CommonUtils2.isEmptyText(baseUrl)) {
                                BaseUtils.logErrorMessage(String.format("CdSectionWrapperId.initializeDynamicSections: didn't find base URL for type=%s(%s)", type, desc));
                            }

                            String tag = desc.optString("tag");
                            CdSection section = new CdSection(prefixId(tag), tag, Integer.MIN_VALUE, desc.optString("name"), new SectionUrls(baseUrl, url, moreUrl), type, true, true);

                            if (!sections.contains(section)) {
                                sections.add(section);
                            }
                        }
                    } else {
                        BaseUtils.logErrorMessage("CD sections JSON has zero length.");
                    }
                } catch (JSONException e) {
                    // jsonSectionData is still null here if the file itself failed to parse.
                    // Sections added before the error stay in the list.
                    BaseUtils.logErrorMessage("CD sections JSON parse error. Data = " + jsonSectionData);
                }
            }

            // Moves replacement sections to the position of the built-in they replace. For
            // example, if fund maps to r2_objective and the list holds r2_objective, that section
            // goes where fund was, and fund is dropped. When r2_objective is reached later in the
            // loop, the contains check skips it as already present. A mapped section whose
            // replacements are all absent stays itself.
            List<CdSection> resultingSections = new ArrayList<>();
            // Remove section if we have custom variant for it.
            for (final CdSection cdSection : sections) {
                Set<String> hideIds = sectionIdsByKey.getValues(cdSection);
                if (hideIds != null) {
                    boolean customReplaces = false;
                    for (String id : hideIds) {
                        CdSection sectionZ = findInList(sections, id);
                        if (sectionZ != null) {
                            resultingSections.add(sectionZ);
                            customReplaces = true;
                        }
                    }
                    if (!customReplaces) {
                        resultingSections.add(cdSection);
                    }
                } else if (!resultingSections.contains(cdSection)) {
                    resultingSections.add(cdSection);
                }
            }

            AllowedFeatures status = control.getAllowedFeatures();
            // With either feature, alignments takes the slot of "r2_sv", or is appended when there
            // is none.
            if (status.isImpactDashboard() || status.isSolvaLixWebApp()) {
                String sectionId = prefixId("sv");
                final int k = resultingSections.indexOf(findInList(resultingSections, sectionId));
                if (k != -1) {
                    resultingSections.set(k, CdSection.alignments);
                } else {
                    resultingSections.add(CdSection.alignments);
                }
            }

            // The "r2_sv" section is removed whether or not it was replaced above.
            resultingSections.remove(findInList(resultingSections, prefixId("sv")));

            if (status.isHotNews()) {
                String lasthot = webAppDescriptions.get("lasthot");
                if (CommonUtils2.isNotEmpty(lasthot)) {
                    CdSection lasthotSection = new CdSection(prefixId("lasthot"), "lasthot", Integer.MIN_VALUE, AndroidResources.getString(R.string.LASTHOT_VIEW), new SectionUrls(lasthot, null, null), "lasthot", true, true);
                    // Inserted at index 0, so it comes before every section built so far.
                    resultingSections.add(0, lasthotSection);
                }
            }
            if ((status.isMultipleExternalHolders() || status.isMultipleExternalHolders()) && AppType.currentApp() != AppType.ATWS) {
                // These isCustom overrides make the added sections count as non-custom. Outside
                // ATWS, each insert goes to index 0, so the list ends up starting with
                // chart_disclaimer, then crypto_clarification, then r2_lasthot when present.
                resultingSections.add(0, new CdSection( "crypto_clarification", R.string.CRYPTO_CLARIFICATON, false){
                    @Override public boolean isCustom() {return false;}});
            }
            if (AppType.currentApp() != AppType.ATWS) {
                resultingSections.add(0, new CdSection( "chart_disclaimer", Integer.MIN_VALUE, false){
                    @Override public boolean isCustom() {return false;}});
            }
            CdSection.sections = resultingSections;
        } else {
            CdSection.sections = sections;
        }
    }

    /**
     * Builds a new map and only then swaps it in. fund maps to r2_keyProfile (when that feature is
     * on) and to r2_objective or r2_objective_hsbc. calendar maps to r2_calendar when the calendar
     * feature is on.
     */
    public static void initSectionIds() {

        BiMultiMap<CdSection, String> res = new BiMultiMap<>();
        AllowedFeatures status = Control.getInstance().getAllowedFeatures();

        if (status.isKeyProfileWebSection()) {
            res.put(CdSection.fund, prefixId("keyProfile"));
        }

        res.put(CdSection.fund, prefixId(AllowedFeatures.isHsbcGlobalTraderOnly() ? "objective_hsbc" : "objective"));

        if (status.isCalendar()) {
            res.put(CdSection.calendar, prefixId("calendar"));
        }

        sectionIdsByKey = res;
    }


    /**
     * Clears the list first, so repeated calls do not add duplicates. alignments is not among the
     * registered sections.
     */
    public static void registerBuiltins() {
        registeredSections.clear();
        registeredSections.addAll(Arrays.asList(legs, performanceDetails, mktData, comboMargin, position, orders, relatedPositions,
                underlying, bond, fund, asx, calendar, ibot, greeks, optionExercise));
    }

    /**
     * Adds "r2_" only once. For example, "news" becomes "r2_news", while "r2_news" and empty or
     * null input come back unchanged.
     */
    public static String prefixId(String str) {
        if (!CommonUtils2.isEmptyText(str) && !str.startsWith("r2_")) {
            return "r2_" + str;
        }
        return str;
    }

    /**
     * Returns null for a null key. initAllSections checks for a null result, so callers must too.
     */
    public static Set<String> getSectionIds(CdSection sectionKey) {

        return sectionKey != null ? sectionIdsByKey.getValues(sectionKey) : null;
    }

    /**
     * Turns ids into sections from the current list, keeping their order and silently dropping
     * unknown ids. Null or empty input gives an empty set.
     */
    public static Set<CdSection> resolveSections(Set<String> strings) {
        Set<CdSection> res = new LinkedHashSet<>();
        if (!BaseUtils.isEmpty(strings)) {
            for (String s : strings) {
                CdSection section = findById(s);
                if (section != null) {
                    res.add(section);
                }
            }
        }
        return res;

    }

    /**
     * Reverse lookup: the built-in sections that the given id replaces, or null for an empty key.
     */
    public static Set<CdSection> getSectionsByKey(String key) {
        return CommonUtils2.isNotEmpty(key) ? sectionIdsByKey.getKeys(key) : null;
    }
}
