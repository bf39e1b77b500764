package app.chart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BarStateTest {
    @Test
    public void aSetOffsetIsPendingOnceAShiftIsTakenOnceAndTheFirstNonZeroBaseStays() {
        BarState bar = new BarState();
        bar.setPreviousValue(3f);
        bar.setOffset(10f);
        assertNull(bar.getPreviousValue());          // a jump: nothing to animate from
        assertEquals(10f, bar.takePendingValue(), 0f);
        assertNull(bar.takePendingValue());

        bar.shiftOffset(2f);
        bar.shiftOffset(3f);
        assertEquals(5f, bar.getOffset(), 0f);       // moves by the negative of each shift
        assertEquals(5f, bar.takeDelta(), 0f);       // the shifts add up
        assertEquals(0f, bar.takeDelta(), 0f);
        assertNull(bar.takePendingValue());          // shifting leaves nothing pending

        bar.setBaseValue(0f);
        bar.setBaseValue(7f);
        bar.setBaseValue(9f);
        assertEquals(7f, bar.getBaseValue(), 0f);
    }
}
