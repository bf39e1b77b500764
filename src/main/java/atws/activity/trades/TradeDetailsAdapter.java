/*
 * Provides one table column that is not dynamic and whose holders render two kinds of detail rows.
 * A ValueDetailItem shows a name and a value, with optional bidi handling, a privacy display mode,
 * a highlight colour and a click that opens a dialog. A TooltipDetailItem hides the name and value
 * and instead hands its label and listener to a BelreLiaUi helper. Each holder looks up its views
 * and both colours once, when it is built, and reuses them on every bind. Each bind resets the
 * click action and visibility, so a recycled row keeps nothing from the row it showed before.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.belrelia.BelreLiaUi;

import app.model.BaseRow;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import crypto.BelreLiaOrigin;

public class TradeDetailsAdapter extends TableColumn {

    public TradeDetailsAdapter( String[] fields ) {
        super( 100, Gravity.START, R.id.column_0, fields );
        setDynamic( false );
    }

    @Override
    public ColumnHolder createHolder( View view ) {
        return new DetailViewHolder( view );
    }

    /**
     * A plain detail row is never highlighted; ValueDetailItem overrides this with its own flag.
     */
    public static class DetailItem extends BaseRow {
        public boolean isHighlighted() {
            return false;
        }
    }

    public static class TooltipDetailItem extends DetailItem {
        public final String label;
        /**
         * This field is set after construction and stays null until setTooltipInfo is called.
         */
        public BelreLiaUi.ClarificationDismissListener tooltipInfo;

        public TooltipDetailItem( String label ) {
            this.label = label;
        }

        public BelreLiaUi.ClarificationDismissListener getTooltipInfo() {
            return tooltipInfo;
        }

        public void setTooltipInfo( BelreLiaUi.ClarificationDismissListener tooltipInfo ) {
            this.tooltipInfo = tooltipInfo;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class DetailViewHolder extends ColumnHolder {
        public final View itemView;
        public final TextView name;
        public final FormattedTextView value;
        /**
         * Both colours are read once per holder, and bindRow switches between them without
         * resolving them again.
         */
        public final int highlightColor;
        public final int normalColor;
        public final BelreLiaUi privacyHelper;
        public final ImageView tooltipIcon;

        public DetailViewHolder( View view ) {
            super( view );
            itemView = view;
            name = (TextView) view.findViewById( R.id.name );
            value = (FormattedTextView) view.findViewById( R.id.value );
            highlightColor = BaseUIUtil.getColorForView( view );
            normalColor = BaseUIUtil.getThemeColorForView( view, R.attr.primary_text );
            privacyHelper = new BelreLiaUi( view, -1 );
            tooltipIcon = (ImageView) view.findViewById( R.id.tooltip_icon );
        }

        /**
         * This only acts when the anchor's context is an Activity; from any other context the
         * click does nothing.
         */
        public static void showDialogFor( Integer dialogId, View anchor ) {
            Context context = anchor.getContext();
            if ( context instanceof Activity ) {
                ((Activity) context).showDialog( dialogId );
            }
        }

        @Override
        public void bindRow( BaseRow item ) {
            if ( item instanceof ValueDetailItem ) {
                // Both views are made visible again because a recycled holder may have hidden them
                // in the tooltip branch.
                name.setVisibility( View.VISIBLE );
                value.setVisibility( View.VISIBLE );
                ValueDetailItem detailsItem = (ValueDetailItem) item;
                name.setText( detailsItem.getTitle4() );
                value.setText( detailsItem.isFormatted() ? BaseUIUtil.applyBidi( detailsItem.getValue() ) : detailsItem.getValue() );
                bindClickAction( detailsItem.getDialogId() );
                PrivacyDisplayMode displayMode = detailsItem.getPrivacyMode();
                value.initPrivacyDisplayMode( displayMode );
                // The colour is set in both cases, so a reused view never keeps the highlight of
                // an earlier row.
                if ( detailsItem.isHighlighted() ) {
                    value.setTextColor( highlightColor );
                } else {
                    value.setTextColor( normalColor );
                }
                // For value rows the helper's container is hidden, and the tooltip branch below
                // fills it.
                privacyHelper.reapplyPending();
                privacyHelper.hideContainer();
            } else if ( item instanceof TooltipDetailItem ) {
                // Any row type other than these two is ignored, and its views keep whatever the
                // last bind left.
                name.setVisibility( View.GONE );
                value.setVisibility( View.GONE );
                // Passing null removes any click listener a reused view still holds and hides the
                // tooltip icon.
                bindClickAction( null );
                TooltipDetailItem tooltipItem = (TooltipDetailItem) item;
                privacyHelper.setListener( tooltipItem.getTooltipInfo() );
                privacyHelper.addClarification( tooltipItem.getLabel(), BelreLiaOrigin.POSITION );
            }
        }

        // Rows with a dialog id open that dialog on click and show the tooltip icon
        public final void bindClickAction( Integer dialogId ) {
            // Example: a dialog id of 5 installs a listener that shows dialog 5 and makes the icon
            // visible, while null removes the listener and hides the icon.
            boolean hasAction = dialogId != null;
            if ( hasAction ) {
                itemView.setOnClickListener( view -> showDialogFor( dialogId, view ) );
            } else {
                itemView.setOnClickListener( null );
            }
            BaseUIUtil.setVisible( tooltipIcon, hasAction );
        }
    }
}
