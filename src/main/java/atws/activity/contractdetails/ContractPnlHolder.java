/*
 * Binds a contract's position and daily P&L into views found in a root view, using the theme
 * colours from ContractTextStyle. The position row, zigzag icon and P&L views are each optional.
 * Bound methods check for null before use. bindRecord stores the record, shows or hides the
 * position and P&L views, then calls bindPnlAmount and bindPnlValue. The stored record is also
 * what a zigzag click opens for option exercise.
 */
package atws.activity.contractdetails;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import app.contract3.SecType;
import app.platform.ClientController;
import app.resources.AndroidResources;
import app.snapshot.TextFieldHolder;
import app.text.CommonUtils2;
import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import control.Control;
import control.Record;

import portfolio.PositionUtils;

public class ContractPnlHolder extends ContractTextStyle {
   public TextFieldHolder pnlRow;
   public final View zigzagIcon;
   public TextView pnlValue;
   public TextView pnlLabel;
   public Record record;


   public ContractPnlHolder( View rootView) {
      super( rootView.getContext() );
      // Integer.MIN_VALUE works as a "no position row" marker. When a subclass returns it, pnlRow
      // stays null and position binding skips it.
      int positionId = getPositionLabelId();
      if (positionId != Integer.MIN_VALUE) {
         pnlRow = new TextFieldHolder( rootView, positionId, PrivacyDisplayMode.HIDE_PASSTHROW_CLICK );
      }

      zigzagIcon = rootView.findViewById( R.id.zigzagIcon );
      if (zigzagIcon != null) {
         zigzagIcon.setOnClickListener( this::onZigzagClick );
      }

      // The P&L views are looked up only when daily P&L is enabled. Otherwise they stay null and
      // bindPnlValue does nothing.
      if( ClientController.getInstance().isDailyPnlEnabled() ) {
         pnlValue = (TextView) rootView.findViewById( R.id.pnl_value );
         pnlLabel = (TextView) rootView.findViewById( R.id.pnl_label );
         if(pnlLabel != null) {
            pnlLabel.setText( R.string.PnL );
         }
      }
   }

   private void onZigzagClick( View v ) {
      OptionExerciseUtil.openOptionExercise( record );
   }

   public int getPositionLabelId() {
      return R.id.position_label;
   }

   public int getLongLabelResId() {
      return R.string.LONG_2;
   }

   public int getShortLabelResId() {
      return R.string.SHORT_2;
   }

   public int getContrastColor() {
      return contrastColor;
   }

   public static String getDisplayName( Record record ) {
      final String secType = record.getSecType();
      final String displayName = SecType.isBond(( SecType.fromCode( secType ) ))? record.getAlternateId() : record.getIdentifier();
      return displayName;
   }

   public void setRecord2( Record record ) {
      this.record = record;
   }

   public void bindPnlValue(final String pnlValueValue, boolean highlighted, int positionFlagsValue, final boolean textBold) {
      if( pnlValue != null ) {
         // Flag 1 takes the neutral background unless the row is highlighted. Flag 6 is passed to
         // pickTextColor as its highlighted argument. Any other value uses the default label
         // colour.
         final boolean isSimulated = positionFlagsValue == 1;
         final boolean isCrossMarginPosition = positionFlagsValue == 6;
         int background = highlighted ? highlightBackground :
            (isSimulated ? neutralBackground : defaultLabel);

         pnlValue.setText( CommonUtils2.nullToEmpty( pnlValueValue ) );
         int textColor = highlighted ? highlightColor : pickTextColor( isCrossMarginPosition, pnlValueValue );
         pnlValue.setTextColor( textColor );
         pnlValue.setBackgroundColor( background );
         pnlValue.setTypeface( null, textBold ? Typeface.ITALIC : Typeface.NORMAL );
      }
   }

   public void bindPnlAmount( String pnlValueValue, boolean textBold) {
      // A null amount is treated as "0", which gets no long or short label.
      if( pnlValueValue == null )
         pnlValueValue = "0";

      // The checks are plain string tests. "-5" gets the short label, giving "<short> -5". "0.0"
      // is not equal to "0", so it gets the long label.
      boolean isZero = pnlValueValue.equals("0");
      boolean isNegative = pnlValueValue.startsWith("-") ;

      String spaces = "";
      if (!isZero)
         spaces += AndroidResources.getString( isNegative ? getShortLabelResId() : getLongLabelResId() ) + " ";

      CharSequence resultString = BaseUIUtil.createSuperscriptText( spaces + BaseUIUtil.applyBidi( pnlValueValue ), textBold );

      int color = getContrastColor();

      if( pnlRow != null )
         pnlRow.setTextAndColor( resultString, color );

      if( zigzagIcon != null ) {
         // The zigzag icon's visibility depends on OptionExerciseUtil and the record's tooltip
         // text. With no record stored yet, the text is null.
         String text = record != null ? record.getTooltipText() : null;
         OptionExerciseUtil.showIfEnabled( zigzagIcon, text );
      }
   }

   public void bindRecord(final Record record, final int positionFlagsValue) {
      setRecord2( record );
      // For bonds the alternate id is used, for other types the identifier. That value serves as
      // the position amount both for the visibility test and for the displayed text.
      String displayName = getDisplayName( record );
      boolean showPosition = PositionUtils.isNonZero( displayName );

      if (pnlRow != null) pnlRow.setVisibility( showPosition ? View.VISIBLE : View.GONE );
      BaseUIUtil.setVisibleAll( showPosition, pnlValue, pnlLabel );

      bindPnlAmount( displayName, record.isTextBold() );
      // With daily P&L disabled an empty string is passed, although the method then returns early
      // because pnlValue is null. Highlighting also requires that the allowed features don't
      // disable it.
      bindPnlValue(
         ClientController.getInstance().isDailyPnlEnabled() ? record.getDailyPnl() : "",
         record.isHighlighted() &&
            !Control.getInstance().getAllowedFeatures().isHighlightDisabled(),
         positionFlagsValue, record.isItalic() );


   }
}
