final class Engine implements GameConstants {
    int kind;
    private int chargeLevel;
    public int actionId;
    private int aimX;
    private int velX;
    private int animTimer;
    private long timer;
    public int[] counters;
    private int stateIndex;
    private int[][] cellGrid;
    int[] counters2;
    public int[] bounds;
    AudioSpriteManager animator;
    public int direction;
    int chargeCount;
    int cooldown;
    int flags;
    int speed;
    int posX;
    int posY;
    int endX;
    int tileX;
    int tileY;
    int bottomPixel;
    short[] attributes;
    private static int[][] objectTable;
    private static int[] spawnArea;
    private static Engine[] actorPool;
    private static int[] angleTable;
    private static int[] dirTableB;
    private static int[] moveScratch;
    private static int[] scratchBuffer = new int[4];
    private static int pathLength;
    private static int pathIndex;
    private static int[] pathBuffer2;
    private static int cachedSpriteType;
    public static boolean paused = false;
    private static int leftWeaponOffset;
    private static int rightWeaponOffset;
    private static boolean autoTurn;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean isPaused;
    public static boolean isDebugMode;
    private static boolean finishedFlag;
    public static boolean sceneActive;
    public Engine target;
    public static Engine defaultObject;
    private int moveFlags;
    public static Engine enemyRef;
    private static Engine activeTarget;
    static Engine bossActor;
    static Engine player;
    static Engine partner;
    public static short currentCommand;
    public static short[] commandQueue = new short[10];
    private static int cooldown2;
    public static int anchorX;
    public static int anchorY;
    static int originX;
    static int originY;
    static Engine focusedActor;
    public static long lastActionTime;

