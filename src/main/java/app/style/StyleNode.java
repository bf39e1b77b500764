/*
 * Turns one style message into display properties: label, prefix, visibility, margins, border, and
 * fill and line paths. Parsing writes into a spare StyleProperties object and then swaps it with
 * the current one, so the getters always see one complete set. Paired values arrive as a
 * slash-separated string of hex numbers and are memoized in a cache map shared with
 * StyleController, keyed by the raw string. setNode parses again, and a null node resets every
 * property to its default.
 */
package app.style;

import android.graphics.Color;

import app.message.FixMessage;
import app.text.tags.FixTags;

import utils.AppSession;
import utils.StringList;
import utils.StringUtils;

import java.util.Map;

/**
 * Defines a styled message which holds the display properties of one entry.
 * A style is prepared in advance and swapped in afterward.
 */
public class StyleNode {
    /**
     * The message currently parsed; StyleController.reset sets it to null.
     */
    private FixMessage node;
    /**
     * Owned by StyleController and shared by all its nodes, so a string parsed once is reused by
     * every entry.
     */
    private final Map<String, SizePair> styleCache;
    /**
     * Read by all getters; pending is the scratch object that the next applyNode overwrites.
     */
    private StyleProperties current;
    private StyleProperties pending;

    StyleNode(FixMessage target, Map<String, SizePair> styleCache) {
        this.node = target;
        this.styleCache = styleCache;
        this.current = new StyleProperties();
        this.pending = new StyleProperties();

        applyNode();
    }

    /**
     * @return True if the path carries the primary marker "/P".
     */
    private static boolean isPrimaryPath(String color) {
        // Example: "shape/P" gives true and "shape" gives false.
        return color.endsWith("/P");
    }

    /**
     * Returns the first and second values of a "first/second" hex string, with a and b standing in
     * for missing parts. Example: "8/10" gives 8 and 16, and "10" alone gives a and 16.
     */
    private int[] resolveValues(FixTags.StringTag tag, int a, int b) {
        int[] result = new int[] { a, b };
        String colorString = tag.getFrom(node);
        if (colorString != null) {
            SizePair entry = styleCache.get(colorString);
            if (entry == null) {
                String [] values = splitPath(colorString);
                if (values[0] != null) {
                    // Only the border tag reads its first part as a color through parseColor; the
                    // other tags read it as plain hex.
                    result[0] = tag == FixTags.BORDER_COLOR_WIDTH
                        ? parseColor(values[0])
                        : Integer.parseInt(values[0], 16);
                }
                if (values[1] != null) {
                    result[1] = Integer.parseInt(values[1], 16);
                }
                // The cached pair includes any default that filled a missing part.
                styleCache.put(colorString, new SizePair(result[0], result[1]));
            }
            else {
                // On a hit, a string without a slash keeps this call's default as the first value,
                // so a cached first value never stands in for a part the string lacks.
                result[0] = colorString.indexOf('/') != -1
                    ? StyleNode.SizePair.firstOf(entry)
                    : a;
                result[1] = StyleNode.SizePair.secondOf(entry);
            }
        }
        return result;
    }

    public static int parseColor(String style) {
        // The leading "#" is optional.
        if (style.startsWith("#")) {
            style = style.substring(1);
        }
        int rgb = Integer.parseInt(style, 16);
        if (AppSession.ready) {
            // When AppSession.ready is set, the alpha byte becomes fully opaque, so "00FF00" gives
            // 0xFF00FF00; otherwise the result is 0x00FF00 with zero alpha.
            rgb |= 0xff << 24;
        }
        return rgb;
    }

    private static String[] splitPath(String path) {
        String[] result = new String[2];
        if (path == null) {
            return result;
        }
        int idx = path.indexOf('/');
        // Without a slash the whole string is the second part: "10" gives null and "10", "8/10"
        // gives "8" and "10", and "8/" gives "8" and null.
        if (idx == -1) {
            result[0] = null;
            result[1] = path;
        }
        else {
            result[0] = path.substring(0, idx);
            idx += 1;
            result[1] = idx < path.length()
                    ? path.substring(idx)
                    : null;
        }
        return result;
    }

