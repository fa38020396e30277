import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 2: the keys move the player, jump and attack; the partner follows; the camera follows.
 */
@RunWith(MidletLoaderRunner.class)
public class HeroControlTest {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void walksJumpsAndAttacksWithThePartnerBehind() throws Exception {
        Play.start(0);
        Play.hold(RIGHT, 40);
        assertTrue(Engine.player.pixelX > 180);
        assertTrue(Engine.originX > 0);
        assertTrue(Engine.partner.pixelX > 120);
        int ground = Engine.player.pixelY;
        Play.hold(UP, 4);
        assertTrue(Engine.player.pixelY < ground - 20);
        Play.frames(30);
        assertEquals(ground, Engine.player.pixelY);
        Play.hold(FIRE, 1);
        assertEquals(37, Engine.player.animator.getSequenceIndex());
    }

    /**
     * Issue 26: released at full speed the hero skids; the other key pressed during the skid walks
     * him off the other way at walking speed once the skid is over, instead of keeping him in it.
     */
    @Test
    public void theOtherKeyDuringTheSkidWalksTheHeroBack() throws Exception {
        Play.start(0);
        Engine hero = Engine.player;
        Play.place(hero, 200, 215);
        Play.frames(5);
        Play.hold(RIGHT, 20);
        for (int i = 0; i < 10 && hero.actionId != 13; ++i) {
            Play.frames(1);
        }
        assertEquals(13, hero.actionId);
        GloftASTC.screen.keyPressed(LEFT);
        for (int i = 0; i < 30 && hero.actionId == 13; ++i) {
            Play.frames(1);
        }
        assertEquals(1, hero.actionId);
        int x = hero.pixelX;
        Play.frames(15);
        GloftASTC.screen.keyReleased(LEFT);
        assertTrue(hero.pixelX <= x - 30);
    }

    /**
     * The ladder of level 0 leads up to a room seen from above, where the other hero takes over;
     * fire at the hole in its floor goes back down, to the side view and the first hero.
     */
    @Test
    public void theLadderSwapsTheHeroesAndTheViewAndFireSwapsBack() throws Exception {
        Play.start(0);
        Engine.player.setPosition(GameCanvas.toFixed(269), GameCanvas.toFixed(215));
        Engine.anchorEntity.setFlag(0x1000000);
        Play.frames(30);
        Play.hold(UP, 40);
        assertTrue(Engine.isTopDown());
        assertEquals(1, Engine.player.kind);
        Play.frames(10);
        Play.hold(FIRE, 1);
        Play.frames(20);
        assertTrue(!Engine.isTopDown());
        assertEquals(2, Engine.player.kind);
    }

    /**
     * Level 1, seen from above, starts with the partner behind a wall: it goes round along the
     * path PathFinder finds.
     */
    @Test
    public void partnerFollowsAPathRoundTheWall() throws Exception {
        Play.start(1);
        Engine partner = Engine.partner;
        boolean pathed = false;
        int lowest = 0;
        for (int i = 0; i < 200; ++i) {
            Play.frames(1);
            pathed |= partner.actionId == 14;
            lowest = Math.max(lowest, partner.pixelY);
        }
        // The wall reaches down to y 120: the partner's feet passed below it.
        assertTrue(pathed);
        assertTrue(lowest >= 120);
        assertTrue(Math.abs(partner.pixelX - Engine.player.pixelX) < 40);
        assertTrue(Math.abs(partner.pixelY - Engine.player.pixelY) < 40);
    }
}
