/*
 * Shows every KeyCallbackError constant as a selectable list row with its name and description.
 * The constructor wraps the constants in LorvaViaErrorInfo objects in values() order, so a row's
 * position always equals its constant's ordinal. getItem, indexOfItem and onBindViewHolder all
 * index that same array, and the view holder caches the two text views that binding fills.
 */
package app.lanrinix;

import AlvoVik.KeyCallbackError;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.branezo.LorvaViaErrorInfo;
import app.validation.ErrorDescriptor;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;

public class LorvaViaErrorAdapter
		extends SelectableAdapter<LorvaViaErrorAdapter.ErrorViewHolder, LorvaViaErrorInfo> {
	public final LayoutInflater inflater;
	public final LorvaViaErrorInfo[] errors;

	public LorvaViaErrorAdapter(@NonNull Context context) {
		super(0, 0);
		// Filled in declaration order so that index i holds the constant with ordinal i;
		// indexOfItem returns the ordinal and relies on this.
		final KeyCallbackError [] values = KeyCallbackError.values();
		errors = new LorvaViaErrorInfo[values.length];
		for (int i = 0; i < values.length; i++) {
			errors[i] = new LorvaViaErrorInfo(values[i]);
		}
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override public int getItemCount() {
		return errors.length;
	}

	@Override public @Nullable LorvaViaErrorInfo getItem(int position) {
		return errors[position];
	}

	@Override public int indexOfItem(@Nullable LorvaViaErrorInfo item) {
		// The ordinal is the position; -1 marks a null item, which no constant can have.
		return item == null ? -1 : item.getError().ordinal();
	}

	@Override public void onBindViewHolder(@NonNull ErrorViewHolder selectableHolder, int position) {
		super.onBindViewHolder(selectableHolder, position);
		// Read through its ErrorDescriptor type: the name comes from the wrapped constant and the
		// text from its description.
		ErrorDescriptor descriptor = errors[position];
		selectableHolder.nameView.setText(descriptor.getError().name());
		selectableHolder.descriptionView.setText(descriptor.getDescription());
	}

	@Override @NonNull public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself; the parent is
		// still passed so the row's layout params are resolved against it.
		View row = inflater.inflate(R.layout.lorvavia_errors_recycler_view_item, parent, false);
		return new ErrorViewHolder(row, this);
	}

	public static class ErrorViewHolder extends SelectableViewHolder {
		public final TextView nameView;
		public final TextView descriptionView;

		public ErrorViewHolder(@NonNull View itemView, @NonNull SelectableAdapter adapter) {
			super(itemView, adapter);
			nameView = (TextView) itemView.findViewById(R.id.nameTextView);
			descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
		}
	}
}