    public String getPrefix() {
        return current.getPrefix();
    }

    public String getLabelFont() {
        return current.getLabelFont();
    }

    public String getLabelText() {
        return current.getLabelText();
    }

    public int getLeftMargin() {
        return current.getLeftMargin();
    }

    public int getTopMargin() {
        return current.getTopMargin();
    }

    public int getRightMargin() {
        return current.getRightMargin();
    }

    public int getBottomMargin() {
        return current.getBottomMargin();
    }

    public int getBorderWidth() {
        return current.getBorderWidth();
    }

    public int getBorderColor() {
        return current.getBorderColor();
    }

    public StringList getFillList() {
        return current.getFillList();
    }

    public String getFillPath() {
        return current.getFillPath();
    }

    public StringList getLineList() {
        return current.getLineList();
    }

    public String getLinePath() {
        return current.getLinePath();
    }

    public boolean isVisible() {
        return current.isVisible();
    }

    /**
     * Replaces the message and re-parses the properties.
     */

    public void setNode(FixMessage node) {
        this.node = node;
        applyNode();
    }

    /**
     * Parse the message into the alternate properties
     * object, then swap it with the current one.
     */

    private void applyNode() {
        // A null message restores defaults: margins and width -1, a black border, no lists, paths
        // or label, an empty prefix and not visible.
        if (node == null) {
            StyleProperties.reset(pending);
        }
        else {
            pending.setLabelFont(FixTags.LABEL_FONT.getFrom(node));
            pending.setLabelText(FixTags.LABEL_TEXT.getFrom(node));
            pending.setPrefix(FixTags.PREFIX.getFrom(node));

            Boolean visible = FixTags.STYLE_VISIBLE.getFrom(node);
            // A missing visibility field counts as hidden.
            pending.setVisible(visible != null && visible);

            int[] margins;
            margins = resolveValues(FixTags.RIGHT_BOTTOM_MARGINS, -1, -1);
            pending.setRightMargin(margins[0]);
            pending.setBottomMargin(margins[1]);
            margins = resolveValues(FixTags.LEFT_TOP_MARGINS, -1, -1);
            pending.setLeftMargin(margins[0]);
            pending.setTopMargin(margins[1]);
            // When the border tag is absent, the border is black with width -1.
            margins = resolveValues(FixTags.BORDER_COLOR_WIDTH, Color.BLACK, -1);
            pending.setBorderColor(margins[0]);
            pending.setBorderWidth(margins[1]);

            String lineString = FixTags.LINE_PATHS.getFrom(node);
            if (lineString != null) {
                pending.setLineList(StringUtils.splitLegacy(lineString, ";"));
                pending.setLinePath(null);
                // Example: "a;b/P;c" becomes the list a, c, b with linePath "b": the marked entry
                // is removed, its "/P" suffix stripped and the result appended last.
                for (int i = 0; i < pending.getLineList().size(); ++i) {
                    String path = pending.getLineList().getString(i);
                    if (isPrimaryPath(path)) {
                        pending.setLinePath(path.substring(0, path.length() - 2));
                        pending.getLineList().remove(path);
                        // Move the primary path to the end.
                        pending.getLineList().add(pending.getLinePath());
                    }
                }
            }
            else {
                // Without the tag both list and primary path are cleared, so values from the
                // swapped-out object never carry over.
                pending.setLineList(null);
                pending.setLinePath(null);
            }

            String fillString = FixTags.FILL_PATHS.getFrom(node);
            if (fillString != null) {
                // Handled like line paths: "x/P;y" yields the list y, x and fillPath "x".
                pending.setFillList(StringUtils.splitLegacy(fillString, ";"));
                pending.setFillPath(null);
                for (int i = 0; i < pending.getFillList().size(); ++i) {
                    String path = pending.getFillList().getString(i);
                    if (isPrimaryPath(path)) {
                        pending.setFillPath(path.substring(0, path.length() - 2));
                        pending.getFillList().remove(path);
                        pending.getFillList().add(pending.getFillPath());
                    }
                }
            }
            else {
                pending.setFillList(null);
                pending.setFillPath(null);
            }
        }
        // Swap pending and current.
        StyleProperties temp = current;
        // Every field of pending was written above, so after the swap the getters see only new
        // values and the old object becomes the next scratch.
        current = pending;
        pending = temp;
    }