    public final void updateAndDraw() {
        if (hasFlag(2048)) {
            return;
        }
        if (kind == 30) {
            if (activeTarget == null) {
                if (leftWeaponOffset > 0)
                    leftWeaponOffset -= 5;

                if (rightWeaponOffset > 0)
                    rightWeaponOffset -= 5;

            }
            if (target != null) {
                if (attributes[7] == 1) {
                    // A straight tether is drawn unless this is the active target and state bit 1
                    // is clear.
                    if ((activeTarget != this) || hasStateBit(1)) {
                        drawOutlinedLine(tileX, tileY, target.tileX, target.tileY, 14993258, 10649655, 7030815);
                    } else {
                        int y0 = tileY;
                        int m = tileX;
                        int m1 = target.tileX;
                        int maxX = target.tileY;
                        int j, k;
                        // row 0 holds x coordinates, row 1 y coordinates of the chain points
                        int points[][] = new int[2][4];
                        points[0][0] = m;
                        points[1][0] = y0;
                        points[0][1] = m1;
                        points[1][1] = maxX;
                        // Screen y grows downward, so j is the lower of the two endpoints. The
                        // hanging offsets are clamped so points 2 and 3 never drop below it.
                        j = GameCanvas.maxValue(points[1][0], points[1][1]);
                        // Offsets grow 5 px per frame up to 20 while this is the active target.
                        // They shrink by 5 at line 73 when there is no active target.
                        if (leftWeaponOffset < 20) {
                            leftWeaponOffset += 5;
                        }
                        if (rightWeaponOffset < 20) {
                            rightWeaponOffset += 5;
                        }

                        // Points 2 and 3 are set only while the linked actor plays sequence 71.
                        // Otherwise their x stays 0, they sort first, and segments starting at
                        // them are skipped at line 122.
                        if (enemyRef.animator.getSequenceIndex() == 71) {
                            points[0][2] = GameCanvas.fromFixed(enemyRef.posX);
                            if (GameCanvas.fromFixed(enemyRef.posY) + leftWeaponOffset > j) {
                                leftWeaponOffset = j - GameCanvas.fromFixed(enemyRef.posY);
                            }
                            points[1][2] = GameCanvas.fromFixed(enemyRef.posY) + leftWeaponOffset;
                        }
                        if (defaultObject.animator.getSequenceIndex() == 71) {
                            points[0][3] = GameCanvas.fromFixed(defaultObject.posX);
                            if (GameCanvas.fromFixed(defaultObject.posY) + rightWeaponOffset > j) {
                                rightWeaponOffset = j - GameCanvas.fromFixed(defaultObject.posY);
                            }
                            points[1][3] = GameCanvas.fromFixed(defaultObject.posY) + rightWeaponOffset;
                        }

                        // The result is used as indices into points[0], so segments join the
                        // points in x order.
                        int ai7[] = GameCanvas.sortedOrder(points[0]);
                        for (j = 0; j < 3; j++) {
                            k = ai7[j];
                            if (points[0][k] != 0) {
                                drawOutlinedLine(points[0][k], points[1][k], points[0][ai7[j + 1]], points[1][ai7[j + 1]], 14993258, 10649655,
                                        7030815);
                            }
                        }
                    }
                }
                if (target.kind == 54) {
                    drawOutlinedLine(tileX, tileY, target.tileX, target.tileY, 16777215, 13158600, 8224125);
                }
            }
        } else if (kind == 20 && attributes[6] > 0 && attributes[9] == 1) {
            Engine to = findActor(attributes[6], false);
            if (to != null)
                drawOutlinedLine(tileX, tileY, to.tileX, to.tileY, 16777215, 16777215, 16777215);
        }
        // The tethers above are drawn before these checks, so they still show when the sprite
        // itself is hidden.
        if (animator == null)
            return;
        if (!hasFlag(4096))
            return;
        if (hasFlag(32))
            return;
        computeBounds();
        // Only the two low bits of flags go into the transform; its other bits are kept.
        animator.transform &= ~3;
        animator.transform |= flags & 3;
        // originX/originY are subtracted from every world coordinate before drawing.
        animator.setPosition(tileX - originX, tileY - originY);
        if (Game.levelIndex == 18 && kind == 64) {
            // A 96 x 80 box centred on this actor is rebuilt on every draw.
            spawnArea = new int[4];
            spawnArea[0] = tileX - 48;
            spawnArea[1] = tileY - 40;

            spawnArea[2] = tileX + 48;
            spawnArea[3] = tileY + 40;
        }
        int x = 0, y = 0;
        animator.getSequence().init(animTimer);
        switch (kind) {
            case 0:
                if (counters2[0] > 0) {
                    // The shared image is put on frame counters2[0] only for this draw and reset
                    // to 0 afterwards.
                    Game.images[attributes[7]].init(counters2[0]);
                    cleanupSounds();
                    Game.images[attributes[7]].init(0);
                    break;
                }
                if (attributes[7] == 4 && Game.levelIndex == 15) {
                    Game.images[4].setFrame(0);
                    Game.images[4].init(1);
                } else if (attributes[7] == 16 && Game.levelIndex > 2) {
                    chargeLevel = 60;
                }
                cleanupSounds();
                break;
            case 1:
                if (hasStateBit(128)) {
                    if (chargeCount > 0) {
                        if (!Game.turbo) {
                            chargeCount--;
                        }
                        animator.getSequence().init(chargeCount % 2);
                    } else {
                        clearStateBit(128);
                        animator.getSequence().init(0);
                    }
                } else if (hasStateBit(256) && actionId != 54) {
                    if (chargeCount > 0) {
                        if (!Game.turbo) {
                            chargeCount--;
                        }
                    } else {
                        clearStateBit(256);
                    }
                    // blink: skip drawing on some frames
                    if (chargeCount >= 0 && chargeCount % 5 > 3) {
                        break;
                    }
                } else if (focusedActor == this && !Game.isTransitioning()) {
                    animator.getSequence().init(2);
                } else {
                    animator.getSequence().init(0);
                }
                if (animator.getSequenceIndex() == 71) {
                    // The sprite is shifted by the hanging offset only for this draw and restored,
                    // so the stored position is unchanged.
                    animator.posY += rightWeaponOffset;
                    cleanupSounds();
                    animator.posY -= rightWeaponOffset;
                    break;
                }
                cleanupSounds();
                break;
            case 2:
                if (hasStateBit(128)) {
                    if (chargeCount > 0) {
                        if (!Game.turbo) {
                            chargeCount--;
                        }
                        // Kind 2 cycles three frames where kind 1 cycles two, and it resets to
                        // frame 0 after drawing (line 244).
                        animator.getSequence().init(chargeCount % 3);
                    } else {
                        clearStateBit(128);
                        animator.getSequence().init(0);
                    }
                } else if (hasStateBit(256) && actionId != 54) {
                    if (chargeCount > 0) {
                        if (!Game.turbo) {
                            chargeCount--;
                        }
                    } else {
                        clearStateBit(256);
                    }
                    if (chargeCount >= 0 && chargeCount % 5 > 3) {
                        break;
                    }
                } else if (focusedActor == this && !Game.isTransitioning()) {
                    animator.getSequence().init(3);
                } else {
                    animator.getSequence().init(0);
                }
                if (animator.getSequenceIndex() == 71) {
                    animator.posY += leftWeaponOffset;
                    cleanupSounds();
                    animator.posY -= leftWeaponOffset;
                } else {
                    cleanupSounds();
                }
                animator.getSequence().init(0);
                break;
            case 6:
                if (attributes[11] != 7 && attributes[11] != 8) {
                    Game.images[4].setFrame(-1);
                    Game.images[4].init(0);
                } else {
                    Game.images[4].setFrame(0);
                    Game.images[4].init(1);
                }
                cleanupSounds();
                break;
            case 10:
                cleanupSounds();
                break;
            case 11:
                if (direction != 0 && direction != 1 || !isAirborne()) {
                    x = animator.posX;
                    y = animator.posY;
                    int _x = x;
                    Engine o = this;
                    // extract the sprite pixels once, making the transparent colour magenta
                    if (!paused) {
                        int local = 0;
                        if (o.attributes[7] == 1) {
                            local = 1;
                        }
                        int sequenceIndex = o.animator.getSequence().getImageIndex(local, 0);
                        pathLength = o.animator.getSequence().getImageWidth(sequenceIndex);
                        pathIndex = o.animator.getSequence().getImageHeight(sequenceIndex);
                        pathBuffer2 = o.animator.getSequence().getImagePixels(sequenceIndex);
                        for (local = 0; local < pathBuffer2.length; local++) {
                            if (pathBuffer2[local] == -524040)
                                pathBuffer2[local] = 16711935;
                        }
                        paused = true;
                    }
                    // The unary minus applies before the shift, so this rounds toward negative
                    // infinity: a height of 15 gives yF -8 but ph 7.
                    int yF = -pathIndex >> 1, pw = pathLength >> 1, ph = pathIndex >> 1;
                    // The rotated image is rebuilt only when there is none yet or the sprite type
                    // changed. Otherwise the one from the last move is reused.
                    if (moveScratch == null || cachedSpriteType != o.attributes[7]) {
                        moveScratch = Game.rotateSprite(pathBuffer2, pathLength, pathIndex, pw, ph, GameCanvas.degreesToAngle(o.counters2[0]), scratchBuffer);
                        cachedSpriteType = o.attributes[7];
                    }
                    // rolls the sprite according to the distance moved
                    if (o.velX != 0 || o.posX != o.endX || o.posY != o.bottomPixel) {
                        int angle = o.velX;
                        if (Game.isTransitioning()) {
                            // During a transition velX is ignored. The roll uses the larger axis
                            // gap to the end point, with its sign: posX-endX of -30 and
                            // posY-bottomPixel of 10 give -30.
                            int x0 = GameCanvas.absValue(o.posX - o.endX);
                            int x1 = GameCanvas.absValue(o.posY - o.bottomPixel);
                            if (x0 >= x1) {
                                angle = signum(o.posX - o.endX) * x0;
                            } else {
                                angle = signum(o.posY - o.bottomPixel) * x1;
                            }
                        }
                        // Turns distance rolled into degrees: distance * 18000 / (radius * 314) is
                        // distance * 180 / (pi * radius), with ph as the radius. For example, 10
                        // px rolled with ph 16 gives 180000 / 5024, about 35 degrees. The image
                        // must be at least 2 px high, or ph is 0 here.
                        o.counters2[0] -= GameCanvas.fromFixed((GameCanvas.mulFixed(angle, Game.speed) * 18000) / (ph * 314));
                        // The angle stays within 0..360 by jumping to the opposite bound rather
                        // than wrapping modulo, so any overshoot past the bound is dropped.
                        if (o.counters2[0] >= 360) {
                            o.counters2[0] = 0;
                        } else if (o.counters2[0] < 0) {
                            o.counters2[0] = 360;
                        }
                        moveScratch = Game.rotateSprite(pathBuffer2, pathLength, pathIndex, pw, ph, GameCanvas.degreesToAngle(o.counters2[0]), scratchBuffer);
                    }
                    GameCanvas.applyEffects(GameCanvas.currentGraphics, moveScratch, 0, scratchBuffer[2], _x + (scratchBuffer[0] - pw), y + yF + (scratchBuffer[1] - ph), scratchBuffer[2], scratchBuffer[3], true);
                    break;
                }
                cleanupSounds();
                break;
            case 15:
                if (hasStateBit(6)) {
                    x = player.tileX - originX;
                    y = player.bounds[1] - originY;
                    GameCanvas.currentGraphics.setColor(14540253);
                    GameCanvas.currentGraphics.fillArc(x, y - 30, 20, 14, 0, 359);
                    GameCanvas.currentGraphics.fillArc(x, y - 70, 60, 42, 0, 359);
                    if (hasStateBit(2)) {
                        Game.images[12].drawFrame(GameCanvas.currentGraphics, 10, 0, x + 26, y - 49, 0);
                        break;
                    }
                    Game.images[12].drawGlyph(GameCanvas.currentGraphics, 33, x + 53, y - 29, 0);
                    break;
                }
                cleanupSounds();
                break;
            case 23:
                cleanupSounds();
                break;
            case 27:
                cleanupSounds();
                if (actionId == 1027) {
                    Game.images[28].drawGlyph(GameCanvas.currentGraphics, 57, counters2[6] - originX, counters2[7] - originY, 0);
                    // Number of chain links: attributes[15] of 100 gives 4, and values below 40
                    // draw none.
                    int l5 = attributes[15] / 20 - 1;
                    if (counters2[8] == 0)
                        x = counters2[9] + 5;
                    else
                        x = counters2[9] - 5;
                    int x6 = GameCanvas.sine(GameCanvas.degreesToAngle(x));
                    int j7 = GameCanvas.cosine(GameCanvas.degreesToAngle(x));
                    // The >> 8 divides by 256, so each link steps sine*20/256 px. y is subtracted,
                    // so a positive cosine steps upward.
                    int xF = x6 * 20 >> 8;
                    int yF = j7 * 20 >> 8;

                    for (int i8 = 0; i8 < l5; i8++) {
                        Game.images[28].drawGlyph(GameCanvas.currentGraphics, 33, counters2[6] - originX + (xF * i8), counters2[7] + 20 - originY - (yF * i8), 0);
                    }
                }
                break;
            case 28:
                cleanupSounds();
                drawHealthBar();
                break;
            case 33:
                if (actionId != 1006 && actionId != 1007 && actionId != 1008) {
                    if (actionId != 1011 && actionId != 1000 && actionId != 1004 && actionId != 1010) {
                        if (attributes[9] == 2) {
                        }
                        break;
                    }
                    cleanupSounds();
                    break;
                }
                cleanupSounds();
                break;
            case 36:
                if (hasStateBit(256)) {
                    if (!Game.turbo) {
                        chargeCount--;
                    }
                    // The sprite is drawn on 3 of every 5 frames. The bit clears only once
                    // chargeCount goes below 0, one frame after it reaches 0.
                    if (chargeCount % 5 > 1) {
                        cleanupSounds();
                    }
                    if (chargeCount < 0) {
                        clearStateBit(256);
                    }
                    break;
                }
                if (chargeCount > 0) {
                    if (!Game.turbo) {
                        chargeCount--;
                    }
                } else {
                    clearStateBit(128);
                }
                cleanupSounds();
                break;
            case 39:
                if (actionId != 1002) {
                    cleanupSounds();
                }
                break;
            case 41:
                cleanupSounds();
                // The clip is reset to 320 x 224 so that drawing which follows is not limited.
                GameCanvas.currentGraphics.setClip(0, 0, 320, 224);
                if (hasStateBit(2)) {
                    Engine to = findActor(attributes[7], false);
                    if (to != null) {
                        short mountY = to.attributes[8];
                        int toTimer = (int) to.timer;
                        anchorY = mountY;
                        anchorX = toTimer;
                        // With a zero timer during action 1002 or 1016, anchorX takes mountY as
                        // well.
                        if (toTimer == 0 && (to.actionId == 1002 || to.actionId == 1016))
                            anchorX = mountY;
                    }
                }

                if (actionId == 1011) {
                    drawHealthBar();
                }
                break;
            case 43:
                if (attributes[10] != 1 && attributes[10] != 3) {
                    animator.getSequence().init(0);
                } else {
                    animator.getSequence().init(1);
                }
                cleanupSounds();
                break;
            case 49: {
                Font powd = Game.images[28];
                x = animator.posX;
                y = animator.posY;
                if (attributes[6] == 53) {
                    // direction packs a vector: high 16 bits x, low 16 bits y
                    short wind = (short) (direction >> 16);
                    short currentHeight = (short) direction;
                    // Links are spaced 12/256 of the vector and drawn at the midpoint of each
                    // step. The end piece sits a further 14/256 beyond the last step.
                    int stepX = wind * 12 >> 8;
                    int stepY = currentHeight * 12 >> 8;
                    short yOld = attributes[8];
                    powd.drawFrame(GameCanvas.currentGraphics, counters2[0], 0, x, y, 0);
                    for (int end = 0; end < yOld; end++) {
                        powd.drawFrame(GameCanvas.currentGraphics, 54, 0, x + (stepX * end) + stepX / 2, y + (stepY * end) + stepY / 2, 0);
                    }
                    powd.drawFrame(GameCanvas.currentGraphics, counters2[1], 0, x + (yOld * stepX) + (wind * 14 >> 8), y + (yOld * stepY) + (currentHeight * 14 >> 8), 0);
                    break;
                }
                cleanupSounds();
                int end = animator.getFrame();
                end -= 10;
                if (end < 0)
                    end = -end;
                // end = 150 - 10*|frame-10|: frame 10 gives 150 and frames 0 or 20 give 50. The y
                // offset end*14/100 is 21 px at 150.
                end = 100 - end * 10 + 50;
                GameCanvas.setFlag(11);
                GameCanvas.setAttribute(11, 1, end);
                GameCanvas.setAttribute(11, 2, -1);
                powd.drawFrame(GameCanvas.currentGraphics, 70, 0, (bounds[2] + bounds[0]) / 2 - originX, bounds[3] + ((end * 14) / 100) - 10 - originY, 0);
                // Flag 11 and its attributes apply only to the draw above, so they are cleared
                // straight after it.
                GameCanvas.clearMaskedFlags();
                break;
            }
            case 50:
                if (actionId == 1001 && counters2[4] > 0) {
                    // The lift drops 5 px per frame to 0, for example 12, 7, 2, 0, and the sprite
                    // is raised by what remains.
                    counters2[4] -= 5;
                    if (counters2[4] < 0) {
                        counters2[4] = 0;
                    }
                    animator.setPosition(tileX - originX, tileY - originY - counters2[4]);
                }
                cleanupSounds();
                break;
            case 52:
                x = counters2[0];
                // Four arms start at counters2[0] and step counters2[2] apart. attributes[8..11]
                // enable each arm, and each arm gets attributes[17]-1 points at radius
                // attributes[12]*n/3.
                for (int count = 0; count < 4; count++) {
                    if (attributes[count + 8] > 0) {
                        for (int l10 = 1; l10 < attributes[17]; l10++) {
                            computeOrbitPoint(GameCanvas.toFixed(attributes[12] * l10) / 3, x, posX, posY);
                            // computeOrbitPoint leaves the point in angleTable[2] and
                            // angleTable[3], which serve as scratch here.
                            Game.drawSprite(28, 54, 0, angleTable[2], angleTable[3], 0);
                        }
                    }
                    x += counters2[2];
                }
                Game.drawSprite(28, 64, 0, posX, posY, 0);
                break;
            default:
                cleanupSounds();
                break;
        }

        // Animation does not advance in turbo. While cooldown2 is positive the player advances
        // only when the decremented value is a multiple of 4 (cooldown2 8 advances at 4 and 0).
        // Short-circuiting means cooldown2 is decremented only for the player.
        if (animator != null && !Game.turbo && (cooldown2 <= 0 || player != this || --cooldown2 % 4 == 0)) {
            animator.update(GameCanvas.frameElapsed);
        }
    }

