/*
 * Resolves a set of theme colours once at construction and uses them to colour quote text.
 * pickTextColor maps a value to a colour. bindNameAndSymbol joins the record's text description
 * and change percent into one view and colours each part by its sign. Subclasses such as
 * ContractPnlHolder read the colour fields directly.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.StringIds;
import app.resources.AndroidResources;
import app.text.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import control.Record;

public class ContractTextStyle {
   public final int highlightColor;
   public final int highlightBackground;
   public final int neutralBackground;
   public final int defaultLabel;
   public final int negativeColor;
   public final int positiveColor;
   public final int neutralColor;
   public final int accentColor;
   public final int accentHighlight;
   public final int contrastColor;



   public ContractTextStyle( Context context ) {
      highlightColor = BaseUIUtil.getThemeColor( context, AttrIds.HIGHLIGHT_COLOR );
      highlightBackground = BaseUIUtil.getThemeColor( context, AttrIds.HIGHLIGHT_BACKGROUND );
      neutralBackground = BaseUIUtil.getThemeColor( context, AttrIds.NEUTRAL_BACKGROUND );
      defaultLabel = AndroidResources.getColor( ColorIds.DEFAULT_LABEL );
      negativeColor = BaseUIUtil.getThemeColor( context, AttrIds.NEGATIVE_COLOR );
      positiveColor = BaseUIUtil.getThemeColor( context, AttrIds.POSITIVE_COLOR );
      neutralColor = BaseUIUtil.getThemeColor( context, AttrIds.NEUTRAL_COLOR );
      accentColor = BaseUIUtil.getThemeColor( context, AttrIds.ACCENT_COLOR );
      accentHighlight = BaseUIUtil.getThemeColor( context, AttrIds.ACCENT_HIGHLIGHT );
      // Resolved through an overridable method, so a subclass can supply another contrast colour.
      // That method runs during this constructor, before the subclass's own fields are set.
      contrastColor = resolveContrastColor(context);
   }

   /**
    * Non-numeric text gets neutralColor. Negative values get positiveColor, or accentHighlight
    * when highlighted. All other values get negativeColor, or accentColor when highlighted.
    */
   public int pickTextColor( boolean highlighted, String value ) {
      if (BaseUIUtil.isNonNumeric( value )) {
         return neutralColor;
      }
      return BaseUIUtil.isNegative( value ) ?
         (highlighted ? accentHighlight : positiveColor) :
         (highlighted ? accentColor : negativeColor);
   }

   public int resolveContrastColor( Context context ) {
      return BaseUIUtil.getThemeColor( context, AttrIds.CONTRAST_COLOR );
   }


   public void bindNameAndSymbol( TextView nameAndSymbolTextView, Record record ) {
      String textDescription = record.getTextDescription();
      String description = "";
      // Text is appended only when isNotEmpty returns true for it.
      if (CommonUtils2.isNotEmpty( textDescription )) {
         description += textDescription;
      }
      String changePercent = record.getChangePercent();
      String symbol = "";
      if (CommonUtils2.isNotEmpty( changePercent )) {
         // Only a leading digit gets a "+". "1.2%" becomes " (+1.2%)", while "-0.5%" stays as it
         // is.
         if (Character.isDigit( changePercent.charAt( 0 ) )) {
            changePercent = "+" + changePercent;
         }

         symbol = " (" + changePercent + ")";
         description += symbol;
      }

      SpannableString ss = new SpannableString( description );
      // When both parts exist, each span is coloured by the sign of its own text. The second span
      // runs from the end of the description to the end, so it also covers the space and brackets.
      if (CommonUtils2.isNotEmpty( textDescription ) && CommonUtils2.isNotEmpty( symbol )) {
         ss.setSpan(
            new ForegroundColorSpan( BaseUIUtil.isNegative( textDescription ) ? positiveColor : negativeColor ), 0,
            textDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

         ss.setSpan( new ForegroundColorSpan( BaseUIUtil.isNegative( changePercent ) ? positiveColor : negativeColor ), textDescription.length(), ss.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      } else {
         // With only one part present, the whole view gets one colour from that part's sign. With
         // neither present, the empty change percent decides the colour.
         nameAndSymbolTextView.setTextColor( BaseUIUtil.isNegative( CommonUtils2.isNotEmpty( textDescription ) ? textDescription : changePercent ) ? positiveColor : negativeColor );
      }
      nameAndSymbolTextView.setText( BaseUIUtil.applyBidi( ss ) );
      nameAndSymbolTextView.setContentDescription( AndroidResources.getString( StringIds.NAME_AND_SYMBOL ) + " " + description );
      // Visibility follows the same isNotEmpty check that is applied to the combined description.
      BaseUIUtil.setVisible( nameAndSymbolTextView, CommonUtils2.isNotEmpty( description ) );
   }
}