    /**
     * Two ints cached per parsed string; StyleController stores colors as the second value with -1
     * as the first.
     */
    public static class SizePair {
        private int first;
        private int second;

        SizePair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        private static int firstOf(SizePair pair) {
            return pair.first;
        }

        private static int secondOf(SizePair pair) {
            return pair.second;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Separate properties so that we can
     * swap them 1:1 without higher garbage.
     */

    private static class StyleProperties {
        private String prefix;
        private String fillPath;
        private String linePath;
        private String labelFont;
        private String labelText;
        private StringList fillList;
        private StringList lineList;

        private boolean visible;

        /**
         * These defaults match clear(), so a fresh object and a reset one agree on margins, width
         * and color.
         */
        private int topMargin = -1;
        private int leftMargin = -1;
        private int rightMargin = -1;
        private int bottomMargin = -1;
        private int borderWidth = -1;
        private int borderColor = Color.BLACK;

        private static void reset(StyleProperties props) {
            props.clear();
        }

        int getBorderWidth() {
            return borderWidth;
        }

        public void setBorderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public void setBorderColor(int borderColor) {
            this.borderColor = borderColor;
        }

        int getRightMargin() {
            return rightMargin;
        }

        public void setRightMargin(int rightMargin) {
            this.rightMargin = rightMargin;
        }

        int getBottomMargin() {
            return bottomMargin;
        }

        public void setBottomMargin(int bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        public StringList getFillList() {
            return fillList;
        }

        void setFillList(StringList colorString) {
            this.fillList = colorString;
        }

        public String getFillPath() {
            return fillPath;
        }

        void setFillPath(String fillPath) {
            this.fillPath = fillPath;
        }

        public String getLabelText() {
            return labelText;
        }

        void setLabelText(String labelText) {
            this.labelText = labelText;
        }

        public int getLeftMargin() {
            return leftMargin;
        }

        public void setLeftMargin(int leftMargin) {
            this.leftMargin = leftMargin;
        }

        public int getTopMargin() {
            return topMargin;
        }

        public void setTopMargin(int topMargin) {
            this.topMargin = topMargin;
        }

        public StringList getLineList() {
            return lineList;
        }

        void setLineList(StringList lineList) {
            this.lineList = lineList;
        }

        public String getLinePath() {
            return linePath;
        }

        void setLinePath(String linePath) {
            this.linePath = linePath;
        }

        public String getLabelFont() {
            return labelFont;
        }

        void setLabelFont(String labelFont) {
            this.labelFont = labelFont;
        }

        private void clear() {
            topMargin = -1;
            leftMargin = -1;
            rightMargin = -1;
            bottomMargin = -1;
            borderWidth = -1;
            borderColor = Color.BLACK;
            fillList = null;
            fillPath = null;
            lineList = null;
            linePath = null;
            labelFont = null;
            labelText = null;
            // After a reset the prefix is an empty string.
            prefix = "";
            visible = false;
        }

        void setVisible(boolean visible) {
            this.visible = visible;
        }

        boolean isVisible() {
            return visible;
        }

        public String getPrefix() {
            return prefix;
        }

        void setPrefix(String prefix) {
            this.prefix = prefix;
        }
    }
}
