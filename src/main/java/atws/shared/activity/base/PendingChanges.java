/*
 * Collects pending data-availability changes as three parallel lists of equal length, where index
 * i of ids, conids and descriptions describes one change. addPending appends to all three,
 * describePending formats the distinct ids for display, and applyPending writes every entry to the
 * persistent store and commits once. Parceling writes and reads the lists in the same order, so
 * the entries stay aligned.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import app.ids.StringIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.store.BaseItem;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PendingChanges implements Parcelable {
    /**
     * An id may repeat with different conids. describePending shows each distinct id only once.
     */
    public final ArrayList<String> ids = new ArrayList<>();
    public final ArrayList<String> conids = new ArrayList<>();
    public final ArrayList<String> descriptions = new ArrayList<>();

    public boolean addPending(String id, BaseItem item) {
        // Skipped only when one entry already holds both this id and this conid.
        boolean exists = false;
        for (int i = 0; i < ids.size() && !exists; i++) {
            // A duplicate needs both the id and item.getKey() to match the same index. The key
            // goes into conids and getValue into descriptions.
            exists = Objects.equals(ids.get(i), id) && Objects.equals(conids.get(i), item.getKey());
        }
        if(!exists) {
            ids.add(id);
            conids.add(item.getKey());
            descriptions.add(item.getValue());
        }
        // True when the change was added.
        return !exists;
    }

    public void clearPending() {
        ids.clear();
        conids.clear();
        descriptions.clear();
    }

    public CharSequence describePending() {
        int idsSize = ids.size();
        // The HashSet drops repeats, but its iteration order is unspecified. For example, ids a,
        // b, a gives " a, b" or " b, a". k counts the items written, so a comma follows every item
        // except the last.
        final Set<String> setContent = new HashSet<>(ids);
        final StringBuffer idsBuffer = new StringBuffer(idsSize * 5);
        idsBuffer.append(" ");
        int k = -1;
        for(String s : setContent) {
            idsBuffer.append(s);
            k++;
            if(k < setContent.size() - 1) {
                idsBuffer.append(", ");
            }
        }
        return AndroidResources.getFormattedString(StringIds.pendingChangesFormat, idsBuffer.toString());
    }

    public void applyPending(boolean keepData) {
        for ( int i = 0; i < descriptions.size(); i++ ) {
            // The same keepData flag applies to every entry.
            AppPlatformHolder.getPersistentStore().addDataAvailability(conids.get(i), descriptions.get(i), keepData);
        }
        // Commits only when there were entries, so empty lists leave the store untouched.
        if ( descriptions.size() > 0 ) {
            AppPlatformHolder.getPersistentStore().commit();
        }
    }

    public PendingChanges() {}

    public PendingChanges(Parcel in) {
        this();
        ClassLoader cl = getClass().getClassLoader();

        // The reads must follow writeToParcel's order (ids, conids, descriptions), or the parallel
        // lists would be mismatched.
        in.readList(ids, cl);
        in.readList(conids, cl);
        in.readList(descriptions, cl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(ids);
        dest.writeList(conids);
        dest.writeList(descriptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PendingChanges> CREATOR = new Parcelable.Creator<PendingChanges>() {
        @Override
        public PendingChanges createFromParcel(Parcel in) {
            return new PendingChanges(in);
        }

        @Override
        public PendingChanges[] newArray(int size) {
            return new PendingChanges[size];
        }
    };

    /**
     * The positive button passes true and the negative passes false. Cancelling the dialog calls
     * clearStorage instead of onDataAvailabilitySelected.
     */
    public static AlertDialog createDataDialog(Context context, final DataAvailabilityCallback listener) {
        return BaseUIUtil.createAlertBuilder(context)
                .setMessage(listener.getMdDialogMessage())
                .setPositiveButton(StringIds.dataDialogPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(true);
                    }
                })
                .setNegativeButton(StringIds.dataDialogNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.clearStorage();
                    }
                })
                .create();
    }
}
