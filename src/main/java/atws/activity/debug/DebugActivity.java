/*
 * Hosts the debug screens as swipeable tabs. onCreateGuarded builds a fixed list of fragments and
 * hands it to DebugPagerAdapter for a ViewPager2. A TabLayoutMediator then titles each tab with
 * its fragment's toString(). The list order is the tab order, and debugPingFragment searches the
 * same list to find the ping tab. One tab is an alert whose positive button opens
 * LorvaViaErrorsActivity.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.ActivityMarker;
import atws.activity.debug.lorvavia.LorvaViaErrorsActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaSimpleAlertFragment;
import atws.app.R;

import app.resources.AndroidResources;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import debug.ping.DebugPingSubscription;

public class DebugActivity extends BaseActivity<DebugPingSubscription> implements ActivityMarker {

    private ViewPager2 m_viewPager;
    private DebugPagerAdapter m_adapter;
    /**
     * Built once in onCreateGuarded; it is the adapter's backing list, so its order and size
     * define the tabs.
     */
    private List<Fragment> m_fragments;

    /**
     * Returns the first DebugPingFragment in the tab list, or null before onCreateGuarded has run
     * or when the list holds none.
     */
    public DebugPingFragment debugPingFragment() {
        if (m_fragments == null) {
            return null;
        }
        for (Fragment f : m_fragments) {
            if (f instanceof DebugPingFragment) {
                return (DebugPingFragment) f;
            }
        }
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.debug_activity);

        getTwsToolbar().setTitleText("Debug");
        m_fragments = new ArrayList<>();

        m_fragments.add(new DebugPingFragment());

        // Alert tab built with id 0, the errors title and summary, a warning image, an OK button
        // and 0 as the cancel button title.
        LorvaViaAlertFragment fragment = DebugLorvaViaAlertFragment.createFragment(0,
                AndroidResources.getJoinedString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
                AndroidResources.getJoinedString(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
                LorvaViaAlertFragment.warningImage(),
                R.string.OK,
                0);

        // Pressing OK opens the errors screen; the negative callback does nothing.
        fragment.setOnLorvaViaAlertFragmentListener(new LorvaViaAlertFragment.AlertListener() {
            @Override
            public void onPositiveButtonClicked(int buttonId) {
                Intent i = new Intent(DebugActivity.this, LorvaViaErrorsActivity.class);
                startActivity(i);
            }

            @Override
            public void onNegativeButtonClicked(int id) {
            }
        });

        m_fragments.add(fragment);

        m_fragments.add(new TestFragment());
        m_fragments.add(new TestFragment2());

        m_fragments.add(new CQEFragment());
        m_fragments.add(new CqeMocksFragment());

        m_fragments.add(new CountersTestFragment());
        m_fragments.add(new ChainTestFragment());
        m_fragments.add(new PerfDetailsChartTestFragment());

        // The pager must be set up before the mediator below, which reads titles through this
        // adapter.
        m_viewPager = findViewById(R.id.viewPager);
        m_adapter = new DebugPagerAdapter(DebugActivity.this, m_fragments);
        m_viewPager.setAdapter(m_adapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, m_viewPager,
                (tab, position) -> tab.setText(m_adapter.getPageTitle(position)));
        // Must follow setAdapter: TabLayoutMediator.attach requires the ViewPager2 to already have
        // an adapter.
        tabLayoutMediator.attach();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    /**
     * Keeps the caller's list, not a copy, so the pager and debugPingFragment see the same
     * fragments.
     */
    public static class DebugPagerAdapter extends FragmentStateAdapter {
        public final List<Fragment> fragments;

        public DebugPagerAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        /**
         * Returns the instance already in the list instead of creating one.
         */
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            // The fragment's toString() serves as its tab title.
            return fragments.get(position).toString();
        }
    }


    /**
     * Alert fragment whose only addition is a toString that returns the errors title, which
     * becomes its tab title.
     */
    public static class DebugLorvaViaAlertFragment extends LorvaViaSimpleAlertFragment {
        private final String m_title = AndroidResources.getJoinedString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

        /**
         * Arguments are packed by the base class's createFragmentBundle and attached with
         * setArguments, so the fragment can rebuild them after recreation.
         */
        public static DebugLorvaViaAlertFragment createFragment(int id, String title, String summary, int image, int okButtonTitle, int cancelButtonTitle) {
            DebugLorvaViaAlertFragment fragment = new DebugLorvaViaAlertFragment();
            Bundle bundle = createFragmentBundle(id, title, summary, image, okButtonTitle, cancelButtonTitle);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public String toString() {
            return m_title;
        }
    }
}
