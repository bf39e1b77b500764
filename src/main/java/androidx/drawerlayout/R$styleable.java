/*
 * Groups attribute identifiers into int arrays, one array per styleable set, which the static
 * initializer fills once when the class loads. Index constants such as DrawerLayout_elevation
 * select a position inside one of these arrays. Code reading a styled attribute set therefore
 * depends on each array keeping the same order as its index constants.
 */
package androidx.drawerlayout;

public final class R$styleable
{
    public static final int[] ColorStateListItem;
    public static final int[] DrawerLayout;
    /**
     * Index 0 selects the only entry of DrawerLayout, so it stays correct only while that array
     * keeps one element in this order.
     */
    public static final int DrawerLayout_elevation = 0;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    
    static {
        ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968636, 2130969551 };
        DrawerLayout = new int[] { 2130969151 };
        FontFamily = new int[] { 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289 };
        FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969281, 2130969290, 2130969291, 2130969292, 2130970307 };
        GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        GradientColorItem = new int[] { 16843173, 16844052 };
    }
}
