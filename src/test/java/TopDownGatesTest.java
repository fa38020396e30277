import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3 on level 12: blocks pushed onto both sockets of a ring open its gate, the lever opens its
 * gate for a while, a block pushed into the crawler (kind 8) breaks it, which lets its creature out
 * and drops the key that opens the key plate, and the hero crosses the river on a drifting raft.
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownGatesTest {

    /**
     * Key codes as in TopDownFoesTest.
     */
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    /** From beside a block: walk into it, grab it (5) and push it on for the given frames. */
    static void push(int key, int count) throws Exception {
        GloftASTC.screen.keyPressed(key);
        // Two frames of walking bring the hero up against the block before FIRE grabs it.
        Play.frames(2);
        Play.hold(FIRE, 1);
        Play.frames(count);
        GloftASTC.screen.keyReleased(key);
        // A second FIRE after the key is released lets go of the block.
        Play.hold(FIRE, 1);
    }

    @Test
    public void blocksOnBothSocketsOpenTheGate() throws Exception {
        Play.start(12);
        Engine gate = Play.actor(30);
        TopDownFoesTest.put(205, 560);
        push(LEFT, 60);
        // One block (actor 33, now 1005) is not enough, so the gate stays at 1000.
        assertEquals(1005, Play.actor(33).actionId);
        assertEquals(1000, gate.actionId);
        TopDownFoesTest.put(275, 560);
        push(RIGHT, 60);
        Play.frames(10);
        // With both sockets filled, 10 frames see the gate go to 1001.
        assertEquals(1001, gate.actionId);
        TopDownFoesTest.put(234, 630);
        Play.hold(DOWN, 20);
        // Getting past y 660 shows the gate no longer blocks.
        assertTrue(Engine.player.pixelY > 660);
    }

    @Test
    public void theLeverOpensItsGateForAWhile() throws Exception {
        Play.start(12);
        Engine gate = Play.actor(21);
        Engine lever = Play.actor(22);
        TopDownFoesTest.put(42, 410);
        Play.hold(DOWN, 12);
        // While the gate is closed, the hero stops above y 444.
        assertTrue(Engine.player.pixelY < 444);
        TopDownFoesTest.put(90, 412);
        Play.hold(FIRE, 1);
        assertEquals(1005, lever.actionId);
        Play.frames(10);
        assertEquals(1001, gate.actionId);
        // This uses setPosition rather than put, so the 100 settle frames don't run out the
        // lever's timer.
        Engine.player.setPosition(GameCanvas.toFixed(42), GameCanvas.toFixed(420));
        Play.hold(DOWN, 12);
        assertTrue(Engine.player.pixelY > 450);
        // After 60 more frames the gate is shut again and the lever back at 1004.
        Play.frames(60);
        assertEquals(1000, gate.actionId);
        assertEquals(1004, lever.actionId);
    }

    @Test
    public void theBlockBreaksTheCrawlerWhoseKeyOpensThePlate() throws Exception {
        Play.start(12);
        Engine crawler = Play.actor(35);
        Engine creature = Play.actor(36);
        TopDownFoesTest.put(195, 620);
        push(LEFT, 100);
        assertTrue(crawler.hasFlag(8192));
        assertTrue(!creature.hasFlag(2048));
        Engine key = null;
        for (Enumeration e = GameScreen.scriptCache.elements(); e.hasMoreElements();) {
            Engine a = (Engine) e.nextElement();
            // The key is the kind-10 actor showing sequence 1, and the last match wins. If none is
            // found, key stays null and the next lines fail.
            key = a.kind == 10 && a.animator.getSequenceIndex() == 1 ? a : key;
        }
        Engine.activeCount = 5;
        Engine.player.setPosition(key.posX, key.posY);
        Play.frames(30);
        // State bit 16 is set once the hero is carrying the key.
        assertTrue(Engine.player.hasStateBit(16));
        TopDownFoesTest.put(234, 800);
        Play.hold(DOWN, 20);
        // The plate (actor 40) reaches 1008 and lets the hero through.
        assertEquals(1008, Play.actor(40).actionId);
        assertTrue(Engine.player.pixelY > 830);
    }

    @Test
    public void aDriftingRaftCarriesTheHeroAcrossTheRiver() throws Exception {
        Play.start(12);
        TopDownFoesTest.put(200, 690);
        Engine raft = null;
        for (int i = 0; i < 200 && raft == null; ++i) {
            Play.frames(1);
            for (Enumeration e = GameScreen.scriptCache.elements(); e.hasMoreElements();) {
                Engine a = (Engine) e.nextElement();
                // Only a raft whose x lies between 170 and 180 is taken, so the hero steps down
                // onto it. The search waits up to 200 frames for one.
                raft = a.kind == 29 && a.pixelX > 170 && a.pixelX < 180 ? a : raft;
            }
        }
        int from = raft.pixelX;
        Play.hold(DOWN, 10);
        // on the raft, in the middle of the river, carried along
        assertTrue(Engine.player.pixelY > 700 && Engine.player.pixelY < 760);
        // actionId 0 means standing, not sinking, while over the river.
        assertEquals(0, Engine.player.actionId);
        assertTrue(Engine.player.pixelX > 200 && raft.pixelX > from);
        // Its rock over, it drifts on under its rider.
        Play.frames(15);
        from = raft.pixelX;
        Play.frames(5);
        assertTrue(raft.pixelX > from);
        Play.hold(DOWN, 20);
        assertTrue(Engine.player.pixelY > 770);
        assertEquals(0, Engine.player.actionId);
    }
}
