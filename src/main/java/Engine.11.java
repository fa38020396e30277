/**
 * One game actor. Instances are chained from firstEntity through nextActor. posX/posY are
 * fixed-point and tileX/tileY are plain units, converted with GameCanvas.toFixed/fromFixed.
 */
final class Engine implements GameConstants {
    private static int[] altStepTable = { 1, 101, 2, 100, 8, 102, 11, 102,
        3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };
    public static boolean paused = false;

    public int actionId;

    private static boolean autoTurn;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean canTurn;

    public int direction;

    public static long lastActionTime;

    private static int[][] objectTable = new int[100][5];
    private static int[] accelSteps = {10, 10};

    private static Engine focusOwner;
    static int originX;
    static Engine anchorEntity;

    private static int cooldownB;
    private static int cooldownC;
    private static int cooldownD;
    private static boolean blockedRight2;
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
    short[] attributes;
    int[] counters2;
    int speed;
    private long timer;
    int actionPoints = 0;
    static Engine player;

    public Engine target;
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBoundsB;

    private int[] attackBoundsC;
    private int moveMode = 1;

    /**
     * Picks the next destination in counters2[8]/[9] and resets timer, but only for kinds 6, 61,
     * 26 and 55. Other kinds keep their timer.
     */
    private void chooseDestination() {
        // Inner rectangle: the attack bounds shrunk by a sixth on each side.
        int[] r = new int[4];
        // Example: attackBoundsC spanning x 0..120 gives dx = 20, so r spans x 20..100.
        int dx = (attackBoundsC[2] - attackBoundsC[0]) / 6;
        int dy = (attackBoundsC[3] - attackBoundsC[1]) / 6;
        r[0] = attackBoundsC[0] + dx;
        r[1] = attackBoundsC[1] + dy;
        r[2] = attackBoundsC[2] - dx;
        r[3] = attackBoundsC[3] - dy;
        // With state bit 512 the actor only has to be inside attackBoundsC. Without it, it must be
        // inside the smaller rectangle r. chooseAction uses the mirror of this test to decide when
        // to walk back.
        if((pointInRect(tileX, tileY, attackBoundsC) || !hasStateBit(512)) && (pointInRect(tileX, tileY, r) || hasStateBit(512))) {
            if(hasStateBit(512)) {
                int dir = directionBetween(player.posX - posX, player.posY - posY);
                // Direction is swapped within its pair (0<->1, 2<->3). The destination is then a
                // random point on one edge of attackBoundsC: 0 uses edge [1], 1 uses [3], 2 uses
                // [0], 3 uses [2].
                if(actionPoints <= accelSteps[GameScreen.difficulty] && kind != 26 && kind != 55 || hasStateBit(16)) {
                    if(dir == 0) {
                        direction = 1;
                    } else if(dir == 1) {
                        direction = 0;
                    } else if(dir == 2) {
                        direction = 3;
                    } else {
                        direction = 2;
                    }
                    if(direction == 0) {
                        // The upper bound is passed as edge + 1 so that the far edge itself can be
                        // drawn.
                        counters2[8] = GameCanvas.randomRange(attackBoundsC[0], attackBoundsC[2] + 1);
                        counters2[9] = attackBoundsC[1];
                    } else if(direction == 1) {
                        counters2[8] = GameCanvas.randomRange(attackBoundsC[0], attackBoundsC[2] + 1);
                        counters2[9] = attackBoundsC[3];
                    } else if(direction == 2) {
                        counters2[8] = attackBoundsC[0];
                        counters2[9] = GameCanvas.randomRange(attackBoundsC[1], attackBoundsC[3] + 1);
                    } else {
                        counters2[8] = attackBoundsC[2];
                        counters2[9] = GameCanvas.randomRange(attackBoundsC[1], attackBoundsC[3] + 1);
                    }
                } else {
                    int dx2 = tileX - player.tileX;
                    int dy2 = tileY - player.tileY;
                    // Rolls one of four sides 35 units around the player and excludes one side
                    // chosen by the quadrant. The else branch also covers dx2 or dy2 equal to 0.
                    // Each re-roll has three acceptable values out of four.
                    int side = GameCanvas.randomRange(0, 4);
                    if(dx2 > 0 && dy2 < 0) {
                        while(side == 2) {
                            side = GameCanvas.randomRange(0, 4);
                        }
                    } else if(dx2 < 0 && dy2 < 0) {
                        while(side == 3) {
                            side = GameCanvas.randomRange(0, 4);
                        }
                    } else if(dx2 < 0 && dy2 > 0) {
                        while(side == 0) {
                            side = GameCanvas.randomRange(0, 4);
                        }
                    } else {
                        while(side == 1) {
                            side = GameCanvas.randomRange(0, 4);
                        }
                    }
                    if(side == 0) {
                        counters2[8] = 0;
                        counters2[9] = -35;
                    } else if(side == 1) {
                        counters2[8] = -35;
                        counters2[9] = 0;
                    } else if(side == 2) {
                        counters2[8] = 0;
                        counters2[9] = 35;
                    } else {
                        counters2[8] = 35;
                        counters2[9] = 0;
                    }
                    // In this branch counters2[8]/[9] become offsets from the player's tile, such
                    // as (0, -35). chooseAction adds player.tileX/tileY back only while state bit
                    // 512 is set. Elsewhere they hold absolute tile coordinates.
                    direction = directionBetween(GameCanvas.toFixed(player.tileX + counters2[8]) - posX, GameCanvas.toFixed(player.tileY + counters2[9]) - posY);
                }
                if(kind == 6) {
                    timer = GameCanvas.randomRange(1000, 1500);
                } else if(kind == 61) {
                    timer = GameCanvas.randomRange(1000, 1500);
                } else if(kind == 26) {
                    timer = GameCanvas.randomRange(1000, 1500);
                } else if(kind == 55) {
                    timer = GameCanvas.randomRange(1000, 1500);
                }
            } else {
                direction = GameCanvas.randomRange(0, 4);
                if(kind == 6) {
                    timer = GameCanvas.randomRange(500, 1000);
                } else if(kind == 61) {
                    timer = GameCanvas.randomRange(500, 1000);
                } else if(kind == 26) {
                    timer = GameCanvas.randomRange(500, 1000);
                } else if(kind == 55) {
                    timer = GameCanvas.randomRange(500, 1000);
                }
                if(direction == 0) {
                    counters2[8] = GameCanvas.randomRange(r[0], r[2] + 1);
                    counters2[9] = r[1];
                } else if(direction == 1) {
                    counters2[8] = GameCanvas.randomRange(r[0], r[2] + 1);
                    counters2[9] = r[3];
                } else if(direction == 2) {
                    counters2[8] = r[0];
                    counters2[9] = GameCanvas.randomRange(r[1], r[3] + 1);
                } else {
                    counters2[8] = r[2];
                    counters2[9] = GameCanvas.randomRange(r[1], r[3] + 1);
                }
            }
        } else {
            if(kind == 6) {
                timer = GameCanvas.randomRange(500, 1000);
            } else if(kind == 61) {
                timer = GameCanvas.randomRange(500, 1000);
            } else if(kind == 26) {
                timer = GameCanvas.randomRange(500, 1000);
            } else if(kind == 55) {
                timer = GameCanvas.randomRange(500, 1000);
            }
            clearStateBit(16);
        }
    }

