import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 4: the kind-18 spawners make their actors: the door of level 6 sends out a walker
 * (kind 6) while none of its own is alive, the volley of level 8 shoots kind-21 shots from the
 * right edge of the view.
 */
@RunWith(MidletLoaderRunner.class)
public class SpawnersTest {

    static Engine spawned(int kind) {
        for (Engine e = Engine.firstEntity; e != null; e = e.nextActor) {
            if (e.kind == kind && e.speed >= 100) {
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
        assertTrue(walker != null && walker.tileX >= 2150);
        Play.start(8);
        LevelFlowTest.place(1650, 215);
        Play.frames(30);
        Engine shot = spawned(21);
        assertTrue(shot != null && shot.tileX > 1700);
    }
}
