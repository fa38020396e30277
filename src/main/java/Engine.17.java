// entity = sprite + position + behavior

final class Engine implements GameConstants {


  private void issueOrder(Engine target, int order) {
    setOrder(target, order, 0, 0);
  }

  private void setOrder(Engine target, int order, int points, int stateBits) {
    // The marker in lastAttacker is shared by every entity. Its direction holds the speed of the
    // entity that owns it, and -1 when it is free. A non-negative order never takes it from
    // another owner.
    if (lastAttacker != null && lastAttacker.direction >= 0 && order >= 0) {
      return;
    }
    if (lastAttacker == null) {
      // The marker is created only once, on first use, and is reused after that.
      lastAttacker =
        createActor(15, order, target.tileX, target.bounds[1], 0, 0, 0);
    }
    // Flag 2048 is set by clearOrder while the marker is free. Only in that state is a new action
    // queued on it.
    if (lastAttacker.hasFlag(2048)) {
      lastAttacker.queueAction(order, 0);
    }
    lastAttacker.setPosition(target.posX,
                             GameCanvas.toFixed(target.bounds[1] + points));
    lastAttacker.setStateBit(stateBits);
    lastAttacker.target = target;
    // Records this entity as owner, so that only this entity's clearOrder can release the marker.
    lastAttacker.direction = speed;
    lastAttacker.actionPoints = points;
    lastAttacker.clearFlag(2048);
  }

  private void clearOrder() {
    // Does nothing unless this entity owns the marker.
    if (lastAttacker == null || lastAttacker.direction != speed) {
      return;
    }
    lastAttacker.target = null;
    lastAttacker.direction = -1;
    lastAttacker.setFlag(2048);
    // Sets direction back to -1, which lets the next setOrder with a non-negative order take the
    // marker.
    lastAttacker.clearStateBit(-1);
  }

