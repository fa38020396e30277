/**
 * Each Engine is an actor kept on two doubly linked lists: the update list (firstEntity,
 * nextActor, prevActor), ordered by cycleDelay then speed, and the draw list (allHead, escort,
 * prevSibling), ordered by cooldown then posY when airborne or speed otherwise. Static fields hold
 * per-frame state shared by all actors, such as key flags and the view origin.
 */
final class Engine implements GameConstants {

  private static int[] animFrameTable = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100,
    25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102 };

  private static int[] altStepTable = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150,
    29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };

  private static int stepCounter;
  public static boolean sharedFlag;
  public static int globalState;
  public static int globalSubState;
  private static int[] scratchTable;
  private static int scratchIndex;
  private static int[] quadValues = new int[4];
  private static int[] pathNodes;
  private static int pathCursor;
  private static int pathCount;
  public static boolean globalSwitch = false;
  private static int cursorX;
  private static int cursorY;
  private int moveFlags;
  public int actionId;
  private int aimX;
  private int nextState;
  public int[] counters;
  private int stateIndex;
  private int frameCondition;
  private int frameCounter;
  private static int spawnTimer;
  private static int spawnDelay;
  private static int conditionCodeA = 7;
  private static int conditionCodeB = 13;
  private static int conditionCodeC = 15;
  private static int conditionCodeD = 9;
  private static int directionA = 1;
  private static int directionB = 2;
  private static int directionC = 6;
  private static boolean autoTurn;
  private static boolean loaded;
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
  private static boolean finishedFlag;
  public int ownerId;
  private static int[] queueX;
  private static int[] queueY;
  private static int queueHead;
  private static int queueTail;
  private static int queueSize;
  private static int waveIndex;
  private static int waveTimer;
  private static int waveCount;
  private static int comboCount;
  public static long startTime;
  private static int[][] eventTable = new int[100][5];
  private static int eventCount;
  private static int eventCursor;
  private static int eventLimit;
  private static int[] defaultStats = { 37, 40, 43, 5, 5 };
  private static int[] currentStats = { 37, 40, 43, 5, 5 };
  private static int selectedSlot = -1;
  private static int[] rangeBounds = { 30, 40 };
  private static int[] rangeSteps = { 10, 10 };
  private int cooldownTicks;
  private static int[] offsetTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
  private static Engine focusOwner;
  private static int[] orderTable;
  private static int[] groupStarts = { 0, 6, 10, 12 };
  private static int groupCursor;
  private static int[] frameMap = { 0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71 };
  private static Engine lastSpawned;
  private static int[] marginPair = { 4, 28 };
  private static int marginIndex;
  private static Engine[] actorPool;
  public static Engine mainActor;
  private static Engine heldActor;
  public static boolean sceneLocked;
  private static int[] directionMap = { 4, 0, 5, 2, -1, 3, 6, 1, 7 };
  static int originX;
  static int originY;
  static Engine leadActor;
  static Engine trailActor;
  private static Engine spareActor;
  static int gameStep;
  static int gamePhase;
  private static int markerX;
  private static int markerY;
  private static int markerTime;
  private static int[] angleTable = new int[32];
  private int slotIndex;
  private static Engine pendingActor;
  private static int limitLeft;
  private static int limitRight;
  private static int limitTop;
  private static int limitBottom;
  private static int scrollSpeed;
  private static int scrollTarget;
  private static int scrollDelay;
  private static int bonusValue;
  private static int bonusTimer;
  private static int bonusCount;
  private static int bonusLimit;
  private static boolean limitsActive;
  private static boolean scrollLocked;
  private static boolean bonusActive;
  private static boolean inputLocked;
  private static boolean needsSort;
  private static byte[] rawData;
  private static int[] spawnXs;
  private static int[] spawnYs;
  private static int spawnCount;
  private static int spawnCursor;
  private static int spawnLimit;
  private static int spawnInterval;
  private static int spawnClock;
  private static int[] historyBuffer = new int[60];
  private static Resource sharedResource;
  Engine nextActor;
  private Engine prevActor;
  static Engine firstEntity;
  Engine escort;
  private Engine prevSibling;
  static Engine allHead;
  int kind;
  int posX;
  int posY;
  int prevX;
  int prevY;
  int tileX;
  int tileY;
  private int velX;
  private int velY;
  private int accumX;
  private int accumY;
  int cooldown;
  private int cycleDelay;
  int flags;
  short[] attributes;
  int[] counters2;
  private int[][] frameGrid;
  private int chargeLevel;
  int speed;
  private int hitCount;
  private int hitTimer;
  private long timer;
  private int lifeTime;
  int variant;
  Animator animator;
  private Behavior behavior;
  private int behaviorState;
  int renderCount = 0;
  public static Engine focusCandidate;
  public static Engine cameraTarget;
  private static Engine activePlayer;
  static Engine player;
  static Engine partner;
  private static Engine bossActor;
  public static int viewLeft;
  public static int viewTop;
  public static int viewRight;
  public static int viewBottom;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewCenterX;
  public static int viewCenterY;
  public Engine target;
  private Engine owner;
  private static Engine anchorActor;
  private static Engine grabbedActor;
  private static boolean grabActive;
  private static Engine lastHit;
  private static int[] primaryActions = { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
  private static int[] secondaryActions = { -1, 2, 8, 13, 0, 31, 32, 16, 0, 42 };
  public int[] bounds;
  private int[] hitBox;
  private int[] attackBoundsB;
  private int[] attackBoundsC;
  private boolean visible = true;
  private static int[] rectBuffer = new int[4];
  private int moveMode = 1;
  public static short currentCommand;
  public static short[] dataWords = new short[400];
  public static int commandCount;
  public static short[] commandArgs = new short[10];

  static void updateActors() {
    if (isAirborne()) {
      // Re-sort the draw list; when an actor moves, resume the scan from its new place.
      Engine actor = allHead;
      int i = 0;
      while (actor != null) {
        Engine prev = actor.prevSibling;
        int position;
        if ((position = sortBySortKey(actor)) >= 0) {
          // The actor moved later, so the node now at index i is whatever followed prev; i stays
          // the same because that node took the actor's old slot.
          if (position > i) {
            if (prev != null) {
              actor = prev.escort;
            } else {
              actor = allHead;
            }
          } else if (position < i) {
            actor = actor.escort;
            i = position + 1;
          }
        } else {
          actor = actor.escort;
          i++;
        }
      }
    }

    for (Engine actor = firstEntity; actor != null; actor = actor.nextActor) {
      if (actor.hasFlag(4194304)) {
        Engine ring = actor;
        if (actor.kind == 52) {
          ring.counters2[0] += ring.counters2[1];

          // Ring radius before fixed-point conversion: attributes[12] plus 30 per step of
          // attributes[17] above 4; for example 20 and 6 give 20 + 60 = 80.
          int radius = GameCanvas.toFixed(ring.attributes[12] + (ring.attributes[17] - 4) * 30);
          int angle = ring.counters2[0];

          for (int j = 0; j < 4; j++) {
            Engine member;
            if ((member = findActor(ring.attributes[j + 8], false)) != null) {
              // Places the target point for this slot in angleTable[2] and angleTable[3], which
              // are read next. The angle only advances for members that are found, so a missing
              // member does not leave a gap.
              setPolarOffset(radius, angle, ring.posX, ring.posY);

              int dxTarget = angleTable[2] - member.posX;
              // The vertical target is taken against the midpoint of the member's top and bottom
              // bounds, not its origin.
              int dyTarget = angleTable[3] - member.posY - ((member.bounds[1] + member.bounds[3]) >> 1);
              angle += ring.counters2[2];

              // Sets velocity so the member covers the whole distance in one step of
              // GameScreen.timeScale.
              member.velX = GameCanvas.divFixed(dxTarget, GameScreen.timeScale);
              member.velY = GameCanvas.divFixed(dyTarget, GameScreen.timeScale);
            }
          }
        }
      }
    }

    for (Engine actor = firstEntity; actor != null;) {
      // Read the next actor first, because unlinking clears nextActor and would end the walk.
      Engine next = actor.nextActor;
      Engine entity = actor;
      // Actors with flag 2048 are neither activated, deactivated nor moved here.
      if (!actor.hasFlag(2048)) { // Despawn
        if (entity.hasFlag(256)) {
          entity.setFlag(4096);
        } else {
          // Distance from the view centre, which sits 160 and 112 from the origin.
          int xa = entity.tileX - (originX + 160);
          int ya = entity.tileY - (originY + 112);
          if (xa < 0) {
            xa = -xa;
          }
          if (ya < 0) {
            ya = -ya;
          }
          boolean offScreen = false;
          if (entity.hasFlag(64)) {
            if (entity.bounds != null) {
              // Widen zero-width or zero-height boxes by one so the visibility test gets a
              // rectangle with extent.
              if (entity.bounds[0] == entity.bounds[2]) {
                entity.bounds[2] += 1;
              }

              if (entity.bounds[3] == entity.bounds[1]) {
                entity.bounds[3] += 1;
              }
              offScreen = isOnScreen(entity.bounds);
            }
          } else if (entity.hasFlag(8)) {
            offScreen = isOnScreen(entity.attackBoundsC);
          } else if (entity.hasFlag(512)) {
            offScreen = rectsOverlap(entity.attackBoundsC, player.bounds);
          } else {
            // Distance in half-screen units with integer division: 400 px across and 50 px down
            // gives 2 + 0 = 2, which stays inactive at the default moveMode of 1.
            int distance = (xa / 160) + (ya / 112);
            if (distance <= entity.moveMode) {
              offScreen = true;
            }
          }
          // offScreen being true means the actor should be active (flag 4096). The reset below
          // runs only on the frame it becomes active.
          if (offScreen) {
            if (!entity.hasFlag(4096)) {
              if (entity.kind == 42) {
                entity.changeState(entity.attributes[6], 0);
                entity.setPosition(StateTables.tableIndex[32], 1);
                entity.timer = 0;
              } else if (entity.kind == 18) {
                entity.actionId = 0;
                entity.timer = entity.attributes[19];
              } else if (entity.kind == 46
                  && entity.attributes[10] != -1) {
                int spawnKind = -1;
                int spawnSub = 0;
                // Only values 0, 1 and 2 spawn anything, but any value is cleared to -1 below, so
                // this spawn happens at most once.
                if (entity.attributes[10] == 0) {
                  spawnKind = 16;
                  spawnSub = 0;
                } else if (entity.attributes[10] == 1) {
                  spawnKind = 10;
                  spawnSub = 0;
                } else if (entity.attributes[10] == 2) {
                  spawnKind = 10;
                  spawnSub = 7;
                }

                if (spawnKind != -1) {
                  Engine spawned = createAnimator(spawnKind, spawnSub, entity.tileX,
                      entity.bounds[1], 0, 0, 0);
                  // cooldown is a draw-list key, so after changing it the spawned actor must be
                  // re-sorted.
                  spawned.cooldown = 150;
                  sortBySortKey(spawned);
                  spawned.setVelY(GameCanvas.absValue(GameCanvas.toFixed(entity.attributes[8])));
                  // The spawned actor inherits the source's flags plus 256, which keeps it active
                  // regardless of distance.
                  spawned.setFlag(entity.flags | 256);
                }
                entity.attributes[10] = -1;
              }
            }
            entity.setFlag(4096);
          } else if (!entity.hasFlag(256)) {
            if (entity.hasFlag(4096)) {
              if (entity.kind == 42) {
                entity.setMode(2);
              }
              // A deactivated actor gives up focus so focusOwner never points at an inactive
              // actor.
              if (focusOwner == entity) {
                focusOwner = null;
              }
            }
            entity.clearFlag(4096);
          }
        }
        if (entity.hasFlag(4096) && !entity.hasFlag(16)) {
          entity.prevX = entity.posX;
          entity.prevY = entity.posY;

          // Key codes are reset for every actor on every frame before the key state is read.
          conditionCodeA = 7;
          conditionCodeB = 13;
          conditionCodeC = 15;
          conditionCodeD = 9;
          directionA = 1;
          directionB = 2;

          autoTurn = GameCanvas.isKeyPressed(directionA);
          loaded = GameCanvas.isKeyPressed(directionB);

          dirty = GameCanvas.isKeyHeld(directionA);
          dead = GameCanvas.isKeyHeld(directionB);

          isPaused = GameCanvas.isKeyHeld(directionC);
          boostAllowed = GameCanvas.isKeyPressed(directionC);

          autoPlay = GameCanvas.isKeyPressed(conditionCodeA);
          blockedBottom = GameCanvas.isKeyPressed(conditionCodeD);

          // Each diagonal flag is set by its own key, or by its two component keys held together.
          boosted = (GameCanvas.isKeyHeld(conditionCodeA))
            || ((GameCanvas.isKeyHeld(3)) && (GameCanvas.isKeyHeld(1)));
          chargingFlag = (GameCanvas.isKeyHeld(conditionCodeD))
            || ((GameCanvas.isKeyHeld(4)) && (GameCanvas.isKeyHeld(1)));

          canMove = GameCanvas.isKeyHeld(3);
          canTurn = GameCanvas.isKeyHeld(4);
          blockedFlag = GameCanvas.isKeyPressed(3);
          blockedRight = GameCanvas.isKeyPressed(4);
          canAct = GameCanvas.isKeyReleased(5);
          finishedFlag = GameCanvas.isKeyHeld(5);
          brakeHeld = (GameCanvas.isKeyHeld(conditionCodeB))
            || ((GameCanvas.isKeyHeld(3)) && (GameCanvas.isKeyHeld(2)));
          flagHitCeiling = (GameCanvas.isKeyHeld(conditionCodeC))
            || ((GameCanvas.isKeyHeld(4)) && (GameCanvas.isKeyHeld(2)));
          exiting = GameCanvas.isKeyPressed(conditionCodeB);
          flagTouchingRight = GameCanvas.isKeyPressed(conditionCodeC);

          boolean done = entity.isActionDone();
          int frameJump = entity.frameCondition;
          boolean triggered = false;
          stateCheck: {
            if ((entity.stateIndex >= 0) && (entity.counters != null)) {
              // Negative conditions above -9999 count down only when the action is done.
              if ((frameJump < 0) && (entity.frameCondition > -9999)
                  && (entity.frameCondition != -10001)) {
                if (done && (entity.frameCondition > -9999)) {
                  entity.frameCounter -= 1;
                }
              } else {
                // Thresholds of zero or more, -10001 and the special codes below -9999 count up by
                // elapsed frames.
                entity.frameCounter += GameCanvas.frameElapsed;
              }
              // State bit 0x200 stops the animation from being resolved when the action finishes.
              if ((done) && ((entity.counters[entity.stateIndex + 6] & 0x200) == 0)) {
                entity.resolveAnimation(0, false);
              }
              // State bit 0x800 overrides every condition code.
              if ((entity.counters[entity.stateIndex + 6] & 0x800) != 0) {
                triggered = entity.frameCondition != GameCanvas.frameCount;
              } else if (frameJump == -10000) {
                triggered = done;
              } else if ((frameJump != -10001)
                  && (entity.frameCondition > -9999)) {
                if (frameJump >= 0) {
                  if (entity.frameCounter >= frameJump) {
                    triggered = true;
                    // State bit 0x4000 also requires the current action to be done once the
                    // threshold is reached.
                    if ((entity.counters[entity.stateIndex + 6] & 0x4000) != 0) {
                      triggered = done;
                    }
                  }
                } else if (entity.frameCounter <= frameJump) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10003) {
                if (isAirborne()) {
                  if (rectsOverlap(entity.bounds,
                      player.hitBox)) {
                    triggered = true;
                  }
                } else if (rectsOverlap(entity.bounds,
                    player.bounds)) {
                  if (GameScreen.isScrolling()) {
                    if ((player
                        .chargeLevel == 0)
                        && (player.actionId != 203)
                        && (player.actionId != 200)
                        && (player.actionId != 201)
                        && (player.actionId != 202)) {
                      triggered = true;
                    }
                  } else {
                    triggered = true;
                  }
                }
              } else if (entity.frameCondition == -10004) {
                if (GameScreen.isScrolling()) {
                  if (!rectsOverlap(entity.bounds,
                      activePlayer.bounds)) {
                    triggered = true;
                  }
                } else if (isAirborne()) {
                  if (!rectsOverlap(entity.bounds,
                      player.hitBox)) {
                    triggered = true;
                  }
                } else if (!rectsOverlap(entity.bounds,
                    player.bounds)) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10015) {
                if (rectsOverlap(entity.bounds,
                    partner.bounds)) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10017) {
                // The && binds tighter than ||: the body overlap counts only when attackBoundsB
                // has nonzero width, while overlap with attackBoundsB alone always counts.
                if ((rectsOverlap(entity.bounds,
                    player.attackBoundsB))
                    || (rectsOverlap(entity.bounds,
                        player.bounds))
                    && (player.attackBoundsB[0] != player.attackBoundsB[2])) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10009) {
                if (entity.velY >= 0) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10006) {
                // Triggers once the actor is at or below the bottom of the 224-high view, or 48 or
                // more above its top.
                if (((entity.tileY - originY) >= 224)
                    || ((entity.tileY
                        - originY) <= -48)) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10018) {
                if (entity.tickTimer()) {
                  triggered = true;
                }
              } else if (entity.frameCondition == -10002) {
                entity.stepMovement(true);
                if (entity.tryRelease()) {
                  triggered = true;
                }
              } else if ((entity.frameCondition == -10019) && (entity.target != null)
                  && (entity.target.kind == 64)
                  && (entity.target.actionId != 1000)) {
                triggered = true;
              }

              int previousIndex = entity.stateIndex;
              int stateFlags;
              // State bit 1 skips updateBehavior. If the behaviour changes the state, this frame's
              // trigger is dropped so the old state's flags are not applied to the new one.
              if (((stateFlags = entity.counters[entity.stateIndex + 6]) & 1) == 0) {
                entity.updateBehavior();
                if (previousIndex != entity.stateIndex) {
                  break stateCheck;
                }
              }
              if (triggered) {
                // State bit 4 flips facing before the transition.
                if ((stateFlags & 4) != 0) {
                  entity.setMirrored(!entity.hasFlag(1));
                }
                int nextFlags = entity.counters[entity.stateIndex + 2];
                int oldMoveFlags = entity.moveFlags;
                int state = -1;
                int mode = 0;
                // State bit 8 takes the next state from aimX and passes mode 0x30000000.
                if ((stateFlags & 8) != 0) {
                  state = entity.aimX;
                  mode = 0x30000000;
                }

                boolean changed = entity.changeStateById(state, mode);
                // applyFlags(0) runs only when the state really changed and the move flags were
                // exactly 43646976 before it.
                if (changed && (oldMoveFlags == 43646976) && ((nextFlags & 1) != 0)) {
                  entity.applyFlags(0);
                }
              }
            } else {
              entity.updateBehavior();
            }
          }

          // Factories and carriers with state bit 16777216 move at half speed unless the player
          // has state bit 128.
          if (((entity.isFactory())
              || (entity.isCarrier()))
              && (entity.hasStateBit(16777216))
              && (!player.hasStateBit(128))) {
            entity.posX += GameCanvas.fromCoord(entity.velX, GameScreen.timeScale) / 2;
          } else {
            entity.posX += GameCanvas.fromCoord(entity.velX, GameScreen.timeScale);
          }

          // While scrolling, gamePhase is added to vertical speed for every actor without flag
          // 1048576.
          if ((GameScreen.isScrolling())
              && (!entity.hasFlag(1048576))) {
            entity.posY += GameCanvas.fromCoord(entity.velY + gamePhase, GameScreen.timeScale);
          } else if (((entity.isFactory())
              || (entity.isCarrier()))
              && (entity.hasStateBit(16777216))
              && (!player.hasStateBit(128))) {
            entity.posY += GameCanvas.fromCoord(entity.velY, GameScreen.timeScale) / 2;
          } else {
            entity.posY += GameCanvas.fromCoord(entity.velY, GameScreen.timeScale);
          }

          if ((entity.hasFlag(4))
              && (((player == entity) && (entity.actionId != 6))
              || (entity.kind == 11))) {
            entity.alignToGrid();
          }

          if ((entity.kind == 2) && (!entity.hasFlag(4))
              && ((anchorActor == null) || (!anchorActor.hasStateBit(2)))) {
            entity.stepMovement(true);
          }

          // Factories and carriers are held inside the map in fixed-point units, except while the
          // player's action is 55.
          if (((entity.isCarrier())
              || (entity.isFactory()))
              && (player.actionId != 55)) {
            if (entity.posX < 0) {
              entity.posX = 0;
            } else if (entity.posX > GameCanvas.toFixed(GameScreen.mapWidth)) {
              entity.posX = GameCanvas.toFixed(GameScreen.mapWidth);
            }

            if (entity.posY < 0) {
              entity.posY = 0;
            } else if (entity.posY > GameCanvas.toFixed(GameScreen.mapHeight)) {
              entity.posY = GameCanvas.toFixed(GameScreen.mapHeight);
            }
          }

          // accumX is added after the clamp, so this drift is not limited by it.
          if (GameScreen.isScrolling()) {
            entity.posX += GameCanvas.fromCoord(entity.accumX, GameScreen.timeScale);
          }

          // Tile position and bounds are derived from the final fixed-point position, so they must
          // be recomputed after every move above.
          entity.tileX = GameCanvas.fromFixed(entity.posX);
          entity.tileY = GameCanvas.fromFixed(entity.posY);
          entity.computeBounds();

          if (entity.cooldownTicks > 0) {
            entity.cooldownTicks -= 1;
          }
        }
      }
      actor = next;
    }
  }

  static void tickActive() {
    // Nothing updates while GameScreen.state is 12.
    if (GameScreen.state == 12) {
      return;
    }
    for (Engine actor = allHead; actor != null; actor = actor.escort) {
      // Boss markers are skipped here and updated by tickMarked, so callers can run them in a
      // separate pass.
      if (!actor.isBossMarker()) {
        actor.updateAndDraw();
      }
    }
  }

  static void drawActors() {
    for (Engine actor = allHead; actor != null; actor = actor.escort) {
      Engine entity = actor;
      if (actor.animator != null && entity.hasFlag(4096) && !entity.hasFlag(32)) {
        boolean v = false;
        // With flag 4, kinds 1 and 2 are drawn whenever the player's action is not 21. Otherwise
        // only the kinds listed are drawn.
        if (entity.hasFlag(4)) {
          if (((entity.kind != 1) && (entity.kind != 2))
              || (player.actionId == 21)) {
            if ((entity.kind == 2)
                || (entity.kind == 6)
                || ((entity.kind == 16) && (entity.actionId == 1000))
                || (entity.kind == 11)
                || (entity.kind == 64) || (entity.kind == 26)
                || (entity.kind == 61)) {
              v = true;
            }
          } else {
            v = true;
          }
        } else if ((entity.kind == 1) || (entity.kind == 2)) {
          // Looks up the 12-pixel cell one pixel below the bottom edge; a bottom of 35 gives row
          // 36 / 12 = 3.
          int cell = cellOf(entity.tileX / 12,
              (entity.bounds[3] + 1) / 12);
          if (((cell == 2) || (cell == 1)
              || (isStopCode(cell)))
              && (entity.moveFlags != 196608)) {
            v = true;
          }

          // Sequence 71 is never drawn here, whatever the cell.
          if (entity.animator.getSequenceIndex() == 71) {
            v = false;
          }
        }
        if (v) {
          entity.animator.getSequence().draw(GameCanvas.graphics,
              0, entity.tileX - originX,
              entity.tileY - originY, 0);
        }
      }
    }
  }

  private boolean isBossMarker() {
    if (kind == 57 && actionId == 1001) {
      return true;
    }
    return false;
  }

  static void tickMarked() {
    for (Engine actor = allHead; actor != null; actor = actor.escort) {
      if (actor.isBossMarker()) {
        actor.updateAndDraw();
      }
    }
  }

  static void clearAll() {
    // destroy unlinks from both lists, so each loop ends. The second loop catches actors that are
    // only on the draw list. Passing false keeps speed out of dataWords.
    while (firstEntity != null) {
      firstEntity.destroy(false);
    }

    while (allHead != null) {
      allHead.destroy(false);
    }
  }

  private static void insertByDepth(Engine entity) {
    Engine prev = null;
    Engine cur;
    // Equal keys go after existing entries, so insertion among ties keeps arrival order.
    for (cur = firstEntity; (cur != null); cur = cur.nextActor) {
      if ((entity.cycleDelay < cur.cycleDelay)
          || ((entity.cycleDelay == cur.cycleDelay) && (entity.speed < cur.speed))) {
        break;
      }

      prev = cur;
    }

    entity.prevActor = prev;
    entity.nextActor = cur;
    if (prev == null) {
      firstEntity = entity;
    } else {
      prev.nextActor = entity;
    }
    if (cur != null) {
      cur.prevActor = entity;
    }
  }

  private static int insertBySortKey(Engine entity) {
    Engine prev = null;
    Engine cur = allHead;
    int offset = 0;
    // The returned offset is counted only in airborne mode; otherwise it is always 0.
    if (isAirborne()) {
      while (cur != null) {
        if ((entity.cooldown < cur.cooldown)
            || ((entity.cooldown == cur.cooldown) && (entity.posY < cur.posY))) {
          break;
        }

        prev = cur;
        cur = cur.escort;
        offset++;
      }
    } else {
      while (cur != null) {
        if ((entity.cooldown < cur.cooldown)
            || ((entity.cooldown == cur.cooldown) && (entity.speed < cur.speed))) {
          break;
        }

        prev = cur;
        cur = cur.escort;
      }
    }

    entity.prevSibling = prev;
    entity.escort = cur;
    if (prev == null) {
      allHead = entity;
    } else {
      prev.escort = entity;
    }
    if (cur != null) {
      cur.prevSibling = entity;
    }
    return offset;
  }

  /**
   * Only the neighbours are checked, so this relies on the rest of the update list already being
   * in order.
   */
  private static void reinsertIfOutOfOrder(Engine entity) {
    if (((entity.nextActor != null)
        && ((entity.cycleDelay > entity.nextActor.cycleDelay)
            || (entity.cycleDelay == entity.nextActor.cycleDelay
                && entity.speed > entity.nextActor.speed)))
        || ((entity.prevActor != null)
            && ((entity.cycleDelay < entity.prevActor.cycleDelay)
                || (entity.cycleDelay == entity.prevActor.cycleDelay
                    && entity.speed < entity.prevActor.speed)))) {
      entity.unlink();
      insertByDepth(entity);
    }
  }

  /**
   * Returns the new draw-list index only in airborne mode and only when the actor moved; otherwise
   * -1. updateActors relies on this to resume its scan.
   */
  static int sortBySortKey(Engine entity) {
    if (isAirborne()) {
      if (((entity.escort != null)
          && ((entity.cooldown > entity.escort.cooldown)
              || (entity.cooldown == entity.escort.cooldown
                  && entity.posY > entity.escort.posY)))
          || ((entity.prevSibling != null)
              && ((entity.cooldown < entity.prevSibling.cooldown)
                  || (entity.cooldown == entity.prevSibling.cooldown
                      && entity.posY < entity.prevSibling.posY)))) {
        entity.unlink2();
        return insertBySortKey(entity);
      }
    } else if (((entity.escort != null)
        && ((entity.cooldown > entity.escort.cooldown)
            || (entity.cooldown == entity.escort.cooldown
                && entity.speed > entity.escort.speed)))
        || ((entity.prevSibling != null)
            && ((entity.cooldown < entity.prevSibling.cooldown)
                || (entity.cooldown == entity.prevSibling.cooldown
                    && entity.speed < entity.prevSibling.speed)))) {
      entity.unlink2();
      insertBySortKey(entity);
    }
    return -1;
  }

  final void destroy(boolean flag) {
    unlink();
    unlink2();
    // Flag 8192 marks the actor as destroyed.
    setFlag(8192);
    target = null;
    // Actors with flag 16384 belong to a script: their speed is the key in scriptById, and their
    // last attribute indexes scriptRecords.
    if ((hasFlag(16384))) {
      GameScreen.scriptById.remove(new Integer(speed));
      GameScreen.scriptRecords[attributes[attributes.length - 1]] = null;
    } else if (flag) {
      // Otherwise, when asked, speed is appended to dataWords at currentCommand.
      dataWords[currentCommand++] = (short) speed;
    }
    GameScreen.scriptCache.remove(new Integer(speed));
  }

  final void remove() {
    destroy(true);
  }

  private void unlink() {
    if (prevActor != null) {
      prevActor.nextActor = nextActor;
    } else {
      firstEntity = nextActor;
    }

    if (nextActor != null) {
      nextActor.prevActor = prevActor;
    }

    // Clearing the links makes this actor look like a list head, which is why callers read
    // nextActor before it runs.
    nextActor = null;
    prevActor = null;
  }

}
