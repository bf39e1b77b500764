/*
 * Pages through contract sections, each page being an inner RecyclerView that gets its own section
 * adapter. setSections replaces the adapters and their titles from a map whose insertion order
 * fixes both, and keeps the search pattern. Binding a page gives its adapter the neighbouring
 * section titles and, for search results, the pattern.
 */
package atws.activity.selectcontract;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class SectionedContractAdapter extends RecyclerView.Adapter<SectionedContractAdapter.SectionHolder> {

    public final List<QueryContractAdapterBase> sections = new ArrayList<>();
    public String[] sectionTitles;
    public Pattern m_pattern;

    @Override
    public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_search_list, parent, false);
        return new SectionHolder(rowView);
    }

    @Override
    public void onBindViewHolder(SectionHolder holder, int position) {
        holder.bindSection(sections.get(position), position, m_pattern);
    }

    public void setSections(LinkedHashMap<String, QueryContractAdapterBase> m, Pattern pattern) {
        sections.clear();
        sections.addAll(m.values());
        // Titles and sections share indices because both are read in order from the same
        // LinkedHashMap.
        sectionTitles = m.keySet().toArray(new String[0]);
        m_pattern = pattern;
        notifyDataSetChanged();
    }

    public class SectionHolder extends RecyclerView.ViewHolder {
        public final RecyclerView recyclerView;

        public SectionHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be a RecyclerView, or this cast throws.
            recyclerView = (RecyclerView) itemView;
        }
        public void bindSection(QueryContractAdapterBase sectionAdapter, int position, Pattern pattern) {
            // The first section gets no previous title and the last gets no next one. For example,
            // with three titles, position 1 receives titles 0 and 2.
            if (position > 0) {
                sectionAdapter.setPrevText(sectionTitles[position - 1]);
            }
            if (position < (sectionTitles.length - 1)) {
                sectionAdapter.setNextText(sectionTitles[position + 1]);
            }
            recyclerView.setAdapter(sectionAdapter);
            // search results also receive the search pattern
            if (sectionAdapter instanceof ContractSearchAdapter) {
                ((ContractSearchAdapter) sectionAdapter).setFilterPattern(pattern);
            }
        }
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    public CharSequence getPageTitle(int position) {
        // Indexes the titles fixed by the last setSections call.
        return sectionTitles[position];
    }
}