  private void updateBehavior3() {
    Engine me = this;
    switch (actionId) {

      case 1000:

        if (rectsOverlap(bounds, player.hitBox)) {
          if (!player.hasStateBit(65536) && (player.actionId == 0 || player.actionId == 19)) {
            if (player.actionId == 19) {
              velY = player.velY;
              actionId = 1004;
              return;
            }
            // + binds tighter than >>, so this is (left+right)/2. For bounds 32..64 it gives 48.
            int midX = me.bounds[0] + me.bounds[2] >> 1;
            int midY = me.bounds[1] + me.bounds[3] >> 1;
            int otherMidX = player.bounds[0] + player.bounds[2] >> 1;
            int otherMidY = player.hitBox[1] + player.hitBox[3] >> 1;
            int dirIndex = -1;
            // A player center within 15 px of this center on one axis selects a side on the other
            // axis: 0 below, 1 above, 2 right, 3 left. Diagonal contact leaves -1.
            if (otherMidX > midX - 15 && otherMidX < midX + 15) {
              // For example, with bounds 32..64 a player at center x 55 falls in 33..63, so its y
              // decides between 0 and 1.
              if (otherMidY > me.bounds[3]) {
                dirIndex = 0;
              } else if (otherMidY < me.bounds[1]) {
                dirIndex = 1;
              }
            } else if (otherMidY > midY - 15 && otherMidY < midY + 15) {
              if (otherMidX > me.bounds[2]) {
                dirIndex = 2;
              } else if (otherMidX < me.bounds[0]) {
                dirIndex = 3;
              }
            }
            direction = dirIndex;
            if (dirIndex >= 0 && player.isFactory()) {
              player.target = me;
              player.setStateBit(536870912);
              if (player.isFactory()) {
                setOrder(player, 1, -17, 1);
              } else {
                setOrder(player, -1, -1, 2);
              }
            } else {
              clearOrder();
              if (player.target == me) {
                player.target = null;
                player.clearStateBit(536870912);
              }
            }
          }
          resolveVertical(player);
          // Marks the player with state bit 32 when it is moving toward this entity while
          // targeting a different one.
          if (player.target != null && player.target != me && (me.tileX < player.tileX && player.velX < 0 || me.tileX > player.tileX && player.velX > 0 || me.tileY < player.tileY && player.velY < 0 || me.tileY > player.tileY && player.velY > 0)) {
            player.setStateBit(32);
          }
        } else {
          clearOrder();
          if (player.target == me) {
            player.target = null;
            player.clearStateBit(536870912);
          }
        }
        break;

      case 1001:

        // Flag 32 is set once this entity has taken a candidate, and it stops further matching.
        if (me.hasFlag(32)) {
          return;
        }
        Engine candidate = findActor(me.attributes[8], false);
        if (candidate == null) {
          return;
        }
        int cx = me.bounds[0] + me.bounds[2] >> 1;
        int cy = me.bounds[1] + me.bounds[3] >> 1;
        int centerX, centerY;
        // defaultObject is measured by its tile position. Other candidates are measured by their
        // hit box center.
        if (candidate == defaultObject) {
          centerX = candidate.tileX;
          centerY = candidate.tileY;
        } else {
          centerX = candidate.hitBox[0] + candidate.hitBox[2] >> 1;
          centerY = candidate.hitBox[1] + candidate.hitBox[3] >> 1;
        }
        int dist;
        // Factories (kind 1) must come within 28 instead of 7 before they count as close.
        if ((dist = sumWeights(cx - centerX, cy - centerY)) >= 7
          && (!candidate.isFactory() || dist >= 28)) {
          // Leaving range undoes what the entering branch below did: it steps the animation back,
          // clears bit 1024, and for a factory clears bit 131072 and releases the marker.
          if (me.hasStateBit(1024)) {
            if (me.animator.getSequenceIndex() != 1) {
              me.queueAction(me.animator.getSequenceIndex() - 1, 0);
            }
            me.clearStateBit(1024);
            if (candidate.isFactory() && candidate.hasStateBit(131072)) {
              candidate.clearStateBit(131072);
              me.clearOrder();
            }
          }
          return;
        }
        // compare against the candidate's position one step ahead
        centerX += GameCanvas.fromFixed(candidate.endX - candidate.posX);
        centerY += GameCanvas.fromFixed(candidate.bottomPixel - candidate.posY);
        // The candidate is matched only if the one-step-ahead distance grows and the player is
        // pushing it. The player is then set flush against the side named by player.direction.
        if (dist < sumWeights(cx - centerX, cy - centerY)
          && candidate == player.target) {
          if (player.direction == 0) {
            player.tileY = me.bounds[3] + (player.hitBox[3] - player.hitBox[1]);
          } else if (player.direction == 1) {
            player.tileY = me.bounds[1];
          } else if (player.direction == 2) {
            player.tileX = me.bounds[2]
                           + (player.bounds[2] - player.bounds[0]) / 2;
          } else {
            player.tileX = me.bounds[0]
                           - (player.bounds[2] - player.bounds[0]) / 2;
          }
          player.target = null;
          player.posX = GameCanvas.toFixed(player.tileX);
          player.posY = GameCanvas.toFixed(player.tileY);
          player.stop();
          player.clearStateBit(536870912);
          candidate.tileX = me.tileX;
          candidate.tileY = me.tileY;
          candidate.posX = GameCanvas.toFixed(candidate.tileX);
          candidate.posY = GameCanvas.toFixed(candidate.tileY);
          candidate.stop();
          candidate.actionId = 1005;
          // The candidate's sequence index moves up by 27 (32 - 5).
          candidate.queueAction(candidate.animator.getSequenceIndex() + 32 - 5,
                                2);
          me.setFlag(32);
          // Drops pending input so that a held key does not act on the snapped positions.
          GameCanvas.clearKeys();
        }
        // Runs once on entry: bit 1024 remembers that the step was already taken. checkGroupReady
        // reads this bit.
        if (!me.hasStateBit(1024)) {
          if (me.animator.getSequenceIndex() != 1) {
            me.queueAction(me.animator.getSequenceIndex() + 1, 0);
          }
          me.setStateBit(1024);
          if (candidate.isFactory()) {
            candidate.setStateBit(131072);
          }
        }
        break;

      case 1002:

        resolveVertical(player);
        break;

      case 1003:

        if (velX != 0 || velY != 0) {
          // Velocity is fixed-point and is scaled by the frame time before it moves the position.
          posX += GameCanvas.mulFixed(velX, GameScreen.frameDelta);
          posY += GameCanvas.mulFixed(velY, GameScreen.frameDelta);
          computeBounds();
        }
        if (rectsOverlap(bounds, player.hitBox)) {
          if (player.actionId == 48) {
            if (velX == 0 && velY == 0) {
              return;
            }
            // If alignment zeroes the velocity, the push ends here and this entity goes back to
            // state 1000.
            alignToGrid();
            if (velX == 0 && velY == 0) {
              computeBounds();
              player.target = null;
              actionId = 1000;
            }
            // Another entity with flag 4096 can stop the push. It must be kind 41 in state 1000,
            // 1006, 1011 or 1014, or kind 57 in state 1000 or 1002, and its resolveVertical
            // against this entity must return true.
            for (Engine other = firstEntity; other != null; other = other.nextActor) {
              if (other != me && other.hasFlag(4096)
                && rectsOverlap(me.bounds, other.hitBox)
                && (other.kind == 41
                  && (other.actionId == 1000 || other.actionId == 1006 || other.actionId == 1011 || other.actionId == 1014)
                  || other.kind == 57
                  && (other.actionId == 1000 || other.actionId == 1002))) {
                if (other.resolveVertical(me)) {
                  player.target = null;
                  me.actionId = 1000;
                  break;
                }
              }
            }
            if (velX == 0 && velY == 0) {
              computeBounds();
            }
            // If the player is ahead in the direction of motion, the player yields. Otherwise this
            // entity yields to the player.
            if (velX < 0 && player.tileX < tileX
              || velX > 0 && player.tileX > tileX
              || velY > 0 && player.tileY > tileY
              || velY < 0 && player.tileY < tileY) {
              player.resolveVertical(me);
            } else {
              resolveVertical(player);
            }
            // (left+right)>>4 is the center divided by 8. For bounds 32..64 this gives 6.
            if (tileAt(bounds[0] + bounds[2] >> 4, bounds[1] + bounds[3] >> 4) == 5) {
              // Tile 5 under the center makes this entity sink. State bit 2 on the player stays
              // set until state 1004 ends.
              velY = GameConstants.SINK_VELOCITY;
              actionId = 1004;
              player.velY = 0;
              player.target = null;
              player.setStateBit(2);
              return;
            }
            stop();
            return;
          }
        }
        // Reached when the player no longer pushes, either because there is no overlap or its
        // actionId is not 48. If the player still targets this entity, the target is released.
        if (player.target == me) {
          player.target = null;
          actionId = 1000;
          stop();
          clearOrder();
        }
        break;

      case 1004:

        // Sinking continues while either probe reads tile 5. Only then are state 1000 and the
        // player's bit 2 restored.
        if (tileAt(bounds[0] + bounds[2] >> 4, bounds[1] + bounds[3] >> 4) == 5
          || tileAt((
          bounds[0] + 12) / 12, (bounds[1] - 24) / 12) == 5) {
          return;
        } else {
          velY = 0;
          actionId = 1000;
          player.clearStateBit(2);
          return;
        }

      case 1005:

        resolveVertical(player);
        if (isActionDone()) {
          actionId = 1002;
          // The sequence index moves up by 5 (36 - 31).
          queueAction(animator.getSequenceIndex() + 36 - 31, 0);
        }
        break;
    }
  }

