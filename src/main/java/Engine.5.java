final class Engine implements GameConstants {

    private static int[] kindValuePairs = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};

    public static boolean flagD = false;

    private int stateGroup;

    public int actionId;

    private static boolean blockedPickedUp;

    private static boolean isPlayerInvulnerable;

    private static boolean isCarrying;

    private static boolean alertCooldownInc;

    private static boolean canMove;

    private static boolean canTurn;

    private static boolean doorOpen;

    private static boolean blockedFlag;

    private static boolean blockedRight;

    private static boolean hudVisible;

    private static boolean autoTargetMode;

    public int direction;

    public static long lastActionTime;

    private static int[][] actorRecords = new int[100][5];

    private static int[] offsetTable = {0, 0, 78, 78, 94, 0, 0, 0, 0};

    private static int[] stepOffsets = {0, 6, 10, 12};

    private static Engine partner;

    private static int xAdjust;

    private static Engine[] actorPool;

    public static Engine selectedEntity;

    public static boolean stageFlag;

    static int originX;
    static int originY;

    static Engine anchorEntity;

    static Engine bossActor;

    private static Engine focusEntity;

    static int globalGamePhase;

    // Tile code under the moving block.
    private static int cooldownB;

    private static boolean blockedLeft;

    private static boolean pushBlockedRight;

    private static int[] sharedIntsPrimary;

    private static int[] sharedIntsSecondary;

    private static PathFinder spriteSheet;

    // Linked list of all live entities.
    Engine nextActor;

    static Engine firstEntity;

    Engine bounce;

    int kind;

    // Fixed-point position and the position of the previous frame.
    int posX;
    int posY;
    int endX;
    int bottomPixel;

    // Pixel position.
    int tileX;
    int tileY;

    private int velX;
    private int velY;
    private int accumX;

    int cooldown;

    short[] attributes;

    int[] counters2;

    private int chargeLevel;

    int speed;

    private long timer;

    AudioSpriteManager animator;

    int actionPoints = 0;

    public static Engine enemyRef;

    private static Engine activePlayer;

    static Engine player;

    static Engine linkedPlayer;

    public static int activeCount;

    public static int lifeCount;

    public static int coinCount;

    public static int totalCoins;

    public Engine target;

    private Engine blocker;

    private static Engine lastAttacker;

    private static Engine explosionEffect;

    public int[] bounds;

    private int[] hitBox;

    private int[] beamBox;

    private static int[] tempRect = new int[4];

    private int moveMode = 1;

    public static short currentCommand;

    public static short[] dataWords = new short[400];

    // Value returned by updateBehavior() on every path.
    private static final int ACTIVE_SENTINEL = -99;


    // Per-frame behaviour, dispatched by kind.
    private int updateBehavior() {
        // Actors carrying flag 32768 skip all per-kind behaviour for this frame, but they return
        // the same value as actors that ran.
        if (hasFlag(32768)) {
            return ACTIVE_SENTINEL;
        }

        // The label lets inner code use "break dispatch" to leave the whole kind switch. That
        // skips every step still pending for this kind, such as the remove() after a fired trigger
        // or the wall stop of a block.
        dispatch: switch (kind) {
        case 0: {
            if (attributes[13] == 1) {
                // Contact zone relative to this actor's position: while the player is
                // inside it the animation in attributes[14] plays once, then attributes[6].
                int zoneLeft = attributes[9] + tileX;
                int zoneTop = attributes[10] + tileY;
                int[] zone = {zoneLeft, zoneTop, zoneLeft + attributes[11], zoneTop + attributes[12]};
                if (rectsOverlap(zone, player.bounds)) {
                    if (!hasFlag(128)) {
                        setFlag(128);
                        queueAction(attributes[14], 2);
                    }
                } else {
                    clearFlag(128);
                }
                if (isActionDone() && animator.getSequenceIndex() == attributes[14]) {
                    queueAction(attributes[6], 0);
                }
            } else {
                if (attributes[13] == 2) {
                    canCaptureTarget(player);
                    for (Engine obj = firstEntity; obj != null; obj = obj.nextActor) {
                        if (obj.hasFlag(4096) && obj.kind == 6 && obj.actionId != 1027 && rectsOverlap(obj.bounds, bounds)) {
                            obj.changeState(0, 1027, 0);
                            break;
                        }
                    }
                }
            }

            break;
        }
        case 1:
        case 2:
            updateAction();
            break;

        case 3: {
            int refSeqId = attributes[11];
            switch (attributes[8]) {
            default:
                break;
            case 2:
            case 3:
                // Modes 2/3: trigger while the focused entity overlaps this area.
                if (rectsOverlap(bounds, focusEntity.bounds)) {
                    if (!hasFlag(128)) {
                        anchorEntity = this;
                        setFlag(128);
                        if (player.hasStateBit(16384)) {
                            setFlag(1 << 24);
                        }
                    }
                } else if (hasFlag(128)) {
                    // The anchor is handed back to the boss only if this area still holds it, so
                    // an area that took over the anchor since then keeps it.
                    if (anchorEntity == this)
                        anchorEntity = bossActor;
                    clearFlag(128);
                }
                break;
            case 1: {
                // Mode 1: keeps the referenced actor (or the player) from crossing the edges
                // enabled in attributes[12].
                Engine target = findActor(refSeqId, false);
                boolean isBuild = (target != null && target.isFactory());
                if (target == null)
                    target = player;
                if (rectsOverlap(bounds, target.bounds)) {
                    // The bit is set only when the reference resolved to the player itself and it
                    // passes isFactory. It is cleared when the overlap ends.
                    if (isBuild && target == player) target.setStateBit(1 << 30);
                    if (!hasFlag(128)) {
                        setFlag(128);
                    }

                    // Each edge enabled in attributes[12] pushes the target back only if it
                    // crossed that edge during this frame. The current position is compared with
                    // the previous one (endX or bottomPixel). Something already outside is never
                    // pulled in.
                    if ((attributes[12] & 1) != 0 && GameCanvas.fromFixed(target.posX) < bounds[0]
                            && GameCanvas.fromFixed(target.endX) >= bounds[0])
                        target.posX = GameCanvas.toFixed(bounds[0]);
                    if ((attributes[12] & 4) != 0 && GameCanvas.fromFixed(target.posX) > bounds[2]
                            && GameCanvas.fromFixed(target.endX) <= bounds[2])
                        target.posX = GameCanvas.toFixed(bounds[2]);
                    if ((attributes[12] & 2) != 0) {
                        // For the top edge, hb[1] - hb[3] is minus the box height. The test
                        // therefore uses the top of the target's box rather than its feet.
                        int[] hb = isAirborne() ? target.hitBox : target.bounds;
                        if (GameCanvas.fromFixed(target.posY) + hb[1] - hb[3] < bounds[1]
                                && GameCanvas.fromFixed(target.bottomPixel) + hb[1] - hb[3] >= bounds[1])
                            target.posY = GameCanvas.toFixed(bounds[1] - (hb[1] - hb[3]));
                    }
                    if ((attributes[12] & 8) != 0 && GameCanvas.fromFixed(target.posY) > bounds[3]
                            && GameCanvas.fromFixed(target.bottomPixel) <= bounds[3])
                        target.posY = GameCanvas.toFixed(bounds[3]);
                } else if (hasFlag(128)) {
                    clearFlag(128);

                    if (target.hasStateBit(1 << 30)) {
                        target.clearStateBit(1 << 30);
                    }
                }
                break;
            }
            }

            // Modes 1 and 3 remove themselves once every referenced actor is gone.
            if ((attributes[8] == 3 || attributes[8] == 1) && (attributes[13] != -1 || attributes[14] != -1)) {
                boolean targetGone = true;
                boolean frozenGone = true;
                // A value of -1 means there is no reference, and that side counts as gone. If both
                // sides are -1, the area is never removed.
                if (attributes[13] != -1)
                    targetGone = findActor(attributes[13], false) == null;
                if (attributes[14] != -1)
                    frozenGone = findActor(attributes[14], false) == null;

                if (targetGone && frozenGone) {
                    anchorEntity = bossActor;
                    remove();
                }
            }
            break;
        }

        case 4: {
            // Event trigger: attributes[8] selects the condition, attributes[9] the effect.
            Engine self = this;
            boolean eventTriggered = false;
            int typeId = self.attributes[8];
            int effectVal = self.attributes[9];

            switch (typeId) {
            default:
                break;
            case 3:
                if (player.hasStateBit(1 << 4)) {
                    eventTriggered = rectsOverlap(bounds, player.bounds);
                    if (eventTriggered)
                        player.clearStateBit(1 << 4);
                }
                break;
            case 0:
                // Effect 5 fires on player overlap, any other on overlap with the referenced actor.
                if (effectVal == 5) {
                    eventTriggered = rectsOverlap(bounds, player.bounds);
                } else {
                    Engine ref = findActor(attributes[11], false);
                    // When the referenced actor is missing, the trigger neither fires nor removes
                    // itself. It is tested again next frame. Condition 1 below does the opposite
                    // and fires when the reference is missing.
                    if (ref == null)
                        break dispatch;
                    eventTriggered = rectsOverlap(bounds, ref.bounds);
                }
                // This only marks the player; the trigger still fires and is removed below.
                if (!isAirborne() && eventTriggered && effectVal == 5)
                    player.setStateBit(2);

                break;

            case 2:
                if (rectsOverlap(player.bounds, bounds)) {
                    player.setStateBit(64);
                } else {
                    player.clearStateBit(64);
                }
                break;

            case 4:
                if (rectsOverlap(player.bounds, bounds)) {
                    if (!hasFlag(128)) {
                        setFlag(128);
                        player.setStateBit(4);
                    }
                } else if (hasFlag(128)) {
                    clearFlag(128);
                    player.clearStateBit(1 << 2);
                    player.clearOrder();
                }
                break;

            case 1:
                // Triggered once the referenced actor is destroyed.
                if (findActor(attributes[11], false) == null)
                    eventTriggered = true;
                break;
            }

            if (eventTriggered) {
                switch (effectVal) {
                case 0:
                    short slotRef;
                    int slotIdx;

                    slotRef = attributes[13];

                    // A negative slot index means the reference has no slot, and it is cleared by
                    // reference instead.
                    slotIdx = GameScreen.slotOf(slotRef);

                    // A slot with negative flags is removed outright; otherwise only bit 2 of its
                    // state is set.
                    if (slotIdx >= 0) {
                        if (GameScreen.slotFlags[slotIdx] < 0) {
                            GameScreen.removeSlot(slotIdx);
                        } else {
                            GameScreen.slotStates[slotIdx] |= 2;
                        }
                    } else {
                        GameScreen.clearSlot(slotRef);
                    }
                    break;
                case 1:
                    // Starts the referenced actors.
                    if (attributes[13] != -1) {
                        Engine refAct = findActor(attributes[13], false);
                        if (refAct != null)
                            refAct.enterRun();
                        if (refAct == null)
                            break;
                        refAct.moveMode = 2;
                        if (refAct.kind == 39) {
                            // A kind-39 actor is moved to the player's height. Its start state
                            // depends on its attributes[8], with 1005 for mode 2 and 1002
                            // otherwise.
                            refAct.setPosition(refAct.posX, player.posY);
                            refAct.setFrame(refAct.attributes[7]);
                            if (refAct.attributes[8] == 2)
                                refAct.changeState(0, 1005, 0);
                            else
                                refAct.changeState(0, 1002, 0);
                        } else if (refAct.kind == 46) {
                            // A kind-46 actor is placed on the top or bottom edge of the 224-pixel
                            // view, depending on whether it is above or below the active player.
                            if (refAct.posY >= activePlayer.posY)
                                refAct.setPosition(refAct.posX, GameCanvas.toFixed(originY + 224));
                            else
                                refAct.setPosition(refAct.posX, GameCanvas.toFixed(originY));
                        }
                    }
                    // The second reference is started the same way, but without the kind-39
                    // branch.
                    if (attributes[14] != -1) {
                        Engine refAct = findActor(attributes[14], false);
                        if (refAct != null)
                            refAct.enterRun();
                        if (refAct != null) {
                            refAct.moveMode = 2;
                            if (refAct.kind == 46) {
                                if (refAct.posY >= activePlayer.posY)
                                    refAct.setPosition(refAct.posX, GameCanvas.toFixed(originY + 224));
                                else
                                    refAct.setPosition(refAct.posX, GameCanvas.toFixed(originY));
                            }
                        }
                    }
                    break;
                case 2:
                    // Stops the referenced actors.
                    if (attributes[13] != -1) {
                        Engine refAct = findActor(attributes[13], false);
                        if (refAct != null) {
                            // Kind 39 is halted through state bit 1 instead of enterIdle.
                            if (refAct.kind == 39)
                                refAct.setStateBit(1);
                            else
                                refAct.enterIdle();
                        }
                    }
                    if (attributes[14] != -1) {
                        Engine refAct = findActor(attributes[14], false);
                        if (refAct != null)
                            refAct.enterIdle();
                    }
                    break;
                case 5:
                    // This pairs with kind 36: during game phase 3 the player only moves toward
                    // this target and skips its normal update.
                    player.target = findActor(attributes[13], false);
                    GameScreen.gamePhase = 3;
                    break;
                case 7:
                    // This effect does nothing unless activeCount is positive, but the trigger is
                    // still removed.
                    if (activeCount > 0) {
                        player.performAction(4, this);
                        player.setMoving(isMoving());
                    }
                    break;
                default:
                    break;
                }
                // Any fired trigger removes itself, even when the effect value matches no case.
                // Each trigger therefore fires at most once.
                remove();
            }
            break;
        }

        case 6:
            updateAI();
            break;

        case 7: {
            Engine self = this;
            switch (actionId) {
            default:
                break;
            case 1000:
                if (rectsOverlap(player.bounds, bounds)) {
                    if (player.hasStateBit(1 << 4) && player.stateGroup != 1 << 17)
                        changeStateById(-1, 0);
                }
                resolveOverlap(enemyRef);
                if (focusEntity == this && player.target != null) {
                    if (player.target.actionId == 1005)
                        changeState(0, 1001, 0);
                }
                break;
            case 1001:
                if (self.hasFlag(4096)) {
                    if (self.isActionDone())
                        self.changeState(0, 1006, 0);
                    else
                        self.resolveOverlap(enemyRef);
                }
                break;
            case 1006:
                // Focus returns to the player.
                if (focusEntity != player) {
                    focusEntity = player;
                    anchorEntity.setFlag(1 << 26);
                    player.clearStateBit(2);
                }
                break;
            }
            break;
        }

        case 8: {
            Engine self = this;
            switch (actionId) {
            case 1004:
            case 1009:
                if (player.actionId == 48 && player.target != null) {
                    if (rectsOverlap(self.bounds, player.target.bounds)) {
                        self.changeState(0, self.actionId == 1009 ? 1010 : 1007, 0);
                    }
                } else {
                    self.moveToward(player);
                }
                self.stepMotion();
                // Overlap is resolved only while the vertical gap is within three quarters of this
                // actor's height, computed with integer steps. For a height of 42, (42 >> 2) * 3 =
                // 30 pixels.
                if (!player.hasStateBit(128)
                        && Math.abs(player.tileY - self.tileY) <= (self.bounds[3] - self.bounds[1] >> 2) * 3) {
                    self.resolveOverlap(player);
                }
                self.faceTarget(player);
                break;
            default:
                break;
            }
            break;
        }

        case 10:
            updateB();
            break;

        case 11: {
            Engine self = this;
            if (attributes[7] == 1) {
                stepMovement(true);
                switch (self.actionId) {
                default:
                    break;
                case 1000:
                    // Tiles accepted by canTurnFlag start the slide, and flagHitCeiling reverses
                    // the sliding direction.
                    if (canTurnFlag(cooldownB)) {
                        self.changeState(0, 1005, 0);
                        if (flagHitCeiling(cooldownB))
                            self.velX = -self.velX;
                    }
                    break;
                case 1002:
                    if (cooldownB >= 1) {
                        self.changeState(0, 1000, 0);
                    }
                    break;
                case 1005:
                    if (canTurnFlag(cooldownB))
                        self.velX = stepTowardRangeReverse(self.velX, MOVE_SPEED, MAX_SPEED, flagHitCeiling(cooldownB));
                    else
                        self.velX = stepTowardZeroReverse(self.velX, MOVE_SPEED / 2, 0, self.velX < 0);

                    // Movement toward a blocked side is cancelled before the zero check, so the
                    // block returns to rest on the same frame.
                    if ((blockedLeft && self.velX < 0) || (pushBlockedRight && self.velX > 0))
                        self.velX = 0;

                    if (self.velX == 0) {
                        self.changeState(0, 1000, 0);
                    }
                    self.updateVelocity();
                    if (rectsOverlap(player.bounds, self.bounds)) {
                        // A player touching the block while it slides sets activeCount to 0.
                        activeCount = 0;
                    }
                    break;
                }

                // A tile code below 1 under the block means it has nothing to stand on, so it
                // starts falling.
                if (cooldownB < 1) {
                    self.changeState(0, 1002, 0);
                }
                break;
            }
            stepMovement(true);
            switch (self.actionId) {
            default:
                break;
            case 1000:
            case 1001: {
                int bLeft = GameCanvas.toFixed(self.bounds[0]);
                int bRight = GameCanvas.toFixed(self.bounds[2]);
                int bMid = GameCanvas.toFixed(self.bounds[1]);

                // The player riding the block steers it.
                if (player.blocker == self && player.stateGroup != (1 << 17) && player.actionId != 24) {
                    // The rider's input steers the block, and the rider is then snapped onto the
                    // block every frame.
                    if (!blockedFlag && !canMove) {
                        if (blockedRight || canTurn) {
                            self.velX = stepTowardRangeReverse(self.velX, RUN_SPEED, RUN_MAX, false);
                            if (self.actionId != 1001)
                                self.changeState(0, 1001, 0);
                            player.setMoving(false);
                        }
                    } else {
                        self.velX = stepTowardRangeReverse(self.velX, RUN_SPEED, RUN_MAX, true);
                        if (self.actionId != 1001)
                            self.changeState(0, 1001, 0);
                        player.setMoving(true);
                    }
                    player.posX = self.posX;
                    player.posY = bMid;
                }

                if (self.actionId == 1000) {
                    if (rectsOverlap(player.bounds, self.bounds) && player.blocker != self && player.stateGroup == (1 << 16)
                            && !player.hasStateBit(1 << 12)) {
                        self.issueOrder(self, 23);
                        player.setStateBit(1 << 11);
                        partner = self;
                    } else {
                        player.clearStateBit(1 << 11);
                        if (lastAttacker != null && lastAttacker.animator.getSequenceIndex() == 23)
                            self.clearOrder();
                        partner = null;
                    }
                    // A falling player landing on the upper half of the block mounts it.
                    if (player.hasStateBit(1 << 12) && player.tileY < self.bounds[1] + self.bounds[3] >> 1
                            && rectsOverlap(player.bounds, self.bounds)
                            && player.posX > bLeft && player.posX < bRight && player.velY >= 0) {
                        player.posY = bMid;
                        player.posX = self.posX;
                        player.stop();
                        player.clearStateBit(1 << 12);
                        player.blocker = self;
                        // linkedPlayer is linked to the same block as the player.
                        linkedPlayer.blocker = self;
                    }
                } else if (self.actionId == 1001) {
                    if (player.blocker != self || !blockedFlag && !canMove && !blockedRight && !canTurn) {
                        // The block slides instead of braking when it is idle on codes 5, 11 or
                        // 12, or moving on codes 6, 13 or 14. Any other combination brakes, and a
                        // ridden block brakes at RUN_SPEED.
                        if ((cooldownB != 5 && cooldownB != 11 && cooldownB != 12 || self.isMoving())
                                && (cooldownB != 6 && cooldownB != 14 && cooldownB != 13 || !self.isMoving())) {
                            if (player.blocker == self)
                                self.velX = stepTowardZeroReverse(self.velX, RUN_SPEED, 0, self.velX < 0);
                            else
                                self.velX = stepTowardZeroReverse(self.velX, MOVE_SPEED, 0, self.velX < 0);
                            if (self.velX == 0) {
                                // A block that stops on a canTurnFlag tile reverses instead of
                                // going idle.
                                if (canTurnFlag(cooldownB))
                                    self.setMoving(!self.isMoving());
                                else
                                    self.changeState(0, 1000, 0);
                            }
                        } else {
                            // Sliding down a slope.
                            self.velX = stepTowardRangeReverse(self.velX, MOVE_SPEED, ACCEL_HALF,
                                    self.isMoving());
                        }
                    }
                    self.updateVelocity();
                }

                if (!self.isOnFloor()) {
                    self.changeState(0, 1002, 0);
                }

                // Stop against a wall unless a slope tile lies ahead.
                if (self.velX > 0) {
                    // Tiles are 12 pixels. The leading edge is advanced by one step of velocity,
                    // and the block stops only when the tile at mid-height ahead is solid and the
                    // block is not standing on a canTurnFlag tile.
                    int tx = (GameCanvas.fromFixed(computeCode(self.velX)) + self.bounds[2]) / 12;
                    if (tileAt(tx, (self.tileY - 6) / 12) >= 1
                            && !canTurnFlag(tileAt(self.tileX / 12, (self.bounds[3] + 1) / 12))) {
                        // Slope codes in the leading column, or 6, 13 or 14 in the centre column,
                        // let the block keep moving.
                        for (int ty = self.bounds[1] / 12; ty <= self.bounds[3] / 12; ty++) {
                            int centerTx = (GameCanvas.fromFixed(computeCode(self.velX)) + self.tileX) / 12;
                            if (tileAt(tx, ty) == 6 || tileAt(tx, ty) == 13 || tileAt(tx, ty) == 14
                                    || tileAt(centerTx, ty) == 6 || tileAt(centerTx, ty) == 13 || tileAt(centerTx, ty) == 14) {
                                // This leaves the kind switch before setVelX(0), so the block is
                                // not stopped.
                                break dispatch;
                            }
                        }
                        self.setVelX(0);
                    }
                } else if (self.velX < 0) {
                    int tx = (GameCanvas.fromFixed(computeCode(self.velX)) + self.bounds[0]) / 12;
                    if (tileAt(tx, (self.tileY - 6) / 12) >= 1
                            && !canTurnFlag(tileAt(self.tileX / 12, (self.bounds[3] + 1) / 12))) {
                        for (int ty = self.bounds[1] / 12; ty <= self.bounds[3] / 12; ty++) {
                            int centerTx = (GameCanvas.fromFixed(computeCode(self.velX)) + self.tileX) / 12;
                            if (tileAt(tx, ty) == 5 || tileAt(tx, ty) == 11 || tileAt(tx, ty) == 12
                                    || tileAt(centerTx, ty) == 6 || tileAt(centerTx, ty) == 13
                                    || tileAt(centerTx, ty) == 14) {
                                break dispatch;
                            }
                        }
                        self.setVelX(0);
                    }
                }
                break;
            }
            case 1002:
                // A falling block throws off its rider, who enters state 102 and is rewound 5
                // steps.
                if (player.blocker == self) {
                    player.blocker = null;
                    player.changeState(1 << 17, 102, 0);
                    sendIdleAction();
                    rewindBy(5);
                }
                if (self.isOnFloor()) {
                    self.changeState(0, 1000, 0);
                }
                break;
            }
            break;
        }

        case 15: {
            Engine self = this;
            if (hasFlag(1 << 14)) {
                // Sequences 6 and 24 follow the player until their timer expires; all other
                // sequences follow their target.
                if (self.animator.getSequenceIndex() != 6 && self.animator.getSequenceIndex() != 24) {
                    if (GameScreen.isReady()) {
                        if (self.animator.getSequenceIndex() == 1) {
                            if (self.target.actionId == 1003 || self.target.actionId == 1016) {
                                self.remove();
                            }
                            break;
                        }
                    }
                    if (self.actionId == 1000) {
                        if (self.hasFlag(1 << 5)) {
                            if (self.target.actionId == 1004 && !player.hasStateBit(1 << 16)) {
                                // The actor re-attaches 11 pixels above its target's top only when
                                // the target is in action 1004. Flag 1 << 5 marks it as detached.
                                self.posX = self.target.posX;
                                self.posY = GameCanvas.toFixed(self.target.bounds[1] - 11);

                                self.clearFlag(1 << 5);
                            }
                        } else if (self.target.actionId != 1004 || player.hasStateBit(1 << 16)) {
                            self.setFlag(1 << 5);
                        }
                    } else if (self.hasStateBit(1 << 0)) {
                        self.setPosition(self.target.posX,
                                GameCanvas.toFixed(self.target.bounds[1] + self.actionPoints));
                    }
                } else {
                    // Sticks to the player until its timer runs out.
                    self.posX = player.posX;
                    self.posY = GameCanvas.toFixed(player.bounds[1]);
                    if (self.animator.getSequenceIndex() == 24) {
                        self.posY = player.posY;
                    }
                    if (self.tickTimer()) {
                        self.remove();
                        // The shared explosion reference is cleared together with the actor so it
                        // never points at a removed effect.
                        explosionEffect = null;
                    }
                }
            } else if (self.attributes[7] == 0) {
                // Flag 1 << 5 is set while the player is away and cleared while the player
                // overlaps.
                if (rectsOverlap(self.bounds, player.bounds)) {
                    self.clearFlag(1 << 5);
                } else {
                    self.setFlag(1 << 5);
                }
                // Removed once its attached actor has been destroyed.
                if (self.attributes[12] != -1 && findActor(self.attributes[12], false) == null) {
                    self.remove();
                }
            } else {
                if (self.attributes[7] == 1) {
                    if (rectsOverlap(self.bounds, player.bounds)) {
                        self.remove();
                    }
                }
            }
            break;
        }

        case 16: {
            Engine self = this;
            switch (actionId) {
            case 1000:
                // Starts homing in once the player's centre is within 45 pixels.
                if (sumWeights(self.posX - player.posX,
                        self.posY - GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < GameCanvas
                                .toFixed(45)) {
                    self.changeState(0, 1004, 0);
                }
                break;

            case 1003: {
                // Flies to the counter on screen and is counted there.
                int xOff = GameCanvas.toFixed(originX + 265) - self.posX;
                int yOff = GameCanvas.toFixed(originY + 26) - self.posY;
                int dist;

                // Arrival is checked before steering, so the last step never overshoots into a
                // division by a tiny distance.
                if ((dist = sumWeights(xOff, yOff)) < computeCode(AIM_RANGE)) {
                    self.stop();
                    self.changeState(0, 1001, 0);
                    GameScreen.statBoard.addStat(5, 1);
                    GameScreen.statBoard.refresh(0);
                    coinCount++;
                    totalCoins++;
                    // Every 100 coins wrap the count to 0 and add one life, with lives capped at
                    // 99.
                    if (coinCount >= 100) { coinCount = 0; if (++lifeCount > 99) lifeCount = 99; }
                    // The actor's speed is appended to dataWords, and currentCommand counts the
                    // entries written.
                    dataWords[currentCommand++] = (short) self.speed;
                } else {
                    // Each component is scaled by AIM_RANGE / dist, so the speed stays the same at
                    // any range and only the direction changes.
                    self.velX = GameCanvas.divFixed(GameCanvas.mulFixed(AIM_RANGE, xOff), dist);
                    self.velY = GameCanvas.divFixed(GameCanvas.mulFixed(AIM_RANGE, yOff), dist);
                }
                break;
            }

            case 1004: {
                // Homing toward the player's centre.
                int xDist = player.posX - self.posX;
                int yDist = GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1) - self.posY;

                int dist2 = sumWeights(xDist, yDist);
                self.velX = GameCanvas.divFixed(GameCanvas.mulFixed(AIM_RANGE, xDist), dist2);
                self.velY = GameCanvas.divFixed(GameCanvas.mulFixed(AIM_RANGE, yDist), dist2);

                if (rectsOverlap(self.bounds, player.bounds)) {
                    self.changeState(0, 1003, 0);
                    GameScreen.triggerEvent(11);
                }
                break;
            }
            case 1001:
                // The actor is pinned to the counter position while its closing animation plays,
                // then destroyed.
                self.posX = GameCanvas.toFixed(originX + 265);
                self.posY = GameCanvas.toFixed(originY + 26);

                if (self.isActionDone()) {
                    self.destroy(false);
                }
                break;
            case 1002:
                // Falling: apply gravity; bounce when crossing the ground line.
                self.velY += GRAVITY;
                // The fall speed is capped at MAX_FALL.
                if (self.velY > MAX_FALL)
                    self.velY = MAX_FALL;

                if (self.velY >= 0) {
                    if (self.posY > self.counters2[2]) {
                        // counters2[2] holds the ground Y. A landing faster than three frames of
                        // gravity bounces with half the vertical and half the horizontal speed,
                        // and counts the bounce in counters2[1]. A slower landing snaps to the
                        // ground and rests.
                        if (self.velY > GRAVITY * 3) {
                            self.velY = -self.velY / 2;
                            self.velX = self.velX / 2;
                            self.counters2[1]++;
                        } else {
                            self.velY = 0;
                            self.velX = 0;
                            self.posY = self.counters2[2];
                            self.changeState(0, 1000, 0);
                            if (isAirborne()) {
                                self.setFlag(4);
                            }
                        }
                    }
                    // Only after two bounces can a falling actor start homing on a player within
                    // 45 pixels.
                    if (self.counters2[1] >= 2) {
                        int dist = sumWeights(self.posX - player.posX,
                                self.posY - GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1));
                        if (dist < GameCanvas.toFixed(45))
                            self.changeState(0, 1004, 0);
                    }
                }
                break;
            default:
                break;
            }
            break;
        }

        case 18:
            updateC();
            break;

        case 21:
            updateState();
            break;

        case 23: {
            Engine self = this;
            if (animator.getSequenceIndex() != 11) {
                if (self.animator.getSequenceIndex() == 2) {
                    self.canCaptureTarget(activePlayer);
                }
                if (self.animator.isFinished()) {
                    self.remove();
                }
            }
            break;
        }

        case 24:
            if (actionId == 1000)
                resolveOverlap(player);
            break;

        case 26:
            updateRO();
            break;

        case 27:
            updateCooldown();
            break;

        case 28: {
            Engine self = this;
            switch (actionId) {
            case 1003:
                if (rectsOverlap(player.bounds, self.bounds)) {
                    self.issueOrder(self, 1);
                    player.target = self;
                } else {
                    self.clearOrder();
                    if (player.target == self)
                        player.target = null;
                }
                break;
            case 1004:
                // The timer is clamped at zero, which is what makes the exact-zero test below
                // reachable.
                self.timer -= (long) GameCanvas.frameElapsed;
                if (self.timer < 0L)
                    self.timer = 0L;
                if (self.timer > 5000L) {
                    self.setStateBit(1 << 1);
                    self.actionId = 1005;
                    self.queueAction(5, 0);
                    self.timer = 0L;
                    self.clearOrder();

                    // Above 5000, focus moves to the actor referenced by attributes[7], and the
                    // anchor is flagged with 1 << 26.
                    focusEntity = findActor(self.attributes[7], false);
                    anchorEntity.setFlag(1 << 26);

                    player.setStateBit(1 << 1);
                    player.queueAction(49, -10001);
                    player.enterState(1 << 16, 0);
                } else if (self.timer == 0L) {
                    self.queueAction(5, 0);
                    self.actionId = 1003;
                    player.queueAction(49, -10001);
                    player.enterState(1 << 16, 0);
                } else if (self.isActionDone()) {
                    self.queueAction(autoTargetMode ? 6 : 7, 0);
                }
                break;
            default:
                break;
            }
            break;
        }

        case 29:
            updateRO2();
            break;

        case 30:
            if (attributes[7] != 2 && attributes[7] != 3) {
                chaseTarget();
            } else {
                pursue();
            }
            break;

        case 31:
            updateLinkChain();
            break;

        case 33:
            updateO();
            break;

        case 34:
            stepFirst();
            break;

        case 35:
            attackPlayer();
            break;

        case 36: {
            Engine self = this;
            // In phase 3 the player does nothing except move toward its target.
            if (GameScreen.gamePhase == 3 && player == self && self.target != null) {
                self.queueAction(2, 0);
                self.moveTowardsOrArrive(FOLLOW_SPEED, self.target.posX, self.target.posY);
                break;
            }

            self.updateUnit();
            switch (self.actionId) {
            default:
                break;
            case 0:
                // If the special action cannot start, control falls through into the walking code
                // below.
                if (canStartSpecialAction()) {
                    lastActionTime = System.currentTimeMillis();
                    self.stop();
                    self.enterState(1 << 16, 54);
                    self.queueAction(15, 2);
                    break dispatch;
                }
                // falls through
            case 210:
            case 211:
            case 212:
            case 215: {
                // Walking: picks the animation for the input direction and starts a
                // turn when the direction changes.
                int directionBits = 0;
                int clamped = readDirection();
                if (clamped == -1) {
                    if (!self.hasStateBit(1 << 7)) {
                        self.queueAction(0, 0);
                        self.stop();
                    }
                    // The walk ramp is reset with no input and on every direction change, so
                    // walking always accelerates from zero.
                    xAdjust = 0;
                } else {
                    if (!self.hasStateBit(1 << 7)) {
                        // The comparison uses the direction from the previous frame, which is
                        // stored only after this check.
                        if (clamped != self.direction) {
                            xAdjust = 0;
                            directionBits = 1;
                        }
                        if (clamped == 0) {
                            self.queueAction(2, 0);
                        } else if (clamped == 1) {
                            self.queueAction(1, 0);
                        } else if (clamped != 2 && clamped != 4 && clamped != 6) {
                            if (directionBits != 0) {
                                if (self.velX < 0)
                                    self.accumX = -TURN_ACCEL;
                                self.changeState(1 << 16, 209, 0);
                            } else {
                                self.queueAction(6, 0);
                            }
                        } else if (directionBits != 0) {
                            if (self.velX > 0)
                                self.accumX = TURN_ACCEL;
                            self.changeState(1 << 16, 208, 0);
                        } else {
                            self.queueAction(4, 0);
                        }
                    }
                    self.direction = clamped;
                    xAdjust = stepTowardRangeReverse(xAdjust, WALK_ACCEL, WALK_MAX, false);
                    self.accumX = stepTowardZeroReverse(self.accumX, ADJUST, 0, self.accumX < 0);
                    self.applyVelocity(xAdjust, clamped);
                }
                break;
            }
            case 54:
                updateSpecial();
                break;
            // Entering 201 lifts the charge to at least 100, then adds 5 per frame up to 150.
            case 201:
                if (self.chargeLevel < 100)
                    self.chargeLevel = 100;
                self.chargeLevel += 5;
                if (self.chargeLevel > 150)
                    self.chargeLevel = 150;
                break;
            case 203:
                // Once the charge drops below 100 it resets to 0. For example, 102 falls to 97,
                // which becomes 0.
                self.chargeLevel -= 5;
                if (self.chargeLevel < 100)
                    self.chargeLevel = 0;
                break;
            case 205:
                self.onRemove();
                break;
            case 206:
                self.onRemove();
                break;
            }

            // Turns toward the nearest kind-46 or kind-61 object and enters state 2.
            if (autoTargetMode && self.actionId != 2 && self.actionId != 200 && self.actionId != 201
                    && self.actionId != 202 && self.actionId != 203 && self.actionId != 204
                    && activeCount > 0 && !self.hasStateBit(1 << 7)) {
                Engine self2 = self;
                // Candidates at a distance of 200000 or more are ignored.
                int bestDist = 200000;
                Engine obj = null;
                for (Engine tmp = firstEntity; tmp != null; tmp = tmp.nextActor) {
                    int dist;
                    if ((tmp.kind == 46 && (tmp.actionId == 1000 || tmp.actionId == 1002)
                            || tmp.kind == 61 && (tmp.attributes[12] == 0 || tmp.attributes[12] == 1))
                            && (dist = sumWeights(self2.posX - tmp.posX, self2.posY - tmp.posY)) < bestDist) {
                        obj = tmp;
                        bestDist = dist;
                    }
                }
                // With no candidate, setMoving(true) is used.
                if (obj != null && self.tileX <= obj.tileX)
                    self.setMoving(false);
                else
                    self.setMoving(true);
                // State 2 is entered even when no candidate was found.
                self.changeState(1 << 16, 2, 0);
            }

            break;
        }

        case 37: {
            Engine self = this;
            switch (actionId) {
            case 1000:
                if (activePlayer.stateGroup != (1 << 17)) {
                    self.canCaptureTarget(activePlayer);
                    if (rectsOverlap(activePlayer.bounds, self.bounds)) {
                        int animId = self.animator.getSequenceIndex();
                        // The animation id is read before changeState, and the id 9 higher is then
                        // queued. Line 1146 does the same.
                        self.changeState(0, 1003, 0);
                        self.queueAction(animId + 9, 2);
                    }
                }
                break;
            case 1001:
                if (rectsOverlap(self.bounds, activePlayer.bounds)
                        && activePlayer.tileY < self.tileY && activePlayer.tileX > self.bounds[0]
                        && activePlayer.tileX < self.bounds[2] && activePlayer.stateGroup != (1 << 17)) {
                    activePlayer.changeState(1 << 17, 200, 0);
                }
                break;
            case 1002:
                // Pulls the touching player toward this actor's position.
                if (collides(self, activePlayer)) {
                    // First contact puts the player in state 212 and links the player to this
                    // actor; later frames pull.
                    if (!activePlayer.hasStateBit(1 << 22 | 1 << 21)) {
                        activePlayer.changeState(1 << 16, 212, 0);
                        activePlayer.blocker = self;
                        activePlayer.setStateBit(1 << 21);
                    } else {
                        Engine t1 = activePlayer;
                        int closeRef = self.posX;
                        int closeRef2 = self.posY;
                        int closeRefX = closeRef - t1.posX;
                        int closeRefY = closeRef2 - t1.posY;
                        int closeRefXY = 0;
                        int closeRefY3 = 0;
                        int closeRefVal;
                        // Within BASE_DIST the player stops. Beyond it, the player moves BASE_DIST
                        // toward this actor, with each axis scaled by its share of the distance. A
                        // zero component skips its division.
                        if ((closeRefVal = sumWeights(closeRefX,
                                closeRefY)) <= computeCode(BASE_DIST)) {
                            t1.stop();
                        } else {
                            if (closeRefX != 0)
                                closeRefXY = GameCanvas.divFixed(GameCanvas.mulFixed(BASE_DIST, closeRefX),
                                        closeRefVal);
                            if (closeRefY != 0)
                                closeRefY3 = GameCanvas.divFixed(GameCanvas.mulFixed(BASE_DIST, closeRefY),
                                        closeRefVal);

                            t1.posX = t1.posX + computeCode(closeRefXY);
                            t1.posY = t1.posY + computeCode(closeRefY3);
                        }
                    }
                } else if (activePlayer.blocker != null && activePlayer.blocker == self) {
                    // The player is released only by the actor it is linked to.
                    activePlayer.clearStateBit(1 << 21);
                    activePlayer.blocker = null;
                    activePlayer.changeState(1 << 16, 0, 0);
                }
                break;
            case 1003:
                if (self.isActionDone() && self.animator.getSequenceIndex() == 11)
                    self.changeState(0, 1004, 0);
                break;
            default:
                break;
            }
            break;
        }

        case 38: {
            Engine self = this;
            switch (actionId) {
            case 1000: {
                if (self.hasStateBit(1 << 3)) {
                    // Held above the active player's head.
                    if (self.animator.getFrame() < self.animator.getFrameCount() - 5) {
                        // The held object follows the active player only until 5 frames before its
                        // animation ends.
                        self.tileX = activePlayer.bounds[0] + activePlayer.bounds[2] >> 1;
                        self.tileY =
                                activePlayer.bounds[1] - (activePlayer.bounds[3] - activePlayer.bounds[1] >> 1);

                        self.posX = GameCanvas.toFixed(self.tileX);
                        self.posY = GameCanvas.toFixed(self.tileY);

                        // The height is stored relative to originY so it stays correct when the
                        // origin changes.
                        self.attributes[7] = (short) (self.tileY - originY);
                    }
                } else {
                    self.tileY = originY + self.attributes[7];
                    self.posY = GameCanvas.toFixed(self.tileY);
                    self.setFlag(1 << 20);
                }
                break;
            }
            case 1001:
                // Once the object drops below its stored height it lands, and it knocks
                // overlapping kind-37 actors that are still in action 1000 into action 1003.
                if (self.tileY > originY + self.attributes[7]) {
                    self.changeState(0, 1002, 0);
                    self.clearFlag(1 << 20);

                    for (Engine tmp = firstEntity; tmp != null; tmp = tmp.nextActor) {
                        if (tmp.kind == 37 && tmp.actionId == 1000 && rectsOverlap(self.bounds, tmp.bounds)) {
                            int animId = tmp.animator.getSequenceIndex();
                            tmp.changeState(0, 1003, 0);
                            tmp.queueAction(animId + 9, 2);
                        }
                    }
                }
                break;

            case 1002:
                self.canCaptureTarget(player);
                break;
            default:
                break;
            }
            break;
        }
        case 39:
            updateMoving();
            break;

        case 40: {
            Engine self = this;
            if (actionId != 1003)
                self.updateUnit();
            switch (self.actionId) {
            default:
                break;
            case 1000:
                if (collides(self, player))
                    self.changeState(0, 1001, 0);
                break;
            case 1003:
                if (rectsOverlap(self.bounds, player.bounds))
                    self.changeState(0, 1002, 0);
                break;
            }
            break;
        }

        case 41:
            // Sub-type in attributes[10].
            if (attributes[10] == 7) {
                maybeWander();
            } else if (attributes[10] == 11) {
                checkGroupReady();
            } else {
                runAction();
            }
            break;

        case 42:
            updateCombat();
            break;

        case 43:
            updateBossEffect();
            break;

        case 44:
            if (GameScreen.isReady() && actionId == 1000
                    && rectsOverlap(bounds, activePlayer.bounds)) {
                changeState(0, 1001, 0);
            }
            break;

        case 45:
            updateHeld();
            break;

        case 46:
            updateN();
            break;

        case 47:
            updateD();
            break;

        case 48:
            updateStateC();
            break;

        case 49: {
            if (attributes[6] == 53) {
                // Rotating beam: actionPoints holds the angle in degrees, attributes[7] the
                // step per frame and attributes[8] the length in 12-pixel segments.
                actionPoints = (actionPoints + attributes[7] + 360) % 360;
                // The +360 on the line above keeps the angle in 0..359 for any per-frame step down
                // to -360, since Java's % keeps the sign of the dividend. For example, angle 5
                // with step -10 gives (5 - 10 + 360) % 360 = 355.
                int cos = GameCanvas.cosFixed(GameCanvas.toAngleIndex(actionPoints));
                int sin = GameCanvas.sinFixed(GameCanvas.toAngleIndex(actionPoints));
                // The direction field is reused here to pack the cosine into the high 16 bits and
                // the sine into the low 16 bits. Anything reading it back must sign-extend each
                // half, because the sine loses its sign when masked.
                direction = (cos & 0xffff) << 16 | sin & 0xffff;
                int startX = this.tileX;
                int startY = this.tileY;
                // The tip lies attributes[8] segments of 12 pixels plus a further 28 pixels along
                // the angle, and >> 8 takes the fixed-point cosine and sine back to pixels. If the
                // cosine is 256, then with attributes[8] = 3 the tip is 36 + 28 = 64 pixels right
                // of tileX.
                int tipX = this.tileX + attributes[8] * (cos * 12 >> 8) + (cos * 28 >> 8);
                int tipY = this.tileY + attributes[8] * (sin * 12 >> 8) + (sin * 28 >> 8);
                // The box is allocated once per actor and then overwritten every frame.
                if (beamBox == null) {
                    beamBox = new int[4];
                }
                // With flag 4 the whole beam is live: the box spans from the pivot to the tip and
                // is refined by the segment test. Without flag 4 only an 18x18 box centred on the
                // tip can hit.
                if (hasFlag(4)) {
                    beamBox[0] = startX < tipX ? startX : tipX;
                    beamBox[1] = startY < tipY ? startY : tipY;
                    beamBox[2] = startX > tipX ? startX : tipX;
                    beamBox[3] = startY > tipY ? startY : tipY;
                } else {
                    beamBox[0] = tipX - 9;
                    beamBox[1] = tipY - 9;
                    beamBox[2] = tipX + 9;
                    beamBox[3] = tipY + 9;
                }
                // The cheap box test runs first, and the segment test runs only when flag 4 is
                // set. The box is tested against the player's hitBox, while the segment is tested
                // against the player's bounds.
                if (rectsOverlap(beamBox, player.hitBox) && (!hasFlag(4) || GameCanvas.segmentHitsRect(startX, startY, tipX, tipY,
                        player.bounds[0], player.bounds[1],
                        player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
                    canCaptureTarget(player);
                }
                break;
            }
            int frame;
            int newAngle;
            // Frames 5 to 15 select 150 and all other frames select 80. setStateData is called
            // only when that value changes, not on every frame.
            if ((newAngle = (frame = animator.getFrame()) >= 5 && frame <= 15 ? 150 : 80) != cooldown) {
                cooldown = newAngle;
                setStateData(this);
            }
            canCaptureTarget(player);
            break;
        }

        case 50:
            updateStateB();
            break;

        case 51: {
            Engine self = this;
            tickSwap();
            self.canCaptureTarget(player);
            break;
        }

        case 52:
            updateMagnet();
            break;

        case 53:
            updateGate();
            break;

        case 54:
            updateMovingBlock();
            break;

        case 55:
            updateBossFight();
            break;

        case 57:
            updateAI2();
            break;

        case 61:
            updateFleeApproach();
            break;

        case 64:
            updateRisingSnow();
            break;

        case 91:
            updateTeleporter();
            break;

        default:
            break;
        }

        // Every path returns the same sentinel, so the caller cannot tell whether a kind ran, was
        // skipped, or removed itself.
        return ACTIVE_SENTINEL;
    }
}