    /**
     * hp gauge
     */
    private void drawHealthBar() {
        if (timer <= 0L)
            return;
        // The timer is capped at 5000, which is a full bar. A full bar fills 47 px, matching the
        // background, and 2500 fills 23 px.
        int i = (timer > 5000L ? 5000 : (int) timer);
        // + binds before >>, so this is the centre of the bounds, less 24 to centre the 48 px bar.
        int x = (bounds[2] + bounds[0] >> 1) - originX - 24;
        int y = bounds[1] - originY;
        if (kind == 28) {
            y -= 35;
        }
        GameCanvas.setColor2(605560);
        GameCanvas.drawScreenRect(x - 1, y - 1, 50, 9);
        GameCanvas.setColor2(16777215);
        GameCanvas.drawScreenRect(x, y, 48, 7);
        GameCanvas.setColor2(10986682);
        GameCanvas.fillScreenRect(x + 1, y + 1, 47, 6);
        GameCanvas.setColor2(16273920);
        GameCanvas.fillScreenRect(x + 1, y + 1, i * 48 / 5000 - 1, 6);
    }

    private static void drawOutlinedLine(int x, int y, int x1, int y1, int color1, int color2, int color3) {
        GameCanvas.currentGraphics.setColor(color1);
        // Three lines offset diagonally by -1, 0 and +1 px give the outlined look.
        GameCanvas.currentGraphics.drawLine(x - originX - 1, y - originY - 1, x1 - originX - 1, y1 - originY - 1);
        GameCanvas.currentGraphics.setColor(color2);
        GameCanvas.currentGraphics.drawLine(x - originX, y - originY, x1 - originX, y1 - originY);
        GameCanvas.currentGraphics.setColor(color3);
        GameCanvas.currentGraphics.drawLine(x - originX + 1, y - originY + 1, x1 - originX + 1, y1 - originY + 1);
    }