  /**
   * Walks the ring linked through attributes[7], starting from the actor named by attributes[12].
   * The walk ends on a null link or on returning to the first member. The group is ready only if
   * every member has state bit 1024.
   */
  private void checkGroupReady() {
    Engine first = findActor(attributes[12], false);
    int allReady = 1;
    for (Engine current = first; current != null; ) {
      if (!current.hasStateBit(1024)) {
        allReady = 0;
      }
      if ((current = findActor(current.attributes[7], false)) == first) {
        current = null;
      }
    }
    if (actionId == 1000 || actionId == 1014) {
      if (allReady != 0) {
        // The state moves from 1000 to 1002, or from 1014 to 1016.
        changeState(0, actionId + 2, 0);
      } else {
        resolveVertical(player);
      }

    }
    followLeader();
    if (actionId == 1000 || actionId == 1014) {
      notifyTarget();
    }
  }

  private void followLeader() {
    if (player.actionId == 48 && player.velY != 0 && player.target != null && rectsOverlap(hitBox, player.target.hitBox)) {
      resolveVertical(player.target);
      player.target.resolveVertical(player);
    }
  }

  private void updateBuildState() {
    switch (actionId) {
      case 1000:
        direction = 0;
        break;
      case 1001:
        if (!isActionDone()) {
          break;
        }
        // attributes[11] of the target sets the odds of state 1003 over state 1004.
        if (GameCanvas.randomRange(0, 10) < target.attributes[11]) {
          actionId = 1003;
          queueAction(163, 2);
        } else {
          actionId = 1004;
          queueAction(164, 2);
        }
        alarmPlayed = true;
        break;
      case 1003:
        if (isActionDone()) {
          setFlag(32);
          actionId = 1005;
          // Frees the slot bit taken on respawn (actionPoints holds the slot number) and lowers
          // the target's live count.
          target.clearStateBit(1 << actionPoints);
          target.actionPoints--;
        } else {
          canCaptureTarget(player);
        }
        break;
      case 1004:
        if (!isActionDone()) {
          canCaptureTarget(player);
        }
        if (tryCatch()) {
          setFlag(32);
          actionId = 1005;
          target.clearStateBit(1 << actionPoints);
          target.actionPoints--;
        } else {
          resolveOverlap(player);
          for (Engine other = firstEntity; other != null; other = other.nextActor) {
            // Overlapping another entity of this kind in state 1001, a kind 6 with attributes[11]
            // == -1, or a kind 64 ends state 1004 as if it had failed. A same-kind entity fails
            // along with it.
            if (rectsOverlap(bounds, other.bounds)
              && (other.kind == kind && other.actionId == 1001
                || other.kind == 6 && other.attributes[11] == -1
                || other.kind == 64)) {
              actionId = 1003;
              queueAction(163, 2);
              if (other.kind == kind) {
                other.actionId = 1003;
                other.queueAction(163, 2);
              }
              break;
            }
          }
        }
        break;
      case 1005:
        Engine nearby = findActor(target.attributes[8], false);
        // Respawn waits until activeObject has state bit 2, the nearby actor is in 1005, and the
        // live count in target.actionPoints is below attributes[9].
        if (activeObject != null && !activeObject.hasStateBit(2)
          || nearby != null && nearby.actionId != 1005
          || target.actionPoints >= target.attributes[9]) {
          break;
        }

        // target.direction counts respawns and attributes[10] caps them.
        if (target.direction < target.attributes[10]) {
          actionId = 1001;

          clearFlag(32);

          queueAction(167, 2);
          // Picks a free slot bit at random. If all 100 tries hit taken bits, the state still
          // becomes 1001, but the position and counters stay as they were.
          for (int attempt = 0; attempt < 100; ++attempt) {
            int slot = GameCanvas.randomRange(0, 20);
            if (!target.hasStateBit(1 << slot)) {
              target.setStateBit(1 << slot);
              // Slot 7 gives column 7 % 4 = 3 and row 7 / 5 = 1, plus a random offset within one
              // cell from counters2.
              tileX = target.clearFlag0[0] +
                slot % 4 * target.counters2[0] +
                GameCanvas.randomRange(0, target.counters2[0]);
              tileY = target.clearFlag0[1] +
                slot / 5 * target.counters2[1] +
                GameCanvas.randomRange(0, target.counters2[1]);
              setPosition(GameCanvas.toFixed(tileX),
                          GameCanvas.toFixed(tileY));
              actionPoints = slot;
              ++target.actionPoints;
              ++target.direction;
              break;
            }
          }

        } else if (activeObject != null) {
          activeObject.clearStateBit(2);
        }
        break;
    }
  }

