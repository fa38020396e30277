/**
 * Each instance is one actor. The static fields hold state shared by all actors, such as player,
 * the grid lookups and the tables set up in the static block. Actors form a singly linked list
 * that starts at firstEntity and follows nextActor, and the scans in updateAi walk that list.
 */
final class Engine implements GameConstants
{
    private static int[] altStepTable;
    public static boolean paused=false;
    private int moveFlags;
    public int actionId;
    private static boolean autoTurn;
    private static boolean loaded;
    private static boolean dirty=false;
    private static boolean boostAllowed;
    public int direction;
    public static long lastActionTime;
    private static int[][] objectTable;
    private static int[] presetValues;
    private static int[] accelSteps;
    private static int[] altTargets;
    private static int[] gridRowOffsets;
    private static Engine[] actorPool;
    public static Engine activeObject;
    private static Engine lastActor;
    private static int[] cellIndexMap;
    static int originX;
    static Engine anchorEntity;
    static Engine bossActor;
    private static Engine bossActor2;
    private static int cooldownC;
    private static int cooldownD;
    private static boolean blockedLeft;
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
    private int chargeLevel;
    int speed;
    private long timer;
    private int frameCount;
    AudioSpriteManager animator;
    int actionPoints;
    static Engine player;
    public Engine target;
    private static boolean flagC;
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBoundsB;
    private int moveMode = 1;

