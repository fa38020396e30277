/**
 * One instance per actor. The many static fields, including the player, partner, defaultObject and
 * enemyRef roles, are shared by every instance and are overwritten by whichever actor runs.
 */
final class Engine implements GameConstants {
    private static int[] animFrameTable = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103,
                                           30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98,
                                           33, 102 };
    private static int[] altStepTable = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50,
                                         27, 102, 35, 150, 38, 150, 41, 102 };
    private static int[] loadedIds;
    private static int[] scratchBuffer = new int[4];
    private static int[] loadedParams;
    public static boolean paused = false;
    private int moveFlags;
    public int actionId;
    private int aimX;
    private int aimY;
    public int[] counters;
    private static boolean autoTurn;
    private static boolean dirty;
    private static boolean dead;
    private static boolean canMove;
    private static boolean canTurn;
    private static boolean isPaused;
    private static boolean boostAllowed;
    private static boolean blockedFlag;
    private static boolean blockedRight;
    private static boolean autoPlay;
    private static boolean blockedBottom;
    private static boolean boosted;
    private static boolean chargingFlag;
    private static boolean brakeHeld;
    private static boolean flagHitCeiling;
    private static boolean exiting;
    private static boolean flagTouchingRight;
    private static boolean canAct;
    private static boolean fireHeld;
    private static boolean finishedFlag;
    public int direction;
    private static int targetDistance;
    public static long lastActionTime;
    private static int[][] objectTable = new int[100][5];
    private static int previousTargetX;
    private static int scrollZ;
    private static int[] landingAnims = { 37, 40, 43, 5, 5 };
    private static int lastInput = -1;
    private static int[] rangePair = { 30, 40 };
    private static int[] paddingPair = { 10, 10 };
    private static int[] directionAnims = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
    private static Engine focusOwner;
    private static int[] altTargets;
    private static int[] stageOffsets = { 0, 6, 10, 12 };
    private static int[] frameLookup = { 0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75,
                                        71, 71 };
    private static Engine[] actorPool;
    public static boolean alarmPlayed;
    private static int[] directionOrder = { 4, 0, 5, 2, -1, 3, 6, 1, 7 };
    static int originX;
    static int originY;
    static Engine anchorEntity;
    static Engine bossActor;
    private static Engine focusEntity;
    static int bonusState;
    static int gamePhase;
    private static int[] angleTable = new int[32];
    private static Engine bossActor2;
    private static int cooldownA;
    private static int cooldownB;
    private static int lives;
    private static int cooldownC;
    private static int cooldownD;
    private static boolean blockedAhead;
    private static boolean blockedLeft;
    private static boolean blockedRight2;
    private static boolean lockedFlag;
    private static byte[] byteBuffer;
    private static int[] waypointXs;
    private static int[] waypointYs;
    private static int bufferMark;
    private static int[] pathBuffer = new int[60];
    Engine nextActor;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velX;
    private int velY;
    int cooldown;
    short[] attributes;
    int[] counters2;
    private long timer;
    private int frameCount;
    Animator animator;
    public static Engine defaultObject;
    public static Engine enemyRef;
    static Engine player;
    static Engine partner;
    public Engine target;
    private Engine blocker;
    private static Engine activeTarget;
    private static boolean flagC;
    private static Engine explosionEffect;
    private static int[] dirTableA = { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
    private static int[] dirTableB = { -1, 2, 8, 13, 0, 31, 32, 16, 0, 42 };
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBoundsB;
    private int[] attackBoundsC;
    private boolean controlsActive = true;

    /**
     * This is the per-frame update. It first handles mode-specific dispatch for 393216, 524288 and
     * 458752, then common movement, then the 65536 to 327680 modes, and finally the tile and
     * blocker checks.
     */
    private void runFrameLogic() {
        // In game phase 3 the player either runs toward the target in walk mode, or chases a kind
        // 20 target while airborne. Both cases return before normal dispatch.
        if (GameScreen.gamePhase == 3 && player == this) {
            if (!isAirborne()) {
                if (moveFlags == 65536 && target != null) {
                    setMoving(target.posX < posX);
                    queueAction(8, 0);
                    moveTowardsOrArrive(walkSpeed, target.posX, target.posY);
                    recordSnapshot();
                    return;
                }
            } else if (target != null && target.kind == 20) {
                moveTowardsOrArrive(walkSpeed, target.posX, target.posY);
                this.direction = directionBetween(target.posX - posX, target.posY - posY);
                changeState2(8, this.direction, 0);
                return;
            }
        }
        if (isAirborne()) {
            // targetDistance is static and is derived only from defaultObject and enemyRef, so
            // every actor computes the same value in a given frame. Airborne actors measure with
            // sumWeights on both axes; grounded actors use only the horizontal gap.
            targetDistance = sumWeights(enemyRef.posX - defaultObject.posX, enemyRef.posY
                - defaultObject.posY);
        } else {
            targetDistance = Math.abs(enemyRef.posX - defaultObject.posX);
        }
        // Bit 16384 sets anchorEntity flag 16777216 after 15 phase ticks. It is released, together
        // with bit 2 on both player and partner, when phaseStep returns to 0.
        if (hasStateBit(16384)) {
            if (GameScreen.phaseTicks > 15) {
                anchorEntity.setFlag(16777216);
            }
            if (GameScreen.phaseStep == 0) {
                clearStateBit(16384);
                clearStateBit(2);
                partner.clearStateBit(2);
            }
        }
        // Every path through this labelled block, whether break dispatch or a plain switch break,
        // continues at the hasFlag(4) check below. Only the explicit returns skip the common
        // movement step.
        dispatch: {
            // moveFlags is matched by equality against multiples of 65536 (393216 = 6 << 16,
            // 524288 = 8 << 16, 458752 = 7 << 16). Any low bits set in it would make no branch
            // match.
            if (moveFlags == 393216) {
                if (player == this && actionId != 6) {
                    alignToGrid();
                }
                switch (actionId) {
                case 0:
                    if (noneActive()) {
                        // The actor and its partner enter action 54 together with sequence 136,
                        // and the time is stamped in lastActionTime.
                        lastActionTime = System.currentTimeMillis();
                        stop();
                        changeState(393216, 54);
                        queueAction(136, 2);
                        partner.stop();
                        partner.changeState(393216, 54);
                        partner.queueAction(136, 2);
                        return;
                    }
                    if (!isUnblocked()) {
                        return;
                    }
                    if (tryTimedAction()) {
                        return;
                    }
                    updateInput();
                    // Action 19 is held only while cooldownB stays 5 (see case 19).
                    if (cooldownB == 5 && velY > 0) {
                        changeState(393216, 19, 0);
                        return;
                    }
                    if (updateMovement()) {
                        if (hasStateBit(65536)) {
                            if (fireHeld && actionId != 40) {
                                clearStateBit(65536);
                                stop();
                                changeState(393216, 40);
                                changeState2(!hasStateBit(262144) ? 91 : 156, this.direction,
                                    2);
                            }
                        } else {
                            if (fireHeld && actionId != 2) {
                                if (focusOwner != null) {
                                    this.direction = directionBetween(focusOwner.posX - posX,
                                        focusOwner.posY - posY);
                                }
                                stop();
                                changeState(393216, 2);
                                changeState2(37, this.direction, 2);
                            }
                            if (fireHeld && hasStateBit(268435456) && target != null) {
                                queueAction(57, -10000);
                                changeState(393216, 47);
                                partner.queueAction(57, -10000);
                                partner.changeState(393216, 47);
                                // The partner is put spawnOffsetX on the side of the player away
                                // from the target, at the player's height.
                                if (posX > target.posX) {
                                    partner.posX = posX - GameConstants.spawnOffsetX;
                                } else {
                                    partner.posX = posX + GameConstants.spawnOffsetX;
                                }
                                partner.posY = posY;
                                partner.stop();
                                // This timer is extended by 500 every frame the fire input stays
                                // held in action 47.
                                target.timer = 1000L;
                            }
                            if (fireHeld && hasStateBit(536870912) && target != null) {
                                target.clearOrder();
                                this.direction = target.direction;
                                changeState2(55, this.direction, 0);
                                changeState(393216, 48);
                                partner.direction = this.direction;
                                partner.changeState2(55, this.direction, 0);
                                partner.changeState(524288, 49);
                                // For directions other than 0 and 1, the partner is placed
                                // spawnOffsetY below the player. For 0 and 1 it is placed to one
                                // side. The sides are compared using bounds[0] + bounds[2], which
                                // is twice each box's centre X, so no halving is needed.
                                if (this.direction != 0 && this.direction != 1) {
                                    partner.posX = player.posX;
                                    partner.posY = player.posY + GameConstants.spawnOffsetY;
                                } else {
                                    if (bounds[0] + bounds[2] > target.bounds[0]
                                        + target.bounds[2]) {
                                        partner.posX = player.posX
                                            - GameConstants.spawnOffsetXAlt;
                                    } else {
                                        partner.posX = player.posX
                                            + GameConstants.spawnOffsetXAlt;
                                    }
                                    partner.posY = player.posY;
                                }
                                partner.stop();
                                target.actionId = 1003;
                            }
                            if ((anyStateActive() || fireHeld) && hasStateBit(64) && isAirborne()) {
                                GameScreen.setCameraMode(0);
                                stop();
                                // This shifts the position down by the box height (bounds[3] -
                                // bounds[1]) in fixed point before the state change. The same
                                // shift precedes each exit from 196608 below.
                                posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                                changeState(131072, 103, 0);
                                setStateBit(512);
                                partner.setPosition(player.posX, player.posY);
                                partner.changeState(131072, 103, 0);
                            }
                            if (explosionEffect == null && isFactory()
                                && cooldownB == 4) {
                                if (!hasStateBit(131072) && !hasStateBit(1073741824)) {
                                    clearOrder();
                                } else if (hasStateBit(131072)) {
                                    // The order chosen depends on how far defaultObject's top edge
                                    // lies below originY.
                                    if (defaultObject.bounds[1] - originY < 56) {
                                        setOrder(defaultObject, 25, 0, 1);
                                    } else {
                                        setOrder(defaultObject, 19, 0, 1);
                                    }
                                } else {
                                    setOrder(defaultObject, 20, 0, 1);
                                }
                                // This swaps control: enemyRef becomes player and defaultObject
                                // becomes partner. State bit 16 moves with the role so the
                                // controlled actor keeps it. Setting explosionEffect blocks a
                                // second swap, because both swap sites require it to be null.
                                if (blockedFlag && GameScreen.levelIndex > 2
                                    && (hasStateBit(131072) || hasStateBit(1073741824))) {
                                    clearOrder();
                                    defaultObject.changeState(524288, 50, 0);
                                    enemyRef.changeState(393216, 0);
                                    enemyRef.changeState2(2, this.direction, 0);
                                    player = enemyRef;
                                    partner = defaultObject;
                                    focusEntity = enemyRef;
                                    if (partner.hasStateBit(16)) {
                                        partner.clearStateBit(16);
                                        player.setStateBit(16);
                                    }
                                    (explosionEffect = createActor(15, 6,
                                        player.tileX, player.bounds[1], 0, 0, 0))
                                        .setTimer(5000);
                                }
                            }
                        }
                    }
                    break dispatch;
                case 2:
                    // A quarter of jumpSpeed is applied along the facing, then it falls through to
                    // the shared 3/4 handling.
                    applyVelocity(jumpSpeed >> 2, this.direction);
                    //$FALL-THROUGH$
                case 3:
                case 4:
                    updateState4();
                    if (isActionDone()) {
                        if (lastInput != -1 && hasStateBit(32768)) {
                            changeState2(lastInput, this.direction, 2);
                            lastInput = -1;
                        } else {
                            changeState(393216, 0);
                        }
                        clearStateBit(32768);
                    }
                    break;
                case 5:
                    if (!inputInRange(46)) {
                        changeState2(46, this.direction, 2);
                    }
                    if (isActionDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 8:
                    if (isActionDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 19:
                    if (cooldownB != 5) {
                        changeState(393216, 0);
                        changeState2(2, this.direction, 0);
                    }
                    break;
                case 21:
                    clearCooldowns();
                    break;
                case 29:
                    if (!inputInRange(94) && !inputInRange(159)) {
                        if (!hasStateBit(262144)) {
                            changeState2(94, this.direction, 2);
                        } else {
                            changeState2(159, this.direction, 2);
                        }
                    }
                    if (isActionDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 40:
                    // A spawn happens only when attack box B has non-zero width, and only while no
                    // bossActor2 exists, so one actor is spawned per attack.
                    if (attackBoundsB[0] != attackBoundsB[2] && bossActor2 == null) {
                        (bossActor2 = createActor(50, !hasStateBit(262144) ? 146
                            : 162, attackBoundsB[0], bounds[3], 0, 0, 0)).stop();
                        bossActor2
                            .changeState(0, !hasStateBit(262144) ? 1001 : 1004);
                        bossActor2.counters2[3] = bounds[3];
                        // Even directions 2, 4 and 6 map to direction 2 with flag 1 set. Odd
                        // directions 3, 5 and 7 map to 3 with flag 1 cleared. In both cases
                        // counters2[4] holds the height from the attack box top to this actor's
                        // bottom. Directions 0 and 1 keep their value and anchor tileY to the
                        // attack box top instead.
                        if (this.direction != 2 && this.direction != 4
                            && this.direction != 6) {
                            if (this.direction != 3 && this.direction != 5
                                && this.direction != 7) {
                                if (this.direction == 1) {
                                    bossActor2.direction = 1;
                                    bossActor2.tileY = attackBoundsB[1];
                                    bossActor2.counters2[2] = bounds[0];
                                } else if (this.direction == 0) {
                                    bossActor2.direction = 0;
                                    bossActor2.tileY = attackBoundsB[1];
                                    bossActor2.counters2[2] = bounds[0];
                                }
                            } else {
                                bossActor2.direction = 3;
                                bossActor2.clearFlag(1);
                                bossActor2.counters2[4] = bounds[3] - attackBoundsB[1];
                            }
                        } else {
                            bossActor2.direction = 2;
                            bossActor2.setFlag(1);
                            bossActor2.counters2[4] = bounds[3] - attackBoundsB[1];
                        }
                        bossActor2.posX = GameCanvas.toFixed(bossActor2.tileX);
                        bossActor2.posY = GameCanvas.toFixed(bossActor2.tileY);
                        bossActor2.queueAction(!hasStateBit(262144) ? 146 : 162,
                            0);
                        bossActor2.setFlag(4);
                        bossActor2.cooldown = 101;
                        // Attribute 7 is handed to the spawned actor, and the player's own copy is
                        // set to -1.
                        bossActor2.attributes[7] = player.attributes[7];
                        player.attributes[7] = -1;
                        bossActor2.computeBounds();
                        // Bit 262144 selects the alternate sequences (156, 159, 162, 1004). It is
                        // cleared once the spawn uses it.
                        clearStateBit(262144);
                    }
                // This case is also reached by fall-through from case 40.
                case 39:
                    stop();
                    if (isActionDone()) {
                        player.changeState(393216, 0);
                        target = null;
                    }
                    break;
                case 47:
                    if (isFactory() && fireHeld) {
                        target.timer += 500L;
                    }
                    break;
                case 48:
                    if (!fireHeld && target != null) {
                        if (!hasStateBit(32)) {
                            if (cooldownB == 5 && velY > 0) {
                                this.direction = 1;
                                changeState(393216, 19, 0);
                                return;
                            }
                            int dir;
                            // A push in a direction is refused unless that direction's flag allows
                            // it. Directions 2 and 3 need canTurn (negative X) or isPaused
                            // (positive X). Directions 0 and 1 need dead (negative Y) or canMove
                            // (positive Y). A refused push zeroes both velocity components.
                            if (((dir = this.direction) != 3 && dir != 2
                                || !canTurn && !isPaused)
                                && (dir != 0 && dir != 1 || !dead && !canMove)) {
                                changeState2(120, this.direction, 0);
                                setVelX(0);
                                setVelY(0);
                            } else {
                                if (canTurn && (dir == 2 || dir == 3)) {
                                    setVelX(-GameConstants.accelStep);
                                    setVelY(0);
                                } else if (isPaused && (dir == 2 || dir == 3)) {
                                    setVelX(GameConstants.accelStep);
                                    setVelY(0);
                                } else if (dead && (dir == 0 || dir == 1)) {
                                    setVelX(0);
                                    setVelY(-GameConstants.accelStep);
                                } else if (canMove && (dir == 0 || dir == 1)) {
                                    setVelX(0);
                                    setVelY(GameConstants.accelStep);
                                }
                                int newAction;
                                // Action 20 is chosen when the velocity points along the facing:
                                // positive X for direction 2, negative X for 3, positive Y for 0,
                                // negative Y for 1. Any other velocity, including zero, gives 55.
                                if (dir == 2 && velX > 0 || dir == 3 && velX < 0
                                    || dir == 0 && velY > 0 || dir == 1
                                    && velY < 0) {
                                    newAction = 20;
                                } else {
                                    newAction = 55;
                                }
                                // changeState2 is called only when the boosted sequence differs
                                // from the one playing, so the animation is not restarted every
                                // frame while the push continues.
                                if (applyBoost(newAction, dir) != animator
                                    .getSequenceIndex()) {
                                    changeState2(newAction, dir, 0);
                                }
                            }
                            // The target copies the pusher's velocity, so both move together. The
                            // copy happens even on the refused path, where it is zero.
                            target.velX = velX;
                            target.velY = velY;
                        }
                    } else {
                        changeState2(2, this.direction, 0);
                        changeState(393216, 0);
                        partner.changeState2(2, this.direction, 0);
                        partner.changeState(524288, 15);
                        if (target != null) {
                            // On release, the target is marked with action 1000 and the reference
                            // is dropped. The grab set it to 1003.
                            target.actionId = 1000;
                        }
                        target = null;
                    }
                    clearStateBit(32);
                    break;
                case 51:
                    if (isActionDone()) {
                        changeState(393216, 52);
                        changeState2(140, this.direction, 0);
                    }
                    break;
                case 52:
                    if (!finishedFlag) {
                        changeState(393216, 53);
                        changeState2(143, this.direction, 2);
                        applyVelocity(GameConstants.rangeLimit, this.direction);
                    }
                    break;
                case 53:
                    if (isActionDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 54:
                    clearCooldowns();
                    break;
                }
            } else if (moveFlags == 524288) {
                switch (actionId) {
                case 14:
                    if (kind == 2) {
                        trackRoute();
                    }
                    if (advanceAlongPath()) {
                        stop();
                        if (!player.hasFlag(4)) {
                            posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                            changeState(131072, 103, 0);
                            break;
                        }
                        changeState(524288, 15);
                    }
                    break;
                case 15:
                    updateInput();
                    // When the player has flag 4 and is beyond closeRange, a path is built toward
                    // it. The follower walks it only if bufferMark is not negative after the
                    // rebuild.
                    if (player.hasFlag(4) && targetDistance > GameConstants.closeRange) {
                        changeStateById(this, player.tileX,
                            player.tileY, player);
                        if (bufferMark >= 0) {
                            bufferMark--;
                            advanceAlongPath();
                            changeState(524288, 14);
                        }
                        break;
                    }
                    if (!tryStart()) {
                        changeState2(2, this.direction, 0);
                    }
                    break;
                case 16:
                    // This mirrors the player's sequence and frame. A frame past this actor's own
                    // count restarts at 0 rather than indexing beyond it.
                    animator.play(player.animator.getSequenceIndex(), 1);
                    if (player.animator.getFrame() >= animator.getFrameCount()) {
                        animator.setFrame(0);
                    } else {
                        animator.setFrame(player.animator.getFrame());
                    }
                    setMoving(player.isMoving());
                    if (moveTowardY(player.posX, player.posY,
                        GameConstants.attackRange, computeCode(GameConstants.attackRange))) {
                        changeState(524288, 17);
                    }
                    break;
                case 17:
                    animator.play(player.animator.getSequenceIndex(), 1);
                    if (player.animator.getFrame() >= animator.getFrameCount()) {
                        animator.setFrame(0);
                    } else {
                        animator.setFrame(player.animator.getFrame());
                    }
                    posX = player.posX;
                    posY = player.posY
                        + computeCode(GameConstants.rangeLimit);
                    setMoving(player.isMoving());
                    break;
                case 49:
                    if (player.actionId != 48) {
                        changeState2(2, this.direction, 0);
                        changeState(524288, 15);
                        break;
                    }
                    if (animator.getSequenceIndex() != player.animator
                        .getSequenceIndex()) {
                        queueAction(player.animator.getSequenceIndex(), 0);
                    }
                    if (this.direction != 0 && this.direction != 1) {
                        posX = player.posX;
                        break;
                    }
                    posY = player.posY;
                    break;
                case 50:
                    if (targetDistance <= GameConstants.closeRange
                        && explosionEffect == null) {
                        setOrder(enemyRef, 0, 0, 1);
                        if (blockedFlag) {
                            clearOrder();
                            enemyRef.stop();
                            enemyRef.changeState(524288, 15);
                            defaultObject.changeState(393216, 0);
                            // This is the reverse of the swap in the 393216 branch: defaultObject
                            // becomes player again. The same bit 16 handover and explosionEffect
                            // guard apply.
                            player = defaultObject;
                            partner = enemyRef;
                            focusEntity = defaultObject;
                            if (partner.hasStateBit(16)) {
                                partner.clearStateBit(16);
                                player.setStateBit(16);
                            }
                            (explosionEffect = createActor(15, 6,
                                player.tileX, player.bounds[1], 0, 0, 0))
                                .setTimer(5000);
                        }
                    }
                    if (targetDistance > GameConstants.closeRange) {
                        clearOrder();
                    }
                    break;
                }
            } else if (moveFlags == 458752) {
                switch (actionId) {
                case 100:
                    frameCount = 6;
                    if (frameCount > 5 && frameCount <= 20) {
                        changeState(458752, 101);
                        changeState2(64, this.direction, 2);
                        int ghostDistance = nearestGhostDistance();
                        int speed = GameScreen.levelIndex == 2 ? GameConstants.speedHigh
                            : GameConstants.speedLow;
                        if (ghostDistance != -1) {
                            speed = GameConstants.speedScale
                                * GameCanvas.toFixed((ghostDistance + 24) / 10);
                        }
                        if (this.direction != 2 && this.direction != 3) {
                            setVelY(isZero(this.direction) ? -speed : speed);
                        } else {
                            setVelX(isMoving() ? -speed : speed);
                        }
                    } else {
                        clearPowerState();
                    }
                    frameCount = 0;
                    break;
                case 101:
                    if (animator.getFrame() > 1
                        && player.animator.getSequence().compareAt(
                            player.animator.getSequenceIndex(),
                            player.animator.getFrame()) >= 0) {
                        stop();
                        // cooldownC == 2 blocks direction 2, and cooldownD == 2 blocks direction
                        // 3.
                        if (isBlockedAhead() || cooldownC == 2
                            && this.direction == 2 || cooldownD == 2
                            && this.direction == 3) {
                            lastActionTime = System.currentTimeMillis();
                            changeState(393216, 21);
                            changeState2(58, this.direction, 2);
                            stop();
                            partner.stop();
                            break;
                        }
                    }
                    if (isActionDone()) {
                        if (!isBlockedAhead()) {
                            changeState(393216, 0);
                            if (partner.actionId != 50 && blocker == null) {
                                partner.changeState(524288, 15);
                            }
                        }
                        stop();
                    }
                    break;
                }
            }
        }
        // Actors with flag 4 stop here. They skip recordSnapshot, stepMovement, the mode switch
        // and the tile checks. Their blocker is dropped once the hit box no longer overlaps it, or
        // once they leave mode 393216.
        if (hasFlag(4)) {
            if (blocker != null
                && (!overlapsBox(hitBox, blocker.bounds) || moveFlags != 393216)) {
                blocker = null;
            }
            return;
        }
        if (player == this) {
            recordSnapshot();
        }
        if (noneActive()) {
            setStateBit(2);
        }
        // Movement is not stepped during action 107, or while activeTarget holds state bit 2.
        if (actionId != 107 && (activeTarget == null || !activeTarget.hasStateBit(2))) {
            stepMovement(true);
        }
        if (moveFlags == 65536) {
            trackRoute();
            switch (actionId) {
            case 0:
                if (noneActive()) {
                    lastActionTime = System.currentTimeMillis();
                    stop();
                    changeState(65536, 54);
                    queueAction(136, 2);
                    partner.stop();
                    partner.changeState(65536, 54);
                    partner.queueAction(136, 2);
                    return;
                }
                // Bit 31 (Integer.MIN_VALUE), set when entering 262144/36, holds the actor here
                // until the partner reaches the same Y. Only then is camera mode 1 restored.
                if (hasStateBit(Integer.MIN_VALUE)) {
                    if (partner.posY == posY) {
                        clearStateBit(Integer.MIN_VALUE);
                        if (cooldownA == 4) {
                            GameScreen.setCameraMode(1);
                            restoreSnapshot(defaultObject);
                            // The tile lookup here divides pixel coordinates by 8 (>> 3).
                            if (tileAt(GameCanvas.fromFixed(defaultObject.posX) >> 3,
                                GameCanvas.fromFixed(defaultObject.posY) >> 3) == 2) {
                                // This snaps Y down to a multiple of 12 pixels. For example, a
                                // pixel Y of 30 loses 30 % 12 = 6 and lands on 24.
                                defaultObject.posY -= GameCanvas
                                    .toFixed(GameCanvas.fromFixed(defaultObject.posY)
                                        % 12);
                            }
                        }
                    }
                    return;
                }
                // Input is not read while cooldownB is 5 or 6.
                if (cooldownB != 5 && cooldownB != 6) {
                    updateInput();
                }
                if (!isUnblocked()) {
                    return;
                }
                if (tryBlock()) {
                    return;
                }
                if (tryStop()) {
                    return;
                }
                if (anyStateActive() && (blocker == null || blocker.kind != 11)) {
                    if (flagTouchingRight || flagHitCeiling) {
                        setMoving(true);
                    } else if (canAct || exiting) {
                        setMoving(false);
                    }
                    changeState(65536, 23, 0);
                    return;
                }
                tryStartMove();
                if (canTurnRight()) {
                    changeState(65536, 1, 0);
                } else if (canTurnLeft()) {
                    setMoving(!isMoving());
                }
                if (actionId == 0) {
                    setVelX(0);
                    setVelY(0);
                }
                break;
            case 1:
            case 12:
            case 13:
                if (tryBlock()) {
                    return;
                }
                if (tryStop()) {
                    return;
                }
                if (actionId == 13 && velX != 0) {
                    velX = stepTowardZeroReverse(velX, GameConstants.dragA, 0,
                        isMoving());
                } else {
                    int walk = GameConstants.walkSpeed;
                    // The speed cap is walkSpeed by default and maxSpeedB with bit 128. It is
                    // maxSpeedC when cooldownB 5 applies to negative-X movement or cooldownB 6 to
                    // positive-X movement. The maxSpeedC cap also clamps the current velocity.
                    if (hasStateBit(128)) {
                        walk = GameConstants.maxSpeedB;
                    }
                    if (cooldownB == 5 && isMoving()
                        || cooldownB == 6 && !isMoving()) {
                        walk = GameConstants.maxSpeedC;
                        if (Math.abs(velX) > walk) {
                            setVelX(isMoving() ? -walk : walk);
                        }
                    }
                    if (canTurnRight()) {
                        int accelLimit = GameConstants.accelA;
                        if (hasStateBit(128)) {
                            accelLimit = GameConstants.accelB;
                        }
                        velX = stepTowardRangeReverse(velX, accelLimit, walk,
                            isMoving());
                        if (hasStateBit(128)) {
                            queueAction(105, 0);
                        } else if (GameCanvas.absValue(velX) > GameConstants.turnThreshold
                            && actionId == 1) {
                            queueAction(8, 0);
                        }
                    } else if (canTurnLeft()) {
                        velX = -velX;
                        setMoving(!isMoving());
                    } else if (GameCanvas.absValue(velX) >= walk) {
                        if (blocker != null && blocker.kind == 11) {
                            changeState(65536, 13, 0);
                        } else {
                            changeState(65536, 13, 0);
                        }
                    } else {
                        changeState(65536, 0, 0);
                    }
                }
                tryStartMove();
                updateVelocity();
                break;
            case 2:
                // Throughout, isMoving() true pairs with a negative X velocity and false with a
                // positive one. Callers such as setMoving(target.posX < posX) keep that pairing.
                setVelX(isMoving() ? -GameConstants.jumpSpeed
                    : GameConstants.jumpSpeed);
                //$FALL-THROUGH$
            case 3:
            case 4:
                updateState4();
                if (isActionDone()) {
                    if (lastInput != -1 && hasStateBit(32768)) {
                        lastInput = -1;
                        resumeAction(aimY, 0);
                    } else {
                        changeState(65536, 0, 0);
                    }
                    clearStateBit(32768);
                }
                tryStartMove();
                break;
            case 9:
                // This looks up the cell one pixel below the feet on a 12 pixel grid. For example,
                // tileY 23 reads row (23 + 1) / 12 = 2. A value of 0 or less there undoes this
                // frame's horizontal step and halts both this actor and its target.
                if (tileAt(tileX / 12, (tileY + 1) / 12) <= 0) {
                    posX -= computeCode(velX);
                    setVelX(0);
                    target.setVelX(0);
                }
                break;
            case 24:
                if (noneActive()) {
                    changeState(65536, 0, 0);
                    return;
                }
                if (flagTouchingRight || flagHitCeiling) {
                    setMoving(true);
                } else if (canAct || exiting) {
                    setMoving(false);
                }
                if (!anyStateActive()) {
                    changeState(65536, 25, 0);
                }
                tryStartMove();
                break;
            case 42:
                if (!finishedFlag) {
                    changeState(65536, 43, 0);
                }
                break;
            case 43:
                if (tryStop()) {
                    setStateBit(524288);
                    return;
                }
                if (isObstructed() && !hasStateBit(128)) {
                    changeState(65536, 46, 0);
                    return;
                }
                if (canTurnLeft()) {
                    changeState(65536, 44, 0);
                } else {
                    velX = stepTowardRangeReverse(velX, GameConstants.accelB,
                        GameConstants.maxSpeedB, isMoving());
                }
                if (tryStartMove()) {
                    setStateBit(524288);
                }
                break;
            case 47:
                if (fireHeld) {
                    target.timer += 500L;
                }
                break;
            case 54:
            case 55:
                clearCooldowns();
                if (actionId == 55 && lives == 2) {
                    stop();
                    changeState(65536, 54);
                    queueAction(136, 2);
                }
                break;
            }
            // Fire starts a new action only outside these listed actions.
            if (fireHeld && actionId != 18 && actionId != 2 && actionId != 3 && actionId != 4
                && actionId != 43 && actionId != 41 && actionId != 46 && actionId != 44
                && actionId != 20 && actionId != 47 && actionId != 55 && actionId != 54) {
                if (target != null && target.kind == 28 && target.actionId == 1003) {
                    setMoving(target.isMoving());
                    posX = GameCanvas.toFixed(target.bounds[0]);
                    changeState(65536, 47, 0);
                    target.queueAction(6, 0);
                    target.actionId = 1004;
                    target.timer = 1000L;
                } else {
                    resolveOverlap();
                    changeState(65536, 2, 0);
                }
            }
            if (hasStateBit(8388608)) {
                velY = GameConstants.fallSpeed;
            }
            if (hasStateBit(16777216)) {
                // Bit 16777216 forces fallSpeedAlt until cooldownB becomes non-negative. Bit 128
                // suppresses the forced fall.
                if (cooldownB >= 0) {
                    clearStateBit(16777216);
                } else if (!hasStateBit(128)) {
                    velY = GameConstants.fallSpeedAlt;
                }
            }
        } else if (moveFlags == 131072) {
            if (tryBlock()) {
                return;
            }
            switch (actionId) {
            case 45:
            case 101:
            case 102:
            case 103:
            case 110:
                int accel;
                if (kind == 2) {
                    accel = GameConstants.gravityAlt;
                } else {
                    accel = GameConstants.gravityNormal;
                }
                // Only the low 16 bits of aimX are compared with 109.
                if ((aimX & 0xffff) == 109 || hasStateBit(8)) {
                    accel = GameConstants.gravityLight;
                }
                if (!isUnblocked() || actionId == 110 || actionId == 45) {
                    velY += accel;
                } else {
                    if (dead || chargingFlag || brakeHeld || boostAllowed) {
                        accel = GameConstants.gravityLight;
                    }
                    velY += accel;
                    int steer = isMoving() ? GameConstants.steerSpeed
                        : -GameConstants.steerSpeed;
                    if (isUnblocked() && !hasStateBit(4096)) {
                        if (canTurnRight() || chargingFlag && isMoving()
                            || brakeHeld && !isMoving()) {
                            if (GameCanvas.absValue(velX) < GameConstants.minTurnSpeed) {
                                velX = isMoving() ? -GameConstants.minTurnSpeed
                                    : GameConstants.minTurnSpeed;
                            }
                            steer = isMoving() ? GameConstants.steerSpeedB
                                : -GameConstants.steerSpeedB;
                        } else if (canTurnLeft() || chargingFlag && !isMoving()
                            || brakeHeld && isMoving()) {
                            setMoving(!isMoving());
                            setVelX(0);
                        }
                    }
                    if (actionId == 102 || actionId == 103) {
                        setVelX(velX + steer);
                        // Steering never reverses the facing. A velocity that crosses to the
                        // opposite sign of isMoving() is cut to zero.
                        if (isMoving() && velX > 0 || !isMoving() && velX < 0) {
                            setVelX(0);
                        }
                    }
                }
                // The fall speed is clamped after gravity and steering have been applied.
                if (velY > GameConstants.maxFallSpeed) {
                    velY = GameConstants.maxFallSpeed;
                }
                if (tryRelease()) {
                    if (hasStateBit(512)) {
                        clearStateBit(512);
                        setShake(10);
                        restoreSnapshot(enemyRef);
                    }
                    // Bit 524288 is set in action 43. Landing returns to 43 unless
                    // isPendingGather() holds.
                    if (hasStateBit(524288)) {
                        clearStateBit(524288);
                        if (!isPendingGather()) {
                            changeState(65536, 43, 536870912);
                            break;
                        }
                    }
                    if (hasStateBit(8)) {
                        clearStateBit(8);
                    }
                    if (player == this) {
                        if (canTurnRight()) {
                            changeState(65536, 1, 536870912);
                            break;
                        }
                        changeState(131072, 105, 0);
                    }
                }
                break;
            case 105:
                if (tryStop()) {
                    return;
                }
                if (!blockedRight && !autoPlay && !canTurnRight()) {
                    if (fireHeld) {
                        changeState(65536, 2, 0);
                        resolveOverlap();
                    }
                    break;
                }
                changeState(65536, 1, 0);
                break;
            case 106:
                if (isActionDone()) {
                    // + binds tighter than >>, so this is the horizontal centre. For example,
                    // bounds 10 and 30 give 20. tileY takes the bottom edge.
                    tileX = bounds[0] + bounds[2] >> 1;
                    tileY = bounds[3];
                    setPosition(GameCanvas.toFixed(tileX),
                        GameCanvas.toFixed(tileY));
                }
                break;
            }
        } else if (moveFlags == 196608) {
            switch (actionId) {
            case 0:
                if (tryStop()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (anyStateActive()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    changeState(131072, 102, 0);
                    return;
                }
                if (canTurnRight()) {
                    changeState(196608, 1, 0);
                    break;
                }
                if (canTurnLeft()) {
                    setMoving(!isMoving());
                }
                break;
            case 1:
                if (tryStop()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (canTurnRight()) {
                    velX = isMoving() ? -GameConstants.climbSpeed : GameConstants.climbSpeed;
                } else {
                    changeState(196608, 0, 0);
                }
                break;
            case 26:
                if (tryStop()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (tryRelease()
                    && (activeTarget == null || !activeTarget.hasStateBit(2))) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    changeState(65536, 0, 0);
                    return;
                }
                break;
            case 27:
            case 33:
                if (tryStop()) {
                    return;
                }
                if (blockedRight || canTurn) {
                    setMoving(false);
                } else if (autoPlay || isPaused) {
                    setMoving(true);
                }
                if (actionId == 33) {
                    if (autoTurn || dead) {
                        changeState(196608, 34, 0);
                    } else if (dirty || canMove) {
                        changeState(196608, 35, 0);
                    }
                }
                if (actionId != 33) {
                    velY += GameConstants.gravityC;
                    if (velY > GameConstants.maxFallSpeed) {
                        velY = GameConstants.maxFallSpeed;
                    }
                }
                break;
            case 32:
                if (tryStop()) {
                    return;
                }
                break;
            case 34:
            case 35:
                if (!autoTurn && !dead && !dirty && !canMove) {
                    changeState(196608, 33, 0);
                }
                break;
            }
        } else if (moveFlags == 262144) {
            switch (actionId) {
            case 20:
                // Outside cooldownA 4 and 2, this leaves 262144/20 early when blockedBottom or
                // boosted holds and tryStop() succeeds.
                if (cooldownA != 4 && cooldownA != 2
                    && (blockedBottom || boosted) && tryStop()) {
                    return;
                }
                if (!autoTurn && !dead) {
                    if (dirty || canMove) {
                        queueAction(54, 0);
                        if (cooldownB >= 1 && lives != 8) {
                            changeState(131072, 103, 0);
                            break;
                        }
                        setVelY(GameConstants.ladderSpeed);
                    } else {
                        queueAction(53, 0);
                        stop();
                    }
                    break;
                }
                queueAction(54, 0);
                if (cooldownA == 8) {
                    setVelY(-GameConstants.ladderSpeed);
                } else if (cooldownA == 4 || cooldownA == 2) {
                    changeState(262144, 36, 0);
                    setStateBit(Integer.MIN_VALUE);
                }
                break;
            }
        } else if (moveFlags == 327680) {
            // Bit 67108864 is set when sequence 134 starts. While it is set, this actor idles
            // until it overlaps the player, and the player is grounded (65536 or 131072/105)
            // without bit 8.
            if (hasStateBit(67108864)) {
                if (animator.getSequenceIndex() != 134) {
                    stop();
                    if (animator.getSequenceIndex() != 2) {
                        queueAction(2, 0);
                    }
                    if (overlapsBox(bounds, player.bounds)
                        && (player.moveFlags == 65536 || player.moveFlags == 131072
                            && player.actionId == 105) && !player.hasStateBit(8)) {
                        clearStateBit(67108864);
                        sendIdleAction();
                    }
                    return;
                }
                if (isActionDone()) {
                    queueAction(2, 0);
                }
                return;
            }
            switch (actionId) {
            case 200:
                updateInput();
                if (player.animator.getSequenceIndex() == 62) {
                    queueAction(62, 0);
                } else if (player.animator.getSequenceIndex() == 73
                    || player.animator.getSequenceIndex() == 75) {
                    queueAction(73, 0);
                } else {
                    queueAction(2, 0);
                }
                if (GameCanvas.absValue(posX - projectedNextX()) > computeCode(GameConstants.rangeLimit)
                    && !isThreatenedNearby() && !isObstructed() && !isOutsideSafeZone()) {
                    changeState(327680, 201);
                    if (animator.getSequenceIndex() == 73) {
                        queueAction(75, 0);
                    } else {
                        queueAction(5, 0);
                    }
                } else {
                    setMoving(!player.isMoving());
                }
                // The selection resets only once the distance exceeds chaseRange by a further
                // toFixed(10).
                if (targetDistance > GameConstants.chaseRange + GameCanvas.toFixed(10)) {
                    resetSelectionTo();
                }
                if (player.hasStateBit(8388608)) {
                    velY = GameConstants.fallSpeed;
                }
                if (hasStateBit(16777216)) {
                    if (cooldownB >= 0) {
                        clearStateBit(16777216);
                    } else if (!player.hasStateBit(128)) {
                        velY = GameConstants.fallSpeedAlt;
                    }
                }
                if (player.hasStateBit(4)) {
                    player.notifyState(player, 0);
                    if (blockedFlag && animator.getSequenceIndex() != 134) {
                        player.clearOrder();
                        player.changeState(131072, 100, 0);
                        player.setStateBit(8);
                        setMoving(player.isMoving());
                        setPosition(player.posX, player.posY);
                        queueAction(134, 2);
                        setStateBit(67108864);
                    }
                }
                break;
            case 201:
                setMoving(projectedNextX() < posX);
                boolean reached;
                if (isThreatenedNearby() || isObstructed() || isOutsideSafeZone()) {
                    reached = true;
                } else {
                    reached = moveTowardY(projectedNextX(), posY,
                        GameConstants.rangeLimit, computeCode(GameConstants.rangeLimit));
                }
                if (reached) {
                    stop();
                    changeState(327680, 200);
                    if (animator.getSequenceIndex() == 75) {
                        queueAction(73, 0);
                    } else {
                        queueAction(2, 0);
                    }
                }
                if (targetDistance > GameConstants.chaseRange + GameCanvas.toFixed(10)) {
                    resetSelectionTo();
                }
                break;
            case 202:
                queueAction(12, 2);
                setMoving(player.posX < posX);
                if (moveTowardY(player.posX, player.posY, GameConstants.attackRange,
                    computeCode(GameConstants.attackRange))) {
                    applyTargetOverride();
                }
                break;
            case 203:
                animator.play(player.animator.getSequenceIndex(), 1);
                if (player.animator.getFrame() >= animator.getFrameCount()) {
                    animator.setFrame(0);
                } else {
                    animator.setFrame(player.animator.getFrame());
                }
                posX = player.posX;
                posY = player.posY;
                setMoving(player.isMoving());
                // While the player is in mode 131072, this rewinds by 3.
                if (player.moveFlags == 131072) {
                    rewindBy(3);
                }
                break;
            case 204:
                if (player.blocker != null) {
                    // This is half the box width: (bounds[2] - bounds[0]) >> 1. For example, a
                    // width of 24 gives 12. targetX then puts this box flush against the blocker's
                    // right edge when facing negative X, or its left edge otherwise.
                    int halfWidth = bounds[2] - bounds[0] >> 1;
                    int targetX;
                    if (player.isMoving()) {
                        targetX = GameCanvas.toFixed(player.blocker.bounds[2] + halfWidth);
                    } else {
                        targetX = GameCanvas.toFixed(player.blocker.bounds[0] - halfWidth);
                    }
                    if (!blockedAhead) {
                        posY = player.blocker.posY;
                    }
                    // << binds tighter than <. The snap happens when within twice
                    // computeCode(rangeLimit); otherwise the actor keeps walking toward the spot.
                    if (GameCanvas.absValue(targetX - posX) < computeCode(
                        GameConstants.rangeLimit) << 1) {
                        posX = targetX;
                        stop();
                        setMoving(player.isMoving());
                        if (player.blocker.actionId == 1000) {
                            queueAction(2, 2);
                            break;
                        }
                        posX = targetX;
                        setMoving(player.isMoving());
                        if (isBlockingTileA(cooldownB) && isMoving()
                            || isBlockingTileB(cooldownB) && !isMoving() || cooldownB < 1) {
                            queueAction(5, 0);
                            break;
                        }
                        queueAction(55, 0);
                    } else {
                        moveTowardY(targetX, player.blocker.posY, GameConstants.rangeLimit,
                            computeCode(GameConstants.rangeLimit));
                        queueAction(5, 0);
                    }
                } else {
                    stop();
                    queueAction(2, 0);
                }
                break;
            case 208:
                restoreSnapshot_any();
                if (isBlockingUnit_done()) {
                    sendIdleAction();
                    if (player.moveFlags == 196608) {
                        queueAction(73, 0);
                    } else {
                        queueAction(2, 0);
                    }
                }
                break;
            case 209:
                // This walks toward snapshot scrollZ. When it arrives, the lag from
                // previousTargetX decides whether to switch to 208.
                if (moveTowardY(snapshotX(scrollZ), snapshotY(scrollZ), GameConstants.rangeLimit,
                    computeCode(GameConstants.rangeLimit))) {
                    setPosition(snapshotX(scrollZ), snapshotY(scrollZ));
                    if (animator.getSequenceIndex() == 75 || animator.getSequenceIndex() == 73) {
                        queueAction(73, 0);
                    } else {
                        queueAction(2, 0);
                    }
                    if (previousTargetX < scrollZ) {
                        // Snapshot indices are treated as wrapping modulo 100. When
                        // previousTargetX is numerically behind scrollZ, the gap is taken across
                        // the wrap. For example, previousTargetX 2 and scrollZ 98 give 2 + 100 -
                        // 98 = 4, which is not more than 5, so the state is kept.
                        if (previousTargetX + 100 - scrollZ > 5) {
                            changeState(327680, 208);
                        }
                    } else if (previousTargetX - scrollZ > 5) {
                        changeState(327680, 208);
                        restoreSnapshot_any();
                    }
                }
                if (isBlockingUnit_done()) {
                    sendIdleAction();
                    if (player.moveFlags == 196608) {
                        queueAction(73, 0);
                    } else {
                        queueAction(2, 0);
                    }
                }
                break;
            }
        }
        if (kind == player.kind) {
            if (cooldownB == 9 && actionId != 55 && actionId != 54) {
                lastActionTime = System.currentTimeMillis();
                changeState(65536, 55);
                GameScreen.sceneFlag = 1;
            } else if (cooldownA != 3
                && (!blockedLeft || tileAt(bounds[0] / 12 - 1, bounds[1] / 12) != 3
                    && tileAt(bounds[0] / 12 - 1, bounds[3] / 12) != 3)
                && (!blockedRight2 || tileAt(bounds[2] / 12 + 1, bounds[1] / 12) != 3
                    && tileAt(bounds[2] / 12 + 1, bounds[3] / 12) != 3)
                || hasStateBit(128) || hasStateBit(256)) {
                if (cooldownB == 3) {
                    performAction(5, this);
                }
            } else {
                performAction(1, this);
            }
        }
        // The blocker is released only when all of these hold: the boxes no longer overlap; the
        // actor is level with or below it, outside its horizontal span, or out of walking and
        // 131072/105 states; and it is not kind 27 in actions 1022 to 1025.
        if (blocker != null
            && !overlapsBox(bounds, blocker.bounds)
            && (tileY >= blocker.tileY || tileX < blocker.bounds[0]
                || tileX > blocker.bounds[2]
                || moveFlags != 65536 && (moveFlags != 131072 || actionId != 105))
            && (blocker.kind != 27 || blocker.actionId < 1022 || blocker.actionId > 1025)) {
            blocker = null;
        }
        // Independently of the check above, leaving the blocker's horizontal span always releases
        // it.
        if (blocker != null && (tileX < blocker.bounds[0] || tileX > blocker.bounds[2])) {
            blocker = null;
        }
    }
}