  // static ---------------------------------------

  // static data ---------------------------------------

  // entity kind -> cooldown
  private static int[] animFrameTable = {
    1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97,
    54, 99, 39, 40, 52, 41, 43, 98, 33, 102};

  // entity kind -> cycle delay
  private static int[] altStepTable =
    {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};

  public static boolean paused = false;
  public int actionId;

  private static boolean canAct;

  private static boolean loaded;

  private static boolean dirty;

  private static boolean autoTurn;

  private static boolean detecting;

  public int direction;
  private static int[] scratchTable;
  public static long timestamp;
  private static int[][] slotTable = new int[100][5];

  private static Engine draggedUnit;

  private static int[] cursorTable = {4, 28};

  private static Engine[] actorPool;
  public static Engine activeObject;
  private static Engine lastActor;

  public static boolean alarmPlayed;

  static Engine
    anchorEntity;
  static Engine
    bossActor;
  private static Engine
    focusEntity;

  static int bonusState;
  static int gamePhase;

  private static int elapsedTicks;
  private static Engine
    focusOwner;

  private static boolean frozen;

  private static byte[] byteBuffer;
  private static int[] cellBufferA;
  private static int[] cellBufferB;
  private static int bufferCursor;
  private static int bufferLength;
  private static int bufferOffset;
  private static int bufferLimit;
  private static int bufferMark;
  private static PathFinder spriteSheet;

