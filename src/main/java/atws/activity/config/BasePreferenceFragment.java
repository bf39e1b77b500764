/*
 * Base preference fragment that forwards shared-preference changes to a hook and shows disabled
 * text entries as read-only values. It also offers helpers to retitle, hide or remove preferences
 * by key. onResume registers a change listener on the preference manager's SharedPreferences, and
 * onPause unregisters it and clears both fields, so onPreferencesChanged only fires while the
 * fragment is resumed. onCreateView may wrap the list in a max-width container on large tablets,
 * and it keeps whichever view it returns for findViewById lookups. Each resume also refreshes the
 * page-configuration and feedback icons and tells a RootContainerActivity host that the fragment
 * resumed.
 */
package atws.activity.config;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.AsyncActivityHost;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.log.Uploader;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.BaseUIUtil;

import app.locale.LocalizedStrings;

import utils.CommonUtils2;

import utils.LogDispatcher;
import utils.TextTranslations;

import control.AllowedFeatures;

public abstract class BasePreferenceFragment extends SharedPreferenceFragmentCompat implements BaseActivityDelegate {

    /**
     * Created and registered in onResume and null while paused, so onPause can tell whether there
     * is anything to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_prefChangeListener;
    /**
     * The SharedPreferences the listener was registered on, kept so that onPause unregisters from
     * that same instance.
     */
    private SharedPreferences m_prefs;

    /**
     * Called when a shared preference of this fragment changes.
     *
     * @param key changed pref
     */
    public void onPreferencesChanged(String key) {}

