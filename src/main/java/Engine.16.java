final class Engine implements GameConstants {
    private static int[] kindValues = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static boolean paused = false;

    private int stateMode;

    public int actionId;

    private static boolean sharedSwitch, sharedLatch, sharedMarker, sharedToggle, sharedGate;

    public int direction;

    public static long lastActionTime;

    private static int[][] slotTable = new int[100][5];
    private static Engine[] actorPool;

    static int originX;
    static int originY;

    static Engine anchorEntity;

    private static Engine watchedEntity;

    /**
     * These tile probes are static and shared by every Engine. Each probe overwrites them, so a
     * value is only good until the next entity is probed. isNearExit and isBlockedAhead read
     * whatever the last probe left behind.
     */
    private static int headTile;
    private static int headInnerTile;
    private static int footInnerTile;

    private static int footTile;
    private static int footOuterTile;

    private static int leftTile;
    private static int rightTile;

    private static int footLeftTile;
    private static int footRightTile;

    private static int headLeftTile;
    private static int headRightTile;

    private static boolean blockedAhead;
    private static boolean blockedLeft;
    private static boolean blockedRight2;
    private static boolean detecting;
    private static boolean flagDying;

    private static byte[] pathGrid;
    private static int[] pathStart;
    private static int[] pathEnd;

    private static int iIdx;
    private static int mCmax;
    private static int mApos;
    private static int mC_boffs;
    private static int mR_aoffs;

    private static int[] jSize = new int[60];
    private static PathFinder pathFinder;

    Engine companion;
    Engine escort;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velX;
    private int velY;
    short[] properties;
    int[] extraState;
    private long timer;
    AudioSpriteManager animator;
    static Engine player;
    static Engine partner;
    public Engine target;
    private Engine blocker;
    private static boolean sharedLock;
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBoundsC;
    private boolean controlsActive = true;


    /**
     * The watched entity enters 1002 only when it overlaps these bounds and faces along the
     * player-to-this direction. Its tileX must also lie within this hitBox horizontally.
     */
    private void notifyTarget() {
        if (watchedEntity != null && intersects(this.bounds, watchedEntity.hitBox)) {
            if (watchedEntity.direction == directionOf(this.posX - player.posX, this.posY - player.posY)
                    && watchedEntity.tileX >= this.hitBox[0] && watchedEntity.tileX <= this.hitBox[2]) {
                watchedEntity.enterState(0, 1002, 0);
            }
        }
    }

    /**
     * Idle (1000) waits 500 to 1000 ms before choosing a destination. Action 1003 turns to face
     * the player when done. Action 1005 destroys this entity when done.
     */
    private void updateState3() {
        this.alignToGrid();
        switch (this.actionId) {
            case 1000:
                this.stop();
                if (this.tickTimer()) {
                    this.changeState(393216, 1001);
                    this.chooseDestination();
                }
                break;

            case 1001:
                this.chooseAction();
                break;

            case 1003:
                this.stop();
                if (this.isActionDone()) {
                    this.changeState(393216, 1000);
                    this.direction = directionOf(player.posX - this.posX, player.posY - this.posY);
                    this.playAnimation(0, this.direction, 0);
                    this.timer = GameCanvas.randomRange(500, 1000);
                }
                this.reactToTarget(player);
                break;

            case 1004:
                this.applyVelocity(GameConstants.MOVE_SPEED, this.direction);
                if (this.isActionDone()) {
                    this.changeState(393216, 1000);
                    this.playAnimation(0, this.direction, 0);
                    this.timer = GameCanvas.randomRange(500, 1000);
                }
                break;

            case 1005:
                this.stop();
                if (this.isActionDone()) {
                    this.destroy(true);
                }
                break;
        }

        // Flag whether the player is inside the attack bounds
        if (this.actionId == 1000 || this.actionId == 1001) {
            // State 512 tracks whether the player's tile is inside attackBoundsC. It changes only
            // on a transition and only in actions 1000 and 1001.
            if (pointInRect(player.tileX, player.tileY, this.attackBoundsC) && !this.checkState(512)) {
                this.setState(512);
            } else if (!pointInRect(player.tileX, player.tileY, this.attackBoundsC) && this.checkState(512)) {
                this.clearState(512);
            }
        }

        // Any actionId of 1003 or below, not just this machine's states, may attack and push the
        // player.
        if (this.actionId <= 1003) {
            this.tryAttackTarget(player);
            this.resolveOverlap(player);
        }
    }

    /**
     * Fires when the entity given by properties[9] enters or leaves an area properties[7] by
     * properties[8] at this tile. Flag 128 remembers whether it was inside. properties[6] of 0
     * fires on entry and 1 fires on exit.
     */
    private void updateSpecialZone() {
        boolean triggered = false;
        Engine other;
        if ((other = findEntity(this.properties[9], false)) != null && other.bounds != null) {
            int[] area = new int[4];
            area[0] = this.tileX;
            area[1] = this.tileY;
            area[2] = area[0] + this.properties[7];
            area[3] = area[1] + this.properties[8];
            if (intersects(area, other.bounds)) {
                if (!this.hasFlag(128)) {
                    this.setFlag(128);
                    if (this.properties[6] == 0) {
                        triggered = true;
                    }
                }
            } else if (this.hasFlag(128)) {
                this.clearFlag(128);
                if (this.properties[6] == 1) {
                    triggered = true;
                }
            }

            if (triggered) {
                // An event takes precedence over a script. A negative id means none.
                if (this.properties[10] >= 0) {
                    GameScreen.triggerEvent(this.properties[10]);
                } else if (this.properties[11] >= 0) {
                    GameScreen.triggerScript(this.properties[11]);
                }

                // properties[12] counts the remaining firings, and -1 means unlimited. The zone
                // destroys itself when the count reaches 0.
                if (this.properties[12] != -1) {
                    this.properties[12]--;
                    if (this.properties[12] == 0) {
                        this.destroy(true);
                    }
                }
            }

        }
    }

    // Returns -2 for cells outside the map
    private static int tileAt(int column, int row) {
        return column >= 0 && column < GameScreen.mapWidth ? (row >= 0 && row < GameScreen.mapHeight ? GameCanvas.readByte(GameScreen.mapTiles, row * GameScreen.mapWidth + column) : -2) : -2;
    }

    private static boolean isLeftSlope(int tile) {
        return tile == 6 || tile == 14 || tile == 13;
    }

    private static boolean isRightSlope(int tile) {
        return tile == 5 || tile == 11 || tile == 12;
    }

    private static boolean isSlope(int tile) {
        return isLeftSlope(tile) || isRightSlope(tile);
    }

    /**
     * Tile 9 must be on both sides across the direction of travel: left and right for directions
     * 2/3, head and foot for 0/1. This reads the statics set by alignToGrid in the same call.
     */
    private boolean isNearExit() {
        if (this.blocker == null && !player.checkState(65536)) {
            if (leftTile == 9 && rightTile == 9 && (this.direction == 2 || this.direction == 3) ||
                    headTile == 9 && footTile == 9 && (this.direction == 0 || this.direction == 1)) {
                return true;
            }
        }
        return false;
    }

    private void alignToGrid() {
        this.computeBounds();
        int footLeftProbe = -1;
        int footRightProbe = -1;
        int headLeftProbe = -1;
        int headRightProbe = -1;
        int left;
        int top;
        int right;
        int bottom;
        // These kinds collide with their hitBox. Kinds 1 and 2 in action 101 take their horizontal
        // edges from bounds instead.
        if (this.kind == 1 || this.kind == 2 || this.kind == 6 || this.kind == 61 || this.kind == 26) {
            left = this.hitBox[0];
            top = this.hitBox[1];
            right = this.hitBox[2];
            bottom = this.hitBox[3];
            if ((this.kind == 1 || this.kind == 2) && this.actionId == 101) {
                left = this.bounds[0];
                right = this.bounds[2];
            }
        } else {
            left = this.bounds[0];
            top = this.bounds[1];
            right = this.bounds[2];
            bottom = this.bounds[3];
        }

        // Lowers the foot edge by 21 units for this case.
        if (this.isFactory() && this.actionId == 101 && (this.direction == 0 || this.direction == 1)) {
            bottom += 21;
        }

        // Kind 57 scans a whole edge instead of single points, and only on its axis of motion.
        // Horizontal motion takes priority. When it is stationary, it returns before any push, so
        // the tile statics keep their old values.
        if (this.kind == 57) {
            int leftColumn = (left + 1) / 12;
            int rightColumn = (right - 1) / 12;
            int topRow = (top + 1) / 12;
            int bottomRow = (bottom - 1) / 12;
            if (this.velX < 0) {
                leftTile = scanForWall(true, leftColumn, topRow, bottomRow);
            } else if (this.velX > 0) {
                rightTile = scanForWall(true, rightColumn, topRow, bottomRow);
            } else if (this.velY < 0) {
                headTile = scanForWall(false, topRow, leftColumn, rightColumn);
            } else {
                if (this.velY <= 0) {
                    return;
                }

                footTile = scanForWall(false, bottomRow, leftColumn, rightColumn);
            }
        } else {
            leftTile = tileAt(left / 12, (top + bottom >> 1) / 12);
            rightTile = tileAt(right / 12, (top + bottom >> 1) / 12);
            headTile = tileAt((left + right >> 1) / 12, top / 12);
            headLeftProbe = tileAt((left + 6) / 12, top / 12);
            headRightProbe = tileAt((right - 6) / 12, top / 12);
            footTile = tileAt((left + right >> 1) / 12, bottom / 12);
            footLeftProbe = tileAt((left + 6) / 12, bottom / 12);
            footRightProbe = tileAt((right - 6) / 12, bottom / 12);
            footInnerTile = tileAt((left + right >> 1) / 12, bottom / 12 - 1);
            headRightTile = headLeftTile = footRightTile = footLeftTile = -1;
            if (this.isFactory()) {
                if (this.velY > 0) {
                    footLeftTile = tileAt(this.tileX, bottom / 12);
                    footRightTile = tileAt(this.tileX, bottom / 12);
                } else if (this.velY < 0) {
                    headLeftTile = tileAt(this.tileX, top / 12);
                    headRightTile = tileAt(this.tileX, top / 12);
                }
            }
        }

        // Positions are fixed-point, so pixel offsets go through toFixed before being added.
        if (this.blocker == null || this.actionId == 101) {
            if (this.velX != 0) {
                if (!this.isFactory() && !this.isCarrier()) {
                    if (this.velX < 0) {
                        if (leftTile == 2) {
                            // Moving left into tile 2 puts the left edge on that cell's last unit.
                            // For example, left 29 shifts by 6 to 35. Moving right puts the right
                            // edge on the cell's first unit. For example, right 41 shifts back by
                            // 5 to 36.
                            this.posX += GameCanvas.toFixed(12 - left % 12 - 1);
                            this.velX = 0;
                        }
                    } else if (rightTile == 2) {
                        this.posX -= GameCanvas.toFixed(right % 12);
                        this.velX = 0;
                    }
                } else if (this.actionId != 101) {
                    // Factory and carrier kinds outside action 101 are also stopped by tile 9.
                    if ((leftTile == 2 || leftTile == 9) && this.velX < 0 || (rightTile == 2 || rightTile == 9) && this.velX > 0) {
                        if (this.velX < 0) {
                            this.posX += GameCanvas.toFixed(12 - left % 12 - 1);
                        } else {
                            this.posX -= GameCanvas.toFixed(right % 12);
                        }

                        this.velX = 0;
                    }
                } else if (leftTile == 2 && this.animator.getFrame() > -1) {
                    this.posX += GameCanvas.toFixed(12 - left % 12 + 5);
                    this.velX = 0;
                } else if (rightTile == 2 && this.animator.getFrame() > -1) {
                    this.posX -= GameCanvas.toFixed(right % 12);
                    this.velX = 0;
                }
            }

            if (this.velY != 0) {
                if (!this.isFactory() && !this.isCarrier()) {
                    if (this.velY < 0) {
                        if (headTile == 2) {
                            this.posY += GameCanvas.toFixed(12 - top % 12 - 1);
                            this.velY = 0;
                        }
                    } else if (footTile == 2) {
                        this.posY -= GameCanvas.toFixed(bottom % 12);
                        this.velY = 0;
                    }
                } else if (this.actionId != 101) {
                    if ((footTile == 2 || footTile == 9 || footLeftProbe == 2 || footLeftProbe == 9 || footRightProbe == 2 || footRightProbe == 9) && this.velY > 0) {
                        this.posY -= GameCanvas.toFixed(bottom % 12);
                        this.velY = 0;
                    } else if ((headTile == 2 || headTile == 9 || headTile == 5 || headLeftProbe == 2 || headLeftProbe == 9 || headRightProbe == 2 || headRightProbe == 9) && this.velY < 0) {
                        // The head push is one unit shorter when any head probe sees tile 9.
                        if (headTile != 9 && headLeftTile != 9 && headRightTile != 9) {
                            this.posY += GameCanvas.toFixed(12 - top % 12);
                        } else {
                            this.posY += GameCanvas.toFixed(12 - top % 12 - 1);
                        }

                        this.velY = 0;
                    }
                } else if (headTile == 2 && this.animator.getFrame() > -1) {
                    this.posY += GameCanvas.toFixed(12 - top % 12);
                    this.velY = 0;
                } else if (footTile == 2 && this.animator.getFrame() > -1) {
                    this.posY -= GameCanvas.toFixed(bottom % 12);
                    this.velY = 0;
                }
            }

            if (this.isNearExit() && this.actionId != 21) {
                // Entering action 21 records the time in lastActionTime and clears state 8192.
                if (this.isActionDone() && this.kind == player.kind || this.checkState(8192) || this.actionId == 0) {
                    lastActionTime = System.currentTimeMillis();
                    this.clearState(8192);
                    this.changeState(393216, 21);
                    this.playAnimation(58, this.direction, 2);
                    this.stop();
                } else if (this.kind == 11 && this.actionId != 1004) {
                    // Snaps kind 11 one whole cell at a time until the leading edge sits in a
                    // tile-9 cell. It then aligns the edge to that cell's border and starts action
                    // 1004.
                    int facing = this.direction;
                    Engine self = this;
                    if (facing == 0) {
                        while (tileAt(this.tileX / 12, self.bounds[3] / 12) != 9) {
                            self.posY = GameCanvas.toFixed((GameCanvas.fromFixed(self.posY) / 12 - 1) * 12);
                            self.computeBounds();
                        }

                        self.posY += GameCanvas.toFixed(12 - self.bounds[3] % 12);
                    } else if (facing == 1) {
                        while (tileAt(this.tileX / 12, (self.bounds[1] + self.bounds[3] >> 1) / 12) != 9) {
                            self.posY = GameCanvas.toFixed((GameCanvas.fromFixed(self.posY) / 12 + 1) * 12);
                            self.computeBounds();
                        }

                        self.posY -= GameCanvas.toFixed((self.bounds[1] + self.bounds[3] >> 1) % 12);
                    }

                    if (facing == 2) {
                        while (tileAt(self.bounds[2] / 12, this.tileY / 12) != 9) {
                            self.posX = GameCanvas.toFixed((GameCanvas.fromFixed(self.posX) / 12 - 1) * 12);
                            self.computeBounds();
                        }

                        self.posX += GameCanvas.toFixed(12 - self.bounds[2] % 12);
                    } else if (facing == 3) {
                        while (tileAt(self.bounds[0] / 12, this.tileY / 12) != 9) {
                            self.posX = GameCanvas.toFixed((GameCanvas.fromFixed(self.posX) / 12 + 1) * 12);
                            self.computeBounds();
                        }

                        self.posX -= GameCanvas.toFixed(self.bounds[0] % 12);
                    }

                    this.stop();
                    this.enterState(0, 1004, 0);
                }
            }

        }
    }

    /**
     * Reports 2 for tile 2 or 9. For kind 57 moving up, it also reports 2 for tile 5. Callers
     * treat all of these as a wall. Returns -1 when the whole span is clear.
     */
    private final int scanForWall(boolean vertical, int line, int from, int to) {
        for (int i = from; i <= to; ++i) {
            int tile;
            if (vertical) {
                tile = tileAt(line, i);
            } else {
                tile = tileAt(i, line);
            }

            if (tile == 2 || tile == 9 || this.kind == 57 && tile == 5 && this.velY < 0) {
                return 2;
            }
        }

        return -1;
    }

    /**
     * probeY sits a quarter of the height below the top. For a top of 0 and a bottom of 40, that
     * is 10. A two-cell wall pushes a full cell. Otherwise the push only reaches the cell edge.
     */
    private void snapToRoad() {
        int column = GameCanvas.fromFixed(this.posX) / 12;
        int left = this.bounds[0];
        int probeY = this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 2);
        int right = this.bounds[2];
        int bottom = this.bounds[3];
        leftTile = tileAt(left / 12, probeY / 12);
        rightTile = tileAt(right / 12, probeY / 12);
        headTile = tileAt(column, probeY / 12);
        footTile = tileAt(column, bottom / 12);
        int innerLeft = tileAt(left / 12 + 1, probeY / 12);
        int innerRight = tileAt(right / 12 - 1, probeY / 12);
        // When kind 36 sees the same tile on both sides, the side it is not facing is ignored.
        if (this.kind == 36 && leftTile == rightTile && leftTile != -1) {
            if (this.direction != 2 && this.direction != 4 && this.direction != 6) {
                leftTile = -1;
            } else {
                rightTile = -1;
            }
        }

        if (leftTile == 2) {
            if (innerLeft == 2) {
                this.posX += GameCanvas.toFixed(12);
            } else {
                this.posX += GameCanvas.toFixed(12 - left % 12);
            }
        } else if (rightTile == 2) {
            if (innerRight == 2) {
                this.posX -= GameCanvas.toFixed(12);
            } else {
                this.posX -= GameCanvas.toFixed(right % 12);
            }
        }

        // Keeps the bounds inside a band 224 units tall that starts at originY.
        if (this.bounds[1] < originY) {
            this.posY += GameCanvas.toFixed(originY - this.bounds[1]);
        } else if (this.bounds[3] > originY + 224) {
            this.posY -= GameCanvas.toFixed(this.bounds[3] - (originY + 224));
        }

    }

    /**
     * Returns how far to lift the entity so its feet rest on the surface of the floor cell. floor
     * is one unit below the bounds, so a tile directly underfoot is found.
     */
    private int computeTurnOffset() {
        this.computeBounds();
        int offset = 0;
        int top = this.bounds[1];
        int floor = this.bounds[3] + 1;
        blockedAhead = false;
        flagDying = this.velY != 0;
        int column = GameCanvas.fromFixed(this.posX) / 12;
        headTile = tileAt(column, top / 12);
        headInnerTile = tileAt(column, top / 12 + 1);
        footTile = tileAt(column, floor / 12);
        footInnerTile = tileAt(column, floor / 12 - 1);
        footOuterTile = tileAt(column, floor / 12 + 1);
        footLeftTile = tileAt(column - 1, floor / 12);
        footRightTile = tileAt(column + 1, floor / 12);
        // The player in stateMode 131072 gets no correction unless falling.
        if (this == player && this.stateMode == 131072 && this.velY <= 0) {
            return 0;
        } else {
            if (footTile >= 1 && footTile != 8 && footTile != 4 && footTile != 9) {
                offset = floor % 12;
                if (headTile >= 1 && headInnerTile >= 1 && headTile != 8) {
                    flagDying = false;
                } else if (footInnerTile >= 1 && headTile != 8) {
                    offset += 12;
                    footOuterTile = footTile;
                    footTile = footInnerTile;
                    detecting = false;
                }

                blockedAhead = true;
                int cellX = this.tileX % 12;
                // On half-height slopes, halfX is half the x offset inside the cell. For tileX%12
                // = 8, halfX is 4. Tile 11 lifts by 4, and tile 12 lifts by 4+6 = 10.
                if (footTile >= 11 && footTile <= 14) {
                    int halfX = this.tileX % 12 >> 1;
                    if (footTile == 11) {
                        offset -= halfX;
                    } else if (footTile == 12) {
                        offset -= halfX + 6;
                    } else if (footTile == 13) {
                        offset -= 6 - halfX + 6;
                    } else if (footTile == 14) {
                        offset -= 6 - halfX;
                    }

                    detecting = false;
                    flagDying = true;
                } else if (footTile == 5 && this.velY >= 0) {
                    offset -= 12 - (12 - cellX);
                    flagDying = true;
                    detecting = false;
                } else if (footTile == 6 && this.velY >= 0) {
                    offset -= 12 - cellX;
                    flagDying = true;
                    detecting = false;
                }
            }

            // With nothing underfoot, a slope in a neighbouring column pulls the entity down onto
            // it. posY is changed here directly, not by the caller.
            if (footTile == -1 && this.stateMode != 131072) {
                if (footLeftTile == 5) {
                    blockedAhead = true;
                    offset = 12 - floor % 12 + this.tileX % 12;
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footRightTile == 6) {
                    blockedAhead = true;
                    offset = 12 - floor % 12 + 12 - this.tileX % 12;
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footRightTile == 13) {
                    blockedAhead = true;
                    offset = 12 - floor % 12 + (12 - this.tileX % 12 >> 1);
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footLeftTile == 12) {
                    blockedAhead = true;
                    offset = 12 - floor % 12;
                    this.posY += GameCanvas.toFixed(offset);
                }
            }

            return offset;
        }
    }

    private void stepMovement(boolean enabled) {
        detecting = true;
        int offset = this.computeTurnOffset();
        int moveX = 0;
        int moveY = 0;
        int headY = this.bounds[1];
        int moveCount = 0;
        blockedLeft = false;
        blockedRight2 = false;
        leftTile = 0;
        rightTile = 0;
        // Applies the offset from computeTurnOffset when the feet are on a tile. Otherwise it
        // pushes down below a solid head tile.
        if (flagDying) {
            if (footTile >= 1 && this.stateMode != 196608) {
                this.posY -= GameCanvas.toFixed(offset);
            } else if (headTile >= 1 && headTile != 1 && headTile != 3) {
                this.posY += GameCanvas.toFixed(12 - headY % 12 + 1);
            }
        }

        this.computeBounds();
        // Probes the columns one unit outside each side. Rows run from the top down to 6 units
        // above the bottom, so a low step under the feet does not count as a side wall.
        int leftEdge = this.bounds[0] - 1;
        int rightEdge = this.bounds[2] + 1;
        int topY = this.bounds[1];
        int bottomY = this.bounds[3] - 6;

        for (int row = topY / 12; row <= bottomY / 12; ++row) {
            int tile = tileAt(leftEdge / 12, row);
            // Keeps the highest tile seen on each side. The scan stops at the first row that
            // blocks either side.
            if (tile > leftTile) {
                leftTile = tile;
                if (tile >= 1 && !isSlope(leftTile) && leftTile != 1 && leftTile != 8) {
                    blockedLeft = true;
                }
            }

            if (this.kind == 2 && tile == 2) {
                blockedLeft = true;
            }

            tile = tileAt(rightEdge / 12, row);
            if (tile > rightTile) {
                rightTile = tile;
                if (tile >= 1 && !isSlope(rightTile) && rightTile != 1 && rightTile != 8) {
                    blockedRight2 = true;
                }
            }

            if (this.kind == 2 && tile == 2) {
                blockedRight2 = true;
            }

            if (blockedLeft || blockedRight2) {
                break;
            }
        }

        if (this != partner && detecting) {
            // A wall on both sides, or on neither, cancels out, so nothing is pushed. Only a
            // single blocked side moves the entity.
            if (blockedLeft == blockedRight2) {
                blockedRight2 = false;
                blockedLeft = false;
            } else if (this.velX <= 0) {
                if (blockedLeft) {
                    // Adding 12 before % keeps the remainder non-negative when leftEdge is -1. A
                    // kind-8 target is shifted by the same amount so it stays in step.
                    this.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                    this.computeTurnOffset();
                    if (this.target != null && this.target.kind == 8) {
                        this.target.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                    }
                } else {
                    this.posX -= GameCanvas.toFixed(rightEdge % 12);
                    this.computeTurnOffset();
                    if (this.target != null && this.target.kind == 8) {
                        this.target.posX -= GameCanvas.toFixed(rightEdge % 12);
                    }
                }
            } else if (blockedRight2) {
                this.posX -= GameCanvas.toFixed(rightEdge % 12);
                this.computeTurnOffset();
                if (this.target != null && this.target.kind == 8) {
                    this.target.posX -= GameCanvas.toFixed(rightEdge % 12);
                }
            } else {
                this.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                this.computeTurnOffset();
                if (this.target != null && this.target.kind == 8) {
                    this.target.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                }
            }
        }

        this.computeBounds();
    }

    /**
     * When not moving, flag 1 chooses which side counts as ahead.
     */
    private boolean isBlockedAhead() {
        if (this.velX < 0) {
            return blockedLeft;
        } else if (this.velX > 0) {
            return blockedRight2;
        } else {
            return this.hasFlag(1) ? blockedLeft : blockedRight2;
        }
    }

    /**
     * Builds a path on a 27x20 cell grid whose corner is the cell holding originX, originY. Start
     * and end are made relative to that corner, and the end is clamped into the grid. mApos and
     * the jSize buffer are static, so only one path exists at a time.
     */
    private static void computePath(Engine mover, int destX, int destY, Engine reference) {
        pathStart[0] = mover.tileX / 12 - originX / 12;
        pathStart[1] = mover.tileY / 12 - originY / 12;
        pathEnd[0] = destX / 12 - originX / 12;
        pathEnd[1] = destY / 12 - originY / 12;
        if (reference != null) {
            if (reference.direction == 0 || reference.direction == 4 || reference.direction == 5) {
                ++pathEnd[1];
                if (pathEnd[1] > 19) {
                    pathEnd[1] = 19;
                }
            } else if (reference.direction == 1 || reference.direction == 6 || reference.direction == 7) {
                pathEnd[1] -= 2;
                if (pathEnd[1] < 0) {
                    pathEnd[1] = 0;
                }
            } else if (reference.direction == 2 || reference.direction == 4 || reference.direction == 6) {
                ++pathEnd[0];
                if (pathEnd[0] > 26) {
                    pathEnd[0] = 26;
                }
            } else if (reference.direction == 3 || reference.direction == 5 || reference.direction == 7) {
                --pathEnd[0];
                if (pathEnd[0] < 0) {
                    pathEnd[0] = 0;
                }
            }
        }

        if (pathEnd[0] >= 27) {
            pathEnd[0] = 26;
        } else if (pathEnd[0] < 0) {
            pathEnd[0] = 0;
        }

        if (pathEnd[1] >= 20) {
            pathEnd[1] = 19;
        } else if (pathEnd[1] < 0) {
            pathEnd[1] = 0;
        }

        // When start and end are the same cell, no search runs and mApos becomes -1. followPath
        // then has no waypoint to reach.
        if (pathStart[0] == pathEnd[0] && pathStart[1] == pathEnd[1]) {
            mApos = -1;
        } else {
            pathFinder.init(27, 20, pathGrid, iIdx, mCmax, mC_boffs, mR_aoffs);
            pathFinder.findPath(pathStart[0], pathStart[1], mover.direction, pathEnd[0], pathEnd[1]);
            mApos = pathFinder.getPathLength();
            if (mApos != -1) {
                // Waypoints are stored in jSize as x,y pairs and converted back to absolute cells.
                // The 60 ints hold at most 30 steps.
                for (int step = 0; step < mApos; ++step) {
                    jSize[step << 1] = pathFinder.getPathX(step) + originX / 12;
                    jSize[(step << 1) + 1] = pathFinder.getPathY(step) + originY / 12;
                }
            }

        }
    }

    /**
     * Walks the path from index mApos down to 0. The cell at jSize[mApos] must be reached before
     * the next step is aimed at. Returns true when the last waypoint is passed, or when the mover
     * is off a waypoint and has no velocity left.
     */
    private boolean followPath() {
        int x = this.tileX;
        int y = this.tileY;
        int reached;
        if (mApos >= 0) {
            int column = x / 12;
            int row = y / 12;
            if (column == jSize[mApos << 1] && row == jSize[(mApos << 1) + 1]) {
                reached = 1;
            } else {
                reached = 0;
            }
        } else {
            reached = 0;
        }

        if (reached != 0) {
            if (--mApos == -1) {
                return true;
            }

            // Aims at the centre of the next cell, which is cell*12+6. For example, cell 3 gives
            // 42. Each component is scaled by PATH_SPEED over sumWeights of both components.
            int stepX = GameCanvas.toFixed(jSize[mApos << 1] * 12 + 6 - this.tileX);
            int stepY = GameCanvas.toFixed(jSize[(mApos << 1) + 1] * 12 + 6 - this.tileY);
            int length = sumWeights(stepX, stepY);
            this.velX = GameConstants.PATH_SPEED * stepX / length;
            this.velY = GameConstants.PATH_SPEED * stepY / length;
            this.direction = directionOf(this.velX, this.velY);
            this.playAnimation(8, this.direction, 0);
            if (this.isCarrier()) {
                this.extraState[3] = this.direction;
            }
        } else if (this.velX == 0 && this.velY == 0) {
            return true;
        }

        return false;
    }

}
