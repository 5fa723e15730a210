/*
 * Checks FixedPoint's 16.16 results, divided by 65536, against the double values they stand for.
 * One test sweeps sin and cos over fifty angles and their negatives; the other checks that
 * products and quotients keep their signs.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// FixedPoint's 16.16 maths, against the floating-point values it stands for.
public class FixedPointTest {

    // one in 16.16
    private static final double ONE = 65536.0;

    @Test
    public void sinAndCosOverTheSnakesAnglesAndNegativeOnes() {
        // the angles SnakeCanvas passes, 2 pi times frame % 50 / 50, and their negatives
        for (int frame = 0; frame < 50; ++frame) {
            // The second factor is 2 times FixedPoint.PI's value, so frames 0-49 step through one
            // full turn.
            int angle = FixedPoint.mul(FixedPoint.div(FixedPoint.toFixed(frame), FixedPoint.toFixed(50)),
                    FixedPoint.mul(FixedPoint.toFixed(2), 205887));
            for (int sign = -1; sign <= 1; sign += 2) {
                double radians = sign * angle / ONE;
                assertEquals("sin " + radians, Math.sin(radians), FixedPoint.sin(sign * angle) / ONE, 0.001);
                assertEquals("cos " + radians, Math.cos(radians), FixedPoint.cos(sign * angle) / ONE, 0.001);
            }
        }
        // A tolerance of 66 units is about 0.001 in 16.16, since 66 / 65536 ≈ 0.00101.
        assertEquals(FixedPoint.toFixed(-1), FixedPoint.cos(205887), 66);
        assertEquals(FixedPoint.toFixed(1), FixedPoint.sin(205887 / 2), 66);
    }

    @Test
    public void mulAndDivKeepSignsAndDoNotOverflow() {
        // -229376 is -3.5 in 16.16 (3.5 × 65536), so times 2 it gives -7, and -7 / 2 gives it
        // back.
        assertEquals(FixedPoint.toFixed(-7), FixedPoint.mul(-229376, FixedPoint.toFixed(2)));
        assertEquals(-229376, FixedPoint.div(FixedPoint.toFixed(-7), FixedPoint.toFixed(2)));
        assertEquals(FixedPoint.toFixed(12), FixedPoint.mul(FixedPoint.toFixed(-3), FixedPoint.toFixed(-4)));
        // the snake's height: 220 * (1 - 1250 / 5000)
        int rest = FixedPoint.toFixed(1) - FixedPoint.div(FixedPoint.toFixed(1250), FixedPoint.toFixed(5000));
        // 1250 / 5000 is exactly 0.25, so rest is 0.75 and 220 × 0.75 is exactly 165, with no
        // fraction for toInt to drop.
        assertEquals(165, FixedPoint.toInt(FixedPoint.mul(FixedPoint.toFixed(220), rest)));
        assertEquals(FixedPoint.toFixed(1), FixedPoint.div(FixedPoint.toFixed(5000), FixedPoint.toFixed(5000)));
    }
}
