/*
 * An unchanging detail row that TradeDetailsAdapter renders, holding a title, a value, a privacy
 * mode, a bidi flag, a highlight flag and an optional dialog id. It is built from a RowSpec: the
 * constructor sets the four fixed fields, and chained setters add the highlight and dialog id. All
 * six values are copied when the item is made, so changing the spec afterwards does not affect
 * items already built. Example: new RowSpec(title, value, mode,
 * true).setHighlighted(true).setDialogId(id), then ValueDetailItem.from(spec).
 */
package atws.activity.trades;

import atws.shared.ui.component.PrivacyDisplayMode;

public class ValueDetailItem extends TradeDetailsAdapter.DetailItem {
    public final String title2;
    public final CharSequence value;
    public final PrivacyDisplayMode privacyMode;
    /**
     * When true, the holder passes the value through BaseUIUtil.applyBidi before displaying it.
     */
    public final boolean formatted;
    public final boolean highlighted;
    /**
     * Null makes the row not clickable and hides its tooltip icon; any other value opens that
     * dialog on click.
     */
    public final Integer dialogId;

    public ValueDetailItem( RowSpec spec ) {
        title2 = RowSpec.titleOf( spec );
        value = RowSpec.valueOf( spec );
        privacyMode = RowSpec.privacyModeOf( spec );
        formatted = RowSpec.formattedOf( spec );
        highlighted = RowSpec.highlightedOf( spec );
        dialogId = RowSpec.dialogIdOf( spec );
    }

    public static ValueDetailItem from( RowSpec block ) {
        return new ValueDetailItem( block );
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isFormatted() {
        return formatted;
    }

    public String getTitle4() {
        return title2;
    }

    public PrivacyDisplayMode getPrivacyMode() {
        return privacyMode;
    }

    public Integer getDialogId() {
        return dialogId;
    }

    public CharSequence getValue() {
        return value;
    }

    public static class RowSpec {
        public final String title;
        public final CharSequence value;
        public final PrivacyDisplayMode privacyMode;
        public final boolean formatted;
        /**
         * These two fields stay false and null unless their setters are called before the item is
         * built.
         */
        public boolean highlighted;
        public Integer dialogId;

        public RowSpec( String title4, CharSequence value, PrivacyDisplayMode privacyMode, boolean applyBidi ) {
            title = title4;
            this.value = value;
            this.privacyMode = privacyMode;
            formatted = applyBidi;
        }

        /**
         * Both setters return this so calls can be chained after the constructor.
         */
        public RowSpec setHighlighted( boolean s ) {
            this.highlighted = s;
            return this;
        }

        public RowSpec setDialogId( Integer dialogId ) {
            this.dialogId = dialogId;
            return this;
        }

        public static PrivacyDisplayMode privacyModeOf( RowSpec block ) {
            return block.privacyMode;
        }

        public static Integer dialogIdOf( RowSpec block ) {
            return block.dialogId;
        }

        public static boolean formattedOf( RowSpec block ) {
            return block.formatted;
        }

        public static boolean highlightedOf( RowSpec block ) {
            return block.highlighted;
        }

        public static CharSequence valueOf( RowSpec block ) {
            return block.value;
        }

        public static String titleOf( RowSpec block ) {
            return block.title;
        }
    }
}
