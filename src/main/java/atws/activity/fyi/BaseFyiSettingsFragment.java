package atws.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.fyi.BaseFyiSettingsLogic;
import atws.shared.fyi.BaseSettingsFactory;
import atws.shared.fyi.FyiSettingsCallback;
import atws.shared.fyi.FyiSettingsSubscriptionLogic;
import atws.shared.fyi.FyiSubscription;
import atws.shared.gcm.GcmAvailability;

/**
 * FYI settings page: the subscription loads the FYI configuration, the logic from the subclass
 * builds the section rows into the page, and every switched section is saved at once.
 */
public abstract class BaseFyiSettingsFragment extends BaseFragment<BaseFyiSettingsFragment.FyiSettingsSubscription>
        implements FyiSettingsCallback, BaseSettingsFactory.SettingsItemListener {

    private BaseFyiSettingsLogic m_logic;
    private ViewGroup m_container;
    private boolean m_showGcmUnavailabilityReason;
    private GcmAvailability m_gcmAvailability = GcmAvailability.AVAILABLE;

    public abstract BaseFyiSettingsLogic createLogic(Bundle args);

    @Override
    public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new FyiSettingsSubscription(key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_logic = createLogic(getArguments());
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        LinearLayout sections = new LinearLayout(inflater.getContext());
        sections.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(sections, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_container = sections;
        return scrollView;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // A configuration loaded before the view existed is shown now; a later one arrives
        // through onFyiSettings.
        FyiSettingsSubscriptionLogic.FyiConfigurationData data = getOrCreateSubscription().getMelviRixData();
        if (data != null) {
            onFyiSettings(data);
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        m_container = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData data) {
        if (m_container != null) {
            m_logic.showSettings(m_container, data, this);
        }
    }

    @Override
    public void onSectionChanged(FyiSettingsSubscriptionLogic.FyiSectionData sectionData) {
        getOrCreateSubscription().saveChanges();
    }

    @Override
    public boolean showGcmUnavailabilityReason() {
        return m_showGcmUnavailabilityReason && !m_gcmAvailability.available();
    }

    @Override
    public void showGcmUnavailabilityReason(boolean show) {
        m_showGcmUnavailabilityReason = show;
    }

    @Override
    public void gcmAvailabilityUpdated(GcmAvailability availability) {
        m_gcmAvailability = availability;
    }

    @Override
    public FyiSubscription fyiSubscription() {
        return getOrCreateSubscription();
    }

    /**
     * Declared here so that the inherited lookup in the fragment's view also serves the generic
     * method of FyiSettingsCallback.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Loads the FYI configuration while subscribed and saves the user's changes.
     */
    public static class FyiSettingsSubscription extends StateDialogSubscription<Activity> implements FyiSubscription {
        private final FyiSettingsSubscriptionLogic m_logic = new FyiSettingsSubscriptionLogic(this);

        public FyiSettingsSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public void onSubscribe() {
            m_logic.subscribe();
        }

        @Override
        public void onUnsubscribe() {
            m_logic.unsubscribe();
        }

        @Override
        public FyiSettingsSubscriptionLogic.FyiConfigurationData getMelviRixData() {
            return m_logic.getConfigData();
        }

        @Override
        public void refresh() {
            m_logic.unsubscribe();
            m_logic.subscribe();
        }

        public void saveChanges() {
            m_logic.saveChanges();
        }
    }
}
