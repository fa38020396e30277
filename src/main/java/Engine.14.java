final class Engine implements GameConstants {
    private static int[] altStepTable = new int[] { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static boolean paused = false;
    private int moveFlags;
    public int actionId;
    private static boolean autoTurn;
    private static boolean loaded;
    private static boolean dirty;
    public int direction;
    public static long lastActionTime;
    private static int[][] objectTable = new int[100][5];
    private static int[] cursorTable = new int[] { 4, 28 };
    private static Engine[] actorPool;
    public static boolean alarmPlayed;
    static int originX;
    static int originY;
    static Engine anchorEntity;
    static Engine bossActor;
    private static int[] angleTable = new int[32];
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int cooldownD;
    private static boolean blockedRight2;
    private static PathFinder spriteSheet;
    Engine nextActor;
    static Engine firstEntity;
    Engine escort;
    static Engine allHead;
    int kind;
    int posX;
    int posY;
    int bottomPixel;
    int tileX;
    int tileY;
    private int dx;
    private int dy;
    int cooldown;
    short[] attributes;
    int[] counters2;
    int speed;
    private long timer;
    private int frameCount;
    AudioSpriteManager animator;
    private int groupId;
    static Engine player;
    static Engine partner;
    public Engine target;
    private Engine blocker;
    private static int[] dirTableA = new int[] { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
    public int[] bounds;
    private int[] hitBox;
    private static int[] buffer = new int[4];
    public static short currentCommand;

    // Spawner: waits, then periodically emits actors of the kind given by attributes[10].
    private void updateState() {
        if (this.hasStateBit(4)) {
            return;
        }
        if (this.actionId == 0) {
            // Initial delay. On expiry the timer is loaded with the interval attributes[12], so in
            // mode 0 the first emission happens on the next frame with nonzero elapsed time.
            this.timer -= (long)GameCanvas.frameElapsed;
            if (this.timer < 0L) {
                this.timer = this.attributes[12];
                this.actionId = 1;
                return;
            }
        } else if (this.actionId == 1) {
            if (this.target != null && this.target.hasFlag(8192)) {
                this.target = null;
            }
            // Flag 16777216 means the emission limit was reached. The spawner waits until its last
            // tracked actor is gone. With state bit 2 it parks under state bit 4 with the count
            // reset; otherwise it destroys itself.
            if (this.hasFlag(16777216) && this.target == null) {
                if (this.hasStateBit(2)) {
                    this.setStateBit(4);
                    this.clearFlag(16777216);
                    this.counters2[0] = 0;
                    return;
                }
                this.destroy(true);
                return;
            }
            int n6 = 0;
            // attributes[11] picks the trigger. 0 emits every attributes[12] units. 2 does the
            // same but holds the timer at zero while a tracked actor is alive. Any other value
            // emits at once whenever no actor is tracked.
            if (this.attributes[11] == 0) {
                this.timer += (long)GameCanvas.frameElapsed;
                if (this.timer > this.attributes[12]) {
                    n6 = 1;
                    this.timer = 0L;
                    this.counters2[0]++;
                    // attributes[13] is the emission limit, with -1 meaning no limit. Example:
                    // with 3, the flag is set right after the third emission.
                    if (this.counters2[0] >= this.attributes[13] && this.attributes[13] != -1) {
                        this.setFlag(16777216);
                    }
                }
            } else if (this.attributes[11] == 2) {
                if (this.target == null) {
                    this.timer += (long)GameCanvas.frameElapsed;
                    if (this.timer > this.attributes[12]) {
                        n6 = 1;
                        this.timer = 0L;
                        this.counters2[0]++;
                        if (this.counters2[0] >= this.attributes[13] && this.attributes[13] != -1) {
                            this.setFlag(16777216);
                        }
                    }
                } else {
                    this.timer = 0L;
                }
            } else if (this.target == null) {
                n6 = 1;
                this.counters2[0]++;
                if (this.counters2[0] >= this.attributes[13] && this.attributes[13] != -1) {
                    this.setFlag(16777216);
                }
            }
            if (n6 != 0) {
                // Only kinds 6, 0 and 3 (the last without state bit 2) store the new actor in
                // target, and target is what gates modes other than 0.
                if (this.attributes[10] == 1) {
                    int randomRange = GameCanvas.randomRange(0, 5);
                    int n = originX + 320;
                    int n2 = player.bounds[1];
                    // randomRange(0, 5) sets how many actors appear. They are stacked 15 pixels
                    // apart, starting at the player's top bound.
                    for (int i = 0; i < randomRange; ++i) {
                        Engine actor2 = Engine.createActor(21, 74, n, n2 + i * 15, 0, 0, 0);
                        actor2.setMoving(true);
                        actor2.changeState(0, 1000, 0);
                    }
                } else if (this.attributes[10] == 6) {
                    Engine actor3 = Engine.createActor(50, 170, this.tileX, this.tileY, 0, 0, 17);
                    actor3.queueAction(170, 0);
                    actor3.setFlag(256);
                    actor3.setPosition(StateTables.tableIndex[38], 1);
                    this.target = actor3;
                    return;
                } else if (this.attributes[10] == 0) {
                    Engine actor4 = Engine.createActor(6, 0, this.tileX, this.tileY, 0, 0, 15);
                    // Patrol range is the spawn column plus or minus 100. Example: tileX 400 gives
                    // 300..500.
                    actor4.attributes[7] = (short)(this.tileX - 100);
                    actor4.attributes[8] = (short)(this.tileX + 100);
                    actor4.attributes[9] = 2000;
                    actor4.attributes[10] = 2000;
                    actor4.setMoving(actor4.posX > Engine.player.posX);
                    actor4.setStateBit(512);
                    actor4.counters2[2] = 320;
                    this.target = actor4;
                    actor4.attributes[11] = this.attributes[21];
                    return;
                } else if (this.attributes[10] == 2) {
                    Engine actor5 = Engine.createActor(29, 0, this.tileX, this.tileY, 0, 0, 9);
                    actor5.setPosition(StateTables.tableIndex[21], 0);
                    actor5.setVelX(GameCanvas.toFixed(this.attributes[14]));
                    actor5.setVelY(GameCanvas.toFixed(this.attributes[15]));
                    actor5.setFlag(256);
                    return;
                } else if (this.attributes[10] == 3) {
                    Engine actor6 = Engine.createActor(41, 45, this.tileX, this.tileY, 0, 0, 13);
                    actor6.cooldown = 101;
                    actor6.direction = this.hasStateBit(1) ? 4 : 0;
                    actor6.setFlag(256);
                    actor6.attributes[7] = this.attributes[14];
                    actor6.attributes[8] = this.attributes[15];
                    actor6.attributes[10] = 7;
                    actor6.queueAction(45, 0);
                    actor6.setPosition(StateTables.tableIndex[31], 1);
                    if (!this.hasStateBit(2)) {
                        this.target = actor6;
                        return;
                    }
                } else if (this.attributes[10] == 4) {
                    Engine actor7 = Engine.createActor(27, this.attributes[17], this.tileX, this.tileY, 0, 0, 17);
                    actor7.setFlag(256);
                    actor7.setStateBit(4096);
                    actor7.setPosition(StateTables.tableIndex[19], 1);
                    actor7.attributes[10] = this.attributes[20];
                    return;
                } else if (this.attributes[10] == 5) {
                    Engine actor8 = Engine.createActor(41, 65, this.tileX, this.tileY, 0, 0, 17);
                    actor8.queueAction(65, 0);
                    actor8.setFlag(256);
                    actor8.setStateBit(4096);
                    actor8.setPosition(StateTables.tableIndex[31], 1);
                    actor8.attributes[13] = this.attributes[20];
                    actor8.queueAction(this.attributes[17], 0);
                    actor8.attributes[10] = 9;
                    return;
                }
            }
        } else {
            this.clearFlag(128);
        }
    }

    private void updateAction() {
        switch (this.actionId) {
            default: {
                break;
            }
            case 1001:
            case 1008: {
                this.setVelY(GameConstants.DROP_SPEED);
                ++this.frameCount;
                // While counters2[3] is 5, emits one child every 200 timer units, up to 10 in
                // total.
                if (this.counters2[3] == 5 && this.tickTimer() && this.counters2[2] < 10) {
                    this.timer = 200L;
                    Engine.createActor(16, dirTableA[4], this.tileX, this.bounds[1], 0, 0, 0).changeState(0, 1003, 0);
                    ++this.counters2[2];
                }
                // After 20 frames, action 1008 returns to its stored home (attributes[2],
                // attributes[3]) and becomes 1009. Action 1001 is removed unless children are
                // still due.
                if (this.frameCount > 20) {
                    if (this.actionId == 1008) {
                        this.posX = GameCanvas.toFixed(this.attributes[2]);
                        this.posY = GameCanvas.toFixed(this.attributes[3]);
                        this.changeState(0, 1009, 0);
                        return;
                    }
                    if (this.counters2[3] != 5 || this.counters2[2] >= 10) {
                        this.destroy(true);
                        return;
                    }
                }
                break;
            }
            case 1002: {
                final int n = GameCanvas.toFixed(Engine.originX + 295) - this.posX;
                final int n2 = GameCanvas.toFixed(Engine.originY + 75) - this.posY;
                final int sumWeights;
                // Arrives once the remaining distance is below one frame's travel at HOMING_SPEED,
                // so the last step cannot overshoot the target point.
                if ((sumWeights = sumWeights(n, n2)) < GameCanvas.mulFixed(GameConstants.HOMING_SPEED, GameScreen.frameStep)) {
                    Engine.player.setStateBit(16);
                    this.destroy(true);
                    return;
                }
                // Velocity is the offset scaled to length HOMING_SPEED, using sumWeights as the
                // distance.
                this.dx = GameCanvas.divFixed(GameCanvas.mulFixed(GameConstants.HOMING_SPEED, n), sumWeights);
                this.dy = GameCanvas.divFixed(GameCanvas.mulFixed(GameConstants.HOMING_SPEED, n2), sumWeights);
                return;
            }
            case 1000: {
                if (rectsOverlap(this.bounds, player.bounds)) {
                    // The pickup's animation sequence picks the result state: 11 goes to 1004, 10
                    // to 1003, 1 to 1002, and any other to 1001.
                    if (this.animator.getSequenceIndex() == 11) {
                        this.changeState(0, 1004, 0);
                        return;
                    }
                    if (this.animator.getSequenceIndex() == 10) {
                        this.changeState(0, 1003, 0);
                        return;
                    }
                    if (this.animator.getSequenceIndex() == 1) {
                        this.changeState(0, 1002, 0);
                        return;
                    }
                    this.changeState(0, 1001, 0);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns true on every call once the timer reaches zero. It is clamped at zero, so it stays
     * expired until the timer is set again.
     */
    private boolean tickTimer() {
        this.timer -= (long)GameCanvas.frameElapsed;
        if (this.timer < 0L) {
            this.timer = 0L;
        }
        if (this.timer == 0L) {
            return true;
        }
        return false;
    }

    private void setTimer(final int n) {
        this.timer = n;
    }

    private int addTimer(final int n) {
        this.timer += n;
        return (int)this.timer;
    }

    // Lets the player land on this platform and carries the riders along while it moves.
    private boolean tryGrab(final int n) {
        // Returns true only when the player lands here this frame or is carried by the last
        // branch. Side pushes and carrying in action 1029 return false.
        final int[] array = new int[4];
        // The probe rectangle is this object's bounds moved by this frame's vertical step, so
        // landing and side tests use where the platform will be, not where it was.
        final int fromFixed = GameCanvas.fromFixed(GameCanvas.mulFixed(this.dy, GameScreen.frameStep));
        array[0] = this.bounds[0];
        array[1] = this.bounds[1] + fromFixed;
        array[2] = this.bounds[2];
        array[3] = this.bounds[3] + fromFixed;
        if (Engine.player.blocker == null && Engine.player.bounds[3] <= array[3] && rectsOverlap(Engine.player.bounds, array)) {
            // Side pushes apply only in player actions 100..105 when the player's centre is
            // outside the probe's horizontal span, and never while this object is in actions
            // 1022..1026. Inside the span the landing branch below is taken instead.
            if (Engine.player.actionId >= 100 && Engine.player.actionId <= 105 && (Engine.player.tileX < array[0] || Engine.player.tileX > array[2]) && (this.actionId < 1022 || this.actionId > 1026)) {
                if (Engine.player.tileX <= this.tileX && Engine.player.dx > 0) {
                    // Places the player flush against the left side. Example: platform at tileX
                    // 200 with width 40 and a player 20 wide gives 200 - 10 - 20 = 170.
                    Engine.player.tileX = this.tileX - (Engine.player.bounds[2] - Engine.player.bounds[0]) / 2 - (array[2] - array[0]) / 2;
                    if (Engine.player.dy > 0) {
                        Engine.player.setVelX(0);
                    }
                }
                else if (Engine.player.tileX > this.tileX && Engine.player.dx < 0) {
                    Engine.player.tileX = this.tileX + (Engine.player.bounds[2] - Engine.player.bounds[0]) / 2 + (array[2] - array[0]) / 2;
                    if (Engine.player.dy > 0) {
                        Engine.player.setVelX(0);
                    }
                }
                Engine.player.posX = GameCanvas.toFixed(Engine.player.tileX);
            }
            else {
                // Landing needs the player to be falling or level and its bottom pixel to be at or
                // above the platform's current top edge. A player rising through the platform, or
                // already below its top, is not caught.
                if (Engine.player.dy < 0 || GameCanvas.fromFixed(Engine.player.bottomPixel) > this.bounds[1]) {
                    return false;
                }
                Engine.player.blocker = this;
                Engine.player.tileY = array[1];
                Engine.player.setVelY(0);
                Engine.player.posY = GameCanvas.toFixed(Engine.player.tileY);
                // Only the caller passing 1 starts the post-landing countdown: state bit 2 plus
                // 300 timer units, read later by tickTimer.
                if (n == 1) {
                    this.setStateBit(2);
                    this.timer = 300L;
                }
                return true;
            }
        }
        else if (Engine.player.blocker == this && this.actionId == 1029) {
            Engine.player.posX += GameCanvas.mulFixed(this.dx, GameScreen.frameStep);
            Engine.player.posY += GameCanvas.mulFixed(this.dy, GameScreen.frameStep);
            Engine.player.tileY = GameCanvas.fromFixed(Engine.player.tileY);
            Engine.partner.posX += GameCanvas.mulFixed(this.dx, GameScreen.frameStep);
            Engine.partner.posY += GameCanvas.mulFixed(this.dy, GameScreen.frameStep);
            Engine.partner.tileY = GameCanvas.fromFixed(Engine.partner.tileY);
        }
        else {
            // Riding in actions 1016 and above snaps the player to the probe top and carries it
            // horizontally by this frame's dx. Vertical motion comes from the snap, not from dy.
            if (Engine.player.blocker != this || this.actionId < 1016) {
                return false;
            }
            // In move state 131072 with player action 100 or 101 the rider is not carried, and
            // this returns false.
            if (Engine.player.moveFlags == 131072 && (Engine.player.actionId == 100 || Engine.player.actionId == 101)) {
                return false;
            }
            Engine.player.tileY = array[1];
            Engine.player.posY = GameCanvas.toFixed(Engine.player.tileY);
            Engine.player.posX += GameCanvas.mulFixed(this.dx, GameScreen.frameStep);
            // The partner is not carried while it is in sequences 12, 13 or 14.
            if (Engine.partner.animator.getSequenceIndex() != 12 && Engine.partner.animator.getSequenceIndex() != 13 && Engine.partner.animator.getSequenceIndex() != 14) {
                Engine.partner.tileY = array[1];
                Engine.partner.posY = GameCanvas.toFixed(Engine.player.tileY);
                Engine.partner.posX += GameCanvas.mulFixed(this.dx, GameScreen.frameStep);
                return true;
            }
            return true;
        }
        return false;
    }

    private void updateSpecial() {
        switch (this.actionId) {
            case 1000:
            case 1004:
            case 1005: {
                // While the player holds this object outside move state 393216, it neither moves
                // nor is re-caught.
                if (Engine.player.blocker == this && Engine.player.moveFlags != 393216) {
                    break;
                }
                if (this.actionId == 1005) {
                    // Action 1005 follows actors found through attributes[9] and attributes[7].
                    // When the first has state bit 1024, the target becomes the actor named by the
                    // second's attributes[6].
                    final Engine actor = findActor(this.attributes[9], false);
                    if (actor == null) {
                        return;
                    }
                    final Engine actor2 = findActor(this.attributes[7], false);
                    if (actor2 == null) {
                        return;
                    }
                    if (actor.hasStateBit(1024)) {
                        final Engine actor3 = findActor(actor2.attributes[6], false);
                        int fixed;
                        // Speed comes from the target's attributes[8] in whole units. Zero or
                        // negative falls back to DEFAULT_SPEED.
                        if ((fixed = GameCanvas.toFixed(actor3.attributes[8])) <= 0) {
                            fixed = GameConstants.DEFAULT_SPEED;
                        }
                        this.moveTowardTarget(actor3.posX, actor3.posY, fixed, GameCanvas.mulFixed(fixed, GameScreen.frameStep), this.animator.getSequenceIndex(), actor3);
                    }
                    else {
                        int fixed2;
                        if ((fixed2 = GameCanvas.toFixed(actor2.attributes[8])) <= 0) {
                            fixed2 = GameConstants.DEFAULT_SPEED;
                        }
                        this.moveTowardTarget(actor2.posX, actor2.posY, fixed2, GameCanvas.mulFixed(fixed2, GameScreen.frameStep), this.animator.getSequenceIndex(), actor2);
                    }
                }
                else {
                    this.tickSwap();
                }
                if (Engine.player.blocker == this) {
                    boolean b = false;
                    final int n = this.bounds[0];
                    final int n2 = this.bounds[1];
                    final int n3 = this.bounds[2];
                    final int n4 = this.bounds[3];
                    // Directions 2 and 3 clamp the holder horizontally to 6 pixels beyond either
                    // edge. Other directions clamp vertically between top + 6 and bottom + 3.
                    if (Engine.player.direction == 2 || Engine.player.direction == 3) {
                        if (Engine.player.dx != 0) {
                            if (Engine.player.tileX > n3 + 6) {
                                Engine.player.tileX = n3 + 6;
                                b = true;
                            }
                            else if (Engine.player.tileX < n - 6) {
                                Engine.player.tileX = n - 6;
                                b = true;
                            }
                        }
                    }
                    else if (Engine.player.dy != 0) {
                        if (Engine.player.tileY > n4 + 3) {
                            Engine.player.tileY = n4 + 3;
                            b = true;
                        }
                        else if (Engine.player.tileY < n2 + 6) {
                            Engine.player.tileY = n2 + 6;
                            b = true;
                        }
                    }
                    if (b) {
                        Engine.player.resetToHome();
                        // After a clamp the fixed-point position is rebuilt from the adjusted tile
                        // coordinates so both stay in step.
                        Engine.player.posY = GameCanvas.toFixed(Engine.player.tileY);
                        Engine.player.posX = GameCanvas.toFixed(Engine.player.tileX);
                        return;
                    }
                    break;
                }
                // A player in one of the sequences 64..66 may catch hold of this object.
                final int sequenceIndex = Engine.player.animator.getSequenceIndex();
                if (Engine.player.blocker == null && (sequenceIndex == 64 || sequenceIndex == 65 || sequenceIndex == 66)
                        && Engine.player.animator.getSequence().getFrameEvent(Engine.player.animator.getSequenceIndex(), Engine.player.animator.getFrame()) >= 0) {
                    Engine.player.computeBounds();
                    final int n5 = Engine.player.hitBox[0];
                    // The test box is the player's hit box raised by 2 pixels.
                    final int n6 = Engine.player.hitBox[1] - 2;
                    final int n7 = Engine.player.hitBox[2];
                    final int n8 = Engine.player.hitBox[3];
                    if (rectsOverlap(new int[] { n5, n6, n7, n8 }, this.bounds)) {
                        if (this.actionId == 1000) {
                            this.changeState(0, 1001, 0);
                        }
                        Engine.player.setMoveState(393216, 0);
                        Engine.player.blocker = this;
                        // All four cooldowns restart at 4 when a catch happens.
                        Engine.cooldownC = 4;
                        Engine.cooldownD = 4;
                        Engine.cooldownA = 4;
                        Engine.cooldownB = 4;
                        Engine.player.stop();
                    }
                }
                break;
            }
            case 1002: {
                Engine e = Engine.allHead;
                Engine next = null;
                while (e != null) {
                    // Only the first overlapping kind-29 object that is not already breaking is
                    // affected per call. If the player stands on it, the player is released and
                    // given state bit 8192.
                    if (e.hasFlag(4096) && e != this && e.kind == 29 && e.actionId != 1003) {
                        e.computeBounds();
                        if (rectsOverlap(e.bounds, this.bounds)) {
                            next = e;
                            break;
                        }
                    }
                    e = e.escort;
                }
                final Engine engine = next;
                if (engine != null) {
                    engine.changeState(0, 1003, 0);
                    engine.stop();
                    if (engine == Engine.player.blocker) {
                        Engine.player.blocker = null;
                        Engine.player.setStateBit(8192);
                        return;
                    }
                }
                break;
            }
            case 1003: {
                if (this.isActionDone()) {
                    this.destroy(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateLink() {
        // Updates only when flag 4 matches the airborne state.
        if (this.hasFlag(4) != this.isAirborne()) {
            return;
        }
        if (this.actionId == 1001) {
            // The + binds tighter than >>, so this compares against the vertical midpoint (top +
            // bottom) / 2. Overlap is resolved only when the player's tileY is at or below the
            // middle and state bit 128 is clear.
            if (!Engine.player.hasStateBit(128) && Engine.player.tileY >= this.bounds[1] + this.bounds[3] >> 1) {
                this.resolveOverlap(Engine.player);
            }
            this.pushAside(Engine.player);
            this.canCaptureTarget(Engine.player);
            if (Engine.player.hasStateBit(128) && this.tryAttackTarget(Engine.player)) {
                return;
            }
            for (Engine e = Engine.allHead; e != null; e = e.escort) {
                // Any kind-11 object overlapping this one switches it to action 1002.
                if (e.hasFlag(4096) && e.kind == 11 && rectsOverlap(e.bounds, this.bounds)) {
                    this.changeState(0, 1002, 0);
                }
            }
        }
        else if (this.actionId == 1002 && this.isActionDone()) {
            this.destroy(true);
        }
    }

    private void updateByState() {
        switch (this.actionId) {
            case 1000:
            case 1003: {
                // With groupId bit 2 clear the object is rideable, and a landing starts its
                // countdown. With the bit set it advances state every 1000 units regardless of
                // riders.
                if ((this.groupId & 0x2) == 0x0) {
                    this.tryGrab(1);
                    return;
                }
                if (this.tickTimer()) {
                    this.timer = 1000L;
                    this.changeStateById(-1, 0);
                    return;
                }
                break;
            }
            case 1001:
            case 1004: {
                this.tryGrab(0);
            }
            // falls through
            case 1006: {
                if (this.tickTimer()) {
                    this.changeStateById(-1, 0);
                    return;
                }
                break;
            }
            case 1002: {
                if (this.isActionDone()) {
                    if (Engine.player.blocker == this) {
                        Engine.player.blocker = null;
                    }
                    this.destroy(true);
                    break;
                }
                break;
            }
            case 1022:
            case 1026: {
                this.tryGrab(0);
                if (this.tickTimer()) {
                    this.changeStateById(-1, 0);
                }
            }
            // falls through
            case 1023:
            case 1024:
            case 1025: {
                // The rider is released when it no longer overlaps and is level with or below
                // tileY, past either edge, or not in move state 65536.
                if (Engine.player.blocker != null && Engine.player.blocker == this && !rectsOverlap(Engine.player.bounds, this.bounds)
                        && (Engine.player.tileY >= this.tileY || Engine.player.tileX < this.bounds[0] || Engine.player.tileX > this.bounds[2] || Engine.player.moveFlags != 65536)) {
                    Engine.player.blocker = null;
                    return;
                }
                break;
            }
            case 1030: {
                final Engine actor = findActor(this.attributes[17], false);
                if (actor != null && actor.actionId == 1005) {
                    this.changeState(0, 1031, 0);
                    break;
                }
                break;
            }
            case 1031:
            case 1032: {
                this.checkChildHits();
            }
            // falls through
            case 1033: {
                this.tryGrab(0);
                break;
            }
            case 1029: {
                this.tryGrab(0);
                break;
            }
            case 1028: {
                if (this.isActionDone() && Engine.player.blocker == this) {
                    Engine.player.blocker = null;
                    return;
                }
                break;
            }
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 1021: {
                // attributes[11] of -1 means waiting for the first landing. Once landed and the
                // timer expires it becomes 0, which enables tickSwap.
                if (this.attributes[11] >= 0) {
                    this.tickSwap();
                }
                this.computeBounds();
                if (this.tryGrab(0) && this.tickTimer() && this.attributes[11] == -1) {
                    this.attributes[11] = 0;
                }
                if (this.hasStateBit(4096) && this.attributes[10] <= 0) {
                    this.changeState(0, 1028, 0);
                }
                if (this.actionId == 1021 && Engine.player.blocker != this && Engine.player.tileY > this.bounds[1]) {
                    this.resolveOverlap(Engine.player);
                }
                // The partner is carried only vertically here.
                if (Engine.partner.blocker == this) {
                    Engine.partner.posY += GameCanvas.mulFixed(this.dy, GameScreen.frameStep);
                    break;
                }
                break;
            }
            case 1020: {
                if (this.attributes[11] == 0) {
                    this.changeState(0, 1021, 0);
                }
                else if (this.tryGrab(0) && this.attributes[11] == -1) {
                    this.attributes[11] = 0;
                    this.changeState(0, 1021, 0);
                }
                final Engine actor2 = findActor(this.attributes[17], false);
                if (actor2 != null && actor2.actionId == 1005) {
                    this.attributes[11] = 0;
                }
                // The partner lands only when it has no blocker, has state bit 67108864, overlaps
                // from above and is not rising.
                if (Engine.partner.blocker != null || !Engine.partner.hasStateBit(67108864) || Engine.partner.bounds[3] > this.bounds[3] || !rectsOverlap(Engine.partner.bounds, this.bounds) || Engine.partner.dy < 0 || GameCanvas.fromFixed(Engine.partner.bottomPixel) > this.bounds[1]) {
                    break;
                }
                Engine.partner.blocker = this;
                return;
            }
            case 1027: {
                // Swings around the pivot (counters2[6], counters2[7]) with radius attributes[15].
                final int sine = GameCanvas.sine(GameCanvas.degreesToAngle(this.counters2[9]));
                final int cosine = GameCanvas.cosine(GameCanvas.degreesToAngle(this.counters2[9]));
                this.tileX = this.counters2[6] + (this.attributes[15] * sine >> 8);
                this.tileY = this.counters2[7] - (this.attributes[15] * cosine >> 8);
                // The velocity holds this frame's displacement only so that tryGrab can carry
                // riders. It is cleared again after that call.
                this.setVelX((GameCanvas.toFixed(this.tileX) - this.posX) * GameConstants.VELOCITY_SCALE);
                this.setVelY((GameCanvas.toFixed(this.tileY) - this.posY) * GameConstants.VELOCITY_SCALE);
                this.posX = GameCanvas.toFixed(this.tileX);
                this.posY = GameCanvas.toFixed(this.tileY);
                if (this.tickTimer()) {
                    if (this.counters2[8] == 0) {
                        this.counters2[9] -= 5;
                        if (GameCanvas.absValue(this.counters2[9] + 90) > this.attributes[14]) {
                            this.counters2[9] = -this.attributes[14] - 90;
                            this.counters2[8] = 1;
                        }
                    }
                    else if (this.counters2[8] == 1) {
                        this.counters2[9] += 5;
                        if (90 - GameCanvas.absValue(this.counters2[9]) > this.attributes[14]) {
                            this.counters2[9] = this.attributes[14] - 90;
                            this.counters2[8] = 0;
                        }
                    }
                    this.timer = 30L;
                }
                this.tryGrab(0);
                this.setVelX(0);
                this.setVelY(0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rectangles are left, top, right, bottom.
     */
    private static int halfHeight(final int[] array) {
        return array[3] - array[1] >> 1;
    }

    private static void setPolarOffset(final int n, final int n2, final int n3, final int n4) {
        // Writes into the shared static angleTable, so each call overwrites the previous result.
        Engine.angleTable[2] = n3 + GameCanvas.mulFixed(n, GameCanvas.sine(GameCanvas.degreesToAngle(n2)));
        Engine.angleTable[3] = n4 + GameCanvas.mulFixed(n, GameCanvas.cosine(GameCanvas.degreesToAngle(n2)));
    }

    private boolean moveTowardsOrArrive(final int n, final int n2, final int n3) {
        final int sumWeights;
        // Within n / 30 of the target the velocity is set to the exact remaining offset per frame
        // step, so the next step lands on it, and true is returned. Within n / 15 the speed
        // halves. Example: n = 3000 snaps under 100 and slows under 200.
        if ((sumWeights = sumWeights(this.posX - n2, this.posY - n3)) < n / 15 / 2) {
            final int n4 = n2 - this.posX;
            final int n5 = n3 - this.posY;
            this.dx = GameCanvas.divFixed(n4, GameScreen.frameStep);
            this.setVelY(GameCanvas.divFixed(n5, GameScreen.frameStep));
            return true;
        }
        if (sumWeights < n / 15) {
            this.steerToward(n / 2, n2 - this.posX, n3 - this.posY);
        }
        else {
            this.steerToward(n, n2 - this.posX, n3 - this.posY);
        }
        return false;
    }

    private void steerToward(final int n, final int n2, final int n3) {
        final int angleFromVector = GameCanvas.angleFromVector(n2, n3);
        final int n4 = n;
        this.dx = GameCanvas.mulFixed(n4, GameCanvas.sine(angleFromVector));
        this.setVelY(GameCanvas.mulFixed(n4, GameCanvas.cosine(angleFromVector)));
    }

    private void stopMovement() {
        // attributes[7] of 1 keeps the velocity. Otherwise a negative counters2[1] keeps it, and
        // zero or positive clears both axes.
        if (this.attributes[7] == 1) {
            return;
        }
        if (this.counters2[1] > 0) {
            this.dx = (this.dy = 0);
        }
        else if (this.counters2[1] >= 0) {
            this.dx = 0;
            this.setVelY(0);
        }
    }
}
