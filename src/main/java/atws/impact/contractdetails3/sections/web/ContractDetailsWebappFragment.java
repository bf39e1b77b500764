/*
 * Base class for contract-details sections rendered as SSO REST web apps. On attach, it builds the
 * section logic from the fragment arguments, and that logic supplies the SectionConfig behind
 * layout, header, margins, name and subscription parameters. The instance is retained across
 * recreation. On a restore, onCreateViewGuarded therefore returns the view built earlier instead
 * of inflating a new one. The title and "more" link views are found in onViewCreatedGuarded and
 * filled from the config on each resume. The latest record is cached for subclasses that decide
 * visibility or subscription settings from it.
 */
package atws.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebRequestParams;

import control.Record;

import utils.StringUtils;

import org.json.JSONException;

import v3.SectionPage;


import melneno.WebAppType;

import app.contractDetails.ContractDetailsWebappSubscription;

public class ContractDetailsWebappFragment<SubsT extends ContractDetailsWebappSubscription> extends RestWebAppFragment<SubsT> implements ContractDetailsSection {

    /**
     * The page this section is placed in; its title is passed when the "more" link opens.
     */
    private SectionPage m_container;
    private ViewGroup m_sectionHeader;
    private TextView m_titleView;
    private TextView m_linkView;
    /**
     * Created in onAttachGuarded; until then sectionData() and sectionName() return null.
     */
    private app.bottomsheet.ContractDetailsSection m_fragLogic;
    /**
     * Separator wrapper kept so a retained instance can hand the same root back when its view is
     * recreated.
     */
    public ViewGroup m_wrapperContainer;

    private Record m_record;

    @Override
    public String loggerName() {
        return "ContractDetailsWebappFragment";
    }

    @Override
    public int getWebDrivenLayout() {
        SectionConfig data = sectionData();
        if (data != null) {
            int layoutId = data.getLayoutResId();
            // Integer.MIN_VALUE marks a config without its own layout, so the shared section
            // layout is used.
            if (layoutId != Integer.MIN_VALUE) {
                return layoutId;
            }
        }
        return R.layout.web_driven_layout_cd_section;
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        m_fragLogic = new app.bottomsheet.ContractDetailsSection(getArguments());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Retaining the instance keeps m_wrapperContainer and the cached record across recreation,
        // and the restore branch in onCreateViewGuarded depends on that.
        setRetainInstance(true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // On restore, the earlier root is reused: the wrapper if one was made, otherwise the
            // content view.
            View lastContainer = m_wrapperContainer != null ? m_wrapperContainer : contentView();
            if (lastContainer != null) {
                return lastContainer;
            }
        }
        m_wrapperContainer = ContractDetailsSection.createWrapper(sectionData(), inflater, container);
        // When a wrapper exists, the web view is inflated into its cd_section slot and then added
        // there, and the wrapper becomes the fragment root.
        ViewGroup parent = m_wrapperContainer == null ? null : (ViewGroup) m_wrapperContainer.findViewById(R.id.cd_section);
        View fragmentView = super.onCreateViewGuarded(inflater, parent != null ? parent : container, savedInstanceState);
        if (parent != null) {
            parent.addView(fragmentView);
        }
        // Margins go on the web_app_container inside the fragment view, not on the wrapper.
        updateMargins(fragmentView, sectionData(), R.id.web_app_container);
        return m_wrapperContainer != null ? m_wrapperContainer : fragmentView;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The header is rebuilt on every resume, after onViewCreatedGuarded has found its views.
        updateHeader();
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        m_titleView = (TextView) v.findViewById(R.id.section_title);
        m_linkView = (TextView) v.findViewById(R.id.section_link);
        m_sectionHeader = (ViewGroup) v.findViewById(R.id.cd_section_header);
    }

    @Override
    public boolean isWebViewVScrollVisible() {
        return false;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public SubsT newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        // Default subscription; subclasses override this to return their own subscription type,
        // which keeps the unchecked cast consistent.
        return (SubsT) new ContractDetailsWebappSubscription(key, params);
    }

    private void updateHeader() {
        SectionConfig config = sectionData();
        if (config == null) {
            logger().err(".updateHeader section descriptor is null");
            return;
        }
        String title = config.getTitle();
        // A hidden header or a blank title hides the whole header block, including the link.
        if (!config.isShowHeader() || !StringUtils.isNotBlank(title)) {
            BaseUIUtil.setVisible(m_sectionHeader, false);
            return;
        }
        if (m_titleView != null) {
            m_titleView.setText(title);
            BaseUIUtil.setVisible(m_titleView, true);
        }
        String moreLink = config.getMoreLinkTitle();
        // Any non-blank link title counts as valid; it is not checked as a URL here.
        boolean isValidUrl = StringUtils.isNotBlank(moreLink);
        if (m_linkView != null && isValidUrl) {
            m_linkView.setText(moreLink);
            BaseUIUtil.setVisible(m_linkView, true);
            // Opens the more URL through the subscription, passing the container title or an empty
            // string when no container is set.
            m_linkView.setOnClickListener(v -> getOrCreateSubscription().openMoreUrl(m_container != null ? m_container.title() : ""));
        }
        BaseUIUtil.setVisible(m_sectionHeader, true);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // The key is built once and cached, so every later call returns the same key.
        if (m_subscriptionKey == null) {
            int instanceId = -1;
            Bundle args = getArguments();
            if (args != null) {
                // The instance counter comes from the fragment arguments first, then from the
                // activity intent, and stays -1 if neither has one.
                instanceId = args.getInt("atws.intent.counter", -1);
            }
            Activity activity = getActivityEarly();
            if (activity == null) {
                logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
            }
            if (instanceId == -1 && activity != null) {
                instanceId = activity.getIntent().getIntExtra("atws.intent.counter", -1);
            }
            // Adding the section name to the class name gives two sections of the same class
            // distinct keys under one activity key.
            String suffix = getClass().getName() + "_" + sectionName();
            BaseSubscription.SubscriptionKey parentKey = createActivitySubscriptionKey();
            // Without a counter the key is built without an instance id.
            if (instanceId == -1) {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(suffix, parentKey);
            } else {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(suffix, parentKey, instanceId);
            }
        }
        return m_subscriptionKey;
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        SectionConfig des = m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
        if (des == null) {
            // Reached when the section logic or its descriptor is missing, for example before
            // attach, since the web params come from that descriptor.
            throw new IllegalStateException("Section data was not found");
        }
        return newSubscriptionInstance(key, des.createWebParams());
    }

    public void updateMargins(View container, SectionConfig config, int parentViewId) {
        if (config == null) {
            return;
        }
        View parent = container.findViewById(parentViewId);
        // Margins are applied only when the target view exists and is a ViewGroup.
        if (parent instanceof ViewGroup) {
            ContractDetailsSection.applyMargins(parent, config);
        }
    }

    @Override
    public Record record() {
        return m_record;
    }

    @Override
    public void updateUiFromRecord(Record rec) {
        // Only the record is stored; subclasses call super first and then act on the same record.
        m_record = rec;
    }

    @Override
    public SectionConfig sectionData() {
        return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
    }

    @Override
    public String sectionName() {
        SectionConfig cfg = sectionData();
        return cfg != null ? cfg.getCodeName() : null;
    }

    @Override
    public void setContainer(SectionPage value) {
        m_container = value;
    }

    public SectionPage container() {
        return m_container;
    }

    @Override
    public void sendMessageToWebApp(String data) {
        // Lets the section interface forward messages straight into this fragment's web app.
        sendToWebApp(data);
    }
}