    /**
     * Walks the group depth-first; nested groups are handled by the recursive call below. Example:
     * a disabled text entry holding "abc" inside a category shows "abc" as its summary and ignores
     * taps.
     */
    public static void processReadOnlyTextPrefs(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof EditTextPreference && !preference.isEnabled()) {
                // disabled text prefs are shown as read-only values
                preference.setSummary(((EditTextPreference) preference).getText());
                // Keeps the row from being greyed out, so the value reads as plain text, while
                // setSelectable(false) blocks editing.
                preference.setShouldDisableView(false);
                preference.setSelectable(false);
            }
            if (preference instanceof PreferenceGroup) {
                processReadOnlyTextPrefs((PreferenceGroup) preference);
            }
        }
    }

    /**
     * Replaces white-label placeholders in the preference title.
     */
    public void applyWhiteLabeledPreference(Preference pref, String... keys) {
        // The title must already be set; LocalizedStrings.substituteKeys replaces its placeholders
        // using the given keys.
        pref.setTitle(LocalizedStrings.substituteKeys(pref.getTitle().toString(), keys));
    }

    /**
     * Key-based variant; a key with no matching preference is ignored without error.
     */
    public void applyWhiteLabeledPreference(CharSequence prefKey, String... keys) {
        Preference pref = findPreference(prefKey);
        if (pref != null) {
            applyWhiteLabeledPreference(pref, keys);
        }
    }

    /**
     * Root view of the fragment, used for view lookups by id.
     */
    private View m_rootView;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View findViewById(int id) {
        // Only valid after onCreateView has set m_rootView; on large tablets the search also
        // covers the wrapper container.
        return m_rootView.findViewById(id);
    }

    /**
     * Both this and getSubscription return the shared NULL_SUBSCRIPTION rather than null, so
     * callers always get a non-null object.
     */
    public BaseSubscription<?> locateSubscription() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // Returning false leaves dialog preparation to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        FragmentActivity activity = getActivity();

        // on large tablets wrap the content into a max-width container
        if (BaseUIUtil.isLargeTablet(getContext()) && (!(activity instanceof BaseActivity) || ((BaseActivity) activity).supportsWideScreen())) {
            // Wrapping applies to any host that is not a BaseActivity, and to a BaseActivity only
            // when it supports wide screen. The wrapper's stub is swapped for the preference list,
            // reusing the stub's layout params so the list takes the container's sizing.
            View rootView = inflater.inflate(R.layout.tws_root_max_width_content, parent, false);
            ViewGroup root = rootView.findViewById(R.id.content);
            View rootFragmentView = rootView.findViewById(R.id.contentViewStub);
            ViewGroup.LayoutParams rootFragmentLayoutParams = rootFragmentView.getLayoutParams();
            // The stub is removed first so that only the preference list fills the slot.
            root.removeView(rootFragmentView);
            root.addView(view, rootFragmentLayoutParams);
            m_rootView = rootView;
        } else {
            m_rootView = view;
        }

        return m_rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters from the instance captured in onResume, then clears both fields so the next
        // resume starts fresh.
        if (m_prefs != null && m_prefChangeListener != null) {
            m_prefs.unregisterOnSharedPreferenceChangeListener(m_prefChangeListener);
        }
        m_prefChangeListener = null;
        m_prefs = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener is built on every resume and registered once it exists.
        m_prefs = getPreferenceManager().getSharedPreferences();
        m_prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A change to EXTENDED_LOG flushes LogDispatcher before the subclass hook sees the
                // key.
                if ("EXTENDED_LOG".equals(key)) {
                    LogDispatcher.getInstance().flush();
                }

                onPreferencesChanged(key);
            }
        };

        m_prefs.registerOnSharedPreferenceChangeListener(m_prefChangeListener);

        // Runs on every resume, so the read-only summaries show the latest stored text.
        processReadOnlyTextPrefs(getPreferenceScreen());

        Uploader.bindPreference(findPreference("UPLOAD_LOG"), getActivity(), false);

        // ConfigMenuHost fragments show the page-configuration icon only when configItemsList is
        // non-empty.
        if (this instanceof ConfigMenuHost) {
            VerticalEllipsisForConfig.showHidePageConfigurationIcon(getActivity().getWindow().getDecorView(), !CommonUtils2.isEmptyCollection(((ConfigMenuHost) this).configItemsList()));
        }

        showHideFeedbackIcon();

        FragmentActivity activity = getActivity();
        if (activity instanceof RootContainerActivity) {
            ((RootContainerActivity) activity).onFragmentResumed(this);
        }
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Non-group rows get dividers both above and below; group rows such as categories keep the
        // adapter defaults.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference pref = getItem(position);
                if (!(pref instanceof PreferenceGroup)) {
                    holder.setDividerAllowedAbove(true);
                    holder.setDividerAllowedBelow(true);
                    // In AQA mode, or under LoginOptionsActivity, each titled row gets the
                    // TextTranslations entry for its title attached as a description.
                    if ((PersistentSettings.instance.isAqaMode() || getActivity() instanceof LoginOptionsActivity) && CommonUtils2.isNotEmpty(pref.getTitle())) {
                        String str = String.valueOf(pref.getTitle());
                        BaseUIUtil.setDescriptionPair(holder.itemView, null, TextTranslations.translations.get(str));
                    }
                }
            }
        };
    }


    /**
     * Looks the key up through the preference manager; an unknown key leaves everything unchanged.
     */
    public void preferenceTitle(String key, String text) {
        Preference pref = getPreferenceManager().findPreference(key);
        if (pref != null) {
            pref.setTitle(text);
        }
    }

    /**
     * A null or empty key returns false without searching; otherwise the search covers the whole
     * screen recursively.
     */
    public boolean removePreference(String key) {
        return CommonUtils2.isNotEmpty(key) && removePreference(key, getPreferenceScreen());
    }

    /***
     * @param prefName name of preference to be removed
     * @param consider preference or preference group where preference will be searched
     * @return true if the preference was found and removed
     */
    private static boolean removePreference(String prefName, PreferenceGroup consider) {
        // Depth-first search that stops at the first match, so a duplicate key deeper in the tree
        // is left in place. Keys go through nullToEmpty, so a preference with no key never matches
        // a non-empty name.
        for (int i = 0; i < consider.getPreferenceCount(); i++) {
            Preference pref = consider.getPreference(i);
            if (CommonUtils2.nullToEmpty(pref.getKey()).equals(prefName)) {
                return consider.removePreference(pref);
            }
            if (pref instanceof PreferenceGroup && removePreference(prefName, (PreferenceGroup) pref)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key must name an existing preference, since the result of findPreference is used
     * directly.
     */
    public void setPreferenceVisible(CharSequence prefName, boolean visible) {
        findPreference(prefName).setVisible(visible);
    }

    public void showHideFeedbackIcon() {
        // When AllowedFeatures.isImpact() is true the method does nothing, leaving the icon's
        // visibility as it was.
        if (!AllowedFeatures.isImpact()) {
            FragmentActivity fa = getActivity();
            // The icon is shown only when the fragment allows feedback and the host activity is a
            // AsyncActivityHost that wants the button.
            boolean show = allowFeedback() && fa instanceof AsyncActivityHost && ((AsyncActivityHost) fa).showFeedbackButton();
            // The icon is looked up in the window's decor view, not in this fragment's own views.
            View feedbackIcon = getActivity().getWindow().getDecorView().findViewById(R.id.impact_feedback_icon);
            BaseUIUtil.setVisible(feedbackIcon, show);
            // Listeners are wired only when the icon is shown.
            if (show) {
                ((AsyncActivityHost) fa).setupFeedbackListeners();
            }
        }
    }
}
