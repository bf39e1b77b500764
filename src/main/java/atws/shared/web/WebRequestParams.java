/*
 * Holds the parameters of a web request: base and relative URL, contract ids, SSO options, display
 * rules, hint and query maps, and assorted flags. It is a mutable bean with chaining setters,
 * built from a Link by fromRequest or field by field. Instances are combined with merge or
 * copyFrom, duplicated with clone, and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, because a Parcel stores
 * values by position only. The compat boolean helpers choose the encoding from the SDK level on
 * both the writing and the reading side.
 */
package atws.shared.web;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.links.Link;
import utils.CommonUtils2;
import ssoserver.SsoAction;

public class WebRequestParams implements Parcelable {

    public String m_baseUrl;
    public String m_relUrl;
    /**
     * Boxed so that null can mean "not set", which is the value merge tests for this field.
     */
    public Integer m_conid;
    public String m_title;
    public boolean m_skipSsoAuthentication;
    public String m_newsArticleId;
    /**
     * An empty array does not survive parcelling; it is written as null and reads back as null.
     */
    public String[] m_tradingIneligibilityReasons;
    public String m_companyName;
    public String m_tradeExecId;
    public String m_accountAllocationId;
    public String m_conidExStr;
    public SsoAction m_ssoAction;
    public boolean m_allowNavigateInExtBrowser;
    public String m_context;
    public String m_from;
    public List<String> m_displayRules;
    public String m_widgetsList;
    public Map<String, String> m_hints;
    public String m_lensCodeName;
    public Map<String, String> m_uriQuery;
    public String m_extraParamsFormatted;
    public String m_valueForAllAccounts;
    public boolean m_simplifiedMode;
    /**
     * The fragment travels through clone and the Parcel, but merge does not copy it and toString
     * leaves it out.
     */
    public String m_fragment;

    /**
     * Must mirror writeCompatBoolean; on levels below 29 the value is an int, and any int other
     * than 1 reads back as false.
     */
    public static boolean readCompatBoolean(Parcel in) {
        if (Build.VERSION.SDK_INT >= 29) {
            return in.readBoolean();
        } else {
            return in.readInt() == 1;
        }
    }

    public static void writeCompatBoolean(Parcel out, boolean flag) {
        if (Build.VERSION.SDK_INT >= 29) {
            out.writeBoolean(flag);
        } else {
            out.writeInt(flag ? 1 : 0);
        }
    }

    /**
     * Sign-on is skipped for links that are not web properties; every other field keeps its
     * default of null or false.
     */
    public static WebRequestParams fromRequest(Link link) {
        return new WebRequestParams()
                .setSkipSsoAuthentication(!link.isWebProperty())
                .setBaseUrl(link.getResolvedUrl());
    }

    public WebRequestParams setRelUrl(String relUrl) {
        m_relUrl = relUrl;
        return this;
    }

    public String getRelUrl() {
        return m_relUrl;
    }

    public WebRequestParams setSimplifiedMode(boolean simplifiedMode) {
        m_simplifiedMode = simplifiedMode;
        return this;
    }

    public boolean isSimplifiedMode() {
        return m_simplifiedMode;
    }

    /** External requests open in the device's browser instead of the app's web screen. */
    public WebRequestParams setExternal(boolean external) {
        // Both setters write m_allowNavigateInExtBrowser, so whichever of setExternal or
        // setAllowNavigateInExtBrowser runs last wins.
        return setAllowNavigateInExtBrowser(external);
    }

    public boolean isExternal() {
        return m_allowNavigateInExtBrowser;
    }

    /** The URL fragment appended after every parameter; none unless set. */
    public String getFragment() {
        return m_fragment;
    }

    public WebRequestParams setSkipSsoAuthentication(boolean flag) {
        m_skipSsoAuthentication = flag;
        return this;
    }

    public boolean isSkipSsoAuthentication() {
        return m_skipSsoAuthentication;
    }

    public WebRequestParams setSsoAction(SsoAction action) {
        m_ssoAction = action;
        return this;
    }

    public SsoAction getSsoAction() {
        return m_ssoAction;
    }

    public WebRequestParams setTitle(String title) {
        m_title = title;
        return this;
    }

    public String getTitle() {
        return m_title;
    }

    public WebRequestParams setTradeExecId(String tradeExecId) {
        m_tradeExecId = tradeExecId;
        return this;
    }

    public String getTradeExecId() {
        return m_tradeExecId;
    }

