/**
 * One game actor driven by a table of state rows. The static fields hold shared game data: the
 * player, the companion, the counters and the logs that go into the save data.
 */
final class Engine implements GameConstants {

    public static boolean globalFlag;
    public static int globalCounter;
    private static int[] scratchTable;
    public static boolean debugMode = false;

    /** Current state; the state id sits in the high 16 bits. */
    private int stateId;

    /** Current sub-state. */
    public int subState;

    /** State id plus sub-state before the last change. */
    private int prevStateKey;

    /** State key to follow the current one, or -1. */
    private int nextState;

    /** Rows of 7 ints: key, next, condition, duration, dx, dy, row flags. */
    public int[] stateTable;

    /** Offset of the current row in stateTable, or -1. */
    private int stateRow;

    private int stateDuration;
    private int stateTime;
    private static int lastRequestedState;
    private static int lastRequestedSub;
    private static boolean flagPending;
    private static boolean flagLocked;
    private static boolean flagHidden;
    private static boolean flagReady;
    private static boolean flagDone;
    public int variant;
    public static long globalTime;
    private static int[][] slotTable = new int[100][5];
    private static int[] offsetTable = {0, 0, 78, 78, 94, 0, 0, 0, 0};
    private static Engine activeObject;
    private static int[] stepTable = {0, 6, 10, 12};

    /** Horizontal velocity kept from the take-off of a jump. */
    private static int storedVelX;

    private static int[] pairTable = {4, 28};
    private static Engine[] actors;
    public static boolean globalToggle;
    static int spawnY;
    static Engine listHead;
    static Engine listTail;
    private static Engine pendingActor;
    private static int slopeType;
    Engine next;
    int classId;
    int fixedX;
    int fixedY;
    int posX;
    int posY;
    private int dx;
    private int dy;
    int dz;
    int flags;
    short[] attributes;
    int[] params;
    private int[][] boxes;
    private int chargeLevel;
    /**
     * Stored as a short in pickupLog and switchLog.
     */
    int uid;
    private long timer;
    private int frameCount;
    AudioSpriteManager animator;
    private int groupId;
    int linkCounter = 0;
    static Engine player;
    static Engine companion;
    public static int health;
    public static int coins;
    public static int kills;
    public static int bonuses;
    public static int potions;
    public static int keyCount;
    public static int keysTotal;
    public static int coinsTotal;
    public Engine child;

    /** Object the actor stands on. */
    private Engine target;

