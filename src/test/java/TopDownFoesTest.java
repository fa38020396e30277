import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 1 on level 12, seen from above: the kind-6 chaser, the creature (kind 26) and the kind-61
 * chaser strike the hero and fall to blows; the kind-6 turret's shots (kind 21) and the kind-61
 * turret's bolts cost hearts, the kind-61 turret turns chaser once the hero is in its zone, and
 * both turrets fall too.
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownFoesTest {

    /**
     * Key codes as passed to GloftASTC.screen.keyPressed. FIRE is the code of the '5' key.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    /** Puts both heroes at (x, y) and lets the view catch up with them. */
    static void put(int x, int y) throws Exception {
        Engine.player.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        // The partner stands 16 pixels to the hero's left, so both heroes are moved together.
        Engine.partner.setPosition(GameCanvas.toFixed(x - 16), GameCanvas.toFixed(y));
        // The 100 frames let the view settle before a test reads positions or pixels.
        Play.frames(100);
    }

    /** Keeps the hero beside the foe until it costs him a heart. */
    static boolean hurts(Engine foe) throws Exception {
        // activeCount holds the hearts, so any drop in it means a hit landed.
        int hearts = Engine.activeCount;
        for (int i = 0; i < 300 && Engine.activeCount == hearts; ++i) {
            // The hero is put back 24 pixels left of the foe every frame, so knockback can't part
            // them. The loop gives up after 300 frames and returns false.
            Engine.player.setPosition(foe.posX - GameCanvas.toFixed(24), foe.posY);
            Play.frames(1);
        }
        return Engine.activeCount < hearts;
    }

    /** Strikes the foe from its left until it is gone (his hearts kept up meanwhile). */
    static void beat(Engine foe) throws Exception {
        // Flag 8192 marks the foe as gone. The loop tries for at most 60 rounds.
        for (int i = 0; i < 60 && !foe.hasFlag(8192); ++i) {
            // Hearts are refilled every round, so the foe's own blows can't end the hero
            // mid-fight.
            Engine.activeCount = 5;
            Engine.player.setPosition(foe.posX - GameCanvas.toFixed(22), foe.posY);
            // RIGHT turns the hero toward the foe, which stands 22 pixels to his right, before
            // FIRE swings.
            Play.hold(RIGHT, 1);
            Play.hold(FIRE, 1);
            Play.frames(8);
        }
        assertTrue(foe.hasFlag(8192));
    }

    /**
     * Counts cached actors that match both kind and action. The result is 0 when none match.
     */
    static int count(int kind, int action) {
        int n = 0;
        for (Enumeration e = GameScreen.scriptCache.elements(); e.hasMoreElements();) {
            Engine a = (Engine) e.nextElement();
            n += a.kind == kind && a.actionId == action ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theChasersStrikeAndFallToBlows() throws Exception {
        Play.start(12);
        // the kind-6 chaser, the creature and the kind-61 chaser, each in its zone
        Engine[] chasers = {Play.actor(10), Play.actor(11), Play.actor(12)};
        for (int i = 0; i < chasers.length; ++i) {
            // Hearts are reset per chaser, so earlier hits don't run the hero out.
            Engine.activeCount = 5;
            assertTrue(hurts(chasers[i]));
        }
        for (int i = 0; i < chasers.length; ++i) {
            beat(chasers[i]);
        }
        // the two chasers' coins fly to the counter
        Play.frames(60);
        assertEquals(2, Engine.coinCount);
    }

    @Test
    public void theCreatureStandsDazedAfterItDodgesABlow() throws Exception {
        Play.start(12);
        put(250, 110);
        Engine creature = Play.actor(11);
        // walk level with it and strike until it dodges
        for (int i = 0; i < 600 && creature.actionId != 1002; ++i) {
            Engine.activeCount = 5;
            int dx = GameCanvas.fromFixed(creature.posX - Engine.player.posX);
            int dy = GameCanvas.fromFixed(creature.posY - Engine.player.posY);
            // A vertical step comes first when he is off by more than 1 pixel within 40 across, or
            // by more than 30 down. For dx 30, dy 0 he goes RIGHT. For dx 10, dy 0 he fires,
            // except on every third frame, when he steps toward it.
            int key = Math.abs(dy) > 1 && Math.abs(dx) < 40 || Math.abs(dy) > 30 ? (dy > 0 ? DOWN : UP)
                : Math.abs(dx) > 22 || i % 3 == 0 ? (dx > 0 ? RIGHT : LEFT) : FIRE;
            GloftASTC.screen.keyPressed(key);
            Play.frames(1);
            GloftASTC.screen.keyReleased(key);
        }
        // it hops back and stands dazed for 3 s, time enough to walk up to it and land a blow (the
        // hero steps back, out of reach of the rest of his combo)
        int away = Engine.player.posX < creature.posX ? -60 : 60;
        Engine.player.setPosition(Engine.player.posX + GameCanvas.toFixed(away), Engine.player.posY);
        int dazed = 0;
        // Counts frames spent in 1002 or 1005, capped at 100. More than 30 frames proves the daze
        // is long.
        for (; (creature.actionId == 1002 || creature.actionId == 1005) && dazed < 100; ++dazed) {
            Play.frames(1);
        }
        assertTrue(dazed > 30);
    }

    @Test
    public void theFoesStrikeAgainAfterTheLevelRestarts() throws Exception {
        Play.start(12);
        // the chaser's blow ends the last heart; the level starts again 3 s later, as the chaser
        // strikes at the hero fallen beside it (the 3 s are held back until it strikes)
        Engine.activeCount = 1;
        Engine first = Play.actor(10);
        assertTrue(hurts(first));
        // Pinning deathTime to the clock holds the restart back. The loop runs at least 45 frames,
        // until the chaser strikes (1003).
        for (int i = 0; i < 300 && (i < 45 || first.actionId != 1003); ++i) {
            Engine.player.setPosition(first.posX - GameCanvas.toFixed(24), first.posY);
            Engine.deathTime = Play.clock;
            Play.frames(1);
        }
        assertEquals(1003, first.actionId);
        // Moving deathTime 3100 back lets the 3 s delay elapse at once.
        Engine.deathTime -= 3100;
        Play.frames(5);
        // After the restart, id 10 names a freshly built chaser.
        assertTrue(Play.actor(10) != first);
        Engine.activeCount = 5;
        assertTrue(hurts(Play.actor(10)));
    }

    @Test
    public void theTurretsShootAndFall() throws Exception {
        Play.start(12);
        // under the kind-6 turret, in the line of its shots
        Engine.activeCount = 5;
        put(116, 400);
        // Waits up to 60 frames for a shot (kind 21 in action 1000).
        for (int i = 0; i < 60 && count(21, 1000) == 0; ++i) {
            Play.frames(1);
        }
        assertTrue(count(21, 1000) > 0);
        assertTrue(Engine.activeCount < 5);
        beat(Play.actor(13));
        // in the line of the kind-61 turret's bolts, outside its zone
        Engine.activeCount = 5;
        put(280, 370);
        assertTrue(count(61, 1039) > 0);
        assertTrue(Engine.activeCount < 5);
        // The turret holds 3 in attributes[12] while outside its zone and 2 once the hero is in
        // it.
        assertEquals(3, Play.actor(14).attributes[12]);
        put(400, 370);
        assertEquals(2, Play.actor(14).attributes[12]);
        beat(Play.actor(14));
    }
}
