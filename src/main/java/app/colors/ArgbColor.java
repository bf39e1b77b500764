/*
 * Packs and unpacks colors as ints laid out as 0xAARRGGBB. argbEnabled is read once from
 * AppSession.ready when the class loads, and it decides whether the helpers and most constants set
 * the alpha byte to 0xff; the constants are computed at that same time. Instances hold separate
 * channel fields that the int constructor fills and that lighten mutates and repacks.
 */
package app.colors;

import utils.AppSession;

public class ArgbColor {

    public static ArgbColor sharedInstance;
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    public int alpha = 255;
    public static final boolean argbEnabled = AppSession.ready;

    public static final int TRANSPARENT = argb(0, 0, 0, 0);
    public static final int WHITE = rgb(255, 255, 255);
    public static final int RED = rgb(0xff, 0, 0);
    public static final int GREEN = rgb(0, 0xff, 0);
    public static final int BLUE = rgb(0, 0, 0xff);
    public static final int BLACK = argbEnabled ? withAlpha(255, 0) : 0;
    public static final int CRIMSON = rgb(153, 0, 26);
    public static final int GRAY = argbEnabled ? withAlpha(255, 0x808080) : 0x808080;
    public static final int LIGHT_GRAY = rgb(232, 232, 232); // 0xe8;
    public static final int SILVER = argbEnabled ? withAlpha(255, 0xb3b3b3) : 0xb3b3b3;
    public static final int YELLOW = argbEnabled ? withAlpha(255, 0xffff00) : 0xffff00;
    public static final int DARK_BLUE = argbEnabled ? withAlpha(0xff, 0x8b) : 0x8b;
    public static final int DARK_GRAY = argbEnabled ? withAlpha(0xff, 0x404040) : 0x404040;
    public static final int ORANGE = rgb(255, 113, 0);
    public static final int TEAL = argbEnabled ? withAlpha(255, 102 * 256 * 256 + 166 * 256 + 238) : 0xff66a6ee;
    public static final int PALE_BLUE = argbEnabled ? withAlpha(255, 225 * 256 * 256 + 237 * 256 + 253) : 0xffe1edfd;
    public static final int OPAQUE_BLACK = argbEnabled ? withAlpha(0xff, 0) : 0xff000000;
    public static final int SLATE = argbEnabled ? withAlpha(0xff, 49 * 256 * 256 + 49 * 256 + 49) : 0xff313131;

    public ArgbColor() {
    }

    /**
     * Unpacks the channels; the alpha byte is read only when argbEnabled, and otherwise alpha
     * keeps its default of 255.
     */
    public ArgbColor(final int hexColorString) {
        if (argbEnabled) {
            alpha = (hexColorString >> 24) & 0xFF;
        }
        red = (hexColorString >> 16) & 0xFF;
        green = (hexColorString >> 8) & 0xFF;
        blue = (hexColorString) & 0xFF;
    }

    public int lighten(final double fraction) {
        // Adds the same amount to each channel, scaled from the brightest one, and clips at 255.
        // Example: (100, 50, 0) with fraction 0.2 gives inc 20 and (120, 70, 20). Black uses 255
        // as its base, so 0.2 gives (51, 51, 51). The fields change in place, so repeated calls
        // compound.
        final double current = Math.max(blue, Math.max(red, green));
        final double baseReference = (current == 0) ? 255 : current;
        final int inc = (int) (baseReference * fraction);
        red = Math.min(red + inc, 255);
        green = Math.min(green + inc, 255);
        blue = Math.min(blue + inc, 255);

        return argbEnabled ? argb(alpha, red, green, blue) : rgb(red, green, blue);
    }

    public static int parseHex(String colorString) {
        // An optional leading '#' is removed, and with argbEnabled the alpha byte is forced to
        // 0xff, so "#336699" yields 0xff336699. A value above 0x7fffffff makes Integer.parseInt
        // throw NumberFormatException.
        if (colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        }
        final int rgb = Integer.parseInt(colorString, 16);
        return argbEnabled ? withAlpha(0xff, rgb) : rgb;
    }

    public static int lightenArgb(final int argb, final double fraction) {
        return new ArgbColor(argb).lighten(fraction);
    }

    public static int withAlpha(final int alpha, final int color) {
        // Keeps only the low 24 bits of color; withAlpha(0x80, 0x123456) is 0x80123456.
        return (alpha << 24) | (color & 0xffffff);
    }

    public static int argb(final int alpha, final int red, final int green, final int blue) {
        return alpha << 24 | packRgb(red, green, blue, false);
    }

    public static int rgb(final int red, final int green, final int blue) {
        return packRgb(red, green, blue, ArgbColor.argbEnabled);
    }

    public static int packRgb(final int red, final int green, final int blue, final boolean opaque) {
        // Channels are expected in 0 to 255, since larger values spill into the neighbouring
        // channel's bits.
        final int result = red << 16 | green << 8 | blue;
        return opaque ? result | 0xff000000 : result;
    }

    /**
     * Inverts the RGB part and returns it as an opaque ARGB color
     */
    public static int invert(final int rgb) {
        // Example: 0x336699 becomes 0xffcc9966.
        return 0xff000000 | (0xffffff - rgb);
    }

    public static void createInstance() {
        // Replaces the shared instance with a new one whose channels start at 0, 0, 0 with alpha
        // 255.
        sharedInstance = new ArgbColor();
    }
}