    /** Animation sequences of pickups; the index is stored in params[3]. */
    private static int[] pickupSequences = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    /**
     * Indexed like pickupSequences, by the value in params[3].
     */
    private static int[] iconSequences = {-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    private int[] extraData;
    public static short pickupLogCount;
    /**
     * Fixed at 400 entries, the number written to the save data.
     */
    public static short[] pickupLog = new short[400];
    public static int switchLogCount;
    public static short[] switchLog = new short[10];

    public final boolean changeState(int stateHi, int stateLo, int flags) {
        int requestedLo = stateLo;
        int requestedHi = stateHi;
        lastRequestedState = stateHi;
        lastRequestedSub = requestedLo;
        if (lastRequestedState != requestedHi || lastRequestedSub != requestedLo) {
            stateHi = lastRequestedState;
            stateLo = lastRequestedSub;
        }
        int target = stateHi;
        int subKey = stateLo;
        int prevReign = this.stateId;
        int prevTag = this.subState;
        // -65536 as stateHi keeps the current state id and changes only the sub-state.
        if (target == -65536) {
            target = this.stateId;
        }
        int total = target + subKey;
        // This combined key destroys the actor instead of entering a state, and counts as success.
        if (total == 43778048) {
            destroy(true);
            return true;
        }
        int idx;
        if (stateTable != null) {
            // Rows match on the high 16 bits of the key; a sub-key of 65535 takes the first row of
            // that state, otherwise only the low 12 bits are compared, so sub 4101 (0x1005)
            // matches a row whose sub is 5.
            int state = target, sub = (subKey & 0xfff), count = stateTable.length;
            int found = -1;
            if (target == -65536) state = this.stateId;
            for (int i = 0; i < count; i += 7) {
                if ((stateTable[i] & 0xffff0000) == state) {
                    if (subKey == 65535) found = i;
                    else if ((stateTable[i] & 0xfff) == sub) found = i;
                }
                if (found >= 0) break;
            }
            idx = found;
        } else {
            idx = -1;
        }
        // When no row matches and caller flag 0x8000000 is clear, the key is still recorded, with
        // no row and no next state; the call returns false either way.
        if (idx < 0) {
            if ((flags & 0x8000000) == 0) {
                new StringBuffer().append("WARNING: Can't find state ").append(stateHi).append(" sub ").append(stateLo)
                        .append(" ClassID ").append(classId).append("\n");
                prevStateKey = this.stateId + this.subState;
                this.stateId = target;
                this.subState = subKey;
                nextState = -1;
                stateRow = -1;
            }
            return false;
        }
        // This state is entered only when the row's condition holds; otherwise the call reports
        // success and leaves the state unchanged.
        if (target == 43646976 && !checkCondition(stateTable[idx + 2])) return true;
        // bit 262144 guards against re-entering the leave/enter handlers
        if (!hasFlag(262144)) {
            setFlag(262144);
            // The leave handler runs only when a table row is current; after a failed lookup
            // stateRow is -1.
            if (stateRow >= 0) onLeaveState(target, subKey);
            clearFlag(262144);
        }
        if (!hasFlag(262144)) {
            setFlag(262144);
            onEnterState(target, subKey);
            clearFlag(262144);
        }
        prevStateKey = this.stateId + this.subState;
        this.stateId = target;
        this.subState = subKey;
        nextState = stateTable[idx + 1];
        stateRow = idx;
        stateDuration = stateTable[stateRow + 3];
        // This writes into the shared table, so from then on the row always takes
        // GameCanvas.maxDuration, also on later entries.
        if (stateDuration == -10008) {
            stateTable[idx + 6] |= 2048;
        }
        if ((stateTable[idx + 6] & 2048) != 0) {
            stateDuration = GameCanvas.maxDuration;
        }
        applyStateFlags(flags, true);
        int sv = stateTable[stateRow + 6];
        // Row bit 262144 keeps stateTime running across the change; otherwise it restarts at 0.
        if ((sv & 262144) == 0) stateTime = 0;
        int p = this.dx;
        int q = this.dy;
        // -86065491 marks "keep the current velocity"
        if (stateTable[idx + 4] != -86065491 && (flags & 0x20000000) == 0) {
            this.dx = stateTable[idx + 4];
            if (hasFlag(1)) this.dx = -this.dx;
            if ((sv & 32768) != 0) this.dx += p;
        }
        // Same for dy, with caller flag 0x10000000 and row bit 65536; setVelY may also add the
        // velocity of a class-29 platform below.
        if (stateTable[idx + 5] != -86065491 && (flags & 0x10000000) == 0) {
            setVelY(stateTable[idx + 5]);
            if ((sv & 65536) != 0) this.dy += q;
        }
        // With zero duration this state passes straight to its next state.
        if (this.stateId == 43646976 && stateDuration == 0) {
            advanceState(-1, 0);
            return true;
        }
        // With row bit 256 the duration packs a range: the high 16 bits are the minimum and the
        // low 16 the maximum, so 0x00140028 draws from randomRange(20, 40).
        if ((sv & 256) != 0) stateDuration = GameCanvas.randomRange(stateDuration >> 16, (stateDuration & 65535));
        if ((flags & 1073741824) != 0) setMoving(!hasFlag(1));
        int curTag = prevTag;
        int curReign = prevReign;
        switch (classId) {
            case 2:
                // When the player lands in 131072/101 after 131072/109, or with state bit 8 set,
                // it jumps with the horizontal velocity saved at take-off. storedVelX is cleared
                // in either case so it is used once.
                if (this.stateId == 131072 && this.subState == 101) {
                    if ((curReign == 131072 && curTag == 109) || hasStateBit(8)) {
                        setVelY(GameConstants.JUMP_VELOCITY);
                        setVelX(storedVelX);
                    }
                    storedVelX = 0;
                } else if (this.stateId == 131072 && this.subState == 105 && this.target != null) {
                    if (this.target.classId == 27 && this.target.subState == 1029) {
                        changeState(65536, 0, 0);
                        fixedX += GameCanvas.mulFixed(this.target.dx, GameScreen.frameTime);
                        fixedY += GameCanvas.mulFixed(this.target.dy, GameScreen.frameTime);
                    }
                }
                break;
            case 41:
                if (subState == 1051) {
                    setVelX(GameCanvas.toFixed(attributes[7]));
                    setVelY(GameCanvas.toFixed(attributes[8]));
                }
                break;
            default:
                break;
        }
        // A duration of -10007 also moves on to the next state at once, after the class-specific
        // work above.
        if (stateDuration == -10007) {
            advanceState(-1, 0);
            return true;
        }
        return true;
    }

    /**
     * Switches to the given state key, or to the next state of the table when it is -1.
     */
    private boolean advanceState(int stateKey, int flags) {
        if (stateKey == -1) stateKey = nextState;
        // The key is split into state id (high 16 bits) and sub-state (low 16 bits). Without a
        // next state nothing changes and false is returned.
        if (stateKey != -1) return changeState(stateKey & -65536, (stateKey & 0xffff), flags);
        else return false;
    }

    /**
     * Runs the side effects of entering a state; stateId and subState still hold the old one.
     */
    private boolean onEnterState(int newState, int newSub) {
        if (player == this && !isScripted() && !GameScreen.isPaused()) {
            // Only the player reacts here, and only when not scripted and not paused. Entering
            // 131072 from another state, or re-entering it from sub 105, counts as a jump; a
            // class-11 object below makes it a spring jump.
            if (stateId != 131072 && newState == 131072 || stateId == 131072 && subState == 105 && newState == 131072) {
                if (target != null && target.classId == 11) {
                    onSpringJump();
                    playEffect(5);
                } else if (!isCarrying()) {
                    onPlayerJump();
                }
            }
            if (stateId == 65536 && newState == 262144) {
                onPlayerJump();
            }
            if ((stateId == 131072 && newState == 65536 || stateId == 131072 && newState == 131072 && newSub == 105)
                    && isCarrying() && (companion.subState != 204 && !companion.hasStateBit(67108864))) {
                companion.requestState(327680, 202);
            }
            // State bit 33554432 records whether 131072 was entered from 262144.
            if (newState == 131072) {
                if (stateId == 262144) {
                    setStateBit(33554432);
                } else {
                    clearStateBit(33554432);
                }
            }
        }
        switch (classId) {
            case 2: {
                // The take-off velocity is saved only on entering 131072/109.
                if (newState == 262144 && newSub == 20 && !isScripted() || newState != 131072 || newSub != 109) {
                    break;
                }
                storedVelX = dx;
            }
            break;
            case 6: {
                if (newSub == 1008) {
                    createDrop(attributes[13]);
                } else if (newSub == 1018) {
                    destroy(true);
                } else if (newSub == 1017) {
                    linkCounter = 0;
                    child.destroy(true);
                    child = null;
                } else if (newState == 393216 && newSub == 1003) {
                    activeObject = this;
                }
            }
            break;
            case 8: {
                if (newSub == 1007 || newSub == 1010) {
                    Engine thing = findActor(attributes[7], false);
                    if (thing != null) {
                        thing.enterRun();
                        thing.dz = 100;
                        sortBySortKey(thing);
                        if (thing.classId == 6) thing.params[7] = uid;
                    }
                    createDrop(attributes[8]);
                }
            }
            break;
            case 10: {
                if (newState == 0 && newSub == 1001) {
                    frameCount = 0;
                    if (animator.getSequenceIndex() == 7) {
                        if (health < 5) {
                            // The health animation is created only when none is showing, and
                            // shownHealth keeps the value from before the gain.
                            if (GameScreen.healthAnim == null) {
                                GameScreen.healthAnim = new AudioSpriteManager();
                                GameScreen.healthAnim.setImage(GameScreen.images[12]);
                                GameScreen.healthAnim.play(6, 1);
                                GameScreen.shownHealth = health;
                            }
                            // Health rises by one up to 5, unless it is locked.
                            if (!isHealthLocked()) health++;
                        }
                        GameScreen.playSound(11);
                    } else if (animator.getSequenceIndex() == 12) {
                        if (GameScreen.healthAnim == null && health < 5) {
                            GameScreen.healthAnim = new AudioSpriteManager();
                            GameScreen.healthAnim.setImage(GameScreen.images[12]);
                            GameScreen.healthAnim.play(6, 1);
                            GameScreen.shownHealth = health;
                        }
                        // This pickup sets health to 5 in one step.
                        health = 5;
                        GameScreen.playSound(11);
                    } else if (animator.getSequenceIndex() == 14) {
                        timer = 200L;
                        GameScreen.playSound(11);
                        potions++;
                    } else if (animator.getSequenceIndex() == 41) {
                        GameScreen.playSound(11);
                        keyCount++;
                        keysTotal++;
                        // Three key icons at x 130, 160 and 190, y 60: keys already held loop
                        // sequence 32, the newest plays 34 once, the rest loop 33.
                        for (int count = 0; count < 3; count++) {
                            if (GameScreen.counterAnims[count] == null) {
                                GameScreen.counterAnims[count] = new AudioSpriteManager();
                                GameScreen.counterAnims[count].setImage(GameScreen.images[12]);
                            }
                            int j = 160;
                            if (count == 0) j -= 30;
                            else if (count == 2) j += 30;
                            GameScreen.counterAnims[count].setPosition(j, 60);
                            if (count < keyCount - 1) GameScreen.counterAnims[count].play(32, -1);
                            else if (count == keyCount - 1) GameScreen.counterAnims[count].play(34, 1);
                            else GameScreen.counterAnims[count].play(33, -1);
                        }
                        GameScreen.counterTimer = 60;
                    } else if (animator.getSequenceIndex() == 15) {
                        GameScreen.playSound(11);
                        coins++;
                        // coins stops at 99 while coinsTotal keeps counting.
                        if (coins > 99) coins = 99;
                        coinsTotal++;
                    }
                    dz = 150;
                    sortBySortKey(this);
                    // params[3] keeps the pickup's index in pickupSequences; the search starts at
                    // 1 to pass the -1 entry, and params[3] stays unchanged when no entry matches.
                    if (params[3] <= 0) {
                        int count = 1;
                        while (count < pickupSequences.length && pickupSequences[count] != animator.getSequenceIndex())
                            count++;
                        if (count < pickupSequences.length) params[3] = count;
                    }
                } else if (newState == 0 && newSub == 1008) {
                    frameCount = 0;
                    player.interact(4, this);
                    player.setMoving(hasFlag(1));
                    GameScreen.startTransition(6, false);
                } else if (newState == 0 && newSub == 1007) {
                    clearFlag(32);
                    createSimple(12, GameCanvas.fromFixed(fixedX), GameCanvas.fromFixed(fixedY));
                } else if (newState == 0 && newSub == 1009) {
                    setFlag(32);
                } else if (newState == 0 && newSub == 1002) {
                    GameScreen.playSound(11);
                }
            }
            break;
            case 24: {
                if (newSub == 1001) {
                    createDrop(attributes[7]);
                    // The uid is narrowed to a short; this log is written out at checkpoints.
                    pickupLog[pickupLogCount++] = (short) uid;
                }
            }
            break;
            case 26: {
                if (newSub == 1000) {
                    timer = 3000L;
                } else if (newSub == 1008) {
                    createDrop(attributes[10]);
                } else if (newState == 393216 && newSub == 1003) {
                    activeObject = this;
                }
            }
            break;
            case 27: {
                if (newSub == 1006) timer = 1000L;
                else if (newSub == 1004) timer = 1000L;
                else if (newSub == 1003) clearStateBit(2);
                else if (newSub == 1022 || newSub == 1026) timer = attributes[13];
            }
            break;
            case 33: {
                if (newSub == 1008) setFlag(2);
                else if (newSub == 1001 || newSub == 1009) {
                    params[0] = 60;
                } else if (newSub == 1007 || newSub == 1011) clearFlag(2);
            }
            break;
            case 34: {
                if (newSub == 1000) {
                    if (subState == 1020) timer = 2000L;
                    else timer = attributes[10];
                } else if (newSub == 1023) {
                    destroy(true);
                }
            }
            break;
            case 36: {
                if (newSub == 202) timer = 500L;
                else if (newSub == 0) {
                    if (hasFlag(1)) clearFlag(1);
                } else if (newSub == 204) chargeLevel = 0;
            }
            break;
            case 38: {
                if (newSub == 1001) {
                    posY = spawnY;
                    fixedY = GameCanvas.toFixed(posY);
                    dz = 150;
                    sortBySortKey(this);
                }
            }
            break;
            case 39: {
                if (newState == 0 && newSub == 1001) destroy(true);
            }
            break;
            case 40: {
                if (newSub == 1002) {
                    Engine thing = findActor(attributes[9], false);
                    if (thing != null) {
                        thing.enterRun();
                        thing.dz = 100;
                        thing.fixedX = fixedX;
                        thing.fixedY = fixedY;
                        thing.dx = dx;
                        thing.dy = dy;
                        sortBySortKey(thing);
                    }
                }
            }
            break;
            case 41: {
                if (newSub == 1001 || newSub == 1015) timer = (attributes[8] & 0xffff);
                if (hasFlag(4)) {
                    if (newSub != 1015 && newSub != 1013 && newSub != 1007 && newSub != 1001) {
                        dz = 101;
                        sortBySortKey(this);
                    } else {
                        dz = 100;
                        sortBySortKey(this);
                    }
                }
            }
            break;
            case 43: {
                if (newSub == 1000) {
                    timer = attributes[9];
                } else if (newSub == 1013) {
                    timer = 3000L;
                } else if (newSub == 1010) {
                    timer = attributes[9];
                } else if (newSub == 1011) {
                    timer = attributes[7];
                }
            }
            break;
            case 44: {
                if (newSub == 1001) {
                    int x, y;
                    x = posX;
                    y = posY;
                    // The respawn point comes from attributes 11 and 12 when either is nonzero,
                    // else from the actor's own position.
                    if (attributes[11] != 0 || attributes[12] != 0) {
                        x = attributes[11];
                        y = attributes[12];
                    }
                    switchLog[switchLogCount++] = (short) uid;
                    // checkpoint: player state, counters and pickup log go to the record store
                    GameCanvas.writeByte(GameScreen.saveData, 9, (byte) player.classId);
                    GameScreen.writeInt(GameScreen.saveData, 10, player.flags);
                    GameScreen.writeInt(GameScreen.saveData, 14, player.groupId);
                    GameCanvas.writeByte(GameScreen.saveData, 18, (byte) health);
                    GameScreen.writeShort(GameScreen.saveData, 21, (short) kills);
                    GameScreen.writeShort(GameScreen.saveData, 23, (short) bonuses);
                    GameScreen.writeShort(GameScreen.saveData, 25, (short) potions);
                    GameScreen.writeCount(GameScreen.saveData, 27, GameScreen.level);
                    GameScreen.writeCount(GameScreen.saveData, 28, coinsTotal);
                    GameScreen.writeCount(GameScreen.saveData, 29, keyCount);
                    GameScreen.writeCount(GameScreen.saveData, 30, keysTotal);
                    GameScreen.writeInt(GameScreen.saveData, 32, GameCanvas.toFixed(x));
                    GameScreen.writeInt(GameScreen.saveData, 36, GameCanvas.toFixed(y));
                    GameCanvas.writeByte(GameScreen.saveData, 40, (byte) player.variant);
                    GameScreen.writeShort(GameScreen.saveData, 41, pickupLogCount);
                    // All 400 entries are written whatever the count, so the log always fills
                    // offsets 43 to 842.
                    for (int i = 0; i < 400; i++) {
                        GameScreen.writeShort(GameScreen.saveData, 43 + (i << 1), pickupLog[i]);
                    }
                    GameCanvas.writeRecord("Asterix", GameScreen.saveData);
                }
            }
            break;
            case 46: {
                if (subState == 1002 && newSub == 1000) {
                    timer = 2000L;
                } else if (newSub == 1004) {
                    setFlag(1048576);
                    child = null;
                } else if (newSub == 1002) {
                    activeObject = this;
                } else if (newSub == 1006) {
                    setMoving(player.posX < posX);
                } else if (newSub == 1013) createDrop(attributes[11]);
            }
            break;
            case 50: {
                if (newSub == 3002) {
                    createDrop(attributes[7]);
                    pendingActor = null;
                }
            }
            break;
            case 55: {
                if (newState == 393216 && newSub == 1003) {
                    activeObject = this;
                }
            }
            break;
            case 58: {
                if (newSub == 1001 || newSub == 1004) {
                    player.interact(1, this);
                } else if ((newSub == 1008 || newSub == 1009) && (dx == 0 && dy == 0)) {
                    moveTowardTarget(player.fixedX, player.fixedY, GameConstants.CHASE_SPEED,
                            GameCanvas.mulFixed(GameConstants.CHASE_SPEED, GameScreen.frameTime), -1, null);
                }
            }
            break;
            case 61: {
                if (newSub == 1037) {
                    player.interact(1, this);
                } else if (newSub == 1008) {
                    createDrop(attributes[14]);
                } else if (newState == 393216 && newSub == 1003) {
                    activeObject = this;
                }
            }
            break;
            default:
                break;
        }
        // Sub 3002 destroys an actor of any class, after child is cleared.
        if (newSub == 3002) {
            child = null;
            destroy(true);
        }
        return true;
    }

    /**
     * Runs the side effects of leaving the current state.
     */
    private boolean onLeaveState(int newState, int newSub) {
        switch (classId) {
            case 6:
            case 26:
            case 61:
                // activeObject is cleared only while it still points to this actor, so a claim
                // made by another actor survives.
                if (stateId == 393216 && subState == 1003 && activeObject == this) activeObject = null;
                break;
            case 8: {
                // A class-8 actor leaving sub 1007 is destroyed.
                if (subState == 1007) destroy(true);
            }
            break;
            case 46: {
                if (subState == 1002 && activeObject == this) activeObject = null;
            }
            break;
            case 55:
                if (subState == 1003 && activeObject == this) activeObject = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Flags 2048 and 4096 are kept mutually exclusive by these two methods.
     */
    final void enterIdle() {
        clearFlag(4096);
        setFlag(2048);
    }

    final void enterRun() {
        clearFlag(2048);
        setFlag(4096);
    }

    final boolean hasFlag(int i) {
        if ((flags & i) != 0) return true;
        else return false;
    }

    final boolean hasStateBit(int i) {
        if ((groupId & i) != 0) return true;
        else return false;
    }

    final void setFlag(int flags) {
        this.flags |= flags;
    }

    final void setStateBit(int flags) {
        groupId |= flags;
    }

    final void clearFlag(int flags) {
        this.flags &= (~flags);
    }

    final void clearStateBit(int flags) {
        groupId &= (~flags);
    }

    private boolean isMoving() {
        return hasFlag(1);
    }

    private static boolean isZero(int v) {
        if (v == 0) return true;
        else return false;
    }

    /**
     * Sets or clears flag 1, which mirrors the horizontal velocity of new states.
     */
    private void setMoving(boolean v) {
        // Flag 1 mirrors the horizontal velocity taken from table rows.
        if (v == hasFlag(1)) return;
        if (v) this.flags |= 1;
        else this.flags &= (~1);
    }

    public final void queueAction(int actionId, int flags) {
        int step = -1;
        if ((flags & 2) != 0) step = 1;
        // Caller bit 1 restarts a sequence that is already playing; bit 2 picks step 1 instead of
        // -1; bit 16 jumps to the last frame.
        if ((flags & 1) != 0 && animator.getSequenceIndex() == actionId)
            animator.play(-1, step);
        animator.play(actionId, step);
        if ((flags & 16) != 0) animator.setFrame(animator.getFrameCount() - 1);
    }

    private boolean isActionDone() {
        // An actor without an animator counts as done.
        if (animator == null || animator.isFinished()) return true;
        return false;
    }

    /**
     * Sets the horizontal velocity; the player also moves with a platform of class 29 below.
     */
    private void setVelX(int dx) {
        // Classes 1 and 2, outside sub-states 100 and 101, add the velocity of a class-29 object
        // they stand on. The addition happens on every call, on top of the value passed in.
        if (this.dx != dx) this.dx = dx;
        if ((classId == 1 || classId == 2) && subState != 100 && subState != 101)
            if (target != null && target.classId == 29) this.dx += target.dx;
    }

    private void setVelY(int dy) {
        if (this.dy != dy) this.dy = dy;
        if ((classId == 1 || classId == 2) && subState != 100 && subState != 101)
            if (target != null && target.classId == 29) this.dy += target.dy;
    }

    /**
     * Moves current by amount and clamps it to plus or minus limit; with negate it moves down. 5
     * plus 3 with limit 6 gives 6.
     */
    private static int stepTowardRange(int current, int amount, int limit, boolean negate) {
        if (negate) {
            current -= amount;
            if (current < -limit) current = -limit;
        } else {
            current += amount;
            if (current > limit) current = limit;
        }
        return current;
    }

    /**
     * Moves current toward 0 by amount without crossing it; limit is not used. -2 with amount 5
     * and negate gives 0.
     */
    private static int stepTowardZero(int current, int amount, int limit, boolean negate) {
        if (negate) {
            current += amount;
            if (current > 0) current = 0;
        } else {
            current -= amount;
            if (current < 0) current = 0;
        }
        return current;
    }

    private static int stepTowardRangeReverse(int current, int amount, int limit, boolean negate) {
        if (negate) {
            current -= amount;
            if (current < -limit) current = -limit;
        } else {
            current += amount;
            if (current > limit) current = limit;
        }
        return current;
    }

    private static int stepTowardZeroReverse(int current, int amount, int limit, boolean negate) {
        if (negate) {
            current += amount;
            if (current > 0) current = 0;
        } else {
            current -= amount;
            if (current < 0) current = 0;
        }
        return current;
    }

    /**
     * Derives the vertical velocity from the horizontal one on slopes.
     */
    private void updateVelocity() {
        // On slopes the vertical velocity follows dx: equal on 5, opposite on 6, half on 11 and
        // 12, and minus half on 13 and 14. Upward motion is then cut to 0, so with dx 8 slope 14
        // gives -4 and ends at 0. dx >> 1 rounds down: -7 gives -4.
        if (slopeType == 5) {
            setVelX(dx);
            setVelY(dx);
            if (dy < 0) dy = 0;
            return;
        } else if (slopeType == 6) {
            setVelX(dx);
            setVelY(-dx);
            if (dy < 0) dy = 0;
            return;
        } else if (slopeType == 11 || slopeType == 12) {
            setVelX(dx);
            setVelY((dx >> 1));
            if (dy < 0) dy = 0;
            return;
        } else if (slopeType == 14 || slopeType == 13) {
            setVelX(dx);
            setVelY(-(dx >> 1));
            if (dy < 0) dy = 0;
        } else {
            setVelX(dx);
            setVelY(0);
        }
    }

}
