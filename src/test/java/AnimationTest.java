import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * AudioSpriteManager playing the sequences of a Font loaded from a pack.
 */
@RunWith(MidletLoaderRunner.class)
public class AnimationTest {

    /**
     * Sequence 0 has three frames lasting 1, 2 and 1 ticks; sequence 1 two frames of 1 tick.
     */
    private static AudioSpriteManager player() throws Exception {
        short[][] sprite = {{2, 0, 1}, {3, 2}, {1, 2, 1, 1, 1}, {-8, -32, 16, 32, 0, 0, 0, 0}};
        return new AudioSpriteManager(new Font(Packs.write("walker.pack", new byte[][] {Packs.plain(sprite)}), 0), 0, 0);
    }

    /**
     * Frames seen after each update of one 66 ms tick, until the sequence finishes (-1).
     */
    private static int[] run(AudioSpriteManager player, int updates) {
        int[] frames = new int[updates];
        for (int i = 0; i < updates; ++i) {
            player.update(66);
            frames[i] = player.isFinished() ? -1 : player.getFrame();
        }
        return frames;
    }

    @Test
    public void playsOnceThroughTheFrameDurations() throws Exception {
        AudioSpriteManager player = player();
        player.play(0, 1);
        assertArrayEquals(new int[] {0, 1, 1, 2, -1}, run(player, 5));
    }

    @Test
    public void repeatsAsOftenAsAsked() throws Exception {
        AudioSpriteManager player = player();
        player.play(1, 2);
        assertArrayEquals(new int[] {0, 1, 0, 1, -1}, run(player, 5));
        player.play(1, 0);
        run(player, 2);
        // Playing the running sequence again neither restarts it nor ends the endless repeat.
        player.play(1, 0);
        assertEquals(1, player.getFrame());
        run(player, 50);
        assertFalse(player.isFinished());
    }
}
