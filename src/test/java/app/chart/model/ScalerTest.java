package app.chart.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScalerTest {
    @Test
    public void mapsPricesOntoAFlippedAxisAndBack() {
        // prices 0..100 onto 0..500 pixels, flipped so higher prices are drawn higher up
        Scaler scaler = new Scaler(0, 100, 0, 500, true);

        assertEquals(400, scaler.toScreenInt(20));
        assertEquals(400f, scaler.toScreenFloat(20), 0f);
        assertEquals(20, scaler.toSource(400));
        // to the nearest price: 402 is 19.6, 403 is 19.4
        assertEquals(20, scaler.toSource(402));
        assertEquals(19, scaler.toSource(403));
    }

    @Test
    public void dragOffsetAndZoomAboutTheTargetMaximumRoundTrip() {
        Scaler scaler = new Scaler(0, 100, 0, 500);
        scaler.setDragOffset(10);
        assertEquals(110, scaler.toScreenInt(20));
        assertEquals(20, scaler.toSource(110));

        scaler.setDragOffset(0);
        scaler.zoom = 2;
        // 100 is 400 left of 500, doubled about 500
        assertEquals(-300, scaler.toScreenInt(20));
        assertEquals(20, scaler.toSource(-300));
        assertEquals(10f, scaler.getEffectiveScale(), 0f);
    }

    @Test
    public void theMissingValueMarkerPassesThroughEveryDirection() {
        Scaler scaler = new Scaler(0, 100, 0, 500, true);
        assertEquals(Integer.MAX_VALUE, scaler.toScreenInt(Long.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, scaler.toScreenFloat(Long.MAX_VALUE), 0f);
        assertEquals(Integer.MAX_VALUE, scaler.toScreenFloatValue(Long.MAX_VALUE), 0f);
        assertEquals(Long.MAX_VALUE, scaler.toSource(Float.MAX_VALUE));
    }

    @Test
    public void equalSourceBoundsDoNotDivideByZero() {
        Scaler scaler = new Scaler(50, 50, 0, 500);
        assertEquals(500.0, scaler.scale, 0.0);
        assertEquals(500, scaler.toScreenInt(51));
    }

    @Test
    public void withRangeKeepsTargetFlipOffsetAndZoom() {
        Scaler scaler = new Scaler(0, 100, 0, 500, true);
        BarState bar = new BarState();
        bar.setBounds(10, 1, 0, 0);
        scaler.copyFrom(bar);

        Scaler other = scaler.withRange(new MinMax(0, 50));

        assertEquals(10.0, other.scale, 0.0);
        assertEquals(10f, other.dragOffset, 0f);
        assertEquals(1f, other.getZoom(), 0f);
        // 20 -> 200 + 10 = 210, flipped within 0..500
        assertEquals(290, other.toScreenInt(20));
    }
}
