/*
 * List adapter that shows the records of a PortfolioDataSubscription. It reads model.getRecords()
 * afresh for each count, lookup and bind, so the list returned at that moment decides the rows.
 * RecordViewHolder binds the common fields of a record: the change arrow, the change text and
 * color, and an extra position label. It then hands over to bindExtraFields for what each subclass
 * adds. updateFromRecord turns a changed record into a refresh of a single item.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import atws.activity.tradelaunchpad.TradeLaunchpadFormatter;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public abstract class PortfolioRecordAdapter<T extends PortfolioRecordAdapter.RecordViewHolder> extends  SelectableAdapter<T, Record> {

    public final PortfolioDataSubscription model;
    public final LayoutInflater inflater;

    public PortfolioRecordAdapter(PortfolioDataSubscription model, Context context) {
        super(0, 0);
        this.model = model;
        // The inflater is looked up once from the given context and kept in a public field.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return model.getRecords().size();
    }

    @Override
    public Record getItem(int pos) {
        // There is no bounds check, so pos must be below getItemCount() at the time of the call.
        return model.getRecords().get(pos);
    }

    @Override
    public int indexOfItem(Record item) {
        return model.getRecords().indexOf(item);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindRecord(model.getRecords().get(position));
    }

    public void updateFromRecord(Record rec) {
        // indexOf matches by equals on Record. A record no longer in the list gives -1 and no
        // refresh, and with duplicates only the first match is refreshed.
        int pos = indexOfItem(rec);
        if (pos != -1) {
            notifyItemChanged(pos);
        }
    }

    public static abstract class RecordViewHolder extends SelectableViewHolder {

        public final View arrowView;
        public final TextView symbolView;
        public final TextView changeView;
        public final TextView extPosHolder;
        public final TriangleDrawable triangleDrawable;

        /**
         * The three colors are resolved once per holder from the row's theme and resources, not on
         * every bind.
         */
        public final int transparentColor;
        public final int positiveColor;
        public final int negativeColor;

        public RecordViewHolder(View rowView, final SelectableAdapter listener) {
            super(rowView, listener);
            arrowView = rowView.findViewById(R.id.arrow);
            triangleDrawable = new TriangleDrawable();
            if (arrowView != null) {
                arrowView.setBackground(triangleDrawable);
                // Hidden until the first bind decides from getChange() whether to show it.
                arrowView.setVisibility(View.INVISIBLE);
            }
            symbolView = (TextView) rowView.findViewById(R.id.symbol);
            changeView = (TextView) rowView.findViewById(R.id.change);

            positiveColor = BaseUIUtil.getThemeColor(rowView.getContext(), R.attr.positive);
            negativeColor = BaseUIUtil.getThemeColor(rowView.getContext(), R.attr.negative);
            transparentColor = AndroidResources.getColor(R.color.transparent_black);

            extPosHolder = (TextView) rowView.findViewById(R.id.ext_pos_holder);
        }

        public String formatChange(Record record) {
            // This is public and not final, so a subclass can replace the change text format; the
            // default uses TradeLaunchpadFormatter.
            return TradeLaunchpadFormatter.INSTANCE.formatChange(record);
        }

        public void bindRecord(Record record) {
            // The arrow appears only when getChange() is non-empty; anything not negative, such as
            // zero, is drawn green pointing up.
            boolean negative = BaseUIUtil.isNegative(record.getChange());
            if (arrowView != null) {
                // Visibility is decided on every bind, so a holder reused for a record with an
                // empty change hides the arrow again.
                BaseUIUtil.setVisible(arrowView, CommonUtils2.isNotEmpty(record.getChange()));
                if (!negative) {
                    triangleDrawable.setFillColor(positiveColor);
                    triangleDrawable.setDirection(TriangleDrawable.Direction.NORTH);
                } else {
                    triangleDrawable.setFillColor(negativeColor);
                    triangleDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
                }
                // The drawable is invalidated so its new color and direction are redrawn.
                triangleDrawable.invalidateSelf();
            }

            // changeView is used without a null check, so the row layout must contain the change
            // view.
            changeView.setText(formatChange(record));
            changeView.setTextColor(BaseUIUtil.getColorFor(record.getLastPrice(), record.getChange(), itemView.getContext()));
            BaseUIUtil.setTextIfChanged(extPosHolder, record.getPaxosLabel());

            // Subclass fields are bound last, after all the common fields.
            bindExtraFields(record);
        }

        public abstract void bindExtraFields(Record item);
    }
}