    private boolean applyFlags(int flags) {
        // Bits are checked in priority order: bit 2 or 4 goes idle, then bit 0x10 sets flag 16;
        // each returns false. Only otherwise does bit 8 decide flag 32, which suppresses drawing
        // in updateAndDraw.
        if ((flags & 2) != 0) {
            enterIdle();
            return false;
        }
        if ((flags & 4) != 0) {
            enterIdle();
            return false;
        }
        if ((flags & 0x10) != 0) {
            setFlag(16);
            return false;
        }
        if ((flags & 8) != 0) {
            setFlag(32);
        } else {
            clearFlag(32);
        }
        return true;
    }

    private void resolveAnimation(int code, boolean restart) {
        if (moveFlags == 43646976) {
            queueAction(0, 2);
            return;
        }
        // With the high bit set, the caller's code is used as is. Otherwise the current state
        // entry supplies it, adjusted per kind unless bit 2 of the entry's flag word is set.
        if ((code & 0x80000000) != 0) {
            code &= 0x7fffffff;
        } else if ((counters[stateIndex + 6] & 2) == 0) {
            int id = counters[stateIndex + 2];
            if (id == -86065491) {
                code = -86065491;
            } else {
                Engine t = this;
                if (t.kind == 6 && t.actionId != 1018) {
                    if (t.hasStateBit(1)) {
                        // The remap below adds the same 37 to ids 9, 12, 15, 18 and 23. A listed
                        // id therefore ends up shifted whether or not state bit 1 is set.
                        id += 37;
                    }
                    if (t.attributes[11] >= 2 && t.attributes[11] <= 4) {
                        if (id == 9) {
                            id = 46;
                        } else if (id == 12) {
                            id = 49;
                        } else if (id == 23) {
                            id = 60;
                        } else if (id == 15) {
                            id = 52;
                        } else if (id == 18) {
                            id = 55;
                        }
                    }
                } else if (t.kind == 41 && t.attributes[10] == 7) {
                    id += t.direction;
                } else if (t.kind == 45 && t.actionId == 1001) {
                    id += t.animator.getSequenceIndex();
                } else if (t.kind == 26) {
                    id = t.applyBoost(id, t.direction);
                } else if (t.kind == 10 && t.actionId == 1001) {
                    // counters2[3] indexes the 10 entries of dirTableB, so it must stay within
                    // 0..9.
                    id = dirTableB[t.counters2[3]];
                }
                code = id;
            }
        } else {
            code = counters[stateIndex + 2];
        }
        // -86065491 is a sentinel meaning no animation is queued.
        if (code == -86065491)
            return;
        // The low 12 bits are the action id and the higher bits pass through as flags, with bits 1
        // and 2 forced on. For example, 0x2005 queues id 5 with flags 0x2003.
        queueAction(code & 0xfff, code & ~0xfff | 2 | 1);
    }


