final class Engine implements GameConstants {


    private int velX;
    private int velY;
    private int accumX;
    private int accumY;


    public static boolean paused = false;
    public int actionId;

    private static boolean autoTurn, loaded, dirty, dead, isPaused, boostAllowed, blockedFlag, canMove, canTurn, blockedRight,
        autoPlay, blockedBottom, boosted, chargingFlag, brakeHeld, flagHitCeiling, exiting, flagTouchingRight, canAct, finishedFlag;




    /**
     * Leaves every input flag clear, so currentState returns -1 until new input.
     */
    public static void resetFlags() {
        autoTurn = false;
        loaded = false;
        dirty = false;
        dead = false;
        isPaused = false;
        boostAllowed = false;
        autoPlay = false;
        blockedBottom = false;
        boosted = false;
        chargingFlag = false;
        canMove = false;
        canTurn = false;
        blockedFlag = false;
        blockedRight = false;
        canAct = false;
        finishedFlag = false;
        brakeHeld = false;
        flagHitCeiling = false;
        exiting = false;
        flagTouchingRight = false;
        Game.clearKeys();
    }


    /**
     * Flag 1 means facing left; true when the held horizontal flag matches the facing.
     */
    private boolean canTurnRight() {

        if (!isUnblocked()) {
            return false;
        }

        Engine self = this;
        boolean facing = self.hasFlag(1);
        if ((canMove) && facing || (canTurn) && !facing) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the held horizontal flag opposes the facing.
     */
    private boolean canTurnLeft() {

        if (!isUnblocked()) {
            return false;
        }

        Engine self = this;
        boolean facing = self.hasFlag(1);
        if ((canMove) && !facing || (canTurn) && facing) {
            return true;
        } else {
            return false;
        }
    }

    public int direction;
    Engine nextActor;
    Engine escort;
    static Engine allHead; //first in linked list of ALL actors
    int kind;

    public int[] counters;

    int posX;
    int posY;
    int tileX;
    int tileY;

    int[] counters2;
    private int[][] cellGrid;
    static int originX, originY; // camera offset
    private long timer;
    private int frameCount;
    AudioSpriteManager animator;


    static Engine player;
    static Engine partner;
    private Engine blocker;

    static Engine selectedActor;

    private static int cooldownA, cooldownB, cooldownC, cooldownD;

    private static int[] animFrameTable = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};


