package app.chart.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MinMaxTest {
    @Test
    public void theFirstUpdateSetsBothBoundsAndLaterOnesWiden() {
        MinMax range = new MinMax();
        range.update(10, 20);
        assertEquals(10, range.getMin());
        assertEquals(20, range.getMax());

        range.update(15, 18);
        assertEquals(10, range.getMin());
        assertEquals(20, range.getMax());

        range.update(5, 30);
        assertEquals(5, range.getMin());
        assertEquals(30, range.getMax());
    }

    @Test
    public void theMissingValueMarkerIsIgnoredOnBothSides() {
        MinMax range = new MinMax(10, 20);
        range.update(Long.MAX_VALUE, Long.MAX_VALUE);
        assertEquals(10, range.getMin());
        assertEquals(20, range.getMax());
    }
}