  Engine nextActor;
  static Engine firstEntity;
  Engine linkedActor;
  int kind;
  int posX;
  int posY;
  int endX;
  int bottomPixel;
  int tileX;
  int tileY;
  private int velX;
  private int velY;
  int cooldown;
  private int cycleDelay;
  int flags;
  short[] attributes;
  int[] counters2;
  int speed;
  private long timer;
  AudioSpriteManager animator;
  private ImageSet animator2;
  private int groupId;
  int actionPoints = 0;

  public static Engine defaultObject;
  public static Engine enemyRef;
  private static Engine activePlayer;
  static Engine player;
  static Engine partner;
  private static Engine
    bossActor2;

  public static int lives;
  public static int kills1;
  public static int kills2;
  public static int kills0;
  public static int kills3;

  public Engine target;

  private static Engine
    activeTarget;
  private static Engine
    lastAttacker;

  private static boolean boosted;

  private static Engine
    explosionEffect;

  public int[] bounds;
  private int[] hitBox;
  private int[] clearFlag0;
  public static short tickCounter;

  // static methods ---------------------------------------

  public static void initWorld() {
    lives = 5;
    kills2 = 0;
    kills1 = 0;
    kills3 = 0;
    kills0 = 0;
    (anchorEntity = getCachedUnit()).setFlag(16777216);
    // A continued game keeps activePlayer as the player. Otherwise the phase and the bonus state
    // restart at 0.
    if (GameScreen.isContinuing()) {
      gamePhase = GameConstants.START_PHASE;
      focusEntity = activePlayer;
      player = activePlayer;
    } else {
      bonusState = gamePhase = 0;
    }
    bossActor2 = null;

    byteBuffer = new byte[540];
    cellBufferA = new int[2];
    cellBufferB = new int[2];
    // -1 in these buffers marks an empty cell.
    cellBufferA[0] = -1;
    cellBufferA[1] = -1;
    cellBufferB[0] = -1;
    cellBufferB[1] = -1;
    bufferCursor = 10;
    bufferLength = 10;
    bufferOffset = 5;
    bufferLimit = 8;
    bufferMark = -1;
    spriteSheet = new PathFinder();
    draggedUnit = null;
    focusOwner = null;
    elapsedTicks = 0;
    explosionEffect = null;
    lastAttacker = null;
    clearGlobals();
    lastActor = null;
    tickCounter = 0;
    activeTarget = null;
    activeObject = null;
    alarmPlayed = false;
    boosted = false;
  }