    private static int[] altStepTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};

    private static int[] moveScratch;
    public static short[] dataWords = new short[400];
    public static short[] dirTable = new short[10];

    private static int[][] objectTable = new int[100][5];

    private static int[] mapCoords, altPixels;
    private static int frameWidthA, frameHeightA, altWidth, altHeight;
    private static int[] gridColumnOffsets = {0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};

    private static int[] cursorTable = {4, 28};
    private static Engine[] actorPool;

    // 3x3 key grid mapped to directions, centre has none
    private static int[] keypadDirections = {4, 0, 5, 2, -1, 3, 6, 1, 7};

    private static int[] workBuffer = new int[32];
    private static byte[] byteData;


    /**
     * Fades and draws the 20-entry trail ring; each entry holds fixed-point x and y, life in ms,
     * an alternating side (0/1) and the direction it was dropped with.
     */
    public final void drawTrail() {
        for (int i = 0; i < 20; i++) {
            if (cellGrid[i][2] > 0) {
                cellGrid[i][2] -= Game.frameElapsed;
                // Clamping keeps the life non-negative; a negative value shifted into the top byte
                // would set the mask's sign bits.
                if (cellGrid[i][2] < 0) {
                    cellGrid[i][2] = 0;
                }
                int screenX = Game.fromFixed(cellGrid[i][0]) - originX;
                int screenY = Game.fromFixed(cellGrid[i][1]) - originY;
                int[] pixels;
                int w, h;

                if (isAirborne()) {
                    // Vertical-motion entries (0 up, 1 down) are offset sideways by 3 px,
                    // horizontal ones up or down, so successive marks alternate sides of the path.
                    if ((cellGrid[i][4] == 0) || (cellGrid[i][4] == 1)) {

                        pixels = mapCoords;
                        w = frameWidthA;
                        h = frameHeightA;
                        if (cellGrid[i][3] == 1) {
                            screenX -= 3;
                        } else {
                            screenX += 3;
                        }
                    } else {
                        pixels = altPixels;
                        w = altWidth;
                        h = altHeight;
                        if (cellGrid[i][3] == 1) {
                            screenY -= 3;
                        } else {
                            screenY += 3;
                        }
                    }
                } else {
                    pixels = altPixels;
                    w = altWidth;
                    h = altHeight;
                    screenY -= altHeight;
                }

                // Remaining life (0 to 2000) is scaled to a byte and placed in the alpha position,
                // then ANDed with each pixel, so fully opaque pixels take exactly that alpha; e.g.
                // 1000 left gives 127, mask 0x7FFFFFFF.
                int alpha = (cellGrid[i][2] * 255 / 2000) << 24;
                alpha = 0xFFFFFF | alpha;

                int length = pixels.length;
                int[] tinted = new int[w * h];
                // Runs over the source length, so pixels must never hold more than w*h entries.
                for (int j = 0; j < length; j++) {
                    tinted[j] = pixels[j] & alpha;
                }
                Game.drawRgbTile(Game.currentGraphics, tinted, 0, w, screenX, screenY, w, h, true);
            }
        }
    }

    /**
     * A side code of 10 counts as a corridor only while nothing blocks this actor.
     */
    private boolean isInCorridor() {

        if (blocker != null) {
            return false;
        }

        if ((cooldownC == 10) || (cooldownD == 10) || (cooldownA == 10) || (cooldownB == 10)) {
            return true;
        }

        return false;
    }

    private void trackRoute() {

        if ((cooldownB != 2) && (cooldownB != 4) && (!isBlockingTile(cooldownB))) {
            return;
        }

        // A new mark is dropped only once the actor is more than TRAIL_SPACING from the newest
        // one; the index wraps at 20, overwriting the oldest.
        if (sumWeights(posX - cellGrid[counters2[2]][0], posY - cellGrid[counters2[2]][1]) > GameConstants.TRAIL_SPACING) {
            int lastTurn = cellGrid[counters2[2]][3];
            counters2[2]++;
            if (counters2[2] >= 20) {
                counters2[2] = 0;
            }
            cellGrid[counters2[2]][0] = posX;
            cellGrid[counters2[2]][1] = posY;
            cellGrid[counters2[2]][2] = 2000;
            // Side alternates from the previous mark, giving a left/right pattern.
            cellGrid[counters2[2]][3] = 1 - lastTurn;
            cellGrid[counters2[2]][4] = counters2[3];
        }
    }

    private void resetToHome() {
        // Puts this actor back in its home state; the partner is stopped too unless its action is
        // already 50.
        changeState(458752, 100);
        changeState2(67, direction, 32);
        stop();
        frameCount = 0;
        if (partner.actionId != 50) {
            partner.stop();
            partner.changeState(524288, 16);
        }
    }

    private boolean updateMovement() {

        int state = currentState();
        boolean isPlayerCaught = player.blocker != null && player.blocker.kind == 29;
        if (isPlayerCaught) {
            // With the player held by a kind-29 actor, diagonal input is dropped and handled as no
            // input.
            if ((state == 5) || (state == 4) || ((state == 7) || (state == 6))) {
                state = -1;
            }
        }
        Engine self = this;
        // Pairs: cooldownA with direction 0, B with 1, C with 2, D with 3; a 9 on the faced side
        // with no blocker sends the actor home.
        boolean resetNeeded = (((self.blocker == null) && (!player.hasStateBit(65536)))
            && (((((cooldownC == 9) && (self.direction == 2)) || ((cooldownD == 9) && (self.direction == 3))) || ((cooldownA == 9)
            && (self.direction == 0))) || ((cooldownB == 9) && (self.direction == 1))));

        if (resetNeeded && this.direction == state) {
            resetToHome();
            return false;
        }

        trackRoute();
        if (inputInRange(24)) {

            // Halves speed each frame while sequence 24..26 plays; e.g. 8 becomes 4.
            if (Game.absValue(velX) > 0) {
                velX -= velX >> 1;
            }

            if (Game.absValue(velY) > 0) {
                velY -= velY >> 1;
            }

            if (isActionDone()) {
                changeState2(2, this.direction, 0);
                velY = 0;
                velX = 0;
            }
            return false;
        }

        if (state == -1) {

            Engine self1 = this;
            boolean autoStop = false;

            if ((self1.blocker == null)) {
                // With no input, moving toward a side whose code is 9 or 10 turns the actor to
                // face it and brakes instead of stopping dead.
                if ((self1.velX < 0) && ((cooldownC == 10) || (cooldownC == 9))) {
                    self1.direction = 2;
                    autoStop = true;
                } else if ((self1.velX > 0) && ((cooldownD == 10) || (cooldownD == 9))) {
                    self1.direction = 3;
                    autoStop = true;
                } else if ((self1.velY < 0) && ((cooldownA == 10) || (cooldownA == 9))) {
                    self1.direction = 0;
                    autoStop = true;
                } else if ((self1.velY > 0) && ((cooldownB == 10) || (cooldownB == 9))) {
                    self1.direction = 1;
                    autoStop = true;
                }
            }
            if (autoStop) {

                if (!inputInRange(2)) {
                    changeState2(2, this.direction, 2);
                    setStateBit(1048576);
                }
                Engine self2 = this;
                self2.velX = stepTowardZeroReverse(self2.velX, GameConstants.SPEED_STEP, 0, self2.hasFlag(1));
                self2.velY = stepTowardZeroReverse(self2.velY, GameConstants.SPEED_STEP, 0, isZero(self2.direction));

                if (self2.velX == 0) {
                    if (self2.velY == 0) {
                        if (!inputInRange(24)) {
                            changeState2(24, self2.direction, 2);
                            self2.frameCount = 0;
                        }
                        self2.setTurnAccel(self2.direction, self2.direction);
                    }
                }
                return true;
            }

            stop();
            if (hasPendingCommand()) {
                stop();
                return true;
            }

            // After more than 10 frames of movement, letting go plays sequence 24 instead of
            // resetting straight to standing.
            if ((frameCount > 10) && !hasStateBit(65536)) {
                if (!inputInRange(2) && !inputInRange(24)) {
                    changeState2(24, this.direction, 2);
                    frameCount = 0;
                }
            } else {
                changeState2(2, direction, 0);
                changeState(393216, 0);
                setVelX(0);
                setVelY(0);
                setTurnAccel(direction, direction);
                frameCount = 0;
            }
            return true;
        } else {

            int lean = 0;
            timer = 0L;
            frameCount++;

            int dir = this.direction;
            int want = state;
            Engine self1 = this;

            boolean ok;
            if (want <= 3) {
                if (self1.isFactory()) {
                    self1.counters2[3] = want;
                }
                ok = true;
            } else {
                boolean wantsDiagonal = ((want == 4) || (want == 5)) || ((want == 6) || (want == 7));
                // A diagonal is accepted only when the current direction is neither of its two
                // components; otherwise the old direction's walk sequence is kept.
                ok = !wantsDiagonal || (want == 4) && ((dir != 0) && (dir != 2)) || (want == 5) && ((dir != 0) && (dir != 3)) || (want == 6) && ((dir != 1) && (dir != 2)) || (want == 7) && ((dir != 1) && (dir != 3));
            }

            if (ok) {

                changeState2(8, state, 0);

                if (state != this.direction) {
                    setTurnAccel(state, this.direction);
                    Engine self2 = this;
                    int oldDir = self2.direction;
                    int newDir = state;
                    // A straight reversal adds half the current speed on that axis to the turn
                    // accumulator, signed by facing, so the lean below slows the turn.
                    boolean needBrake = (newDir == 2 && oldDir == 3) || ((newDir == 3 && oldDir == 2) || ((newDir == 0 && oldDir == 1) || (newDir == 1 && oldDir == 0)));
                    int accX = needBrake ? Math.abs(this.velX) >> 1 : 0;
                    int accY = needBrake ? Math.abs(this.velY) >> 1 : 0;
                    Engine self3 = this;
                    self2.accumX += self3.hasFlag(1) ? -accX : accX;
                    self2.accumY += isZero(state) ? -accY : accY;
                }
                direction = state;

                if (isInCorridor()) {
                    if ((direction != 2) && (direction != 3)) {
                        accumY = stepTowardZero(accumY, GameConstants.SPEED_STEP, 0, isZero(this.direction));
                        lean = accumY;
                    } else {
                        Engine self2 = this;
                        accumX = stepTowardZeroReverse(accumX, GameConstants.SPEED_STEP, 0, self2.hasFlag(1));
                        lean = accumX;
                    }
                    // Lean is forced to zero or below, so it can only reduce CORRIDOR_SPEED.
                    if (lean > 0) {
                        lean = -lean;
                    }
                }
            } else {
                changeState2(8, this.direction, 0);
            }

            if (isInCorridor()) {
                Engine self2 = this;
                velX = stepTowardZeroReverse(velX, GameConstants.SPEED_STEP, 0, self2.hasFlag(1));
                if (velY != 0) {
                    velY = stepTowardZero(velY, GameConstants.SPEED_STEP, 0, velY < 0);
                }
            }

            if (!isInCorridor()) {
                applyVelocity(GameConstants.WALK_SPEED, state);
            } else {
                applyVelocity(GameConstants.CORRIDOR_SPEED + lean, state);
            }
        }
        return true;
    }

    /**
     * Order sets priority when several flags are held: diagonals first, then down, up, left,
     * right; -1 means no input.
     */
    private static int currentState() {
        if (blockedBottom || chargingFlag) {
            return 5;
        }
        if (flagTouchingRight || flagHitCeiling) {
            return 7;
        }
        if (autoPlay || boosted) {
            return 4;
        }
        if (exiting || brakeHeld) {
            return 6;
        }
        if (loaded || dead) {
            return 1;
        }
        if (autoTurn || dirty) {
            return 0;
        }
        if (blockedFlag || canMove) {
            return 2;
        }
        if (blockedRight || canTurn) {
            return 3;
        }
        return -1;
    }

    /**
     * True exactly for flags that map to a direction with a downward part (1, 6, 7).
     */
    private static boolean anyStateActive() {
        if ((loaded || dead) || (exiting || brakeHeld) || (flagTouchingRight || flagHitCeiling)) {
            return true;
        }
        return false;
    }

    private static int directionBetween(int dx, int dy) {
        // Ties go vertical.
        if (Game.absValue(dx) > Game.absValue(dy)) {
            if (dx < 0) {
                return 2;
            }
            return 3;
        }
        if (dy < 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Horizontal only when the integer ratio exceeds 2, i.e. |num| at least 3*|den|; e.g. 6/2
     * gives horizontal, 5/2 vertical. A zero den is treated as 1.
     */
    private static int quadrantOf(int num, int den) {
        if (den == 0) {
            den = 1;
        }
        if (Game.absValue(num) / Game.absValue(den) > 2) {
            if (num < 0) {
                return 2;
            }
            return 3;
        }
        if (den < 0) {
            return 0;
        }
        return 1;
    }

    private void faceToward(Engine other) {
        // Same tile leaves facing unchanged; setMoving(true) matches the left-moving case in
        // changeState2.
        if (other.tileX > tileX) {
            setMoving(false);
            return;
        }
        if (other.tileX < tileX) {
            setMoving(true);
        }
    }

    private int applyBoost(int value, int mode) {
        if (hasFlag(4)) {
            if (mode == 1) {
                return value + 1;
            }
            if (mode == 0) {
                return value + 2;
            }
        }
        return value;
    }

    /**
     * Sequences come in triples: base for side, base+1 for down, base+2 for up; flag 1 set means
     * facing left.
     */
    private void changeState2(int state, int dir, int frame) {

        // State bit 65536 swaps the stand, walk and 46 sequences for alternates, further chosen by
        // bit 262144.
        if (hasStateBit(65536)) {
            if (state == 2) {
                state = hasStateBit(262144) ? 150 : 85;
            } else if (state == 8) {
                state = hasStateBit(262144) ? 153 : 88;
            } else if (state == 46) {
                state = hasStateBit(262144) ? 159 : 94;
            }
        }

        if ((dir == 2) || (dir == 4) || (dir == 6)) {

            queueAction(state, frame);
            setFlag(1);
        } else if ((dir == 3) || (dir == 5) || (dir == 7)) {
            queueAction(state, frame);
            clearFlag(1);
        } else if (dir == 1) {
            queueAction(state + 1, frame);
            // Vertical moves keep the previous facing when velX is zero.
            if (velX < 0) {
                setMoving(true);
            } else if (velX > 0) {
                setMoving(false);
            }
        } else if (dir == 0) {
            queueAction(state + 2, frame);
            if (velX < 0) {
                setMoving(true);
            } else if (velX > 0) {
                setMoving(false);
            }
        }
    }

    /**
     * True while the animator shows any of the three variants queued by changeState2 for this
     * base.
     */
    private boolean inputInRange(int base) {
        int seq;
        if ((seq = animator.getSequenceIndex()) < base || seq > base + 2) {
            return false;
        }
        return true;
    }

    /**
     * In a corridor, straight moves keep the other axis's speed; unknown states leave velocity
     * untouched.
     */
    private void applyVelocity(int amount, int state) {
        if (state == 2) {
            setVelX(-amount);
            if (!isInCorridor()) {
                setVelY(0);
                return;
            }
        } else if (state == 3) {
            setVelX(amount);
            if (!isInCorridor()) {
                setVelY(0);
                return;
            }
        } else if (state == 1) {

            if (!isInCorridor()) {
                setVelX(0);
            }

            setVelY(amount);
            return;
        } else if (state == 0) {
            if (!isInCorridor()) {
                setVelX(0);
            }
            setVelY(-amount);
            return;
        } else if (state == 4) {
            // 7/10 approximates 1/sqrt(2) so diagonal speed matches straight speed; amount 100
            // gives 70 on each axis, about 99 in total. Codes: 4 up-left, 5 up-right, 6 down-left,
            // 7 down-right.
            setVelX(-amount * 7 / 10);
            // Reads velX just set, so the axes always share one magnitude.
            setVelY(velX);
            return;
        } else if (state == 6) {
            setVelX(-amount * 7 / 10);
            setVelY(-velX);
            return;
        } else if (state == 5) {
            setVelX(amount * 7 / 10);
            setVelY(-velX);
            return;
        } else if (state == 7) {
            setVelX(amount * 7 / 10);
            setVelY(velX);
            return;
        } else {
            return;
        }
    }

    private boolean isBoss() {
        if (kind == 29) {
            return true;
        }
        return false;
    }

    private boolean moveTowardTarget(int tx, int ty, int speed, int range, int anim, Engine target) {
        int dxT = tx - posX;
        int dyT = ty - posY;
        int dist;
        // Range must be positive: then any distance reaching the division below is at least range
        // and never zero.
        if ((dist = sumWeights(dxT, dyT)) < range) {
            stop();
            return true;
        }
        if (!Scene.isScripted() && hasFlag(4) && !isBoss()) {
            int dir = this.direction;
            if (target != null) {
                dir = directionBetween(target.posX - posX, target.posY - posY);
            }
            if (dir != this.direction) {
                this.direction = dir;
            }
        }
        if (anim != -1) {
            if (hasFlag(4) && !isBoss()) {
                changeState2(anim, this.direction, 0);
            } else {
                queueAction(anim, 0);
            }
        }
        // Scales the offset to the given speed along the straight line to the target.
        setVelX(Game.divFixed(Game.mulFixed(speed, dxT), dist));
        setVelY(Game.divFixed(Game.mulFixed(speed, dyT), dist));
        return false;
    }

    private boolean moveTowardX(int tx, int speed, int range, int anim) {
        int dxT;
        if (Game.absValue(dxT = tx - posX) < range) {
            stop();
            return true;
        }
        queueAction(anim, 0);
        setMoving(dxT < 0);
        if (dxT > 0) {
            setVelX(speed);
        } else {
            setVelX(-speed);
        }
        return false;
    }

    private boolean moveTowardY(int tx, int ty, int speed, int range) {
        int dxT = tx - posX;
        int dyT = ty - posY;
        int dist = sumWeights(dxT, dyT);
        // Uses <= so range 0 still stops on arrival before dividing.
        if (dist <= range) {
            stop();
            return true;
        }
        setMoving(dxT < 0);
        if (dxT != 0) {
            setVelX(Game.divFixed(Game.mulFixed(speed, dxT), dist));
        }
        if (dyT != 0) {
            setVelY(Game.divFixed(Game.mulFixed(speed, dyT), dist));
        }
        return false;
    }

    public final void stop() {
        setVelX(0);
        setVelY(0);
    }

    /**
     * Always clears the accumulators; in a corridor a real turn seeds them at WALK_SPEED against
     * the facing.
     */
    private void setTurnAccel(int from, int to) {
        accumX = 0;
        accumY = 0;
        if (from == to) {
            return;
        }
        if (isInCorridor()) {
            Engine self = this;
            accumX = !self.hasFlag(1) ? GameConstants.WALK_SPEED : -GameConstants.WALK_SPEED;
            accumY = !isZero(from) ? GameConstants.WALK_SPEED : -GameConstants.WALK_SPEED;
        }
    }

    /**
     * 49, 50 and 110 are the idle sequences queued by updateInput.
     */
    private boolean hasPendingCommand() {
        if ((animator.getSequenceIndex() != 49) && (animator.getSequenceIndex() != 50) && (animator.getSequenceIndex() != 110)) {
            return false;
        }
        return true;
    }

    private void updateInput() {

        if ((isAirborne() && inputInRange(2)) || (!isAirborne() && (animator.getSequenceIndex() == 2))) {

            // Timer counts ms of standing; after 4000 one idle sequence plays and the count
            // restarts.
            if (timer > 4000L) {
                Engine self = this;
                if (isThreatenedNearby() && (player == self) && !isAirborne()) {
                    self.queueAction(110, 2);
                } else if (Game.randomRange(0, 100) < 50) {
                    self.queueAction(49, 2);
                } else {
                    self.queueAction(50, 2);
                }
                timer = 0L;
            } else {
                timer += (long) Game.frameElapsed;
            }
        }

        if (isActionDone() && hasPendingCommand()) {
            if (isAirborne()) {
                changeState2(2, direction, 0);
                return;
            }
            queueAction(2, 0);
        }
    }

    private void clearPowerState() {
        changeState(393216, 0);
    }

    private int nearestGhostDistance() {
        Engine ghost = allHead;
        int best = -1;
        int dist = -1;
        // Walks the escort chain, counting only visible kind-29 actors ahead of the player along
        // its facing axis.
        for (; ghost != null; ghost = ghost.escort) {

            if ((ghost.hasFlag(4096)) && ((ghost != this) && ((ghost != player.blocker) && ((ghost.kind == 29) && (ghost.actionId != 1003))))) {

                if ((((player.direction == 2) && (ghost.tileX < player.tileX)) || ((player.direction == 3) && (ghost.tileX > player.tileX))) && (((player.direction == 2) || (player.direction == 3)))) {
                    dist = Game.absValue(player.tileX - ghost.tileX);
                } else if ((((player.direction == 0) && (ghost.tileY < player.tileY)) || ((player.direction == 1) && (ghost.tileY > player.tileY))) && (((player.direction == 0) || (player.direction == 1)))) {
                    dist = Game.absValue(player.tileY - ghost.tileY);
                }
                // Keeps the largest distance seen; 68 or more reports -1.
                if ((best == -1) || (best < dist)) {
                    best = dist;
                }
            }
        }
        if (best >= 68) {
            best = -1;
        }
        return best;
    }
}
