import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The maths on the tables that GameCanvas.loadTables reads: entry 0 a quarter turn of cosines
 * (65 values, 256 = 1, at 64 steps per quarter turn), entry 1 the roots 16 * sqrt(i) of 0..255.
 * The first table holds cosines: cosine() reads it as it is, sine() a quarter turn on. Only then is
 * cosine(-a) = cosine(a) exact, tangent() rising on 0..64 as angleFromVector's search needs, and a
 * swing drawn by the Engine from counters around -90 degrees hanging below its pivot.
 */
@RunWith(MidletLoaderRunner.class)
public class MathsTest {

    private static void loadTables() throws Exception {
        int[] cosines = new int[65];
        for (int i = 0; i <= 64; ++i) {
            // 128 steps make a half turn, so i = 64 is a quarter turn: cosines[0] = 256 and
            // cosines[64] = 0.
            cosines[i] = (int) Math.round(256 * Math.cos(i * Math.PI / 128));
        }
        int[] roots = new int[256];
        for (int i = 0; i < 256; ++i) {
            roots[i] = (int) Math.round(16 * Math.sqrt(i));
        }
        // The table order matters: cosines are entry 0 and roots entry 1.
        GameCanvas.loadTables(Packs.write("tables.pack", new byte[][] {Packs.plain(cosines), Packs.plain(roots)}), 8, 0);
    }

    @Test
    public void sineAndCosineFollowTheTableInEveryQuadrant() throws Exception {
        loadTables();
        // A full turn is 256, so -512..512 covers two turns either way and tests negative angles
        // and wrap-around.
        for (int angle = -512; angle <= 512; ++angle) {
            double radians = angle * Math.PI / 128;
            assertEquals("cosine(" + angle + ")", Math.round(256 * Math.cos(radians)), GameCanvas.cosine(angle));
            assertEquals("sine(" + angle + ")", Math.round(256 * Math.sin(radians)), GameCanvas.sine(angle));
        }
    }

    @Test
    public void sqrtFixedFollowsSqrtInEveryBand() throws Exception {
        loadTables();
        // The step value * 9 / 8 + 1 runs 0..8 one by one, then 10, 12, 14 and grows by about an
        // eighth. It is a long so it can pass Integer.MAX_VALUE and end the loop.
        for (long value = 0; value <= Integer.MAX_VALUE; value = value * 9 / 8 + 1) {
            double root = Math.sqrt(value);
            // The tolerance is one unit plus about 3 % of the root.
            assertEquals("sqrtFixed(" + value + ")", root, GameCanvas.sqrtFixed((int) value), 1 + root / 32);
        }
        assertEquals(0, GameCanvas.sqrtFixed(-9));
    }

    @Test
    public void angleFromVectorFollowsAtan2InEveryOctant() throws Exception {
        loadTables();
        for (int dx = -40; dx <= 40; ++dx) {
            for (int dy = -40; dy <= 40; ++dy) {
                // atan2's radians become 256 units a turn, shifted into 0..256.
                double expected = (Math.atan2(dy, dx) * 128 / Math.PI + 256) % 256;
                double error = Math.abs(GameCanvas.angleFromVector(dx, dy) - expected);
                // The error is measured both ways round the circle, so 255 against 1 counts as 2.
                // (0, 0) has no direction and is checked on its own below.
                assertTrue(dx + ", " + dy, Math.min(error, 256 - error) <= 2 || dx == 0 && dy == 0);
            }
        }
        assertEquals(0, GameCanvas.angleFromVector(0, 0));
    }
}
