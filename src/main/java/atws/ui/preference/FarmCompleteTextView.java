/*
 * Autocomplete field for picking a host: it lists production hosts, adds nightly hosts and all
 * hosts when config or a dev build allows, shows each host's value in the drop-down and puts the
 * chosen host's key in the field. The adapter holds the full list and a filtered list. Its filter
 * matches typed text against key and value, ignoring case, and publishes the matches into the
 * filtered list, which getCount and getItem read. Since enoughToFilter is always true, filtering
 * also runs on empty text, and a tap opens the drop-down when it is closed.
 */
package atws.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import atws.shared.persistent.TwsPersistentSettings;

import app.text.CommonUtils2;

import com.connection.connect.BaseConnectLogic;

import java.util.ArrayList;
import java.util.List;

import utils.AppConfig;

public class FarmCompleteTextView extends AppCompatAutoCompleteTextView {

  public FarmCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public FarmCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FarmCompleteTextView(Context context) {
    super(context);
    init();
  }

  public void init() {
    // Copying into a new list keeps the additions below out of the shared production list.
    List<BaseConnectLogic.HostOption> items = new ArrayList<>(BaseConnectLogic.PRODUCTION_HOSTS);
    // A dev build or the all-hosts setting adds both nightly and all hosts. The nightly setting
    // alone adds only nightly hosts. Otherwise only production hosts are offered.
    if (AppConfig.getInstance().isAllHostsEnabled() || TwsPersistentSettings.instance.isDevBuild()) {
      items.addAll(BaseConnectLogic.NIGHTLY_HOSTS);
      items.addAll(BaseConnectLogic.ALL_HOSTS);
    } else if (AppConfig.getInstance().isNightlyHostsEnabled()) {
      items.addAll(BaseConnectLogic.NIGHTLY_HOSTS);
    }
    setAdapter(new SuggestionAdapter(getContext(), android.R.layout.simple_list_item_1, items));
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter serves the filtered list, so pos indexes the rows currently shown. The field
        // gets the key, while the row displayed the value.
        BaseConnectLogic.HostOption selected = (BaseConnectLogic.HostOption) parent.getAdapter().getItem(pos);
        FarmCompleteTextView.this.setText(selected.getKey());
      }
    });
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The guard keeps a tap on an already open drop-down from showing it again.
        if (!isPopupShowing()) {
          showDropDown();
        }
      }
    });
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // On back with the drop-down open, this first tries to hide the keyboard and consumes the key
    // if that worked; otherwise the superclass handles back as usual.
    if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null && imm.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
        return true;
      }
    }

    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  public boolean enoughToFilter() {
    return true;
  }

  /**
   * Adapter that serves rows from filteredItems rather than the list given to ArrayAdapter;
   * filteredItems stays null until the first filter result is published, and getItem fails before
   * that.
   */
  public static class SuggestionAdapter extends ArrayAdapter<BaseConnectLogic.HostOption> {
    public final LayoutInflater inflater;
    public final int layoutResource;
    public final List<BaseConnectLogic.HostOption> allItems;
    public List<BaseConnectLogic.HostOption> filteredItems;
    public SuggestionFilter suggestionFilter;

    public SuggestionAdapter(Context context, int layoutResource, List<BaseConnectLogic.HostOption> items) {
      // The items reach the superclass too, but the overrides of getCount and getItem read
      // filteredItems instead.
      super(context, layoutResource, 0, items);
      this.layoutResource = layoutResource;
      this.inflater = LayoutInflater.from(context);
      allItems = items;
    }

    @Override
    public SuggestionFilter getFilter() {
      // Created once on first request and reused, so every filter pass writes into the same
      // adapter state.
      if (suggestionFilter == null) {
        suggestionFilter = new SuggestionFilter();
      }
      return suggestionFilter;
    }

    @Override
    public BaseConnectLogic.HostOption getItem(int position) {
      return filteredItems.get(position);
    }


    @Override
    public int getCount() {
      // Zero until the first publish, so the drop-down has no rows before filtering has run once.
      return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;

      if (convertView == null) {
        view = inflater.inflate(layoutResource, parent, false);
      } else {
        view = convertView;
      }

      TextView textView;

      // The layout must inflate to a bare TextView; any other root view turns into an
      // IllegalStateException here.
      try {
        textView = (TextView) view;
      } catch (ClassCastException e) {
        throw new IllegalStateException("FarmAdapter requires the resource ID to be a TextView", e);
      }

      // Going through getItem ties the row text to the filtered list rather than the list given to
      // the superclass.
      BaseConnectLogic.HostOption item = getItem(position);
      if (item != null) {
        textView.setText(item.getValue());
      }


      return view;
    }

    public class SuggestionFilter extends Filter {

      @Override
      public FilterResults performFiltering(CharSequence inputText) {
        FilterResults filterResults = new FilterResults();
        // Example: " Prod " becomes "prod" and matches any host whose key or value contains "prod"
        // in any letter case.
        String input = inputText.toString().toLowerCase().trim();
        List<BaseConnectLogic.HostOption> filteredList = new ArrayList<>();
        // Empty or blank input keeps all hosts, so clearing the field restores the full list.
        if (CommonUtils2.isEmptyText(input)) {
          filteredList.addAll(allItems);
        } else {
          for (BaseConnectLogic.HostOption host : allItems) {
            if (host.getKey().toLowerCase().contains(input)
                || host.getValue().toLowerCase().contains(input)) {
              filteredList.add(host);
            }
          }
        }
        filterResults.count = filteredList.size();
        filterResults.values = filteredList;
        return filterResults;
      }

      @SuppressWarnings("unchecked")
      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
        // The filtered list is replaced only when the result carries a list. A non-empty result
        // refreshes the rows, and an empty one invalidates the data set.
        if (results.values != null && results.values instanceof List) {
          filteredItems = (List) results.values;
          if (results.count > 0) {
            notifyDataSetChanged();
          } else {
            notifyDataSetInvalidated();
          }
        }
      }
    }
  }
}
