final class Engine implements GameConstants {

    private static int[] altStepTable = {1, 101, 2, 100, 8, 102,
            11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private static int cooldown2;
    public static boolean paused = false;
    private static boolean dataSeen;
    private static boolean loaded;
    private static int[] auxTable;
    private static int[][] slotTable = new int[100][5];
    private static int[] presetValues = {37, 40, 43, 5, 5};
    private static Engine[] entityPool;
    public static Engine activeObject;
    static int originX, originY;
    static Engine anchorEntity, bossActor;
    private static Engine focusEntity;
    private static boolean stateFlag;
    private static byte[] byteBuffer;
    static Engine firstEntity;
    public static Engine defaultObject;
    public static Engine enemyRef;
    private static Engine activePlayer;
    static Engine player;
    static Engine partner;
    public static int activeCount;
    public static int bonusA;
    public static int bonusB;
    public static int gemCount;
    public static int gate, hintId, foodCount;
    private static int[] dirTableA = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    private static int[] probeRect = new int[4];
    public static short currentCommand;
    public static short[] dataWords = new short[400];

    public int actionId, direction;
    Engine nextActor;
    int kind, posX, posY, tileX, tileY, cooldown, flags;
    short[] attributes;
    int[] counters2;
    private int chargeLevel;
    private long timer;
    private int frameCount;
    AudioSpriteManager animator2;
    private SpriteAnimation animator;
    int actionPoints = 0;
    public Engine target;
    public int[] bounds;
    private int[] hitBox, attackBoundsB, attackBoundsC;
    private boolean controlsActive = true;

    private Engine createDrop(int dropType) {
        int x = tileX;
        int y = tileY - 12;
        if (dropType == 5) y = tileY;
        // Types 1, 2, 3, 5, 6, 7 and 9 share the kind-10 path. Types 0 and anything above 9 fall
        // through to null without touching dirTableA.
        if (dropType == 1 || dropType == 2 || dropType == 3 || dropType == 6 || dropType == 9 || dropType == 5 || dropType == 7) {
            // Airborne drops start one pixel below tileY instead of 12 above, get flag 4 and
            // cooldown 101.
            if (isAirborne()) y = tileY + 1;
            Engine drop = Engine.createActor(10, dirTableA[dropType], x, y, 0, 0, 0);
            if (dropType == 6) drop.changeState(0, 1007, 0);
            else drop.setPosition(StateTables.tableIndex[3], 0);
            if (GameData.isAltMode()) {
                if (dropType == 2) drop.changeState(0, 1000, 0);
                drop.setFlag(0x100000);
            }
            // The drop keeps its type in counters2[3].
            drop.counters2[3] = dropType;
            if (isAirborne()) {
                drop.setFlag(4);
                drop.cooldown = 101;
            }
            return drop;
        }
        if (dropType == 4) {
            Engine drop = Engine.createActor(16, dirTableA[dropType], x, y, 0, 0, 0);
            if (GameData.isAltMode()) drop.changeState(0, 1000);
            else {
                drop.changeState(0, 1002);
                drop.counters2[2] = posY;
            }
            if (isAirborne()) {
                drop.setFlag(4);
                drop.cooldown = 101;
            }
            return drop;
        }
        if (dropType == 8) {
            Engine drop;
            (drop = Engine.createActor(55, dirTableA[dropType], x, y, 0, 0, 0))
                    .changeState(0, 1000);
            drop.setFlag(4);
            drop.actionPoints = 20;
            drop.direction = 3;
            drop.cooldown = 101;
            return drop;
        }
        return null;
    }

    private void computeBounds() {
        // Kinds 3, 4, 9, 15 (without flag 0x4000), 18, 35 and 44 get their bounds once and then
        // clear controlsActive. Later calls return at once, so those bounds stay fixed even if the
        // entity moves.
        if (!controlsActive) return;
        if (bounds == null) bounds = new int[4];
        if (hitBox == null) hitBox = new int[4];
        if (kind == 15 && !hasFlag(0x4000)) {
            bounds[0] = tileX + attributes[8];
            bounds[1] = tileY + attributes[9];
            bounds[2] = bounds[0] + attributes[10];
            bounds[3] = bounds[1] + attributes[11];
            controlsActive = false;
            return;
        }
        if (kind == 4) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            controlsActive = false;
            return;
        }
        if (kind == 9) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            controlsActive = false;
            return;
        }
        if (kind == 18 || kind == 35) {
            bounds[0] = tileX + attributes[6];
            bounds[1] = tileY + attributes[7];
            bounds[2] = bounds[0] + attributes[8];
            bounds[3] = bounds[1] + attributes[9];
            controlsActive = false;
            return;
        }
        if (kind == 44) {
            bounds[0] = tileX + attributes[7];
            bounds[1] = tileY + attributes[8];
            bounds[2] = bounds[0] + attributes[9];
            bounds[3] = bounds[1] + attributes[10];
            controlsActive = false;
            return;
        }
        if (kind == 3) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            controlsActive = false;
            return;
        }
        // The animated path needs both animators and a valid sequence. A sequence index of -1
        // leaves all bounds untouched.
        if (animator == null) return;
        if (animator2 == null || animator2.getSequenceIndex() == -1) return;
        if (attackBoundsB == null) attackBoundsB = new int[4];
        int sequence = animator2.getSequenceIndex();
        int frame = animator2.getFrame();
        if (kind == 11) {
            // Kind 11 ignores the playing sequence and picks sequence 0 or 1 from attributes[7].
            if (attributes[7] == 0) sequence = 0;
            else sequence = 1;
        }
        // From here bounds and attackBoundsB hold frame-relative offsets and sizes. Below, the
        // offsets become absolute and the sizes become right and bottom edges.
        if ((animator.flagBits & 0x8000) != 0) {
            animator.fillBounds(sequence, frame, 0, bounds, flags);
            animator.fillBounds(sequence, frame, 1, attackBoundsB, flags);
        }
        int frameIndex = animator.frameOffsets[sequence] + frame;
        int dx;
        int dy;
        if (hasFlag(1))
            dx = -animator.offsetX(frameIndex);
        else
            dx = animator.offsetX(frameIndex);
        dy = animator.offsetY(frameIndex);
        bounds[0] += dx;
        bounds[1] += dy;
        // The tile position is refreshed from the fixed-point position before it is added, so the
        // bounds follow posX/posY rather than a stale tileX/tileY.
        tileX = GameCanvas.fromFixed(posX);
        tileY = GameCanvas.fromFixed(posY);
        bounds[0] += tileX;
        bounds[1] += tileY;
        bounds[2] += bounds[0];
        bounds[3] += bounds[1];
        if (hitBox != null) if (kind == 1) {
            hitBox[0] = bounds[0] - 5;
            // With the shift applied first, the default hitBox is the lower quarter of bounds: top
            // 100 and bottom 140 give a hitBox top of 130. Kind 1 is also widened by 5 on each
            // side.
            hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 2);
            hitBox[2] = bounds[2] + 5;
            hitBox[3] = bounds[3];
        } else {
            hitBox[0] = bounds[0];
            if (kind == 41 && attributes[10] == 4)
                hitBox[1] = bounds[1] + (bounds[3] - bounds[1] >> 1);
            else if (kind == 57)
                hitBox[1] = bounds[1];
            else if (kind == 62) hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 1);
            else
                hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 2);
            hitBox[2] = bounds[2];
            hitBox[3] = bounds[3];
        }
        attackBoundsB[0] += dx;
        attackBoundsB[1] += dy;
        attackBoundsB[0] += tileX;
        attackBoundsB[1] += tileY;
        attackBoundsB[2] += attackBoundsB[0];
        attackBoundsB[3] += attackBoundsB[1];
    }

    private void computeHitBox() {
        // Each kind keeps its tile id in a different attribute slot. A negative index means no
        // tile, and the fallbacks below apply.
        int tileIndex = -1;
        switch (kind) {
            case 61:
                tileIndex = GameData.findTileIndex(attributes[7]);
                break;
            case 53:
                tileIndex = GameData.findTileIndex(attributes[7]);
                break;
            case 55:
                tileIndex = GameData.findTileIndex(attributes[7]);
                break;
            case 29:
                tileIndex = GameData.findTileIndex(attributes[8]);
                break;
            case 33:
                tileIndex = GameData.findTileIndex(attributes[8]);
                break;
            case 34:
                tileIndex = GameData.findTileIndex(attributes[9]);
                break;
            case 6:
            case 0:
                tileIndex = GameData.findTileIndex(attributes[15]);
                break;
            case 18:
                tileIndex = GameData.findTileIndex(attributes[16]);
                break;
            case 26:
                tileIndex = GameData.findTileIndex(attributes[9]);
                break;
            case 27:
                tileIndex = GameData.findTileIndex(attributes[16]);
                break;
            case 41:
                tileIndex = GameData.findTileIndex(attributes[12]);
                break;
            case 42:
                tileIndex = GameData.findTileIndex(attributes[16]);
                break;
            case 43:
                tileIndex = GameData.findTileIndex(attributes[8]);
                break;
            case 49:
                tileIndex = GameData.findTileIndex(attributes[10]);
                break;
            case 51:
                tileIndex = GameData.findTileIndex(attributes[8]);
                break;
            case 57:
                tileIndex = GameData.findTileIndex(attributes[9]);
                break;
            case 58:
                tileIndex = GameData.findTileIndex(attributes[7]);
                break;
            case 59:
                tileIndex = GameData.findTileIndex(attributes[7]);
                break;
        }
        if (tileIndex >= 0) {
            if (attackBoundsC == null) attackBoundsC = new int[4];
            // tileBounds stores four ints per tile, so tile n starts at n << 2.
            attackBoundsC[0] = GameData.tileBounds[tileIndex << 2];
            attackBoundsC[1] = GameData.tileBounds[(tileIndex << 2) + 1];
            attackBoundsC[2] = GameData.tileBounds[(tileIndex << 2) + 2];
            attackBoundsC[3] = GameData.tileBounds[(tileIndex << 2) + 3];
            return;
        }
        // The fallback is a 120 by 120 square centred on the tile position. When no case matches,
        // attackBoundsC keeps whatever it held before, possibly null.
        if (((kind == 6 && attributes[11] == 0) || (kind == 61 && attributes[12] == 2) || kind == 26) && hasFlag(4)) {
            if (attackBoundsC == null) attackBoundsC = new int[4];
            attackBoundsC[0] = tileX - 60;
            attackBoundsC[1] = tileY - 60;
            attackBoundsC[2] = tileX + 60;
            attackBoundsC[3] = tileY + 60;
            return;
        }
        if (kind == 55) {
            if (attackBoundsC == null) attackBoundsC = new int[4];
            attackBoundsC[0] = tileX - 60;
            attackBoundsC[1] = tileY - 60;
            attackBoundsC[2] = tileX + 60;
            attackBoundsC[3] = tileY + 60;
        }
    }

    private boolean hasHitBox() {
        // Reports only whether a hit box was ever built, not whether it is current.
        if (attackBoundsC != null) return true;
        return false;
    }

    private void resolveOverlap() {
        boolean found = false;
        int[] probe = new int[4];
        // Probe rectangle, mirrored horizontally when flag 1 is set
        if (!hasFlag(1))
            probe[0] = probeRect[0];
        else
            probe[0] = -probeRect[0] - probeRect[2];
        probe[1] = probeRect[1];
        probe[2] = probeRect[2];
        probe[3] = probeRect[3];
        probe[0] += tileX;
        probe[1] += tileY;
        probe[2] += probe[0];
        probe[3] += probe[1];
        for (Engine other = firstEntity; other != null; other = other.nextActor) {
            boolean solid = false;
            if (other.hasFlag(0x1000) || other.hasFlag(256)) solid = true;
            if (solid && (other.kind == 6 || (other.kind == 34 && other.actionId != 1021)) && (other.isAhead(player) || facesTarget(player))) {
                boolean overlaps;
                // A zero-width probe, from probeRect[2] == 0, never counts as touching.
                if (probe[0] == probe[2])
                    overlaps = false;
                else
                    overlaps = rectsOverlap(probe, other.bounds);
                if (overlaps) {
                    found = true;
                    break;
                }
            }
        }
        // Same probe on the other side
        if (hasFlag(1))
            probe[0] = probeRect[0];
        else
            probe[0] = -probeRect[0] - probeRect[2];
        probe[1] = probeRect[1];
        probe[2] = probeRect[2];
        probe[3] = probeRect[3];
        probe[0] += tileX;
        probe[1] += tileY;
        probe[2] += probe[0];
        probe[3] += probe[1];
        // This pass runs only when the first pass found nothing on the facing side, because the
        // loop stops once found is set.
        for (Engine other = firstEntity; other != null && !found; other = other.nextActor) {
            boolean solid = false;
            if (other.hasFlag(0x1000) || other.hasFlag(256)) solid = true;
            if (solid && (other.kind == 6 || (other.kind == 34 && other.actionId != 1021)) && (!other.isAhead(player) || !facesTarget(player))) {
                boolean overlaps;
                if (probe[0] == probe[2])
                    overlaps = false;
                else
                    overlaps = rectsOverlap(probe, other.bounds);
                if (overlaps) {
                    // An obstacle behind, with nothing ahead, flips the facing by toggling flag 1.
                    setMoving(!hasFlag(1));
                    return;
                }
            }
        }
    }

    private static boolean rectsOverlap(int[] first, int[] second) {
        if (first == null || second == null) return false;
        try {
            if (first[0] > second[2]) return false;
            if (first[2] < second[0]) return false;
            if (first[1] > second[3]) return false;
            if (first[3] < second[1]) return false;
            // Edges are inclusive, so rectangles that only touch still count, but a rectangle
            // shrunk to a single point never overlaps anything.
            if (first[0] == first[2] && first[1] == first[3]) return false;
            if (second[0] == second[2] && second[1] == second[3]) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean pointInRect(int x, int y, int[] rect) {
        if (rect == null) return false;
        if (x < rect[0]) return false;
        if (x > rect[2]) return false;
        if (y < rect[1]) return false;
        if (y > rect[3]) return false;
        return true;
    }

    static boolean isOnScreen(int[] rect) {
        if (rect == null) return false;
        int[] screen = new int[4];
        screen[0] = originX;
        screen[1] = originY;
        screen[2] = screen[0] + 320;
        screen[3] = screen[1] + 224;
        return rectsOverlap(screen, rect);
    }

    private static boolean edgesCrossRect(int[] line, int rect[]) {
        if (GameCanvas.segmentIntersection(line[0], line[1], line[2], line[3], rect[0], rect[1], rect[0],
                rect[3]) == 1) return true;
        if (GameCanvas.segmentIntersection(line[0], line[1], line[2], line[3], rect[2], rect[1], rect[2],
                rect[3]) == 1) return true;
        if (GameCanvas.segmentIntersection(line[0], line[1], line[2], line[3], rect[0], rect[1], rect[2],
                rect[1]) == 1) return true;
        return GameCanvas.segmentIntersection(line[0], line[1], line[2], line[3], rect[0], rect[3],
                rect[2], rect[3]) == 1;
    }

    // Approximate length of the vector (dx, dy)
    public static int sumWeights(int dx, int dy) {
        int absX = GameCanvas.absValue(dx);
        int absY = GameCanvas.absValue(dy);
        int min = Math.min(absX, absY);
        // Octagonal estimate equal to max + 5/16 of min, off by under 8 percent. For (30, 40): 70
        // - 15 - 7 + 1 = 49, true length 50.
        int length = absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
        return length;
    }

    public static int signum(int value) {
        if (value == 0) return 0;
        if (value < 0)
            return -1;
        else
            return 1;
    }

    public static void startAsterix() {
        // Slot 27 is set to -1 before the whole save block is written under the "Asterix" record.
        GameData.setSaveValue(GameData.saveData, 27, -1);
        GameCanvas.writeRecord("Asterix", GameData.saveData);
    }

    public static void loadFromBuffer() {
        // Slot 9 holds the saved kind and decides which preallocated entity becomes the player.
        // Kind 2 gives enemyRef and kind 36 gives activePlayer with no partner. Any other kind
        // gives defaultObject, which is also its own partner.
        if (GameData.readSaveValue(GameData.saveData, 9) == 2) {
            player = focusEntity = enemyRef;
            partner = enemyRef;
        } else if (GameData.readSaveValue(GameData.saveData, 9) == 36) {
            player = focusEntity = activePlayer;
            partner = null;
        } else {
            player = focusEntity = defaultObject;
            partner = defaultObject;
        }
        player.kind = GameData.readSaveValue(GameData.saveData, 9);
        player.flags = GameData.readSaveShort(GameData.saveData, 10);
        player.groupId = GameData.readSaveShort(GameData.saveData, 14);
        activeCount = GameData.readSaveValue(GameData.saveData, 18);
        bonusA = GameData.readSaveInt(GameData.saveData, 21);
        bonusB = GameData.readSaveInt(GameData.saveData, 23);
        gemCount = GameData.readSaveInt(GameData.saveData, 25);
        foodCount = GameData.readSaveValue(GameData.saveData, 28);
        gate = GameData.readSaveValue(GameData.saveData, 29);
        hintId = GameData.readSaveValue(GameData.saveData, 30);
        player.posX = GameData.readSaveShort(GameData.saveData, 32);
        player.posY = GameData.readSaveShort(GameData.saveData, 36);
        player.direction = GameData.readSaveValue(GameData.saveData, 40);
        currentCommand = GameData.readSaveInt(GameData.saveData, 41);
        // Words are two slots apart from slot 43, so entry 399 is read at slot 841.
        for (int index = 0; index < 400; index++)
            dataWords[index] = GameData.readSaveInt(GameData.saveData, 43 + (index << 1));

        // The tile coordinates must be derived from the restored fixed-point position before
        // computeBounds, which also rereads it.
        player.tileX = GameCanvas.fromFixed(player.posX);
        player.tileY = GameCanvas.fromFixed(player.posY);
        player.computeBounds();
    }

    private void updateState2() {
        // attributes[12] picks the mode: 0 and 1 fire shots, 2 hands over to updateAi, and any
        // other value runs the 1000, 1038, 1039, 1040 chain. Shots (action 1036) always take the
        // first branch.
        if (actionId == 1036 || attributes[12] == 0 || attributes[12] == 1) {
            if (actionId != 1036) tickSwap();
            switch (actionId) {
                default:
                    break;
                case 1034:
                case 1041:
                    if (rectsOverlap(bounds, player.bounds) || rectsOverlap(bounds, player.attackBoundsB)) {
                        Engine spark;
                        (spark = Engine.createSimple(14,
                                attackBoundsB[0] + attackBoundsB[2] >> 1,
                                attackBoundsB[1] + attackBoundsB[3] >> 1)).cooldown = 102;
                        if (GameData.isAltMode()) setFlag(0x100000);
                        sortBySortKey(spark);
                        Engine.cooldown2 = 4;
                        changeState(0, actionId != 1035 ? 1044 : 1043, 0);
                        chargeLevel = 100;
                        return;
                    }
                    break;

                case 1035:
                case 1042:
                    if (rectsOverlap(bounds, player.bounds)) {
                        changeState(0, actionId != 1035 ? 1044 : 1043, 0);
                        chargeLevel = 100;
                    } else {
                        // A zero-width attackBoundsB means the frame has no emit point. A non-null
                        // target blocks refiring until the action finishes.
                        if (attackBoundsB[0] != attackBoundsB[2] && target == null) {
                            for (int shot = 0; shot < 3; shot++) {
                                // One shot for each nonzero attributes[9..11]. Shots 0 and 2 get
                                // the perpendicular spread of minus and plus stepDistance, and
                                // shot 1 flies straight.
                                if (attributes[shot + 9] != 0) {
                                    target = Engine.createActor(61, 2, attackBoundsB[0],
                                            attackBoundsB[1], flags, 0, 15);
                                    target.changeState(0, 1036, 0);
                                    // Mode 0 fires horizontally in the facing direction, while
                                    // mode 1 fires downward.
                                    if (attributes[12] == 0) {
                                        target.setVelX((hasFlag(1) ? -1 : 1)
                                                * GameConstants.stepDistance);
                                        target.setVelY(0);
                                        if (shot == 0)
                                            target.setVelY(-GameConstants.stepDistance);
                                        else if (shot == 2) target.setVelY(GameConstants.stepDistance);
                                    } else {
                                        target.setVelY(GameConstants.stepDistance);
                                        target.setVelX(0);
                                        if (shot == 0)
                                            target.setVelX(-GameConstants.stepDistance);
                                        else if (shot == 2) target.setVelX(GameConstants.stepDistance);
                                    }
                                }
                            }
                        }
                        if (isActionDone()) {
                            target = null;
                            short delay = attributes[8];
                            timer = delay;
                        }
                    }
                    break;

                case 1036:
                    // A shot survives while within the 320 by 224 view, with a margin of 48 above
                    // and 12 to the left. Otherwise it is destroyed.
                    if ((tileY - originY < 224 && tileY - originY > -48) &&
                            (tileX - originX < 320 && tileX - originX > -12))
                        break;
                    destroy(true);
                    break;

                case 1043:
                case 1044:
                    // Frames 5 to 9 raise chargeLevel from 100 to 225, and frames 10 to 14 lower
                    // it back. At frame 14 it reaches 100, which sets cooldown 98 and resorts. The
                    // floor below keeps it from dropping under 100.
                    if (frameCount >= 5) {
                        if (frameCount < 10) {
                            chargeLevel += 25;
                        } else {
                            chargeLevel -= 25;
                            if (chargeLevel <= 100) {
                                cooldown = 98;
                                sortBySortKey(this);
                            }
                        }
                    }
                    if (chargeLevel < 100) chargeLevel = 100;
                    frameCount++;
                    break;
            }
            return;
        }
        if (attributes[12] == 2) {
            // attributes[12] is forced back to 2 after updateAi, so nothing updateAi writes there
            // survives this call.
            attributes[11] = 0;
            updateAi();
            attributes[12] = 2;
            return;
        }
        switch (actionId) {
            default:
                break;
            case 1040:
                stop();
                if (isActionDone()) {
                    destroy(true);
                }
                break;

            case 1039:
                // Direction 0 moves up, 1 down, 2 left and any other value right, all at
                // moveSpeed.
                if (direction != 0 && direction != 1) {
                    setVelX(direction != 2 ? GameConstants.moveSpeed : -GameConstants.moveSpeed);
                    setVelY(0);
                } else {
                    setVelX(0);
                    setVelY(direction != 0 ? GameConstants.moveSpeed : -GameConstants.moveSpeed);
                }
                if (canCaptureTarget(player)) {
                    changeState(0x60000, 1040);
                    queueAction(25, 2);
                }
                break;
            case 1038:
                // The child spawned here is marked mode 3 with action 1039, so it runs the moving
                // branch on its own updates.
                if (attackBoundsB[0] != attackBoundsB[2] && target == null) {
                    target = Engine.createActor(61, 24, attackBoundsB[0],
                            attackBoundsB[1], 0, 0, 13);
                    target.direction = direction;
                    target.actionId = 1039;
                    target.attributes[12] = 3;
                }
                if (isActionDone()) {
                    target = null;
                    changeState(0x60000, 1000);
                    playAnimation(0, direction, 2);
                    timer = attributes[8];
                }
                break;

            case 1000:
                if (tickTimer()) {
                    changeState(0x60000, 1038);
                    playAnimation(18, direction, 2);
                }
                break;
        }
        // If the centre of the player's hitBox lies inside attackBoundsC, the mode switches to 2
        // and the idle animation restarts.
        if (pointInRect(player.hitBox[0] + player.hitBox[2] >> 1,
                player.hitBox[1] + player.hitBox[3] >> 1, attackBoundsC)) {
            attributes[12] = 2;
            changeState(0x60000, 1000);
            playAnimation(0, direction, 2);
        }
    }

}
