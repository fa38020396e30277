/**
 * Each instance is one actor in a singly linked list that starts at firstEntity and follows
 * nextActor. The static fields hold state shared by every actor, so only one value exists at a
 * time, whichever actor wrote it last. posX and posY are fixed point; tileX and tileY are the same
 * position in whole pixels, and dividing by 12 gives the tile grid cell.
 */
final class Engine implements GameConstants {
    private static int[] altStepTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static boolean paused = false;
    private int moveFlags;
    public int actionId;
    private int aimX;
    public int direction;
    private static int savedX;
    private static int savedY;
    private static boolean autoTurn;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean canMove;
    private static boolean canTurn;
    public static long lastActionTime;
    private static int[][] objectTable = new int[100][5];
    private static int[] animTable = {0, 0, 78, 78, 94, 0, 0, 0, 0};
    private static Engine focusOwner;
    private static Engine[] actorPool;
    public static Engine activeObject;
    static int originX;
    static int originY;
    static Engine anchorEntity;
    private static Engine focusEntity;
    static int bonusState;
    private static int elapsedTicks;
    private int idleTicks;
    private static Engine bossActor2;
    private static boolean blockedRight2;
    private static boolean detecting;
    private static byte[] byteBuffer;
    private static PathFinder spriteSheet;
    Engine nextActor;
    static Engine firstEntity;
    Engine escort;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velX;
    private int velY;
    int cooldown;
    int flags;
    short[] attributes;
    int[] counters2;
    private int chargeLevel;
    private int animStep;
    private long timer;
    AudioSpriteManager animator;
    public static Engine defaultObject;
    public static Engine enemyRef;
    private static Engine activePlayer;
    static Engine player;
    static Engine partner;
    public Engine target;
    private static Engine activeTarget;
    private static boolean flagC;
    private static int[] dirTableB = {-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBoundsB;
    public static short[] dataWords = new short[400];

    /**
     * Carries the player along a line from this actor to its linked target actor. At most one
     * actor holds the player at a time; the holder is recorded in activeTarget.
     */
    private void chaseTarget() {
        // attributes[6] is the id of the linked actor, with -1 meaning none. The lookup result is
        // cached in target after the first success.
        if (attributes[6] == -1) {
            return;
        }
        if (target == null) {
            target = findActor(attributes[6], false);
        }
        if (target == null) {
            return;
        }
        // Drop the claim once the player has left movement state 196608 by some other route.
        if (player.moveFlags != 196608 && activeTarget == this) {
            activeTarget = null;
        }
        // 1 when the player is outside the horizontal span between this anchor and its target
        int crossed = this.posX < target.posX && (player.posX < this.posX || player.posX > target.posX)
                || this.posX > target.posX && (player.posX > this.posX || player.posX < target.posX) ? 1 : 0;
        // While holding, leaving the span drops the player by its own bounding height and hands it
        // back to state 131072.
        if (activeTarget == this) {
            if (crossed != 0) {
                player.posY += GameCanvas.toFixed(player.bounds[3] - player.bounds[1]);
                player.changeState(131072, 101, 0);
                activeTarget = null;
            }
            return;
        }
        int[] box;
        (box = new int[4])[0] = tileX;
        box[1] = tileY;
        box[2] = target.tileX;
        box[3] = target.tileY;
        // A level line would give the box zero height, so it is given 3 pixels.
        if (box[1] == box[3]) {
            box[3] += 3;
        }
        if (!interactionBlocked() && crossed == 0 && lineIntersects(box, player.bounds) && player.moveFlags == 131072 && tileAt(player.tileX / 12, player.tileY / 12 + 1) < 1
                && (player.actionId == 102 || player.actionId == 103)) {
            int startX = this.posX;
            int startY = this.posY;
            int targetX = target.posX;
            int targetY = target.posY;
            int playerX = player.posX;
            int ty = targetY;
            int tx = targetX;
            int sy = startY;
            int sx = startX;
            int slope;
            int newY;
            int playerVelY;
            // height of the line between both anchors at the player's x position
            if ((newY = sy == ty ? ty : GameCanvas.divFixed(slope = GameCanvas.mulFixed(playerX - sx, ty - sy), tx - sx) + sy) - GameCanvas.toFixed(player.bounds[1])
                    < GameCanvas.mulFixed(playerVelY = player.velY, GameState.gravityScale) << 1) {
                player.posY = newY;
                if (attributes[7] == 0) {
                    player.changeState(196608, 0, 0);
                } else {
                    player.changeState(196608, 26, 0);
                    // The vertical speed follows the slope at a fixed horizontal speed: |dy| *
                    // chaseSpeed / |dx|. A drop of 50 over a run of 100 gives half of chaseSpeed.
                    int speed = GameCanvas.mulFixed(GameCanvas.absValue(this.posY - target.posY), GameConstants.chaseSpeed);
                    player.velY = GameCanvas.divFixed(speed, GameCanvas.absValue(this.posX - target.posX));
                    // A negative product means the two deltas have opposite signs, and the player
                    // slides toward negative x.
                    if (GameCanvas.mulFixed(this.posX - target.posX, this.posY - target.posY) < 0) {
                        player.setMoving(true);
                        player.velX = -GameConstants.chaseSpeed;
                    } else {
                        player.setMoving(false);
                        player.velX = GameConstants.chaseSpeed;
                    }
                }
                activeTarget = this;
            }
        }
    }

    /**
     * Lets the player latch on from below, climb over the top, or grab from the side of the box
     * between this actor and its target.
     */
    private void pursue() {
        if (attributes[6] == -1) {
            return;
        }
        if (target == null) {
            target = findActor(attributes[6], false);
        }
        if (target == null) {
            return;
        }
        int[] box;
        (box = new int[4])[0] = tileX;
        box[1] = tileY;
        box[2] = target.tileX;
        box[3] = target.tileY;
        if (!interactionBlocked() && lineIntersects(box, player.bounds) && tileAt(player.tileX / 12, (player.bounds[3] + 1) / 12) <= 1) {
            // Latches only when the player is standing still or moving toward this actor, and its
            // top is below the box top.
            if (player.moveFlags == 131072 && (player.movesToward(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > box[1]) {
                player.haltMotion();
                player.posX = posX;
                if (attributes[7] == 2) {
                    player.changeState(196608, 27, 0);
                } else {
                    player.changeState(196608, 32, 0);
                }
                activeTarget = this;
                return;
            }
            if (player.actionId == 34) {
                if (player.bounds[1] <= box[1]) {
                    player.haltMotion();
                    // Sets the tile and fixed coordinates together so they stay in step.
                    player.tileY = tileY + (player.bounds[3] - player.bounds[1]);
                    player.posY = GameCanvas.toFixed(player.tileY);
                    player.changeState(196608, 36, 0);
                    return;
                }
            } else if (player.bounds[1] < box[1] && grabRequested() && player.moveFlags == 65536) {
                player.changeState(196608, 37, 0);
                // The player is placed one pixel beside this actor, on the side it already stands,
                // and made to face it.
                if (player.tileX > tileX) {
                    player.tileX = tileX + 1;
                } else {
                    player.tileX = tileX - 1;
                }
                activeTarget = this;
                player.posX = GameCanvas.toFixed(player.tileX);
                player.setMoving(player.tileX > tileX);
                rewindTurn();
                return;
            }
        } else if (activeTarget == this) {
            player.changeState(131072, 103, 0);
            activeTarget = null;
            if (attributes[7] == 2) {
                onRelease();
            }
        }
    }

    /**
     * attributes[10] is the id of the exit actor whose position the player and partner are moved
     * to in phase 1.
     */
    private void attackPlayer() {
        if (attributes[10] == -1) {
            return;
        }
        Engine other;
        if ((other = findActor(attributes[10], false)) == null) {
            return;
        }
        if (rectsOverlap(bounds, player.bounds)) {
            if (!isAltMode()) {
                player.velX = 0;
            }
            player.setStateFlag(2);
            if (player.moveFlags == 65536 || player.moveFlags == 393216) {
                // Flag 128 makes the mode reset run only once per contact. It is cleared again
                // when the bounds stop overlapping.
                if (!hasFlag(128)) {
                    setFlag(128);
                    GameState.setMode(0);
                    GameState.pendingAction = 0;
                }
                player.haltMotion();
                partner.haltMotion();
                if (player.moveFlags == 393216) {
                    player.setMoveAction(393216, 0);
                    player.playAnimation(2, player.direction, 0);
                } else {
                    player.changeState(65536, 0, 0);
                }
                if (GameState.phase == 1) {
                    player.setPosition(other.posX, other.posY);
                    partner.setPosition(other.posX, other.posY);
                    if (isAltMode()) {
                        // In alt mode control switches to defaultObject and enemyRef instead of
                        // restoring the normal pair.
                        player = defaultObject;
                        partner = enemyRef;
                        focusEntity = player;
                        player.setMoveAction(393216, 0);
                        partner.setMoveAction(524288, 15);
                        defaultObject.clearStateFlag(131072);
                        defaultObject.clearStateFlag(1073741824);
                    } else {
                        restorePlayers();
                    }
                    Engine playerRef = player;
                    Engine otherRef = other;
                    // Both warped actors take their facing from flag 1 of the exit actor.
                    playerRef.setMoving(other.hasFlag(1));
                    Engine partnerRef = partner;
                    Engine otherRef2 = other;
                    partnerRef.setMoving(other.hasFlag(1));
                    player.setStateFlag(16384);
                    player.onWarped();
                    GameState.setDelay(10);
                    GameState.pendingAction = 0;
                    return;
                }
            }
        } else {
            clearFlag(128);
        }
    }

    /**
     * Measures between the vertical centres, since tileY is the bottom edge. animStep acts as each
     * actor's radius.
     */
    private static boolean collides(Engine first, Engine second) {
        int[] bounds = first.bounds;
        int firstX = first.tileX;
        int firstY = first.tileY - (bounds[3] - bounds[1] >> 1);
        int[] bounds2 = second.bounds;
        int secondX = second.tileX;
        int secondY = second.tileY - (bounds2[3] - bounds2[1] >> 1);
        int dx = GameCanvas.absValue(firstX - secondX);
        int dy = GameCanvas.absValue(firstY - secondY);
        if (GameCanvas.sqrtFixed(dx * dx + dy * dy) < first.animStep + second.animStep) {
            return true;
        }
        return false;
    }

    private void updateAction2() {
        // Player state flag 256 limits contact damage to one hit. It is not cleared in this
        // method.
        if (rectsOverlap(bounds, player.bounds) && !player.hasStateFlag(256)) {
            player.applyDamage(1, this);
            player.setStateFlag(256);
        }
        switch (actionId) {
            case 1000:
            case 1010:
                if (isReady()) {
                    int state;
                    int zero = 0;
                    Engine self = this;
                    timer = zero;
                    // attributes[9] chooses the attack variant: 0 goes to 1001, 1 goes to 1009,
                    // and anything else goes to 1007.
                    switch (attributes[9]) {
                        case 0:
                            state = 1001;
                            break;
                        case 1:
                            state = 1009;
                            break;
                        default:
                            state = 1007;
                            break;
                    }
                    // savedX and savedY are static, so they hold the start point of whichever
                    // actor last left the waiting state.
                    savedY = posY;
                    savedX = posX;
                    changeState(0, state, 0);
                    if (attributes[9] == 2) {
                        setVelY(-GameConstants.riseScale * GameCanvas.toFixed(attributes[10]));
                    }
                    Engine spawned;
                    // Spawns a kind 33 actor facing the same way. In this method, state 1006
                    // removes an actor once its animation ends.
                    Engine spawnedRef = spawned = createActor(33, 1, tileX, tileY, 0, 0, 0);
                    Engine owner = this;
                    spawnedRef.setMoving(hasFlag(1));
                    spawned.changeState(0, 1006, 0);
                    return;
                }
                break;
            case 1001:
            case 1009:
                if (countUp(1) > 6) {
                    int zero = 0;
                    Engine self = this;
                    timer = zero;
                    int counter = 0;
                    Engine owner = this;
                    counters2[0] = counter;
                    // Leaves timer at 1, not 0.
                    timer += 1L;
                    changeState(0, 1003, 0);
                    if (aimX == 1009) {
                        Engine self2 = this;
                        setVelX((hasFlag(1) ? -1 : 1) * GameConstants.jumpVelX);
                        setVelY(GameConstants.jumpVelY);
                        return;
                    }
                }
                break;
            case 1003:
                if (countUp(1) > 7) {
                    changeState(0, 1004, 0);
                    return;
                }
                break;
            case 1004:
            case 1006:
            case 1011:
                if (isAnimationDone()) {
                    if (actionId == 1006) {
                        Engine self = this;
                        remove(true);
                        return;
                    }
                    if (attributes[9] == 2) {
                        changeState(0, 1010, 0);
                    } else {
                        changeState(0, 1000, 0);
                    }
                    short s1 = attributes[11];
                    Engine self = this;
                    // Waiting restarts with timer set to attributes[11].
                    timer = s1;
                    // A nonzero attributes[12] returns the actor to the saved x position.
                    // Otherwise it turns around.
                    if (attributes[12] != 0) {
                        posX = savedX;
                        tileX = GameCanvas.fromFixed(posX);
                        return;
                    }
                    Engine owner = this;
                    setMoving(!hasFlag(1));
                }
                break;
            case 1007:
            case 1008:
                velY += GameConstants.gravity;
                if (velY > GameConstants.maxFallSpeed) {
                    velY = GameConstants.maxFallSpeed;
                }
                // Lands within 12 pixels of the saved height and snaps exactly to it.
                if (posY >= savedY - GameCanvas.toFixed(12)) {
                    posY = savedY;
                    tileY = GameCanvas.fromFixed(posY);
                    changeState(0, 1011, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when flag 1 matches whether the other actor lies strictly to the right. An equal tileX
     * counts as left.
     */
    private boolean facesTarget(Engine other) {
        boolean facing = other.tileX > tileX;
        Engine owner = this;
        if (facing == hasFlag(1)) {
            return true;
        }
        return false;
    }

    private void updateMoving() {
        switch (actionId) {
            case 1002:
                if (this.target == null) {
                    // The marker sits at the bottom edge of the 224-pixel view when attributes[8]
                    // is 1, otherwise 100 pixels below the top.
                    this.target = createActor(15, 7, tileX, attributes[8] == 1 ? originY + 224 : originY + 100, 0, 0, 0);
                    this.target.cooldown = 150;
                    addActor(this.target);
                }
                if (isReady()) {
                    changeState(0, attributes[8] == 1 ? 1004 : 1003, 0);
                    // With attributes[8] equal to 0 the actor appears 70 pixels above the marker.
                    // The marker is removed right after.
                    setPosition(this.target.posX, this.target.posY - (attributes[8] == 0 ? GameCanvas.toFixed(70) : 0));
                    Engine spawnedTarget;
                    (spawnedTarget = this.target).remove(true);
                    this.target = null;
                    return;
                }
                break;
            case 1003:
            case 1004:
                {
                    // A nonzero attributes[9] sets a fixed rise speed, reversed while the player
                    // has state flag 128. Otherwise the speed accelerates in the direction chosen
                    // by attributes[8].
                    if (attributes[9] != 0) {
                        velY = -GameConstants.riseScale * GameCanvas.toFixed(attributes[9]);
                        if (player.hasStateFlag(128)) {
                            velY = -velY;
                        }
                    } else {
                        velY = accelerate(velY, GameConstants.accelStep, GameConstants.maxStep, attributes[8] == 1);
                    }
                    if (rectsOverlap(bounds, player.bounds)) {
                        checkContact(activePlayer);
                    }
                    // removed once it leaves the visible area plus a margin
                    if (bounds[1] >= originY - 70 && bounds[3] <= originY + 224 + 70) {
                        break;
                    }
                    Engine self = this;
                    remove(true);
                    break;
                }
            default:
                break;
        }
    }

    private void updateCooldown() {
        if (actionId != 1003) {
            checkContact(player);
        }
        // A negative attributes[13] disables the cycle, and state flag 4 pauses it.
        if (attributes[13] >= 0 && !hasStateFlag(4)) {
            switch (actionId) {
                case 1001:
                    if (countUp(GameCanvas.frameElapsed) >= attributes[15]) {
                        int zero = 0;
                        Engine self = this;
                        timer = zero;
                        changeState(0, 1002, 0);
                        return;
                    }
                    break;
                case 1002:
                    if (isAnimationDone()) {
                        changeState(0, 1003, 0);
                    }
                    break;
                case 1003:
                    {
                        short s1 = attributes[14];
                        // The first pass through 1003 waits attributes[13]. Once state flag 2 is
                        // set, later passes wait attributes[14]. Flag 2 is never cleared here.
                        if (!hasStateFlag(2)) {
                            s1 = attributes[13];
                        }
                        if (countUp(GameCanvas.frameElapsed) >= s1) {
                            int zero = 0;
                            Engine self = this;
                            timer = zero;
                            setStateFlag(2);
                            changeState(0, 1000, 0);
                            return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private void maybeWander() {
        // Only acts to the right of x = originX + 160 while falling in state 1002.
        if (actionId == 1002 && velY > 0 && posX > originX + 160 && GameCanvas.randomRange(0, 10) > 6) {
            setVelY(GameCanvas.randomRange(-5, 2));
        }
    }

    private void updateBehavior2() {
        // Vertical centre of the active player, in fixed point.
        int centerY = GameCanvas.toFixed(activePlayer.bounds[1] + activePlayer.bounds[3] >> 1);
        switch (actionId) {
            case 1000:
                // flagC is static, so after the first actor of this kind sets it, no later actor
                // creates a marker here.
                if (!flagC) {
                    if (target == null) {
                        target = createActor(15, 1, tileX, bounds[1], 0, 0, 0);
                        target.setFlag(flags);
                        target.target = this;
                    }
                    flagC = true;
                }
                if (target != null) {
                    target.setPosition(posX, GameCanvas.toFixed(bounds[1]));
                }
                // After attributes[9] * 1000 accumulated frameElapsed units the actor stops and
                // sets flag 1048576. The early return also skips the contact check and stops
                // idleTicks from growing.
                if (idleTicks > attributes[9] * 1000) {
                    setVelX(0);
                    setVelY(0);
                    setFlag(1048576);
                    return;
                }
                faceToward(player);
                if (posY != centerY) {
                    int speed = GameCanvas.absValue(GameCanvas.toFixed(attributes[8]));
                    setVelY(activePlayer.posY > posY ? speed : -speed);
                    // An overshoot past the centre line is snapped back onto it.
                    if (velY < 0 && posY < centerY || velY > 0 && posY > centerY) {
                        setVelY(0);
                        posY = centerY;
                    }
                    break;
                }
                // Horizontal range is checked only once the actor is exactly level with the
                // centre, and only while focusOwner is empty.
                if (inRange(activePlayer.posX, GameCanvas.toFixed(attributes[7]), GameConstants.rangeTolerance, 0) && isReady() && focusOwner == null) {
                    changeState(0, 1002, 0);
                }
                break;
            case 1002:
                {
                    checkContact(activePlayer);
                    break;
                }
            case 1004:
                if (bounds[1] > originY + 224) {
                    Engine self = this;
                    remove(true);
                }
                break;
            case 1011:
            case 1013:
                if (isAnimationDone()) {
                    Engine self = this;
                    remove(true);
                }
                break;
            case 1014:
                setVelY(GameCanvas.absValue(GameCanvas.toFixed(attributes[8])));
                if (rectsOverlap(bounds, player.bounds)) {
                    changeState(0, 1013, 0);
                }
                break;
            case 1016:
                // chargeLevel grows by 30 per frame only once something else has made it nonzero.
                if (chargeLevel != 0) {
                    chargeLevel += 30;
                    if (isAnimationDone()) {
                        Engine self = this;
                        remove(true);
                    }
                }
                break;
            default:
                break;
        }
        // Contact damages only during states up to 1002, or while the active player has state flag
        // 128. A hit moves the actor to 1003.
        if (actionId <= 1002 || activePlayer.hasStateFlag(128)) {
            collideWith(activePlayer);
            if (rectsOverlap(player.bounds, bounds)) {
                player.applyDamage(1, this);
                changeState(0, 1003, 0);
            }
        }
        idleTicks += GameCanvas.frameElapsed;
    }

    private void checkTrigger() {
        if (actionId == 1051) {
            // Tile type 2 under the centre, or the player's hit box, ends the flight. Only the
            // player hit deals damage.
            if (tileAt((bounds[0] + bounds[2] >> 1) / 12, (bounds[1] + bounds[3] >> 1) / 12) == 2 || rectsOverlap(attackBoundsB, player.hitBox)) {
                changeState(0, 1052, 0);
                if (rectsOverlap(attackBoundsB, player.hitBox)) {
                    player.applyDamage(1, this);
                }
                return;
            }
            for (Engine other = firstEntity; other != null; other = other.nextActor) {
                if (other.hasFlag(4096) && other.kind == 57 && rectsOverlap(bounds, other.bounds)) {
                    changeState(0, 1052, 0);
                    int delay = 6;
                    // elapsedTicks is static and shared by all actors.
                    elapsedTicks = 6;
                    return;
                }
            }
        }
    }

    private void updateHold() {
        // Requires the player's x to lie strictly between the left and right edges, not just any
        // overlap.
        if (rectsOverlap(bounds, player.bounds) && player.tileX > bounds[0] && player.tileX < bounds[2]) {
            // Flag 128 marks that this actor has already claimed the player, so the claim is made
            // once.
            if (!hasFlag(128)) {
                player.blocker = this;
                player.setStateFlag(8388608);
                setFlag(128);
                return;
            }
        } else {
            if (hasFlag(128)) {
                clearFlag(128);
                player.clearStateFlag(8388608);
            }
            // Another actor's claim on the player is left untouched.
            if (player.blocker == this) {
                player.blocker = null;
            }
        }
    }

    private void updateGrab() {
        // Acts only during animation sequence 1.
        if (animator.getSequenceIndex() == 1) {
            if (rectsOverlap(bounds, player.bounds) && player.tileX > bounds[0] && player.tileX < bounds[2]) {
                if (player.blocker != this) {
                    // A player above the top edge is pulled down onto it, but only when no other
                    // blocker holds it.
                    if (player.blocker == null && player.posY < GameCanvas.toFixed(bounds[1])) {
                        player.posY = GameCanvas.toFixed(bounds[1]);
                    }
                    player.blocker = this;
                    player.setStateFlag(16777216);
                }
            } else if (player.blocker == this) {
                player.blocker = null;
                player.clearStateFlag(16777216);
            }
            if (rectsOverlap(bounds, player.bounds) && partner.tileX > bounds[0] && partner.tileX < bounds[2]) {
                if (partner.blocker != this) {
                    if (partner.blocker == null && partner.posY < GameCanvas.toFixed(bounds[1])) {
                        partner.posY = GameCanvas.toFixed(bounds[1]);
                    }
                    partner.blocker = this;
                    partner.setStateFlag(16777216);
                    return;
                }
            } else if (partner.blocker == this) {
                partner.blocker = null;
                partner.clearStateFlag(16777216);
            }
        }
    }

    private void updateZone() {
        int[] box;
        (box = new int[4])[0] = attributes[2] + attributes[7];
        box[1] = attributes[3] + attributes[8];
        box[2] = box[0] + attributes[9];
        box[3] = box[1] + attributes[10];
        switch (actionId) {
            case 1000:
                if (rectsOverlap(box, player.bounds)) {
                    changeState(0, 1001, 0);
                }
                break;
            case 1001:
                if (tileY >= box[3]) {
                    changeState(0, 1002, 0);
                }
                break;
            case 1003:
                // With attributes[11] equal to 1 the actor stops here instead of returning to the
                // top.
                if (attributes[11] == 1) {
                    this.velY = 0;
                    break;
                }
                if (tileY <= box[1]) {
                    changeState(0, 1000, 0);
                    posY = GameCanvas.toFixed(box[1]);
                }
                break;
            case 1004:
                {
                    int playerVelY;
                    // The player's box is pushed down by half the scaled fall speed, so a fast
                    // fall is caught before it passes the top edge.
                    int halfHeight = GameCanvas.fromFixed(GameCanvas.mulFixed(playerVelY = player.velY, GameState.gravityScale)) >> 1;
                    box[0] = player.bounds[0];
                    box[1] = player.bounds[1] + halfHeight;
                    box[2] = player.bounds[2];
                    box[3] = player.bounds[3] + halfHeight;
                    if (rectsOverlap(bounds, box) && player.velY > 0 && player.tileX > bounds[0] && player.tileX < bounds[2] && GameCanvas.fromFixed(player.bottomPixel) <= bounds[1]) {
                        setAnimation(-1, 0);
                        player.tileX = bounds[0] + bounds[2] >> 1;
                        // The player is set 1 pixel below the top edge, centred on the actor.
                        player.tileY = bounds[1] + 1;
                        player.setPosition(GameCanvas.toFixed(player.tileX), GameCanvas.toFixed(player.tileY));
                        player.changeState(131072, 109, 0);
                    }
                    break;
                }
            default:
                break;
        }
        checkContact(player);
    }

    private boolean tryCatch() {
        // Catching needs the player standing or walking in state 393216, overlapping, and facing
        // and pressing toward this actor. None of the state flags 128, 65536, 1073741824 or
        // 536870912 may be set.
        if (player.kind == 1 && player.moveFlags == 393216 && (player.actionId == 0 || player.actionId == 1) && !player.hasStateFlag(128) && rectsOverlap(bounds, player.bounds)
                && !player.hasStateFlag(65536) && player.actionId != 40 && directionBetween(posX - player.posX, posY - player.posY) == player.direction && inputDirection() == player.direction
                && !player.hasStateFlag(1073741824) && !player.hasStateFlag(536870912)) {
            player.playAnimation(actionId == 1000 ? 82 : 147, player.direction, 2);
            if (actionId == 1000) {
                player.setStateFlag(65536);
            } else {
                // 327680 includes the 65536 bit, so either kind of catch blocks another catch
                // until that bit clears.
                player.setStateFlag(327680);
            }
            player.setMoveAction(393216, 39);
            // The caught actor's attributes[7] is copied to the player. The caller removes this
            // actor when tryCatch returns true.
            player.attributes[7] = attributes[7];
            return true;
        }
        return false;
    }

    private void updateAttack() {
        switch (actionId) {
            case 1000:
            case 1003:
                {
                    if (player.actionId == 48 && player.target != null && rectsOverlap(bounds, player.target.bounds)) {
                        // States come in pairs: 1000, 1001 and 1002 match 1003, 1004 and 1005, and
                        // each transition keeps to its own set.
                        changeState(0, actionId == 1000 ? 1002 : 1005, 0);
                        return;
                    }
                    resolveOverlap(player);
                    if (tryCatch()) {
                        Engine self = this;
                        remove(true);
                        return;
                    }
                    collideWith(player);
                    return;
                }
            case 1001:
            case 1004:
                if (isAltMode() && hasFlag(4)) {
                    // Directions: 0 is up, 1 is down, 2 is left, 3 is right. Movement happens only
                    // in alt mode with flag 4 set.
                    if (direction != 2 && direction != 3) {
                        if (direction == 0 || direction == 1) {
                            setVelX(0);
                            setVelY(direction == 0 ? -GameConstants.dashSpeed : GameConstants.dashSpeed);
                            int[] box;
                            (box = new int[4])[0] = counters2[2];
                            box[2] = box[0] + (bounds[2] - bounds[0]);
                            box[1] = bounds[1];
                            box[3] = bounds[3];
                            int midX;
                            if (tileAt((midX = box[0] + box[2] >> 1) / 12, box[3] / 12) == 2 && activeObject == null) {
                                changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                            }
                        }
                    } else {
                        setVelX(direction == 2 ? -GameConstants.moveSpeed : GameConstants.moveSpeed);
                        // A zero counters2[4] ends horizontal movement at once.
                        if (counters2[4] == 0) {
                            changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                            return;
                        }
                        int[] box;
                        (box = new int[4])[0] = bounds[0];
                        box[2] = bounds[2];
                        // counters2[3] gives the bottom edge used for the horizontal stop check,
                        // and only the leading edge is tested.
                        box[3] = counters2[3];
                        box[1] = box[3] - (bounds[3] - bounds[1]);
                        if ((direction == 3 && tileAt(box[2] / 12, box[3] / 12) == 2 || direction == 2 && tileAt(box[0] / 12, box[3] / 12) == 2)
                                && activeObject == null) {
                            changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                        }
                    }
                    // kept only while inside the visible area
                    if (tileX <= originX + 320 && tileX >= originX && tileY <= originY + 224 && tileY >= originY) {
                        break;
                    }
                    bossActor2 = null;
                    Engine self = this;
                    remove(true);
                }
                break;
            default:
                break;
        }
    }

}
