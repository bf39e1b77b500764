/*
 * Serves each settings tab as one ViewPager2 page: every position gets its own view type, so each
 * tab's layout is inflated once into its own holder and is never rebound.
 */
package app.dalbedex;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AndroidResources;

public class DalbeDexAdapter extends RecyclerView.Adapter {

    public DalbeDexTab[] tabs;

    public DalbeDexAdapter(DalbeDexTab[] tabs) {
        this.tabs = tabs;
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {
        public PageViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return tabs.length;
    }

    public CharSequence getPageTitle(int position) {
        return AndroidResources.getString(tabs[position].getTabId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageViewHolder(tabs[viewType].inflateInto(parent));
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes viewType equal to the tab index in onCreateViewHolder; for
        // example, position 2 inflates tabs[2]. This is why onBindViewHolder can stay empty.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
