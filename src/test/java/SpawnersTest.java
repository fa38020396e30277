import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 4: the kind-18 spawners make their actors: the door of level 6 sends out a walker
 * (kind 6) while none of its own is alive, the volley of level 8 shoots kind-21 shots from the
 * right edge of the view. At the end of level 8 the roof drops rubble (kind 41 in 1051), the door
 * on the high floor sends out rollers (kind 41 in 1054) that hurt, and the lift (kind 27 in 1016)
 * carries the hero up onto the high floor.
 */
@RunWith(MidletLoaderRunner.class)
public class SpawnersTest {

    /**
     * An action of -1 matches an actor in any action.
     */
    static Engine spawned(int kind) {
        return spawned(kind, -1);
    }

    static Engine spawned(int kind, int action) {
        // This walks the actor list from firstEntity through nextActor.
        for (Engine e = Engine.firstEntity; e != null; e = e.nextActor) {
            // Only actors with an id of 100 or more are matched.
            if (e.kind == kind && e.id >= 100 && (action < 0 || e.actionId == action)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void spawnersMakeTheirActors() throws Exception {
        Play.start(6);
        LevelFlowTest.place(2100, 215);
        Play.frames(30);
        Engine walker = spawned(6);
        // The walker comes out at x 2150 or more, at least 50 px to the right of the hero.
        assertTrue(walker != null && walker.pixelX >= 2150);
        Play.start(8);
        LevelFlowTest.place(1650, 215);
        // A volley holds 0 to 4 shots, drawn at random: wait for one that holds some.
        for (int i = 0; i < 240 && spawned(21) == null; ++i) {
            Play.frames(1);
        }
        Engine shot = spawned(21);
        // The shot starts right of x 1700, at the right edge of the view.
        assertTrue(shot != null && shot.pixelX > 1700);
    }

    @Test
    public void spawnersMakeRollersRubbleAndLifts() throws Exception {
        Play.start(8);
        LevelFlowTest.place(2300, 215);
        Play.frames(10);
        Engine rubble = spawned(41, 1051);
        int y = rubble.pixelY;
        Play.frames(10);
        // The rubble falls more than 20 px in 10 frames.
        assertTrue(rubble.pixelY > y + 20);
        LevelFlowTest.place(2600, 119);
        assertTrue(FoeAttacksTest.hurtBy(41, 1054, 90));
        // Fewer than 5 hearts: the roller hurt the hero.
        assertTrue(Engine.activeCount < 5);
        Play.start(8);
        LevelFlowTest.place(2436, 215);
        Play.frames(6);
        // The lift appears within 6 frames of the hero arriving at x 2436.
        assertTrue(spawned(27, 1016) != null);
        Play.hold(HeroControlTest.UP, 14);
        Play.frames(20);
        Play.hold(HeroControlTest.RIGHT, 25);
        // y 119 is the high floor.
        assertEquals(119, Engine.player.pixelY);
        assertTrue(Engine.player.pixelX > 2480);
    }
}