    // Runs one AI step for this actor, chosen by its movement mode (attributes[11]) and current action.
    private void updateAi() {
        // When flag 4 and isAirborne() disagree, the actor skips all AI for this tick. It also
        // halts, unless it is in action 1022, which keeps its motion.
        if (this.hasFlag(4) != this.isAirborne()) {
            if (this.actionId != 1022) {
                this.stop();
            }
            return;
        }
        // This branch drives actors whose movement flags equal 393216, the value every setState
        // call in it passes. Every path through it returns at the end, so the shared overlap and
        // child-hit checks at the bottom of the method never run for these actors.
        if (this.isAirborne() && this.moveFlags == 393216) {
            // Kind 26 and mode 0 take the chase logic in the else branch. Mode 1 shoots, and mode
            // -1 handles boss parts and returns early. Any other mode goes straight to the shared
            // switch below.
            if (this.kind != 26 && this.attributes[11] != 0) {
                if (this.attributes[11] == 1) {
                    switch (this.actionId) {
                        case 1000: {
                            // The shot fires only after the wait set by the previous volley (2000
                            // ms below) has run out.
                            if (this.tickTimer()) {
                                this.timer = 0L;
                                this.setState(393216, 1004);
                                this.playAnimation(35, this.direction, 2);
                            }
                            break;
                        }
                        case 1004: {
                            // A shot spawns only on frames where the attack box has a nonzero
                            // width, that is attackBoundsB[0] != attackBoundsB[2].
                            if (this.attackBoundsB[0] != this.attackBoundsB[2] && this.target == null) {
                                final Engine shot = this.createActor(21, 74, this.attackBoundsB[0], this.attackBoundsB[1], 0, 0, 0);
                                shot.setMoving(this.hasFlag(1));
                                shot.direction = this.direction;
                                shot.setState(393216, 1000);
                                shot.playAnimation(74, shot.direction, 0);
                                // Direction comes from the shooter, so the shot leaves the way the
                                // shooter faces.
                                shot.applyVelocity(GameConstants.SHOT_SPEED, this.direction);
                            }
                            if (this.isActionDone()) {
                                this.target = null;
                                this.setState(393216, 1000);
                                this.playAnimation(0, this.direction, 2);
                                // This wait is set after the state change so tickTimer in 1000
                                // counts down a fresh 2000 ms before the next shot.
                                this.timer = 2000L;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (this.attributes[11] == -1) {
                    switch (this.actionId) {
                        case 1043:
                        case 1044: {
                            // Only action 1044 can hit the player. The test uses this hit box or,
                            // when it is non-null, the shared altTargets rectangle. Player state
                            // bits 128 and 256 each block the hit. The early return skips the boss
                            // check for this tick.
                            if (this.actionId == 1044 && (rectsOverlap(Engine.player.hitBox, this.hitBox) || Engine.altTargets != null && rectsOverlap(Engine.player.hitBox, Engine.altTargets)) && !Engine.player.hasStateBit(128) && !Engine.player.hasStateBit(256)) {
                                Engine.player.performAction(1, this);
                                return;
                            }
                            // When bossActor2 is hit, the active boss splits. If activeObject is
                            // null, nothing scatters, but the tick still ends here.
                            if (this.tryAttackTarget(Engine.bossActor2)) {
                                final Engine activeObject;
                                if ((activeObject = Engine.activeObject) != null) {
                                    // Scatter the boss's parts in the directions given by cellIndexMap.
                                    final short rows = activeObject.attributes[8];
                                    final short cols = activeObject.attributes[9];
                                    for (int i = 0; i < rows; ++i) {
                                        for (int j = 0; j < cols; ++j) {
                                            final Engine engine;
                                            // Grid cell (i, j) maps to slot i * rows + j in both
                                            // actorPool and cellIndexMap. With a 3 x 3 grid that
                                            // gives 0..8, which matches the nine entries of
                                            // cellIndexMap. For example, i = 1 and j = 2 gives
                                            // slot 5, whose direction entry is 3. Empty slots are
                                            // skipped.
                                            if ((engine = Engine.actorPool[i * rows + j]) != null) {
                                                engine.setState(393216, 1045);
                                                // The random direction only picks the animation
                                                // facing. The velocity direction comes from
                                                // cellIndexMap.
                                                engine.direction = GameMath.randomRange(0, 3);
                                                engine.playAnimation(23, engine.direction, 2);
                                                // A random amount is subtracted from each piece's
                                                // speed so the pieces separate instead of moving
                                                // together.
                                                engine.applyVelocity(GameConstants.SCATTER_SPEED - GameMath.randomRange(GameConstants.SCATTER_SPEED_VAR_MIN, GameConstants.SCATTER_SPEED_VAR_MAX), Engine.cellIndexMap[i * rows + j]);
                                            }
                                        }
                                    }
                                    // The boss drops into 1002 with an 8000 ms timer. Its mode
                                    // becomes -1 and lastActor is cleared, so it is no longer
                                    // tracked while scattered.
                                    activeObject.changeState(0, 1002, 0);
                                    activeObject.playAnimation(30, activeObject.direction, 2);
                                    activeObject.attributes[11] = -1;
                                    activeObject.target = null;
                                    Engine.lastActor = null;
                                    activeObject.timer = 8000L;
                                }
                                return;
                            }
                            break;
                        }
                        case 1045: {
                            if (this.isActionDone()) {
                                this.stop();
                                this.setState(393216, 1046);
                                this.playAnimation(56, this.direction, 0);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
            }
            else {
                // Chase actors are snapped to the grid every tick before their action runs.
                this.alignToGrid();
                switch (this.actionId) {
                    case 1000: {
                        this.stop();
                        this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                        // accelSteps has two entries, so Game.difficulty must be 0 or 1 here. Once
                        // the player is in range (bit 512) and actionPoints has dropped to that
                        // threshold, the wait is zeroed so tickTimer fires on this same tick.
                        if (this.hasStateBit(512) && this.actionPoints <= Engine.accelSteps[Game.difficulty]) {
                            this.timer = 0L;
                        }
                        if (this.tickTimer()) {
                            this.setState(393216, 1001);
                            this.chooseDestination();
                        }
                        break;
                    }
                    case 1001: {
                        this.chooseAction();
                        break;
                    }
                    case 1002: {
                        this.stop();
                        if (this.isActionDone()) {
                            this.setState(393216, 1000);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playAnimation(3, this.direction, 0);
                                this.timer = GameMath.randomRange(500, 1000);
                                break;
                            }
                            this.playAnimation(3, this.direction, 0);
                            this.timer = GameMath.randomRange(500, 1000);
                        }
                        break;
                    }
                    case 1003: {
                        this.stop();
                        this.canCaptureTarget(Engine.player);
                        if (this.isActionDone()) {
                            this.setState(393216, 1000);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playAnimation(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 6) {
                                this.playAnimation(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 26) {
                                this.playAnimation(2, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            this.setStateBit(16);
                        }
                        break;
                    }
                    case 1028: {
                        if (this.isActionDone()) {
                            // This is a roughly even random choice. Animation 114 goes with 1029
                            // and 115 with 1030, so a change to one pairing must change the other.
                            final int nextAction = (GameMath.randomRange(0, 100) < 50) ? 1029 : 1030;
                            this.setState(393216, nextAction);
                            this.queueAction((nextAction == 1029) ? 114 : 115, 2);
                            // Each time cooldown is written here, sortBySortKey follows at once.
                            // Keep the two together wherever cooldown changes.
                            this.cooldown = 98;
                            sortBySortKey(this);
                        }
                        break;
                    }
                    case 1029:
                    case 1030: {
                        if (this.isActionDone()) {
                            this.setState(393216, 1002);
                            // attributes[2] and [3] hold whole-unit coordinates, so they are
                            // converted with toFixed before they are compared with the fixed-point
                            // posX and posY.
                            this.direction = this.directionBetween(GameMath.toFixed(this.attributes[2]) - this.posX, GameMath.toFixed(this.attributes[3]) - this.posY);
                            this.playAnimation(32, this.direction, 0);
                            this.setStateBit(512);
                        }
                        break;
                    }
                    case 1031: {
                        this.stop();
                        if (this.isActionDone()) {
                            this.setState(393216, 1032);
                            if (this.kind == 61) {
                                this.playAnimation(26, this.direction, 2);
                                break;
                            }
                            if (this.kind == 6) {
                                this.playAnimation(120, this.direction, 2);
                                break;
                            }
                            if (this.kind == 26) {
                                this.playAnimation(32, this.direction, 2);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1032: {
                        this.stop();
                        if (this.isActionDone()) {
                            this.setState(393216, 1000);
                            if (this.kind == 61) {
                                this.playAnimation(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 6) {
                                this.playAnimation(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 26) {
                                this.playAnimation(2, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameMath.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameMath.randomRange(1000, 1500);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1033: {
                        this.checkBlockingUnit();
                        if (this.isActionDone()) {
                            this.setState(393216, 1031);
                            if (this.kind == 61) {
                                this.playAnimation(43, this.direction, 2);
                                break;
                            }
                            this.playAnimation(117, this.direction, 2);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // This runs after the action switch, so a range change overrides whatever the
                // switch chose this tick. Entering range sets bit 512 and turns to face the
                // player. Kind 26 gets the bit but keeps its current action. Leaving range clears
                // the bit and restarts the 1000 wait at 1000 to 1500 ms.
                if (this.actionId == 1000 || this.actionId == 1001) {
                    if (this.isInRange(Engine.player) && !this.hasStateBit(512)) {
                        if (this.kind != 26) {
                            this.setState(393216, 1002);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playAnimation(37, this.direction, 2);
                            }
                            else {
                                this.playAnimation(32, this.direction, 2);
                            }
                        }
                        this.setStateBit(512);
                    }
                    else if (!this.isInRange(Engine.player) && this.hasStateBit(512)) {
                        this.setState(393216, 1000);
                        this.clearStateBit(512);
                        if (this.kind == 61) {
                            this.playAnimation(0, this.direction, 0);
                            this.timer = GameMath.randomRange(1000, 1500);
                        }
                        else if (this.kind == 6) {
                            this.playAnimation(0, this.direction, 0);
                            this.timer = GameMath.randomRange(1000, 1500);
                        }
                        else if (this.kind == 26) {
                            this.playAnimation(2, this.direction, 0);
                            this.timer = GameMath.randomRange(1000, 1500);
                        }
                    }
                }
            }
            // Both the chase actors and the mode 1 shooters reach this switch. Mode -1 has already
            // returned.
            switch (this.actionId) {
                case 1005: {
                    this.applyVelocity(GameConstants.DASH_SPEED, this.direction);
                    if (this.isActionDone()) {
                        this.setState(393216, 1000);
                        final int kind = this.kind;
                        this.playAnimation(0, this.direction, 2);
                        this.timer = 2000L;
                        this.stop();
                        break;
                    }
                    break;
                }
                case 1007: {
                    // frameCount is compared before it increments, so charge rises on the first
                    // eight ticks and falls after that, with a floor of 100. Starting from 0, the
                    // first tick gives 25, which is raised to 100. Tick 8 reaches 275. The value
                    // then falls by 25 per tick and is back to 100 on tick 15. From that tick on,
                    // cooldown is reset to 98 on every tick.
                    if (this.frameCount++ < 8) {
                        this.chargeLevel += 25;
                    }
                    else {
                        this.chargeLevel -= 25;
                        if (this.chargeLevel <= 100) {
                            this.cooldown = 98;
                            sortBySortKey(this);
                        }
                    }
                    if (this.chargeLevel < 100) {
                        this.chargeLevel = 100;
                    }
                    // Vertical motion stops against an active kind 41 whose attributes[10] is 3,
                    // 8, 11, 14 or 15. It stops only when that actor lies in direction 0 while
                    // velY < 0, or in direction 1 while velY > 0. The break ends the scan after
                    // the first such block.
                    if (this.velY != 0) {
                        for (Engine nextActor = Engine.firstEntity; nextActor != null; nextActor = nextActor.nextActor) {
                            if (nextActor.hasFlag(4096) && nextActor.kind == 41 && (nextActor.attributes[10] == 3 || nextActor.attributes[10] == 8 || nextActor.attributes[10] == 11 || nextActor.attributes[10] == 14 || nextActor.attributes[10] == 15) && rectsOverlap(nextActor.bounds, this.hitBox) && ((this.directionBetween(nextActor.posX - this.posX, nextActor.posY - this.posY) == 0 && this.velY < 0) || (this.directionBetween(nextActor.posX - this.posX, nextActor.posY - this.posY) == 1 && this.velY > 0))) {
                                this.stop();
                                break;
                            }
                        }
                    }
                    if (this.isActionDone()) {
                        this.stop();
                        this.chargeLevel = 0;
                        this.cooldown = 98;
                        if (this.kind == 61) {
                            this.setState(393216, 1008);
                            this.playAnimation(15, this.direction, 2);
                            break;
                        }
                        if (this.kind == 6) {
                            this.setState(393216, 1008);
                            this.playAnimation(18, this.direction, 2);
                            break;
                        }
                        if (this.kind == 26) {
                            this.setState(393216, 1008);
                            this.playAnimation(26, this.direction, 2);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1008: {
                    if (this.isActionDone()) {
                        // The actor is destroyed once the 1008 animation ends. Nothing runs for it
                        // after this tick.
                        this.destroy(true);
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Kind 26 never attacks the player and is never pushed apart from it. Other kinds skip
            // the push in the listed actions so those moves are not cut short.
            if (this.kind != 26) {
                this.tryAttackTarget(Engine.player);
                if (this.actionId != 1007 && this.actionId != 1008 && this.actionId != 1016 && this.actionId != 1017 && this.actionId != 1005 && this.actionId != 1006) {
                    this.resolveOverlap(Engine.player);
                }
            }
            return;
        }
        // Modes 0, 1, 7 and 8 use the walking logic in the final else. Mode 2 throws, mode 4
        // launches, and any other mode only gets the shared checks at the end.
        if (this.attributes[11] != 0 && this.attributes[11] != 1 && this.attributes[11] != 7 && this.attributes[11] != 8) {
            if (this.attributes[11] == 2) {
                // Both distances are in whole units. Tile rows and columns are 12 units each.
                final int abs = Math.abs(Engine.player.tileX - this.tileX);
                final int abs2 = Math.abs(Engine.player.tileY - this.tileY);
                switch (this.actionId) {
                    case 1011: {
                        // The actor turns toward the player each tick. setMoving(true) is used
                        // when the player has a smaller tileX.
                        if (Engine.player.tileX > this.tileX) {
                            this.setMoving(false);
                        }
                        else if (Engine.player.tileX < this.tileX) {
                            this.setMoving(true);
                        }
                        // The actor switches to 1014 within 110 units horizontally, as long as the
                        // player is within 12 units vertically or has a smaller tileY. Otherwise
                        // it throws only when the timer fires, the player has a larger tileY, and
                        // nothing is already thrown.
                        if (abs <= 110 && (abs2 < 12 || Engine.player.tileY < this.tileY)) {
                            this.changeState(0, 1014, 0);
                            return;
                        }
                        if (this.tickTimer() && Engine.player.tileY > this.tileY && this.target == null) {
                            this.changeState(0, 1012, 0);
                        }
                        break;
                    }
                    case 1012:
                    case 1013: {
                        // Assigning target here limits the throw to one per action. target is
                        // cleared only when the action ends.
                        if (this.attackBoundsB[0] != this.attackBoundsB[2] && this.target == null) {
                            this.target = this.createActor(6, 84, this.attackBoundsB[0], this.attackBoundsB[1], 0, 0, 15);
                            this.target.attributes[11] = 2;
                            this.target.changeState(0, 1016, 0);
                            this.target.setMoving(this.hasFlag(1));
                            if (this.actionId == 1013) {
                                // In 1013 the thrown actor gets a random sideways speed. The sign
                                // is negative when flag 1 is set.
                                final int randomRange = GameMath.randomRange(GameConstants.THROW_SPEED_MIN, GameConstants.THROW_SPEED_MAX);
                                this.target.setVelX(this.hasFlag(1) ? (-randomRange) : randomRange);
                                this.target.animator.play(99, 1);
                            }
                            // Find the first ground row below the thrown actor.
                            int groundRow;
                            // This loop ends only when tileAt returns 2. The column must therefore
                            // have such a tile at or below the thrown actor's row.
                            for (groundRow = this.target.tileY / 12; tileAt(this.target.tileX / 12, groundRow) != 2; ++groundRow) {}
                            // The marker's y is the ground row times 12. For example, tileY 40
                            // starts at row 3, and ground at row 5 puts the marker at y 60.
                            this.target.target = this.createActor(23, 11, this.target.tileX, groundRow * 12, 0, 0, 0);
                        }
                        if (this.isActionDone()) {
                            this.target = null;
                            break;
                        }
                        break;
                    }
                    case 1014: {
                        if (Engine.player.tileX > this.tileX) {
                            this.setMoving(false);
                        }
                        else if (Engine.player.tileX < this.tileX) {
                            this.setMoving(true);
                        }
                        // Leaving 1014 needs the player out of range and the animation on its last
                        // frame, so the animation always finishes first.
                        if ((abs > 110 || (abs2 > 12 && Engine.player.tileY > this.tileY)) && this.animator.getFrame() >= this.animator.getFrameCount() - 1) {
                            this.changeStateById(-1, 0);
                            break;
                        }
                        break;
                    }
                    case 1016: {
                        // Fall acceleration is applied only while |velY| is at most
                        // MAX_FALL_SPEED. Horizontal speed decays toward 0.
                        this.velY = Math.abs(this.velY) > GameConstants.MAX_FALL_SPEED ? this.velY : accelerate(this.velY, GameConstants.FALL_ACCEL, GameConstants.MAX_FALL_SPEED, false);
                        if (this.velX != 0) {
                            this.velX = decelerate(this.velX, GameConstants.AIR_DRAG, 0, this.hasFlag(1));
                        }
                        // The probe looks half of this frame's vertical travel ahead. The fall
                        // ends on a tile value of 2 or more, while value 1 is passed through. The
                        // fall also ends when the player is captured.
                        if (this.canCaptureTarget(Engine.player) || (tileAt(this.tileX / 12, (this.tileY + GameMath.fromFixed(GameMath.mulFixed(this.velY, Game.frameTime) >> 1)) / 12) >= 1 && tileAt(this.tileX / 12, (this.tileY + GameMath.fromFixed(GameMath.mulFixed(this.velY, Game.frameTime) >> 1)) / 12) != 1)) {
                            this.changeStateById(-1, 0);
                            break;
                        }
                        break;
                    }
                    case 1019: {
                        this.canCaptureTarget(Engine.player);
                        if (this.tickTimer()) {
                            this.changeStateById(-1, 0);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The timer is held at 3000 ms outside 1011 and 1019, so it only counts down in
                // those two actions.
                if (this.actionId != 1011 && this.actionId != 1019) {
                    this.timer = 3000L;
                }
                this.tryAttackTarget(Engine.player);
            }
            else if (this.attributes[11] == 4) {
                switch (this.actionId) {
                    case 1005:
                    case 1006: {
                        if (this.isActionDone()) {
                            this.changeState(0, 1020, 0);
                        }
                        this.tryAttackTarget(Engine.player);
                        break;
                    }
                    case 1020: {
                        this.computeBounds();
                        // The launched actor spawns once per attack-box frame while target is
                        // null. It gets mode 4, starts in 1022, and uses moveMode 2.
                        if (this.attackBoundsB[0] != this.attackBoundsB[2] && this.target == null) {
                            this.target = this.createActor(6, 95, this.attackBoundsB[0], this.attackBoundsB[1], 0, 0, 15);
                            this.target.attributes[11] = 4;
                            this.target.setMoving(this.hasFlag(1));
                            this.target.changeState(0, 1022, 0);
                            this.target.moveMode = 2;
                        }
                        // Clearing target at frame 0 allows one new launch on each loop of the
                        // animation.
                        if (this.animator.getFrame() == 0) {
                            this.target = null;
                        }
                        this.tryAttackTarget(Engine.player);
                        break;
                    }
                    case 1022: {
                        this.stepMovement(true);
                        this.updateVelocity();
                        if (this.canCaptureTarget(Engine.player)) {
                            return;
                        }
                        if (this.isBlockedAhead()) {
                            this.changeStateById(-1, 0);
                            return;
                        }
                        if (!this.hasFlag(4096)) {
                            this.destroy(true);
                        }
                        // When tryRelease fails, the actor switches to 1026, where it waits for
                        // any tile of value 1 or more.
                        if (!this.tryRelease()) {
                            this.changeState(0, 1026, 0);
                            break;
                        }
                        break;
                    }
                    case 1026: {
                        if (this.canCaptureTarget(Engine.player)) {
                            return;
                        }
                        if (tileAt(this.tileX / 12, this.tileY / 12) >= 1) {
                            this.changeStateById(-1, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else {
            // Walkers step their movement before the action logic every tick, whatever the action.
            this.stepMovement(true);
            switch (this.actionId) {
                case 1000: {
                    // Modes 1 and 8 never patrol. They act only once the player is in range (bit
                    // 512), in the block below.
                    if (this.attributes[11] != 1 && this.attributes[11] != 8) {
                        if (this.tickTimer()) {
                            if (this.hasStateBit(512)) {
                                if (this.evaluateTarget(Engine.player) == 4) {
                                    if (this.attributes[11] == 7) {
                                        this.changeState(0, 1037, 0);
                                        break;
                                    }
                                    this.changeState(0, 1003, 0);
                                    break;
                                }
                                if (Engine.player.posX <= this.posX) {
                                    this.setMoving(true);
                                }
                                else {
                                    this.setMoving(false);
                                }
                                // Mode 7 reaches twice as far, 60 units instead of 30.
                                int reach = 30;
                                if (this.attributes[11] == 7) {
                                    reach = 60;
                                }
                                if (this.hasStateBit(1)) {
                                    this.changeState(0, 1004, 0);
                                    break;
                                }
                                // The walker holds still when the player is more than 12 units
                                // above or below but within reach horizontally.
                                if (GameMath.absValue(Engine.player.tileY - this.tileY) > 12 && GameMath.absValue(Engine.player.tileX - this.tileX) < reach) {
                                    break;
                                }
                                // Within 60 units, mode 7 gets the opposite sign to the normal
                                // walk, so it moves away from the player instead of toward it.
                                if (this.attributes[11] == 7 && GameMath.absValue(Engine.player.tileX - this.tileX) < 60) {
                                    this.setVelX(this.hasFlag(1) ? GameConstants.WALK_SPEED : (-GameConstants.WALK_SPEED));
                                }
                                else {
                                    this.setVelX(this.hasFlag(1) ? (-GameConstants.WALK_SPEED) : GameConstants.WALK_SPEED);
                                }
                                // The column comes from the fixed-point position, and the row is
                                // the one just below bounds[3]. The probe is two columns ahead.
                                // For example, a whole x of 50 gives column 4, so the probe checks
                                // column 6 or 2.
                                final int column = GameMath.fromFixed(this.posX) / 12;
                                final int row = (this.bounds[3] + 1) / 12;
                                final int aheadColumn = (this.velX > 0) ? (column + 2) : (column - 2);
                                // Stop at a ledge instead of walking off it.
                                if (tileAt(column, row) == 2 && tileAt(aheadColumn, row) == -1) {
                                    this.stop();
                                    break;
                                }
                                this.changeState(0, 1001, 0);
                                break;
                            }
                            // When the patrol range is a single point, the walker only faces the
                            // player once it is within one frame's walking distance of
                            // attributes[2].
                            if (this.attributes[7] == this.attributes[8] && GameMath.absValue(this.tileX - this.attributes[2]) < GameMath.fromFixed(GameMath.mulFixed(GameConstants.WALK_SPEED, Game.frameTime))) {
                                if (Engine.player.posX <= this.posX) {
                                    this.setMoving(true);
                                    break;
                                }
                                this.setMoving(false);
                                break;
                            }
                            // The walker patrols between attributes[7] and attributes[8]. It turns
                            // at either end, or earlier when blockedLeft or blockedRight2 is set
                            // for its current direction.
                            if (this.tileX > this.attributes[7]) {
                                if (!this.hasFlag(1) || !Engine.blockedLeft) {
                                    if (this.tileX < this.attributes[8]) {
                                        if (!this.hasFlag(1) && Engine.blockedRight2) {
                                            this.setMoving(true);
                                        }
                                    }
                                    else {
                                        this.setMoving(true);
                                    }
                                }
                                else {
                                    this.setMoving(false);
                                }
                            }
                            else {
                                this.setMoving(false);
                            }
                            this.changeState(0, 1001, 0);
                        }
                        break;
                    }
                    if (this.hasStateBit(512)) {
                        if (Engine.player.posX <= this.posX) {
                            this.setMoving(true);
                        }
                        else {
                            this.setMoving(false);
                        }
                        if (this.tickTimer()) {
                            if (this.attributes[11] == 8) {
                                this.changeState(0, 1042, 0);
                                break;
                            }
                            if (this.hasStateBit(1) && this.evaluateTarget(Engine.player) != 4) {
                                this.changeState(0, 1004, 0);
                                break;
                            }
                            this.changeState(0, 1003, 0);
                        }
                    }
                    break;
                }
                case 1001: {
                    if (this.hasStateBit(512)) {
                        if (this.evaluateTarget(Engine.player) == 4) {
                            if (this.attributes[11] == 7) {
                                this.changeState(0, 1037, 0);
                            }
                            else {
                                this.changeState(0, 1003, 0);
                            }
                        }
                        else {
                            if (Engine.player.posX <= this.posX) {
                                this.setMoving(true);
                            }
                            else {
                                this.setMoving(false);
                            }
                            if (this.attributes[11] == 7 && GameMath.absValue(Engine.player.tileX - this.tileX) < 60) {
                                if (!this.hasFlag(1)) {
                                    this.setVelX(-Math.abs(this.velX));
                                }
                                else {
                                    this.setVelX(Math.abs(this.velX));
                                }
                            }
                            else if (this.hasFlag(1)) {
                                this.setVelX(-Math.abs(this.velX));
                            }
                            else {
                                this.setVelX(Math.abs(this.velX));
                            }
                            int reach = 30;
                            if (this.attributes[11] == 7) {
                                reach = 60;
                            }
                            if (GameMath.absValue(Engine.player.tileY - this.tileY) > 12 && GameMath.absValue(Engine.player.tileX - this.tileX) < reach) {
                                this.changeState(0, 1000, 0);
                            }
                        }
                    }
                    else if (this.isBetween(this.attributes[7], this.attributes[8])) {
                        // At a patrol end, the pause length comes from attributes[9] or
                        // attributes[10], depending on the direction it was walking.
                        this.timer = (this.hasFlag(1) ? this.attributes[9] : this.attributes[10]);
                        this.changeState(0, 1000, 0);
                    }
                    this.updateVelocity();
                    if (!this.isAirborne()) {
                        // This probe uses tileX and looks only one column ahead. It stops the
                        // walker when it stands on a value-2 tile and the next tile is not 2.
                        final int column = this.tileX / 12;
                        final int row = this.tileY / 12 + 1;
                        final int tileAt = tileAt(column, row);
                        final int tileAt2 = tileAt(column + ((this.velX >= 0) ? 1 : -1), row);
                        if (tileAt == 2 && tileAt2 != 2) {
                            if (this.attributes[11] == 7) {
                                this.changeState(0, 1037, 0);
                            }
                            else {
                                this.changeState(0, 1000, 0);
                            }
                            this.setVelX(0);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1003: {
                    this.canCaptureTarget(Engine.player);
                    this.timer = 1000L;
                    break;
                }
                case 1004:
                case 1042: {
                    this.timer = 1000L;
                    if (this.isActionDone()) {
                        final Engine actor;
                        (actor = this.createActor(21, 74, this.tileX + (this.hasFlag(1) ? (this.bounds[0] - this.bounds[2]) : (this.bounds[2] - this.bounds[0])), this.tileY - (this.bounds[3] - this.bounds[1]) * 3 / 4 + 10, 0, 0, 0)).setMoving(this.hasFlag(1));
                        // Action 1042 starts its shot in 1001. Action 1004 starts it in 1000.
                        if (this.actionId == 1042) {
                            actor.changeState(0, 1001, 0);
                            break;
                        }
                        actor.changeState(0, 1000, 0);
                        break;
                    }
                    break;
                }
                case 1009: {
                    // Charge grows only once it is nonzero. At 0 the actor stays in 1009 without
                    // being destroyed.
                    if (this.chargeLevel != 0) {
                        this.chargeLevel += 30;
                        if (this.isActionDone()) {
                            this.destroy(true);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1010: {
                    // One debris actor spawns on each tick while the frame is 10 or 11.
                    // counters2[4] makes sure the drop is created only once.
                    if (this.animator.getFrame() >= 10 && this.animator.getFrame() <= 11) {
                        final Engine actor2;
                        (actor2 = this.createActor(16, 0, this.tileX, this.tileY - 80, 0, 0, 0)).cooldown = 100;
                        sortBySortKey(actor2);
                        actor2.velX = ((Engine.player.hasFlag(1) ? -1 : 1) * GameMath.randomRange(GameConstants.DEBRIS_SPEED_X_MIN, GameConstants.DEBRIS_SPEED_X_MAX));
                        actor2.velY = -GameMath.randomRange(GameConstants.DEBRIS_SPEED_Y_MIN, GameConstants.DEBRIS_SPEED_Y_MAX);
                        actor2.setFlag(524288);
                        actor2.setState(0, 1002);
                        if (this.counters2[4] == 0) {
                            this.createDrop(this.attributes[13]);
                            this.counters2[4] = 1;
                        }
                    }
                    if (this.animator.getFrame() >= 16) {
                        // From frame 16 the actor moves at double walking speed.
                        this.setVelX(this.hasFlag(1) ? (-GameConstants.WALK_SPEED << 1) : (GameConstants.WALK_SPEED << 1));
                    }
                    // Removed once it leaves the visible area.
                    if (this.tileX < Engine.originX || this.tileX > Engine.originX + 320) {
                        Game.setupDisplay();
                        this.destroy(true);
                        break;
                    }
                    break;
                }
                case 1027: {
                    boolean found = false;
                    for (Engine engine2 = Engine.firstEntity; engine2 != null; engine2 = engine2.nextActor) {
                        // The actor stays in 1027 while any active kind 0 actor with
                        // attributes[13] == 2 overlaps its bounds.
                        if (engine2.hasFlag(4096) && engine2.kind == 0 && engine2.attributes[13] == 2 && rectsOverlap(engine2.bounds, this.bounds)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        this.changeStateById(-1, 0);
                        break;
                    }
                    break;
                }
                case 1028:
                case 1034: {
                    if (this.isActionDone()) {
                        // Action 1034 rerolls into 1035 or 1036 instead of 1029 or 1030.
                        int nextAction = (GameMath.randomRange(0, 100) < 50) ? 1029 : 1030;
                        if (this.actionId == 1034) {
                            nextAction = ((GameMath.randomRange(0, 100) < 50) ? 1035 : 1036);
                        }
                        this.changeState(0, nextAction, 0);
                        this.cooldown = 98;
                        sortBySortKey(this);
                        break;
                    }
                    break;
                }
                case 1038: {
                    // The actor speeds up by CHARGE_ACCEL every tick. The sign is positive when
                    // flag 1 is set.
                    final int accel = this.hasFlag(1) ? GameConstants.CHARGE_ACCEL : (-GameConstants.CHARGE_ACCEL);
                    this.velX += accel;
                    this.canCaptureTarget(Engine.player);
                    final int column = GameMath.fromFixed(this.posX) / 12;
                    final int row = (this.bounds[3] + 1) / 12;
                    final int aheadColumn = (this.velX > 0) ? (column + 2) : (column - 2);
                    // The charge goes on while speed is at least CHARGE_ACCEL, the actor is
                    // outside attributes[2] plus or minus counters2[2], and no ledge is ahead. Any
                    // failed condition ends it with a roughly even choice of 1000 or 1039.
                    if (GameMath.absValue(this.velX) >= GameConstants.CHARGE_ACCEL && !this.isBetween(this.attributes[2] - this.counters2[2], this.attributes[2] + this.counters2[2]) && (tileAt(column, row) != 2 || tileAt(aheadColumn, row) != -1)) {
                        // A value of 2 in cooldownD (moving right) or cooldownC (moving left)
                        // turns the charge into 1040.
                        if ((this.velX > 0 && Engine.cooldownD == 2) || (this.velX < 0 && Engine.cooldownC == 2)) {
                            this.changeState(0, 1040, 0);
                            this.timer = 1000L;
                            break;
                        }
                        for (Engine nextActor2 = Engine.firstEntity; nextActor2 != null; nextActor2 = nextActor2.nextActor) {
                            if (nextActor2.hasFlag(4096) && nextActor2.kind == 41 && nextActor2.actionId == 1009 && rectsOverlap(this.bounds, nextActor2.bounds)) {
                                this.changeState(0, 1040, 0);
                                this.timer = 1000L;
                                this.setVelX(0);
                                // This break only leaves the scan loop. The break after it leaves
                                // the switch.
                                break;
                            }
                        }
                        break;
                    }
                    this.setVelX(0);
                    if (GameMath.randomRange(0, 100) < 50) {
                        this.changeState(0, 1000, 0);
                    }
                    else {
                        this.changeState(0, 1039, 0);
                        this.timer = 1000L;
                    }
                    this.updateVelocity();
                    break;
                }
                case 1039:
                case 1041: {
                    if (this.tickTimer()) {
                        this.changeState(0, 1000, 0);
                        this.timer = 1000L;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
            // This covers 1000, 1001 and any lower action id. Bit 1024 sets bit 512 without
            // interrupting the current action.
            if (this.actionId <= 1001) {
                if (this.canPass(Engine.player) && !this.hasStateBit(512)) {
                    this.setStateBit(512);
                    if (!this.hasStateBit(1024)) {
                        this.changeState(0, 1002, 0);
                    }
                }
                else if (!this.canPass(Engine.player) && this.hasStateBit(512)) {
                    this.changeState(0, 1000, 0);
                    this.timer = 1000L;
                    this.clearStateBit(512);
                }
            }
            this.tryAttackTarget(Engine.player);
        }
        // Only the branch above reaches these checks, because the 393216 branch returns before
        // them. The push apart is skipped in the listed actions and while the player has state bit
        // 128.
        if (this.actionId != 1007 && this.actionId != 1008 && this.actionId != 1019 && this.actionId != 1038 && !Engine.player.hasStateBit(128)) {
            this.resolveOverlap(Engine.player);
        }
        if (this.actionId != 1023 && this.actionId != 1007) {
            this.checkChildHits();
        }
    }
    
    static {
        Engine.altStepTable = new int[] { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };
        lastActionTime = 0L;
        Engine.objectTable = new int[100][5];
        Engine.presetValues = new int[] { 37, 40, 43, 5, 5 };
        // This table is indexed by Game.difficulty, so only values 0 and 1 are valid.
        Engine.accelSteps = new int[] { 10, 10 };
        Engine.gridRowOffsets = new int[] { 0, 6, 10, 12 };
        Engine.lastActor = null;
        // The nine entries cover a 3 x 3 grid in the i * rows + j order used by the scatter loop.
        Engine.cellIndexMap = new int[] { 4, 0, 5, 2, -1, 3, 6, 1, 7 };
        anchorEntity = null;
        bossActor = null;
        bossActor2 = null;
    }
}
