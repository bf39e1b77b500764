/*
 * Shows a list of AuthToken entries as selectable rows in a recycler list, each row showing the
 * token's display name. The list is kept by reference, so getItemCount, getItem and indexOfItem
 * all read the caller's list as it stands at call time. The row layout is chosen when the adapter
 * is built and is inflated once for each new view holder.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.ui.SelectableAdapter;

import auth.AuthToken;

import java.util.ArrayList;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

public class AccountListAdapter extends SelectableAdapter<AccountListAdapter.AccountViewHolder, AuthToken> {
    /**
     * Kept by reference, not copied. A null list is replaced with an empty one, so the count and
     * lookup methods never see null.
     */
    public final ArrayList<AuthToken> items;
    public final int layoutId;
    public final LayoutInflater inflater;

    public AccountListAdapter(ArrayList<AuthToken> items, Context context) {
        this(items, context, LayoutIds2.account_list_item);
    }

    /**
     * Despite its name, the third argument is the layout resource that onCreateViewHolder inflates
     * for each row.
     */
    public AccountListAdapter(ArrayList<AuthToken> items, Context context, int selectable) {
        super(0, 0);
        this.items = items == null ? new ArrayList<>(0) : items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = selectable;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AuthToken getItem(int position) {
        return items.get(position);
    }

    @Override
    public int indexOfItem(AuthToken item) {
        // Does a linear scan with equals, so the first equal token wins when the list holds
        // duplicates. It returns -1 when the token is absent.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        // The superclass bind runs before the title is set, so its changes to the holder come
        // first.
        super.onBindViewHolder(holder, position);
        AuthToken item = items.get(position);
        holder.titleView.setText(item.getDisplayName());
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutId, parent, false);
        AccountViewHolder holder = new AccountViewHolder(view, this);
        return holder;
    }

    public static class AccountViewHolder extends SelectableAdapter.SelectableViewHolder {

        public final TextView titleView;
        public final ImageView iconView;

        @SuppressWarnings("WeakerAccess")
        public AccountViewHolder(View view, SelectableAdapter adapter) {
            super(view, adapter);
            titleView = (TextView) view.findViewById(ViewIds.title);
            // Rows have no icon. iconView is left null, so any user of it has to check for null.
            iconView = null;
        }
    }

}