    /**
     * Per-kind defaults. Kinds 26 and 55 have specialAnim -1 but never reach the special-animation
     * step, because that step excludes them.
     */
    private void chooseAction() {
        int idleAnim = 0;
        int speedScale = 3;
        int range = GameConstants.DEFAULT_RANGE;
        int attackAnim = 6;
        int specialAnim = 86;
        if(kind == 61) {
            idleAnim = 0;
            speedScale = 3;
            range = GameConstants.ARCHER_RANGE;
            attackAnim = 6;
            specialAnim = 21;
        } else if(kind == 26) {
            idleAnim = 2;
            speedScale = 5;
            range = GameConstants.MAGE_RANGE;
            attackAnim = 11;
            specialAnim = -1;
        } else if(kind == 55) {
            idleAnim = 0;
            speedScale = 3;
            range = GameConstants.SPEAR_RANGE;
            attackAnim = 6;
            specialAnim = -1;
        }
        int[] r = new int[4];
        int dx = (attackBoundsC[2] - attackBoundsC[0]) / 6;
        int dy = (attackBoundsC[3] - attackBoundsC[1]) / 6;
        r[0] = attackBoundsC[0] + dx;
        r[1] = attackBoundsC[1] + dy;
        r[2] = attackBoundsC[2] - dx;
        r[3] = attackBoundsC[3] - dy;
        // Mirror of the test in chooseDestination: outside attackBoundsC with bit 512, or outside
        // r without it.
        if(!pointInRect(tileX, tileY, attackBoundsC) && hasStateBit(512) || !pointInRect(tileX, tileY, r) && !hasStateBit(512)) {
            // Outside the allowed area: head back to its centre.
            int centerX = GameCanvas.toFixed(attackBoundsC[0] + attackBoundsC[2] >> 1);
            int centerY = GameCanvas.toFixed(attackBoundsC[1] + attackBoundsC[3] >> 1);
            direction = directionBetween(centerX - posX, centerY - posY);
            if(!tickTimer()) {
                // It keeps walking (returns) only while not arrived and the predicted next
                // position, pos + vel * timeScale, is still outside the allowed rectangle.
                // Arrival, a predicted re-entry or an expired timer all switch it to idle below.
                if(!moveTowardTarget(centerX, centerY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), speedScale, null)
                        && (!pointInRect(GameCanvas.fromFixed(posX + GameCanvas.mulFixed(velX, GameScreen.timeScale)), GameCanvas.fromFixed(posY + GameCanvas.mulFixed(velY, GameScreen.timeScale)), attackBoundsC) || !hasStateBit(512))
                        && (!pointInRect(GameCanvas.fromFixed(posX + GameCanvas.mulFixed(velX, GameScreen.timeScale)), GameCanvas.fromFixed(posY + GameCanvas.mulFixed(velY, GameScreen.timeScale)), r) || hasStateBit(512))) {
                    return;
                }
            }
            changeState(393216, 1000);
            changeState2(idleAnim, direction, 0);
            timer = GameCanvas.randomRange(500, 1000);
            return;
        }
        if(hasStateBit(512) && (kind != 6 && kind != 61 || actionPoints > accelSteps[GameScreen.difficulty]) && !hasStateBit(16)) {
            int destX = player.tileX + counters2[8];
            int destY = player.tileY + counters2[9];
            direction = directionBetween(GameCanvas.toFixed(destX) - posX, GameCanvas.toFixed(destY) - posY);
            if(!hasStateBit(512)) {
                changeState(393216, 1000);
                changeState2(idleAnim, direction, 0);
                if(hasStateBit(512)) {
                    timer = GameCanvas.randomRange(500, 1000);
                    return;
                }
                timer = GameCanvas.randomRange(1000, 1500);
                return;
            }
            if(!pointInRect(destX, destY, attackBoundsC)) {
                changeState(393216, 1000);
                changeState2(idleAnim, direction, 0);
                timer = GameCanvas.randomRange(500, 1000);
                return;
            }
            // When the player is closer than toFixed(35) by sumWeights, the walk is skipped and it
            // turns and attacks at once.
            if(sumWeights(player.posX - posX, player.posY - posY) >= GameCanvas.toFixed(35)) {
                int fixedX = GameCanvas.toFixed(destX);
                int fixedY = GameCanvas.toFixed(destY);
                if(!moveTowardTarget(fixedX, fixedY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), speedScale, null)) {
                    return;
                }
            }
            direction = directionBetween(player.posX - posX, player.posY - posY);
            stop();
            // It attacks only while focusOwner is null; otherwise it idles and re-rolls the timer.
            if(focusOwner == null) {
                changeState(393216, 1003);
                changeState2(attackAnim, direction, 2);
                return;
            }
            changeState(393216, 1000);
            changeState2(idleAnim, direction, 0);
            timer = GameCanvas.randomRange(500, 1000);
            return;
        }
        // Kinds 6 and 61 with few actionPoints double the range passed to moveTowardTarget.
        if((kind == 6 || kind == 61) && actionPoints <= accelSteps[GameScreen.difficulty]) {
            range <<= 1;
        }
        int targetX = GameCanvas.toFixed(counters2[8]);
        int targetY = GameCanvas.toFixed(counters2[9]);
        // Only this path passes the player to moveTowardTarget. Arrival or timer expiry clears bit
        // 16, so this chase happens once.
        if(hasStateBit(16)) {
            if(moveTowardTarget(targetX, targetY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), speedScale, player) || tickTimer()) {
                changeState(393216, 1000);
                changeState2(idleAnim, direction, 0);
                if(hasStateBit(512)) {
                    timer = GameCanvas.randomRange(500, 1000);
                } else {
                    timer = GameCanvas.randomRange(1000, 1500);
                }
                clearStateBit(16);
                return;
            }
        }
        if(moveTowardTarget(targetX, targetY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), speedScale, null) && hasStateBit(512) && actionPoints <= accelSteps[GameScreen.difficulty] && kind != 26 && kind != 55) {
            changeState(393216, 1014);
            direction = directionBetween(player.posX - posX, player.posY - posY);
            changeState2(specialAnim, direction, 0);
            return;
        }
        if(tickTimer()) {
            changeState(393216, 1000);
            changeState2(idleAnim, direction, 0);
            if(hasStateBit(512)) {
                timer = GameCanvas.randomRange(500, 1000);
                return;
            }
            timer = GameCanvas.randomRange(1000, 1500);
            return;
        }
        // Stops only when hit boxes overlap and the velocity points toward the player. Equal tile
        // coordinates count as the player being on the left or upper side.
        if(rectsOverlap(player.hitBox, hitBox) && (player.tileX <= tileX && velX < 0 || player.tileX > tileX && velX > 0 || player.tileY <= tileY && velY < 0
                || player.tileY > tileY && velY > 0)) {
            stop();
            changeState(393216, 1000);
            changeState2(idleAnim, direction, 0);
            timer = GameCanvas.randomRange(500, 1000);
        }
    }

    /**
     * Stops vertical movement when a kind-41 actor with flag 4096 in one of the listed actions
     * overlaps and lies in the travel direction. Only the first match in the list matters.
     */
    private void checkBlockingUnit() {
        if(velY == 0) return;
        Engine other = firstEntity;

        while(other != null) {
            if(other.hasFlag(4096) && other.kind == 41 && (other.actionId == 1000 || other.actionId == 1006 || other.actionId == 1011 || other.actionId == 1014) && rectsOverlap(other.bounds, hitBox) && (directionBetween(other.posX - posX, other.posY - posY) == 0 && velY < 0 || directionBetween(other.posX - posX, other.posY - posY) == 1 && velY > 0)) {
                stop();
                return;
            }

            other = other.nextActor;
        }
    }

    private void stepFirst() {
        switch(actionId) {
            case 1000:
                // return rather than break, so tryAttackTarget and resolveOverlap at the end are
                // also skipped while the player is outside attackBoundsC.
                if(hasHitBox() && !pointInRect(player.tileX, player.tileY, attackBoundsC))
                    return;
                if(player.tileX > tileX) {
                    setMoving(false);
                } else if(player.tileX < tileX) {
                    setMoving(true);
                }
                if(tickTimer()) {
                    enterAction(0, 1001, 0);
                }
                break;
            case 1001:
                // Spawns at most one actor at a time, and only when attackBoundsB has nonzero
                // width. Clearing target when the action ends allows the next spawn.
                if(attackBoundsB[0] != attackBoundsB[2] && target == null) {
                    target = createActor(34, 5, attackBoundsB[0], attackBoundsB[1], 0, 0, 10);
                    target.setMoving(hasFlag(1));
                    target.enterAction(0, 1021, 0);
                    // The spawned actor's first stop is 75 units to the side chosen by flag 1,
                    // stored fixed-point. counters2[3] holds the spawn point.
                    target.counters2[2] = target.hasFlag(1)? attackBoundsB[0] - 75: attackBoundsB[0] + 75;
                    target.counters2[2] = GameCanvas.toFixed(target.counters2[2]);
                    target.counters2[3] = GameCanvas.toFixed(attackBoundsB[0]);
                    // This actor's speed is carried in counters2[4], which case 1021 passes to
                    // findActor.
                    target.counters2[4] = speed;
                    target.moveMode = 2;
                    target.cooldown = player.cooldown + 1;
                    sortBySortKey(target);
                }
                if(isActionDone()) {
                    target = null;
                }
                break;
            case 1021: {
                Engine actor = findActor(counters2[4], false);
                canCaptureTarget(player);
                int targetX = counters2[2];
                // Java binds < tighter than !=, so this is hasFlag(1) != (counters2[2] <
                // counters2[3]). It becomes true once the actor has turned round at counters2[2],
                // and from then on it heads for counters2[3] or a screen edge.
                if(hasFlag(1) != counters2[2] < counters2[3]) {
                    if(actor != null && actor.actionId != 1022 && actor.actionId != 1023) {
                        targetX = counters2[3];
                    } else {
                        // Without a live spawner it leaves through the nearer screen edge. It is
                        // destroyed at once if already outside the 320-wide span from originX.
                        if(tileX < originX || tileX > originX + 320) {
                            destroy(true);
                            return;
                        }
                        targetX = hasFlag(1)? GameCanvas.toFixed(originX): GameCanvas.toFixed(originX + 320);
                    }
                }
                // && short-circuits, so moveTowardX runs only after the timer expires. That is how
                // the 300 pause set on arrival holds the actor in place.
                if(tickTimer() && moveTowardX(targetX, GameConstants.TARGET_Y, GameCanvas.mulFixed(GameConstants.TARGET_Y, GameScreen.timeScale), 5)) {
                    if(targetX == counters2[2]) {
                        setMoving(!hasFlag(1));
                        timer = 300L;
                        break;
                    }
                    if(actor != null && actor.actionId != 1022 && actor.actionId != 1023) {
                        actor.enterAction(0, 1003, 0);
                    }
                    destroy(true);
                }
                break;
            }
            default:
                break;
        }

        // Returns inside the switch skip these calls for that tick.
        if(actionId <= 1003 && actionId != 1021) {
            tryAttackTarget(player);
        }

        if(actionId != 1021 && actionId != 1022) {
            resolveOverlap(player);
        }
    }

    private void stepAction() {
        int speedX;
        switch(actionId) {
            case 1000:
                if(hasHitBox() && !pointInRect(player.tileX, player.tileY, attackBoundsC))
                    return;
                turnToward(player);
                if(tickTimer()) {
                    enterAction(0, 1001, 0);
                }
                break;
            case 1001:
                if(attackBoundsB[0] != attackBoundsB[2] && target == null) {
                    target = createActor(43, 2, attackBoundsB[0], attackBoundsB[1], 0, 0, 12);
                    target.setMoving(hasFlag(1));
                    target.enterAction(0, 1003, 0);
                }
                if(isActionDone()) {
                    target = null;
                }
                break;
            case 1003:
                setVelY(velY + GameConstants.GRAVITY);
                canCaptureTarget(player);
                // Tile lookups divide by 12. Example: tileX 30 is column 2. It lands when it
                // overlaps the player or when the tile under its bottom edge is 1 or more.
                if(!rectsOverlap(bounds, player.bounds) && tileAt(tileX / 12, bounds[3] / 12) < 1) {
                    break;
                }
                setMoving(false);
                enterAction(0, 1005, 0);
                break;
            case 1004:
            case 1005:
            case 1009:
            case 1015:
                setMoving(false);
                canCaptureTarget(player);
                break;
            case 1006:
                if(hasHitBox() && !pointInRect(player.tileX, player.tileY, attackBoundsC))
                    return;
                if(tickTimer()) {
                    // Vertical patrol between attributes[11] and attributes[12]. It goes down
                    // (1008) while above attributes[12], otherwise up (1007).
                    if(tileY < attributes[12]) {
                        enterAction(0, 1008, 0);
                        break;
                    }
                    enterAction(0, 1007, 0);
                }
                break;
            case 1007:
                // Tests the predicted next position so it clamps to the limit instead of
                // overshooting.
                if(tileY + GameCanvas.fromFixed(GameCanvas.mulFixed(velY, GameScreen.timeScale)) < attributes[11]) {
                    posY = GameCanvas.toFixed(attributes[11]);
                    enterAction(0, 1006, 0);
                    timer = 3000L;
                }
                break;
            case 1008:
                if(tileY + GameCanvas.fromFixed(GameCanvas.mulFixed(velY, GameScreen.timeScale)) > attributes[12]) {
                    posY = GameCanvas.toFixed(attributes[12]);
                    enterAction(0, 1006, 0);
                    timer = 3000L;
                }
                break;
            case 1010:
                if(tickTimer()) {
                    enterAction(0, 1011, 0);
                }
                // Turn around at either end of the patrol range.
                if(hasFlag(1) && tileX <= attributes[11] || !hasFlag(1) && tileX >= attributes[12]) {
                    setMoving(!hasFlag(1));
                    // tickTimer above may already have switched to 1011, in which case the walking
                    // velocity is not restored.
                    if(actionId == 1010) {
                        speedX = GameCanvas.toFixed(attributes[13]);
                        setVelX(hasFlag(1)? -speedX: speedX);
                    }
                    tileX = hasFlag(1)? attributes[11]: attributes[12];
                }
                canCaptureTarget(player);
                break;
            case 1011:
                if(tickTimer()) {
                    enterAction(0, 1010, 0);
                    speedX = GameCanvas.toFixed(attributes[13]);
                    setVelX(hasFlag(1)? -speedX: speedX);
                }
                resolveOverlap(player);
                tryAttackTarget(player);
                break;
            case 1013:
                if(!hasStateBit(4) && tickTimer()) {
                    enterAction(0, 1014, 0);
                    speedX = GameCanvas.toFixed(attributes[13]);
                    setVelX(hasFlag(1)? -speedX: speedX);
                }
                break;
            case 1014:
                if(atPatrolEdge(attributes[11], attributes[12])) {
                    setMoving(!hasFlag(1));
                    enterAction(0, 1013, 0);
                }
                break;
            default:
                break;
        }

        if(actionId <= 1001) {
            tryAttackTarget(player);
        }

        if(actionId < 1002) {
            resolveOverlap(player);
        }

        // Overlapping the player during the vertical or the 1013/1014 patrol switches to 1009 or
        // 1015.
        if(actionId >= 1006 && actionId <= 1008) {
            canCaptureTarget(player);
            if(rectsOverlap(player.bounds, bounds) && actionId != 1009) {
                setMoving(false);
                enterAction(0, 1009, 0);
                return;
            }
        } else if(actionId >= 1013 && actionId <= 1014) {
            canCaptureTarget(player);
            if(rectsOverlap(player.bounds, bounds) && actionId != 1015) {
                setMoving(false);
                enterAction(0, 1015, 0);
            }
        }
    }

    /**
     * For kind 6 with attributes[11] == 7, overlapping alone does not count. A true result also
     * turns the actor to face the target.
     */
    private boolean canPass(Engine actor) {
        if(!isInRange(actor) && (!rectsOverlap(actor.bounds, bounds) || kind == 6 && attributes[11] == 7)) {
            return false;
        }
        if(!isFacing(actor)) {
            setMoving(!hasFlag(1));
        }
        return true;
    }

    private boolean isInRange(Engine actor) {
        int tableOffset2 = 0;
        int tableOffset = 0;
        int tableOffset3 = 0;
        int tableOffset4 = 0;
        // Kinds other than 6, 61 and 26 keep every offset at 0, so the final rectangle collapses
        // to the point (attributes[2], y5).
        if(kind != 6 && kind != 61) {
            if(kind == 26) {
                if(isAirborne()) {
                    if(hasHitBox()) {
                        return pointInRect(actor.hitBox[0] + actor.hitBox[2] >> 1, actor.hitBox[1] + actor.hitBox[3] >> 1, attackBoundsC);
                    }
                    return true;
                }
                return false;
            }
        } else {
            if(isAirborne()) {
                if(hasHitBox()) {
                    return pointInRect(actor.hitBox[0] + actor.hitBox[2] >> 1, actor.hitBox[1] + actor.hitBox[3] >> 1, attackBoundsC);
                }
                return true;
            }

            tableOffset = -counters2[2];
            tableOffset2 = counters2[2];
            if(hasStateBit(512)) {
                tableOffset3 = -360;
            } else {
                tableOffset3 = -36;
            }
            if(attributes[11] == 8) {
                tableOffset4 = 144;
            } else {
                tableOffset4 = 36;
            }
            // Quick vertical reject against the full window height. Example: no bit 512 and
            // attributes[11] != 8 gives 36 - (-36) = 72; bit 512 with attributes[11] == 8 gives
            // 144 + 360 = 504.
            if(Math.abs(this.tileY - actor.tileY) > (tableOffset4 - tableOffset3)) {
                return false;
            }
            if(hasHitBox()) {
                int x = actor.bounds[0] + actor.bounds[2] >> 1;
                int y = actor.tileY;
                int y2 = bounds[1] + bounds[3] >> 1;
                int[] r = new int[4];
                r[0] = attackBoundsC[0];
                r[2] = attackBoundsC[2];
                // Example: y2 = 100 without bit 512 and attributes[11] != 8 gives a window of
                // 64..136.
                r[1] = y2 + tableOffset3;
                r[3] = y2 + tableOffset4;
                return pointInRect(x, y, r);
            }
        }

        int x4 = actor.bounds[0] + actor.bounds[2] >> 1;
        int y3 = actor.tileY;

        int anchorX = this.attributes[2];
        int y5 = this.bounds[1] + this.bounds[3] >> 1;

        // Mirror the horizontal range when facing the other way.
        int left;
        int right;
        if(!this.hasFlag(1)) {
            left = tableOffset;
            right = tableOffset2;
        } else {
            left = -tableOffset2;
            right = -tableOffset;
        }

        int[] r2 = new int[4];
        r2[0] = anchorX + left;
        r2[1] = y5 + tableOffset3;
        r2[2] = anchorX + right;
        r2[3] = y5 + tableOffset4;
        return pointInRect(x4, y3, r2);
    }

    /**
     * Scores the target: 4 within strike reach, 1 near, 0 otherwise. Facing away always scores 0
     * unless the bounds overlap.
     */
    private int evaluateTarget(Engine actor) {
        int dx = GameCanvas.absValue(actor.tileX - this.tileX);
        int dy = GameCanvas.absValue(actor.tileY - this.tileY);
        if(rectsOverlap(actor.bounds, this.bounds) && (this.kind != 6 || this.attributes[11] != 7)) {
            return 4;
        }
        if(!isFacing(actor)) {
            return 0;
        }
        if(this.kind == 6) {
            int minReach = 0;
            int maxReach = 60;
            // minReach stays 60, so dx must lie in 60..75. It drops to 0 only in the two moving
            // cases tested here.
            if(this.attributes[11] == 7) {
                if(!this.hasFlag(1) || this.velX <= 0 || this.tileX < this.attributes[2] + this.counters2[2] && cooldownD != 2) {
                    if(this.hasFlag(1) || this.velX >= 0 || this.tileX < this.attributes[2] - this.counters2[2] && cooldownC != 2) {
                        minReach = 60;
                    } else {
                        minReach = 0;
                    }
                } else {
                    minReach = 0;
                }
                maxReach = 75;
            }

            if(this.hasHitBox()) {
                if(actor.tileX >= this.attackBoundsC[0] && actor.tileX <= this.attackBoundsC[2] && actor.tileY >= this.attackBoundsC[1] && actor.tileY <= this.attackBoundsC[3]) {
                    // dy <= 12 means within one tile row.
                    if(dx >= minReach && dx <= maxReach && dy <= 12) {
                        return 4;
                    }
                    return 1;
                }
            } else if(dy >= -36 && dy <= 36) {
                // The second tileAt reads the tile just below the player's bottom edge.
                if(dx >= minReach && dx <= maxReach && (dy <= 12 || this.attributes[11] == 7 && isBlockingTile(cooldownB) || isBlockingTile(tileAt(player.tileX / 12, (player.bounds[3] + 1) / 12)))) {
                    return 4;
                }
                if(dx <= this.counters2[2]) {
                    return 1;
                }
            }
        } else if(this.kind == 26 && dy >= -36 && dy <= 36 && dx <= 60 && dy <= 10) {
            return 4;
        }

        return 0;
    }

    private boolean isFacing(Engine actor) {
        // Equal tileX counts as the target being on the right.
        boolean targetOnLeft = actor.tileX < tileX;
        if(targetOnLeft == hasFlag(1)) {
            return true;
        }

        return false;
    }

    private boolean isAhead(Engine actor) {
        // True when this actor lies on the side the other actor faces; flag 1 means the left.
        if((actor.hasFlag(1) && tileX < actor.tileX) || (!actor.hasFlag(1) && tileX > actor.tileX)) {
            return true;
        }
        return false;
    }
}
