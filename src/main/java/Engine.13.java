/**
 * Each instance is one actor in the list running from firstEntity through nextActor. The static
 * fields hold camera, shake and formation state shared by all actors.
 */
final class Engine implements GameConstants {
    private static int[] altStepTable = new int[]{1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static boolean frozen = false;
    public int actionId;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean autoPlay;
    private static boolean blockedBottom;
    public int direction;
    public static long lastTick;
    private static Engine[] actorPool;
    public static Engine activeObject;
    private static Engine lastActor;
    static int originX;
    static int originY;
    static Engine anchorEntity;
    static Engine bossActor;
    private static Engine focusEntity;
    static int gamePhase;
    private static int speedX;
    private static int speedY;
    private static int elapsedTicks;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int cooldownD;
    private static boolean formationLocked;
    private static byte[] byteBuffer;
    private static PathFinder spriteSheet;
    Engine nextActor;
    static Engine firstEntity;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velX;
    private int velY;
    int flags;
    short[] attributes;
    int speed;
    private long timer;
    AudioSpriteManager animator;
    private Attachment attachment;
    static Engine player;
    public Engine target;
    private int[] hitBox;
    public static short[] dirTable = new short[10];

    /**
     * Returns the animation for a formation member, or -1 unless the leader's action is 1000 (base
     * leftId) or 1001 (base rightId). An even index gives the base and an odd index gives base
     * plus one. When the leader faces 2 or above, only slots 3 and 5 get base plus one. Example:
     * action 1001, rightId 140, index 1, direction 0 gives 141. For directions 0 and 1, flag 1 on
     * the member is set only for index 2.
     */
    private static int resolveSlot(Engine unit, int index, int leftId, int rightId, int slot) {
        int result = -1;
        if (unit.direction == 0 || unit.direction == 1) {
            actorPool[slot].clearFlag(1);
            if (index == 2) {
                actorPool[slot].setFlag(1);
            }
        }
        if (unit.actionId == 1000 || unit.actionId == 1001) {
            if ((index & 1) == 0) {
                result = unit.actionId != 1001 ? leftId : rightId;
            } else {
                result = (unit.actionId != 1001 ? leftId : rightId) + 1;
            }
            if (unit.direction >= 2) {
                if (slot != 3 && slot != 5) {
                    result = unit.actionId != 1001 ? leftId : rightId;
                } else {
                    result = (unit.actionId != 1001 ? leftId : rightId) + 1;
                }
            }
        }
        return result;
    }

    private static void arrangeUnits(Engine anchor, int mode) {
        if (anchor == null) {
            return;
        }
        short cols = anchor.attributes[8];
        short rows = anchor.attributes[9];
        int halfCols = cols / 2;
        int halfRows = rows / 2;
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                // Cells are taken from actorPool by grid position, and null cells are skipped.
                // Units sit 35 pixels apart around the anchor: with 3 columns halfCols is 1, so
                // column 0 gets tileY 35 less than the anchor's and column 2 gets 35 more.
                Engine unit = actorPool[col * cols + row];
                if (unit == null) continue;
                if (unit.target != null) {
                    unit.target = null;
                }
                unit.tileY = anchor.tileY + (col - halfCols) * 35;
                unit.tileX = anchor.tileX + (row - halfRows) * 35;
                unit.posX = GameCanvas.toFixed(unit.tileX);
                unit.posY = GameCanvas.toFixed(unit.tileY);
                unit.changeState(393216, mode);
                unit.direction = anchor.direction;
                unit.flags = anchor.flags;
                Engine source = anchor;
                if (actorPool != null) {
                    // Each pool member's animation follows its own direction (138/140 when facing
                    // 2 or 3, 146/148 when facing 0, otherwise 142/144) and its index modulo 3. A
                    // result of -1 leaves the member's queue untouched.
                    for (int idx = 0; idx < actorPool.length; ++idx) {
                        if (actorPool[idx] == null) {
                            continue;
                        }
                        int slot;
                        int phase = idx % 3;
                        if (actorPool[idx].direction == 2 || actorPool[idx].direction == 3) {
                            slot = Engine.resolveSlot(source, phase, 138, 140, idx);
                        } else if (actorPool[idx].direction == 0) {
                            slot = Engine.resolveSlot(source, phase, 146, 148, idx);
                        } else {
                            slot = Engine.resolveSlot(source, phase, 142, 144, idx);
                        }
                        if (slot == -1) continue;
                        actorPool[idx].queueAction(slot, 0);
                    }
                }
            }
        }
    }

    /**
     * Walks the list from firstEntity and returns the match at a randomly drawn position, or null
     * when too few entities match. Mode 0 matches kind 64 with attributes 12 and 13 equal to 0 and
     * 1; any other mode matches kind 20.
     */
    private static Engine findUnitOfKind(int n, int mode) {
        int wanted = GameCanvas.randomRange(0, n);
        Engine cur = firstEntity;
        int count = 0;
        while (cur != null) {
            boolean match = mode == 0 ? cur.kind == 64 && cur.attributes[12] == 0 && cur.attributes[13] == 1 : cur.kind == 20;
            if (match) {
                if (wanted == count) {
                    return cur;
                }
                ++count;
            }
            cur = cur.nextActor;
        }
        return null;
    }

    private boolean isAnimInRange(int low, int high) {
        int frame;
        return (frame = this.animator.getSequenceIndex()) >= low && frame <= high;
    }

    /**
     * Only entities with attributes[12] equal to 1 are driven here. The first one to run becomes
     * activeObject.
     */
    private void updateUnit() {
        if (this.attributes[12] != 1) {
            return;
        }
        if (activeObject == null) {
            activeObject = this;
        }
        // Touching the player in action 1000 or 1001 triggers the player's action 1, unless the
        // player has state bit 128 or 256.
        if ((this.actionId == 1000 || this.actionId == 1001) && rectsOverlap(player.hitBox, this.hitBox) && !player.hasStateBit(128) && !player.hasStateBit(256)) {
            player.performAction(1, this);
        }
        switch (this.actionId) {
            case 1000: {
                // When the wait set in timer ends, the formation starts moving and its members are
                // rearranged with mode 1044.
                if (this.tickTimer()) {
                    this.changeState(0, 1001);
                    this.changeState2(24, this.direction, 0);
                    Engine.arrangeUnits(this, 1044);
                }
                return;
            }
            case 1001: {
                Engine self = this;
                // attributes[11] of -1 means there is no id to head for, so the unit follows
                // target. Otherwise it moves to the actor with that id and resets attributes[11]
                // to -1 on arrival.
                if (self.attributes[11] == -1) {
                    if (self.target != null) {
                        int range;
                        int delay;
                        Engine found;
                        Engine goal = self.target;
                        if (self.moveTowardTarget(self.target.posX, self.target.posY, GameConstants.FORMATION_SPEED, GameCanvas.mulFixed(range = GameConstants.FORMATION_SPEED, GameScreen.timeScale), -1, null)) {
                            self.enterState(0, 1000, 0);
                            // On arrival the unit waits 2500 in action 1000. It then heads for the
                            // actor whose id the reached goal holds in attributes[11], or a random
                            // matching kind-64 entity when none is found.
                            self.timer = delay = 2500;
                            if (self.target != null) {
                                self.target = null;
                            }
                            if ((found = Engine.findActor(goal.attributes[11], false)) != null) {
                                self.target = found;
                            } else {
                                self.target = Engine.findUnitOfKind(3, 0);
                            }
                            if (found == null) {
                                self.setPosition(self.target.posX, self.target.posY);
                                self.direction = self.target.attributes[10];
                                self.changeState2(0, self.direction, 0);
                                Engine.arrangeUnits(self, 1043);
                                self.setStateBit(2);
                            } else {
                                self.setPosition(goal.posX, goal.posY);
                                self.direction = goal.attributes[10];
                                self.changeState2(0, self.direction, 0);
                                Engine.arrangeUnits(self, 1043);
                            }
                        }
                    }
                } else {
                    Engine other;
                    int range;
                    int delay;
                    if ((other = Engine.findActor(self.attributes[11], false)) != null && self.moveTowardTarget(other.posX, other.posY, range = GameConstants.FORMATION_SPEED, GameCanvas.mulFixed(range, GameScreen.timeScale), -1, other)) {
                        self.enterState(0, 1000, 0);
                        self.timer = delay = 2500;
                        self.attributes[11] = -1;
                        if (self.target != null) {
                            self.target = null;
                        }
                        Engine found2 = Engine.findActor(other.attributes[11], false);
                        if (found2 != null) {
                            self.target = found2;
                        } else {
                            self.target = Engine.findUnitOfKind(4, 0);
                        }
                        if (self.target != null) {
                            self.setPosition(other.posX, other.posY);
                            self.queueAction(other.attributes[6], 0);
                            self.direction = other.attributes[10];
                            Engine.arrangeUnits(self, 1043);
                        }
                    }
                }
                Engine selfRef = this;
                if (this != null) {
                    // Copying the leader's velocity to every pool member keeps the formation
                    // moving as one.
                    for (int idx = 0; idx < actorPool.length; ++idx) {
                        if (actorPool[idx] == null) continue;
                        actorPool[idx].setVelX(selfRef.velX);
                        actorPool[idx].setVelY(selfRef.velY);
                    }
                }
                if (elapsedTicks != 0) break;
                // Restarting the counter whenever it reaches zero keeps the screen shaking for as
                // long as the formation moves in action 1001. elapsedTicks is the same counter
                // that setShake sets and applyShake counts down.
                elapsedTicks = 3;
                break;
            }
            case 1002: {
                if (this.tryAttackTarget(player)) {
                    return;
                }
                // lastActor is a random kind-20 entity, kept until the unit reaches it and then
                // replaced.
                if (lastActor == null) {
                    lastActor = Engine.findUnitOfKind(8, 1);
                }
                if (lastActor == null) break;
                // While animation 30 to 32 is still playing, the unit stops instead of moving.
                if (this.isAnimInRange(30, 32) && !this.isActionDone()) {
                    this.stop();
                    return;
                }
                int rangeC;
                if (!this.moveTowardTarget(lastActor.posX, lastActor.posY, GameConstants.CHASE_SPEED, GameCanvas.mulFixed(rangeC = GameConstants.CHASE_SPEED, GameScreen.timeScale), 27, lastActor)) break;
                lastActor = Engine.findUnitOfKind(8, 1);
                break;
            }
            case 1005: {
                if (!this.isActionDone()) break;
                this.changeState(0, 1003);
                this.changeState2(14, this.direction, 2);
                break;
            }
            case 1003: {
                // During animation 14 to 16 the unit only tries to capture the player. Movement
                // waits until that animation is done and 27 is queued.
                if (this.isAnimInRange(14, 16)) {
                    this.canCaptureTarget(player);
                    if (this.isActionDone()) {
                        this.queueAction(27, 0);
                    }
                    return;
                }
                // A missing target, or one that is not kind 64, is replaced by a random one, and
                // the unit turns toward it.
                if (this.target == null || this.target != null && this.target.kind != 64) {
                    if (this.target != null) {
                        this.target = null;
                    }
                    this.target = Engine.findUnitOfKind(3, 0);
                    this.direction = Engine.quadrantOf(this.target.posX - this.posX, this.target.posY - this.posY);
                    this.changeState2(27, this.direction, 0);
                }
                int range = GameConstants.FORMATION_SPEED;
                int allDone = 1;
                for (int idx = 0; idx < actorPool.length; ++idx) {
                    if (actorPool[idx] == null) continue;
                    if (actorPool[idx].target == null) {
                        Engine unit = actorPool[idx];
                        // pick a random kind-64 entity of group 2 as the unit's goal
                        int wanted = GameCanvas.randomRange(0, 4);
                        Engine cur = firstEntity;
                        int count = 0;
                        Engine picked = null;
                        while (cur != null) {
                            if (cur.kind == 64 && cur.attributes[12] == 2) {
                                if (count == wanted) {
                                    picked = cur;
                                    break;
                                }
                                ++count;
                            }
                            cur = cur.nextActor;
                        }
                        // picked stays null when fewer group-2 kind-64 entities exist than the
                        // drawn position needs.
                        unit.target = picked;
                        actorPool[idx].changeState(393216, 1046);
                        actorPool[idx].direction = Engine.quadrantOf(actorPool[idx].target.posX - actorPool[idx].posX, actorPool[idx].target.posY - actorPool[idx].posY);
                        actorPool[idx].changeState2(120, actorPool[idx].direction, 2);
                        continue;
                    }
                    // A member still playing animation 120 to 122 ends the loop for this frame, so
                    // later members do not move and the leader waits.
                    if (actorPool[idx].animator.getSequenceIndex() >= 120 && actorPool[idx].animator.getSequenceIndex() <= 122) {
                        if (actorPool[idx].isActionDone()) {
                            actorPool[idx].changeState2(135, actorPool[idx].direction, 0);
                        }
                        allDone = 0;
                        break;
                    }
                    int unitRange;
                    if (actorPool[idx].moveTowardTarget(actorPool[idx].target.posX, actorPool[idx].target.posY, GameConstants.REGROUP_SPEED, GameCanvas.mulFixed(unitRange = GameConstants.REGROUP_SPEED, GameScreen.timeScale), -1, null)) continue;
                    allDone = 0;
                }
                // The leader moves only once every member has reached its goal. On arrival it
                // waits 2000 in action 1000 with state bit 2 set, then regroups at its target.
                if (allDone == 0) break;
                if (!this.moveTowardTarget(this.target.posX, this.target.posY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), -1, null)) break;
                this.enterState(0, 1000, 0);
                this.timer = 2000;
                this.setStateBit(2);
                if (this.target == null) break;
                this.setPosition(this.target.posX, this.target.posY);
                this.direction = this.target.attributes[10];
                this.changeState2(0, this.direction, 0);
                Engine.arrangeUnits(this, 1043);
            }
        }
    }

    /**
     * Created on the first call and reused after that. Creation takes the next id from
     * GameScreen.nextUnitId.
     */
    static Engine getCachedUnit() {
        if (bossActor == null) {
            short[] spec = new short[15];
            spec[0] = 3;
            spec[1] = GameScreen.nextUnitId++;
            spec[4] = 32;
            bossActor = Engine.fromSpec(spec);
        }
        return bossActor;
    }

    /**
     * Only layers set in the stage's mask move, and layer 0 never does. Layer 1 scrolls in
     * proportion so its right edge meets the world's: worldWidth 960, backgroundWidth 640 and
     * originX 320 give an offset of 160. worldWidth must differ from 320, since it is part of the
     * divisor.
     */
    static void setView(int viewX, int viewY) {
        originX = viewX;
        originY = viewY;
        for (int layer = 0; layer < 5; ++layer) {
            if ((GameScreen.layerMasks[GameScreen.stageIndex] & 1L << layer) == 0L) continue;
            if (layer == 1) {
                AudioSpriteManager.setLayerOffset(layer, originX * (GameScreen.backgroundWidth - 320) / (GameScreen.worldWidth - 320), 0);
                continue;
            }
            if (layer == 0) continue;
            AudioSpriteManager.setLayerOffset(layer, originX, originY);
        }
    }

    /**
     * The view is 320 by 224 pixels. Every target below is its top-left corner, clamped to the
     * world and then eased toward.
     */
    static void updateCamera() {
        if (GameScreen.isPaused()) {
            return;
        }
        // The camera holds still while paused or while the player is in action 54 or 55.
        if (player.actionId == 55 || player.actionId == 54) {
            return;
        }
        int viewX = originX;
        int viewY = originX;
        int limitX = GameConstants.CAMERA_SPEED_X;
        int maxSpeedX = GameCanvas.mulFixed(limitX, GameScreen.timeScale);
        int limitY = GameConstants.CAMERA_SPEED_Y;
        int maxSpeedY = GameCanvas.mulFixed(limitY, GameScreen.timeScale);
        if (Engine.isAirborne()) {
            int altLimitX = GameConstants.AIR_CAMERA_SPEED_X;
            maxSpeedX = GameCanvas.mulFixed(altLimitX, GameScreen.timeScale);
            int altLimitY = GameConstants.AIR_CAMERA_SPEED_Y;
            maxSpeedY = GameCanvas.mulFixed(altLimitY, GameScreen.timeScale);
        }
        boolean lockX = false;
        boolean lockY = false;
        if (GameScreen.isSideScrollMode()) {
            // Flag 0x1000000 on anchorEntity requests a snap: the target is applied at once below
            // and the flag is cleared.
            if (anchorEntity.hasFlag(0x1000000)) {
                viewX = focusEntity.tileX - 160;
                viewY = focusEntity.tileY - 196;
            } else {
                if (focusEntity.hasStateBit(128)) {
                    gamePhase = GameConstants.CAMERA_OFFSET_Y - GameConstants.CAMERA_RAISE;
                } else {
                    // In side-scroll mode the view drifts vertically by gamePhase every frame,
                    // scaled by timeScale. It rises while the focus has state bit 128 and drops
                    // further while any cooldown equals 4.
                    gamePhase = GameConstants.CAMERA_OFFSET_Y + (cooldownC == 4 || cooldownD == 4 || cooldownA == 4 || cooldownB == 4 ? GameConstants.CAMERA_DROP : 0);
                }
                // Horizontal dead zone: the view moves only once the focus leaves the band 106 to
                // 212 pixels from the left edge.
                if (focusEntity.tileX < originX + 106) {
                    viewX = focusEntity.tileX - 106;
                } else if (focusEntity.tileX > originX + 212) {
                    viewX = focusEntity.tileX - 214;
                }
                int phase = gamePhase;
                viewY = originY + GameCanvas.fromFixed(GameCanvas.mulFixed(phase, GameScreen.timeScale));
            }
        } else {
            // With attributes[8] equal to 2, attributes 9 and 10 pin the focus at a fixed screen
            // offset. A negative value leaves that axis free.
            if (anchorEntity.attributes[8] == 2) {
                if (anchorEntity.attributes[9] >= 0) {
                    viewX = focusEntity.tileX - anchorEntity.attributes[9];
                    lockX = true;
                }
                if (anchorEntity.attributes[10] >= 0) {
                    viewY = focusEntity.tileY - anchorEntity.attributes[10];
                    lockY = true;
                }
            }
            if (!lockX) {
                int n;
                int focusX;
                if (Engine.isAirborne()) {
                    // In the air the focus is kept 212, 106 or 160 pixels from the left edge,
                    // depending on direction.
                    if (focusEntity.direction == 2 || focusEntity.direction == 4 || focusEntity.direction == 6) {
                        int n2 = focusEntity.tileX;
                        int n3 = 212;
                        focusX = n2;
                        n = n3;
                    } else if (focusEntity.direction == 3 || focusEntity.direction == 5 || focusEntity.direction == 7) {
                        int n4 = focusEntity.tileX;
                        int n5 = 106;
                        focusX = n4;
                        n = n5;
                    } else {
                        int n6 = focusEntity.tileX;
                        int n7 = 160;
                        focusX = n6;
                        n = n7;
                    }
                } else if (focusEntity.moveFlags == 196608 && (focusEntity.actionId == 27 || focusEntity.actionId == 33 || focusEntity.actionId == 34 || focusEntity.actionId == 35 || focusEntity.actionId == 32)) {
                    int n8 = focusEntity.tileX;
                    int n9 = 160;
                    focusX = n8;
                    n = n9;
                } else {
                    int n10 = focusEntity.tileX;
                    // On the ground the focus sits 212 pixels from the left edge when flag 1 is
                    // set, and 106 otherwise.
                    int n11 = focusEntity.hasFlag(1) ? 212 : 106;
                    focusX = n10;
                    n = n11;
                }
                viewX = focusX - n;
            }
            if (!lockY) {
                if (Engine.isAirborne()) {
                    // Airborne vertical offsets are 168, 74 or 112 from the top by direction; 112
                    // is half the 224-pixel height.
                    if (focusEntity.direction == 0 || focusEntity.direction == 4 || focusEntity.direction == 5) {
                        viewY = focusEntity.tileY - 168;
                    } else if (focusEntity.direction == 1 || focusEntity.direction == 6 || focusEntity.direction == 7) {
                        viewY = focusEntity.tileY - 74;
                    } else {
                        viewY = focusEntity.tileY - 112;
                    }
                } else if (focusEntity.moveFlags == 131072) {
                    // With moveFlags 131072 the view follows only outside the band 74 to 156
                    // pixels from the top.
                    if (focusEntity.tileY - originY < 74) {
                        viewY = focusEntity.tileY - 74;
                    } else if (focusEntity.tileY - originY > 156) {
                        viewY = focusEntity.tileY - 156;
                    } else {
                        viewY = originY;
                    }
                } else {
                    viewY = focusEntity.bounds[3] - 156;
                }
            }
            // With attributes[8] equal to 3, bits of attributes[12] confine the view to
            // anchorEntity.bounds: 1 left, 2 top, 4 right, 8 bottom.
            if (anchorEntity.attributes[8] == 3) {
                if ((anchorEntity.attributes[12] & 1) != 0 && viewX < anchorEntity.bounds[0]) {
                    viewX = anchorEntity.bounds[0];
                }
                if ((anchorEntity.attributes[12] & 4) != 0 && viewX + 320 > anchorEntity.bounds[2]) {
                    viewX = anchorEntity.bounds[2] - 320;
                }
                if ((anchorEntity.attributes[12] & 2) != 0 && viewY < anchorEntity.bounds[1]) {
                    viewY = anchorEntity.bounds[1];
                }
                if ((anchorEntity.attributes[12] & 8) != 0 && viewY + 224 > anchorEntity.bounds[3]) {
                    viewY = anchorEntity.bounds[3] - 224;
                }
            }
        }
        // Clamped after every other target, so the world edges win over dead zones and anchor
        // limits.
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > GameScreen.worldWidth - 320) {
            viewX = GameScreen.worldWidth - 320;
        }
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY > GameScreen.worldHeight - 224) {
            viewY = GameScreen.worldHeight - 224;
        }
        // A snap skips easing and shake for this frame.
        if (anchorEntity.hasFlag(0x1000000)) {
            Engine.setView(viewX, viewY);
            originX = viewX;
            originY = viewY;
            anchorEntity.clearFlag(0x1000000);
            return;
        }
        int accelTmp = GameConstants.CAMERA_ACCEL;
        int accel = GameCanvas.mulFixed(accelTmp, GameScreen.timeScale);
        int stepX;
        int stepY;
        if (Engine.isAirborne()) {
            // speedX resets to 0 only when posX equals endX, posY equals bottomPixel and the focus
            // is 80 to 240 pixels from the left edge. When only posX equals endX, speed grows at
            // an eighth of the rate. The limit is checked before adding, so speed can pass it by
            // one step.
            if (focusEntity.posX == focusEntity.endX && focusEntity.posY == focusEntity.bottomPixel && focusEntity.tileX - originX >= 80 && focusEntity.tileX - originX <= 240) {
                speedX = 0;
            } else if (speedX < maxSpeedX) {
                if (focusEntity.posX == focusEntity.endX) {
                    speedX += accel / 8;
                } else {
                    speedX += accel;
                }
            }
            if (focusEntity.posY == focusEntity.bottomPixel && focusEntity.posX == focusEntity.endX && focusEntity.tileY - originY >= 56 && focusEntity.tileY - originY <= 168) {
                speedY = 0;
            } else if (speedY < maxSpeedY) {
                if (focusEntity.posY == focusEntity.bottomPixel) {
                    speedY += accel / 8;
                } else {
                    speedY += accel;
                }
            }
            stepX = Engine.clampStep(viewX - originX, GameCanvas.fromFixed(speedX));
            stepY = Engine.clampStep(viewY - originY, GameCanvas.fromFixed(speedY));
        } else {
            // On the ground speedX resets once posX equals endX and posY equals bottomPixel,
            // unless moveFlags is 196608.
            if (focusEntity.posX == focusEntity.endX && focusEntity.posY == focusEntity.bottomPixel && focusEntity.moveFlags != 196608) {
                speedX = 0;
            } else if (speedX < maxSpeedX) {
                speedX += accel;
            }
            stepX = Engine.clampStep(viewX - originX, GameCanvas.fromFixed(speedX));
            if (GameScreen.isSideScrollMode()) {
                // Side-scroll mode applies the vertical gap whole, without easing.
                stepY = viewY - originY;
            } else {
                if (viewY != originY && speedY < maxSpeedY) {
                    speedY += accel;
                }
                stepY = Engine.clampStep(viewY - originY, GameCanvas.fromFixed(speedY));
            }
        }
        // setView writes originX and originY, so each frame's step builds on the last. The step is
        // half the remaining gap, capped by the eased speed.
        Engine.setView(originX + stepX, originY + stepY);
        Engine.applyShake();
    }

    // Moves half of the remaining distance, limited to the given speed in either direction.
    private static int clampStep(int delta, int limit) {
        // Integer halving: delta 30 with limit 8 gives 8, delta -5 gives -2, and a gap of 1 gives
        // 0, so this step never closes the last pixel.
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static void setShake(int shake) {
        elapsedTicks = shake;
    }

    // Jitters the view while shake ticks remain, alternating the direction every tick.
    public static void applyShake() {
        if (elapsedTicks > 0) {
            // With elapsedTicks 3, X is drawn from randomRange(0, 1) and Y from randomRange(1, 3),
            // both positive since 3 is odd. Counts above 10 shake no harder than 10.
            int max = elapsedTicks;
            if (max > 10) {
                max = 10;
            }
            // setView also stores this jittered position as the new origin, so the offset is kept
            // rather than undone next frame. Each shake tick moves the camera, and the alternating
            // sign pulls alternate ticks the other way.
            Engine.setView(originX + ((elapsedTicks & 1) == 0 ? -1 : 1) * GameCanvas.randomRange(0, max / 2), originY + ((elapsedTicks & 1) == 0 ? -1 : 1) * GameCanvas.randomRange(max / 2, max));
            --elapsedTicks;
        }
    }
}
