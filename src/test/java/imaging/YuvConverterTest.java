package imaging;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class YuvConverterTest {
    private static final int RED = 0xffff0000, WHITE = 0xffffffff, BLUE = 0xff0000ff, BLACK = 0xff000000;

    @Test
    public void convertsToNv21WithOneVuPairPerTwoByTwoBlockFromItsTopLeftPixel() {
        int[] argb = {
                RED, WHITE, BLUE, BLACK,
                BLACK, BLACK, WHITE, WHITE };
        byte[] yuv = new byte[4 * 2 * 3 / 2];
        YuvConverter.encodeYuv420(yuv, argb, 4, 2);
        assertArrayEquals(new byte[] {
                82, (byte) 235, 41, 16,                 // Y of row 0 (BT.601 studio range)
                16, 16, (byte) 235, (byte) 235,         // Y of row 1
                (byte) 240, 90,                         // V, U of the red block
                110, (byte) 240 },                      // V, U of the blue block
                yuv);
    }
}
