package atws.activity.contractdetails4;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;

/**
 * The tabs of the contract details page: the tabs that can be shown for the contract, in the
 * order the user keeps.
 */
public class ContractDetails4PagerAdapter extends FragmentStateAdapter {

    private final Fragment m_host;
    private final ContractDetailsModel m_model;
    private final List<ContractDetails4TabDescriptor> m_tabs;

    public ContractDetails4PagerAdapter(Fragment host, ContractDetailsModel model) {
        super(host);
        m_host = host;
        m_model = model;
        m_tabs = ContractDetails4TabDescriptor.getTabs(model);
    }

    public ContractDetails4TabDescriptor getDescriptor(int position) {
        return m_tabs.get(position);
    }

    public String getPageTitle(int position) {
        return m_tabs.get(position).title(m_model);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return m_tabs.get(position).createFragment(m_host.getArguments(), m_model);
    }

    @Override
    public int getItemCount() {
        return m_tabs.size();
    }
}
