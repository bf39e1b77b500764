/*
 * Parses a performance reply into a strategy id, a scanner type and a list of points. The ROWS
 * field holds entries separated by "|", and each entry is split at its first "#" into two strings.
 * The first string becomes the point's y and the second its x. The manager builds one of these per
 * "PP" reply and hands it to the listener.
 */
package pdf.strategy;

import java.util.ArrayList;
import java.util.List;

import app.message.FixFieldMap;
import app.text.tags.FixTags;
import app.text.DelimitedTokenizer;
import utils.StringPair;

public class PdfPerformanceDetailsReply extends PdfReply {

    public static class PerformancePoint extends StringPair {

        public PerformancePoint(String a, String b) {
            super(a, b);
        }

        /**
         * The x value is the text after "#", which is the second string of the pair.
         */
        public String getX() {
            return getValTwo();
        }

        public String getY() {
            return getValOne();
        }

        @Override
        public String toString() {
            return "PerformancePoint [y=" + getValOne() + ", x=" + getValTwo() + "]";
        }
    }

    public final PdfScannerType m_scannerType;
    public final String m_strategiesId;
    public final List<PerformancePoint> m_points = new ArrayList<PerformancePoint>();

    public PdfPerformanceDetailsReply(FixFieldMap map) {
        super(map);
        this.m_strategiesId = FixTags.STRATEGY_ROW.readFrom2(map);
        // Null when the code is not one of the registered scanner types.
        this.m_scannerType = PdfScannerType.byCode(FixTags.SCANNER_TYPE.readFrom2(map));
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(FixTags.ROWS.readFrom2(map), "|");
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            // Each entry is expected to contain "#": for "10#0.5" the y is "10" and the x is
            // "0.5", and for "5#a#b" the x is "a#b". An entry without "#" makes indexOf return -1,
            // so substring throws.
            String a = line.substring(0, line.indexOf("#"));
            String b = line.substring(line.indexOf("#") + 1, line.length());
            m_points.add(new PerformancePoint(a, b));
        }
    }

    public List<PerformancePoint> getPoints() {
        return m_points;
    }

    public PdfScannerType getScannerType() {
        return m_scannerType;
    }

    public String getStrategiesId() {
        return m_strategiesId;
    }

    @Override
    public String toString() {
        return "PdfPerformanceDetailsReply [m_scannerType=" + m_scannerType + ", m_strategiesId=" + m_strategiesId + ", m_points=" + m_points + "]";
    }
}