  public static boolean isAirborne() {
    // playMode 1 is what this class treats as airborne.
    if (GameScreen.playMode == 1) {
      return true;
    }
    return false;
  }

  private boolean isFactory() {
    if (kind == 1) {
      return true;
    }
    return false;
  }

  private boolean isCarrier() {
    if (kind == 2) {
      return true;
    }
    return false;
  }

  public static void setupBases() {
    if (!isAirborne()) {
      enemyRef.cooldown = 101;
      sortBySortKey(enemyRef);
      defaultObject.cooldown = 100;
      sortBySortKey(defaultObject);
      enemyRef.clearFlag(4);
      defaultObject.clearFlag(4);
    } else {
      enemyRef.cooldown = 101;
      sortBySortKey(enemyRef);
      defaultObject.cooldown = 101;
      sortBySortKey(defaultObject);
      enemyRef.setFlag(4);
      defaultObject.setFlag(4);
      // In airborne mode both bases get cooldown 101 and flag 4.
      player.changeState(393216, 0);
    }
  }

  public static void swapBases(Engine chosen) {
    if (chosen == enemyRef) {
      // The chosen base takes the old player's position and becomes the player. The other one
      // becomes the partner.
      enemyRef.setPosition(player.posX, player.posY);
      player = enemyRef;
      partner = defaultObject;
      focusEntity = enemyRef;
    } else {
      defaultObject.setPosition(player.posX, player.posY);
      player = defaultObject;
      partner = enemyRef;
      focusEntity = defaultObject;
    }
    // Setting cycleDelay alone does not reorder the list. reinsertByDepth must follow every
    // change.
    player.cycleDelay = 100;
    reinsertByDepth(player);
    partner.cycleDelay = 101;
    reinsertByDepth(partner);
    player.stop();
    partner.stop();
    if (isAirborne()) {
      player.changeState(393216, 0);
      partner.changeState(524288, 15);
      player.setFlag(4);
      partner.setFlag(4);
    } else {
      player.changeState(65536, 0, 0);
      partner.changeState(327680, 200, 0);
      player.clearFlag(4);
      partner.clearFlag(4);
      player.cooldown = 101;
      sortBySortKey(player);
      partner.cooldown = 100;
      sortBySortKey(partner);
    }
    if (explosionEffect == null) {
      (explosionEffect = createActor(15, 6, player.tileX, player.bounds[1], 0, 0, 0)).setFlag(256);
      Engine explosion = explosionEffect;
      int delay = 5000;
      explosion.timer = delay;
    }
  }

  // spec layout: [0] kind, [1] id, [2] x, [3] y, [4] flags, [5] group
  public static Engine fromSpec(short[] spec) {
    Engine result;
    Engine first = result = new Engine();
    short[] fields = spec;
    Engine entity = first;
    // Registered by id before any other field is set.
    GameScreen.scriptCache.put(new Integer(fields[1]), entity);
    entity.kind = fields[0];
    entity.speed = fields[1];
    entity.flags = fields[4];
    entity.groupId = fields[5];
    // The spec array itself is stored, not a copy. The write to fields[6] below therefore changes
    // the caller's array too.
    entity.attributes = fields;
    entity.tileX = (int) fields[2];
    entity.tileY = (int) fields[3];
    entity.setPosition(GameCanvas.toFixed(entity.tileX),
                       GameCanvas.toFixed(entity.tileY));
    entity.counters2 = new int[10];
    entity.animator2 = null;
    int spriteRef;

    if (entity.kind == 0) {
      spriteRef = (int) fields[7];
    } else if (entity.kind == 21) {
      // The top 4 bits of fields[6] pick the cursorTable entry and the low 12 bits are kept. For
      // example, 0x1005 gives entry 1 and leaves 0x005.
      int slotIndex = ((int) fields[6] >> 12) & 0xf;
      spriteRef = cursorTable[slotIndex];
      fields[6] = (short) (0xfff & (int) fields[6]);
    } else {
      spriteRef = GameScreen.spriteIndexFor(fields);
    }
    // A sprite reference of -1 leaves the entity with no animator.
    if (spriteRef != -1) {
      entity.animator2 = GameScreen.images[spriteRef];
    }
    if (entity.animator2 != null) {
      // 初始化animator
      entity.animator = new AudioSpriteManager(entity.animator2, fields[2], fields[3]);
    }
    entity.cooldown = (short) 80;
    entity.cycleDelay = (short) 80;
    // Both tables hold (kind, value) pairs. The first match wins, and kinds that are not listed
    // keep 80.
    for (int row = 0; row < altStepTable.length; row += 2) {
      if (entity.kind == altStepTable[row]) {
        entity.cycleDelay = altStepTable[row + 1];
        break;
      }
    }
    for (int row = 0; row < animFrameTable.length; row += 2) {
      if (entity.kind == animFrameTable[row]) {
        entity.cooldown = animFrameTable[row + 1];
        break;
      }
    }
    entity.updateState4();
    Engine returned = result;
    // Every entity is linked into both the depth order and the sort-key order.
    insertByDepth(result);
    insertBySortKey(returned);
    return result;
  }