    public final boolean setStateData(int[] states, int flags) {
        stateIndex = -1;
        // counters is replaced even when states is null, and stateIndex is reset in both cases.
        counters = states;
        if (counters == null) {
            return false;
        }
        if ((flags & 0x1) != 0) {
            int i = counters.length;
            int sequenceIndex = animator.getSequenceIndex();
            // entries are 7 ints long; look for the one matching the current sequence
            for (int j = 0; j < i; j += 7) {
                if (counters[j + 2] == sequenceIndex) {
                    changeStateById(counters[j], 0);
                    // This returns true once a match is found, whatever changeStateById returned.
                    return true;
                }
            }

            return false;
        } else {
            return changeStateById(counters[0], 0);
        }
    }


    public final void changeState(int newFlags, int newAction) {
        // The exit and enter hooks run before the fields change, so both still see the old
        // moveFlags and actionId.
        onStateExit(newFlags, newAction);
        onStateEnter(newFlags, newAction);
        // aimX records the sum of the outgoing moveFlags and actionId.
        aimX = moveFlags + actionId;
        moveFlags = newFlags;
        actionId = newAction;
        stateIndex = -1;
    }

    static {
        objectTable = new int[100][5];
        angleTable = new int[32];
        // Indexed by counters2[3] for kind 10 in resolveAnimation.
        dirTableB = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    }
}
