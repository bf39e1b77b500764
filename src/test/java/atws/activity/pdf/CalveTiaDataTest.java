package atws.activity.pdf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalveTiaDataTest {
    @Test
    public void blankStrikesContinueTheLastStepAndBoundsCoverThem() {
        CalveTiaData data = new CalveTiaData("10|125|100 12|250|200 |300|100 |50|25", 2, 5, 20);

        CalveTiaData.PdfBar[] bars = data.getBars();
        assertEquals(4, bars.length);
        assertEquals(14, bars[2].getStrike(), 1e-9);
        assertEquals(16, bars[3].getStrike(), 1e-9);
        assertEquals(10, data.getMinValue(), 1e-9);
        assertEquals(16, data.getMaxValue(), 1e-9);

        assertEquals(2, bars[0].getDelta(), 1e-9);
        assertEquals(2, bars[2].getDelta(), 1e-9);
        assertEquals(5, bars[3].getDelta(), 1e-9);

        assertEquals(1.25, bars[0].getMarketPdf(), 1e-9);
        assertEquals(15, data.getMaxPdf(), 1e-9);
    }
}