    public WebRequestParams setTradingIneligibilityReasons(String[] reasons) {
        m_tradingIneligibilityReasons = reasons;
        return this;
    }

    public String[] getTradingIneligibilityReasons() {
        return m_tradingIneligibilityReasons;
    }

    public void copyFrom(WebRequestParams parameters) {
        // Merge without overwrite: only non-empty strings and non-null objects from the source
        // replace values here, while both booleans are always taken from the source.
        merge(parameters, false);
    }

    /**
     * With overwrite true, every listed field is copied, nulls included. Without it, strings are
     * tested with isNotEmpty and other fields with a null check. For example, a title of "A" here
     * and "" in the source stays "A" without overwrite and becomes "" with it, but an empty list
     * in the source replaces this list either way. Base URL, the external-browser flag and the
     * fragment are never touched, and lists, arrays and maps are shared by reference, not copied.
     */
    public void merge(WebRequestParams parameters, boolean overwrite) {
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_relUrl)) {
            m_relUrl = parameters.m_relUrl;
        }
        if (overwrite || parameters.m_conid != null) {
            m_conid = parameters.m_conid;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_conidExStr)) {
            m_conidExStr = parameters.m_conidExStr;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_title)) {
            m_title = parameters.m_title;
        }
        // A primitive boolean has no unset value, so this flag is taken from the source whatever
        // overwrite says; m_simplifiedMode is handled the same way below.
        m_skipSsoAuthentication = parameters.m_skipSsoAuthentication;
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_newsArticleId)) {
            m_newsArticleId = parameters.m_newsArticleId;
        }
        if (overwrite || parameters.m_tradingIneligibilityReasons != null) {
            m_tradingIneligibilityReasons = parameters.m_tradingIneligibilityReasons;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_companyName)) {
            m_companyName = parameters.m_companyName;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_tradeExecId)) {
            m_tradeExecId = parameters.m_tradeExecId;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_accountAllocationId)) {
            m_accountAllocationId = parameters.m_accountAllocationId;
        }
        if (overwrite || parameters.m_ssoAction != null) {
            m_ssoAction = parameters.m_ssoAction;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_context)) {
            m_context = parameters.m_context;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_from)) {
            m_from = parameters.m_from;
        }
        if (overwrite || parameters.m_displayRules != null) {
            m_displayRules = parameters.m_displayRules;
        }
        if (overwrite || parameters.m_hints != null) {
            m_hints = parameters.m_hints;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_lensCodeName)) {
            m_lensCodeName = parameters.m_lensCodeName;
        }
        if (overwrite || parameters.m_uriQuery != null) {
            m_uriQuery = parameters.m_uriQuery;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_widgetsList)) {
            m_widgetsList = parameters.m_widgetsList;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_extraParamsFormatted)) {
            m_extraParamsFormatted = parameters.m_extraParamsFormatted;
        }
        if (overwrite || CommonUtils2.isNotEmpty(parameters.m_valueForAllAccounts)) {
            m_valueForAllAccounts = parameters.m_valueForAllAccounts;
        }
        m_simplifiedMode = parameters.m_simplifiedMode;
    }

    public WebRequestParams setUriQuery(Map<String, String> uriQuery) {
        m_uriQuery = uriQuery;
        return this;
    }

    public Map<String, String> getUriQuery() {
        return m_uriQuery;
    }

    public WebRequestParams setValueForAllAccounts(String value) {
        m_valueForAllAccounts = value;
        return this;
    }

    public String getValueForAllAccounts() {
        return m_valueForAllAccounts;
    }

    public WebRequestParams setWidgetsList(String widgetsList) {
        m_widgetsList = widgetsList;
        return this;
    }

    public String getWidgetsList() {
        return m_widgetsList;
    }

    public WebRequestParams setAccountAllocationId(String id) {
        m_accountAllocationId = id;
        return this;
    }

    public String getAccountAllocationId() {
        return m_accountAllocationId;
    }

    public WebRequestParams setAllowNavigateInExtBrowser(boolean flag) {
        m_allowNavigateInExtBrowser = flag;
        return this;
    }

    public boolean isAllowNavigateInExtBrowser() {
        return m_allowNavigateInExtBrowser;
    }

    public WebRequestParams setBaseUrl(String baseUrl) {
        m_baseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        return m_baseUrl;
    }

    public WebRequestParams setCompanyName(String name) {
        m_companyName = name;
        return this;
    }

    public String getCompanyName() {
        return m_companyName;
    }

    public WebRequestParams setConid(Integer conid) {
        m_conid = conid;
        return this;
    }

    public Integer getConid() {
        return m_conid;
    }

    public WebRequestParams setConidExStr(String conidExStr) {
        m_conidExStr = conidExStr;
        return this;
    }

    public String getConidExStr() {
        return m_conidExStr;
    }

    public WebRequestParams setContext(String context) {
        m_context = context;
        return this;
    }

    public String getContext() {
        return m_context;
    }

    public WebRequestParams setDisplayRules(List<String> displayRules) {
        m_displayRules = displayRules;
        return this;
    }

    public List<String> getDisplayRules() {
        return m_displayRules;
    }

    public WebRequestParams setExtraParamsFormatted(String params) {
        m_extraParamsFormatted = params;
        return this;
    }

    public String getExtraParamsFormatted() {
        return m_extraParamsFormatted;
    }

    public WebRequestParams setFrom(String from) {
        m_from = from;
        return this;
    }

    public String getFrom() {
        return m_from;
    }

    public WebRequestParams setLensCodeName(String lensCodeName) {
        m_lensCodeName = lensCodeName;
        return this;
    }

    public String getLensCodeName() {
        return m_lensCodeName;
    }

    public WebRequestParams setNewsArticleId(String newsArticleId) {
        m_newsArticleId = newsArticleId;
        return this;
    }

    public String getNewsArticleId() {
        return m_newsArticleId;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel contains no file descriptors.
        return 0;
    }

    /**
     * Builds the copy by hand instead of calling super.clone. Lists and maps become new ArrayList
     * and HashMap instances, so adding or removing entries on one object does not reach the other,
     * but the reasons array is shared, so changes to its elements show in both.
     */
    @Override
    public WebRequestParams clone() {
        WebRequestParams copy = new WebRequestParams();
        copy.m_baseUrl = m_baseUrl;
        copy.m_relUrl = m_relUrl;
        copy.m_conid = m_conid;
        copy.m_title = m_title;
        copy.m_skipSsoAuthentication = m_skipSsoAuthentication;
        copy.m_newsArticleId = m_newsArticleId;
        copy.m_tradingIneligibilityReasons = m_tradingIneligibilityReasons;
        copy.m_companyName = m_companyName;
        copy.m_tradeExecId = m_tradeExecId;
        copy.m_accountAllocationId = m_accountAllocationId;
        copy.m_conidExStr = m_conidExStr;
        copy.m_ssoAction = m_ssoAction;
        copy.m_allowNavigateInExtBrowser = m_allowNavigateInExtBrowser;
        copy.m_context = m_context;
        copy.m_from = m_from;
        if (m_displayRules != null) {
            copy.m_displayRules = new ArrayList<>(m_displayRules);
        }
        copy.m_widgetsList = m_widgetsList;
        if (m_hints != null) {
            copy.m_hints = new HashMap<>(m_hints);
        }
        copy.m_lensCodeName = m_lensCodeName;
        if (m_uriQuery != null) {
            copy.m_uriQuery = new HashMap<>(m_uriQuery);
        }
        copy.m_extraParamsFormatted = m_extraParamsFormatted;
        copy.m_valueForAllAccounts = m_valueForAllAccounts;
        copy.m_simplifiedMode = m_simplifiedMode;
        copy.m_fragment = m_fragment;
        return copy;
    }

    @Override
    public String toString() {
        // The hash code comes from Object, since this class does not override hashCode, so it
        // identifies the instance rather than its contents. The array prints as its type and hash,
        // not its elements, and the fragment is not listed.
        return "Hash code = " + Integer.toHexString(hashCode()) +
                " m_baseUrl = " + m_baseUrl +
                " m_relUrl = " + m_relUrl +
                " m_conid = " + m_conid +
                " m_title = " + m_title +
                " m_skipSsoAuthentication = " + m_skipSsoAuthentication +
                " m_newsArticleId = " + m_newsArticleId +
                " m_tradingIneligibilityReasons = " + m_tradingIneligibilityReasons +
                " m_companyName = " + m_companyName +
                " m_tradeExecId = " + m_tradeExecId +
                " m_accountAllocationId = " + m_accountAllocationId +
                " m_conidExStr = " + m_conidExStr +
                " m_ssoAction = " + m_ssoAction +
                " m_allowNavigateInExtBrowser = " + m_allowNavigateInExtBrowser +
                " m_context = " + m_context +
                " m_from = " + m_from +
                " m_displayRules = " + m_displayRules +
                " m_widgetsList = " + m_widgetsList +
                " m_hints = " + m_hints +
                " m_lensCodeName = " + m_lensCodeName +
                " m_uriQuery = " + m_uriQuery +
                " m_extraParamsFormatted = " + m_extraParamsFormatted +
                " m_valueForAllAccounts = " + m_valueForAllAccounts +
                " m_simplifiedMode = " + m_simplifiedMode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null and empty values of this and the following guarded strings are written as "", so a
        // null title, for example, reads back as "" after a round trip. Unguarded strings such as
        // m_context keep null.
        out.writeString(CommonUtils2.isNotEmpty(m_baseUrl) ? m_baseUrl : "");
        out.writeString(CommonUtils2.isNotEmpty(m_relUrl) ? m_relUrl : "");
        // writeValue writes a type tag first, so a null id reads back as null rather than zero.
        out.writeValue(m_conid);
        out.writeString(CommonUtils2.isNotEmpty(m_title) ? m_title : "");
        writeCompatBoolean(out, m_skipSsoAuthentication);
        out.writeString(CommonUtils2.isNotEmpty(m_newsArticleId) ? m_newsArticleId : "");
        out.writeStringArray(CommonUtils2.isEmpty(m_tradingIneligibilityReasons) ? null : m_tradingIneligibilityReasons);
        out.writeString(CommonUtils2.isNotEmpty(m_companyName) ? m_companyName : "");
        out.writeString(CommonUtils2.isNotEmpty(m_tradeExecId) ? m_tradeExecId : "");
        out.writeString(CommonUtils2.isNotEmpty(m_accountAllocationId) ? m_accountAllocationId : "");
        out.writeString(CommonUtils2.isNotEmpty(m_conidExStr) ? m_conidExStr : "");
        // Serialized with Java serialization; a null action reads back as null.
        out.writeSerializable(m_ssoAction);
        writeCompatBoolean(out, m_allowNavigateInExtBrowser);
        out.writeString(m_context);
        out.writeString(m_from);
        // Lists and maps are written entry by entry with type tags, and the constructor reads them
        // back with the system class loader.
        out.writeList(m_displayRules);
        out.writeString(m_widgetsList);
        out.writeMap(m_hints);
        out.writeString(m_lensCodeName);
        out.writeMap(m_uriQuery);
        out.writeString(m_extraParamsFormatted);
        out.writeString(m_valueForAllAccounts);
        writeCompatBoolean(out, m_simplifiedMode);
        // The fragment is the last value written and must stay the last one read in the Parcel
        // constructor.
        out.writeString(m_fragment);
    }

    /**
     * Android uses this creator to rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator<WebRequestParams> CREATOR = new Creator<WebRequestParams>() {
        @Override
        public WebRequestParams createFromParcel(Parcel source) {
            return new WebRequestParams(source);
        }

        @Override
        public WebRequestParams[] newArray(int size) {
            return new WebRequestParams[size];
        }
    };

    /**
     * Leaves every field null or false; it is declared explicitly because the Parcel constructor
     * exists as well.
     */
    public WebRequestParams() {
        super();
    }

    public WebRequestParams(Parcel in) {
        // The declared element types of the list and maps are String, a platform class that the
        // system class loader can resolve.
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        m_baseUrl = in.readString();
        m_relUrl = in.readString();
        m_conid = (Integer) in.readValue(null);
        m_title = in.readString();
        m_skipSsoAuthentication = readCompatBoolean(in);
        m_newsArticleId = in.readString();
        // createStringArray returns null when null was written, which happens for both a missing
        // and an empty array.
        m_tradingIneligibilityReasons = in.createStringArray();
        m_companyName = in.readString();
        m_tradeExecId = in.readString();
        m_accountAllocationId = in.readString();
        m_conidExStr = in.readString();
        // The cast relies on writeToParcel having written an SsoAction or null at this position.
        m_ssoAction = (SsoAction) in.readSerializable();
        m_allowNavigateInExtBrowser = readCompatBoolean(in);
        m_context = in.readString();
        m_from = in.readString();
        m_displayRules = in.readArrayList(loader);
        m_widgetsList = in.readString();
        m_hints = in.readHashMap(loader);
        m_lensCodeName = in.readString();
        m_uriQuery = in.readHashMap(loader);
        m_extraParamsFormatted = in.readString();
        m_valueForAllAccounts = in.readString();
        m_simplifiedMode = readCompatBoolean(in);
        m_fragment = in.readString();
    }
}