  public static Engine spawnObject(short[] spec, int attribute0, int attribute1, int targetX, int targetY, int stateFlags) {

    // The copy has one extra slot at the end, which holds the script index. The id in [1] comes
    // from GameScreen.nextId.
    short[] copy = new short[spec.length + 1];
    System.arraycopy(spec, 0, copy, 0, spec.length);

    copy[0] = (short) attribute0;
    copy[1] = GameScreen.nextId++;
    copy[6] = (short) attribute1;
    copy[2] = (short) targetX;
    copy[3] = (short) targetY;
    // 0x4000 (16384) is always added to the flags of spawned objects.
    copy[4] = (short) (stateFlags | 0x4000);
    copy[copy.length - 1] = (short) GameScreen.scriptCount;
    GameScreen.scripts[GameScreen.scriptCount++] = copy;
    GameScreen.scriptById.put(new Integer(copy[1]), copy);
    return fromSpec(copy);
  }

  private static Engine createActor(int kind, int param, int x, int y, int flags, int extra, int min) {
    short[] spec = null;
    (spec = new short[Math.max(8, min)])[5] = 0;
    return spawnObject(spec, kind, param, x, y, flags);
  }

  private static Engine createSimple(int type, int x, int y) {
    return createActor(23, type, x, y, 0, 0, 0);
  }


  public static void spawnGrid(short[] spec) {
    short kind = (short) spec[0];
    short frame = (short) spec[6];
    short baseX = (short) spec[2];
    short baseY = (short) spec[3];
    short countX = (short) spec[7];
    short countY = (short) spec[8];
    short stepX = (short) spec[9];
    short stepY = (short) spec[10];
    short skewY = (short) spec[11];
    short skewX = (short) spec[12];
    short flagBits = (short) spec[4];
    Engine placed = null;
    // Position = base + col*step + row*skew. With base (10,20), step (16,16) and no skew, col 2,
    // row 1 lands at (42,36).
    for (int col = 0; col < countX; ++col) {
      for (int row = 0; row < countY; ++row) {
        // Only kinds 16 and 42 are placed. For any other kind, placed stays null.
        if (kind == 16) {
          placed = createActor(kind, frame, baseX + col * stepX + row * skewX, baseY + row * stepY + col * skewY, flagBits, 0, 0);
        } else if (kind == 42) {
          short[] extended;
          (extended = new short[18])[13] = spec[13];
          extended[15] = spec[15];
          extended[14] = spec[14];
          extended[16] = spec[16];
          extended[17] = spec[17];
          placed = spawnObject(extended,
                               kind,
                               frame,
                               baseX + col * stepX + row * skewX,
                               baseY + row * stepY + col * skewY,
                               flagBits);
          if (spec[17] != -1) {
            placed.attributes[17] = spec[17];
            placed.setStateBit(4);
          }
        }
        if (placed != null) {
          // Takes away the 0x4000 flag that spawnObject added.
          placed.clearFlag(16384);
        }
      }
    }
  }
}
