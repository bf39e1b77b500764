/*
 * Fills the shared checkbox list with watchlists, labelling each by symbol with optional counts
 * and marking disabled ones with a colored location note. Its change hook enforces the view's
 * limit on how many watchlists can be chosen; otherwise it lets the view refresh its merge start
 * button.
 */
package app.watchlist.sync;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import utils.CommonUtils2;

public class WatchlistSelectionAdapter extends CheckBoxSelectionList<QuotePagePersistentItem, WatchlistSelectionItem> {

    public final WatchlistImportView view;

    public WatchlistSelectionAdapter(WatchlistImportView view, List<WatchlistSelectionItem> items) {
        super(items);
        this.view = view;
    }

    @Override
    public int getItemLayoutId() {
        return LayoutIds2.watchlist_selection_item;
    }

    @Override
    public void bindItemView(View itemView, WatchlistSelectionItem item) {
        // This runs after populate has set the label and attached the change listener, so
        // cb.getText() is the label and setChecked can fire onItemCheckedChanged.
        CheckBox cb = (CheckBox) itemView.findViewById(ViewIds.checkbox);
        if (item.isDisabled()) {
            String location = AndroidResources.getString(StringIds.location_label);
            SpannableString sp = new SpannableString(cb.getText() + "  " + location);
            // Skips the two separator spaces; for a label "Tech" of 4 characters, the colored span
            // starts at index 6.
            int start = cb.getText().length() + 2;
            sp.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColorForView(cb, AttrIds.location_text_color)),
                    start, start + location.length(), 0);
            cb.setText(sp);
        }
        cb.setClickable(!item.isDisabled());
        // Disabled items are forced checked and enabled ones reflect the item's checked state.
        cb.setChecked(item.isDisabled() || item.isChecked());
    }

    @Override
    public String getItemLabel(WatchlistSelectionItem item) {
        String key = null;
        if (item.getFilledCount() != null) {
            key = AndroidResources.getFormattedString(StringIds.counts_format, String.valueOf(item.getFilledCount()),
                    String.valueOf(item.getTotalCount()));
            String prefix = null;
            if (!CommonUtils2.isEmptyText(prefix)) {
                key = prefix + " " + key;
            }
        }
        String title = item.getData().getSymbol();
        if (CommonUtils2.isNotEmpty(key)) {
            title = AndroidResources.getFormattedString(StringIds.title_with_counts, title, key);
        }
        return title;
    }

    /**
     * Disabled items are forced checked, so they are ignored here; true means at least one
     * selectable watchlist is picked.
     */
    public boolean hasCheckedEnabledItem() {
        for (WatchlistSelectionItem item : getItems()) {
            if (!item.isDisabled() && item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemCheckedChanged(CompoundButton buttonView, WatchlistSelectionItem item) {
        // Prevent checking more items than allowed
        if (buttonView.isChecked() && view.numWatchlistsExceeded()) {
            // Unchecking the button fires this listener again with false, which takes the else
            // branch and lets the view refresh its button.
            item.setChecked(false);
            buttonView.setChecked(false);
        } else {
            view.checkMergeStartButtonEnabled();
        }
    }
}
