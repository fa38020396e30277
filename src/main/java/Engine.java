import javax.microedition.lcdui.Image;

/**
 * Each Engine is an actor kept on two doubly linked lists: the update list (firstEntity,
 * nextActor, prevActor), ordered by updateOrder then id, and the draw list (firstDrawn, nextDrawn,
 * prevDrawn), ordered by drawLayer then posY on a level seen from above, or id otherwise. Static
 * fields hold per-frame state shared by all actors, such as key flags and the view origin.
 */
final class Engine implements GameConstants {

  private static int[] kindDrawLayers = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100,
    25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102 };

  private static int[] kindUpdateOrders = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150,
    29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };

  private static int hitStopTicks;
  public static boolean leverPulled;
  public static int switchTimer;
  public static int switchDuration;
  private static int[] rotatedPixels;
  private static int cachedSpriteType;
  private static int[] scratchBuffer = new int[4];
  private static int[] spritePixels;
  private static int spriteWidth;
  private static int spriteHeight;
  public static boolean spritePixelsLoaded = false;
  private static int secondHeroSag;
  private static int firstHeroSag;
  private int stateMode;
  public int actionId;
  private int prevStateKey;
  private int nextState;
  public int[] stateTable;
  private int stateIndex;
  private int frameCondition;
  private int frameCounter;
  private static int lastRequestedState;
  private static int lastRequestedSub;
  private static int keyUpLeft = 7;
  private static int keyDownLeft = 13;
  private static int keyDownRight = 15;
  private static int keyUpRight = 9;
  private static int keyUp = 1;
  private static int keyDown = 2;
  private static int keyZero = 6;
  private static boolean upPressed;
  private static boolean downPressed;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static boolean zeroHeld;
  private static boolean zeroPressed;
  private static boolean leftPressed;
  private static boolean rightPressed;
  private static boolean upLeftPressed;
  private static boolean upRightPressed;
  private static boolean upLeftHeld;
  private static boolean upRightHeld;
  private static boolean downLeftHeld;
  private static boolean downRightHeld;
  private static boolean downLeftPressed;
  private static boolean downRightPressed;
  private static boolean fireReleased;
  private static boolean fireHeld;
  public int direction;
  private static int[] trailPixels;
  private static int[] altPixels;
  private static int trailWidth;
  private static int trailHeight;
  private static int altWidth;
  private static int altHeight;
  private static int heroDistance;
  private static int savedX;
  private static int savedY;
  public static long deathTime;
  private static int[][] snapshots = new int[100][5];
  private static int snapshotWriteIndex;
  private static int snapshotReadIndex;
  private static int snapshotWalkIndex;
  private static int[] secondHeroCombos = { 37, 40, 43, 5, 5 };
  private static int[] firstHeroCombos = { 37, 40, 43, 5, 5 };
  private static int pendingCombo = -1;
  private static int[] startPoints = { 30, 40 };
  private static int[] hitCost = { 10, 10 };
  private int cooldownTicks;
  private static int[] animTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
  private static Engine attackingFoe;
  private static int[] leaderArea;
  private static int[] foeTypeSequences = { 0, 6, 10, 12 };
  private static int storedVelX;
  private static int[] mechanismSequences = { 0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71 };
  private static Engine nearBall;
  private static int[] shotSprites = { 4, 28 };
  private static int walkRampSpeed;
  private static Engine[] actorPool;
  public static Engine formationLeader;
  private static Engine roamTarget;
  public static boolean molePopped;
  private static int[] scatterDirections = { 4, 0, 5, 2, -1, 3, 6, 1, 7 };
  static int originX;
  static int originY;
  static Engine anchorEntity;
  static Engine defaultAnchor;
  private static Engine focusEntity;
  static int bonusState;
  static int scrollSpeed;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static int shakeTicks;
  private static int[] polarPoint = new int[32];
  private int idleTicks;
  private static Engine thrownObject;
  private static int headTile;
  private static int headInnerTile;
  private static int footInnerTile;
  private static int footTile;
  private static int belowFootTile;
  private static int leftTile;
  private static int rightTile;
  private static int footLeftTile;
  private static int footRightTile;
  private static int headLeftTile;
  private static int headRightTile;
  private static boolean onGround;
  private static boolean blockedLeft;
  private static boolean blockedRight;
  private static boolean pushFromWalls;
  private static boolean snapVertical;
  private static byte[] pathGrid;
  private static int[] pathStart;
  private static int[] pathEnd;
  private static int pathStraightCost;
  private static int pathDiagonalCost;
  private static int pathTurnPenalty;
  private static int pathDirections;
  private static int pathCursor;
  private static int[] pathCells = new int[60];
  private static PathFinder pathFinder;
  Engine nextActor;
  private Engine prevActor;
  static Engine firstEntity;
  Engine nextDrawn;
  private Engine prevDrawn;
  static Engine firstDrawn;
  int kind;
  int posX;
  int posY;
  int prevPosX;
  int prevPosY;
  int pixelX;
  int pixelY;
  private int velX;
  private int velY;
  private int accumX;
  private int accumY;
  int drawLayer;
  private int updateOrder;
  int flags;
  short[] attributes;
  int[] vars;
  private int[][] trailMarks;
  private int drawScale;
  int id;
  private int hitRadius;
  private int palette;
  private long timer;
  private int frameCount;
  int effectTicks;
  AudioSpriteManager animator;
  private Font sprite;
  private int stateBits;
  int actionPoints = 0;
  public static Engine firstHero;
  public static Engine secondHero;
  private static Engine activePlayer;
  static Engine player;
  static Engine partner;
  private static Engine bossActorRef;
  public static int activeCount;
  public static int lives;
  public static int coinCount;
  public static int coinsCollected;
  public static int coinBags;
  public static int keyCount;
  public static int keysTotal;
  public static int livesTotal;
  public Engine target;
  private Engine blocker;
  private static Engine heldRope;
  private static Engine hintMarker;
  private static boolean markerCreated;
  private static Engine playerMarker;
  private static int[] pickupSequences = { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
  private static int[] collectedSequences = { -1, 2, 8, 13, 0, 31, 32, 16, 0, 42 };
  public int[] bounds;
  private int[] hitBox;
  private int[] attackBounds;
  private int[] zone;
  private boolean dynamicBounds = true;
  private static int[] probeRect = new int[4];
  private int activeRange = 1;
  public static short goneCount;
  public static short[] goneIds = new short[400];
  public static int checkpointCount;
  public static short[] checkpointIds = new short[10];

  static void updateActors() {
    if (isTopDown()) {
      // Re-sort the draw list; when an actor moves, resume the scan from its new place.
      Engine actor = firstDrawn;
      int i = 0;
      while (actor != null) {
        Engine prev = actor.prevDrawn;
        int position;
        if ((position = reinsertInDrawOrder(actor)) >= 0) {
          // The actor moved later, so the node now at index i is whatever followed prev; i stays
          // the same because that node took the actor's old slot.
          if (position > i) {
            if (prev != null) {
              actor = prev.nextDrawn;
            } else {
              actor = firstDrawn;
            }
          } else if (position < i) {
            actor = actor.nextDrawn;
            i = position + 1;
          }
        } else {
          actor = actor.nextDrawn;
          i++;
        }
      }
    }

    for (Engine actor = firstEntity; actor != null; actor = actor.nextActor) {
      if (actor.hasFlag(4194304)) {
        Engine ring = actor;
        if (actor.kind == 52) {
          ring.vars[0] += ring.vars[1];

          // Ring radius before fixed-point conversion: attributes[12] plus 30 per step of
          // attributes[17] above 4; for example 20 and 6 give 20 + 60 = 80.
          int radius = GameCanvas.toFixed(ring.attributes[12] + (ring.attributes[17] - 4) * 30);
          int angle = ring.vars[0];

          for (int j = 0; j < 4; j++) {
            Engine member;
            if ((member = findActor(ring.attributes[j + 8], false)) != null) {
              // Places the target point for this slot in polarPoint[2] and polarPoint[3], which
              // are read next. The angle only advances for members that are found, so a missing
              // member does not leave a gap.
              setPolarOffset(radius, angle, ring.posX, ring.posY);

              int dxTarget = polarPoint[2] - member.posX;
              // The vertical target is taken against the midpoint of the member's top and bottom
              // bounds, not its origin.
              int dyTarget = polarPoint[3] - member.posY - ((member.bounds[1] + member.bounds[3]) >> 1);
              angle += ring.vars[2];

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
      // Actors with flag 2048 are neither activated, deactivated nor moved here.
      if (!actor.hasFlag(2048)) {
        if (actor.hasFlag(256)) {
          actor.setFlag(4096);
        } else {
          // Distance from the view centre, which sits 160 and 112 from the origin.
          int distX = actor.pixelX - (originX + 160);
          int distY = actor.pixelY - (originY + 112);
          if (distX < 0) {
            distX = -distX;
          }
          if (distY < 0) {
            distY = -distY;
          }
          boolean active = false;
          if (actor.hasFlag(64)) {
            if (actor.bounds != null) {
              // Widen zero-width or zero-height boxes by one so the visibility test gets a
              // rectangle with extent.
              if (actor.bounds[0] == actor.bounds[2]) {
                actor.bounds[2] += 1;
              }

              if (actor.bounds[3] == actor.bounds[1]) {
                actor.bounds[3] += 1;
              }
              active = isOnScreen(actor.bounds);
            }
          } else if (actor.hasFlag(8)) {
            active = isOnScreen(actor.zone);
          } else if (actor.hasFlag(512)) {
            active = rectsOverlap(actor.zone, player.bounds);
          } else {
            // Distance in half-screen units with integer division: 400 px across and 50 px down
            // gives 2 + 0 = 2, which stays inactive at the default activeRange of 1.
            int distance = (distX / 160) + (distY / 112);
            if (distance <= actor.activeRange) {
              active = true;
            }
          }
          // An actor in range is made active (flag 4096). The reset below
          // runs only on the frame it becomes active.
          if (active) {
            if (!actor.hasFlag(4096)) {
              if (actor.kind == 42) {
                actor.playSequence(actor.attributes[6], 0);
                actor.setStateData(GameScreen.stateTables[32], 1);
                actor.timer = 0;
              } else if (actor.kind == 18) {
                actor.actionId = 0;
                actor.timer = actor.attributes[19];
              } else if (actor.kind == 46
                  && actor.attributes[10] != -1) {
                int spawnKind = -1;
                int spawnSub = 0;
                // Only values 0, 1 and 2 spawn anything, but any value is cleared to -1 below, so
                // this spawn happens at most once.
                if (actor.attributes[10] == 0) {
                  spawnKind = 16;
                  spawnSub = 0;
                } else if (actor.attributes[10] == 1) {
                  spawnKind = 10;
                  spawnSub = 0;
                } else if (actor.attributes[10] == 2) {
                  spawnKind = 10;
                  spawnSub = 7;
                }

                if (spawnKind != -1) {
                  Engine spawned = createActor(spawnKind, spawnSub, actor.pixelX,
                      actor.bounds[1], 0, 0, 0);
                  // drawLayer is a draw-list key, so after changing it the spawned actor must be
                  // re-sorted.
                  spawned.drawLayer = 150;
                  reinsertInDrawOrder(spawned);
                  spawned.setVelY(GameCanvas.absValue(GameCanvas.toFixed(actor.attributes[8])));
                  // The spawned actor inherits the source's flags plus 256, which keeps it active
                  // regardless of distance.
                  spawned.setFlag(actor.flags | 256);
                }
                actor.attributes[10] = -1;
              }
            }
            actor.setFlag(4096);
          } else if (!actor.hasFlag(256)) {
            if (actor.hasFlag(4096)) {
              if (actor.kind == 42) {
                actor.setStateBit(2);
              }
              // A deactivated actor gives up focus so attackingFoe never points at an inactive
              // actor.
              if (attackingFoe == actor) {
                attackingFoe = null;
              }
            }
            actor.clearFlag(4096);
          }
        }
        if (actor.hasFlag(4096) && !actor.hasFlag(16)) {
          actor.prevPosX = actor.posX;
          actor.prevPosY = actor.posY;

          // Key codes are reset for every actor on every frame before the key state is read.
          keyUpLeft = 7;
          keyDownLeft = 13;
          keyDownRight = 15;
          keyUpRight = 9;
          keyUp = 1;
          keyDown = 2;

          upPressed = GameCanvas.isKeyPressed(keyUp);
          downPressed = GameCanvas.isKeyPressed(keyDown);

          upHeld = GameCanvas.isKeyHeld(keyUp);
          downHeld = GameCanvas.isKeyHeld(keyDown);

          zeroHeld = GameCanvas.isKeyHeld(keyZero);
          zeroPressed = GameCanvas.isKeyPressed(keyZero);

          upLeftPressed = GameCanvas.isKeyPressed(keyUpLeft);
          upRightPressed = GameCanvas.isKeyPressed(keyUpRight);

          // Each diagonal flag is set by its own key, or by its two component keys held together.
          upLeftHeld = (GameCanvas.isKeyHeld(keyUpLeft))
            || ((GameCanvas.isKeyHeld(3)) && (GameCanvas.isKeyHeld(1)));
          upRightHeld = (GameCanvas.isKeyHeld(keyUpRight))
            || ((GameCanvas.isKeyHeld(4)) && (GameCanvas.isKeyHeld(1)));

          leftHeld = GameCanvas.isKeyHeld(3);
          rightHeld = GameCanvas.isKeyHeld(4);
          leftPressed = GameCanvas.isKeyPressed(3);
          rightPressed = GameCanvas.isKeyPressed(4);
          fireReleased = GameCanvas.isKeyReleased(5);
          fireHeld = GameCanvas.isKeyHeld(5);
          downLeftHeld = (GameCanvas.isKeyHeld(keyDownLeft))
            || ((GameCanvas.isKeyHeld(3)) && (GameCanvas.isKeyHeld(2)));
          downRightHeld = (GameCanvas.isKeyHeld(keyDownRight))
            || ((GameCanvas.isKeyHeld(4)) && (GameCanvas.isKeyHeld(2)));
          downLeftPressed = GameCanvas.isKeyPressed(keyDownLeft);
          downRightPressed = GameCanvas.isKeyPressed(keyDownRight);

          boolean done = actor.isSequenceDone();
          int condition = actor.frameCondition;
          boolean triggered = false;
          stateCheck: {
            if ((actor.stateIndex >= 0) && (actor.stateTable != null)) {
              // Negative conditions above -9999 count down only when the action is done.
              if ((condition < 0) && (actor.frameCondition > -9999)
                  && (actor.frameCondition != -10001)) {
                if (done && (actor.frameCondition > -9999)) {
                  actor.frameCounter -= 1;
                }
              } else {
                // Thresholds of zero or more, -10001 and the special codes below -9999 count up by
                // elapsed frames.
                actor.frameCounter += GameCanvas.frameElapsed;
              }
              // State bit 0x200 stops the animation from being resolved when the action finishes.
              if ((done) && ((actor.stateTable[actor.stateIndex + 6] & 0x200) == 0)) {
                actor.resolveAnimation(0, false);
              }
              // State bit 0x800 overrides every condition code.
              if ((actor.stateTable[actor.stateIndex + 6] & 0x800) != 0) {
                triggered = actor.frameCondition != GameCanvas.frameCount;
              } else if (condition == -10000) {
                triggered = done;
              } else if ((condition != -10001)
                  && (actor.frameCondition > -9999)) {
                if (condition >= 0) {
                  if (actor.frameCounter >= condition) {
                    triggered = true;
                    // State bit 0x4000 also requires the current action to be done once the
                    // threshold is reached.
                    if ((actor.stateTable[actor.stateIndex + 6] & 0x4000) != 0) {
                      triggered = done;
                    }
                  }
                } else if (actor.frameCounter <= condition) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10003) {
                if (isTopDown()) {
                  if (rectsOverlap(actor.bounds,
                      player.hitBox)) {
                    triggered = true;
                  }
                } else if (rectsOverlap(actor.bounds,
                    player.bounds)) {
                  if (GameScreen.isScrolling()) {
                    if ((player
                        .drawScale == 0)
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
              } else if (actor.frameCondition == -10004) {
                if (GameScreen.isScrolling()) {
                  if (!rectsOverlap(actor.bounds,
                      activePlayer.bounds)) {
                    triggered = true;
                  }
                } else if (isTopDown()) {
                  if (!rectsOverlap(actor.bounds,
                      player.hitBox)) {
                    triggered = true;
                  }
                } else if (!rectsOverlap(actor.bounds,
                    player.bounds)) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10015) {
                if (rectsOverlap(actor.bounds,
                    partner.bounds)) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10017) {
                // The && binds tighter than ||: the body overlap counts only when attackBounds
                // has nonzero width, while overlap with attackBounds alone always counts.
                if ((rectsOverlap(actor.bounds,
                    player.attackBounds))
                    || (rectsOverlap(actor.bounds,
                        player.bounds))
                    && (player.attackBounds[0] != player.attackBounds[2])) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10009) {
                if (actor.velY >= 0) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10006) {
                // Triggers once the actor is at or below the bottom of the 224-high view, or 48 or
                // more above its top.
                if (((actor.pixelY - originY) >= 224)
                    || ((actor.pixelY
                        - originY) <= -48)) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10018) {
                if (actor.tickTimer()) {
                  triggered = true;
                }
              } else if (actor.frameCondition == -10002) {
                actor.collideWithTiles(true);
                if (actor.tryLand()) {
                  triggered = true;
                }
              } else if ((actor.frameCondition == -10019) && (actor.target != null)
                  && (actor.target.kind == 64)
                  && (actor.target.actionId != 1000)) {
                triggered = true;
              }

              int previousIndex = actor.stateIndex;
              int stateFlags;
              // State bit 1 skips updateBehavior. If the behaviour changes the state, this frame's
              // trigger is dropped so the old state's flags are not applied to the new one.
              if (((stateFlags = actor.stateTable[actor.stateIndex + 6]) & 1) == 0) {
                actor.updateBehavior();
                if (previousIndex != actor.stateIndex) {
                  break stateCheck;
                }
              }
              if (triggered) {
                // State bit 4 flips facing before the transition.
                if ((stateFlags & 4) != 0) {
                  actor.setFacingLeft(!actor.hasFlag(1));
                }
                int nextFlags = actor.stateTable[actor.stateIndex + 2];
                int oldMoveFlags = actor.stateMode;
                int state = -1;
                int mode = 0;
                // State bit 8 takes the next state from prevStateKey and passes mode 0x30000000.
                if ((stateFlags & 8) != 0) {
                  state = actor.prevStateKey;
                  mode = 0x30000000;
                }

                boolean changed = actor.advanceState(state, mode);
                // applyFlags(0) runs only when the state really changed and the move flags were
                // exactly 43646976 before it.
                if (changed && (oldMoveFlags == 43646976) && ((nextFlags & 1) != 0)) {
                  actor.applyFlags(0);
                }
              }
            } else {
              actor.updateBehavior();
            }
          }

          // Heroes with state bit 16777216 move at half speed unless the player
          // has state bit 128.
          if (((actor.isFirstHero())
              || (actor.isSecondHero()))
              && (actor.hasStateBit(16777216))
              && (!player.hasStateBit(128))) {
            actor.posX += GameCanvas.mulFixed(actor.velX, GameScreen.timeScale) / 2;
          } else {
            actor.posX += GameCanvas.mulFixed(actor.velX, GameScreen.timeScale);
          }

          // While scrolling, scrollSpeed is added to vertical speed for every actor without flag
          // 1048576.
          if ((GameScreen.isScrolling())
              && (!actor.hasFlag(1048576))) {
            actor.posY += GameCanvas.mulFixed(actor.velY + scrollSpeed, GameScreen.timeScale);
          } else if (((actor.isFirstHero())
              || (actor.isSecondHero()))
              && (actor.hasStateBit(16777216))
              && (!player.hasStateBit(128))) {
            actor.posY += GameCanvas.mulFixed(actor.velY, GameScreen.timeScale) / 2;
          } else {
            actor.posY += GameCanvas.mulFixed(actor.velY, GameScreen.timeScale);
          }

          if ((actor.hasFlag(4))
              && (((player == actor) && (actor.actionId != 6))
              || (actor.kind == 11))) {
            actor.alignToGrid();
          }

          if ((actor.kind == 2) && (!actor.hasFlag(4))
              && ((heldRope == null) || (!heldRope.hasStateBit(2)))) {
            actor.collideWithTiles(true);
          }

          // Heroes are held inside the map in fixed-point units, except while the
          // player's action is 55.
          if (((actor.isSecondHero())
              || (actor.isFirstHero()))
              && (player.actionId != 55)) {
            if (actor.posX < 0) {
              actor.posX = 0;
            } else if (actor.posX > GameCanvas.toFixed(GameScreen.worldWidth)) {
              actor.posX = GameCanvas.toFixed(GameScreen.worldWidth);
            }

            if (actor.posY < 0) {
              actor.posY = 0;
            } else if (actor.posY > GameCanvas.toFixed(GameScreen.worldHeight)) {
              actor.posY = GameCanvas.toFixed(GameScreen.worldHeight);
            }
          }

          // accumX is added after the clamp, so this drift is not limited by it.
          if (GameScreen.isScrolling()) {
            actor.posX += GameCanvas.mulFixed(actor.accumX, GameScreen.timeScale);
          }

          // Tile position and bounds are derived from the final fixed-point position, so they must
          // be recomputed after every move above.
          actor.pixelX = GameCanvas.fromFixed(actor.posX);
          actor.pixelY = GameCanvas.fromFixed(actor.posY);
          actor.computeBounds();

          if (actor.cooldownTicks > 0) {
            actor.cooldownTicks -= 1;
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
    for (Engine actor = firstDrawn; actor != null; actor = actor.nextDrawn) {
      // Sockets are skipped here and updated by tickSockets, so callers can run them in a
      // separate pass.
      if (!actor.isSocket()) {
        actor.updateAndDraw();
      }
    }
  }

  static void drawActors() {
    for (Engine actor = firstDrawn; actor != null; actor = actor.nextDrawn) {
      if (actor.animator != null && actor.hasFlag(4096) && !actor.hasFlag(32)) {
        boolean visible = false;
        // With flag 4, kinds 1 and 2 are drawn whenever the player's action is not 21. Otherwise
        // only the kinds listed are drawn.
        if (actor.hasFlag(4)) {
          if (((actor.kind != 1) && (actor.kind != 2))
              || (player.actionId == 21)) {
            if ((actor.kind == 2)
                || (actor.kind == 6)
                || ((actor.kind == 16) && (actor.actionId == 1000))
                || (actor.kind == 11)
                || (actor.kind == 64) || (actor.kind == 26)
                || (actor.kind == 61)) {
              visible = true;
            }
          } else {
            visible = true;
          }
        } else if ((actor.kind == 1) || (actor.kind == 2)) {
          // Looks up the 12-pixel cell one pixel below the bottom edge; a bottom of 35 gives row
          // 36 / 12 = 3.
          int cell = tileAt(actor.pixelX / 12,
              (actor.bounds[3] + 1) / 12);
          if (((cell == 2) || (cell == 1)
              || (isSlope(cell)))
              && (actor.stateMode != 196608)) {
            visible = true;
          }

          // Sequence 71 is never drawn here, whatever the cell.
          if (actor.animator.getSequenceIndex() == 71) {
            visible = false;
          }
        }
        if (visible) {
          actor.animator.getSprite().draw(GameCanvas.currentGraphics,
              0, actor.pixelX - originX,
              actor.pixelY - originY, 0);
        }
      }
    }
  }

  private boolean isSocket() {
    if (kind == 57 && actionId == 1001) {
      return true;
    }
    return false;
  }

  static void tickSockets() {
    for (Engine actor = firstDrawn; actor != null; actor = actor.nextDrawn) {
      if (actor.isSocket()) {
        actor.updateAndDraw();
      }
    }
  }

  static void clearAll() {
    // destroy unlinks from both lists, so each loop ends. The second loop catches actors that are
    // only on the draw list. Passing false keeps id out of goneIds.
    while (firstEntity != null) {
      firstEntity.destroy(false);
    }

    while (firstDrawn != null) {
      firstDrawn.destroy(false);
    }
  }

  private static void insertInUpdateOrder(Engine entity) {
    Engine prev = null;
    Engine cur;
    // Equal keys go after existing entries, so insertion among ties keeps arrival order.
    for (cur = firstEntity; (cur != null); cur = cur.nextActor) {
      if ((entity.updateOrder < cur.updateOrder)
          || ((entity.updateOrder == cur.updateOrder) && (entity.id < cur.id))) {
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

  private static int insertInDrawOrder(Engine entity) {
    Engine prev = null;
    Engine cur = firstDrawn;
    int offset = 0;
    // The returned offset is counted only in top-down mode; otherwise it is always 0.
    if (isTopDown()) {
      while (cur != null) {
        if ((entity.drawLayer < cur.drawLayer)
            || ((entity.drawLayer == cur.drawLayer) && (entity.posY < cur.posY))) {
          break;
        }

        prev = cur;
        cur = cur.nextDrawn;
        offset++;
      }
    } else {
      while (cur != null) {
        if ((entity.drawLayer < cur.drawLayer)
            || ((entity.drawLayer == cur.drawLayer) && (entity.id < cur.id))) {
          break;
        }

        prev = cur;
        cur = cur.nextDrawn;
      }
    }

    entity.prevDrawn = prev;
    entity.nextDrawn = cur;
    if (prev == null) {
      firstDrawn = entity;
    } else {
      prev.nextDrawn = entity;
    }
    if (cur != null) {
      cur.prevDrawn = entity;
    }
    return offset;
  }

  /**
   * Only the neighbours are checked, so this relies on the rest of the update list already being
   * in order.
   */
  private static void reinsertInUpdateOrder(Engine entity) {
    if (((entity.nextActor != null)
        && ((entity.updateOrder > entity.nextActor.updateOrder)
            || (entity.updateOrder == entity.nextActor.updateOrder
                && entity.id > entity.nextActor.id)))
        || ((entity.prevActor != null)
            && ((entity.updateOrder < entity.prevActor.updateOrder)
                || (entity.updateOrder == entity.prevActor.updateOrder
                    && entity.id < entity.prevActor.id)))) {
      entity.unlinkFromUpdateList();
      insertInUpdateOrder(entity);
    }
  }

  /**
   * Returns the new draw-list index only in top-down mode and only when the actor moved; otherwise
   * -1. updateActors relies on this to resume its scan.
   */
  static int reinsertInDrawOrder(Engine entity) {
    if (isTopDown()) {
      if (((entity.nextDrawn != null)
          && ((entity.drawLayer > entity.nextDrawn.drawLayer)
              || (entity.drawLayer == entity.nextDrawn.drawLayer
                  && entity.posY > entity.nextDrawn.posY)))
          || ((entity.prevDrawn != null)
              && ((entity.drawLayer < entity.prevDrawn.drawLayer)
                  || (entity.drawLayer == entity.prevDrawn.drawLayer
                      && entity.posY < entity.prevDrawn.posY)))) {
        entity.unlinkFromDrawList();
        return insertInDrawOrder(entity);
      }
    } else if (((entity.nextDrawn != null)
        && ((entity.drawLayer > entity.nextDrawn.drawLayer)
            || (entity.drawLayer == entity.nextDrawn.drawLayer
                && entity.id > entity.nextDrawn.id)))
        || ((entity.prevDrawn != null)
            && ((entity.drawLayer < entity.prevDrawn.drawLayer)
                || (entity.drawLayer == entity.prevDrawn.drawLayer
                    && entity.id < entity.prevDrawn.id)))) {
      entity.unlinkFromDrawList();
      insertInDrawOrder(entity);
    }
    return -1;
  }

  final void destroy(boolean logRemoval) {
    unlinkFromUpdateList();
    unlinkFromDrawList();
    // Flag 8192 marks the actor as destroyed.
    setFlag(8192);
    target = null;
    // Actors with flag 16384 belong to a script: their id is the key in scriptById, and their
    // last attribute indexes GameScreen.scripts.
    if ((hasFlag(16384))) {
      GameScreen.scriptById.remove(new Integer(id));
      GameScreen.scripts[attributes[attributes.length - 1]] = null;
    } else if (logRemoval) {
      // Otherwise, when asked, id is appended to goneIds at goneCount.
      goneIds[goneCount++] = (short) id;
    }
    GameScreen.scriptCache.remove(new Integer(id));
  }

  final void remove() {
    destroy(true);
  }

  private void unlinkFromUpdateList() {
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


   // Removes this actor from the doubly linked draw list
   private void unlinkFromDrawList() {
      // With no previous node, this actor was the head, so firstDrawn moves to the next one. nextDrawn
      // is the forward link and prevDrawn the backward one.
      if (this.prevDrawn != null) {
         this.prevDrawn.nextDrawn = this.nextDrawn;
      } else {
         firstDrawn = this.nextDrawn;
      }

      if (this.nextDrawn != null) {
         this.nextDrawn.prevDrawn = this.prevDrawn;
      }

      // Links are cleared so the actor can be relinked without stale neighbours.
      this.nextDrawn = null;
      this.prevDrawn = null;
   }

   /**
    * Looks up an actor by id. An id of 0 or less always gives null. A new actor is spawned only
    * when none exists, create is true, attributes exist, and attrs[4] does not have both 0x8000
    * and 0x2000 set.
    */
   public static Engine findActor(int id, boolean create) {
      Engine actor = null;
      short[] attrs;
      if (id > 0 && (actor = (Engine)GameScreen.scriptCache.get(new Integer(id))) == null && create
            && (attrs = (short[])GameScreen.scriptById.get(new Integer(id))) != null
            && !((attrs[4] & 0x8000) != 0 && (attrs[4] & 0x2000) != 0)) {
         actor = fromSpec(attrs);
      }

      return actor;
   }

   /**
    * An id of 0 or less gives null without a lookup.
    */
   public static short[] lookupAttributes(int id) {
      return id > 0 ? (short[])GameScreen.scriptById.get(new Integer(id)) : null;
   }

   /**
    * The tile coordinates are derived from the new pixel position. The animator, when present, is
    * placed relative to originX and originY, so those must already hold the current origin.
    */
   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.pixelX = GameCanvas.fromFixed(this.posX);
      this.pixelY = GameCanvas.fromFixed(this.posY);
      if (this.animator != null) {
         this.animator.setPosition(this.pixelX - originX, this.pixelY - originY);
      }

   }

   /**
    * Sets up an actor by kind after its attributes are in place. Every path ends by recomputing
    * bounds and zone, except kind 59 with attributes[11] other than 1, which returns early and
    * skips both.
    */
   private void initByKind() {
      // GameScreen.difficulty indexes a two-entry table, so it must be 0 or 1. The same holds for
      // hitCost.
      this.actionPoints = startPoints[GameScreen.difficulty];
      this.hitRadius = 0;
      // This is set before the switch so each kind can keep or override it.
      if (this.hasFlag(4)) {
         this.drawLayer = 101;
      }

      switch(this.kind) {
      case 0:
         this.playSequence(this.attributes[6], 0);
         // With flag 4 set and attributes[8] <= 0, the 101 set above is kept.
         if (this.attributes[8] > 0 || !this.hasFlag(4)) {
            this.drawLayer = this.attributes[8];
         }

         this.activeRange = 2;
         if (this.hasStateBit(1)) {
            this.vars[0] = 1;
         }

         if (GameScreen.isScrolling()) {
            this.setFlag(1048576);
            if (this.attributes[7] == 35) {
               this.drawLayer = 102;
            }
         }
         break;
      case 1:
         this.setFlag(256);
         this.playSequence(this.attributes[6], 2);
         // With attributes[6] equal to 0, no images or sprite are loaded and firstHero is not
         // set.
         if (this.attributes[6] == 0) {
            this.changeState(393216, 38);
         } else {
            firstHero = this;
            activeCount = 5;
            this.trailMarks = new int[20][5];
            Image frameImage;
            trailWidth = (frameImage = GameScreen.loadImage(GameScreen.sprites[11], 0, 0, 0)).getWidth();
            trailHeight = frameImage.getHeight();
            // One int per pixel with row stride equal to the width. A 16x8 frame needs 128
            // entries. The arrays are static, so the latest actor of this kind replaces them.
            trailPixels = new int[trailWidth * trailHeight];
            GameCanvas.readImageRgb(frameImage, trailPixels, 0, trailWidth, 0, 0, trailWidth, trailHeight);
            Image altImage;
            altWidth = (altImage = GameScreen.loadImage(GameScreen.sprites[11], 1, 0, 0)).getWidth();
            altHeight = altImage.getHeight();
            altPixels = new int[altWidth * altHeight];
            GameCanvas.readImageRgb(altImage, altPixels, 0, altWidth, 0, 0, altWidth, altHeight);
            this.setStateData(GameScreen.stateTables[1], 0);
            // Flag 4 makes this actor the player here, but in kind 2 flag 4 makes it the partner.
            if (this.hasFlag(4)) {
               this.changeState(393216, 0);
               this.direction = 0;
               player = this;
            } else {
               this.changeState(327680, 200, 0);
               partner = this;
            }
         }
         break;
      case 2:
         secondHero = this;
         this.setFlag(256);
         // Flag 1 is saved and handed back to setFacingLeft afterwards, so probing frame rects of
         // sequence 37 leaves it as it was. The loop stops at the first frame whose buffer[0]
         // differs from buffer[2]. The shared static buffer is overwritten.
         boolean savedFlag = this.hasFlag(1);
         this.setFacingLeft(false);
         this.animator.play(37, 1);
         int frameCount = this.animator.getFrameCount();

         for(int frame = 0; frame < frameCount; ++frame) {
            this.sprite.getFrameRect(37, frame, 1, probeRect, this.flags);
            if (probeRect[0] != probeRect[2]) {
               break;
            }
         }

         this.setFacingLeft(savedFlag);
         this.playSequence(this.attributes[6], 2);
         this.trailMarks = new int[20][5];
         this.setStateData(GameScreen.stateTables[1], 0);
         if (this.hasFlag(4)) {
            this.changeState(524288, 15);
            partner = this;
            this.direction = 0;
         } else {
            player = this;
            this.changeState(65536, 0, 0);
         }

         this.hitRadius = 48;
         break;
      case 3:
         this.setFlag(256);
         break;
      case 4:
         if (GameScreen.isScrolling()) {
            this.setFlag(1048576);
         }

         this.setFlag(64);
         break;
      case 6:
         if (!this.hasFlag(4)) {
            // animTable has 9 entries, so attributes[11] must be in 0..8.
            this.playSequence(animTable[this.attributes[11]], 2);
            this.setStateData(GameScreen.stateTables[2], 1);
         } else {
            this.setStateData(GameScreen.stateTables[2], 0);
            this.direction = this.attributes[14];
            this.playSequence(this.attributes[6], 0);
            this.changeState(393216, 1000);
         }

         // The base range is 180 when state bit 1 is set or the type is 8, 150 for type 7, and 110
         // otherwise.
         if (!this.hasStateBit(1) && this.attributes[11] != 8) {
            if (this.attributes[11] == 7) {
               this.vars[2] = 150;
            } else {
               this.vars[2] = 110;
            }
         } else {
            this.vars[2] = 180;
         }

         // The range is raised to cover the larger magnitude of the two offsets. This must happen
         // before they are turned into absolute positions below.
         if (GameCanvas.absValue(this.attributes[7]) > this.vars[2]) {
            this.vars[2] = GameCanvas.absValue(this.attributes[7]);
         }

         if (GameCanvas.absValue(this.attributes[8]) > this.vars[2]) {
            this.vars[2] = GameCanvas.absValue(this.attributes[8]);
         }

         // The offsets in attributes[7] and [8] are rewritten in place into absolute tile X
         // positions. For example, pixelX 40 and an offset of -30 give 10. Running this setup twice
         // on the same array shifts them twice.
         this.attributes[7] += this.pixelX;
         this.attributes[8] += this.pixelX;
         this.timer = 1000L;
         if (this.attributes[11] == 4) {
            this.activeRange = 2;
         } else if (this.attributes[11] == 0 && this.hasFlag(4)) {
            this.actionPoints = 60;
         }
         break;
      case 7:
         this.playSequence(this.attributes[6], 2);
         this.setStateData(GameScreen.stateTables[5], 0);
         break;
      case 8:
         this.playSequence(this.attributes[6], 2);
         this.setStateData(GameScreen.stateTables[11], 1);
         this.actionPoints = 1;
         break;
      case 9:
         this.setStateData(GameScreen.stateTables[4], 0);
         break;
      case 10:
         this.setStateData(GameScreen.stateTables[3], 0);
         if (this.attributes[6] == 0) {
            this.changeState(0, 1007, 0);
         }

         this.playSequence(this.attributes[6], 0);
         break;
      case 11:
         this.playSequence(this.attributes[6], 0);
         this.palette = this.attributes[7];
         this.setStateData(GameScreen.stateTables[10], 0);
         if (this.attributes[7] == 1) {
            this.changeState(0, 1005, 0);
            this.activeRange = 10;
         }
         break;
      case 15:
         this.drawLayer = 150;
         this.playSequence(this.attributes[6], 0);
         break;
      case 16:
         this.playSequence(this.attributes[6], 2);
         this.setStateData(GameScreen.stateTables[8], 1);
         if (GameScreen.isScrolling()) {
            this.setFlag(1048576);
         }
         break;
      case 20:
         if (GameScreen.isScrolling()) {
            this.setFlag(1048576);
         }

         if (this.sprite != null) {
            this.playSequence(this.attributes[6], 0);
         }
         break;
      case 21:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[13], 1);
         break;
      case 23:
         this.playSequence(this.attributes[6], 2);
         this.vars[0] = 255;
         break;
      case 24:
         this.setStateData(GameScreen.stateTables[16], 0);
         break;
      case 26:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[18], 1);
         this.attributes[7] += this.pixelX;
         this.attributes[8] += this.pixelX;
         if (this.hasFlag(4)) {
            this.changeState(393216, 1000);
            this.actionPoints = 60;
         }
         break;
      case 27:
         this.playSequence(this.attributes[6], 2);
         this.setStateData(GameScreen.stateTables[19], 1);
         // Bounds must be computed before their edge is copied. Flag 1 selects bounds[2],
         // otherwise bounds[0].
         this.computeBounds();
         this.vars[4] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
         this.vars[5] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
         if (this.actionId == 1022) {
            this.timer = this.attributes[12];
         } else if (this.actionId == 1027) {
            this.timer = 30L;
            this.vars[6] = this.pixelX;
            this.vars[7] = this.pixelY - this.attributes[15];
            this.vars[8] = 0;
            this.vars[9] = -90;
         }
         break;
      case 28:
         this.playSequence(this.attributes[6], 0);
         this.actionId = 1003;
         break;
      case 29:
         this.playSequence(this.attributes[6], 2);
         this.setStateData(GameScreen.stateTables[21], 1);
         this.drawLayer = 82;
         if (this.attributes[9] != -1) {
            this.changeState(0, 1005, 0);
         }
         break;
      case 30:
         this.setFlag(256);
         break;
      case 31:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[22], 1);
         break;
      case 33:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[24], 1);
         this.timer = this.attributes[7];
         break;
      case 34:
         this.actionPoints = 1;
         if (!this.hasFlag(4)) {
            this.playSequence(this.attributes[6], 0);
            this.setStateData(GameScreen.stateTables[23], 1);
            this.timer = this.attributes[8];
            if (this.actionId == 1000) {
               // With hitCost at 10, this gives 20.
               this.actionPoints = hitCost[GameScreen.difficulty] << 1;
            }
         }
         break;
      case 36:
         activePlayer = this;
         player = this;
         this.setFlag(256);
         this.setStateData(GameScreen.stateTables[27], 0);
         this.hitRadius = 48;
         // playerMarker is static, so only the first actor of this kind creates it. Later ones
         // reuse it.
         if (playerMarker == null) {
            (playerMarker = createActor(15, 24, player.pixelX, player.pixelY, 0, 0, 0)).setFlag(this.flags);
            playerMarker.timer = 3000L;
         }
         break;
      case 37:
         if (this.attributes[6] <= 2) {
            this.playSequence(0, 0);
         } else {
            this.playSequence(this.attributes[6], 0);
         }

         this.setStateData(GameScreen.stateTables[26], 1);
         this.playSequence(this.attributes[6], 0);
         this.setFlag(1048576);
         if (this.attributes[6] == 7) {
            this.hitRadius = 36;
         }
         break;
      case 38:
         this.setStateData(GameScreen.stateTables[28], 0);
         this.setFlag(64);
         break;
      case 39:
         this.setStateData(GameScreen.stateTables[29], 0);
         this.hitRadius = 48;
         this.timer = 5000L;
         break;
      case 40:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[30], 1);
         this.hitRadius = 36;
         this.setFlag(1048640);
         this.setVelX(GameCanvas.toFixed(this.attributes[7]));
         this.setVelY(GameCanvas.toFixed(this.attributes[8]));
         break;
      case 41:
         if (this.hasFlag(16384)) {
            break;
         }

         if (this.attributes[10] == 11) {
            this.playSequence(this.attributes[6], 0);
         } else {
            // mechanismSequences has 16 entries, so attributes[10] must be 0..15. Type 11 uses
            // attributes[6] instead.
            this.playSequence(mechanismSequences[this.attributes[10]], 0);
         }

         this.setStateData(GameScreen.stateTables[31], 1);
         if (this.hasFlag(4)) {
            this.direction = this.attributes[11];
            if (this.attributes[10] == 11) {
               this.updateOrder = 102;
            }
         } else if (this.actionId == 1004) {
            this.drawLayer = 79;
         }

         if (this.actionId != 1009 && this.actionId != 1010) {
            break;
         }

         this.timer = this.attributes[8];
         this.vars[4] = this.posX;
         this.vars[5] = this.posY;
         break;
      case 42:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[32], 1);
         this.timer = 0L;
         this.drawLayer = 80;
         break;
      case 43:
         // foeTypeSequences has 4 entries, so attributes[10] must be 0..3.
         this.playSequence(foeTypeSequences[this.attributes[10]], 0);
         this.setStateData(GameScreen.stateTables[33], 1);
         this.timer = this.attributes[8];
         if (this.attributes[10] == 2) {
            int speedX = GameCanvas.toFixed(this.attributes[13]);
            // Flag 1 reverses the horizontal speed.
            this.setVelX(this.hasFlag(1) ? -speedX : speedX);
         }

         // Type 1 turns attributes[11] and [12] into absolute rows. Types 2 and 3 turn them into
         // absolute columns. Like kind 6, this is done in place.
         if (this.attributes[10] == 1) {
            this.attributes[11] += this.pixelY;
            this.attributes[12] += this.pixelY;
         } else if (this.attributes[10] == 2 || this.attributes[10] == 3) {
            this.attributes[11] += this.pixelX;
            this.attributes[12] += this.pixelX;
         }
         break;
      case 44:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[34], 0);

         for(int i = 0; i < 10; ++i) {
            // changeState runs once for every entry of checkpointIds equal to id, so duplicate entries
            // repeat it.
            if (this.id == checkpointIds[i]) {
               this.changeState(0, 1002, 0);
            }
         }
         break;
      case 45:
         this.playSequence(this.attributes[6], 0);
         if (this.attributes[6] <= 3) {
            this.playSequence(0, 0);
         }

         this.setStateData(GameScreen.stateTables[35], 1);
         if (this.actionId == 1000) {
            this.playSequence(this.attributes[6], 0);
         }

         if (this.actionId == 1002) {
            this.drawLayer = 149;
         } else {
            this.drawLayer = 79;
         }
         break;
      case 46:
         this.actionPoints = 1;
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[36], 1);
         if (this.attributes[6] == 9 || this.attributes[6] == 7) {
            this.setFlag(1048576);
         }

         this.hitRadius = 36;
         break;
      case 47:
         this.playSequence(this.attributes[6], 0);
         this.setFlag(64);
         break;
      case 48:
         this.playSequence(this.attributes[6], 0);
         this.setFlag(64);
         if (this.animator.getSequenceIndex() == 1) {
            this.drawLayer = 150;
         }
         break;
      case 49:
         if (this.attributes[6] == 55) {
            this.playSequence(this.attributes[6], 0);
         } else {
            this.actionPoints = this.attributes[9];
            if (this.hasFlag(4)) {
               this.vars[0] = 58;
               this.vars[1] = 53;
            } else {
               this.vars[0] = 59;
               this.vars[1] = 67;
            }
         }

         this.drawLayer = 100;
         break;
      case 50:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[38], 1);
         break;
      case 52:
         this.setFlag(4194304);
         if (this.attributes[7] == 0) {
            this.hasFlag(1);
            this.vars[1] = GameCanvas.degreesToAngle(this.attributes[14]) / 10;
         }

         int activeSlots = 0;

         for(int slot = 0; slot < 4; ++slot) {
            if (this.attributes[slot + 8] > 0) {
               ++activeSlots;
            }
         }

         // Precedence makes this (fullTurn / activeSlots) << 1, which is twice one slot's share
         // of the range. With 4 active slots that is half the range. At least one of
         // attributes[8..11] must be positive, or the division by zero throws ArithmeticException.
         this.vars[2] = GameCanvas.degreeToFixed(GameCanvas.fullTurn / activeSlots << 1);
         break;
      case 53:
         // With flag 16384 set, the setup is skipped, but bounds and zone are still recomputed
         // below.
         if (this.hasFlag(16384)) {
            break;
         }

         this.actionId = 1000;
         this.actionPoints = 0;
         this.direction = 0;
         this.setFlag(32);
         // The zone must exist before it is split. vars[0] is a quarter of its width and
         // vars[1] a fifth of its height.
         this.computeZone();
         this.vars[0] = (this.zone[2] - this.zone[0]) / 4;
         this.vars[1] = (this.zone[3] - this.zone[1]) / 5;

         // Creates attributes[9] children, each with one follower that targets it. Each child's
         // updateOrder is one more than this actor's.
         for(int n = 0; n < this.attributes[9]; ++n) {
            Engine child;
            (child = createActor(53, 166, this.pixelX, this.pixelY, 0, 0, 0)).setFlag(292);
            child.actionId = 1005;
            child.updateOrder = this.updateOrder + 1;
            child.drawLayer = 101;
            child.target = this;
            Engine follower;
            (follower = createActor(15, 22, 0, 0, 0, 0, 0)).target = child;
            follower.setFlag(288);
            follower.actionId = 1000;
         }
         break;
      case 54:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[39], 1);
         break;
      case 55:
         if (this.hasFlag(4)) {
            this.changeState(393216, 1000);
            this.playDirectional(0, this.direction, 0);
            this.actionPoints = 20;
         }
         break;
      case 57:
         this.playSequence(this.attributes[6], 0);
         if (this.hasStateBit(1)) {
            this.actionId = 1001;
            this.updateOrder = 101;
            if (this.attributes[6] == 1) {
               this.setFlag(32);
            }
         } else if (this.hasStateBit(4)) {
            this.actionId = 1002;
         } else {
            this.actionId = 1000;
            this.updateOrder = 102;
         }

         this.activeRange = 2;
         break;
      case 58:
         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[42], 1);
         this.setFlag(1048576);
         // Flag 1 gives positive X velocity, and flag 2 gives negative Y velocity.
         this.setVelX((this.hasFlag(1) ? 1 : -1) * GameCanvas.toFixed(this.attributes[8]));
         this.setVelY((!this.hasFlag(2) ? 1 : -1) * GameCanvas.toFixed(this.attributes[9]));
         break;
      case 59:
         if (this.attributes[11] != 1) {
            return;
         }

         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[43], 1);
         this.timer = this.attributes[8];
         this.actionPoints = 30;
         this.vars[4] = this.posX;
         this.vars[5] = this.posY;
         break;
      case 61:
         if (this.attributes[12] == 2 || this.attributes[12] == 3) {
            this.playSequence(this.attributes[6], 0);
            this.changeState(393216, 1000);
            this.actionPoints = 60;
            this.timer = this.attributes[8];
            this.direction = this.attributes[13];
            break;
         }

         this.playSequence(this.attributes[6], 0);
         this.setStateData(GameScreen.stateTables[44], 1);
         this.timer = 1000L;
         if (GameScreen.isScrolling()) {
            this.setFlag(1048576);
         }
         break;
      case 64:
         if (this.attributes[12] != 1) {
            break;
         }

         // formationLeader is cleared before the pool is built and set to this actor only after
         // arrangeUnits.
         if (formationLeader != null) {
            formationLeader = null;
         }

         this.actionPoints = 60;
         this.playSequence(this.attributes[6], 1);
         this.setStateData(GameScreen.stateTables[45], 1);
         int poolSize = this.attributes[8] * this.attributes[9];
         // The pool is static and sized from attributes[8] * attributes[9] only while it is still
         // null. A later actor of this kind reuses the first array whatever its own product is. A
         // product of zero or less leaves the pool unallocated.
         if (poolSize > 0 && actorPool == null) {
            actorPool = new Engine[poolSize];
         }

         this.direction = this.attributes[10];
         if (actorPool != null) {
            int length = actorPool.length;

            // Every slot but the middle one gets a new unit
            for(int index = 0; index < length; ++index) {
               // Shift binds looser than minus, so this is (length - 1) >> 1. With length 5, index
               // 2 is skipped; with length 4, index 1 is. That slot is not filled here.
               if (index != length - 1 >> 1) {
                  actorPool[index] = createActor(6, this.animator.getSequenceIndex(), 0, 0, this.flags, 0, 15);
                  actorPool[index].changeState(393216, 1043);
                  actorPool[index].attributes[11] = -1;
               }
            }

            arrangeUnits(this, 1043);
         }

         formationLeader = this;
         this.timer = 2000L;
         break;
      default:
         if (this.sprite != null) {
            this.playSequence(this.attributes[6], 0);
         }
      }

      this.computeBounds();
      this.computeZone();
   }

   static int scaleByTime(int value) {
      return GameCanvas.mulFixed(value, GameScreen.timeScale);
   }

   /**
    * Draws through the animator. Kinds 6 and 61 always draw with drawScale reset to 0.
    */
   private void drawAnimator() {
      if (this.kind == 61 || this.kind == 6) {
         this.drawScale = 0;
      }

      // The push here and the pop after drawing test the same field, which draw cannot change.
      // Each push is therefore matched by exactly one pop.
      if (this.drawScale != 0) {
         GameCanvas.setFlag(11);
         GameCanvas.setAttribute(11, 1, this.drawScale);
         GameCanvas.setAttribute(11, 2, -1);
      }

      this.animator.draw();
      if (this.drawScale != 0) {
         GameCanvas.clearMaskedFlags();
      }

   }

   /**
    * Only switchTimer, switchDuration and leverPulled are reset. spritePixelsLoaded and the other statics keep their values.
    */
   public static void resetGlobals() {
      switchTimer = 0;
      switchDuration = 0;
      leverPulled = false;
   }

    public final void updateAndDraw() {
        if (hasFlag(2048)) {
            return;
        }
        if (kind == 30) {
            if (heldRope == null) {
                if (secondHeroSag > 0)
                    secondHeroSag -= 5;

                if (firstHeroSag > 0)
                    firstHeroSag -= 5;

            }
            if (target != null) {
                if (attributes[7] == 1) {
                    // A straight tether is drawn unless this is the active target and state bit 1
                    // is clear.
                    if ((heldRope != this) || hasStateBit(1)) {
                        drawOutlinedLine(pixelX, pixelY, target.pixelX, target.pixelY, 14993258, 10649655, 7030815);
                    } else {
                        int fromY = pixelY;
                        int fromX = pixelX;
                        int toX = target.pixelX;
                        int toY = target.pixelY;
                        int j, k;
                        // row 0 holds x coordinates, row 1 y coordinates of the chain points
                        int points[][] = new int[2][4];
                        points[0][0] = fromX;
                        points[1][0] = fromY;
                        points[0][1] = toX;
                        points[1][1] = toY;
                        // Screen y grows downward, so j is the lower of the two endpoints. The
                        // hanging offsets are clamped so points 2 and 3 never drop below it.
                        j = GameCanvas.maxValue(points[1][0], points[1][1]);
                        // Offsets grow 5 px per frame up to 20 while this is the active target.
                        // They shrink by 5 above when there is no active target.
                        if (secondHeroSag < 20) {
                            secondHeroSag += 5;
                        }
                        if (firstHeroSag < 20) {
                            firstHeroSag += 5;
                        }

                        // Points 2 and 3 are set only while the linked actor plays sequence 71.
                        // Otherwise their x stays 0, they sort first, and segments starting at
                        // them are skipped below.
                        if (secondHero.animator.getSequenceIndex() == 71) {
                            points[0][2] = GameCanvas.fromFixed(secondHero.posX);
                            if (GameCanvas.fromFixed(secondHero.posY) + secondHeroSag > j) {
                                secondHeroSag = j - GameCanvas.fromFixed(secondHero.posY);
                            }
                            points[1][2] = GameCanvas.fromFixed(secondHero.posY) + secondHeroSag;
                        }
                        if (firstHero.animator.getSequenceIndex() == 71) {
                            points[0][3] = GameCanvas.fromFixed(firstHero.posX);
                            if (GameCanvas.fromFixed(firstHero.posY) + firstHeroSag > j) {
                                firstHeroSag = j - GameCanvas.fromFixed(firstHero.posY);
                            }
                            points[1][3] = GameCanvas.fromFixed(firstHero.posY) + firstHeroSag;
                        }

                        // The result is used as indices into points[0], so segments join the
                        // points in x order.
                        int order[] = GameCanvas.sortedOrder(points[0]);
                        for (j = 0; j < 3; j++) {
                            k = order[j];
                            if (points[0][k] != 0) {
                                drawOutlinedLine(points[0][k], points[1][k], points[0][order[j + 1]], points[1][order[j + 1]], 14993258, 10649655,
                                        7030815);
                            }
                        }
                    }
                }
                if (target.kind == 54) {
                    drawOutlinedLine(pixelX, pixelY, target.pixelX, target.pixelY, 16777215, 13158600, 8224125);
                }
            }
        } else if (kind == 20 && attributes[6] > 0 && attributes[9] == 1) {
            Engine to = findActor(attributes[6], false);
            if (to != null)
                drawOutlinedLine(pixelX, pixelY, to.pixelX, to.pixelY, 16777215, 16777215, 16777215);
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
        animator.setPosition(pixelX - originX, pixelY - originY);
        if (GameScreen.levelIndex == 18 && kind == 64) {
            // A 96 x 80 box centred on this actor is rebuilt on every draw.
            leaderArea = new int[4];
            leaderArea[0] = pixelX - 48;
            leaderArea[1] = pixelY - 40;

            leaderArea[2] = pixelX + 48;
            leaderArea[3] = pixelY + 40;
        }
        int x = 0, y = 0;
        animator.getSprite().setPalette(palette);
        switch (kind) {
            case 0:
                if (vars[0] > 0) {
                    // The shared sprite takes palette vars[0] only for this draw and goes back
                    // to palette 0 afterwards.
                    GameScreen.sprites[attributes[7]].setPalette(vars[0]);
                    drawAnimator();
                    GameScreen.sprites[attributes[7]].setPalette(0);
                    break;
                }
                if (attributes[7] == 4 && GameScreen.levelIndex == 15) {
                    GameScreen.sprites[4].setMapping(0);
                    GameScreen.sprites[4].setPalette(1);
                } else if (attributes[7] == 16 && GameScreen.levelIndex > 2) {
                    drawScale = 60;
                }
                drawAnimator();
                break;
            case 1:
                if (hasStateBit(128)) {
                    if (effectTicks > 0) {
                        if (!GameScreen.frozen) {
                            effectTicks--;
                        }
                        animator.getSprite().setPalette(effectTicks % 2);
                    } else {
                        clearStateBit(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasStateBit(256) && actionId != 54) {
                    if (effectTicks > 0) {
                        if (!GameScreen.frozen) {
                            effectTicks--;
                        }
                    } else {
                        clearStateBit(256);
                    }
                    // blink: skip drawing on some frames
                    if (effectTicks >= 0 && effectTicks % 5 > 3) {
                        break;
                    }
                } else if (focusEntity == this && !GameScreen.isScrolling()) {
                    animator.getSprite().setPalette(2);
                } else {
                    animator.getSprite().setPalette(0);
                }
                if (animator.getSequenceIndex() == 71) {
                    // The sprite is shifted by the hanging offset only for this draw and restored,
                    // so the stored position is unchanged.
                    animator.posY += firstHeroSag;
                    drawAnimator();
                    animator.posY -= firstHeroSag;
                    break;
                }
                drawAnimator();
                break;
            case 2:
                if (hasStateBit(128)) {
                    if (effectTicks > 0) {
                        if (!GameScreen.frozen) {
                            effectTicks--;
                        }
                        // Kind 2 cycles three frames where kind 1 cycles two, and it resets to
                        // frame 0 after drawing (below).
                        animator.getSprite().setPalette(effectTicks % 3);
                    } else {
                        clearStateBit(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasStateBit(256) && actionId != 54) {
                    if (effectTicks > 0) {
                        if (!GameScreen.frozen) {
                            effectTicks--;
                        }
                    } else {
                        clearStateBit(256);
                    }
                    if (effectTicks >= 0 && effectTicks % 5 > 3) {
                        break;
                    }
                } else if (focusEntity == this && !GameScreen.isScrolling()) {
                    animator.getSprite().setPalette(3);
                } else {
                    animator.getSprite().setPalette(0);
                }
                if (animator.getSequenceIndex() == 71) {
                    animator.posY += secondHeroSag;
                    drawAnimator();
                    animator.posY -= secondHeroSag;
                } else {
                    drawAnimator();
                }
                animator.getSprite().setPalette(0);
                break;
            case 6:
                if (attributes[11] != 7 && attributes[11] != 8) {
                    GameScreen.sprites[4].setMapping(-1);
                    GameScreen.sprites[4].setPalette(0);
                } else {
                    GameScreen.sprites[4].setMapping(0);
                    GameScreen.sprites[4].setPalette(1);
                }
                drawAnimator();
                break;
            case 10:
                drawAnimator();
                break;
            case 11:
                if (direction != 0 && direction != 1 || !isTopDown()) {
                    x = animator.posX;
                    y = animator.posY;
                    int _x = x;
                    // extract the sprite pixels once per type, making the transparent colour magenta
                    if (!spritePixelsLoaded || cachedSpriteType != this.attributes[7]) {
                        int local = 0;
                        if (this.attributes[7] == 1) {
                            local = 1;
                        }
                        int imageIndex = this.animator.getSprite().getImageIndex(local, 0);
                        spriteWidth = this.animator.getSprite().getImageWidth(imageIndex);
                        spriteHeight = this.animator.getSprite().getImageHeight(imageIndex);
                        spritePixels = this.animator.getSprite().getImagePixels(imageIndex);
                        for (local = 0; local < spritePixels.length; local++) {
                            if (spritePixels[local] == -524040)
                                spritePixels[local] = 16711935;
                        }
                        spritePixelsLoaded = true;
                    }
                    // The unary minus applies before the shift, so this rounds toward negative
                    // infinity: a height of 15 gives yF -8 but ph 7.
                    int yF = -spriteHeight >> 1, pw = spriteWidth >> 1, ph = spriteHeight >> 1;
                    // The rotated image is rebuilt only when there is none yet or the sprite type
                    // changed. Otherwise the one from the last move is reused.
                    if (rotatedPixels == null || cachedSpriteType != this.attributes[7]) {
                        rotatedPixels = GameScreen.rotateSprite(spritePixels, spriteWidth, spriteHeight, pw, ph, GameCanvas.degreesToAngle(this.vars[0]), scratchBuffer);
                        cachedSpriteType = this.attributes[7];
                    }
                    // rolls the sprite according to the distance moved
                    if (this.velX != 0 || this.posX != this.prevPosX || this.posY != this.prevPosY) {
                        int rollSpeed = this.velX;
                        if (GameScreen.isScrolling()) {
                            // During a transition velX is ignored. The roll uses the larger axis
                            // gap to the end point, with its sign: posX-prevPosX of -30 and
                            // posY-prevPosY of 10 give -30.
                            int gapX = GameCanvas.absValue(this.posX - this.prevPosX);
                            int gapY = GameCanvas.absValue(this.posY - this.prevPosY);
                            if (gapX >= gapY) {
                                rollSpeed = signum(this.posX - this.prevPosX) * gapX;
                            } else {
                                rollSpeed = signum(this.posY - this.prevPosY) * gapY;
                            }
                        }
                        // Turns distance rolled into degrees: distance * 18000 / (radius * 314) is
                        // distance * 180 / (pi * radius), with ph as the radius. For example, 10
                        // px rolled with ph 16 gives 180000 / 5024, about 35 degrees. The image
                        // must be at least 2 px high, or ph is 0 here.
                        this.vars[0] -= GameCanvas.fromFixed((GameCanvas.mulFixed(rollSpeed, GameScreen.timeScale) * 18000) / (ph * 314));
                        // The angle stays within 0..360 by jumping to the opposite bound rather
                        // than wrapping modulo, so any overshoot past the bound is dropped.
                        if (this.vars[0] >= 360) {
                            this.vars[0] = 0;
                        } else if (this.vars[0] < 0) {
                            this.vars[0] = 360;
                        }
                        rotatedPixels = GameScreen.rotateSprite(spritePixels, spriteWidth, spriteHeight, pw, ph, GameCanvas.degreesToAngle(this.vars[0]), scratchBuffer);
                    }
                    GameCanvas.drawRgbTile(GameCanvas.currentGraphics, rotatedPixels, 0, scratchBuffer[2], _x + (scratchBuffer[0] - pw), y + yF + (scratchBuffer[1] - ph), scratchBuffer[2], scratchBuffer[3], true);
                    break;
                }
                drawAnimator();
                break;
            case 15:
                if (hasStateBit(6)) {
                    x = player.pixelX - originX;
                    y = player.bounds[1] - originY;
                    GameCanvas.currentGraphics.setColor(14540253);
                    GameCanvas.currentGraphics.fillArc(x, y - 30, 20, 14, 0, 359);
                    GameCanvas.currentGraphics.fillArc(x, y - 70, 60, 42, 0, 359);
                    if (hasStateBit(2)) {
                        GameScreen.sprites[12].drawFrame(GameCanvas.currentGraphics, 10, 0, x + 26, y - 49, 0);
                        break;
                    }
                    GameScreen.sprites[12].drawGlyph(GameCanvas.currentGraphics, 33, x + 53, y - 29, 0);
                    break;
                }
                drawAnimator();
                break;
            case 23:
                drawAnimator();
                break;
            case 27:
                drawAnimator();
                if (actionId == 1027) {
                    GameScreen.sprites[28].drawGlyph(GameCanvas.currentGraphics, 57, vars[6] - originX, vars[7] - originY, 0);
                    // Number of chain links: attributes[15] of 100 gives 4, and values below 40
                    // draw none.
                    int linkCount = attributes[15] / 20 - 1;
                    if (vars[8] == 0)
                        x = vars[9] + 5;
                    else
                        x = vars[9] - 5;
                    int cos = GameCanvas.cosine(GameCanvas.degreesToAngle(x));
                    int sin = GameCanvas.sine(GameCanvas.degreesToAngle(x));
                    // The >> 8 divides by 256, so each link steps cosine*20/256 px. y is subtracted,
                    // so a positive sine steps upward.
                    int xF = cos * 20 >> 8;
                    int yF = sin * 20 >> 8;

                    for (int link = 0; link < linkCount; link++) {
                        GameScreen.sprites[28].drawGlyph(GameCanvas.currentGraphics, 33, vars[6] - originX + (xF * link), vars[7] + 20 - originY - (yF * link), 0);
                    }
                }
                break;
            case 28:
                drawAnimator();
                drawTimerGauge();
                break;
            case 33:
                if (actionId != 1006 && actionId != 1007 && actionId != 1008) {
                    if (actionId != 1011 && actionId != 1000 && actionId != 1004 && actionId != 1010) {
                        if (attributes[9] == 2) {
                        }
                        break;
                    }
                    drawAnimator();
                    break;
                }
                drawAnimator();
                break;
            case 36:
                if (hasStateBit(256)) {
                    if (!GameScreen.frozen) {
                        effectTicks--;
                    }
                    // The sprite is drawn on 3 of every 5 frames. The bit clears only once
                    // effectTicks goes below 0, one frame after it reaches 0.
                    if (effectTicks % 5 > 1) {
                        drawAnimator();
                    }
                    if (effectTicks < 0) {
                        clearStateBit(256);
                    }
                    break;
                }
                if (effectTicks > 0) {
                    if (!GameScreen.frozen) {
                        effectTicks--;
                    }
                } else {
                    clearStateBit(128);
                }
                drawAnimator();
                break;
            case 39:
                if (actionId != 1002) {
                    drawAnimator();
                }
                break;
            case 41:
                drawAnimator();
                // The clip is reset to 320 x 224 so that drawing which follows is not limited.
                GameCanvas.currentGraphics.setClip(0, 0, 320, 224);
                if (hasStateBit(2)) {
                    Engine to = findActor(attributes[7], false);
                    if (to != null) {
                        short mountY = to.attributes[8];
                        int toTimer = (int) to.timer;
                        switchDuration = mountY;
                        switchTimer = toTimer;
                        // With a zero timer during action 1002 or 1016, switchTimer takes mountY as
                        // well.
                        if (toTimer == 0 && (to.actionId == 1002 || to.actionId == 1016))
                            switchTimer = mountY;
                    }
                }

                if (actionId == 1011) {
                    drawTimerGauge();
                }
                break;
            case 43:
                if (attributes[10] != 1 && attributes[10] != 3) {
                    animator.getSprite().setPalette(0);
                } else {
                    animator.getSprite().setPalette(1);
                }
                drawAnimator();
                break;
            case 49: {
                Font sprites = GameScreen.sprites[28];
                x = animator.posX;
                y = animator.posY;
                if (attributes[6] == 53) {
                    // direction packs a vector: high 16 bits x, low 16 bits y
                    short dirX = (short) (direction >> 16);
                    short dirY = (short) direction;
                    // Links are spaced 12/256 of the vector and drawn at the midpoint of each
                    // step. The end piece sits a further 14/256 beyond the last step.
                    int stepX = dirX * 12 >> 8;
                    int stepY = dirY * 12 >> 8;
                    short linkCount = attributes[8];
                    sprites.drawFrame(GameCanvas.currentGraphics, vars[0], 0, x, y, 0);
                    for (int link = 0; link < linkCount; link++) {
                        sprites.drawFrame(GameCanvas.currentGraphics, 54, 0, x + (stepX * link) + stepX / 2, y + (stepY * link) + stepY / 2, 0);
                    }
                    sprites.drawFrame(GameCanvas.currentGraphics, vars[1], 0, x + (linkCount * stepX) + (dirX * 14 >> 8), y + (linkCount * stepY) + (dirY * 14 >> 8), 0);
                    break;
                }
                drawAnimator();
                int scale = animator.getFrame();
                scale -= 10;
                if (scale < 0)
                    scale = -scale;
                // scale = 150 - 10*|frame-10|: frame 10 gives 150 and frames 0 or 20 give 50. The y
                // offset scale*14/100 is 21 px at 150.
                scale = 100 - scale * 10 + 50;
                GameCanvas.setFlag(11);
                GameCanvas.setAttribute(11, 1, scale);
                GameCanvas.setAttribute(11, 2, -1);
                sprites.drawFrame(GameCanvas.currentGraphics, 70, 0, (bounds[2] + bounds[0]) / 2 - originX, bounds[3] + ((scale * 14) / 100) - 10 - originY, 0);
                // Flag 11 and its attributes apply only to the draw above, so they are cleared
                // straight after it.
                GameCanvas.clearMaskedFlags();
                break;
            }
            case 50:
                if (actionId == 1001 && vars[4] > 0) {
                    // The lift drops 5 px per frame to 0, for example 12, 7, 2, 0, and the sprite
                    // is raised by what remains.
                    vars[4] -= 5;
                    if (vars[4] < 0) {
                        vars[4] = 0;
                    }
                    animator.setPosition(pixelX - originX, pixelY - originY - vars[4]);
                }
                drawAnimator();
                break;
            case 52:
                x = vars[0];
                // Four arms start at vars[0] and step vars[2] apart. attributes[8..11]
                // enable each arm, and each arm gets attributes[17]-1 points at radius
                // attributes[12]*point/3.
                for (int arm = 0; arm < 4; arm++) {
                    if (attributes[arm + 8] > 0) {
                        for (int point = 1; point < attributes[17]; point++) {
                            setPolarOffset(GameCanvas.toFixed(attributes[12] * point) / 3, x, posX, posY);
                            // setPolarOffset leaves the point in polarPoint[2] and
                            // polarPoint[3], which serve as scratch here.
                            GameScreen.drawSprite(28, 54, 0, polarPoint[2], polarPoint[3], 0);
                        }
                    }
                    x += vars[2];
                }
                GameScreen.drawSprite(28, 64, 0, posX, posY, 0);
                break;
            default:
                drawAnimator();
                break;
        }

        // Animation does not advance while frozen. While hitStopTicks is positive the player advances
        // only when the decremented value is a multiple of 4 (hitStopTicks 8 advances at 4 and 0).
        // Short-circuiting means hitStopTicks is decremented only for the player.
        if (animator != null && !GameScreen.frozen && (hitStopTicks <= 0 || player != this || --hitStopTicks % 4 == 0)) {
            animator.update(GameCanvas.frameElapsed);
        }
    }

    /**
     * timer gauge
     */
    private void drawTimerGauge() {
        if (timer <= 0L)
            return;
        // The timer is capped at 5000, which is a full bar. A full bar fills 47 px, matching the
        // background, and 2500 fills 23 px.
        int health = (timer > 5000L ? 5000 : (int) timer);
        // + binds before >>, so this is the centre of the bounds, less 24 to centre the 48 px bar.
        int x = (bounds[2] + bounds[0] >> 1) - originX - 24;
        int y = bounds[1] - originY;
        if (kind == 28) {
            y -= 35;
        }
        GameCanvas.setColor(605560);
        GameCanvas.drawScreenRect(x - 1, y - 1, 50, 9);
        GameCanvas.setColor(16777215);
        GameCanvas.drawScreenRect(x, y, 48, 7);
        GameCanvas.setColor(10986682);
        GameCanvas.fillScreenRect(x + 1, y + 1, 47, 6);
        GameCanvas.setColor(16273920);
        GameCanvas.fillScreenRect(x + 1, y + 1, health * 48 / 5000 - 1, 6);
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
            makeDormant();
            return false;
        }
        if ((flags & 4) != 0) {
            makeDormant();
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
        if (stateMode == 43646976) {
            playSequence(0, 2);
            return;
        }
        // With the high bit set, the caller's code is used as is. Otherwise the current state
        // entry supplies it, adjusted per kind unless bit 2 of the entry's flag word is set.
        if ((code & 0x80000000) != 0) {
            code &= 0x7fffffff;
        } else if ((stateTable[stateIndex + 6] & 2) == 0) {
            int id = stateTable[stateIndex + 2];
            if (id == -86065491) {
                code = -86065491;
            } else {
                if (this.kind == 6 && this.actionId != 1018) {
                    if (this.hasStateBit(1)) {
                        // The remap below adds the same 37 to ids 9, 12, 15, 18 and 23. A listed
                        // id therefore ends up shifted whether or not state bit 1 is set.
                        id += 37;
                    }
                    if (this.attributes[11] >= 2 && this.attributes[11] <= 4) {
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
                } else if (this.kind == 41 && this.attributes[10] == 7) {
                    id += this.direction;
                } else if (this.kind == 45 && this.actionId == 1001) {
                    id += this.animator.getSequenceIndex();
                } else if (this.kind == 26) {
                    id = this.directionalSequence(id, this.direction);
                } else if (this.kind == 10 && this.actionId == 1001) {
                    // vars[3] indexes the 10 entries of collectedSequences, so it must stay within
                    // 0..9.
                    id = collectedSequences[this.vars[3]];
                }
                code = id;
            }
        } else {
            code = stateTable[stateIndex + 2];
        }
        // -86065491 is a sentinel meaning no animation is queued.
        if (code == -86065491)
            return;
        // The low 12 bits are the action id and the higher bits pass through as flags, with bits 1
        // and 2 forced on. For example, 0x2005 queues id 5 with flags 0x2003.
        playSequence(code & 0xfff, code & ~0xfff | 2 | 1);
    }

    public final boolean setStateData(int[] states, int flags) {
        stateIndex = -1;
        // stateTable is replaced even when states is null, and stateIndex is reset in both cases.
        stateTable = states;
        if (stateTable == null) {
            return false;
        }
        if ((flags & 0x1) != 0) {
            int length = stateTable.length;
            int sequenceIndex = animator.getSequenceIndex();
            // entries are 7 ints long; look for the one matching the current sequence
            for (int j = 0; j < length; j += 7) {
                if (stateTable[j + 2] == sequenceIndex) {
                    advanceState(stateTable[j], 0);
                    // This returns true once a match is found, whatever advanceState returned.
                    return true;
                }
            }

            return false;
        } else {
            return advanceState(stateTable[0], 0);
        }
    }

    public final void changeState(int newFlags, int newAction) {
        // The exit and enter hooks run before the fields change, so both still see the old
        // stateMode and actionId.
        onLeaveState(newFlags, newAction);
        onEnterState(newFlags, newAction);
        // prevStateKey records the sum of the outgoing stateMode and actionId.
        prevStateKey = stateMode + actionId;
        stateMode = newFlags;
        actionId = newAction;
        stateIndex = -1;
    }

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
        int prevFlags = this.stateMode;
        int prevAction = this.actionId;
        // -65536 as stateHi keeps the current state id and changes only the sub-state.
        if (target == -65536) {
            target = this.stateMode;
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
            if (target == -65536) state = this.stateMode;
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
                        .append(" ClassID ").append(kind).append("\n");
                prevStateKey = this.stateMode + this.actionId;
                this.stateMode = target;
                this.actionId = subKey;
                nextState = -1;
                stateIndex = -1;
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
            // stateIndex is -1.
            if (stateIndex >= 0) onLeaveState(target, subKey);
            clearFlag(262144);
        }
        if (!hasFlag(262144)) {
            setFlag(262144);
            onEnterState(target, subKey);
            clearFlag(262144);
        }
        prevStateKey = this.stateMode + this.actionId;
        this.stateMode = target;
        this.actionId = subKey;
        nextState = stateTable[idx + 1];
        stateIndex = idx;
        frameCondition = stateTable[stateIndex + 3];
        // This writes into the shared table, so from then on the row always takes
        // GameCanvas.maxDuration, also on later entries.
        if (frameCondition == -10008) {
            stateTable[idx + 6] |= 2048;
        }
        if ((stateTable[idx + 6] & 2048) != 0) {
            frameCondition = GameCanvas.maxDuration;
        }
        resolveAnimation(flags, true);
        int rowFlags = stateTable[stateIndex + 6];
        // Row bit 262144 keeps frameCounter running across the change; otherwise it restarts at 0.
        if ((rowFlags & 262144) == 0) frameCounter = 0;
        int oldVelX = this.velX;
        int oldVelY = this.velY;
        // -86065491 marks "keep the current velocity"
        if (stateTable[idx + 4] != -86065491 && (flags & 0x20000000) == 0) {
            this.velX = stateTable[idx + 4];
            if (hasFlag(1)) this.velX = -this.velX;
            if ((rowFlags & 32768) != 0) this.velX += oldVelX;
        }
        // Same for dy, with caller flag 0x10000000 and row bit 65536; setVelY may also add the
        // velocity of a class-29 platform below.
        if (stateTable[idx + 5] != -86065491 && (flags & 0x10000000) == 0) {
            setVelY(stateTable[idx + 5]);
            if ((rowFlags & 65536) != 0) this.velY += oldVelY;
        }
        // With zero duration this state passes straight to its next state.
        if (this.stateMode == 43646976 && frameCondition == 0) {
            advanceState(-1, 0);
            return true;
        }
        // With row bit 256 the duration packs a range: the high 16 bits are the minimum and the
        // low 16 the maximum, so 0x00140028 draws from randomRange(20, 40).
        if ((rowFlags & 256) != 0) frameCondition = GameCanvas.randomRange(frameCondition >> 16, (frameCondition & 65535));
        if ((flags & 1073741824) != 0) setFacingLeft(!hasFlag(1));
        switch (kind) {
            case 2:
                // When the player lands in 131072/101 after 131072/109, or with state bit 8 set,
                // it jumps with the horizontal velocity saved at take-off. storedVelX is cleared
                // in either case so it is used once.
                if (this.stateMode == 131072 && this.actionId == 101) {
                    if ((prevFlags == 131072 && prevAction == 109) || hasStateBit(8)) {
                        setVelY(GameConstants.JUMP_VELOCITY);
                        setVelX(storedVelX);
                    }
                    storedVelX = 0;
                } else if (this.stateMode == 131072 && this.actionId == 105 && this.blocker != null) {
                    if (this.blocker.kind == 27 && this.blocker.actionId == 1029) {
                        changeState(65536, 0, 0);
                        posX += GameCanvas.mulFixed(this.blocker.velX, GameScreen.timeScale);
                        posY += GameCanvas.mulFixed(this.blocker.velY, GameScreen.timeScale);
                    }
                }
                break;
            case 41:
                if (actionId == 1051) {
                    setVelX(GameCanvas.toFixed(attributes[7]));
                    setVelY(GameCanvas.toFixed(attributes[8]));
                }
                break;
            default:
                break;
        }
        // A duration of -10007 also moves on to the next state at once, after the class-specific
        // work above.
        if (frameCondition == -10007) {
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
     * Runs the side effects of entering a state; stateMode and actionId still hold the old one.
     */
    private boolean onEnterState(int newState, int newSub) {
        if (player == this && !isScripted() && !GameScreen.isPaused()) {
            // Only the player reacts here, and only when not scripted and not paused. Entering
            // 131072 from another state, or re-entering it from sub 105, counts as a jump; a
            // class-11 object below makes it a spring jump.
            if (stateMode != 131072 && newState == 131072 || stateMode == 131072 && actionId == 105 && newState == 131072) {
                if (blocker != null && blocker.kind == 11) {
                    onSpringJump();
                    GameScreen.playSound(5);
                } else if (partner != null && !isPartnerAttached()) {
                    startPathReplay();
                }
            }
            if (stateMode == 65536 && newState == 262144) {
                startPathReplay();
            }
            if ((stateMode == 131072 && newState == 65536 || stateMode == 131072 && newState == 131072 && newSub == 105)
                    && isPartnerAttached() && (partner.actionId != 204 && !partner.hasStateBit(67108864))) {
                partner.changeState(327680, 202);
            }
            // State bit 33554432 records whether 131072 was entered from 262144.
            if (newState == 131072) {
                if (stateMode == 262144) {
                    setStateBit(33554432);
                } else {
                    clearStateBit(33554432);
                }
            }
        }
        switch (kind) {
            case 2: {
                // The take-off velocity is saved only on entering 131072/109.
                if (newState == 262144 && newSub == 20 && !isScripted() || newState != 131072 || newSub != 109) {
                    break;
                }
                storedVelX = velX;
            }
            break;
            case 6: {
                if (newSub == 1008) {
                    createDrop(attributes[13]);
                } else if (newSub == 1018) {
                    destroy(true);
                } else if (newSub == 1017) {
                    actionPoints = 0;
                    target.destroy(true);
                    target = null;
                } else if (newState == 393216 && newSub == 1003) {
                    attackingFoe = this;
                }
            }
            break;
            case 8: {
                if (newSub == 1007 || newSub == 1010) {
                    Engine thing = findActor(attributes[7], false);
                    if (thing != null) {
                        thing.wake();
                        thing.drawLayer = 100;
                        reinsertInDrawOrder(thing);
                        if (thing.kind == 6) thing.vars[7] = id;
                    }
                    createDrop(attributes[8]);
                }
            }
            break;
            case 10: {
                if (newState == 0 && newSub == 1001) {
                    frameCount = 0;
                    if (animator.getSequenceIndex() == 7) {
                        if (activeCount < 5) {
                            // The health animation is created only when none is showing, and
                            // shownHealth keeps the value from before the gain.
                            if (GameScreen.healthAnim == null) {
                                GameScreen.healthAnim = new AudioSpriteManager();
                                GameScreen.healthAnim.setSprite(GameScreen.sprites[12]);
                                GameScreen.healthAnim.play(6, 1);
                                GameScreen.shownHealth = activeCount;
                            }
                            // Health rises by one up to 5, unless it is locked.
                            if (!isOutOfHearts()) activeCount++;
                        }
                        GameScreen.playSound(11);
                    } else if (animator.getSequenceIndex() == 12) {
                        if (GameScreen.healthAnim == null && activeCount < 5) {
                            GameScreen.healthAnim = new AudioSpriteManager();
                            GameScreen.healthAnim.setSprite(GameScreen.sprites[12]);
                            GameScreen.healthAnim.play(6, 1);
                            GameScreen.shownHealth = activeCount;
                        }
                        // This pickup sets health to 5 in one step.
                        activeCount = 5;
                        GameScreen.playSound(11);
                    } else if (animator.getSequenceIndex() == 14) {
                        timer = 200L;
                        GameScreen.playSound(11);
                        coinBags++;
                    } else if (animator.getSequenceIndex() == 41) {
                        GameScreen.playSound(11);
                        keyCount++;
                        keysTotal++;
                        // Three key icons at x 130, 160 and 190, y 60: keys already held loop
                        // sequence 32, the newest plays 34 once, the rest loop 33.
                        for (int slot = 0; slot < 3; slot++) {
                            if (GameScreen.counterAnims[slot] == null) {
                                GameScreen.counterAnims[slot] = new AudioSpriteManager();
                                GameScreen.counterAnims[slot].setSprite(GameScreen.sprites[12]);
                            }
                            int iconX = 160;
                            if (slot == 0) iconX -= 30;
                            else if (slot == 2) iconX += 30;
                            GameScreen.counterAnims[slot].setPosition(iconX, 60);
                            if (slot < keyCount - 1) GameScreen.counterAnims[slot].play(32, -1);
                            else if (slot == keyCount - 1) GameScreen.counterAnims[slot].play(34, 1);
                            else GameScreen.counterAnims[slot].play(33, -1);
                        }
                        GameScreen.counterTimer = 60;
                    } else if (animator.getSequenceIndex() == 15) {
                        GameScreen.playSound(11);
                        lives++;
                        // lives stops at 99 while livesTotal keeps counting.
                        if (lives > 99) lives = 99;
                        livesTotal++;
                    }
                    drawLayer = 150;
                    reinsertInDrawOrder(this);
                    // vars[3] keeps the pickup's index in pickupSequences; the search starts at 1 to
                    // pass the -1 entry, and vars[3] stays unchanged when no entry matches.
                    if (vars[3] <= 0) {
                        int index = 1;
                        while (index < pickupSequences.length && pickupSequences[index] != animator.getSequenceIndex())
                            index++;
                        if (index < pickupSequences.length) vars[3] = index;
                    }
                } else if (newState == 0 && newSub == 1008) {
                    frameCount = 0;
                    player.applyEffect(4, this);
                    player.setFacingLeft(hasFlag(1));
                    GameScreen.startTransition(6, false);
                } else if (newState == 0 && newSub == 1007) {
                    clearFlag(32);
                    createEffect(12, GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY));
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
                    // The id is narrowed to a short; this log is written out at checkpoints.
                    goneIds[goneCount++] = (short) id;
                }
            }
            break;
            case 26: {
                if (newSub == 1000) {
                    timer = 3000L;
                } else if (newSub == 1008) {
                    createDrop(attributes[10]);
                } else if (newState == 393216 && newSub == 1003) {
                    attackingFoe = this;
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
                    vars[0] = 60;
                } else if (newSub == 1007 || newSub == 1011) clearFlag(2);
            }
            break;
            case 34: {
                if (newSub == 1000) {
                    if (actionId == 1020) timer = 2000L;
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
                } else if (newSub == 204) drawScale = 0;
            }
            break;
            case 38: {
                if (newSub == 1001) {
                    pixelY = originY;
                    posY = GameCanvas.toFixed(pixelY);
                    drawLayer = 150;
                    reinsertInDrawOrder(this);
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
                        thing.wake();
                        thing.drawLayer = 100;
                        thing.posX = posX;
                        thing.posY = posY;
                        thing.velX = velX;
                        thing.velY = velY;
                        reinsertInDrawOrder(thing);
                    }
                }
            }
            break;
            case 41: {
                if (newSub == 1001 || newSub == 1015) timer = (attributes[8] & 0xffff);
                if (hasFlag(4)) {
                    if (newSub != 1015 && newSub != 1013 && newSub != 1007 && newSub != 1001) {
                        drawLayer = 101;
                        reinsertInDrawOrder(this);
                    } else {
                        drawLayer = 100;
                        reinsertInDrawOrder(this);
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
                    x = pixelX;
                    y = pixelY;
                    // The respawn point comes from attributes 11 and 12 when either is nonzero,
                    // else from the actor's own position.
                    if (attributes[11] != 0 || attributes[12] != 0) {
                        x = attributes[11];
                        y = attributes[12];
                    }
                    checkpointIds[checkpointCount++] = (short) id;
                    // checkpoint: player state, counters and pickup log go to the record store
                    GameCanvas.writeByte(GameScreen.saveData, 9, (byte) player.kind);
                    GameScreen.writeInt(GameScreen.saveData, 10, player.flags);
                    GameScreen.writeInt(GameScreen.saveData, 14, player.stateBits);
                    GameCanvas.writeByte(GameScreen.saveData, 18, (byte) activeCount);
                    GameScreen.writeShort(GameScreen.saveData, 21, (short) coinCount);
                    GameScreen.writeShort(GameScreen.saveData, 23, (short) coinsCollected);
                    GameScreen.writeShort(GameScreen.saveData, 25, (short) coinBags);
                    GameScreen.writeLowByte(GameScreen.saveData, 27, GameScreen.levelIndex);
                    GameScreen.writeLowByte(GameScreen.saveData, 28, livesTotal);
                    GameScreen.writeLowByte(GameScreen.saveData, 29, keyCount);
                    GameScreen.writeLowByte(GameScreen.saveData, 30, keysTotal);
                    GameScreen.writeInt(GameScreen.saveData, 32, GameCanvas.toFixed(x));
                    GameScreen.writeInt(GameScreen.saveData, 36, GameCanvas.toFixed(y));
                    GameCanvas.writeByte(GameScreen.saveData, 40, (byte) player.direction);
                    GameScreen.writeShort(GameScreen.saveData, 41, goneCount);
                    // All 400 entries are written whatever the count, so the log always fills
                    // offsets 43 to 842.
                    for (int i = 0; i < 400; i++) {
                        GameScreen.writeShort(GameScreen.saveData, 43 + (i << 1), goneIds[i]);
                    }
                    GameCanvas.writeRecord("Asterix", GameScreen.saveData);
                }
            }
            break;
            case 46: {
                if (actionId == 1002 && newSub == 1000) {
                    timer = 2000L;
                } else if (newSub == 1004) {
                    setFlag(1048576);
                    target = null;
                } else if (newSub == 1002) {
                    attackingFoe = this;
                } else if (newSub == 1006) {
                    setFacingLeft(player.pixelX < pixelX);
                } else if (newSub == 1013) createDrop(attributes[11]);
            }
            break;
            case 50: {
                if (newSub == 3002) {
                    createDrop(attributes[7]);
                    thrownObject = null;
                }
            }
            break;
            case 55: {
                if (newState == 393216 && newSub == 1003) {
                    attackingFoe = this;
                }
            }
            break;
            case 58: {
                if (newSub == 1001 || newSub == 1004) {
                    player.applyEffect(1, this);
                } else if ((newSub == 1008 || newSub == 1009) && (velX == 0 && velY == 0)) {
                    moveTowardTarget(player.posX, player.posY, GameConstants.CHASE_SPEED,
                            GameCanvas.mulFixed(GameConstants.CHASE_SPEED, GameScreen.timeScale), -1, null);
                }
            }
            break;
            case 61: {
                if (newSub == 1037) {
                    player.applyEffect(1, this);
                } else if (newSub == 1008) {
                    createDrop(attributes[14]);
                } else if (newState == 393216 && newSub == 1003) {
                    attackingFoe = this;
                }
            }
            break;
            default:
                break;
        }
        // Sub 3002 destroys an actor of any class, after target is cleared.
        if (newSub == 3002) {
            target = null;
            destroy(true);
        }
        return true;
    }

    /**
     * Runs the side effects of leaving the current state.
     */
    private boolean onLeaveState(int newState, int newSub) {
        switch (kind) {
            case 6:
            case 26:
            case 61:
                // attackingFoe is cleared only while it still points to this actor, so a claim
                // made by another actor survives.
                if (stateMode == 393216 && actionId == 1003 && attackingFoe == this) attackingFoe = null;
                break;
            case 8: {
                // A class-8 actor leaving sub 1007 is destroyed.
                if (actionId == 1007) destroy(true);
            }
            break;
            case 46: {
                if (actionId == 1002 && attackingFoe == this) attackingFoe = null;
            }
            break;
            case 55:
                if (actionId == 1003 && attackingFoe == this) attackingFoe = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Flags 2048 and 4096 are kept mutually exclusive by these two methods.
     */
    final void makeDormant() {
        clearFlag(4096);
        setFlag(2048);
    }

    final void wake() {
        clearFlag(2048);
        setFlag(4096);
    }

    final boolean hasFlag(int i) {
        if ((flags & i) != 0) return true;
        else return false;
    }

    final boolean hasStateBit(int i) {
        if ((stateBits & i) != 0) return true;
        else return false;
    }

    final void setFlag(int flags) {
        this.flags |= flags;
    }

    final void setStateBit(int flags) {
        stateBits |= flags;
    }

    final void clearFlag(int flags) {
        this.flags &= (~flags);
    }

    final void clearStateBit(int flags) {
        stateBits &= (~flags);
    }

    private boolean isFacingLeft() {
        return hasFlag(1);
    }

    private static boolean isZero(int v) {
        if (v == 0) return true;
        else return false;
    }

    /**
     * Sets or clears flag 1, which mirrors the horizontal velocity of new states.
     */
    private void setFacingLeft(boolean v) {
        // Flag 1 mirrors the horizontal velocity taken from table rows.
        if (v == hasFlag(1)) return;
        if (v) this.flags |= 1;
        else this.flags &= (~1);
    }

    public final void playSequence(int sequence, int flags) {
        int step = -1;
        if ((flags & 2) != 0) step = 1;
        // Caller bit 1 restarts a sequence that is already playing; bit 2 picks step 1 instead of
        // -1; bit 16 jumps to the last frame.
        if ((flags & 1) != 0 && animator.getSequenceIndex() == sequence)
            animator.play(-1, step);
        animator.play(sequence, step);
        if ((flags & 16) != 0) animator.setFrame(animator.getFrameCount() - 1);
    }

    private boolean isSequenceDone() {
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
        if (this.velX != dx) this.velX = dx;
        if ((kind == 1 || kind == 2) && actionId != 100 && actionId != 101)
            if (blocker != null && blocker.kind == 29) this.velX += blocker.velX;
    }

    private void setVelY(int dy) {
        if (this.velY != dy) this.velY = dy;
        if ((kind == 1 || kind == 2) && actionId != 100 && actionId != 101)
            if (blocker != null && blocker.kind == 29) this.velY += blocker.velY;
    }

    /**
     * Moves current by amount and clamps it to plus or minus limit; with negate it moves down. 5
     * plus 3 with limit 6 gives 6.
     */
    private static int accelerate(int current, int amount, int limit, boolean negate) {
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
    private static int decelerate(int current, int amount, int limit, boolean negate) {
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
    private void followSlope() {
        // On slopes the vertical velocity follows dx: equal on 5, opposite on 6, half on 11 and
        // 12, and minus half on 13 and 14. Upward motion is then cut to 0, so with dx 8 slope 14
        // gives -4 and ends at 0. dx >> 1 rounds down: -7 gives -4.
        if (footTile == 5) {
            setVelX(velX);
            setVelY(velX);
            if (velY < 0) velY = 0;
            return;
        } else if (footTile == 6) {
            setVelX(velX);
            setVelY(-velX);
            if (velY < 0) velY = 0;
            return;
        } else if (footTile == 11 || footTile == 12) {
            setVelX(velX);
            setVelY((velX >> 1));
            if (velY < 0) velY = 0;
            return;
        } else if (footTile == 14 || footTile == 13) {
            setVelX(velX);
            setVelY(-(velX >> 1));
            if (velY < 0) velY = 0;
        } else {
            setVelX(velX);
            setVelY(0);
        }
    }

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
                int zoneLeft = attributes[9] + pixelX;
                int zoneTop = attributes[10] + pixelY;
                int[] zone = {zoneLeft, zoneTop, zoneLeft + attributes[11], zoneTop + attributes[12]};
                if (rectsOverlap(zone, player.bounds)) {
                    if (!hasFlag(128)) {
                        setFlag(128);
                        playSequence(attributes[14], 2);
                    }
                } else {
                    clearFlag(128);
                }
                if (isSequenceDone() && animator.getSequenceIndex() == attributes[14]) {
                    playSequence(attributes[6], 0);
                }
            } else {
                if (attributes[13] == 2) {
                    tryHurt(player);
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
            updateHero();
            break;

        case 3: {
            int refId = attributes[11];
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
                    // The anchor is handed back to defaultAnchor only if this area still holds it, so
                    // an area that took over the anchor since then keeps it.
                    if (anchorEntity == this)
                        anchorEntity = defaultAnchor;
                    clearFlag(128);
                }
                break;
            case 1: {
                // Mode 1: keeps the referenced actor (or the player) from crossing the edges
                // enabled in attributes[12].
                Engine target = findActor(refId, false);
                boolean refIsFactory = (target != null && target.isFirstHero());
                if (target == null)
                    target = player;
                if (rectsOverlap(bounds, target.bounds)) {
                    // The bit is set only when the reference resolved to the player itself and it
                    // passes isFirstHero. It is cleared when the overlap ends.
                    if (refIsFactory && target == player) target.setStateBit(1 << 30);
                    if (!hasFlag(128)) {
                        setFlag(128);
                    }

                    // Each edge enabled in attributes[12] pushes the target back only if it
                    // crossed that edge during this frame. The current position is compared with
                    // the previous one (prevPosX or prevPosY). Something already outside is never
                    // pulled in.
                    if ((attributes[12] & 1) != 0 && GameCanvas.fromFixed(target.posX) < bounds[0]
                            && GameCanvas.fromFixed(target.prevPosX) >= bounds[0])
                        target.posX = GameCanvas.toFixed(bounds[0]);
                    if ((attributes[12] & 4) != 0 && GameCanvas.fromFixed(target.posX) > bounds[2]
                            && GameCanvas.fromFixed(target.prevPosX) <= bounds[2])
                        target.posX = GameCanvas.toFixed(bounds[2]);
                    if ((attributes[12] & 2) != 0) {
                        // For the top edge, hb[1] - hb[3] is minus the box height. The test
                        // therefore uses the top of the target's box rather than its feet.
                        int[] hb = isTopDown() ? target.hitBox : target.bounds;
                        if (GameCanvas.fromFixed(target.posY) + hb[1] - hb[3] < bounds[1]
                                && GameCanvas.fromFixed(target.prevPosY) + hb[1] - hb[3] >= bounds[1])
                            target.posY = GameCanvas.toFixed(bounds[1] - (hb[1] - hb[3]));
                    }
                    if ((attributes[12] & 8) != 0 && GameCanvas.fromFixed(target.posY) > bounds[3]
                            && GameCanvas.fromFixed(target.prevPosY) <= bounds[3])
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
                boolean firstGone = true;
                boolean secondGone = true;
                // A value of -1 means there is no reference, and that side counts as gone. If both
                // sides are -1, the area is never removed.
                if (attributes[13] != -1)
                    firstGone = findActor(attributes[13], false) == null;
                if (attributes[14] != -1)
                    secondGone = findActor(attributes[14], false) == null;

                if (firstGone && secondGone) {
                    anchorEntity = defaultAnchor;
                    remove();
                }
            }
            break;
        }

        case 4: {
            // Event trigger: attributes[8] selects the condition, attributes[9] the effect.
            boolean eventTriggered = false;
            int typeId = this.attributes[8];
            int effectVal = this.attributes[9];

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
                if (!isTopDown() && eventTriggered && effectVal == 5)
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
                    player.hidePrompt();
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
                            refAct.wake();
                        if (refAct == null)
                            break;
                        refAct.activeRange = 2;
                        if (refAct.kind == 39) {
                            // A kind-39 actor is moved to the player's height. Its start state
                            // depends on its attributes[8], with 1005 for mode 2 and 1002
                            // otherwise.
                            refAct.setPosition(refAct.posX, player.posY);
                            refAct.setTimer(refAct.attributes[7]);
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
                            refAct.wake();
                        if (refAct != null) {
                            refAct.activeRange = 2;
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
                            // Kind 39 is halted through state bit 1 instead of makeDormant.
                            if (refAct.kind == 39)
                                refAct.setStateBit(1);
                            else
                                refAct.makeDormant();
                        }
                    }
                    if (attributes[14] != -1) {
                        Engine refAct = findActor(attributes[14], false);
                        if (refAct != null)
                            refAct.makeDormant();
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
                        player.applyEffect(4, this);
                        player.setFacingLeft(isFacingLeft());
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
            updateAi();
            break;

        case 7: {
            switch (actionId) {
            default:
                break;
            case 1000:
                if (rectsOverlap(player.bounds, bounds)) {
                    if (player.hasStateBit(1 << 4) && player.stateMode != 1 << 17)
                        advanceState(-1, 0);
                }
                resolveOverlap(secondHero);
                if (focusEntity == this && player.target != null) {
                    if (player.target.actionId == 1005)
                        changeState(0, 1001, 0);
                }
                break;
            case 1001:
                if (this.hasFlag(4096)) {
                    if (this.isSequenceDone())
                        this.changeState(0, 1006, 0);
                    else
                        this.resolveOverlap(secondHero);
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
            switch (actionId) {
            case 1004:
            case 1009:
                if (player.actionId == 48 && player.target != null) {
                    if (rectsOverlap(this.bounds, player.target.bounds)) {
                        this.changeState(0, this.actionId == 1009 ? 1010 : 1007, 0);
                    }
                } else {
                    this.moveToward(player);
                }
                this.collideWithTiles(true);
                // Overlap is resolved only while the vertical gap is within three quarters of this
                // actor's height, computed with integer steps. For a height of 42, (42 >> 2) * 3 =
                // 30 pixels.
                if (!player.hasStateBit(128)
                        && Math.abs(player.pixelY - this.pixelY) <= (this.bounds[3] - this.bounds[1] >> 2) * 3) {
                    this.resolveOverlap(player);
                }
                this.faceToward(player);
                break;
            default:
                break;
            }
            break;
        }

        case 10:
            updatePickup();
            break;

        case 11: {
            if (attributes[7] == 1) {
                collideWithTiles(true);
                switch (this.actionId) {
                default:
                    break;
                case 1000:
                    // A slope tile below starts the slide, and a left slope reverses the sliding
                    // direction.
                    if (isSlope(footTile)) {
                        this.changeState(0, 1005, 0);
                        if (isLeftSlope(footTile))
                            this.velX = -this.velX;
                    }
                    break;
                case 1002:
                    if (footTile >= 1) {
                        this.changeState(0, 1000, 0);
                    }
                    break;
                case 1005:
                    if (isSlope(footTile))
                        this.velX = accelerate(this.velX, MOVE_SPEED, MAX_SPEED, isLeftSlope(footTile));
                    else
                        this.velX = decelerate(this.velX, MOVE_SPEED / 2, 0, this.velX < 0);

                    // Movement toward a blocked side is cancelled before the zero check, so the
                    // block returns to rest on the same frame.
                    if ((blockedLeft && this.velX < 0) || (blockedRight && this.velX > 0))
                        this.velX = 0;

                    if (this.velX == 0) {
                        this.changeState(0, 1000, 0);
                    }
                    this.followSlope();
                    if (rectsOverlap(player.bounds, this.bounds)) {
                        // A player touching the block while it slides sets activeCount to 0.
                        activeCount = 0;
                    }
                    break;
                }

                // A tile code below 1 under the block means it has nothing to stand on, so it
                // starts falling.
                if (footTile < 1) {
                    this.changeState(0, 1002, 0);
                }
                break;
            }
            collideWithTiles(true);
            switch (this.actionId) {
            default:
                break;
            case 1000:
            case 1001: {
                int bLeft = GameCanvas.toFixed(this.bounds[0]);
                int bRight = GameCanvas.toFixed(this.bounds[2]);
                int bTop = GameCanvas.toFixed(this.bounds[1]);

                // The player riding the block steers it.
                if (player.blocker == this && player.stateMode != (1 << 17) && player.actionId != 24) {
                    // The rider's input steers the block, and the rider is then snapped onto the
                    // block every frame.
                    if (!leftPressed && !leftHeld) {
                        if (rightPressed || rightHeld) {
                            this.velX = accelerate(this.velX, RIDE_ACCEL, RIDE_SPEED, false);
                            if (this.actionId != 1001)
                                this.changeState(0, 1001, 0);
                            player.setFacingLeft(false);
                        }
                    } else {
                        this.velX = accelerate(this.velX, RIDE_ACCEL, RIDE_SPEED, true);
                        if (this.actionId != 1001)
                            this.changeState(0, 1001, 0);
                        player.setFacingLeft(true);
                    }
                    player.posX = this.posX;
                    player.posY = bTop;
                }

                if (this.actionId == 1000) {
                    if (rectsOverlap(player.bounds, this.bounds) && player.blocker != this && player.stateMode == (1 << 16)
                            && !player.hasStateBit(1 << 12)) {
                        this.showPrompt(this, 23);
                        player.setStateBit(1 << 11);
                        nearBall = this;
                    } else {
                        player.clearStateBit(1 << 11);
                        if (hintMarker != null && hintMarker.animator.getSequenceIndex() == 23)
                            this.hidePrompt();
                        nearBall = null;
                    }
                    // A falling player landing on the upper half of the block mounts it.
                    if (player.hasStateBit(1 << 12) && player.pixelY < this.bounds[1] + this.bounds[3] >> 1
                            && rectsOverlap(player.bounds, this.bounds)
                            && player.posX > bLeft && player.posX < bRight && player.velY >= 0) {
                        player.posY = bTop;
                        player.posX = this.posX;
                        player.stop();
                        player.clearStateBit(1 << 12);
                        player.blocker = this;
                        // The partner is linked to the same block as the player.
                        partner.blocker = this;
                    }
                } else if (this.actionId == 1001) {
                    if (player.blocker != this || !leftPressed && !leftHeld && !rightPressed && !rightHeld) {
                        // The block slides instead of braking when it is idle on codes 5, 11 or
                        // 12, or moving on codes 6, 13 or 14. Any other combination brakes, and a
                        // ridden block brakes at RIDE_ACCEL.
                        if ((footTile != 5 && footTile != 11 && footTile != 12 || this.isFacingLeft())
                                && (footTile != 6 && footTile != 14 && footTile != 13 || !this.isFacingLeft())) {
                            if (player.blocker == this)
                                this.velX = decelerate(this.velX, RIDE_ACCEL, 0, this.velX < 0);
                            else
                                this.velX = decelerate(this.velX, MOVE_SPEED, 0, this.velX < 0);
                            if (this.velX == 0) {
                                // A block that stops on a slope tile reverses instead of
                                // going idle.
                                if (isSlope(footTile))
                                    this.setFacingLeft(!this.isFacingLeft());
                                else
                                    this.changeState(0, 1000, 0);
                            }
                        } else {
                            // Sliding down a slope.
                            this.velX = accelerate(this.velX, MOVE_SPEED, SLIDE_SPEED,
                                    this.isFacingLeft());
                        }
                    }
                    this.followSlope();
                }

                if (!this.isOnFloor()) {
                    this.changeState(0, 1002, 0);
                }

                // Stop against a wall unless a slope tile lies ahead.
                if (this.velX > 0) {
                    // Tiles are 12 pixels. The leading edge is advanced by one step of velocity,
                    // and the block stops only when the tile at mid-height ahead is solid and the
                    // block is not standing on a slope tile.
                    int tx = (GameCanvas.fromFixed(scaleByTime(this.velX)) + this.bounds[2]) / 12;
                    if (tileAt(tx, (this.pixelY - 6) / 12) >= 1
                            && !isSlope(tileAt(this.pixelX / 12, (this.bounds[3] + 1) / 12))) {
                        // Slope codes in the leading column, or 6, 13 or 14 in the centre column,
                        // let the block keep moving.
                        for (int ty = this.bounds[1] / 12; ty <= this.bounds[3] / 12; ty++) {
                            int centerTx = (GameCanvas.fromFixed(scaleByTime(this.velX)) + this.pixelX) / 12;
                            if (tileAt(tx, ty) == 6 || tileAt(tx, ty) == 13 || tileAt(tx, ty) == 14
                                    || tileAt(centerTx, ty) == 6 || tileAt(centerTx, ty) == 13 || tileAt(centerTx, ty) == 14) {
                                // This leaves the kind switch before setVelX(0), so the block is
                                // not stopped.
                                break dispatch;
                            }
                        }
                        this.setVelX(0);
                    }
                } else if (this.velX < 0) {
                    int tx = (GameCanvas.fromFixed(scaleByTime(this.velX)) + this.bounds[0]) / 12;
                    if (tileAt(tx, (this.pixelY - 6) / 12) >= 1
                            && !isSlope(tileAt(this.pixelX / 12, (this.bounds[3] + 1) / 12))) {
                        for (int ty = this.bounds[1] / 12; ty <= this.bounds[3] / 12; ty++) {
                            int centerTx = (GameCanvas.fromFixed(scaleByTime(this.velX)) + this.pixelX) / 12;
                            if (tileAt(tx, ty) == 5 || tileAt(tx, ty) == 11 || tileAt(tx, ty) == 12
                                    || tileAt(centerTx, ty) == 6 || tileAt(centerTx, ty) == 13
                                    || tileAt(centerTx, ty) == 14) {
                                break dispatch;
                            }
                        }
                        this.setVelX(0);
                    }
                }
                break;
            }
            case 1002:
                // A falling block throws off its rider, who enters state 102 and is rewound 5
                // steps.
                if (player.blocker == this) {
                    player.blocker = null;
                    player.changeState(1 << 17, 102, 0);
                    sendIdleAction();
                    rewindBy(5);
                }
                if (this.isOnFloor()) {
                    this.changeState(0, 1000, 0);
                }
                break;
            }
            break;
        }

        case 15: {
            if (hasFlag(1 << 14)) {
                // Sequences 6 and 24 follow the player until their timer expires; all other
                // sequences follow their target.
                if (this.animator.getSequenceIndex() != 6 && this.animator.getSequenceIndex() != 24) {
                    if (GameScreen.isScrolling()) {
                        if (this.animator.getSequenceIndex() == 1) {
                            if (this.target.actionId == 1003 || this.target.actionId == 1016) {
                                this.remove();
                            }
                            break;
                        }
                    }
                    if (this.actionId == 1000) {
                        if (this.hasFlag(1 << 5)) {
                            if (this.target.actionId == 1004 && !player.hasStateBit(1 << 16)) {
                                // The actor re-attaches 11 pixels above its target's top only when
                                // the target is in action 1004. Flag 1 << 5 marks it as detached.
                                this.posX = this.target.posX;
                                this.posY = GameCanvas.toFixed(this.target.bounds[1] - 11);

                                this.clearFlag(1 << 5);
                            }
                        } else if (this.target.actionId != 1004 || player.hasStateBit(1 << 16)) {
                            this.setFlag(1 << 5);
                        }
                    } else if (this.hasStateBit(1 << 0)) {
                        this.setPosition(this.target.posX,
                                GameCanvas.toFixed(this.target.bounds[1] + this.actionPoints));
                    }
                } else {
                    // Sticks to the player until its timer runs out.
                    this.posX = player.posX;
                    this.posY = GameCanvas.toFixed(player.bounds[1]);
                    if (this.animator.getSequenceIndex() == 24) {
                        this.posY = player.posY;
                    }
                    if (this.tickTimer()) {
                        this.remove();
                        // The shared playerMarker reference is cleared together with the actor so it
                        // never points at a removed effect.
                        playerMarker = null;
                    }
                }
            } else if (this.attributes[7] == 0) {
                // Flag 1 << 5 is set while the player is away and cleared while the player
                // overlaps.
                if (rectsOverlap(this.bounds, player.bounds)) {
                    this.clearFlag(1 << 5);
                } else {
                    this.setFlag(1 << 5);
                }
                // Removed once its attached actor has been destroyed.
                if (this.attributes[12] != -1 && findActor(this.attributes[12], false) == null) {
                    this.remove();
                }
            } else {
                if (this.attributes[7] == 1) {
                    if (rectsOverlap(this.bounds, player.bounds)) {
                        this.remove();
                    }
                }
            }
            break;
        }

        case 16: {
            switch (actionId) {
            case 1000:
                // Starts homing in once the player's centre is within 45 pixels.
                if (approxDistance(this.posX - player.posX,
                        this.posY - GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < GameCanvas
                                .toFixed(45)) {
                    this.changeState(0, 1004, 0);
                }
                break;

            case 1003: {
                // Flies to the counter on screen and is counted there.
                int xOff = GameCanvas.toFixed(originX + 265) - this.posX;
                int yOff = GameCanvas.toFixed(originY + 26) - this.posY;
                int dist;

                // Arrival is checked before steering, so the last step never overshoots into a
                // division by a tiny distance.
                if ((dist = approxDistance(xOff, yOff)) < scaleByTime(HOMING_SPEED)) {
                    this.stop();
                    this.changeState(0, 1001, 0);
                    GameScreen.statBoard.addStat(5, 1);
                    GameScreen.statBoard.refresh(0);
                    coinCount++;
                    coinsCollected++;
                    // Every 100 coins wrap the count to 0 and add one life, with lives capped at
                    // 99.
                    if (coinCount >= 100) { coinCount = 0; if (++lives > 99) lives = 99; }
                    // The actor's id is appended to goneIds, and goneCount counts the
                    // entries written.
                    goneIds[goneCount++] = (short) this.id;
                } else {
                    // Each component is scaled by HOMING_SPEED / dist, so the speed stays the same
                    // at any range and only the direction changes.
                    this.velX = GameCanvas.divFixed(GameCanvas.mulFixed(HOMING_SPEED, xOff), dist);
                    this.velY = GameCanvas.divFixed(GameCanvas.mulFixed(HOMING_SPEED, yOff), dist);
                }
                break;
            }

            case 1004: {
                // Homing toward the player's centre.
                int xDist = player.posX - this.posX;
                int yDist = GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1) - this.posY;

                int dist = approxDistance(xDist, yDist);
                this.velX = GameCanvas.divFixed(GameCanvas.mulFixed(HOMING_SPEED, xDist), dist);
                this.velY = GameCanvas.divFixed(GameCanvas.mulFixed(HOMING_SPEED, yDist), dist);

                if (rectsOverlap(this.bounds, player.bounds)) {
                    this.changeState(0, 1003, 0);
                    GameScreen.playSound(11);
                }
                break;
            }
            case 1001:
                // The actor is pinned to the counter position while its closing animation plays,
                // then destroyed.
                this.posX = GameCanvas.toFixed(originX + 265);
                this.posY = GameCanvas.toFixed(originY + 26);

                if (this.isSequenceDone()) {
                    this.destroy(false);
                }
                break;
            case 1002:
                // Falling: apply gravity; bounce when crossing the ground line.
                this.velY += GRAVITY;
                // The fall speed is capped at maxFallSpeed.
                if (this.velY > maxFallSpeed)
                    this.velY = maxFallSpeed;

                if (this.velY >= 0) {
                    if (this.posY > this.vars[2]) {
                        // vars[2] holds the ground Y. A landing faster than three frames of
                        // gravity bounces with half the vertical and half the horizontal speed,
                        // and counts the bounce in vars[1]. A slower landing snaps to the
                        // ground and rests.
                        if (this.velY > GRAVITY * 3) {
                            this.velY = -this.velY / 2;
                            this.velX = this.velX / 2;
                            this.vars[1]++;
                        } else {
                            this.velY = 0;
                            this.velX = 0;
                            this.posY = this.vars[2];
                            this.changeState(0, 1000, 0);
                            if (isTopDown()) {
                                this.setFlag(4);
                            }
                        }
                    }
                    // Only after two bounces can a falling actor start homing on a player within
                    // 45 pixels.
                    if (this.vars[1] >= 2) {
                        int dist = approxDistance(this.posX - player.posX,
                                this.posY - GameCanvas.toFixed(player.bounds[1] + player.bounds[3] >> 1));
                        if (dist < GameCanvas.toFixed(45))
                            this.changeState(0, 1004, 0);
                    }
                }
                break;
            default:
                break;
            }
            break;
        }

        case 18:
            updateSpawner();
            break;

        case 21:
            updateProjectile();
            break;

        case 23: {
            if (animator.getSequenceIndex() != 11) {
                if (this.animator.getSequenceIndex() == 2) {
                    this.tryHurt(activePlayer);
                }
                if (this.animator.isFinished()) {
                    this.remove();
                }
            }
            break;
        }

        case 24:
            if (actionId == 1000)
                resolveOverlap(player);
            break;

        case 26:
            updateCreature();
            break;

        case 27:
            updatePlatform();
            break;

        case 28: {
            switch (actionId) {
            case 1003:
                if (rectsOverlap(player.bounds, this.bounds)) {
                    this.showPrompt(this, 1);
                    player.target = this;
                } else {
                    this.hidePrompt();
                    if (player.target == this)
                        player.target = null;
                }
                break;
            case 1004:
                // The timer is clamped at zero, which is what makes the exact-zero test below
                // reachable.
                this.timer -= GameCanvas.frameElapsed;
                if (this.timer < 0L)
                    this.timer = 0L;
                if (this.timer > 5000L) {
                    this.setStateBit(1 << 1);
                    this.actionId = 1005;
                    this.playSequence(5, 0);
                    this.timer = 0L;
                    this.hidePrompt();

                    // Above 5000, focus moves to the actor referenced by attributes[7], and the
                    // anchor is flagged with 1 << 26.
                    focusEntity = findActor(this.attributes[7], false);
                    anchorEntity.setFlag(1 << 26);

                    player.setStateBit(1 << 1);
                    player.playSequence(49, -10001);
                    player.changeState(1 << 16, 0);
                } else if (this.timer == 0L) {
                    this.playSequence(5, 0);
                    this.actionId = 1003;
                    player.playSequence(49, -10001);
                    player.changeState(1 << 16, 0);
                } else if (this.isSequenceDone()) {
                    this.playSequence(fireReleased ? 6 : 7, 0);
                }
                break;
            default:
                break;
            }
            break;
        }

        case 29:
            updateRaft();
            break;

        case 30:
            if (attributes[7] != 2 && attributes[7] != 3) {
                updateRope();
            } else {
                updatePole();
            }
            break;

        case 31:
            updateHazardBlock();
            break;

        case 33:
            updateLeaper();
            break;

        case 34:
            updateBoomerangThrower();
            break;

        case 35:
            updateDoor();
            break;

        case 36: {
            // In phase 3 the player does nothing except move toward its target.
            if (GameScreen.gamePhase == 3 && player == this && this.target != null) {
                this.playSequence(2, 0);
                this.moveTowardsOrArrive(WALK_SPEED, this.target.posX, this.target.posY);
                break;
            }

            this.snapToRoad();
            switch (this.actionId) {
            default:
                break;
            case 0:
                // If the special action cannot start, control falls through into the walking code
                // below.
                if (isOutOfHearts()) {
                    deathTime = System.currentTimeMillis();
                    this.stop();
                    this.changeState(1 << 16, 54);
                    this.playSequence(15, 2);
                    break dispatch;
                }
                // falls through
            case 210:
            case 211:
            case 212:
            case 215: {
                // Walking: picks the animation for the input direction and starts a
                // turn when the direction changes.
                int turning = 0;
                int inputDir = inputDirection();
                if (inputDir == -1) {
                    if (!this.hasStateBit(1 << 7)) {
                        this.playSequence(0, 0);
                        this.stop();
                    }
                    // The walk ramp is reset with no input and on every direction change, so
                    // walking always accelerates from zero.
                    walkRampSpeed = 0;
                } else {
                    if (!this.hasStateBit(1 << 7)) {
                        // The comparison uses the direction from the previous frame, which is
                        // stored only after this check.
                        if (inputDir != this.direction) {
                            walkRampSpeed = 0;
                            turning = 1;
                        }
                        if (inputDir == 0) {
                            this.playSequence(2, 0);
                        } else if (inputDir == 1) {
                            this.playSequence(1, 0);
                        } else if (inputDir != 2 && inputDir != 4 && inputDir != 6) {
                            if (turning != 0) {
                                if (this.velX < 0)
                                    this.accumX = -WALK_SPEED;
                                this.changeState(1 << 16, 209, 0);
                            } else {
                                this.playSequence(6, 0);
                            }
                        } else if (turning != 0) {
                            if (this.velX > 0)
                                this.accumX = WALK_SPEED;
                            this.changeState(1 << 16, 208, 0);
                        } else {
                            this.playSequence(4, 0);
                        }
                    }
                    this.direction = inputDir;
                    walkRampSpeed = accelerate(walkRampSpeed, WALK_ACCEL, WALK_SPEED, false);
                    this.applyVelocity(walkRampSpeed, inputDir);
                }
                // The skid of a turn dies down whether a key is held or not.
                this.accumX = decelerate(this.accumX, SPEED_STEP, 0, this.accumX < 0);
                break;
            }
            case 54:
                waitForRestart();
                break;
            // Entering 201 lifts the charge to at least 100, then adds 5 per frame up to 150.
            case 201:
                if (this.drawScale < 100)
                    this.drawScale = 100;
                this.drawScale += 5;
                if (this.drawScale > 150)
                    this.drawScale = 150;
                break;
            case 203:
                // Once the charge drops below 100 it resets to 0. For example, 102 falls to 97,
                // which becomes 0.
                this.drawScale -= 5;
                if (this.drawScale < 100)
                    this.drawScale = 0;
                break;
            case 205:
                this.onRemove();
                break;
            case 206:
                this.onRemove();
                break;
            }

            // Turns toward the nearest kind-46 or kind-61 object and enters state 2.
            if (fireReleased && this.actionId != 2 && this.actionId != 200 && this.actionId != 201
                    && this.actionId != 202 && this.actionId != 203 && this.actionId != 204
                    && activeCount > 0 && !this.hasStateBit(1 << 7)) {
                // Candidates at a distance of 200000 or more are ignored.
                int bestDist = 200000;
                Engine nearest = null;
                for (Engine candidate = firstEntity; candidate != null; candidate = candidate.nextActor) {
                    int dist;
                    if ((candidate.kind == 46 && (candidate.actionId == 1000 || candidate.actionId == 1002)
                            || candidate.kind == 61 && (candidate.attributes[12] == 0 || candidate.attributes[12] == 1))
                            && (dist = approxDistance(this.posX - candidate.posX, this.posY - candidate.posY)) < bestDist) {
                        nearest = candidate;
                        bestDist = dist;
                    }
                }
                // With no candidate, setFacingLeft(true) is used.
                if (nearest != null && this.pixelX <= nearest.pixelX)
                    this.setFacingLeft(false);
                else
                    this.setFacingLeft(true);
                // State 2 is entered even when no candidate was found.
                this.changeState(1 << 16, 2, 0);
            }

            break;
        }

        case 37: {
            switch (actionId) {
            case 1000:
                if (activePlayer.stateMode != (1 << 17)) {
                    this.tryHurt(activePlayer);
                    if (rectsOverlap(activePlayer.bounds, this.bounds)) {
                        int animId = this.animator.getSequenceIndex();
                        // The animation id is read before changeState, and the id 9 higher is then
                        // queued. Kind 38 does the same when it lands.
                        this.changeState(0, 1003, 0);
                        this.playSequence(animId + 9, 2);
                    }
                }
                break;
            case 1001:
                if (rectsOverlap(this.bounds, activePlayer.bounds)
                        && activePlayer.pixelY < this.pixelY && activePlayer.pixelX > this.bounds[0]
                        && activePlayer.pixelX < this.bounds[2] && activePlayer.stateMode != (1 << 17)) {
                    activePlayer.changeState(1 << 17, 200, 0);
                }
                break;
            case 1002:
                // Pulls the touching player toward this actor's position.
                if (collides(this, activePlayer)) {
                    // First contact puts the player in state 212 and links the player to this
                    // actor; later frames pull.
                    if (!activePlayer.hasStateBit(1 << 22 | 1 << 21)) {
                        activePlayer.changeState(1 << 16, 212, 0);
                        activePlayer.blocker = this;
                        activePlayer.setStateBit(1 << 21);
                    } else {
                        Engine pulled = activePlayer;
                        int pullX = this.posX;
                        int pullY = this.posY;
                        int dx = pullX - pulled.posX;
                        int dy = pullY - pulled.posY;
                        int stepX = 0;
                        int stepY = 0;
                        int dist;
                        // Within BASE_DIST the player stops. Beyond it, the player moves BASE_DIST
                        // toward this actor, with each axis scaled by its share of the distance. A
                        // zero component skips its division.
                        if ((dist = approxDistance(dx,
                                dy)) <= scaleByTime(BASE_DIST)) {
                            pulled.stop();
                        } else {
                            if (dx != 0)
                                stepX = GameCanvas.divFixed(GameCanvas.mulFixed(BASE_DIST, dx),
                                        dist);
                            if (dy != 0)
                                stepY = GameCanvas.divFixed(GameCanvas.mulFixed(BASE_DIST, dy),
                                        dist);

                            pulled.posX = pulled.posX + scaleByTime(stepX);
                            pulled.posY = pulled.posY + scaleByTime(stepY);
                        }
                    }
                } else if (activePlayer.blocker != null && activePlayer.blocker == this) {
                    // The player is released only by the actor it is linked to.
                    activePlayer.clearStateBit(1 << 21);
                    activePlayer.blocker = null;
                    activePlayer.changeState(1 << 16, 0, 0);
                }
                break;
            case 1003:
                if (this.isSequenceDone() && this.animator.getSequenceIndex() == 11)
                    this.changeState(0, 1004, 0);
                break;
            default:
                break;
            }
            break;
        }

        case 38: {
            switch (actionId) {
            case 1000: {
                if (this.hasStateBit(1 << 3)) {
                    // Held above the active player's head.
                    if (this.animator.getFrame() < this.animator.getFrameCount() - 5) {
                        // The held object follows the active player only until 5 frames before its
                        // animation ends.
                        this.pixelX = activePlayer.bounds[0] + activePlayer.bounds[2] >> 1;
                        this.pixelY =
                                activePlayer.bounds[1] - (activePlayer.bounds[3] - activePlayer.bounds[1] >> 1);

                        this.posX = GameCanvas.toFixed(this.pixelX);
                        this.posY = GameCanvas.toFixed(this.pixelY);

                        // The height is stored relative to originY so it stays correct when the
                        // origin changes.
                        this.attributes[7] = (short) (this.pixelY - originY);
                    }
                } else {
                    this.pixelY = originY + this.attributes[7];
                    this.posY = GameCanvas.toFixed(this.pixelY);
                    this.setFlag(1 << 20);
                }
                break;
            }
            case 1001:
                // Once the object drops below its stored height it lands, and it knocks
                // overlapping kind-37 actors that are still in action 1000 into action 1003.
                if (this.pixelY > originY + this.attributes[7]) {
                    this.changeState(0, 1002, 0);
                    this.clearFlag(1 << 20);

                    for (Engine tmp = firstEntity; tmp != null; tmp = tmp.nextActor) {
                        if (tmp.kind == 37 && tmp.actionId == 1000 && rectsOverlap(this.bounds, tmp.bounds)) {
                            int animId = tmp.animator.getSequenceIndex();
                            tmp.changeState(0, 1003, 0);
                            tmp.playSequence(animId + 9, 2);
                        }
                    }
                }
                break;

            case 1002:
                this.tryHurt(player);
                break;
            default:
                break;
            }
            break;
        }
        case 39:
            updateMarkedHazard();
            break;

        case 40: {
            if (actionId != 1003)
                this.snapToRoad();
            switch (this.actionId) {
            default:
                break;
            case 1000:
                if (collides(this, player))
                    this.changeState(0, 1001, 0);
                break;
            case 1003:
                if (rectsOverlap(this.bounds, player.bounds))
                    this.changeState(0, 1002, 0);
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
                updateMechanism();
            }
            break;

        case 42:
            updateTimedTrap();
            break;

        case 43:
            updateFourTypeFoe();
            break;

        case 44:
            if (GameScreen.isScrolling() && actionId == 1000
                    && rectsOverlap(bounds, activePlayer.bounds)) {
                changeState(0, 1001, 0);
            }
            break;

        case 45:
            updateSinkingSupport();
            break;

        case 46:
            updateFlyer();
            break;

        case 47:
            updateSinkingSupport();
            break;

        case 48:
            updateMud();
            break;

        case 49: {
            if (attributes[6] == 53) {
                // Rotating beam: actionPoints holds the angle in degrees, attributes[7] the
                // step per frame and attributes[8] the length in 12-pixel segments.
                actionPoints = (actionPoints + attributes[7] + 360) % 360;
                // The +360 on the line above keeps the angle in 0..359 for any per-frame step down
                // to -360, since Java's % keeps the sign of the dividend. For example, angle 5
                // with step -10 gives (5 - 10 + 360) % 360 = 355.
                int dirX = GameCanvas.cosine(GameCanvas.degreesToAngle(actionPoints));
                int dirY = GameCanvas.sine(GameCanvas.degreesToAngle(actionPoints));
                // The direction field is reused here to pack dirX into the high 16 bits and
                // dirY into the low 16 bits. Anything reading it back must sign-extend each
                // half, because dirY loses its sign when masked.
                direction = (dirX & 0xffff) << 16 | dirY & 0xffff;
                int startX = this.pixelX;
                int startY = this.pixelY;
                // The tip lies attributes[8] segments of 12 pixels plus a further 28 pixels along
                // the angle, and >> 8 takes the fixed-point dirX and dirY back to pixels. If
                // dirX is 256, then with attributes[8] = 3 the tip is 36 + 28 = 64 pixels right
                // of pixelX.
                int tipX = this.pixelX + attributes[8] * (dirX * 12 >> 8) + (dirX * 28 >> 8);
                int tipY = this.pixelY + attributes[8] * (dirY * 12 >> 8) + (dirY * 28 >> 8);
                // The box is allocated once per actor and then overwritten every frame.
                if (attackBounds == null) {
                    attackBounds = new int[4];
                }
                // With flag 4 the whole beam is live: the box spans from the pivot to the tip and
                // is refined by the segment test. Without flag 4 only an 18x18 box centred on the
                // tip can hit.
                if (hasFlag(4)) {
                    attackBounds[0] = startX < tipX ? startX : tipX;
                    attackBounds[1] = startY < tipY ? startY : tipY;
                    attackBounds[2] = startX > tipX ? startX : tipX;
                    attackBounds[3] = startY > tipY ? startY : tipY;
                } else {
                    attackBounds[0] = tipX - 9;
                    attackBounds[1] = tipY - 9;
                    attackBounds[2] = tipX + 9;
                    attackBounds[3] = tipY + 9;
                }
                // The cheap box test runs first, and the segment test runs only when flag 4 is
                // set. The box is tested against the player's hitBox, while the segment is tested
                // against the player's bounds.
                if (rectsOverlap(attackBounds, player.hitBox) && (!hasFlag(4) || GameCanvas.clipLine(startX, startY, tipX, tipY,
                        player.bounds[0], player.bounds[1],
                        player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
                    tryHurt(player);
                }
                break;
            }
            int frame;
            int newCooldown;
            // Frames 5 to 15 select 150 and all other frames select 80. reinsertInDrawOrder is called
            // only when that value changes, not on every frame.
            if ((newCooldown = (frame = animator.getFrame()) >= 5 && frame <= 15 ? 150 : 80) != drawLayer) {
                drawLayer = newCooldown;
                reinsertInDrawOrder(this);
            }
            tryHurt(player);
            break;
        }

        case 50:
            updateThrowable();
            break;

        case 51: {
            followWaypoints();
            this.tryHurt(player);
            break;
        }

        case 52:
            stopMovement();
            break;

        case 53:
            updateMole();
            break;

        case 54:
            updateCrusher();
            break;

        case 55:
            updateSpearGuard();
            break;

        case 57:
            updateBlock();
            break;

        case 61:
            updateShooter();
            break;

        case 64:
            updateFormation();
            break;

        case 91:
            updateTriggerArea();
            break;

        default:
            break;
        }

        // Every path returns the same sentinel, so the caller cannot tell whether a kind ran, was
        // skipped, or removed itself.
        return ACTIVE_SENTINEL;
    }

    /**
     * Leaves every input flag clear, so inputDirection returns -1 until new input.
     */
    public static void resetInput() {
        upPressed = false;
        downPressed = false;
        upHeld = false;
        downHeld = false;
        zeroHeld = false;
        zeroPressed = false;
        upLeftPressed = false;
        upRightPressed = false;
        upLeftHeld = false;
        upRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        leftPressed = false;
        rightPressed = false;
        fireReleased = false;
        fireHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        downLeftPressed = false;
        downRightPressed = false;
        GameCanvas.clearKeys();
    }

    /**
     * Flag 1 means facing left; true when the held horizontal flag matches the facing.
     */
    private boolean isHoldingForward() {

        if (!isUnblocked()) {
            return false;
        }

        boolean facing = this.hasFlag(1);
        if ((leftHeld) && facing || (rightHeld) && !facing) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the held horizontal flag opposes the facing.
     */
    private boolean isHoldingBack() {

        if (!isUnblocked()) {
            return false;
        }

        boolean facing = this.hasFlag(1);
        if ((leftHeld) && !facing || (rightHeld) && facing) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fades and draws the 20-entry trail ring; each entry holds fixed-point x and y, life in ms,
     * an alternating side (0/1) and the direction it was dropped with.
     */
    public final void drawTrail() {
        for (int i = 0; i < 20; i++) {
            if (trailMarks[i][2] > 0) {
                trailMarks[i][2] -= GameCanvas.frameElapsed;
                // Clamping keeps the life non-negative; a negative value shifted into the top byte
                // would set the mask's sign bits.
                if (trailMarks[i][2] < 0) {
                    trailMarks[i][2] = 0;
                }
                int screenX = GameCanvas.fromFixed(trailMarks[i][0]) - originX;
                int screenY = GameCanvas.fromFixed(trailMarks[i][1]) - originY;
                int[] pixels;
                int w, h;

                if (isTopDown()) {
                    // Vertical-motion entries (0 up, 1 down) are offset sideways by 3 px,
                    // horizontal ones up or down, so successive marks alternate sides of the path.
                    if ((trailMarks[i][4] == 0) || (trailMarks[i][4] == 1)) {

                        pixels = trailPixels;
                        w = trailWidth;
                        h = trailHeight;
                        if (trailMarks[i][3] == 1) {
                            screenX -= 3;
                        } else {
                            screenX += 3;
                        }
                    } else {
                        pixels = altPixels;
                        w = altWidth;
                        h = altHeight;
                        if (trailMarks[i][3] == 1) {
                            screenY -= 3;
                        } else {
                            screenY += 3;
                        }
                    }
                } else {
                    pixels = altPixels;
                    w = altWidth;
                    h = altHeight;
                    screenY -= altHeight;
                }

                // Remaining life (0 to 2000) is scaled to a byte and placed in the alpha position,
                // then ANDed with each pixel, so fully opaque pixels take exactly that alpha; e.g.
                // 1000 left gives 127, mask 0x7FFFFFFF.
                int alpha = (trailMarks[i][2] * 255 / 2000) << 24;
                alpha = 0xFFFFFF | alpha;

                int length = pixels.length;
                int[] tinted = new int[w * h];
                // Runs over the source length, so pixels must never hold more than w*h entries.
                for (int j = 0; j < length; j++) {
                    tinted[j] = pixels[j] & alpha;
                }
                GameCanvas.drawRgbTile(GameCanvas.currentGraphics, tinted, 0, w, screenX, screenY, w, h, true);
            }
        }
    }

    /**
     * A side code of 10 counts as a corridor only while nothing blocks this actor.
     */
    private boolean isInCorridor() {

        if (blocker != null) {
            return false;
        }

        if ((leftTile == 10) || (rightTile == 10) || (headTile == 10) || (footTile == 10)) {
            return true;
        }

        return false;
    }

    private void recordTrail() {

        if ((footTile != 2) && (footTile != 4) && (!isSlope(footTile))) {
            return;
        }

        // A new mark is dropped only once the actor is more than TRAIL_SPACING from the newest
        // one; the index wraps at 20, overwriting the oldest.
        if (approxDistance(posX - trailMarks[vars[2]][0], posY - trailMarks[vars[2]][1]) > GameConstants.TRAIL_SPACING) {
            int lastTurn = trailMarks[vars[2]][3];
            vars[2]++;
            if (vars[2] >= 20) {
                vars[2] = 0;
            }
            trailMarks[vars[2]][0] = posX;
            trailMarks[vars[2]][1] = posY;
            trailMarks[vars[2]][2] = 2000;
            // Side alternates from the previous mark, giving a left/right pattern.
            trailMarks[vars[2]][3] = 1 - lastTurn;
            trailMarks[vars[2]][4] = vars[3];
        }
    }

    private void startLeap() {
        // Starts the leap (458752/100); the partner is stopped too unless its action is
        // already 50.
        changeState(458752, 100);
        playDirectional(67, direction, 32);
        stop();
        frameCount = 0;
        if (partner.actionId != 50) {
            partner.stop();
            partner.changeState(524288, 16);
        }
    }

    private boolean updateMovement() {

        int state = inputDirection();
        boolean isPlayerCaught = player.blocker != null && player.blocker.kind == 29;
        if (isPlayerCaught) {
            // With the player held by a kind-29 actor, diagonal input is dropped and handled as no
            // input.
            if ((state == 5) || (state == 4) || ((state == 7) || (state == 6))) {
                state = -1;
            }
        }
        // Pairs: headTile with direction 0, footTile with 1, leftTile with 2, rightTile with 3;
        // a 9 on the faced side with no blocker starts a leap.
        boolean resetNeeded = (((this.blocker == null) && (!player.hasStateBit(65536)))
            && (((((leftTile == 9) && (this.direction == 2)) || ((rightTile == 9) && (this.direction == 3))) || ((headTile == 9)
            && (this.direction == 0))) || ((footTile == 9) && (this.direction == 1))));

        if (resetNeeded && this.direction == state) {
            startLeap();
            return false;
        }

        recordTrail();
        if (isPlayingDirectional(24)) {

            // Halves speed each frame while sequence 24..26 plays; e.g. 8 becomes 4.
            if (GameCanvas.absValue(velX) > 0) {
                velX -= velX >> 1;
            }

            if (GameCanvas.absValue(velY) > 0) {
                velY -= velY >> 1;
            }

            if (isSequenceDone()) {
                playDirectional(2, this.direction, 0);
                velY = 0;
                velX = 0;
            }
            return false;
        }

        if (state == -1) {

            boolean autoStop = false;

            if ((this.blocker == null)) {
                // With no input, moving toward a side whose code is 9 or 10 turns the actor to
                // face it and brakes instead of stopping dead.
                if ((this.velX < 0) && ((leftTile == 10) || (leftTile == 9))) {
                    this.direction = 2;
                    autoStop = true;
                } else if ((this.velX > 0) && ((rightTile == 10) || (rightTile == 9))) {
                    this.direction = 3;
                    autoStop = true;
                } else if ((this.velY < 0) && ((headTile == 10) || (headTile == 9))) {
                    this.direction = 0;
                    autoStop = true;
                } else if ((this.velY > 0) && ((footTile == 10) || (footTile == 9))) {
                    this.direction = 1;
                    autoStop = true;
                }
            }
            if (autoStop) {

                if (!isPlayingDirectional(2)) {
                    playDirectional(2, this.direction, 2);
                    setStateBit(1048576);
                }
                this.velX = decelerate(this.velX, GameConstants.SPEED_STEP, 0, this.hasFlag(1));
                this.velY = decelerate(this.velY, GameConstants.SPEED_STEP, 0, isZero(this.direction));

                if (this.velX == 0) {
                    if (this.velY == 0) {
                        if (!isPlayingDirectional(24)) {
                            playDirectional(24, this.direction, 2);
                            this.frameCount = 0;
                        }
                        this.setTurnAccel(this.direction, this.direction);
                    }
                }
                return true;
            }

            stop();
            if (isPlayingIdleFidget()) {
                stop();
                return true;
            }

            // After more than 10 frames of movement, letting go plays sequence 24 instead of
            // resetting straight to standing.
            if ((frameCount > 10) && !hasStateBit(65536)) {
                if (!isPlayingDirectional(2) && !isPlayingDirectional(24)) {
                    playDirectional(24, this.direction, 2);
                    frameCount = 0;
                }
            } else {
                playDirectional(2, direction, 0);
                changeState(393216, 0);
                setVelX(0);
                setVelY(0);
                setTurnAccel(direction, direction);
                frameCount = 0;
            }
            return true;
        } else {

            int lean = 0;
            timer = 0L;
            frameCount++;

            int dir = this.direction;
            int want = state;

            boolean ok;
            if (want <= 3) {
                if (this.isFirstHero()) {
                    this.vars[3] = want;
                }
                ok = true;
            } else {
                boolean wantsDiagonal = ((want == 4) || (want == 5)) || ((want == 6) || (want == 7));
                // A diagonal is accepted only when the current direction is neither of its two
                // components; otherwise the old direction's walk sequence is kept.
                ok = !wantsDiagonal || (want == 4) && ((dir != 0) && (dir != 2)) || (want == 5) && ((dir != 0) && (dir != 3)) || (want == 6) && ((dir != 1) && (dir != 2)) || (want == 7) && ((dir != 1) && (dir != 3));
            }

            if (ok) {

                playDirectional(8, state, 0);

                if (state != this.direction) {
                    setTurnAccel(state, this.direction);
                    int oldDir = this.direction;
                    int newDir = state;
                    // A straight reversal adds half the current speed on that axis to the turn
                    // accumulator, signed by facing, so the lean below slows the turn.
                    boolean needBrake = (newDir == 2 && oldDir == 3) || ((newDir == 3 && oldDir == 2) || ((newDir == 0 && oldDir == 1) || (newDir == 1 && oldDir == 0)));
                    int accX = needBrake ? Math.abs(this.velX) >> 1 : 0;
                    int accY = needBrake ? Math.abs(this.velY) >> 1 : 0;
                    this.accumX += this.hasFlag(1) ? -accX : accX;
                    this.accumY += isZero(state) ? -accY : accY;
                }
                direction = state;

                if (isInCorridor()) {
                    if ((direction != 2) && (direction != 3)) {
                        accumY = decelerate(accumY, GameConstants.SPEED_STEP, 0, isZero(this.direction));
                        lean = accumY;
                    } else {
                        accumX = decelerate(accumX, GameConstants.SPEED_STEP, 0, this.hasFlag(1));
                        lean = accumX;
                    }
                    // Lean is forced to zero or below, so it can only reduce CORRIDOR_SPEED.
                    if (lean > 0) {
                        lean = -lean;
                    }
                }
            } else {
                playDirectional(8, this.direction, 0);
            }

            if (isInCorridor()) {
                velX = decelerate(velX, GameConstants.SPEED_STEP, 0, this.hasFlag(1));
                if (velY != 0) {
                    velY = decelerate(velY, GameConstants.SPEED_STEP, 0, velY < 0);
                }
            }

            if (!isInCorridor()) {
                applyVelocity(GameConstants.WALK_SPEED, state);
            } else {
                applyVelocity(GameConstants.CORRIDOR_SPEED + lean, state);
            }
        }
        return true;
    }

    /**
     * Order sets priority when several flags are held: diagonals first, then down, up, left,
     * right; -1 means no input.
     */
    private static int inputDirection() {
        if (upRightPressed || upRightHeld) {
            return 5;
        }
        if (downRightPressed || downRightHeld) {
            return 7;
        }
        if (upLeftPressed || upLeftHeld) {
            return 4;
        }
        if (downLeftPressed || downLeftHeld) {
            return 6;
        }
        if (downPressed || downHeld) {
            return 1;
        }
        if (upPressed || upHeld) {
            return 0;
        }
        if (leftPressed || leftHeld) {
            return 2;
        }
        if (rightPressed || rightHeld) {
            return 3;
        }
        return -1;
    }

    /**
     * True exactly for flags that map to a direction with a downward part (1, 6, 7).
     */
    private static boolean hasDownInput() {
        if ((downPressed || downHeld) || (downLeftPressed || downLeftHeld) || (downRightPressed || downRightHeld)) {
            return true;
        }
        return false;
    }

    private static int directionBetween(int dx, int dy) {
        // Ties go vertical.
        if (GameCanvas.absValue(dx) > GameCanvas.absValue(dy)) {
            if (dx < 0) {
                return 2;
            }
            return 3;
        }
        if (dy < 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Horizontal only when the integer ratio exceeds 2, i.e. |num| at least 3*|den|; e.g. 6/2
     * gives horizontal, 5/2 vertical. A zero den is treated as 1.
     */
    private static int quadrantOf(int num, int den) {
        if (den == 0) {
            den = 1;
        }
        if (GameCanvas.absValue(num) / GameCanvas.absValue(den) > 2) {
            if (num < 0) {
                return 2;
            }
            return 3;
        }
        if (den < 0) {
            return 0;
        }
        return 1;
    }

    private void faceToward(Engine other) {
        // Same tile leaves facing unchanged; setFacingLeft(true) matches the left-moving case in
        // playDirectional.
        if (other.pixelX > pixelX) {
            setFacingLeft(false);
            return;
        }
        if (other.pixelX < pixelX) {
            setFacingLeft(true);
        }
    }

    private int directionalSequence(int value, int mode) {
        if (hasFlag(4)) {
            if (mode == 1) {
                return value + 1;
            }
            if (mode == 0) {
                return value + 2;
            }
        }
        return value;
    }

    /**
     * Sequences come in triples: base for side, base+1 for down, base+2 for up; flag 1 set means
     * facing left.
     */
    private void playDirectional(int state, int dir, int frame) {

        // State bit 65536 swaps the stand, walk and 46 sequences for alternates, further chosen by
        // bit 262144.
        if (hasStateBit(65536)) {
            if (state == 2) {
                state = hasStateBit(262144) ? 150 : 85;
            } else if (state == 8) {
                state = hasStateBit(262144) ? 153 : 88;
            } else if (state == 46) {
                state = hasStateBit(262144) ? 159 : 94;
            }
        }

        if ((dir == 2) || (dir == 4) || (dir == 6)) {

            playSequence(state, frame);
            setFlag(1);
        } else if ((dir == 3) || (dir == 5) || (dir == 7)) {
            playSequence(state, frame);
            clearFlag(1);
        } else if (dir == 1) {
            playSequence(state + 1, frame);
            // Vertical moves keep the previous facing when velX is zero.
            if (velX < 0) {
                setFacingLeft(true);
            } else if (velX > 0) {
                setFacingLeft(false);
            }
        } else if (dir == 0) {
            playSequence(state + 2, frame);
            if (velX < 0) {
                setFacingLeft(true);
            } else if (velX > 0) {
                setFacingLeft(false);
            }
        }
    }

    /**
     * True while the animator shows any of the three variants queued by playDirectional for this
     * base.
     */
    private boolean isPlayingDirectional(int base) {
        int seq;
        if ((seq = animator.getSequenceIndex()) < base || seq > base + 2) {
            return false;
        }
        return true;
    }

    /**
     * In a corridor, straight moves keep the other axis's speed; unknown states leave velocity
     * untouched.
     */
    private void applyVelocity(int amount, int state) {
        if (state == 2) {
            setVelX(-amount);
            if (!isInCorridor()) {
                setVelY(0);
                return;
            }
        } else if (state == 3) {
            setVelX(amount);
            if (!isInCorridor()) {
                setVelY(0);
                return;
            }
        } else if (state == 1) {

            if (!isInCorridor()) {
                setVelX(0);
            }

            setVelY(amount);
            return;
        } else if (state == 0) {
            if (!isInCorridor()) {
                setVelX(0);
            }
            setVelY(-amount);
            return;
        } else if (state == 4) {
            // 7/10 approximates 1/sqrt(2) so diagonal speed matches straight speed; amount 100
            // gives 70 on each axis, about 99 in total. Codes: 4 up-left, 5 up-right, 6 down-left,
            // 7 down-right.
            setVelX(-amount * 7 / 10);
            // Reads velX just set, so the axes always share one magnitude.
            setVelY(velX);
            return;
        } else if (state == 6) {
            setVelX(-amount * 7 / 10);
            setVelY(-velX);
            return;
        } else if (state == 5) {
            setVelX(amount * 7 / 10);
            setVelY(-velX);
            return;
        } else if (state == 7) {
            setVelX(amount * 7 / 10);
            setVelY(velX);
            return;
        } else {
            return;
        }
    }

    private boolean isRaft() {
        if (kind == 29) {
            return true;
        }
        return false;
    }

    private boolean moveTowardTarget(int tx, int ty, int speed, int range, int anim, Engine target) {
        int dxT = tx - posX;
        int dyT = ty - posY;
        int dist;
        // Range must be positive: then any distance reaching the division below is at least range
        // and never zero.
        if ((dist = approxDistance(dxT, dyT)) < range) {
            stop();
            return true;
        }
        if (!isScripted() && hasFlag(4) && !isRaft()) {
            int dir = this.direction;
            if (target != null) {
                dir = directionBetween(target.posX - posX, target.posY - posY);
            }
            if (dir != this.direction) {
                this.direction = dir;
            }
        }
        if (anim != -1) {
            if (hasFlag(4) && !isRaft()) {
                playDirectional(anim, this.direction, 0);
            } else {
                playSequence(anim, 0);
            }
        }
        // Scales the offset to the given speed along the straight line to the target.
        setVelX(GameCanvas.divFixed(GameCanvas.mulFixed(speed, dxT), dist));
        setVelY(GameCanvas.divFixed(GameCanvas.mulFixed(speed, dyT), dist));
        return false;
    }

    private boolean moveTowardX(int tx, int speed, int range, int anim) {
        int dxT;
        if (GameCanvas.absValue(dxT = tx - posX) < range) {
            stop();
            return true;
        }
        playSequence(anim, 0);
        setFacingLeft(dxT < 0);
        if (dxT > 0) {
            setVelX(speed);
        } else {
            setVelX(-speed);
        }
        return false;
    }

    private boolean moveTowardPoint(int tx, int ty, int speed, int range) {
        int dxT = tx - posX;
        int dyT = ty - posY;
        int dist = approxDistance(dxT, dyT);
        // Uses <= so range 0 still stops on arrival before dividing.
        if (dist <= range) {
            stop();
            return true;
        }
        setFacingLeft(dxT < 0);
        if (dxT != 0) {
            setVelX(GameCanvas.divFixed(GameCanvas.mulFixed(speed, dxT), dist));
        }
        if (dyT != 0) {
            setVelY(GameCanvas.divFixed(GameCanvas.mulFixed(speed, dyT), dist));
        }
        return false;
    }

    public final void stop() {
        setVelX(0);
        setVelY(0);
    }

    /**
     * Always clears the accumulators; in a corridor a real turn seeds them at WALK_SPEED against
     * the facing.
     */
    private void setTurnAccel(int from, int to) {
        accumX = 0;
        accumY = 0;
        if (from == to) {
            return;
        }
        if (isInCorridor()) {
            accumX = !this.hasFlag(1) ? GameConstants.WALK_SPEED : -GameConstants.WALK_SPEED;
            accumY = !isZero(from) ? GameConstants.WALK_SPEED : -GameConstants.WALK_SPEED;
        }
    }

    /**
     * 49, 50 and 110 are the idle sequences queued by updateIdleAnimation.
     */
    private boolean isPlayingIdleFidget() {
        if ((animator.getSequenceIndex() != 49) && (animator.getSequenceIndex() != 50) && (animator.getSequenceIndex() != 110)) {
            return false;
        }
        return true;
    }

    private void updateIdleAnimation() {

        if ((isTopDown() && isPlayingDirectional(2)) || (!isTopDown() && (animator.getSequenceIndex() == 2))) {

            // Timer counts ms of standing; after 4000 one idle sequence plays and the count
            // restarts.
            if (timer > 4000L) {
                if (isAtLedge() && (player == this) && !isTopDown()) {
                    playSequence(110, 2);
                } else if (GameCanvas.randomRange(0, 100) < 50) {
                    playSequence(49, 2);
                } else {
                    playSequence(50, 2);
                }
                timer = 0L;
            } else {
                timer += GameCanvas.frameElapsed;
            }
        }

        if (isSequenceDone() && isPlayingIdleFidget()) {
            if (isTopDown()) {
                playDirectional(2, direction, 0);
                return;
            }
            playSequence(2, 0);
        }
    }

    private void standTopDown() {
        changeState(393216, 0);
    }

    private int nearestRaftDistance() {
        Engine ghost = firstDrawn;
        int best = -1;
        int dist = -1;
        // Walks the nextDrawn chain, counting only visible kind-29 actors ahead of the player along
        // its facing axis.
        for (; ghost != null; ghost = ghost.nextDrawn) {

            if ((ghost.hasFlag(4096)) && ((ghost != this) && ((ghost != player.blocker) && ((ghost.kind == 29) && (ghost.actionId != 1003))))) {

                if ((((player.direction == 2) && (ghost.pixelX < player.pixelX)) || ((player.direction == 3) && (ghost.pixelX > player.pixelX))) && (((player.direction == 2) || (player.direction == 3)))) {
                    dist = GameCanvas.absValue(player.pixelX - ghost.pixelX);
                } else if ((((player.direction == 0) && (ghost.pixelY < player.pixelY)) || ((player.direction == 1) && (ghost.pixelY > player.pixelY))) && (((player.direction == 0) || (player.direction == 1)))) {
                    dist = GameCanvas.absValue(player.pixelY - ghost.pixelY);
                }
                // Keeps the smallest distance seen; 68 or more reports -1.
                if ((best == -1) || (best > dist)) {
                    best = dist;
                }
            }
        }
        if (best >= 68) {
            best = -1;
        }
        return best;
    }

    /**
     * This is the per-frame update. It first handles mode-specific dispatch for 393216, 524288 and
     * 458752, then common movement, then the 65536 to 327680 modes, and finally the tile and
     * blocker checks.
     */
    private void updateHero() {
        // In game phase 3 the player either runs toward the target in walk mode, or chases a kind
        // 20 target in top-down mode. Both cases return before normal dispatch.
        if (GameScreen.gamePhase == 3 && player == this) {
            if (!isTopDown()) {
                if (stateMode == 65536 && target != null) {
                    setFacingLeft(target.posX < posX);
                    playSequence(8, 0);
                    moveTowardsOrArrive(WALK_SPEED, target.posX, target.posY);
                    recordSnapshot();
                    return;
                }
            } else if (target != null && target.kind == 20) {
                moveTowardsOrArrive(WALK_SPEED, target.posX, target.posY);
                this.direction = directionBetween(target.posX - posX, target.posY - posY);
                playDirectional(8, this.direction, 0);
                return;
            }
        }
        if (isTopDown()) {
            // heroDistance is static and is derived only from firstHero and secondHero, so
            // every actor computes the same value in a given frame. Top-down actors measure with
            // approxDistance on both axes; side-view actors use only the horizontal gap.
            heroDistance = approxDistance(secondHero.posX - firstHero.posX, secondHero.posY
                - firstHero.posY);
        } else {
            heroDistance = Math.abs(secondHero.posX - firstHero.posX);
        }
        // Bit 16384 sets anchorEntity flag 16777216 after 15 phase ticks. It is released, together
        // with bit 2 on both player and partner, when phaseStep returns to 0.
        if (hasStateBit(16384)) {
            if (GameScreen.phaseTicks > 15) {
                anchorEntity.setFlag(16777216);
            }
            if (GameScreen.phaseStep == 0) {
                clearStateBit(16384);
                clearStateBit(2);
                partner.clearStateBit(2);
            }
        }
        // Every path through this labelled block, whether break dispatch or a plain switch break,
        // continues at the hasFlag(4) check below. Only the explicit returns skip the common
        // movement step.
        dispatch: {
            // stateMode is matched by equality against multiples of 65536 (393216 = 6 << 16,
            // 524288 = 8 << 16, 458752 = 7 << 16). Any low bits set in it would make no branch
            // match.
            if (stateMode == 393216) {
                if (player == this && actionId != 6) {
                    alignToGrid();
                }
                switch (actionId) {
                case 0:
                    if (isOutOfHearts()) {
                        // The actor and its partner enter action 54 together with sequence 136,
                        // and the time is stamped in deathTime.
                        deathTime = System.currentTimeMillis();
                        stop();
                        changeState(393216, 54);
                        playSequence(136, 2);
                        partner.stop();
                        partner.changeState(393216, 54);
                        partner.playSequence(136, 2);
                        return;
                    }
                    if (!isUnblocked()) {
                        return;
                    }
                    if (tryChargedSpecial()) {
                        return;
                    }
                    updateIdleAnimation();
                    // Action 19 is held only while footTile stays 5 (see case 19).
                    if (footTile == 5 && velY > 0) {
                        changeState(393216, 19, 0);
                        return;
                    }
                    if (updateMovement()) {
                        if (hasStateBit(65536)) {
                            if (fireReleased && actionId != 40) {
                                clearStateBit(65536);
                                stop();
                                changeState(393216, 40);
                                playDirectional(!hasStateBit(262144) ? 91 : 156, this.direction,
                                    2);
                            }
                        } else {
                            if (fireReleased && actionId != 2) {
                                if (attackingFoe != null) {
                                    this.direction = directionBetween(attackingFoe.posX - posX,
                                        attackingFoe.posY - posY);
                                }
                                stop();
                                changeState(393216, 2);
                                playDirectional(37, this.direction, 2);
                            }
                            if (fireReleased && hasStateBit(268435456) && target != null) {
                                playSequence(57, -10000);
                                changeState(393216, 47);
                                partner.playSequence(57, -10000);
                                partner.changeState(393216, 47);
                                // The partner is put spawnOffsetX on the side of the player away
                                // from the target, at the player's height.
                                if (posX > target.posX) {
                                    partner.posX = posX - GameConstants.spawnOffsetX;
                                } else {
                                    partner.posX = posX + GameConstants.spawnOffsetX;
                                }
                                partner.posY = posY;
                                partner.stop();
                                // This timer is extended by 500 every frame the fire input stays
                                // held in action 47.
                                target.timer = 1000L;
                            }
                            if (fireReleased && hasStateBit(536870912) && target != null) {
                                target.hidePrompt();
                                this.direction = target.direction;
                                playDirectional(55, this.direction, 0);
                                changeState(393216, 48);
                                partner.direction = this.direction;
                                partner.playDirectional(55, this.direction, 0);
                                partner.changeState(524288, 49);
                                // For directions other than 0 and 1, the partner is placed
                                // spawnOffsetY below the player. For 0 and 1 it is placed to one
                                // side. The sides are compared using bounds[0] + bounds[2], which
                                // is twice each box's centre X, so no halving is needed.
                                if (this.direction != 0 && this.direction != 1) {
                                    partner.posX = player.posX;
                                    partner.posY = player.posY + GameConstants.spawnOffsetY;
                                } else {
                                    if (bounds[0] + bounds[2] > target.bounds[0]
                                        + target.bounds[2]) {
                                        partner.posX = player.posX
                                            - GameConstants.spawnOffsetXAlt;
                                    } else {
                                        partner.posX = player.posX
                                            + GameConstants.spawnOffsetXAlt;
                                    }
                                    partner.posY = player.posY;
                                }
                                partner.stop();
                                target.actionId = 1003;
                            }
                            if ((hasDownInput() || fireReleased) && hasStateBit(64) && isTopDown()) {
                                GameScreen.setCameraMode(0);
                                stop();
                                // This shifts the position down by the box height (bounds[3] -
                                // bounds[1]) in fixed point before the state change. The same
                                // shift precedes each exit from 196608 below.
                                posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                                changeState(131072, 103, 0);
                                setStateBit(512);
                                partner.setPosition(player.posX, player.posY);
                                partner.changeState(131072, 103, 0);
                            }
                            if (playerMarker == null && isFirstHero()
                                && footTile == 4) {
                                if (!hasStateBit(131072) && !hasStateBit(1073741824)) {
                                    hidePrompt();
                                } else if (hasStateBit(131072)) {
                                    // The order chosen depends on how far firstHero's top edge
                                    // lies below originY.
                                    if (firstHero.bounds[1] - originY < 56) {
                                        placePrompt(firstHero, 25, 0, 1);
                                    } else {
                                        placePrompt(firstHero, 19, 0, 1);
                                    }
                                } else {
                                    placePrompt(firstHero, 20, 0, 1);
                                }
                                // This swaps control: secondHero becomes player and firstHero
                                // becomes partner. State bit 16 moves with the role so the
                                // controlled actor keeps it. Setting playerMarker blocks a
                                // second swap, because both swap sites require it to be null.
                                if (zeroPressed && GameScreen.levelIndex > 2
                                    && (hasStateBit(131072) || hasStateBit(1073741824))) {
                                    hidePrompt();
                                    firstHero.changeState(524288, 50, 0);
                                    secondHero.changeState(393216, 0);
                                    secondHero.playDirectional(2, this.direction, 0);
                                    player = secondHero;
                                    partner = firstHero;
                                    focusEntity = secondHero;
                                    if (partner.hasStateBit(16)) {
                                        partner.clearStateBit(16);
                                        player.setStateBit(16);
                                    }
                                    (playerMarker = createActor(15, 6,
                                        player.pixelX, player.bounds[1], 0, 0, 0))
                                        .setTimer(5000);
                                }
                            }
                        }
                    }
                    break dispatch;
                case 2:
                    // A quarter of jumpSpeed is applied along the facing, then it falls through to
                    // the shared 3/4 handling.
                    applyVelocity(jumpSpeed >> 2, this.direction);
                    //$FALL-THROUGH$
                case 3:
                case 4:
                    bufferComboInput();
                    if (isSequenceDone()) {
                        if (pendingCombo != -1 && hasStateBit(32768)) {
                            playDirectional(pendingCombo, this.direction, 2);
                            pendingCombo = -1;
                        } else {
                            changeState(393216, 0);
                        }
                        clearStateBit(32768);
                    }
                    break;
                case 5:
                    if (!isPlayingDirectional(46)) {
                        playDirectional(46, this.direction, 2);
                    }
                    if (isSequenceDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 8:
                    if (isSequenceDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 19:
                    if (footTile != 5) {
                        changeState(393216, 0);
                        playDirectional(2, this.direction, 0);
                    }
                    break;
                case 21:
                    waitForRestart();
                    break;
                case 29:
                    if (!isPlayingDirectional(94) && !isPlayingDirectional(159)) {
                        if (!hasStateBit(262144)) {
                            playDirectional(94, this.direction, 2);
                        } else {
                            playDirectional(159, this.direction, 2);
                        }
                    }
                    if (isSequenceDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 40:
                    // A spawn happens only when attack box B has non-zero width, and only while no
                    // thrownObject exists, so one actor is spawned per attack.
                    if (attackBounds[0] != attackBounds[2] && thrownObject == null) {
                        (thrownObject = createActor(50, !hasStateBit(262144) ? 146
                            : 162, attackBounds[0], bounds[3], 0, 0, 0)).stop();
                        thrownObject
                            .changeState(0, !hasStateBit(262144) ? 1001 : 1004);
                        thrownObject.vars[3] = bounds[3];
                        // Even directions 2, 4 and 6 map to direction 2 with flag 1 set. Odd
                        // directions 3, 5 and 7 map to 3 with flag 1 cleared. In both cases
                        // vars[4] holds the height from the attack box top to this actor's
                        // bottom. Directions 0 and 1 keep their value and anchor pixelY to the
                        // attack box top instead.
                        if (this.direction != 2 && this.direction != 4
                            && this.direction != 6) {
                            if (this.direction != 3 && this.direction != 5
                                && this.direction != 7) {
                                if (this.direction == 1) {
                                    thrownObject.direction = 1;
                                    thrownObject.pixelY = attackBounds[1];
                                    thrownObject.vars[2] = bounds[0];
                                } else if (this.direction == 0) {
                                    thrownObject.direction = 0;
                                    thrownObject.pixelY = attackBounds[1];
                                    thrownObject.vars[2] = bounds[0];
                                }
                            } else {
                                thrownObject.direction = 3;
                                thrownObject.clearFlag(1);
                                thrownObject.vars[4] = bounds[3] - attackBounds[1];
                            }
                        } else {
                            thrownObject.direction = 2;
                            thrownObject.setFlag(1);
                            thrownObject.vars[4] = bounds[3] - attackBounds[1];
                        }
                        thrownObject.posX = GameCanvas.toFixed(thrownObject.pixelX);
                        thrownObject.posY = GameCanvas.toFixed(thrownObject.pixelY);
                        thrownObject.playSequence(!hasStateBit(262144) ? 146 : 162,
                            0);
                        thrownObject.setFlag(4);
                        thrownObject.drawLayer = 101;
                        // Attribute 7 is handed to the spawned actor, and the player's own copy is
                        // set to -1.
                        thrownObject.attributes[7] = player.attributes[7];
                        player.attributes[7] = -1;
                        thrownObject.computeBounds();
                        // Bit 262144 selects the alternate sequences (156, 159, 162, 1004). It is
                        // cleared once the spawn uses it.
                        clearStateBit(262144);
                    }
                // This case is also reached by fall-through from case 40.
                case 39:
                    stop();
                    if (isSequenceDone()) {
                        player.changeState(393216, 0);
                        target = null;
                    }
                    break;
                case 47:
                    if (isFirstHero() && fireReleased) {
                        target.timer += 500L;
                    }
                    break;
                case 48:
                    if (!fireReleased && target != null) {
                        if (!hasStateBit(32)) {
                            if (footTile == 5 && velY > 0) {
                                this.direction = 1;
                                changeState(393216, 19, 0);
                                return;
                            }
                            int dir;
                            // A push in a direction is refused unless that direction's flag allows
                            // it. Directions 2 and 3 need leftHeld (negative X) or rightHeld
                            // (positive X). Directions 0 and 1 need dead (negative Y) or
                            // downHeld (positive Y). A refused push zeroes both velocity components.
                            if (((dir = this.direction) != 3 && dir != 2
                                || !leftHeld && !rightHeld)
                                && (dir != 0 && dir != 1 || !upHeld && !downHeld)) {
                                playDirectional(120, this.direction, 0);
                                setVelX(0);
                                setVelY(0);
                            } else {
                                if (leftHeld && (dir == 2 || dir == 3)) {
                                    setVelX(-GameConstants.accelStep);
                                    setVelY(0);
                                } else if (rightHeld && (dir == 2 || dir == 3)) {
                                    setVelX(GameConstants.accelStep);
                                    setVelY(0);
                                } else if (upHeld && (dir == 0 || dir == 1)) {
                                    setVelX(0);
                                    setVelY(-GameConstants.accelStep);
                                } else if (downHeld && (dir == 0 || dir == 1)) {
                                    setVelX(0);
                                    setVelY(GameConstants.accelStep);
                                }
                                int newAction;
                                // Action 20 is chosen when the velocity points along the facing:
                                // positive X for direction 2, negative X for 3, positive Y for 0,
                                // negative Y for 1. Any other velocity, including zero, gives 55.
                                if (dir == 2 && velX > 0 || dir == 3 && velX < 0
                                    || dir == 0 && velY > 0 || dir == 1
                                    && velY < 0) {
                                    newAction = 20;
                                } else {
                                    newAction = 55;
                                }
                                // playDirectional is called only when the directional sequence differs
                                // from the one playing, so the animation is not restarted every
                                // frame while the push continues.
                                if (directionalSequence(newAction, dir) != animator
                                    .getSequenceIndex()) {
                                    playDirectional(newAction, dir, 0);
                                }
                            }
                            // The target copies the pusher's velocity, so both move together. The
                            // copy happens even on the refused path, where it is zero.
                            target.velX = velX;
                            target.velY = velY;
                        }
                    } else {
                        playDirectional(2, this.direction, 0);
                        changeState(393216, 0);
                        partner.playDirectional(2, this.direction, 0);
                        partner.changeState(524288, 15);
                        if (target != null) {
                            // On release, the target is marked with action 1000 and the reference
                            // is dropped. The grab set it to 1003.
                            target.actionId = 1000;
                        }
                        target = null;
                    }
                    clearStateBit(32);
                    break;
                case 51:
                    if (isSequenceDone()) {
                        changeState(393216, 52);
                        playDirectional(140, this.direction, 0);
                    }
                    break;
                case 52:
                    if (!fireHeld) {
                        changeState(393216, 53);
                        playDirectional(143, this.direction, 2);
                        applyVelocity(GameConstants.rangeLimit, this.direction);
                    }
                    break;
                case 53:
                    if (isSequenceDone()) {
                        changeState(393216, 0);
                    }
                    break;
                case 54:
                    waitForRestart();
                    break;
                }
            } else if (stateMode == 524288) {
                switch (actionId) {
                case 14:
                    if (kind == 2) {
                        recordTrail();
                    }
                    if (followPath()) {
                        stop();
                        if (!player.hasFlag(4)) {
                            posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                            changeState(131072, 103, 0);
                            break;
                        }
                        changeState(524288, 15);
                    }
                    break;
                case 15:
                    updateIdleAnimation();
                    // When the player has flag 4 and is beyond closeRange, a path is built toward
                    // it. The follower walks it only if pathCursor is not negative after the
                    // rebuild.
                    if (player.hasFlag(4) && heroDistance > GameConstants.closeRange) {
                        computePath(this, player.pixelX,
                            player.pixelY, player);
                        if (pathCursor >= 0) {
                            pathCursor--;
                            followPath();
                            changeState(524288, 14);
                        }
                        break;
                    }
                    if (!tryFollowPlayer()) {
                        playDirectional(2, this.direction, 0);
                    }
                    break;
                case 16:
                    // This mirrors the player's sequence and frame. A frame past this actor's own
                    // count restarts at 0 rather than indexing beyond it.
                    animator.play(player.animator.getSequenceIndex(), 1);
                    if (player.animator.getFrame() >= animator.getFrameCount()) {
                        animator.setFrame(0);
                    } else {
                        animator.setFrame(player.animator.getFrame());
                    }
                    setFacingLeft(player.isFacingLeft());
                    if (moveTowardPoint(player.posX, player.posY,
                        GameConstants.attackRange, scaleByTime(GameConstants.attackRange))) {
                        changeState(524288, 17);
                    }
                    break;
                case 17:
                    animator.play(player.animator.getSequenceIndex(), 1);
                    if (player.animator.getFrame() >= animator.getFrameCount()) {
                        animator.setFrame(0);
                    } else {
                        animator.setFrame(player.animator.getFrame());
                    }
                    posX = player.posX;
                    posY = player.posY
                        + scaleByTime(GameConstants.rangeLimit);
                    setFacingLeft(player.isFacingLeft());
                    break;
                case 49:
                    if (player.actionId != 48) {
                        playDirectional(2, this.direction, 0);
                        changeState(524288, 15);
                        break;
                    }
                    if (animator.getSequenceIndex() != player.animator
                        .getSequenceIndex()) {
                        playSequence(player.animator.getSequenceIndex(), 0);
                    }
                    if (this.direction != 0 && this.direction != 1) {
                        posX = player.posX;
                        break;
                    }
                    posY = player.posY;
                    break;
                case 50:
                    if (heroDistance <= GameConstants.closeRange
                        && playerMarker == null) {
                        placePrompt(secondHero, 0, 0, 1);
                        if (zeroPressed) {
                            hidePrompt();
                            secondHero.stop();
                            secondHero.changeState(524288, 15);
                            firstHero.changeState(393216, 0);
                            // This is the reverse of the swap in the 393216 branch: firstHero
                            // becomes player again. The same bit 16 handover and playerMarker
                            // guard apply.
                            player = firstHero;
                            partner = secondHero;
                            focusEntity = firstHero;
                            if (partner.hasStateBit(16)) {
                                partner.clearStateBit(16);
                                player.setStateBit(16);
                            }
                            (playerMarker = createActor(15, 6,
                                player.pixelX, player.bounds[1], 0, 0, 0))
                                .setTimer(5000);
                        }
                    }
                    if (heroDistance > GameConstants.closeRange) {
                        hidePrompt();
                    }
                    break;
                }
            } else if (stateMode == 458752) {
                switch (actionId) {
                case 100:
                    frameCount = 6;
                    if (frameCount > 5 && frameCount <= 20) {
                        changeState(458752, 101);
                        playDirectional(64, this.direction, 2);
                        int ghostDistance = nearestRaftDistance();
                        int speed = GameScreen.levelIndex == 2 ? GameConstants.speedHigh
                            : GameConstants.speedLow;
                        if (ghostDistance != -1) {
                            speed = GameConstants.speedScale
                                * GameCanvas.toFixed((ghostDistance + 24) / 10);
                        }
                        if (this.direction != 2 && this.direction != 3) {
                            setVelY(isZero(this.direction) ? -speed : speed);
                        } else {
                            setVelX(isFacingLeft() ? -speed : speed);
                        }
                    } else {
                        standTopDown();
                    }
                    frameCount = 0;
                    break;
                case 101:
                    if (animator.getFrame() > 1
                        && player.animator.getSprite().getFrameEvent(
                            player.animator.getSequenceIndex(),
                            player.animator.getFrame()) >= 0) {
                        stop();
                        // leftTile == 2 blocks direction 2, and rightTile == 2 blocks direction
                        // 3.
                        if (isBlockedAhead() || leftTile == 2
                            && this.direction == 2 || rightTile == 2
                            && this.direction == 3) {
                            deathTime = System.currentTimeMillis();
                            changeState(393216, 21);
                            playDirectional(58, this.direction, 2);
                            stop();
                            partner.stop();
                            break;
                        }
                    }
                    if (isSequenceDone()) {
                        if (!isBlockedAhead()) {
                            changeState(393216, 0);
                            if (partner.actionId != 50 && blocker == null) {
                                partner.changeState(524288, 15);
                            }
                        }
                        stop();
                    }
                    break;
                }
            }
        }
        // Actors with flag 4 stop here. They skip recordSnapshot, collideWithTiles, the mode switch
        // and the tile checks. Their blocker is dropped once the hit box no longer overlaps it, or
        // once they leave mode 393216.
        if (hasFlag(4)) {
            if (blocker != null
                && (!rectsOverlap(hitBox, blocker.bounds) || stateMode != 393216)) {
                blocker = null;
            }
            return;
        }
        if (player == this) {
            recordSnapshot();
        }
        if (isOutOfHearts()) {
            setStateBit(2);
        }
        // Movement is not stepped during action 107, or while heldRope holds state bit 2.
        if (actionId != 107 && (heldRope == null || !heldRope.hasStateBit(2))) {
            collideWithTiles(true);
        }
        if (stateMode == 65536) {
            recordTrail();
            switch (actionId) {
            case 0:
                if (isOutOfHearts()) {
                    deathTime = System.currentTimeMillis();
                    stop();
                    changeState(65536, 54);
                    playSequence(136, 2);
                    partner.stop();
                    partner.changeState(65536, 54);
                    partner.playSequence(136, 2);
                    return;
                }
                // Bit 31 (Integer.MIN_VALUE), set when entering 262144/36, holds the actor here
                // until the partner reaches the same Y. Only then is camera mode 1 restored.
                if (hasStateBit(Integer.MIN_VALUE)) {
                    if (partner.posY == posY) {
                        clearStateBit(Integer.MIN_VALUE);
                        if (headTile == 4) {
                            GameScreen.setCameraMode(1);
                            swapHeroes(firstHero);
                            // The tile lookup here divides pixel coordinates by 8 (>> 3).
                            if (tileAt(GameCanvas.fromFixed(firstHero.posX) >> 3,
                                GameCanvas.fromFixed(firstHero.posY) >> 3) == 2) {
                                // This snaps Y down to a multiple of 12 pixels. For example, a
                                // pixel Y of 30 loses 30 % 12 = 6 and lands on 24.
                                firstHero.posY -= GameCanvas
                                    .toFixed(GameCanvas.fromFixed(firstHero.posY)
                                        % 12);
                            }
                        }
                    }
                    return;
                }
                // Input is not read while footTile is 5 or 6.
                if (footTile != 5 && footTile != 6) {
                    updateIdleAnimation();
                }
                if (!isUnblocked()) {
                    return;
                }
                if (tryClimb()) {
                    return;
                }
                if (tryJump()) {
                    return;
                }
                if (hasDownInput() && (blocker == null || blocker.kind != 11)) {
                    if (downLeftPressed || downLeftHeld) {
                        setFacingLeft(true);
                    } else if (downRightPressed || downRightHeld) {
                        setFacingLeft(false);
                    }
                    changeState(65536, 23, 0);
                    return;
                }
                tryStartFall();
                if (isHoldingForward()) {
                    changeState(65536, 1, 0);
                } else if (isHoldingBack()) {
                    setFacingLeft(!isFacingLeft());
                }
                if (actionId == 0) {
                    setVelX(0);
                    setVelY(0);
                }
                break;
            case 1:
            case 12:
            case 13:
                if (tryClimb()) {
                    return;
                }
                if (tryJump()) {
                    return;
                }
                if (actionId == 13 && velX != 0) {
                    velX = decelerate(velX, GameConstants.stopDrag, 0,
                        isFacingLeft());
                } else {
                    int walk = GameConstants.WALK_SPEED;
                    // The speed cap is WALK_SPEED by default and runSpeed with bit 128. It is
                    // uphillSpeed when footTile 5 applies to negative-X movement or footTile 6 to
                    // positive-X movement. The uphillSpeed cap also clamps the current velocity.
                    if (hasStateBit(128)) {
                        walk = GameConstants.runSpeed;
                    }
                    if (footTile == 5 && isFacingLeft()
                        || footTile == 6 && !isFacingLeft()) {
                        walk = GameConstants.uphillSpeed;
                        if (Math.abs(velX) > walk) {
                            setVelX(isFacingLeft() ? -walk : walk);
                        }
                    }
                    if (isHoldingForward()) {
                        int accel = GameConstants.WALK_ACCEL;
                        if (hasStateBit(128)) {
                            accel = GameConstants.runAccel;
                        }
                        velX = accelerate(velX, accel, walk,
                            isFacingLeft());
                        if (hasStateBit(128)) {
                            playSequence(105, 0);
                        } else if (GameCanvas.absValue(velX) > GameConstants.turnThreshold
                            && actionId == 1) {
                            playSequence(8, 0);
                        }
                    } else if (isHoldingBack()) {
                        velX = -velX;
                        setFacingLeft(!isFacingLeft());
                    } else if (GameCanvas.absValue(velX) >= walk) {
                        if (blocker != null && blocker.kind == 11) {
                            changeState(65536, 13, 0);
                        } else {
                            changeState(65536, 13, 0);
                        }
                    } else {
                        changeState(65536, 0, 0);
                    }
                }
                tryStartFall();
                followSlope();
                break;
            case 2:
                // Throughout, isFacingLeft() true pairs with a negative X velocity and false with a
                // positive one. Callers such as setFacingLeft(target.posX < posX) keep that pairing.
                setVelX(isFacingLeft() ? -GameConstants.jumpSpeed
                    : GameConstants.jumpSpeed);
                //$FALL-THROUGH$
            case 3:
            case 4:
                bufferComboInput();
                if (isSequenceDone()) {
                    if (pendingCombo != -1 && hasStateBit(32768)) {
                        pendingCombo = -1;
                        advanceState(nextState, 0);
                    } else {
                        changeState(65536, 0, 0);
                    }
                    clearStateBit(32768);
                }
                tryStartFall();
                break;
            case 9:
                // This looks up the cell one pixel below the feet on a 12 pixel grid. For example,
                // pixelY 23 reads row (23 + 1) / 12 = 2. A value of 0 or less there undoes this
                // frame's horizontal step and halts both this actor and its target.
                if (tileAt(pixelX / 12, (pixelY + 1) / 12) <= 0) {
                    posX -= scaleByTime(velX);
                    setVelX(0);
                    target.setVelX(0);
                }
                break;
            case 24:
                if (isOutOfHearts()) {
                    changeState(65536, 0, 0);
                    return;
                }
                if (downLeftPressed || downLeftHeld) {
                    setFacingLeft(true);
                } else if (downRightPressed || downRightHeld) {
                    setFacingLeft(false);
                }
                if (!hasDownInput()) {
                    changeState(65536, 25, 0);
                }
                tryStartFall();
                break;
            case 42:
                if (!fireHeld) {
                    changeState(65536, 43, 0);
                }
                break;
            case 43:
                if (tryJump()) {
                    setStateBit(524288);
                    return;
                }
                if (isObstructed() && !hasStateBit(128)) {
                    changeState(65536, 46, 0);
                    return;
                }
                if (isHoldingBack()) {
                    changeState(65536, 44, 0);
                } else {
                    velX = accelerate(velX, GameConstants.runAccel,
                        GameConstants.runSpeed, isFacingLeft());
                }
                if (tryStartFall()) {
                    setStateBit(524288);
                }
                break;
            case 47:
                if (fireReleased) {
                    target.timer += 500L;
                }
                break;
            case 54:
            case 55:
                waitForRestart();
                if (actionId == 55 && belowFootTile == 2) {
                    stop();
                    changeState(65536, 54);
                    playSequence(136, 2);
                }
                break;
            }
            // Fire starts a new action only outside these listed actions.
            if (fireReleased && actionId != 18 && actionId != 2 && actionId != 3 && actionId != 4
                && actionId != 43 && actionId != 41 && actionId != 46 && actionId != 44
                && actionId != 20 && actionId != 47 && actionId != 55 && actionId != 54) {
                if (target != null && target.kind == 28 && target.actionId == 1003) {
                    setFacingLeft(target.isFacingLeft());
                    posX = GameCanvas.toFixed(target.bounds[0]);
                    changeState(65536, 47, 0);
                    target.playSequence(6, 0);
                    target.actionId = 1004;
                    target.timer = 1000L;
                } else {
                    turnToFoeBehind();
                    changeState(65536, 2, 0);
                }
            }
            if (hasStateBit(8388608)) {
                velY = GameConstants.fallSpeed;
            }
            if (hasStateBit(16777216)) {
                // Bit 16777216 forces fallSpeedAlt until footTile becomes non-negative. Bit 128
                // suppresses the forced fall.
                if (footTile >= 0) {
                    clearStateBit(16777216);
                } else if (!hasStateBit(128)) {
                    velY = GameConstants.fallSpeedAlt;
                }
            }
        } else if (stateMode == 131072) {
            if (tryClimb()) {
                return;
            }
            switch (actionId) {
            case 45:
            case 101:
            case 102:
            case 103:
            case 110:
                int accel;
                if (kind == 2) {
                    accel = GameConstants.gravityAlt;
                } else {
                    accel = GameConstants.GRAVITY;
                }
                // Only the low 16 bits of prevStateKey are compared with 109.
                if ((prevStateKey & 0xffff) == 109 || hasStateBit(8)) {
                    accel = GameConstants.gravityLight;
                }
                if (!isUnblocked() || actionId == 110 || actionId == 45) {
                    velY += accel;
                } else {
                    if (upHeld || upLeftHeld || upRightHeld || zeroHeld) {
                        accel = GameConstants.gravityLight;
                    }
                    velY += accel;
                    int steer = isFacingLeft() ? GameConstants.steerSpeed
                        : -GameConstants.steerSpeed;
                    if (isUnblocked() && !hasStateBit(4096)) {
                        if (isHoldingForward() || upLeftHeld && isFacingLeft()
                            || upRightHeld && !isFacingLeft()) {
                            if (GameCanvas.absValue(velX) < GameConstants.minTurnSpeed) {
                                velX = isFacingLeft() ? -GameConstants.minTurnSpeed
                                    : GameConstants.minTurnSpeed;
                            }
                            steer = isFacingLeft() ? GameConstants.steerSpeedB
                                : -GameConstants.steerSpeedB;
                        } else if (isHoldingBack() || upLeftHeld && !isFacingLeft()
                            || upRightHeld && isFacingLeft()) {
                            setFacingLeft(!isFacingLeft());
                            setVelX(0);
                        }
                    }
                    if (actionId == 102 || actionId == 103) {
                        setVelX(velX + steer);
                        // Steering never reverses the facing. A velocity that crosses to the
                        // opposite sign of isFacingLeft() is cut to zero.
                        if (isFacingLeft() && velX > 0 || !isFacingLeft() && velX < 0) {
                            setVelX(0);
                        }
                    }
                }
                // The fall speed is clamped after gravity and steering have been applied.
                if (velY > GameConstants.maxFallSpeed) {
                    velY = GameConstants.maxFallSpeed;
                }
                if (tryLand()) {
                    if (hasStateBit(512)) {
                        clearStateBit(512);
                        setShake(10);
                        swapHeroes(secondHero);
                    }
                    // Bit 524288 is set in action 43. Landing returns to 43 unless
                    // isOnCarryingPlatform() holds.
                    if (hasStateBit(524288)) {
                        clearStateBit(524288);
                        if (!isOnCarryingPlatform()) {
                            changeState(65536, 43, 536870912);
                            break;
                        }
                    }
                    if (hasStateBit(8)) {
                        clearStateBit(8);
                    }
                    if (player == this) {
                        if (isHoldingForward()) {
                            changeState(65536, 1, 536870912);
                            break;
                        }
                        changeState(131072, 105, 0);
                    }
                }
                break;
            case 105:
                if (tryJump()) {
                    return;
                }
                if (!leftPressed && !rightPressed && !isHoldingForward()) {
                    if (fireReleased) {
                        changeState(65536, 2, 0);
                        turnToFoeBehind();
                    }
                    break;
                }
                changeState(65536, 1, 0);
                break;
            case 106:
                if (isSequenceDone()) {
                    // + binds tighter than >>, so this is the horizontal centre. For example,
                    // bounds 10 and 30 give 20. pixelY takes the bottom edge.
                    pixelX = bounds[0] + bounds[2] >> 1;
                    pixelY = bounds[3];
                    setPosition(GameCanvas.toFixed(pixelX),
                        GameCanvas.toFixed(pixelY));
                }
                break;
            }
        } else if (stateMode == 196608) {
            switch (actionId) {
            case 0:
                if (tryJump()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (hasDownInput()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    changeState(131072, 102, 0);
                    return;
                }
                if (isHoldingForward()) {
                    changeState(196608, 1, 0);
                    break;
                }
                if (isHoldingBack()) {
                    setFacingLeft(!isFacingLeft());
                }
                break;
            case 1:
                if (tryJump()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (isHoldingForward()) {
                    velX = isFacingLeft() ? -GameConstants.climbSpeed : GameConstants.climbSpeed;
                } else {
                    changeState(196608, 0, 0);
                }
                break;
            case 26:
                if (tryJump()) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    return;
                }
                if (tryLand()
                    && (heldRope == null || !heldRope.hasStateBit(2))) {
                    posY += GameCanvas.toFixed(bounds[3] - bounds[1]);
                    changeState(65536, 0, 0);
                    return;
                }
                break;
            case 27:
            case 33:
                if (tryJump()) {
                    return;
                }
                if (leftPressed || leftHeld) {
                    setFacingLeft(false);
                } else if (rightPressed || rightHeld) {
                    setFacingLeft(true);
                }
                if (actionId == 33) {
                    if (upPressed || upHeld) {
                        changeState(196608, 34, 0);
                    } else if (downPressed || downHeld) {
                        changeState(196608, 35, 0);
                    }
                }
                if (actionId != 33) {
                    velY += GameConstants.GRAVITY;
                    if (velY > GameConstants.maxFallSpeed) {
                        velY = GameConstants.maxFallSpeed;
                    }
                }
                break;
            case 32:
                if (tryJump()) {
                    return;
                }
                break;
            case 34:
            case 35:
                if (!upPressed && !upHeld && !downPressed && !downHeld) {
                    changeState(196608, 33, 0);
                }
                break;
            }
        } else if (stateMode == 262144) {
            switch (actionId) {
            case 20:
                // Outside headTile 4 and 2, this leaves 262144/20 early when upLeftPressed or
                // upRightPressed holds and tryJump() succeeds.
                if (headTile != 4 && headTile != 2
                    && (upLeftPressed || upRightPressed) && tryJump()) {
                    return;
                }
                if (!upPressed && !upHeld) {
                    if (downPressed || downHeld) {
                        playSequence(54, 0);
                        if (footTile >= 1 && belowFootTile != 8) {
                            changeState(131072, 103, 0);
                            break;
                        }
                        setVelY(GameConstants.ladderSpeed);
                    } else {
                        playSequence(53, 0);
                        stop();
                    }
                    break;
                }
                playSequence(54, 0);
                if (headTile == 8) {
                    setVelY(-GameConstants.ladderSpeed);
                } else if (headTile == 4 || headTile == 2) {
                    changeState(262144, 36, 0);
                    setStateBit(Integer.MIN_VALUE);
                }
                break;
            }
        } else if (stateMode == 327680) {
            // Bit 67108864 is set when sequence 134 starts. While it is set, this actor idles
            // until it overlaps the player, and the player is grounded (65536 or 131072/105)
            // without bit 8.
            if (hasStateBit(67108864)) {
                if (animator.getSequenceIndex() != 134) {
                    stop();
                    if (animator.getSequenceIndex() != 2) {
                        playSequence(2, 0);
                    }
                    if (rectsOverlap(bounds, player.bounds)
                        && (player.stateMode == 65536 || player.stateMode == 131072
                            && player.actionId == 105) && !player.hasStateBit(8)) {
                        clearStateBit(67108864);
                        sendIdleAction();
                    }
                    return;
                }
                if (isSequenceDone()) {
                    playSequence(2, 0);
                }
                return;
            }
            switch (actionId) {
            case 200:
                updateIdleAnimation();
                if (player.animator.getSequenceIndex() == 62) {
                    playSequence(62, 0);
                } else if (player.animator.getSequenceIndex() == 73
                    || player.animator.getSequenceIndex() == 75) {
                    playSequence(73, 0);
                } else {
                    playSequence(2, 0);
                }
                if (GameCanvas.absValue(posX - followPointX()) > scaleByTime(GameConstants.rangeLimit)
                    && !isAtLedge() && !isObstructed() && !isPastRopeEnd()) {
                    changeState(327680, 201);
                    if (animator.getSequenceIndex() == 73) {
                        playSequence(75, 0);
                    } else {
                        playSequence(5, 0);
                    }
                } else {
                    setFacingLeft(!player.isFacingLeft());
                }
                // The partner is attached only once the distance exceeds chaseRange by a further
                // toFixed(10).
                if (heroDistance > GameConstants.chaseRange + GameCanvas.toFixed(10)) {
                    attachPartner();
                }
                if (player.hasStateBit(8388608)) {
                    velY = GameConstants.fallSpeed;
                }
                if (hasStateBit(16777216)) {
                    if (footTile >= 0) {
                        clearStateBit(16777216);
                    } else if (!player.hasStateBit(128)) {
                        velY = GameConstants.fallSpeedAlt;
                    }
                }
                if (player.hasStateBit(4)) {
                    player.showPrompt(player, 0);
                    if (zeroPressed && animator.getSequenceIndex() != 134) {
                        player.hidePrompt();
                        player.changeState(131072, 100, 0);
                        player.setStateBit(8);
                        setFacingLeft(player.isFacingLeft());
                        setPosition(player.posX, player.posY);
                        playSequence(134, 2);
                        setStateBit(67108864);
                    }
                }
                break;
            case 201:
                setFacingLeft(followPointX() < posX);
                boolean reached;
                if (isAtLedge() || isObstructed() || isPastRopeEnd()) {
                    reached = true;
                } else {
                    reached = moveTowardPoint(followPointX(), posY,
                        GameConstants.rangeLimit, scaleByTime(GameConstants.rangeLimit));
                }
                if (reached) {
                    stop();
                    changeState(327680, 200);
                    if (animator.getSequenceIndex() == 75) {
                        playSequence(73, 0);
                    } else {
                        playSequence(2, 0);
                    }
                }
                if (heroDistance > GameConstants.chaseRange + GameCanvas.toFixed(10)) {
                    attachPartner();
                }
                break;
            case 202:
                playSequence(12, 2);
                setFacingLeft(player.posX < posX);
                if (moveTowardPoint(player.posX, player.posY, GameConstants.attackRange,
                    scaleByTime(GameConstants.attackRange))) {
                    bufferComboInput();
                }
                break;
            case 203:
                animator.play(player.animator.getSequenceIndex(), 1);
                if (player.animator.getFrame() >= animator.getFrameCount()) {
                    animator.setFrame(0);
                } else {
                    animator.setFrame(player.animator.getFrame());
                }
                posX = player.posX;
                posY = player.posY;
                setFacingLeft(player.isFacingLeft());
                // While the player is in mode 131072, this rewinds by 3.
                if (player.stateMode == 131072) {
                    rewindBy(3);
                }
                break;
            case 204:
                if (player.blocker != null) {
                    // This is half the box width: (bounds[2] - bounds[0]) >> 1. For example, a
                    // width of 24 gives 12. targetX then puts this box flush against the blocker's
                    // right edge when facing negative X, or its left edge otherwise.
                    int halfWidth = bounds[2] - bounds[0] >> 1;
                    int targetX;
                    if (player.isFacingLeft()) {
                        targetX = GameCanvas.toFixed(player.blocker.bounds[2] + halfWidth);
                    } else {
                        targetX = GameCanvas.toFixed(player.blocker.bounds[0] - halfWidth);
                    }
                    if (!onGround) {
                        posY = player.blocker.posY;
                    }
                    // << binds tighter than <. The snap happens when within twice
                    // scaleByTime(rangeLimit); otherwise the actor keeps walking toward the spot.
                    if (GameCanvas.absValue(targetX - posX) < scaleByTime(
                        GameConstants.rangeLimit) << 1) {
                        posX = targetX;
                        stop();
                        setFacingLeft(player.isFacingLeft());
                        if (player.blocker.actionId == 1000) {
                            playSequence(2, 2);
                            break;
                        }
                        posX = targetX;
                        setFacingLeft(player.isFacingLeft());
                        if (isLeftSlope(footTile) && isFacingLeft()
                            || isRightSlope(footTile) && !isFacingLeft() || footTile < 1) {
                            playSequence(5, 0);
                            break;
                        }
                        playSequence(55, 0);
                    } else {
                        moveTowardPoint(targetX, player.blocker.posY, GameConstants.rangeLimit,
                            scaleByTime(GameConstants.rangeLimit));
                        playSequence(5, 0);
                    }
                } else {
                    stop();
                    playSequence(2, 0);
                }
                break;
            case 208:
                restoreSnapshot();
                if (canStopReplay()) {
                    sendIdleAction();
                    if (player.stateMode == 196608) {
                        playSequence(73, 0);
                    } else {
                        playSequence(2, 0);
                    }
                }
                break;
            case 209:
                // This walks toward snapshot snapshotWalkIndex. When it arrives, the lag from
                // snapshotWriteIndex decides whether to switch to 208.
                if (moveTowardPoint(snapshotX(snapshotWalkIndex), snapshotY(snapshotWalkIndex), GameConstants.rangeLimit,
                    scaleByTime(GameConstants.rangeLimit))) {
                    setPosition(snapshotX(snapshotWalkIndex), snapshotY(snapshotWalkIndex));
                    if (animator.getSequenceIndex() == 75 || animator.getSequenceIndex() == 73) {
                        playSequence(73, 0);
                    } else {
                        playSequence(2, 0);
                    }
                    if (snapshotWriteIndex < snapshotWalkIndex) {
                        // Snapshot indices are treated as wrapping modulo 100. When
                        // snapshotWriteIndex is numerically behind snapshotWalkIndex, the gap is taken across
                        // the wrap. For example, snapshotWriteIndex 2 and snapshotWalkIndex 98 give 2 + 100 -
                        // 98 = 4, which is not more than 5, so the state is kept.
                        if (snapshotWriteIndex + 100 - snapshotWalkIndex > 5) {
                            changeState(327680, 208);
                        }
                    } else if (snapshotWriteIndex - snapshotWalkIndex > 5) {
                        changeState(327680, 208);
                        restoreSnapshot();
                    }
                }
                if (canStopReplay()) {
                    sendIdleAction();
                    if (player.stateMode == 196608) {
                        playSequence(73, 0);
                    } else {
                        playSequence(2, 0);
                    }
                }
                break;
            }
        }
        if (kind == player.kind) {
            if (footTile == 9 && actionId != 55 && actionId != 54) {
                deathTime = System.currentTimeMillis();
                changeState(65536, 55);
                GameScreen.sceneFlag = 1;
            } else if (headTile != 3
                && (!blockedLeft || tileAt(bounds[0] / 12 - 1, bounds[1] / 12) != 3
                    && tileAt(bounds[0] / 12 - 1, bounds[3] / 12) != 3)
                && (!blockedRight || tileAt(bounds[2] / 12 + 1, bounds[1] / 12) != 3
                    && tileAt(bounds[2] / 12 + 1, bounds[3] / 12) != 3)
                || hasStateBit(128) || hasStateBit(256)) {
                if (footTile == 3) {
                    applyEffect(5, this);
                }
            } else {
                applyEffect(1, this);
            }
        }
        // The blocker is released only when all of these hold: the boxes no longer overlap; the
        // actor is level with or below it, outside its horizontal span, or out of walking and
        // 131072/105 states; and it is not kind 27 in actions 1022 to 1025.
        if (blocker != null
            && !rectsOverlap(bounds, blocker.bounds)
            && (pixelY >= blocker.pixelY || pixelX < blocker.bounds[0]
                || pixelX > blocker.bounds[2]
                || stateMode != 65536 && (stateMode != 131072 || actionId != 105))
            && (blocker.kind != 27 || blocker.actionId < 1022 || blocker.actionId > 1025)) {
            blocker = null;
        }
        // Independently of the check above, leaving the blocker's horizontal span always releases
        // it.
        if (blocker != null && (pixelX < blocker.bounds[0] || pixelX > blocker.bounds[2])) {
            blocker = null;
        }
    }

   private static void waitForRestart() {
      // The 3000 ms test must come first, or the 2000 ms branch would also catch longer gaps.
      if (System.currentTimeMillis() - deathTime > 3000L) {
         GameScreen.state = 2;
      } else if (System.currentTimeMillis() - deathTime > 2000L) {
         GameScreen.startTransition(0);
      }

   }

   private boolean tryStartFall() {
      // With ground underfoot or a blocker present, the move is refused and vertical speed is
      // zeroed.
      if (!this.onGround && this.blocker == null) {
         this.changeState(131072, 102, 0);
         return true;
      } else {
         this.setVelY(0);
         return false;
      }
   }

   /**
    * Writes at snapshotWriteIndex, then advances it and wraps at 100. After each call it points at
    * the oldest entry, which is the next one to be overwritten.
    */
   private static void recordSnapshot() {
      snapshots[snapshotWriteIndex][0] = player.posX;
      snapshots[snapshotWriteIndex][1] = player.posY;
      snapshots[snapshotWriteIndex][2] = player.animator.getSequenceIndex();
      snapshots[snapshotWriteIndex][3] = player.animator.getFrame();
      snapshots[snapshotWriteIndex][4] = player.hasFlag(1) ? 1 : 0;
      if (++snapshotWriteIndex >= 100) {
         snapshotWriteIndex = 0;
      }

   }

   private static void restoreSnapshot() {
      partner.posX = snapshots[snapshotReadIndex][0];
      partner.posY = snapshots[snapshotReadIndex][1];
      // Recorded sequences 37..45 are replayed as sequence 2, so the partner never copies those
      // sequences.
      if (snapshots[snapshotReadIndex][2] >= 37 && snapshots[snapshotReadIndex][2] <= 45) {
         partner.playSequence(2, 0);
      } else {
         partner.playSequence(snapshots[snapshotReadIndex][2], 0);
      }

      // The recorded frame may not exist in the partner's sequence, so it is clamped to that
      // sequence's last frame.
      if (snapshots[snapshotReadIndex][3] >= partner.animator.getFrameCount()) {
         partner.animator.setFrame(partner.animator.getFrameCount() - 1);
      } else {
         partner.animator.setFrame(snapshots[snapshotReadIndex][3]);
      }

      partner.setFacingLeft(snapshots[snapshotReadIndex][4] == 1);
      if (++snapshotReadIndex >= 100) {
         snapshotReadIndex = 0;
      }

   }

   private static int snapshotX(int index) {
      return snapshots[index][0];
   }

   private static int snapshotY(int index) {
      return snapshots[index][1];
   }

   private static void startPathReplay() {
      if (partner.actionId != 204 && !partner.hasStateBit(67108864)) {
         // Already rewinding with action 208 or 209, so the read position is not reset and
         // playback continues.
         if (partner.stateMode == 327680 && (partner.actionId == 208 || partner.actionId == 209)) {
            return;
         }

         // Points both indexes at the newest snapshot, the slot just before the write index. A
         // write index of 0 wraps to slot 99.
         if (snapshotWriteIndex == 0) {
            snapshotWalkIndex = 99;
            snapshotReadIndex = 99;
         } else {
            snapshotWalkIndex = snapshotWriteIndex - 1;
            snapshotReadIndex = snapshotWriteIndex - 1;
         }

         partner.changeState(327680, 209);
         if (partner.animator.getSequenceIndex() != 73 && partner.animator.getSequenceIndex() != 75) {
            partner.playSequence(5, 0);
         } else {
            partner.playSequence(75, 0);
         }
      }

   }

   /**
    * Places the read index the given number of snapshots behind the write index. Only one wrap of
    * 100 is applied, so steps must lie in 0..100 to keep the index in 0..99. Example: write index
    * 3 and steps 10 give -7, then 93.
    */
   private static void rewindBy(int steps) {
      snapshotReadIndex = snapshotWriteIndex - steps;
      if (snapshotReadIndex < 0) {
         snapshotReadIndex += 100;
      }

      partner.changeState(327680, 208);
   }

   /**
    * Position FOLLOW_DISTANCE ahead of or behind the player, chosen by flag 1.
    */
   private static int followPointX() {
      return player.posX + (player.hasFlag(1) ? FOLLOW_DISTANCE : -FOLLOW_DISTANCE);
   }

   private boolean canStopReplay() {
      // Idle while the player stands in 65536, or in 196608 with action 0 or 1 at the same height.
      // The player must also be still, and this object must be within FOLLOW_DISTANCE.
      boolean idleA = player.stateMode == 65536 && player.actionId != 8 && this.animator.getSequenceIndex() != 71 && this.animator.getSequenceIndex() != 12 && this.animator.getSequenceIndex() != 13 && this.animator.getSequenceIndex() != 14 && (footTile == 2 || footTile == 1 || this.isSlope(footTile) || player.blocker != null && this.posX > GameCanvas.toFixed(player.blocker.bounds[0]) && this.posX < GameCanvas.toFixed(player.blocker.bounds[2]));
      boolean idleB = player.stateMode == 196608 && (player.actionId == 0 || player.actionId == 1);
      return (idleA || idleB && this.posY == player.posY) && this.heroDistance <= FOLLOW_DISTANCE && player.velX == 0 && player.velY == 0;
   }

   private static void sendIdleAction() {
      partner.changeState(327680, 200);
   }

   private boolean isAtLedge() {
      if (player.blocker != null && player.blocker.kind != 48) {
         // With a blocker other than kind 48, true while inside its near edge plus EDGE_MARGIN
         // scaled by GameScreen.timeScale. Which edge is used depends on flag 1.
         if (this.hasFlag(1) && this.posX < GameCanvas.toFixed(player.blocker.bounds[0]) + GameCanvas.mulFixed(EDGE_MARGIN, GameScreen.timeScale) || !this.hasFlag(1) && this.posX > GameCanvas.toFixed(player.blocker.bounds[2]) - GameCanvas.mulFixed(EDGE_MARGIN, GameScreen.timeScale)) {
            return true;
         }
      } else if ((player.footTile == 2 || player.footTile == 1) && (this.hasFlag(1) && player.footLeftTile != 2 && player.footLeftTile != 1 || !this.hasFlag(1) && player.footRightTile != 2 && player.footRightTile != 1)) {
         return true;
      }

      return false;
   }

   private boolean isPastRopeEnd() {
      if (heldRope != null && heldRope.target != null) {
         // A nonzero attributes[7] turns the check off. Otherwise it is true when past the span
         // between heldRope and its target, on the side given by flag 1.
         if (heldRope.attributes[7] != 0) {
            return false;
         } else {
            int minX = GameCanvas.minValue(heldRope.posX, heldRope.target.posX);
            int maxX = GameCanvas.maxValue(heldRope.posX, heldRope.target.posX);
            if (this.posX < minX && this.hasFlag(1)) {
               return true;
            } else if (this.posX > maxX && !this.hasFlag(1)) {
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private static void attachPartner() {
      // The partner is stopped and placed on the player before state 203, so it starts from the
      // player's position.
      partner.stop();
      partner.setPosition(player.posX, player.posY);
      partner.changeState(327680, 203);
   }

   private boolean isOnCarryingPlatform() {
      boolean result = false;
      if (this.blocker != null && this.blocker.kind == 27 && this.blocker.actionId == 1029) {
         result = true;
      }

      return result;
   }

   private boolean isUnblocked() {
      boolean result = !this.hasStateBit(2) && !this.hasStateBit(Integer.MIN_VALUE);
      return result;
   }

   private void bufferComboInput() {
      // Only runs while no input is latched. Kind 2 uses secondHeroCombos and kind 1 uses firstHeroCombos.
      if (pendingCombo == -1) {
         if (this.kind == 2) {
            if (this.matchComboInput(secondHeroCombos)) {
               return;
            }
         } else if (this.kind == 1 && this.matchComboInput(firstHeroCombos)) {
            return;
         }

         return;
      }
   }

   // The first half of the table holds sequence ids, the second half the keys that go with them
   private boolean matchComboInput(int[] offsets) {
      int half = (offsets.length + 1) / 2;

      // With five entries, half is 3, so only k = 0 and 1 are tested, against the keys at indexes
      // 3 and 4. On a match the entry after the matched one is stored, so k = 0 stores offsets[1]
      // and k = 1 stores offsets[2].
      for(int k = 0; k < half - 1; ++k) {
         if (this.animator.getSequenceIndex() == this.directionalSequence(offsets[k], this.direction) && GameCanvas.isKeyPressed(offsets[k + half])) {
            pendingCombo = offsets[k + 1];
            return true;
         }
      }

      return false;
   }

   private boolean checkHitBy(Engine attacker) {
      // Needs an attacker, no remaining cooldown, and points left. Because actionPoints starts at
      // 0, nothing is hit until it has been set.
      if (attacker != null && this.cooldownTicks <= 0 && this.actionPoints > 0) {
         if (this.kind == 6) {
            // Kind 6 cannot be hit while the object in its vars[7] slot is in action 1007.
            Engine guard = this.findActor(this.vars[7], false);
            if (guard != null && guard.actionId == 1007) {
               return false;
            }
         }

         boolean canHit;
         // Carriers and factories hit during their sequences 37..45 and 143..145. Every path also
         // accepts state bit 128, or a thrown object in action 1001 or 1004.
         if (!attacker.isSecondHero() && !attacker.isFirstHero()) {
            if (attacker.kind == 36) {
               if (activePlayer.animator.getSequenceIndex() == 16) {
                  canHit = true;
               } else if (attacker.hasStateBit(128)) {
                  canHit = true;
               } else {
                  canHit = thrownObject != null && (thrownObject.actionId == 1001 || thrownObject.actionId == 1004);
               }
            } else {
               canHit = thrownObject != null && (thrownObject.actionId == 1001 || thrownObject.actionId == 1004);
            }
         } else {
            switch(attacker.animator.getSequenceIndex()) {
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 143:
            case 144:
            case 145:
               canHit = true;
               break;
            default:
               if (attacker.hasStateBit(128)) {
                  canHit = true;
               } else {
                  canHit = thrownObject != null && (thrownObject.actionId == 1001 || thrownObject.actionId == 1004);
               }
            }
         }

         if (!canHit) {
            return false;
         } else {
            boolean hitFlag = false;
            boolean bossFlag = false;
            boolean specialFlag = false;
            Engine spawned = null;
            // Equal left and right edges mean a zero-width box with nothing to hit, so those
            // attackers are skipped.
            if ((attacker.kind == 2 || attacker.kind == 1 || attacker.kind == 36) && attacker.hasStateBit(128) && attacker.bounds[0] != attacker.bounds[2] && rectsOverlap(this.bounds, attacker.bounds)) {
               hitFlag = true;
               this.setFlag(524288);
               this.drawLayer = 150;
               reinsertInDrawOrder(this);
            } else if (GameScreen.levelIndex == 18 && thrownObject != null && (rectsOverlap(this.bounds, thrownObject.bounds) || leaderArea != null && rectsOverlap(leaderArea, thrownObject.bounds))) {
               bossFlag = true;
               thrownObject.changeState(0, thrownObject.actionId == 1001 ? 1002 : 1005, 0);
            } else if (thrownObject != null && rectsOverlap(this.bounds, thrownObject.bounds) && (thrownObject.direction != 2 && thrownObject.direction != 3 || thrownObject.hitBox[3] >= this.hitBox[1] && thrownObject.hitBox[1] <= this.hitBox[3]) && (thrownObject.direction != 0 && thrownObject.direction != 1 || thrownObject.pixelX >= this.hitBox[0] && thrownObject.pixelX <= this.hitBox[2])) {
               bossFlag = true;
               thrownObject.changeState(0, thrownObject.actionId == 1001 ? 1002 : 1005, 0);
            } else if (attacker.attackBounds[0] != attacker.attackBounds[2] && rectsOverlap(this.bounds, attacker.attackBounds) && attacker.attackBounds[2] - attacker.attackBounds[0] > 1) {
               if (this.kind == 6 && this.actionId == 1038 && this.isFacing(player)) {
                  return false;
               }

               if (attacker.kind == 1 && attacker.animator.getSequenceIndex() == this.directionalSequence(143, attacker.direction)) {
                  specialFlag = true;
               } else {
                  if (this.kind == 26 && this.actionId >= 1000 && this.actionId <= 1001) {
                     this.changeState(0, 1002, 0);
                     this.timer = 3000L;
                     return false;
                  }

                  hitFlag = true;
               }

               if (attacker.kind != 36 && (attacker.actionId == 2 || attacker.actionId == 3)) {
                  // The bit set here is cleared again at the end of the zero-points branch below.
                  attacker.setStateBit(32768);
               }

               if (this.kind == 6 || this.kind == 34 || this.kind == 43 || this.kind == 46 || this.kind == 55 || this.kind == 61 || this.kind == 26 || this.kind == 64) {
                  if (attacker.actionId == 4) {
                     // Spawn point is the centre of the attack box. Since + binds tighter than >>,
                     // this computes (left + right) >> 1; for example 10 and 30 give 20.
                     spawned = createEffect(15 + GameCanvas.randomRange(0, 2), attacker.attackBounds[0] + attacker.attackBounds[2] >> 1, attacker.attackBounds[1] + attacker.attackBounds[3] >> 1);
                  } else {
                     spawned = createEffect(14, attacker.attackBounds[0] + attacker.attackBounds[2] >> 1, attacker.attackBounds[1] + attacker.attackBounds[3] >> 1);
                  }

                  // The spawned object inherits the attacker's cooldown, except that kind 64
                  // always uses 102.
                  spawned.drawLayer = attacker.drawLayer;
                  if (this.kind == 64) {
                     spawned.drawLayer = 102;
                  }

                  reinsertInDrawOrder(spawned);
                  if (attacker.kind == 36) {
                     hitStopTicks = 6;
                  } else {
                     hitStopTicks = 4;
                  }
               }

               GameScreen.playSound(8);
            }

            if (hitFlag || bossFlag || specialFlag) {
               this.stop();
               // An attacker carrying state bit 128, or a hit on kinds 43, 41 and 50 (and kind 6
               // with attributes[11] == 2), takes all points at once instead of the step cost.
               if (!attacker.hasStateBit(128) && (this.kind != 6 || this.attributes[11] != 2) && this.kind != 43 && this.kind != 41 && this.kind != 50) {
                  // Cost scales with the kind of hit: special costs three steps, boss two, and a
                  // plain hit one. At difficulty 0 the step is 10, so these cost 30, 20 and 10.
                  if (specialFlag) {
                     this.actionPoints -= hitCost[GameScreen.difficulty] * 3;
                  } else if (bossFlag) {
                     this.actionPoints -= hitCost[GameScreen.difficulty] << 1;
                  } else {
                     this.actionPoints -= hitCost[GameScreen.difficulty];
                  }
               } else {
                  this.actionPoints = 0;
               }

               // True for a boss or special hit. It decides the launch-toward-player reaction in
               // several branches below.
               boolean anyFlag = specialFlag ? true : bossFlag;
               if (this.actionPoints > 0) {
                  this.cooldownTicks = 6;
                  if (this.kind == 6) {
                     if (isTopDown()) {
                        if (attacker.animator.getSequenceIndex() != attacker.directionalSequence(43, attacker.direction) && !anyFlag) {
                           this.changeState(393216, 1005);
                           this.playDirectional(9, this.direction, 2);
                        } else if (this.attributes[11] != -1) {
                           this.changeState(393216, 1033);
                           this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                           this.playDirectional(23, this.direction, 2);
                           this.applyVelocity(LAUNCH_SPEED, this.direction);
                        } else {
                           // Reached when the hit was boss, special or against sequence 43, and
                           // attributes[11] is -1. Twice the step is added back.
                           this.actionPoints += hitCost[GameScreen.difficulty] << 1;
                        }
                     } else if (attacker.animator.getSequenceIndex() == 40) {
                        this.changeState(0, 1006, 0);
                     } else {
                        this.changeState(0, 1005, 0);
                     }
                  } else if (this.kind == 61) {
                     if (attacker.animator.getSequenceIndex() != attacker.directionalSequence(43, attacker.direction) && !anyFlag) {
                        this.changeState(393216, 1005);
                        this.playDirectional(9, this.direction, 2);
                     } else {
                        this.changeState(393216, 1033);
                        this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                        this.playDirectional(40, this.direction, 2);
                        this.applyVelocity(LAUNCH_SPEED, this.direction);
                     }
                  } else if (this.kind == 34) {
                     this.changeState(0, 1020, 0);
                  } else if (this.kind == 55) {
                     this.changeState(393216, 1004);
                     this.playDirectional(9, this.direction, 2);
                  } else if (this.kind == 26) {
                     if (anyFlag) {
                        this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                        this.changeState(0, 1031, 0);
                        this.timer = 3000L;
                        this.applyVelocity(LAUNCH_SPEED, this.direction);
                     } else {
                        this.changeState(0, 1006, 0);
                     }
                  } else if (this.kind == 59) {
                     this.changeState(0, 1003, 0);
                  } else if (this.kind == 64) {
                     this.changeState(0, 1005);
                     this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                     this.playDirectional(20, this.direction, 2);
                  } else if (this.kind == 62) {
                     this.changeState(0, 1005, 0);
                  } else {
                     this.changeState(0, 3000, 0);
                  }
               } else {
                  if (this.kind == 6) {
                     if (isTopDown()) {
                        if (this.actionId == 1016) {
                           this.changeState(393216, 1017);
                           this.playSequence(85, 2);
                        } else {
                           this.drawScale = 100;
                           this.drawLayer = 102;
                           this.frameCount = 0;
                           this.changeState(393216, 1007);
                           this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                           this.playDirectional(23, this.direction, 2);
                           this.applyVelocity(LAUNCH_SPEED, this.direction);
                        }
                     } else if (this.actionId == 1016) {
                        this.changeState(0, 1017, 0);
                     } else {
                        this.changeState(0, 1007, 0);
                     }
                  } else if (this.kind == 61) {
                     this.drawScale = 100;
                     this.drawLayer = 102;
                     this.frameCount = 0;
                     this.changeState(393216, 1007);
                     this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                     this.playDirectional(40, this.direction, 2);
                     this.applyVelocity(LAUNCH_SPEED, this.direction);
                  } else if (this.kind == 8) {
                     if (isTopDown() && attacker.direction != 0 && attacker.direction != 1 || !isTopDown()) {
                        this.setFacingLeft(player.hasFlag(1));
                     }

                     if (this.actionId == 1009) {
                        this.changeState(0, 1010, 0);
                     } else {
                        this.changeState(0, 1007, 0);
                     }
                  } else if (this.kind == 34) {
                     this.changeState(0, 1022, 0);
                  } else if (this.kind == 43) {
                     if (this.actionId == 1011) {
                        this.changeState(0, 1012, 0);
                     } else {
                        this.changeState(0, 1002, 0);
                     }
                  } else if (this.kind == 31 && this.actionId == 1001) {
                     this.changeState(0, 1002, 0);
                  } else if (this.kind == 46) {
                     if (attacker.hasStateBit(128)) {
                        this.drawScale = 100;
                        this.drawLayer = 151;
                        this.changeState(0, 1016, 0);
                     } else {
                        this.changeState(0, 1003, 0);
                     }
                  } else if (this.kind == 50) {
                     this.changeState(0, this.actionId != 1004 && this.actionId != 1003 ? 1002 : 1005, 0);
                  } else if (this.kind == 55) {
                     this.changeState(393216, 1005);
                     this.playDirectional(12, this.direction, 2);
                  } else if (this.kind == 26) {
                     if (this.hasFlag(4)) {
                        this.drawScale = 100;
                        this.drawLayer = 102;
                        this.frameCount = 0;
                        this.changeState(393216, 1007);
                        this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                        this.playDirectional(23, this.direction, 2);
                        this.applyVelocity(LAUNCH_SPEED, this.direction);
                     } else {
                        this.changeState(0, 1007, 0);
                     }
                  } else if (this.kind == 59) {
                     this.changeState(0, 1005, 0);
                  } else if (this.kind == 62) {
                     this.changeState(0, 1007, 0);
                  } else if (this.kind == 64) {
                     this.changeState(0, 1006, 0);
                  } else {
                     this.changeState(0, 3001, 0);
                  }

                  attacker.clearStateBit(32768);
                  if (spawned != null) {
                     // spawned is non-null only for the kinds listed above, and it gets this
                     // follow-up action only when this actor ran out of points.
                     spawned.playSequence(15 + GameCanvas.randomRange(0, 2), 2);
                  }
               }

               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private boolean tryHurt(Engine other) {
      if (other == null) {
         return false;
      } else if (other.actionId != 54 && (!GameScreen.isScrolling() || other.stateMode != 131072)) {
         // Kind 0 always takes the launch branch, and so does kind 31 when the other's tile is
         // strictly inside its horizontal span, above its vertical midpoint, and the other is in
         // move state 65536 or in 131072 with action 102 or higher.
         if (this.kind != 0 && (this.kind != 31 || other.pixelX <= this.bounds[0] || other.pixelX >= this.bounds[2] || other.pixelY >= this.bounds[1] + this.bounds[3] >> 1 || other.stateMode != 65536 && (other.stateMode != 131072 || other.actionId < 102))) {
            if (this.kind != 23 && this.kind != 37 && this.kind != 39) {
               if (this.kind == 53) {
                  // Kind 53 tests the other's hit box against its own body, not an attack box.
                  if (rectsOverlap(other.hitBox, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
                     other.applyEffect(1, this);
                     return true;
                  }
               } else if (this.attackBounds[0] != this.attackBounds[2] && rectsOverlap(other.bounds, this.attackBounds)) {
                  // This state change for kind 6 happens whenever the attack box overlaps, even if
                  // the other's state bits then prevent the capture.
                  if (this.kind == 6 && (this.actionId == 1022 || this.actionId == 1026)) {
                     this.advanceState(-1, 0);
                  }

                  if (!other.hasStateBit(128) && !other.hasStateBit(256)) {
                     // Kinds 42 and 51 in the air also need the other's hit box, not just its
                     // body, inside the attack box.
                     if ((this.kind == 42 || this.kind == 51) && !rectsOverlap(other.hitBox, this.attackBounds) && this.isTopDown()) {
                        return false;
                     }

                     other.applyEffect(1, this);
                     return true;
                  }
               }
            } else if (rectsOverlap(other.bounds, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
               other.applyEffect(1, this);
               return true;
            }
         } else if (rectsOverlap(other.bounds, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
            other.applyEffect(5, this);
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private void applyEffect(int action, Engine other) {
      int animId;
      switch(action) {
      case 0:
         // Acts only on secondHero and firstHero. This and other are not used.
         secondHero.setStateBit(2);
         firstHero.changeState(65536, 4, 0);
         break;
      case 1:
         if (this.isVulnerable()) {
            // The count drops by difficulty + 1, one more for kind 63 with bit 4, and never goes
            // below zero. At difficulty 1 a hit removes 2.
            activeCount -= GameScreen.difficulty + 1;
            if (other.kind == 63 && other.hasStateBit(4)) {
               --activeCount;
            }

            if (activeCount < 0) {
               activeCount = 0;
            }

            animId = 5;
            if (this.hasStateBit(65536)) {
               animId = 29;
            }

            if (this.hasFlag(4)) {
               this.changeState(393216, animId);
               this.direction = directionBetween(other.posX - this.posX, other.posY - this.posY);
               this.applyVelocity(-KNOCKBACK_SPEED, this.direction);
            } else if (this.stateMode == 196608) {
               this.changeState(196608, animId, 0);
            } else {
               if (this.stateMode == 131072) {
                  this.changeState(131072, animId, 0);
               } else {
                  this.changeState(65536, animId, 0);
               }

               this.faceToward(other);
               // The horizontal speed keeps its magnitude, and its sign is set from flag 1 after
               // facing the attacker.
               if (!this.hasFlag(1)) {
                  this.setVelX(-GameCanvas.absValue(this.velX));
               } else {
                  this.setVelX(GameCanvas.absValue(this.velX));
               }
            }

            this.setStateBit(256);
            this.effectTicks = HIT_STUN_TIME;
            if (this.kind == 2) {
               GameScreen.playSound(9);
            } else {
               GameScreen.playSound(10);
            }
         }
         break;
      case 4:
         if (!GameScreen.isScrolling()) {
            if (this.hasFlag(4)) {
               this.stop();
               this.changeState(393216, 8);
               this.playSequence(35, 2);
            } else {
               this.changeState(65536, 8, 0);
            }
         } else {
            this.changeState(65536, 214, 0);
         }

         // Capture time is attributes[7] times CAPTURE_TIME_UNIT. A result of zero, or special
         // mode, falls back to DEFAULT_CAPTURE_TIME.
         animId = other.attributes[7] * CAPTURE_TIME_UNIT;
         this.effectTicks = animId;
         GameScreen.captureTimer = animId;
         if (this.effectTicks == 0 || GameScreen.isScrolling()) {
            this.effectTicks = DEFAULT_CAPTURE_TIME;
            GameScreen.captureTimer = this.effectTicks;
         }

         // Bit 128 replaces the bit 256 that actions 1 and 5 set, so isVulnerable stays false either
         // way.
         this.setStateBit(128);
         this.clearStateBit(256);
         this.frameCount = 0;
         break;
      case 5:
         if (this.isVulnerable()) {
            activeCount -= GameScreen.difficulty + 1;
            if (activeCount < 0) {
               activeCount = 0;
            }

            this.changeState(131072, 110, 0);
            // Kind 0 tosses with TOSS_VEL_Y, and every other kind uses LAUNCH_VEL_Y. Only kind 2
            // plays a sound in this case.
            if (other.kind == 0) {
               this.setVelY(TOSS_VEL_Y);
            } else {
               this.setVelY(LAUNCH_VEL_Y);
            }

            this.setStateBit(256);
            this.effectTicks = HIT_STUN_TIME;
            if (this.kind == 2) {
               GameScreen.playSound(9);
            }
         }
      }

   }

   /**
    * Only kinds 1, 2 and 36 can be blocked. They are blocked by bit 128 (set by action 4), bit 256
    * (set by actions 1 and 5), or sequences 46, 47, 48 and 51.
    */
   private boolean isVulnerable() {
      boolean canActB;
      switch(this.kind) {
      case 1:
      case 2:
      case 36:
         if (!this.hasStateBit(128) && !this.hasStateBit(256) && this.animator.getSequenceIndex() != 46 && this.animator.getSequenceIndex() != 47 && this.animator.getSequenceIndex() != 48 && this.animator.getSequenceIndex() != 51) {
            canActB = true;
         } else {
            canActB = false;
         }
         break;
      default:
         canActB = true;
      }

      return canActB;
   }

   private void moveToWaypointOrHome(boolean fromTarget) {
      // Only kind 41 looks up the slot in attributes[13] and passes its sequence. Other kinds pass
      // -1 for both.
      short slot = -1;
      int seqIndex = -1;
      if (this.kind == 41) {
         slot = this.attributes[13];
         seqIndex = this.animator.getSequenceIndex();
      }

      Engine found;
      if ((found = this.findActor(slot, false)) == null) {
         return;
      }

      int range;
      // A non-positive attributes[8] falls back to DEFAULT_RANGE. The second range passed on is
      // the first scaled by GameScreen.timeScale.
      if ((range = GameCanvas.toFixed(found.attributes[8])) <= 0) {
         range = DEFAULT_RANGE;
      }

      int targetX;
      int targetY;
      int speed;
      if (fromTarget) {
         targetX = found.posX;
         targetY = found.posY;
         speed = range;
         int stopRange = GameCanvas.mulFixed(range, GameScreen.timeScale);
         if (this.moveTowardTarget(targetX, targetY, speed, stopRange, seqIndex, found)) {
            return;
         }
      } else {
         // Without a target, the destination is the point stored in vars[4] and vars[5].
         targetX = this.vars[4];
         targetY = this.vars[5];
         speed = range;
         int stopRange = GameCanvas.mulFixed(range, GameScreen.timeScale);
         this.moveTowardTarget(targetX, targetY, speed, stopRange, seqIndex, found);
      }

   }

    // Moves toward the linked actor, waits there, then follows that actor's link to the next one.
    private void followWaypoints() {
        short targetId = -1;
        int moveAnim = 3;
        int arriveAnim = 0;
        if (kind == 6) {
            targetId = attributes[ 12 ];
        } else if (kind == 27) {
            targetId = attributes[ 10 ];
            // For kind 27 the action id picks both animations, e.g. actionId 0x3f8 gives 11.
            moveAnim = actionId - 0x3f8 + 11;
            arriveAnim = moveAnim;
        } else if (kind == 51) {
            targetId = attributes[ 7 ];
            moveAnim = animator.getSequenceIndex();
            arriveAnim = moveAnim;
        } else if (kind == 56) {
            targetId = attributes[ 10 ];
            moveAnim = animator.getSequenceIndex();
            arriveAnim = moveAnim;
        } else if (kind == 41) {
            targetId = attributes[ 13 ];
            moveAnim = animator.getSequenceIndex();
            arriveAnim = moveAnim;
        } else if (kind == 29) {
            targetId = attributes[ 7 ];
            moveAnim = animator.getSequenceIndex();
            arriveAnim = moveAnim;
        } else if (kind == 61) {
            targetId = attributes[ 15 ];
            moveAnim = animator.getSequenceIndex();
            arriveAnim = moveAnim;
        }
        // No link, or a kind not listed above (targetId stays -1), leaves the actor idle.
        if (targetId <= 0) {
            return;
        }
        Engine target;
        if ((target = findActor( targetId, false )) == null) {
            return;
        }
        if (GameScreen.isScrolling()) {
            target.setFlag( 0x100000 );
        }
        int distance;
        // The target's attributes[8] is its approach distance, converted to fixed point; zero or
        // negative falls back to the default.
        if (( distance = GameCanvas.toFixed(target.attributes[8]) ) <= 0) {
            distance = GameConstants.DEFAULT_DISTANCE;
        }
        // vars[3] is the phase: 0 walks to the target, 1 waits there.
        if (vars[ 3 ] == 0) {
            if (GameScreen.isScrolling()) {
                moveAnim = -1;
            }
            if (moveTowardTarget( target.posX, target.posY, distance, GameCanvas.mulFixed( distance, GameScreen.timeScale ), moveAnim, target)) {
                playSequence(arriveAnim, 0);
                // The wait length comes from the target, not this actor, and is counted down by
                // frame time.
                timer = target.attributes[7];
                vars[ 3 ] = 1;
            }
        } else if (vars[ 3 ] == 1) {
            timer -= GameCanvas.frameElapsed;
            if (timer <= 0L) {
                short nextId;
                Engine nextTarget;
                // The phase returns to walking only if the next actor exists, but the link below
                // is rewritten with nextId either way.
                if ((nextTarget = findActor( nextId = target.attributes[ 6 ], false )) != null) {
                    vars[ 3 ] = 0;
                }
                if (nextTarget != null && GameScreen.isScrolling()) {
                    nextTarget.setFlag( 0x100000 );
                }
                if (kind == 6) {
                    attributes[12] = nextId;
                } else if (kind == 27) {
                    attributes[10] = nextId;
                } else if (kind == 51) {
                    attributes[7] = nextId;
                } else if (kind == 56) {
                    attributes[10] = nextId;
                } else if (kind == 41) {
                    attributes[13] = nextId;
                } else if (kind == 29) {
                    attributes[7] = nextId;
                } else if (kind == 61) {
                    attributes[15] = nextId;
                }
            }
        }
    }

    // Runs one AI step for this actor, chosen by its movement mode (attributes[11]) and current action.
    private void updateAi() {
        // When flag 4 and isTopDown() disagree, the actor skips all AI for this tick. It also
        // halts, unless it is in action 1022, which keeps its motion.
        if (this.hasFlag(4) != this.isTopDown()) {
            if (this.actionId != 1022) {
                this.stop();
            }
            return;
        }
        // This branch drives actors whose movement flags equal 393216, the value every changeState
        // call in it passes. Every path through it returns at the end, so the shared overlap and
        // child-hit checks at the bottom of the method never run for these actors.
        if (this.isTopDown() && this.stateMode == 393216) {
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
                                this.changeState(393216, 1004);
                                this.playDirectional(35, this.direction, 2);
                            }
                            break;
                        }
                        case 1004: {
                            // A shot spawns only on frames where the attack box has a nonzero
                            // width, that is attackBounds[0] != attackBounds[2].
                            if (this.attackBounds[0] != this.attackBounds[2] && this.target == null) {
                                final Engine shot = this.target = this.createActor(21, 74, this.attackBounds[0], this.attackBounds[1], 0, 0, 0);
                                shot.setFacingLeft(this.hasFlag(1));
                                shot.direction = this.direction;
                                shot.changeState(393216, 1000);
                                shot.playDirectional(74, shot.direction, 0);
                                // Direction comes from the shooter, so the shot leaves the way the
                                // shooter faces.
                                shot.applyVelocity(GameConstants.SHOT_SPEED, this.direction);
                            }
                            if (this.isSequenceDone()) {
                                this.target = null;
                                this.changeState(393216, 1000);
                                this.playDirectional(0, this.direction, 2);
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
                            // when it is non-null, the shared leaderArea rectangle. Player state
                            // bits 128 and 256 each block the hit. The early return skips the boss
                            // check for this tick.
                            if (this.actionId == 1044 && (rectsOverlap(Engine.player.hitBox, this.hitBox) || Engine.leaderArea != null && rectsOverlap(Engine.player.hitBox, Engine.leaderArea)) && !Engine.player.hasStateBit(128) && !Engine.player.hasStateBit(256)) {
                                Engine.player.applyEffect(1, this);
                                return;
                            }
                            // When thrownObject is hit, the active boss splits. If formationLeader is
                            // null, nothing scatters, but the tick still ends here.
                            if (this.checkHitBy(Engine.thrownObject)) {
                                final Engine boss;
                                if ((boss = Engine.formationLeader) != null) {
                                    // Scatter the boss's parts in the directions given by scatterDirections.
                                    final short rows = boss.attributes[8];
                                    final short cols = boss.attributes[9];
                                    for (int i = 0; i < rows; ++i) {
                                        for (int j = 0; j < cols; ++j) {
                                            final Engine piece;
                                            // Grid cell (i, j) maps to slot i * cols + j in both
                                            // actorPool and scatterDirections. With a 3 x 3 grid that
                                            // gives 0..8, which matches the nine entries of
                                            // scatterDirections. For example, i = 1 and j = 2 gives
                                            // slot 5, whose direction entry is 3. Empty slots are
                                            // skipped.
                                            if ((piece = Engine.actorPool[i * cols + j]) != null) {
                                                piece.changeState(393216, 1045);
                                                // The random direction only picks the animation
                                                // facing. The velocity direction comes from
                                                // scatterDirections.
                                                piece.direction = GameCanvas.randomRange(0, 3);
                                                piece.playDirectional(23, piece.direction, 2);
                                                // A random amount is subtracted from each piece's
                                                // speed so the pieces separate instead of moving
                                                // together.
                                                piece.applyVelocity(GameConstants.SCATTER_SPEED - GameCanvas.randomRange(GameConstants.SCATTER_SPEED_VAR_MIN, GameConstants.SCATTER_SPEED_VAR_MAX), Engine.scatterDirections[i * cols + j]);
                                            }
                                        }
                                    }
                                    // The boss drops into 1002 with an 8000 ms timer. Its mode
                                    // becomes -1 and roamTarget is cleared, so it is no longer
                                    // tracked while scattered.
                                    boss.changeState(0, 1002, 0);
                                    boss.playDirectional(30, boss.direction, 2);
                                    boss.attributes[11] = -1;
                                    boss.target = null;
                                    Engine.roamTarget = null;
                                    boss.timer = 8000L;
                                }
                                return;
                            }
                            break;
                        }
                        case 1045: {
                            if (this.isSequenceDone()) {
                                this.stop();
                                this.changeState(393216, 1046);
                                this.playDirectional(56, this.direction, 0);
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
                        // hitCost has two entries, so GameScreen.difficulty must be 0 or 1 here. Once
                        // the player is in range (bit 512) and actionPoints has dropped to that
                        // threshold, the wait is zeroed so tickTimer fires on this same tick.
                        if (this.hasStateBit(512) && this.actionPoints <= Engine.hitCost[GameScreen.difficulty]) {
                            this.timer = 0L;
                        }
                        if (this.tickTimer()) {
                            this.changeState(393216, 1001);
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
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1000);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playDirectional(3, this.direction, 0);
                                this.timer = GameCanvas.randomRange(500, 1000);
                                break;
                            }
                            this.playDirectional(3, this.direction, 0);
                            this.timer = GameCanvas.randomRange(500, 1000);
                        }
                        break;
                    }
                    case 1003: {
                        this.stop();
                        this.tryHurt(Engine.player);
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1000);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playDirectional(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 6) {
                                this.playDirectional(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 26) {
                                this.playDirectional(2, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            this.setStateBit(16);
                        }
                        break;
                    }
                    case 1028: {
                        if (this.isSequenceDone()) {
                            // This is a roughly even random choice. Animation 114 goes with 1029
                            // and 115 with 1030, so a change to one pairing must change the other.
                            final int nextAction = (GameCanvas.randomRange(0, 100) < 50) ? 1029 : 1030;
                            this.changeState(393216, nextAction);
                            this.playSequence((nextAction == 1029) ? 114 : 115, 2);
                            // Each time drawLayer is written here, reinsertInDrawOrder follows at once.
                            // Keep the two together wherever drawLayer changes.
                            this.drawLayer = 98;
                            reinsertInDrawOrder(this);
                        }
                        break;
                    }
                    case 1029:
                    case 1030: {
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1002);
                            // attributes[2] and [3] hold whole-unit coordinates, so they are
                            // converted with toFixed before they are compared with the fixed-point
                            // posX and posY.
                            this.direction = this.directionBetween(GameCanvas.toFixed(this.attributes[2]) - this.posX, GameCanvas.toFixed(this.attributes[3]) - this.posY);
                            this.playDirectional(32, this.direction, 0);
                            this.setStateBit(512);
                        }
                        break;
                    }
                    case 1031: {
                        this.stop();
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1032);
                            if (this.kind == 61) {
                                this.playDirectional(26, this.direction, 2);
                                break;
                            }
                            if (this.kind == 6) {
                                this.playDirectional(120, this.direction, 2);
                                break;
                            }
                            if (this.kind == 26) {
                                this.playDirectional(32, this.direction, 2);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1032: {
                        this.stop();
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1000);
                            if (this.kind == 61) {
                                this.playDirectional(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 6) {
                                this.playDirectional(0, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            else if (this.kind == 26) {
                                this.playDirectional(2, this.direction, 0);
                                if (this.hasStateBit(512)) {
                                    this.timer = GameCanvas.randomRange(500, 1000);
                                }
                                else {
                                    this.timer = GameCanvas.randomRange(1000, 1500);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1033: {
                        this.checkBlockingUnit();
                        if (this.isSequenceDone()) {
                            this.changeState(393216, 1031);
                            if (this.kind == 61) {
                                this.playDirectional(43, this.direction, 2);
                                break;
                            }
                            this.playDirectional(117, this.direction, 2);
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
                            this.changeState(393216, 1002);
                            this.direction = this.directionBetween(Engine.player.posX - this.posX, Engine.player.posY - this.posY);
                            if (this.kind == 61) {
                                this.playDirectional(37, this.direction, 2);
                            }
                            else {
                                this.playDirectional(32, this.direction, 2);
                            }
                        }
                        this.setStateBit(512);
                    }
                    else if (!this.isInRange(Engine.player) && this.hasStateBit(512)) {
                        this.changeState(393216, 1000);
                        this.clearStateBit(512);
                        if (this.kind == 61) {
                            this.playDirectional(0, this.direction, 0);
                            this.timer = GameCanvas.randomRange(1000, 1500);
                        }
                        else if (this.kind == 6) {
                            this.playDirectional(0, this.direction, 0);
                            this.timer = GameCanvas.randomRange(1000, 1500);
                        }
                        else if (this.kind == 26) {
                            this.playDirectional(2, this.direction, 0);
                            this.timer = GameCanvas.randomRange(1000, 1500);
                        }
                    }
                }
            }
            // Both the chase actors and the mode 1 shooters reach this switch. Mode -1 has already
            // returned.
            switch (this.actionId) {
                case 1005: {
                    this.applyVelocity(GameConstants.DASH_SPEED, this.direction);
                    if (this.isSequenceDone()) {
                        this.changeState(393216, 1000);
                        final int kind = this.kind;
                        this.playDirectional(0, this.direction, 2);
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
                    // drawLayer is reset to 98 on every tick.
                    if (this.frameCount++ < 8) {
                        this.drawScale += 25;
                    }
                    else {
                        this.drawScale -= 25;
                        if (this.drawScale <= 100) {
                            this.drawLayer = 98;
                            reinsertInDrawOrder(this);
                        }
                    }
                    if (this.drawScale < 100) {
                        this.drawScale = 100;
                    }
                    // Vertical motion stops against an active kind 41 whose attributes[10] is 3,
                    // 8, 11, 14 or 15. It stops only when that actor lies in direction 0 while
                    // velY < 0, or in direction 1 while velY > 0. The break ends the scan after
                    // the first such block.
                    if (this.velY != 0) {
                        for (Engine other = Engine.firstEntity; other != null; other = other.nextActor) {
                            if (other.hasFlag(4096) && other.kind == 41 && (other.attributes[10] == 3 || other.attributes[10] == 8 || other.attributes[10] == 11 || other.attributes[10] == 14 || other.attributes[10] == 15) && rectsOverlap(other.bounds, this.hitBox) && ((this.directionBetween(other.posX - this.posX, other.posY - this.posY) == 0 && this.velY < 0) || (this.directionBetween(other.posX - this.posX, other.posY - this.posY) == 1 && this.velY > 0))) {
                                this.stop();
                                break;
                            }
                        }
                    }
                    if (this.isSequenceDone()) {
                        this.stop();
                        this.drawScale = 0;
                        this.drawLayer = 98;
                        if (this.kind == 61) {
                            this.changeState(393216, 1008);
                            this.playDirectional(15, this.direction, 2);
                            break;
                        }
                        if (this.kind == 6) {
                            this.changeState(393216, 1008);
                            this.playDirectional(18, this.direction, 2);
                            break;
                        }
                        if (this.kind == 26) {
                            this.changeState(393216, 1008);
                            this.playDirectional(26, this.direction, 2);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1008: {
                    if (this.isSequenceDone()) {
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
                this.checkHitBy(Engine.player);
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
                final int distX = Math.abs(Engine.player.pixelX - this.pixelX);
                final int distY = Math.abs(Engine.player.pixelY - this.pixelY);
                switch (this.actionId) {
                    case 1011: {
                        // The actor turns toward the player each tick. setFacingLeft(true) is used
                        // when the player has a smaller pixelX.
                        if (Engine.player.pixelX > this.pixelX) {
                            this.setFacingLeft(false);
                        }
                        else if (Engine.player.pixelX < this.pixelX) {
                            this.setFacingLeft(true);
                        }
                        // The actor switches to 1014 within 110 units horizontally, as long as the
                        // player is within 12 units vertically or has a smaller pixelY. Otherwise
                        // it throws only when the timer fires, the player has a larger pixelY, and
                        // nothing is already thrown.
                        if (distX <= 110 && (distY < 12 || Engine.player.pixelY < this.pixelY)) {
                            this.changeState(0, 1014, 0);
                            return;
                        }
                        if (this.tickTimer() && Engine.player.pixelY > this.pixelY && this.target == null) {
                            this.changeState(0, 1012, 0);
                        }
                        break;
                    }
                    case 1012:
                    case 1013: {
                        // Assigning target here limits the throw to one per action. target is
                        // cleared only when the action ends.
                        if (this.attackBounds[0] != this.attackBounds[2] && this.target == null) {
                            this.target = this.createActor(6, 84, this.attackBounds[0], this.attackBounds[1], 0, 0, 15);
                            this.target.attributes[11] = 2;
                            this.target.changeState(0, 1016, 0);
                            this.target.setFacingLeft(this.hasFlag(1));
                            if (this.actionId == 1013) {
                                // In 1013 the thrown actor gets a random sideways speed. The sign
                                // is negative when flag 1 is set.
                                final int throwSpeed = GameCanvas.randomRange(GameConstants.THROW_SPEED_MIN, GameConstants.THROW_SPEED_MAX);
                                this.target.setVelX(this.hasFlag(1) ? (-throwSpeed) : throwSpeed);
                                this.target.animator.play(99, 1);
                            }
                            // Find the first ground row below the thrown actor.
                            int groundRow;
                            // This loop ends only when tileAt returns 2. The column must therefore
                            // have such a tile at or below the thrown actor's row.
                            for (groundRow = this.target.pixelY / 12; tileAt(this.target.pixelX / 12, groundRow) != 2; ++groundRow) {}
                            // The marker's y is the ground row times 12. For example, pixelY 40
                            // starts at row 3, and ground at row 5 puts the marker at y 60.
                            this.target.target = this.createActor(23, 11, this.target.pixelX, groundRow * 12, 0, 0, 0);
                        }
                        if (this.isSequenceDone()) {
                            this.target = null;
                            break;
                        }
                        break;
                    }
                    case 1014: {
                        if (Engine.player.pixelX > this.pixelX) {
                            this.setFacingLeft(false);
                        }
                        else if (Engine.player.pixelX < this.pixelX) {
                            this.setFacingLeft(true);
                        }
                        // Leaving 1014 needs the player out of range and the animation on its last
                        // frame, so the animation always finishes first.
                        if ((distX > 110 || (distY > 12 && Engine.player.pixelY > this.pixelY)) && this.animator.getFrame() >= this.animator.getFrameCount() - 1) {
                            this.advanceState(-1, 0);
                            break;
                        }
                        break;
                    }
                    case 1016: {
                        // Fall acceleration is applied only while |velY| is at most
                        // maxFallSpeed. Horizontal speed decays toward 0.
                        this.velY = Math.abs(this.velY) > GameConstants.maxFallSpeed ? this.velY : accelerate(this.velY, GameConstants.GRAVITY, GameConstants.maxFallSpeed, false);
                        if (this.velX != 0) {
                            this.velX = decelerate(this.velX, GameConstants.AIR_DRAG, 0, this.hasFlag(1));
                        }
                        // The probe looks half of this frame's vertical travel ahead. The fall
                        // ends on a tile value of 2 or more, while value 1 is passed through. The
                        // fall also ends when the player is captured.
                        if (this.tryHurt(Engine.player) || (tileAt(this.pixelX / 12, (this.pixelY + GameCanvas.fromFixed(GameCanvas.mulFixed(this.velY, GameScreen.timeScale) >> 1)) / 12) >= 1 && tileAt(this.pixelX / 12, (this.pixelY + GameCanvas.fromFixed(GameCanvas.mulFixed(this.velY, GameScreen.timeScale) >> 1)) / 12) != 1)) {
                            this.advanceState(-1, 0);
                            break;
                        }
                        break;
                    }
                    case 1019: {
                        this.tryHurt(Engine.player);
                        if (this.tickTimer()) {
                            this.advanceState(-1, 0);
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
                this.checkHitBy(Engine.player);
            }
            else if (this.attributes[11] == 4) {
                switch (this.actionId) {
                    case 1005:
                    case 1006: {
                        if (this.isSequenceDone()) {
                            this.changeState(0, 1020, 0);
                        }
                        this.checkHitBy(Engine.player);
                        break;
                    }
                    case 1020: {
                        this.computeBounds();
                        // The launched actor spawns once per attack-box frame while target is
                        // null. It gets mode 4, starts in 1022, and uses activeRange 2.
                        if (this.attackBounds[0] != this.attackBounds[2] && this.target == null) {
                            this.target = this.createActor(6, 95, this.attackBounds[0], this.attackBounds[1], 0, 0, 15);
                            this.target.attributes[11] = 4;
                            this.target.setFacingLeft(this.hasFlag(1));
                            this.target.changeState(0, 1022, 0);
                            this.target.activeRange = 2;
                        }
                        // Clearing target at frame 0 allows one new launch on each loop of the
                        // animation.
                        if (this.animator.getFrame() == 0) {
                            this.target = null;
                        }
                        this.checkHitBy(Engine.player);
                        break;
                    }
                    case 1022: {
                        this.collideWithTiles(true);
                        this.followSlope();
                        if (this.tryHurt(Engine.player)) {
                            return;
                        }
                        if (this.isBlockedAhead()) {
                            this.advanceState(-1, 0);
                            return;
                        }
                        if (!this.hasFlag(4096)) {
                            this.destroy(true);
                        }
                        // When tryLand fails, the actor switches to 1026, where it waits for
                        // any tile of value 1 or more.
                        if (!this.tryLand()) {
                            this.changeState(0, 1026, 0);
                            break;
                        }
                        break;
                    }
                    case 1026: {
                        if (this.tryHurt(Engine.player)) {
                            return;
                        }
                        if (tileAt(this.pixelX / 12, this.pixelY / 12) >= 1) {
                            this.advanceState(-1, 0);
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
            this.collideWithTiles(true);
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
                                    this.setFacingLeft(true);
                                }
                                else {
                                    this.setFacingLeft(false);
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
                                if (GameCanvas.absValue(Engine.player.pixelY - this.pixelY) > 12 && GameCanvas.absValue(Engine.player.pixelX - this.pixelX) < reach) {
                                    break;
                                }
                                // Within 60 units, mode 7 gets the opposite sign to the normal
                                // walk, so it moves away from the player instead of toward it.
                                if (this.attributes[11] == 7 && GameCanvas.absValue(Engine.player.pixelX - this.pixelX) < 60) {
                                    this.setVelX(this.hasFlag(1) ? GameConstants.WALK_SPEED : (-GameConstants.WALK_SPEED));
                                }
                                else {
                                    this.setVelX(this.hasFlag(1) ? (-GameConstants.WALK_SPEED) : GameConstants.WALK_SPEED);
                                }
                                // The column comes from the fixed-point position, and the row is
                                // the one just below bounds[3]. The probe is two columns ahead.
                                // For example, a whole x of 50 gives column 4, so the probe checks
                                // column 6 or 2.
                                final int column = GameCanvas.fromFixed(this.posX) / 12;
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
                            if (this.attributes[7] == this.attributes[8] && GameCanvas.absValue(this.pixelX - this.attributes[2]) < GameCanvas.fromFixed(GameCanvas.mulFixed(GameConstants.WALK_SPEED, GameScreen.timeScale))) {
                                if (Engine.player.posX <= this.posX) {
                                    this.setFacingLeft(true);
                                    break;
                                }
                                this.setFacingLeft(false);
                                break;
                            }
                            // The walker patrols between attributes[7] and attributes[8]. It turns
                            // at either end, or earlier when blockedLeft or blockedRight is set
                            // for its current direction.
                            if (this.pixelX > this.attributes[7]) {
                                if (!this.hasFlag(1) || !Engine.blockedLeft) {
                                    if (this.pixelX < this.attributes[8]) {
                                        if (!this.hasFlag(1) && Engine.blockedRight) {
                                            this.setFacingLeft(true);
                                        }
                                    }
                                    else {
                                        this.setFacingLeft(true);
                                    }
                                }
                                else {
                                    this.setFacingLeft(false);
                                }
                            }
                            else {
                                this.setFacingLeft(false);
                            }
                            this.changeState(0, 1001, 0);
                        }
                        break;
                    }
                    if (this.hasStateBit(512)) {
                        if (Engine.player.posX <= this.posX) {
                            this.setFacingLeft(true);
                        }
                        else {
                            this.setFacingLeft(false);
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
                                this.setFacingLeft(true);
                            }
                            else {
                                this.setFacingLeft(false);
                            }
                            if (this.attributes[11] == 7 && GameCanvas.absValue(Engine.player.pixelX - this.pixelX) < 60) {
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
                            if (GameCanvas.absValue(Engine.player.pixelY - this.pixelY) > 12 && GameCanvas.absValue(Engine.player.pixelX - this.pixelX) < reach) {
                                this.changeState(0, 1000, 0);
                            }
                        }
                    }
                    else if (this.isAtPatrolEnd(this.attributes[7], this.attributes[8])) {
                        // At a patrol end, the pause length comes from attributes[9] or
                        // attributes[10], depending on the direction it was walking.
                        this.timer = (this.hasFlag(1) ? this.attributes[9] : this.attributes[10]);
                        this.changeState(0, 1000, 0);
                    }
                    this.followSlope();
                    if (!this.isTopDown()) {
                        // This probe uses pixelX and looks only one column ahead. It stops the
                        // walker when it stands on a value-2 tile and the next tile is not 2.
                        final int column = this.pixelX / 12;
                        final int row = this.pixelY / 12 + 1;
                        final int groundTile = tileAt(column, row);
                        final int aheadTile = tileAt(column + ((this.velX >= 0) ? 1 : -1), row);
                        if (groundTile == 2 && aheadTile != 2) {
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
                    this.tryHurt(Engine.player);
                    this.timer = 1000L;
                    break;
                }
                case 1004:
                case 1042: {
                    this.timer = 1000L;
                    if (this.isSequenceDone()) {
                        final Engine shot;
                        (shot = this.createActor(21, 74, this.pixelX + (this.hasFlag(1) ? (this.bounds[0] - this.bounds[2]) : (this.bounds[2] - this.bounds[0])), this.pixelY - (this.bounds[3] - this.bounds[1]) * 3 / 4 + 10, 0, 0, 0)).setFacingLeft(this.hasFlag(1));
                        // Action 1042 starts its shot in 1001. Action 1004 starts it in 1000.
                        if (this.actionId == 1042) {
                            shot.changeState(0, 1001, 0);
                            break;
                        }
                        shot.changeState(0, 1000, 0);
                        break;
                    }
                    break;
                }
                case 1009: {
                    // Charge grows only once it is nonzero. At 0 the actor stays in 1009 without
                    // being destroyed.
                    if (this.drawScale != 0) {
                        this.drawScale += 30;
                        if (this.isSequenceDone()) {
                            this.destroy(true);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 1010: {
                    // One debris actor spawns on each tick while the frame is 10 or 11.
                    // vars[4] makes sure the drop is created only once.
                    if (this.animator.getFrame() >= 10 && this.animator.getFrame() <= 11) {
                        final Engine debris;
                        (debris = this.createActor(16, 0, this.pixelX, this.pixelY - 80, 0, 0, 0)).drawLayer = 100;
                        reinsertInDrawOrder(debris);
                        debris.velX = ((Engine.player.hasFlag(1) ? -1 : 1) * GameCanvas.randomRange(GameConstants.DEBRIS_SPEED_X_MIN, GameConstants.DEBRIS_SPEED_X_MAX));
                        debris.velY = -GameCanvas.randomRange(GameConstants.DEBRIS_SPEED_Y_MIN, GameConstants.DEBRIS_SPEED_Y_MAX);
                        debris.setFlag(524288);
                        debris.changeState(0, 1002);
                        if (this.vars[4] == 0) {
                            this.createDrop(this.attributes[13]);
                            this.vars[4] = 1;
                        }
                    }
                    if (this.animator.getFrame() >= 16) {
                        // From frame 16 the actor moves at double walking speed.
                        this.setVelX(this.hasFlag(1) ? (-GameConstants.WALK_SPEED << 1) : (GameConstants.WALK_SPEED << 1));
                    }
                    // Removed once it leaves the visible area.
                    if (this.pixelX < Engine.originX || this.pixelX > Engine.originX + 320) {
                        GameCanvas.instance.setupDisplay();
                        this.destroy(true);
                        break;
                    }
                    break;
                }
                case 1027: {
                    boolean found = false;
                    for (Engine other = Engine.firstEntity; other != null; other = other.nextActor) {
                        // The actor stays in 1027 while any active kind 0 actor with
                        // attributes[13] == 2 overlaps its bounds.
                        if (other.hasFlag(4096) && other.kind == 0 && other.attributes[13] == 2 && rectsOverlap(other.bounds, this.bounds)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        this.advanceState(-1, 0);
                        break;
                    }
                    break;
                }
                case 1028:
                case 1034: {
                    if (this.isSequenceDone()) {
                        // Action 1034 rerolls into 1035 or 1036 instead of 1029 or 1030.
                        int nextAction = (GameCanvas.randomRange(0, 100) < 50) ? 1029 : 1030;
                        if (this.actionId == 1034) {
                            nextAction = ((GameCanvas.randomRange(0, 100) < 50) ? 1035 : 1036);
                        }
                        this.changeState(0, nextAction, 0);
                        this.drawLayer = 98;
                        reinsertInDrawOrder(this);
                        break;
                    }
                    break;
                }
                case 1038: {
                    // The actor speeds up by CHARGE_ACCEL every tick. The sign is negative when
                    // flag 1 is set, so it charges the way it faces.
                    final int accel = this.hasFlag(1) ? (-GameConstants.CHARGE_ACCEL) : GameConstants.CHARGE_ACCEL;
                    this.velX += accel;
                    this.tryHurt(Engine.player);
                    final int column = GameCanvas.fromFixed(this.posX) / 12;
                    final int row = (this.bounds[3] + 1) / 12;
                    final int aheadColumn = (this.velX > 0) ? (column + 2) : (column - 2);
                    // The charge goes on while speed is at least CHARGE_ACCEL, the actor is
                    // outside attributes[2] plus or minus vars[2], and no ledge is ahead. Any
                    // failed condition ends it with a roughly even choice of 1000 or 1039.
                    if (GameCanvas.absValue(this.velX) >= GameConstants.CHARGE_ACCEL && !this.isAtPatrolEnd(this.attributes[2] - this.vars[2], this.attributes[2] + this.vars[2]) && (tileAt(column, row) != 2 || tileAt(aheadColumn, row) != -1)) {
                        // A value of 2 in rightTile (moving right) or leftTile (moving left)
                        // turns the charge into 1040.
                        if ((this.velX > 0 && Engine.rightTile == 2) || (this.velX < 0 && Engine.leftTile == 2)) {
                            this.changeState(0, 1040, 0);
                            this.timer = 1000L;
                            break;
                        }
                        for (Engine other = Engine.firstEntity; other != null; other = other.nextActor) {
                            if (other.hasFlag(4096) && other.kind == 41 && other.actionId == 1009 && rectsOverlap(this.bounds, other.bounds)) {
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
                    if (GameCanvas.randomRange(0, 100) < 50) {
                        this.changeState(0, 1000, 0);
                    }
                    else {
                        this.changeState(0, 1039, 0);
                        this.timer = 1000L;
                    }
                    this.followSlope();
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
                if (this.canSee(Engine.player) && !this.hasStateBit(512)) {
                    this.setStateBit(512);
                    if (!this.hasStateBit(1024)) {
                        this.changeState(0, 1002, 0);
                    }
                }
                else if (!this.canSee(Engine.player) && this.hasStateBit(512)) {
                    this.changeState(0, 1000, 0);
                    this.timer = 1000L;
                    this.clearStateBit(512);
                }
            }
            this.checkHitBy(Engine.player);
        }
        // Only the branch above reaches these checks, because the 393216 branch returns before
        // them. The push apart is skipped in the listed actions and while the player has state bit
        // 128.
        if (this.actionId != 1007 && this.actionId != 1008 && this.actionId != 1019 && this.actionId != 1038 && !Engine.player.hasStateBit(128)) {
            this.resolveOverlap(Engine.player);
        }
        if (this.actionId != 1023 && this.actionId != 1007) {
            this.checkBallHits();
        }
    }

    /**
     * Picks the next destination in vars[8]/[9] and resets timer, but only for kinds 6, 61,
     * 26 and 55. Other kinds keep their timer.
     */
    private void chooseDestination() {
        // Inner rectangle: the attack bounds shrunk by a sixth on each side.
        int[] r = new int[4];
        // Example: zone spanning x 0..120 gives dx = 20, so r spans x 20..100.
        int dx = (zone[2] - zone[0]) / 6;
        int dy = (zone[3] - zone[1]) / 6;
        r[0] = zone[0] + dx;
        r[1] = zone[1] + dy;
        r[2] = zone[2] - dx;
        r[3] = zone[3] - dy;
        // With state bit 512 the actor only has to be inside zone. Without it, it must be
        // inside the smaller rectangle r. chooseAction uses the mirror of this test to decide when
        // to walk back.
        if((pointInRect(pixelX, pixelY, zone) || !hasStateBit(512)) && (pointInRect(pixelX, pixelY, r) || hasStateBit(512))) {
            if(hasStateBit(512)) {
                int dir = directionBetween(player.posX - posX, player.posY - posY);
                // Direction is swapped within its pair (0<->1, 2<->3). The destination is then a
                // random point on one edge of zone: 0 uses edge [1], 1 uses [3], 2 uses
                // [0], 3 uses [2].
                if(actionPoints <= hitCost[GameScreen.difficulty] && kind != 26 && kind != 55 || hasStateBit(16)) {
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
                        vars[8] = GameCanvas.randomRange(zone[0], zone[2] + 1);
                        vars[9] = zone[1];
                    } else if(direction == 1) {
                        vars[8] = GameCanvas.randomRange(zone[0], zone[2] + 1);
                        vars[9] = zone[3];
                    } else if(direction == 2) {
                        vars[8] = zone[0];
                        vars[9] = GameCanvas.randomRange(zone[1], zone[3] + 1);
                    } else {
                        vars[8] = zone[2];
                        vars[9] = GameCanvas.randomRange(zone[1], zone[3] + 1);
                    }
                } else {
                    int dx2 = pixelX - player.pixelX;
                    int dy2 = pixelY - player.pixelY;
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
                        vars[8] = 0;
                        vars[9] = -35;
                    } else if(side == 1) {
                        vars[8] = -35;
                        vars[9] = 0;
                    } else if(side == 2) {
                        vars[8] = 0;
                        vars[9] = 35;
                    } else {
                        vars[8] = 35;
                        vars[9] = 0;
                    }
                    // In this branch vars[8]/[9] become offsets from the player's tile, such
                    // as (0, -35). chooseAction adds player.pixelX/pixelY back only while state bit
                    // 512 is set. Elsewhere they hold absolute tile coordinates.
                    direction = directionBetween(GameCanvas.toFixed(player.pixelX + vars[8]) - posX, GameCanvas.toFixed(player.pixelY + vars[9]) - posY);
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
                    vars[8] = GameCanvas.randomRange(r[0], r[2] + 1);
                    vars[9] = r[1];
                } else if(direction == 1) {
                    vars[8] = GameCanvas.randomRange(r[0], r[2] + 1);
                    vars[9] = r[3];
                } else if(direction == 2) {
                    vars[8] = r[0];
                    vars[9] = GameCanvas.randomRange(r[1], r[3] + 1);
                } else {
                    vars[8] = r[2];
                    vars[9] = GameCanvas.randomRange(r[1], r[3] + 1);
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
        int walkAnim = 3;
        int range = GameConstants.DEFAULT_RANGE;
        int attackAnim = 6;
        int specialAnim = 86;
        if(kind == 61) {
            idleAnim = 0;
            walkAnim = 3;
            range = GameConstants.ARCHER_RANGE;
            attackAnim = 6;
            specialAnim = 21;
        } else if(kind == 26) {
            idleAnim = 2;
            walkAnim = 5;
            range = GameConstants.MAGE_RANGE;
            attackAnim = 11;
            specialAnim = -1;
        } else if(kind == 55) {
            idleAnim = 0;
            walkAnim = 3;
            range = GameConstants.SPEAR_RANGE;
            attackAnim = 6;
            specialAnim = -1;
        }
        int[] r = new int[4];
        int dx = (zone[2] - zone[0]) / 6;
        int dy = (zone[3] - zone[1]) / 6;
        r[0] = zone[0] + dx;
        r[1] = zone[1] + dy;
        r[2] = zone[2] - dx;
        r[3] = zone[3] - dy;
        // Mirror of the test in chooseDestination: outside zone with bit 512, or outside
        // r without it.
        if(!pointInRect(pixelX, pixelY, zone) && hasStateBit(512) || !pointInRect(pixelX, pixelY, r) && !hasStateBit(512)) {
            // Outside the allowed area: head back to its centre.
            int centerX = GameCanvas.toFixed(zone[0] + zone[2] >> 1);
            int centerY = GameCanvas.toFixed(zone[1] + zone[3] >> 1);
            direction = directionBetween(centerX - posX, centerY - posY);
            if(!tickTimer()) {
                // It keeps walking (returns) only while not arrived and the predicted next
                // position, pos + vel * timeScale, is still outside the allowed rectangle.
                // Arrival, a predicted re-entry or an expired timer all switch it to idle below.
                if(!moveTowardTarget(centerX, centerY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), walkAnim, null)
                        && (!pointInRect(GameCanvas.fromFixed(posX + GameCanvas.mulFixed(velX, GameScreen.timeScale)), GameCanvas.fromFixed(posY + GameCanvas.mulFixed(velY, GameScreen.timeScale)), zone) || !hasStateBit(512))
                        && (!pointInRect(GameCanvas.fromFixed(posX + GameCanvas.mulFixed(velX, GameScreen.timeScale)), GameCanvas.fromFixed(posY + GameCanvas.mulFixed(velY, GameScreen.timeScale)), r) || hasStateBit(512))) {
                    return;
                }
            }
            changeState(393216, 1000);
            playDirectional(idleAnim, direction, 0);
            timer = GameCanvas.randomRange(500, 1000);
            return;
        }
        if(hasStateBit(512) && (kind != 6 && kind != 61 || actionPoints > hitCost[GameScreen.difficulty]) && !hasStateBit(16)) {
            int destX = player.pixelX + vars[8];
            int destY = player.pixelY + vars[9];
            direction = directionBetween(GameCanvas.toFixed(destX) - posX, GameCanvas.toFixed(destY) - posY);
            if(!hasStateBit(512)) {
                changeState(393216, 1000);
                playDirectional(idleAnim, direction, 0);
                if(hasStateBit(512)) {
                    timer = GameCanvas.randomRange(500, 1000);
                    return;
                }
                timer = GameCanvas.randomRange(1000, 1500);
                return;
            }
            if(!pointInRect(destX, destY, zone)) {
                changeState(393216, 1000);
                playDirectional(idleAnim, direction, 0);
                timer = GameCanvas.randomRange(500, 1000);
                return;
            }
            // When the player is closer than toFixed(35) by approxDistance, the walk is skipped and it
            // turns and attacks at once.
            if(approxDistance(player.posX - posX, player.posY - posY) >= GameCanvas.toFixed(35)) {
                int fixedX = GameCanvas.toFixed(destX);
                int fixedY = GameCanvas.toFixed(destY);
                if(!moveTowardTarget(fixedX, fixedY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), walkAnim, null)) {
                    return;
                }
            }
            direction = directionBetween(player.posX - posX, player.posY - posY);
            stop();
            // It attacks only while attackingFoe is null; otherwise it idles and re-rolls the timer.
            if(attackingFoe == null) {
                changeState(393216, 1003);
                playDirectional(attackAnim, direction, 2);
                return;
            }
            changeState(393216, 1000);
            playDirectional(idleAnim, direction, 0);
            timer = GameCanvas.randomRange(500, 1000);
            return;
        }
        // Kinds 6 and 61 with few actionPoints double the range passed to moveTowardTarget.
        if((kind == 6 || kind == 61) && actionPoints <= hitCost[GameScreen.difficulty]) {
            range <<= 1;
        }
        int targetX = GameCanvas.toFixed(vars[8]);
        int targetY = GameCanvas.toFixed(vars[9]);
        // Only this path passes the player to moveTowardTarget. Arrival or timer expiry clears bit
        // 16, so this chase happens once.
        if(hasStateBit(16)) {
            if(moveTowardTarget(targetX, targetY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), walkAnim, player) || tickTimer()) {
                changeState(393216, 1000);
                playDirectional(idleAnim, direction, 0);
                if(hasStateBit(512)) {
                    timer = GameCanvas.randomRange(500, 1000);
                } else {
                    timer = GameCanvas.randomRange(1000, 1500);
                }
                clearStateBit(16);
                return;
            }
        }
        if(moveTowardTarget(targetX, targetY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), walkAnim, null) && hasStateBit(512) && actionPoints <= hitCost[GameScreen.difficulty] && kind != 26 && kind != 55) {
            changeState(393216, 1014);
            direction = directionBetween(player.posX - posX, player.posY - posY);
            playDirectional(specialAnim, direction, 0);
            return;
        }
        if(tickTimer()) {
            changeState(393216, 1000);
            playDirectional(idleAnim, direction, 0);
            if(hasStateBit(512)) {
                timer = GameCanvas.randomRange(500, 1000);
                return;
            }
            timer = GameCanvas.randomRange(1000, 1500);
            return;
        }
        // Stops only when hit boxes overlap and the velocity points toward the player. Equal tile
        // coordinates count as the player being on the left or upper side.
        if(rectsOverlap(player.hitBox, hitBox) && (player.pixelX <= pixelX && velX < 0 || player.pixelX > pixelX && velX > 0 || player.pixelY <= pixelY && velY < 0
                || player.pixelY > pixelY && velY > 0)) {
            stop();
            changeState(393216, 1000);
            playDirectional(idleAnim, direction, 0);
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

    private void updateBoomerangThrower() {
        switch(actionId) {
            case 1000:
                // return rather than break, so checkHitBy and resolveOverlap at the end are
                // also skipped while the player is outside zone.
                if(hasZone() && !pointInRect(player.pixelX, player.pixelY, zone))
                    return;
                if(player.pixelX > pixelX) {
                    setFacingLeft(false);
                } else if(player.pixelX < pixelX) {
                    setFacingLeft(true);
                }
                if(tickTimer()) {
                    changeState(0, 1001, 0);
                }
                break;
            case 1001:
                // Spawns at most one actor at a time, and only when attackBounds has nonzero
                // width. Clearing target when the action ends allows the next spawn.
                if(attackBounds[0] != attackBounds[2] && target == null) {
                    target = createActor(34, 5, attackBounds[0], attackBounds[1], 0, 0, 10);
                    target.setFacingLeft(hasFlag(1));
                    target.changeState(0, 1021, 0);
                    // The spawned actor's first stop is 75 units to the side chosen by flag 1,
                    // stored fixed-point. vars[3] holds the spawn point.
                    target.vars[2] = target.hasFlag(1)? attackBounds[0] - 75: attackBounds[0] + 75;
                    target.vars[2] = GameCanvas.toFixed(target.vars[2]);
                    target.vars[3] = GameCanvas.toFixed(attackBounds[0]);
                    // This actor's id is carried in vars[4], which case 1021 passes to
                    // findActor.
                    target.vars[4] = id;
                    target.activeRange = 2;
                    target.drawLayer = player.drawLayer + 1;
                    reinsertInDrawOrder(target);
                }
                if(isSequenceDone()) {
                    target = null;
                }
                break;
            case 1021: {
                Engine spawner = findActor(vars[4], false);
                tryHurt(player);
                int targetX = vars[2];
                // Java binds < tighter than !=, so this is hasFlag(1) != (vars[2] <
                // vars[3]). It becomes true once the actor has turned round at vars[2],
                // and from then on it heads for vars[3] or a screen edge.
                if(hasFlag(1) != vars[2] < vars[3]) {
                    if(spawner != null && spawner.actionId != 1022 && spawner.actionId != 1023) {
                        targetX = vars[3];
                    } else {
                        // Without a live spawner it leaves through the nearer screen edge. It is
                        // destroyed at once if already outside the 320-wide span from originX.
                        if(pixelX < originX || pixelX > originX + 320) {
                            destroy(true);
                            return;
                        }
                        targetX = hasFlag(1)? GameCanvas.toFixed(originX): GameCanvas.toFixed(originX + 320);
                    }
                }
                // && short-circuits, so moveTowardX runs only after the timer expires. That is how
                // the 300 pause set on arrival holds the actor in place.
                if(tickTimer() && moveTowardX(targetX, GameConstants.TARGET_Y, GameCanvas.mulFixed(GameConstants.TARGET_Y, GameScreen.timeScale), 5)) {
                    if(targetX == vars[2]) {
                        setFacingLeft(!hasFlag(1));
                        timer = 300L;
                        break;
                    }
                    if(spawner != null && spawner.actionId != 1022 && spawner.actionId != 1023) {
                        spawner.changeState(0, 1003, 0);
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
            checkHitBy(player);
        }

        if(actionId != 1021 && actionId != 1022) {
            resolveOverlap(player);
        }
    }

    private void updateFourTypeFoe() {
        int speedX;
        switch(actionId) {
            case 1000:
                if(hasZone() && !pointInRect(player.pixelX, player.pixelY, zone))
                    return;
                faceToward(player);
                if(tickTimer()) {
                    changeState(0, 1001, 0);
                }
                break;
            case 1001:
                if(attackBounds[0] != attackBounds[2] && target == null) {
                    target = createActor(43, 2, attackBounds[0], attackBounds[1], 0, 0, 12);
                    target.setFacingLeft(hasFlag(1));
                    target.changeState(0, 1003, 0);
                }
                if(isSequenceDone()) {
                    target = null;
                }
                break;
            case 1003:
                setVelY(velY + GameConstants.GRAVITY);
                tryHurt(player);
                // Tile lookups divide by 12. Example: pixelX 30 is column 2. It lands when it
                // overlaps the player or when the tile under its bottom edge is 1 or more.
                if(!rectsOverlap(bounds, player.bounds) && tileAt(pixelX / 12, bounds[3] / 12) < 1) {
                    break;
                }
                setFacingLeft(false);
                changeState(0, 1005, 0);
                break;
            case 1004:
            case 1005:
            case 1009:
            case 1015:
                setFacingLeft(false);
                tryHurt(player);
                break;
            case 1006:
                if(hasZone() && !pointInRect(player.pixelX, player.pixelY, zone))
                    return;
                if(tickTimer()) {
                    // Vertical patrol between attributes[11] and attributes[12]. It goes down
                    // (1008) while above attributes[12], otherwise up (1007).
                    if(pixelY < attributes[12]) {
                        changeState(0, 1008, 0);
                        break;
                    }
                    changeState(0, 1007, 0);
                }
                break;
            case 1007:
                // Tests the predicted next position so it clamps to the limit instead of
                // overshooting.
                if(pixelY + GameCanvas.fromFixed(GameCanvas.mulFixed(velY, GameScreen.timeScale)) < attributes[11]) {
                    posY = GameCanvas.toFixed(attributes[11]);
                    changeState(0, 1006, 0);
                    timer = 3000L;
                }
                break;
            case 1008:
                if(pixelY + GameCanvas.fromFixed(GameCanvas.mulFixed(velY, GameScreen.timeScale)) > attributes[12]) {
                    posY = GameCanvas.toFixed(attributes[12]);
                    changeState(0, 1006, 0);
                    timer = 3000L;
                }
                break;
            case 1010:
                if(tickTimer()) {
                    changeState(0, 1011, 0);
                }
                // Turn around at either end of the patrol range.
                if(hasFlag(1) && pixelX <= attributes[11] || !hasFlag(1) && pixelX >= attributes[12]) {
                    setFacingLeft(!hasFlag(1));
                    // tickTimer above may already have switched to 1011, in which case the walking
                    // velocity is not restored.
                    if(actionId == 1010) {
                        speedX = GameCanvas.toFixed(attributes[13]);
                        setVelX(hasFlag(1)? -speedX: speedX);
                    }
                    pixelX = hasFlag(1)? attributes[12]: attributes[11];
                }
                tryHurt(player);
                break;
            case 1011:
                if(tickTimer()) {
                    changeState(0, 1010, 0);
                    speedX = GameCanvas.toFixed(attributes[13]);
                    setVelX(hasFlag(1)? -speedX: speedX);
                }
                resolveOverlap(player);
                checkHitBy(player);
                break;
            case 1013:
                if(!hasStateBit(4) && tickTimer()) {
                    changeState(0, 1014, 0);
                    speedX = GameCanvas.toFixed(attributes[13]);
                    setVelX(hasFlag(1)? -speedX: speedX);
                }
                break;
            case 1014:
                if(isAtPatrolEnd(attributes[11], attributes[12])) {
                    setFacingLeft(!hasFlag(1));
                    changeState(0, 1013, 0);
                }
                break;
            default:
                break;
        }

        if(actionId <= 1001) {
            checkHitBy(player);
        }

        if(actionId < 1002) {
            resolveOverlap(player);
        }

        // Overlapping the player during the vertical or the 1013/1014 patrol switches to 1009 or
        // 1015.
        if(actionId >= 1006 && actionId <= 1008) {
            tryHurt(player);
            if(rectsOverlap(player.bounds, bounds) && actionId != 1009) {
                setFacingLeft(false);
                changeState(0, 1009, 0);
                return;
            }
        } else if(actionId >= 1013 && actionId <= 1014) {
            tryHurt(player);
            if(rectsOverlap(player.bounds, bounds) && actionId != 1015) {
                setFacingLeft(false);
                changeState(0, 1015, 0);
            }
        }
    }

    /**
     * For kind 6 with attributes[11] == 7, overlapping alone does not count. A true result also
     * turns the actor to face the target.
     */
    private boolean canSee(Engine actor) {
        if(!isInRange(actor) && (!rectsOverlap(actor.bounds, bounds) || kind == 6 && attributes[11] == 7)) {
            return false;
        }
        if(!isFacing(actor)) {
            setFacingLeft(!hasFlag(1));
        }
        return true;
    }

    private boolean isInRange(Engine actor) {
        int maxDx = 0;
        int minDx = 0;
        int minDy = 0;
        int maxDy = 0;
        // Kinds other than 6, 61 and 26 keep every offset at 0, so the final rectangle collapses
        // to the point (attributes[2], centerY).
        if(kind != 6 && kind != 61) {
            if(kind == 26) {
                if(isTopDown()) {
                    if(hasZone()) {
                        return pointInRect(actor.hitBox[0] + actor.hitBox[2] >> 1, actor.hitBox[1] + actor.hitBox[3] >> 1, zone);
                    }
                    return true;
                }
                return false;
            }
        } else {
            if(isTopDown()) {
                if(hasZone()) {
                    return pointInRect(actor.hitBox[0] + actor.hitBox[2] >> 1, actor.hitBox[1] + actor.hitBox[3] >> 1, zone);
                }
                return true;
            }

            minDx = -vars[2];
            maxDx = vars[2];
            if(hasStateBit(512)) {
                minDy = -360;
            } else {
                minDy = -36;
            }
            if(attributes[11] == 8) {
                maxDy = 144;
            } else {
                maxDy = 36;
            }
            // Quick vertical reject against the full window height. Example: no bit 512 and
            // attributes[11] != 8 gives 36 - (-36) = 72; bit 512 with attributes[11] == 8 gives
            // 144 + 360 = 504.
            if(Math.abs(this.pixelY - actor.pixelY) > (maxDy - minDy)) {
                return false;
            }
            if(hasZone()) {
                int x = actor.bounds[0] + actor.bounds[2] >> 1;
                int y = actor.pixelY;
                int centerY = bounds[1] + bounds[3] >> 1;
                int[] r = new int[4];
                r[0] = zone[0];
                r[2] = zone[2];
                // Example: centerY = 100 without bit 512 and attributes[11] != 8 gives a window of
                // 64..136.
                r[1] = centerY + minDy;
                r[3] = centerY + maxDy;
                return pointInRect(x, y, r);
            }
        }

        int x = actor.bounds[0] + actor.bounds[2] >> 1;
        int y = actor.pixelY;

        int anchorX = this.attributes[2];
        int centerY = this.bounds[1] + this.bounds[3] >> 1;

        // Mirror the horizontal range when facing the other way.
        int left;
        int right;
        if(!this.hasFlag(1)) {
            left = minDx;
            right = maxDx;
        } else {
            left = -maxDx;
            right = -minDx;
        }

        int[] r = new int[4];
        r[0] = anchorX + left;
        r[1] = centerY + minDy;
        r[2] = anchorX + right;
        r[3] = centerY + maxDy;
        return pointInRect(x, y, r);
    }

    /**
     * Scores the target: 4 within strike reach, 1 near, 0 otherwise. Facing away always scores 0
     * unless the bounds overlap.
     */
    private int evaluateTarget(Engine actor) {
        int dx = GameCanvas.absValue(actor.pixelX - this.pixelX);
        int dy = GameCanvas.absValue(actor.pixelY - this.pixelY);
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
                if(!this.hasFlag(1) || this.velX <= 0 || this.pixelX < this.attributes[2] + this.vars[2] && rightTile != 2) {
                    if(this.hasFlag(1) || this.velX >= 0 || this.pixelX < this.attributes[2] - this.vars[2] && leftTile != 2) {
                        minReach = 60;
                    } else {
                        minReach = 0;
                    }
                } else {
                    minReach = 0;
                }
                maxReach = 75;
            }

            if(this.hasZone()) {
                if(actor.pixelX >= this.zone[0] && actor.pixelX <= this.zone[2] && actor.pixelY >= this.zone[1] && actor.pixelY <= this.zone[3]) {
                    // dy <= 12 means within one tile row.
                    if(dx >= minReach && dx <= maxReach && dy <= 12) {
                        return 4;
                    }
                    return 1;
                }
            } else if(dy >= -36 && dy <= 36) {
                // The second tileAt reads the tile just below the player's bottom edge.
                if(dx >= minReach && dx <= maxReach && (dy <= 12 || this.attributes[11] == 7 && isSlope(footTile) || isSlope(tileAt(player.pixelX / 12, (player.bounds[3] + 1) / 12)))) {
                    return 4;
                }
                if(dx <= this.vars[2]) {
                    return 1;
                }
            }
        } else if(this.kind == 26 && dy >= -36 && dy <= 36 && dx <= 60 && dy <= 10) {
            return 4;
        }

        return 0;
    }

    private boolean isFacing(Engine actor) {
        // Equal pixelX counts as the target being on the right.
        boolean targetOnLeft = actor.pixelX < pixelX;
        if(targetOnLeft == hasFlag(1)) {
            return true;
        }

        return false;
    }

    private boolean isAhead(Engine actor) {
        // True when this actor lies on the side the other actor faces; flag 1 means the left.
        if((actor.hasFlag(1) && pixelX < actor.pixelX) || (!actor.hasFlag(1) && pixelX > actor.pixelX)) {
            return true;
        }
        return false;
    }

	private boolean isAtPatrolEnd(int left, int limit) {
		if (isBlockedAhead()) return true;

		if (pixelX <= left && hasFlag(0x1)) return true;

		if (pixelX >= limit && !hasFlag(0x1)) return true;

		return false;
	}

	private boolean tryJump() {
		if (!isUnblocked()) return false;

		int state = -65536;
		int velXTemp = velX;

		// This reads as upLeftPressed, or upRightPressed, or upPressed outside actions 32 and 33. The
		// value -65536 marks that no stop state was chosen.
		if (upLeftPressed || upRightPressed || upPressed && actionId != 33 && actionId != 32) {
			if (upLeftPressed) setFacingLeft(true);
			else if (upRightPressed) setFacingLeft(false);

			state = 101;
		}

		if (state == -65536) return false;

		changeState(131072, state, 0);

		// The speed from before the state change is put back only under upPressed or above
		// turnThreshold.
		if (upPressed || GameCanvas.absValue(velXTemp) > turnThreshold) {
			setVelX(velXTemp);
		}

		// Ending a grab snaps this actor onto nearBall and moves the partner to the same
		// height.
		if (hasStateBit(2048)) {
			setStateBit(4096);
			clearStateBit(2048);
			hidePrompt();
			posX = nearBall.posX;
			velX = 0;
			partner.changeState(327680, 204);
			partner.posY = posY;
		}

		return true;
	}

	private boolean tryLand() {
		boolean result = false;

		// This never acts while rising (dy < 0).
		if (velY < 0) return false;

		if (onGround || blocker != null) {
			setVelY(0);
			result = true;
		}

		return result;
	}

	private boolean tryClimb() {
		boolean trigger = false;

		if (hasStateBit(Integer.MIN_VALUE)) return false;

		if (headTile == 8 && stateMode == 65536 && (upPressed || upHeld)) trigger = true;
		else if (belowFootTile == 8 && stateMode == 131072 && (velY > 0 && hasStateBit(33554432) || !hasStateBit(33554432)) && !hasStateBit(512)) trigger = true;

		if (trigger) changeState(262144, 20, 0);

		return trigger;
	}

	private boolean tryChargedSpecial() {
		if (GameScreen.isScrolling()) return false;

		if (isFirstHero() && !hasStateBit(65536) && (blocker == null || blocker.kind != 29)) {
			// Key 5 restarts the countdown. Only more than 2000 accumulated frameElapsed with
			// fireHeld set fires the action.
			if (GameCanvas.isKeyPressed(5)) timer = 0;

			if (fireHeld) {
				timer += GameCanvas.frameElapsed;

				if (timer > 2000L) {
					stop();
					changeState(393216, 51);
					playDirectional(137, direction, 2);
					timer = 0L;

					return true;
				}
			}
			return false;
		}

		return false;

	}

	private static boolean isOutOfHearts() {
		if (activeCount <= 0) return true;

		return false;
	}

	private boolean isMovingPlatform(boolean needFlag) {
		if (kind == 41 && (!needFlag || hasFlag(0x2)) && actionId == 1009) return true;

		return false;
	}

	private boolean hasLinkedPlatforms() {
		Engine peer = firstDrawn;

		while (peer != null) {
			// Peers are flagged 0x1000, kind 41, in action 1009 or 1010, with attributes[7] equal
			// to this actor's id.
			if (peer.hasFlag(0x1000) && peer != this && peer.kind == 41 && (peer.actionId == 1009 || peer.actionId == 1010) && peer.attributes[7] == id) return true;

			peer = peer.nextDrawn;
		}

		return false;
	}

	/**
	 * With applyDelay, every matching peer's timer is reloaded from its attributes[14], and the
	 * result is always true. Without it, the result is false while any matching peer's timer is
	 * still running.
	 */
	private boolean platformTimersDone(boolean applyDelay) {
		Engine peer = firstDrawn;

		while (peer != null) {
			if (peer.hasFlag(0x1000) && peer != this && peer.kind == 41 && (peer.actionId == 1009 || peer.actionId == 1010) && peer.attributes[7] == id) {
				if (applyDelay) peer.timer = peer.attributes[14];
				else if (peer.timer > 0L) return false;
			}

			peer = peer.nextDrawn;
		}

		return true;
	}

	private void updateMechanism() {
		if (isTopDown() && hasFlag(0x4)) {
			switch (actionId) {
			case 1000: stopThrownObject();break;
			case 1001:
				if (tickTimer() && attributes[10] == 3) changeState(0, 1003, 0);
				break;
			case 1004:
				if (rectsOverlap(bounds, player.bounds) && fireReleased) {
					changeState(0, 1005, 0);

					Engine ctrlActor = findActor(attributes[7], false);

					if (ctrlActor != null) {
						if (ctrlActor.attributes[10] == 14) ctrlActor.changeState(0, 1016, 0);
						else ctrlActor.changeState(0, 1002, 0);

						setStateBit(2);
						leverPulled = true;
						setFlag(0x100);
						ctrlActor.setFlag(0x100);
					}

				}

				break;
			case 1005: {
					Engine ctrlActor = findActor(attributes[7], false);

					if (ctrlActor != null && (ctrlActor.actionId == 1003 || ctrlActor.actionId == 1017)) {
						changeState(0, 1004, 0);
						clearStateBit(2);
						resetGlobals();
						clearFlag(0x100);
						ctrlActor.clearFlag(0x100);
					}
					break;
				}
			case 1012:
				if (isSequenceDone()) player.clearStateBit(2);
				break;
			case 1011: {
					if (player.actionId == 47) {
						timer -= GameCanvas.frameElapsed;

						if (timer < 0L) timer = 0L;
						else if (timer > 5000L) {
							playSequence(77, 2);
							changeState(0, 1012);
							hidePrompt();
							timer = 0L;
							player.target = null;
							player.setStateBit(2);
							shakeTicks = 30;
						}

						if (timer == 0L) {
							player.playSequence(49, -10001);
							player.changeState(393216, 0);
							partner.playSequence(49, -10001);
							partner.changeState(524288, 15);
							player.setStateBit(268435456);
						}
					}
					else if (resolveHitBoxOverlap(player) && GameCanvas.absValue(pixelX - player.pixelX) <= 15) {
						if (player.isSecondHero()) placePrompt(this, -1, 0, 2);
						else {
							placePrompt(this, 1, 0, 1);
							player.target = this;
							player.setStateBit(268435456);
						}
					}
					else {
						hidePrompt();
						player.clearStateBit(268435456);
						partner.clearStateBit(268435456);

						if (player.target == this) player.target = null;
					}

					stopThrownObject();

					// The return skips the resolveHitBoxOverlap call after the switch.
					return;
				}
			case 1014:
				resolveHitBoxOverlap(player);
				stopPushedBlock();
				stopThrownObject();

				if (attributes[10] == 15 && rectsOverlap(player.hitBox, hitBox) && player.hasStateBit(16)) {
					changeState(0, 1016, 0);
					player.clearStateBit(16);
				}
				break;
			case 1015:
				if (tickTimer() && attributes[10] == 14) {
					if (player.actionId == 48 && player.target != null) target = player.target;

					if (target == null || !rectsOverlap(bounds, target.bounds)) changeState(0, 1017, 0);
				}

				break;
			case 1006:
				resolveHitBoxOverlap(player);

				if (attributes[10] == 8) {
					if (rectsOverlap(player.hitBox, hitBox)) {
						if (!player.hasStateBit(16)) {
							placePrompt(player, -1, -1, 4);
							stopThrownObject();
							// The break skips hidePrompt while the player lacks state bit 16.
							break;
						}

						changeState(0, 1008, 0);
						player.clearStateBit(16);
					}

					hidePrompt();
				}

				stopThrownObject();

				break;
			}

			if (actionId <= 1005) resolveHitBoxOverlap(player);

			return;
		}

		switch (actionId) {
		case 1004:
			if (rectsOverlap(bounds, player.bounds) && fireReleased) {
				if (hasLinkedPlatforms()) {
					if (platformTimersDone(false)) {
						changeState(0, 1005, 0);
						setStateBit(2);
						timer = attributes[8];
					}
				}
				else changeState(0, 1005, 0);
			}

			break;
		case 1005: {
				if (hasLinkedPlatforms() && tickTimer()) {
					platformTimersDone(true);
					changeState(0, 1004, 0);
					clearStateBit(2);
				}

				int uiIdx;

				// The item is used only when it exists and neither flag 0x4 nor 0x1 is set on it.
				// The return then skips the rest of this frame's handling.
				if ((uiIdx = GameScreen.slotOf(attributes[15])) >= 0 && (GameScreen.slotFlags[uiIdx] & 0x4) == 0 && (GameScreen.slotFlags[uiIdx] & 0x1) == 0) {
					GameScreen.removeSlot(uiIdx);
					return;
				}

				break;
			}
		case 1054:		// 0x41E
			followWaypoints();

			if (rectsOverlap(bounds, player.bounds)) player.applyEffect(1, this);

			if (hasStateBit(4096) && attributes[13] <= 0) {
				changeState(0, 1055, 0);

				return;
			}

			break;
		case 1009:
		case 1010:
			if (attributes[7] == -1) {
				if (tickTimer()) followWaypoints();
			}
			else {
				Engine ctrlActor;

				if ((ctrlActor = findActor(attributes[7], false)) == null) return;

				if (ctrlActor.hasStateBit(2)) moveToWaypointOrHome(true);
				else if (tickTimer()) {
					if (attributes[16] == 0) moveToWaypointOrHome(false);
					else stop();
				}
			}

			// This reads as (player lacks bit 256 and flag 0x2 is set) or the player is below top
			// plus half the player's height.
			if (!player.hasStateBit(256) && hasFlag(0x2) || player.pixelY > bounds[1] + halfHeight(player.bounds)) {
				resolveOverlap(player);

				if (actionId == 1010) {
					if (rectsOverlap(player.bounds, bounds) && Math.abs(player.pixelY - pixelY) < bounds[3] - bounds[1]) {
						Engine linkedActor;
						if ((linkedActor = findActor(attributes[15], false)) != null) {
							if (rectsOverlap(player.bounds, linkedActor.bounds) && Math.abs(player.pixelY - linkedActor.pixelY) < linkedActor.bounds[3] - linkedActor.bounds[1]) player.applyEffect(1, this);
						}
					}
				}
			}

			supportRider(player);

			// carry the player and partner along while standing on this actor
			if (player.blocker != null && player.blocker == this) {
				player.posX += GameCanvas.mulFixed(velX, GameScreen.timeScale);
				player.posY += GameCanvas.mulFixed(velY, GameScreen.timeScale);

				player.pixelY = GameCanvas.fromFixed(player.posY);
				player.pixelX = GameCanvas.fromFixed(player.posX);

				partner.posX += GameCanvas.mulFixed(velX, GameScreen.timeScale);
				partner.posY += GameCanvas.mulFixed(velY, GameScreen.timeScale);

				partner.pixelY = GameCanvas.fromFixed(partner.posY);
				partner.pixelX = GameCanvas.fromFixed(partner.posX);
			}

			break;
		}
	}

	private void checkBallHits() {
		Engine sibling = firstEntity;

		while (sibling != null) {
			// Only kind 11 siblings are tested. The scan stops at the first overlapping one,
			// except for kind 27 in actions 1030 to 1033, where a moving sibling whose
			// attributes[7] is not 1 lets the scan continue.
			if (sibling == null || sibling.kind != 11) {
				sibling = sibling.nextActor;

				continue;
			}

			sibling.resolveOverlap(this);

			if (rectsOverlap(sibling.bounds, bounds)) {
				if (kind == 6) {
					if (actionId == 1016) {
						changeState(0, 1017, 0);
						return;
					}

					if (actionId == 1022 || actionId == 1026) {
						changeState(0, 1023, 0);
						return;
					}
				}

				if (sibling.velX != 0) {
					if (kind == 6) changeState(0, 1007, 0);
					else if (kind == 8) changeState(0, 1007, 0);
					else if (kind == 27 && actionId >= 1030 && actionId <= 1033) {
						if (sibling.attributes[7] == 1) changeState(0, 1033, 0);
						else {
							sibling = sibling.nextActor;

							continue;
						}
					}
				}

				return;
			}

			sibling = sibling.nextActor;
		}
	}

	private void supportRider(Engine other) {
		// Shift binds looser than plus, so this is the vertical midpoint; top 40 and bottom 64
		// give 52. Only a non-blocked other above that line, whose box overlaps and whose centre
		// lies strictly inside the horizontal span, is handled.
		if (other.blocker != null || other.pixelY >= (isMovingPlatform(false) ? bounds[1] + halfHeight(other.bounds) : bounds[1] + bounds[3] >> 1)
				|| !rectsOverlap(other.bounds, bounds) || other.pixelX <= bounds[0] || other.pixelX >= bounds[2]) return;

		if (other.actionId >= 100 && other.actionId <= 105 && (other.pixelX < bounds[0] || other.pixelX > bounds[2])) {
			if (other.pixelX <= pixelX && other.velX > 0) {
				other.pixelX = pixelX - ((other.bounds[2] - other.bounds[0]) / 2) - ((bounds[2] - bounds[0]) / 2);
				if (other.velY > 0) other.setVelX(0);
			} else if (other.pixelX > pixelX && other.velX < 0) {
				other.pixelX = pixelX + ((other.bounds[2] - other.bounds[0]) / 2) + ((bounds[2] - bounds[0]) / 2);
				if (other.velY > 0) other.setVelX(0);
			}

			other.posX = GameCanvas.toFixed(other.pixelX);
			return;
		} else if (other.stateMode == 65536 || other.stateMode == 131072) {
			other.blocker = this;
			other.pixelY = bounds[1];
			if (!isMovingPlatform(false)) other.stop();
			other.posY = GameCanvas.toFixed(other.pixelY);
		}
	}

	private boolean isOnFloor() {
		int tile;

		computeBounds();
		// Tiles are 12 units wide, so pixelX 30 falls in column 2. The tile is sampled one unit
		// below the bottom edge. Values below 1, and 9, count as no floor.
		if ((tile = tileAt((pixelX / 12), (bounds[3] + 1) / 12)) < 1 || tile == 9) return false;
		else return true;
	}

	private void resolveOverlap(Engine other) {
		int reach;

		if (other.actionId == 54) return;

		reach = bounds[3] - bounds[1];

		if (isTopDown()) reach = 12;

		if (kind == 7) reach = bounds[3] - bounds[1];
		else if (kind == 11) {
			if (other.velY != 0) reach = 36;
		}
		else if (kind == 27 && actionId == 1021) reach = other.bounds[3] - other.bounds[1];

		// The ternary binds before the subtraction, so for a special actor the other's top edge is
		// compared with the reach unchanged, and otherwise the vertical distance between the two
		// actors is compared.
		if (rectsOverlap(other.bounds, bounds) && Math.abs(isMovingPlatform(true) ? other.bounds[1] : other.pixelY - pixelY) < reach) {
			if (kind == 41 && actionId == 1010 && other.pixelY > pixelY) {
				if (other.velY < 0) {
					other.pixelY = pixelY + reach;

					other.posX = GameCanvas.toFixed(other.pixelX);
					other.posY = GameCanvas.toFixed(other.pixelY);

					other.computeBounds();
					return;
				}
			}

			if (other.pixelX <= pixelX && (other.velX > 0 || velX < 0)) {
				int tile = tileAt(other.pixelX / 12, (other.bounds[3] + 1) / 12), tile2 = tileAt(other.pixelX / 12 - 1, (other.bounds[3] + 1) / 12);

				// On tiles 13 or 14, or on 2 next to 14, the other is lowered by half the
				// horizontal overlap. On tile 6 it is lowered by the full overlap. For a left edge
				// of 100 and another's right edge of 105, that is |100-105+1| = 4, halved to 2.
				if (tile == 13 || tile == 14 || tile == 2 && tile2 == 14) {
					other.pixelY += Math.abs(bounds[0] - other.bounds[2] + 1) >> 1;
					other.setVelY(1);
				}
				else if (tile == 6) {
					other.pixelY += Math.abs(bounds[0] - other.bounds[2] + 1);
					other.setVelY(1);
				}

				other.pixelX = bounds[0] - (other.bounds[2] - other.pixelX) + 1;

				// A kind 8 actor leaves the horizontal speed of an other that is in move mode
				// 131072 with action 100 or 101 untouched. A kind 11 actor never zeroes it.
				if (kind != 8 ||
						other.stateMode != 131072 || other.actionId < 100 || other.actionId > 101) {
					if (kind != 11) other.setVelX(0);
				}
			} else if (other.pixelX > pixelX && (other.velX < 0 || velX > 0)) {
				int tile = tileAt(other.pixelX / 12, (other.bounds[3] + 1) / 12), tile2 = tileAt(other.pixelX / 12 - 1, (other.bounds[3] + 1) / 12);

				if (tile == 12 || tile == 11 || tile == 2 && tile2 == 11) {
					other.pixelY += Math.abs(bounds[2] - other.bounds[0] - 1) >> 1;
					other.setVelY(1);
				}
				else if (tile == 5) {
					other.pixelY += Math.abs(bounds[2] - other.bounds[0] - 1);
					other.setVelY(1);
				}

				other.pixelX = bounds[2] + (other.pixelX - other.bounds[0]) - 1;

				if (kind != 8 || other.stateMode != 131072 || other.actionId < 100 || other.actionId > 101) {
					if (kind != 11) other.setVelX(0);
				}
			}
			else if (isMovingPlatform(true)) {
				if (other.pixelY > pixelY && other.velY < 0) {
					other.pixelY = pixelY + (bounds[3] - bounds[1]) + (halfHeight(other.bounds) << 1);
					other.setVelY(0);
				} else if (velY > 0 && other.pixelY > pixelY && other.velY == 0) other.applyEffect(1, this);
			}

			other.posX = GameCanvas.toFixed(other.pixelX);
			other.posY = GameCanvas.toFixed(other.pixelY);
			other.computeBounds();

			if (other.stateMode == 65536 && other.actionId == 43) {
				other.changeState(131072, 45, 0);

				if (kind == 26 && (actionId >= 1000 && actionId <= 1003)) {
					changeState(0, 1031, 0);
					timer = 3000L;
				}
			}

			if (!isTopDown()) return;

			// Top-down actors also keep the other a full reach above or below, depending on which
			// way it moves.
			if (other.pixelY <= pixelY && other.velY > 0) other.pixelY = pixelY - reach;
			else if (other.pixelY > pixelY && other.velY < 0) other.pixelY = pixelY + reach;

			other.posY = GameCanvas.toFixed(other.pixelY);
		}
	}

	private boolean resolveHitBoxOverlap(Engine other) {
		int height;
		int left, top, right, bottom;

		if (other.actionId == 54) return false;

		height = other.hitBox[3] - other.hitBox[1];

		left = hitBox[0];
		top = hitBox[1];
		right = hitBox[2];
		bottom = hitBox[3];

		if (rectsOverlap(other.hitBox, hitBox)) {
			if (isGrazing(hitBox, other)) return false;

			boolean pushed = false;

			// The other is pushed out sideways by half its own width, but only if its height puts
			// it level with this box and the two close on each other.
			if (other.pixelX < left && other.pixelY < bottom + height && (other.velX > 0 || velX < 0)) {
				pushed = true;
				other.pixelX = left - ((other.hitBox[2] - other.hitBox[0]) / 2);
			} else if (other.pixelX > right && other.pixelY < bottom + height && (other.velX < 0 || velX > 0)) {
				pushed = true;
				other.pixelX = right + ((other.hitBox[2] - other.hitBox[0]) / 2);
			}

			if (pushed) {
				other.posX = GameCanvas.toFixed(other.pixelX);
				other.computeBounds();
			}
		}

		// This second pass runs after the horizontal push and the bounds recompute above, so the
		// vertical test uses the pushed box. It returns true whenever the boxes still overlap,
		// even if no snap applied.
		if (rectsOverlap(other.hitBox, hitBox)) {
			if (isGrazing(hitBox, other)) return false;

			// Subtracting this frame's fall gives where the other stood last frame. It is snapped
			// onto the top edge only if it was above this actor's centre then. The else branch
			// snaps it to the bottom edge plus its own height if it was below.
			if (other.pixelY > top && other.pixelY - GameCanvas.mulFixed(GameCanvas.fromFixed(other.velY), GameScreen.timeScale) < pixelY && other.pixelX < right + 20 && other.pixelX > left - 20 && (other.velY > 0 || velY < 0)) other.pixelY = top;
			else if (other.pixelY < bottom + height && other.pixelY - GameCanvas.mulFixed(GameCanvas.fromFixed(other.velY), GameScreen.timeScale) > pixelY && other.hitBox[0] < right && other.hitBox[2] > left && (other.velY < 0 || velY > 0)) other.pixelY = bottom + height;

			other.posY = GameCanvas.toFixed(other.pixelY);

			return true;
		}

		return false;
	}

	/**
	 * Exact edge contact while moving along the other axis counts as grazing. The callers then
	 * return false without pushing, so sliding along a wall or floor is not treated as a
	 * collision.
	 */
	private static boolean isGrazing(int[] box, Engine other) {
		if (box[0] == other.hitBox[2] && other.velY != 0
				|| box[2] == other.hitBox[0] && other.velY != 0
				|| box[1] == other.hitBox[3] && other.velX != 0
				|| box[3] == other.hitBox[1] && other.velX != 0) return true;

		return false;
	}

	private void updateProjectile() {
		switch (actionId) {
		case 1001:
		case 1000:
			if (rectsOverlap(attackBounds, player.bounds)) {
				if (!player.hasStateBit(128) && !player.hasStateBit(256)) player.applyEffect(1, this);

				advanceState(-1, 0);
			} else if (player.target != null && rectsOverlap(attackBounds, player.target.bounds))
				advanceState(-1, 0);
			else {
				// A top-down actor in move mode 393216 ends only on tile 2. Otherwise any tile of
				// 1 or more other than 4 and 8 ends it.
				if (isTopDown() && stateMode == 393216) {
					if (tileAt(pixelX / 12, pixelY / 12) == 2) advanceState(-1, 0);
				}
				else {
					if (tileAt(pixelX / 12, pixelY / 12) >= 1 && tileAt(pixelX / 12, pixelY / 12) != 8 && tileAt(pixelX / 12, pixelY / 12) != 4) advanceState(-1, 0);
				}

				if (actionId == 1001) setVelY(velY + GRAVITY);
			}

			break;
		}
	}

	private void updateCreature() {
		if (isTopDown()) {
			stateMode = 393216;
			alignToGrid();

			if (actionId == 1000 || actionId == 1001 || actionId == 1003 || actionId == 1007 || actionId == 1008 || actionId == 1032) updateAi();
			else if (actionId == 1031) checkBlockingUnit();
			else if (actionId == 1005 && tickTimer()) changeState(0, 1032, 0);

			if (actionId == 1000 || actionId == 1001 || actionId == 1005) checkHitBy(player);

			if (actionId != 1007 && actionId != 1008) resolveOverlap(player);

			if (actionId == 1002 || actionId == 1006) {
				applyVelocity(LAUNCH_SPEED, direction);
				checkBlockingUnit();
			}

			return;
		}

		switch (actionId) {
		case 1011:
		case 1008:
			int[] box = new int[4];
			int halfFall;

			// player's box shifted by half of this frame's fall
			halfFall = GameCanvas.fromFixed(GameCanvas.mulFixed(player.velY, GameScreen.timeScale)) >> 1;

			box[0] = player.bounds[0];
			box[1] = player.bounds[1] + halfFall;
			box[2] = player.bounds[2];
			box[3] = player.bounds[3] + halfFall;

			if (rectsOverlap(bounds, box) && player.velY > 0 && player.pixelX > bounds[0] && player.pixelX < bounds[2]) {
				advanceState(-1, 0);
				// The player lands centred, one unit below the top edge. Left 24 and right 48 give
				// x 36.
				player.pixelX = bounds[0] + bounds[2] >> 1;
				player.pixelY = bounds[1] + 1;
				player.setPosition(GameCanvas.toFixed(player.pixelX), GameCanvas.toFixed(player.pixelY));
				player.changeState(131072, 109, 0);
			}

			break;
		}
	}

	private void onRemove() {
	}

    /**
     * Returns the animation for a formation member, or -1 unless the leader's action is 1000 (base
     * leftId) or 1001 (base rightId). An even index gives the base and an odd index gives base
     * plus one. When the leader faces 2 or above, only slots 3 and 5 get base plus one. Example:
     * action 1001, rightId 140, index 1, direction 0 gives 141. For directions 0 and 1, flag 1 on
     * the member is set only for index 2.
     */
    private static int formationSequence(Engine unit, int index, int leftId, int rightId, int slot) {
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
                // column 0 gets pixelY 35 less than the anchor's and column 2 gets 35 more.
                Engine unit = actorPool[col * rows + row];
                if (unit == null) continue;
                if (unit.target != null) {
                    unit.target = null;
                }
                unit.pixelY = anchor.pixelY + (col - halfCols) * 35;
                unit.pixelX = anchor.pixelX + (row - halfRows) * 35;
                unit.posX = GameCanvas.toFixed(unit.pixelX);
                unit.posY = GameCanvas.toFixed(unit.pixelY);
                unit.changeState(393216, mode);
                unit.direction = anchor.direction;
                unit.flags = anchor.flags;
                if (actorPool != null) {
                    // Each pool member's animation follows its own direction (138/140 when facing
                    // 2 or 3, 146/148 when facing 0, otherwise 142/144) and its index modulo 3. A
                    // result of -1 leaves the member's queue untouched.
                    for (int idx = 0; idx < actorPool.length; ++idx) {
                        if (actorPool[idx] == null) {
                            continue;
                        }
                        int anim;
                        int phase = idx % 3;
                        if (actorPool[idx].direction == 2 || actorPool[idx].direction == 3) {
                            anim = Engine.formationSequence(anchor, phase, 138, 140, idx);
                        } else if (actorPool[idx].direction == 0) {
                            anim = Engine.formationSequence(anchor, phase, 146, 148, idx);
                        } else {
                            anim = Engine.formationSequence(anchor, phase, 142, 144, idx);
                        }
                        if (anim == -1) continue;
                        actorPool[idx].playSequence(anim, 0);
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
     * formationLeader.
     */
    private void updateFormation() {
        if (this.attributes[12] != 1) {
            return;
        }
        if (formationLeader == null) {
            formationLeader = this;
        }
        // Touching the player in action 1000 or 1001 triggers the player's action 1, unless the
        // player has state bit 128 or 256.
        if ((this.actionId == 1000 || this.actionId == 1001) && rectsOverlap(player.hitBox, this.hitBox) && !player.hasStateBit(128) && !player.hasStateBit(256)) {
            player.applyEffect(1, this);
        }
        switch (this.actionId) {
            case 1000: {
                // When the wait set in timer ends, the formation starts moving and its members are
                // rearranged with mode 1044.
                if (this.tickTimer()) {
                    this.changeState(0, 1001);
                    this.playDirectional(24, this.direction, 0);
                    Engine.arrangeUnits(this, 1044);
                }
                return;
            }
            case 1001: {
                // attributes[11] of -1 means there is no id to head for, so the unit follows
                // target. Otherwise it moves to the actor with that id and resets attributes[11]
                // to -1 on arrival.
                if (this.attributes[11] == -1) {
                    if (this.target != null) {
                        Engine found;
                        Engine goal = this.target;
                        if (this.moveTowardTarget(this.target.posX, this.target.posY, GameConstants.FORMATION_SPEED, GameCanvas.mulFixed(GameConstants.FORMATION_SPEED, GameScreen.timeScale), -1, null)) {
                            this.changeState(0, 1000, 0);
                            // On arrival the unit waits 2500 in action 1000. It then heads for the
                            // actor whose id the reached goal holds in attributes[11], or a random
                            // matching kind-64 entity when none is found.
                            this.timer = 2500;
                            if (this.target != null) {
                                this.target = null;
                            }
                            if ((found = Engine.findActor(goal.attributes[11], false)) != null) {
                                this.target = found;
                            } else {
                                this.target = Engine.findUnitOfKind(3, 0);
                            }
                            if (found == null) {
                                this.setPosition(this.target.posX, this.target.posY);
                                this.direction = this.target.attributes[10];
                                this.playDirectional(0, this.direction, 0);
                                Engine.arrangeUnits(this, 1043);
                                this.setStateBit(2);
                            } else {
                                this.setPosition(goal.posX, goal.posY);
                                this.direction = goal.attributes[10];
                                this.playDirectional(0, this.direction, 0);
                                Engine.arrangeUnits(this, 1043);
                            }
                        }
                    }
                } else {
                    Engine other;
                    if ((other = Engine.findActor(this.attributes[11], false)) != null && this.moveTowardTarget(other.posX, other.posY, GameConstants.FORMATION_SPEED, GameCanvas.mulFixed(GameConstants.FORMATION_SPEED, GameScreen.timeScale), -1, other)) {
                        this.changeState(0, 1000, 0);
                        this.timer = 2500;
                        this.attributes[11] = -1;
                        if (this.target != null) {
                            this.target = null;
                        }
                        Engine found2 = Engine.findActor(other.attributes[11], false);
                        if (found2 != null) {
                            this.target = found2;
                        } else {
                            this.target = Engine.findUnitOfKind(4, 0);
                        }
                        if (this.target != null) {
                            this.setPosition(other.posX, other.posY);
                            this.playSequence(other.attributes[6], 0);
                            this.direction = other.attributes[10];
                            Engine.arrangeUnits(this, 1043);
                        }
                    }
                }
                if (this != null) {
                    // Copying the leader's velocity to every pool member keeps the formation
                    // moving as one.
                    for (int idx = 0; idx < actorPool.length; ++idx) {
                        if (actorPool[idx] == null) continue;
                        actorPool[idx].setVelX(this.velX);
                        actorPool[idx].setVelY(this.velY);
                    }
                }
                if (shakeTicks != 0) break;
                // Restarting the counter whenever it reaches zero keeps the screen shaking for as
                // long as the formation moves in action 1001. shakeTicks is the same counter
                // that setShake sets and applyShake counts down.
                shakeTicks = 3;
                break;
            }
            case 1002: {
                if (this.checkHitBy(player)) {
                    return;
                }
                // roamTarget is a random kind-20 entity, kept until the unit reaches it and then
                // replaced.
                if (roamTarget == null) {
                    roamTarget = Engine.findUnitOfKind(8, 1);
                }
                if (roamTarget == null) break;
                // While animation 30 to 32 is still playing, the unit stops instead of moving.
                if (this.isAnimInRange(30, 32) && !this.isSequenceDone()) {
                    this.stop();
                    return;
                }
                if (!this.moveTowardTarget(roamTarget.posX, roamTarget.posY, GameConstants.CHASE_SPEED, GameCanvas.mulFixed(GameConstants.CHASE_SPEED, GameScreen.timeScale), 27, roamTarget)) break;
                roamTarget = Engine.findUnitOfKind(8, 1);
                break;
            }
            case 1005: {
                if (!this.isSequenceDone()) break;
                this.changeState(0, 1003);
                this.playDirectional(14, this.direction, 2);
                break;
            }
            case 1003: {
                // During animation 14 to 16 the unit only tries to capture the player. Movement
                // waits until that animation is done and 27 is queued.
                if (this.isAnimInRange(14, 16)) {
                    this.tryHurt(player);
                    if (this.isSequenceDone()) {
                        this.playSequence(27, 0);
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
                    this.playDirectional(27, this.direction, 0);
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
                        actorPool[idx].playDirectional(120, actorPool[idx].direction, 2);
                        continue;
                    }
                    // A member still playing animation 120 to 122 ends the loop for this frame, so
                    // later members do not move and the leader waits.
                    if (actorPool[idx].animator.getSequenceIndex() >= 120 && actorPool[idx].animator.getSequenceIndex() <= 122) {
                        if (actorPool[idx].isSequenceDone()) {
                            actorPool[idx].playDirectional(135, actorPool[idx].direction, 0);
                        }
                        allDone = 0;
                        break;
                    }
                    if (actorPool[idx].moveTowardTarget(actorPool[idx].target.posX, actorPool[idx].target.posY, GameConstants.REGROUP_SPEED, GameCanvas.mulFixed(GameConstants.REGROUP_SPEED, GameScreen.timeScale), -1, null)) continue;
                    allDone = 0;
                }
                // The leader moves only once every member has reached its goal. On arrival it
                // waits 2000 in action 1000 with state bit 2 set, then regroups at its target.
                if (allDone == 0) break;
                if (!this.moveTowardTarget(this.target.posX, this.target.posY, range, GameCanvas.mulFixed(range, GameScreen.timeScale), -1, null)) break;
                this.changeState(0, 1000, 0);
                this.timer = 2000;
                this.setStateBit(2);
                if (this.target == null) break;
                this.setPosition(this.target.posX, this.target.posY);
                this.direction = this.target.attributes[10];
                this.playDirectional(0, this.direction, 0);
                Engine.arrangeUnits(this, 1043);
            }
        }
    }

    /**
     * Created on the first call and reused after that. Creation takes the next id from
     * GameScreen.nextId.
     */
    static Engine getDefaultAnchor() {
        if (defaultAnchor == null) {
            short[] spec = new short[15];
            spec[0] = 3;
            spec[1] = GameScreen.nextId++;
            spec[4] = 32;
            defaultAnchor = Engine.fromSpec(spec);
        }
        return defaultAnchor;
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
            if ((GameScreen.layerMasks[GameScreen.levelIndex] & 1L << layer) == 0L) continue;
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
        if (Engine.isTopDown()) {
            int altLimitX = GameConstants.AIR_CAMERA_SPEED_X;
            maxSpeedX = GameCanvas.mulFixed(altLimitX, GameScreen.timeScale);
            int altLimitY = GameConstants.AIR_CAMERA_SPEED_Y;
            maxSpeedY = GameCanvas.mulFixed(altLimitY, GameScreen.timeScale);
        }
        boolean lockX = false;
        boolean lockY = false;
        if (GameScreen.isScrolling()) {
            // Flag 0x1000000 on anchorEntity requests a snap: the target is applied at once below
            // and the flag is cleared.
            if (anchorEntity.hasFlag(0x1000000)) {
                viewX = focusEntity.pixelX - 160;
                viewY = focusEntity.pixelY - 196;
            } else {
                if (focusEntity.hasStateBit(128)) {
                    scrollSpeed = GameConstants.SCROLL_SPEED - GameConstants.CAMERA_RAISE;
                } else {
                    // In side-scroll mode the view drifts vertically by scrollSpeed every frame,
                    // scaled by timeScale. It rises while the focus has state bit 128 and drops
                    // further while any of the four tile probes reads 4.
                    scrollSpeed = GameConstants.SCROLL_SPEED + (leftTile == 4 || rightTile == 4 || headTile == 4 || footTile == 4 ? GameConstants.CAMERA_DROP : 0);
                }
                // Horizontal dead zone: the view moves only once the focus leaves the band 106 to
                // 212 pixels from the left edge.
                if (focusEntity.pixelX < originX + 106) {
                    viewX = focusEntity.pixelX - 106;
                } else if (focusEntity.pixelX > originX + 212) {
                    viewX = focusEntity.pixelX - 212;
                }
                viewY = originY + GameCanvas.fromFixed(GameCanvas.mulFixed(scrollSpeed, GameScreen.timeScale));
            }
        } else {
            // With attributes[8] equal to 2, attributes 9 and 10 pin the focus at a fixed screen
            // offset. A negative value leaves that axis free.
            if (anchorEntity.attributes[8] == 2) {
                if (anchorEntity.attributes[9] >= 0) {
                    viewX = focusEntity.pixelX - anchorEntity.attributes[9];
                    lockX = true;
                }
                if (anchorEntity.attributes[10] >= 0) {
                    viewY = focusEntity.pixelY - anchorEntity.attributes[10];
                    lockY = true;
                }
            }
            if (!lockX) {
                int screenX;
                int focusX;
                if (Engine.isTopDown()) {
                    // In the air the focus is kept 212, 106 or 160 pixels from the left edge,
                    // depending on direction.
                    if (focusEntity.direction == 2 || focusEntity.direction == 4 || focusEntity.direction == 6) {
                        focusX = focusEntity.pixelX;
                        screenX = 212;
                    } else if (focusEntity.direction == 3 || focusEntity.direction == 5 || focusEntity.direction == 7) {
                        focusX = focusEntity.pixelX;
                        screenX = 106;
                    } else {
                        focusX = focusEntity.pixelX;
                        screenX = 160;
                    }
                } else if (focusEntity.stateMode == 196608 && (focusEntity.actionId == 27 || focusEntity.actionId == 33 || focusEntity.actionId == 34 || focusEntity.actionId == 35 || focusEntity.actionId == 32)) {
                    focusX = focusEntity.pixelX;
                    screenX = 160;
                } else {
                    focusX = focusEntity.pixelX;
                    // On the ground the focus sits 212 pixels from the left edge when flag 1 is
                    // set, and 106 otherwise.
                    screenX = focusEntity.hasFlag(1) ? 212 : 106;
                }
                viewX = focusX - screenX;
            }
            if (!lockY) {
                if (Engine.isTopDown()) {
                    // Top-down vertical offsets are 168, 74 or 112 from the top by direction; 112
                    // is half the 224-pixel height.
                    if (focusEntity.direction == 0 || focusEntity.direction == 4 || focusEntity.direction == 5) {
                        viewY = focusEntity.pixelY - 168;
                    } else if (focusEntity.direction == 1 || focusEntity.direction == 6 || focusEntity.direction == 7) {
                        viewY = focusEntity.pixelY - 74;
                    } else {
                        viewY = focusEntity.pixelY - 112;
                    }
                } else if (focusEntity.stateMode == 131072) {
                    // With stateMode 131072 the view follows only outside the band 74 to 156
                    // pixels from the top.
                    if (focusEntity.pixelY - originY < 74) {
                        viewY = focusEntity.pixelY - 74;
                    } else if (focusEntity.pixelY - originY > 156) {
                        viewY = focusEntity.pixelY - 156;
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
        if (Engine.isTopDown()) {
            // cameraSpeedX resets to 0 only when posX equals prevPosX, posY equals prevPosY and the focus
            // is 80 to 240 pixels from the left edge. When only posX equals prevPosX, speed grows at
            // an eighth of the rate. The limit is checked before adding, so speed can pass it by
            // one step.
            if (focusEntity.posX == focusEntity.prevPosX && focusEntity.posY == focusEntity.prevPosY && focusEntity.pixelX - originX >= 80 && focusEntity.pixelX - originX <= 240) {
                cameraSpeedX = 0;
            } else if (cameraSpeedX < maxSpeedX) {
                if (focusEntity.posX == focusEntity.prevPosX) {
                    cameraSpeedX += accel / 8;
                } else {
                    cameraSpeedX += accel;
                }
            }
            if (focusEntity.posY == focusEntity.prevPosY && focusEntity.posX == focusEntity.prevPosX && focusEntity.pixelY - originY >= 56 && focusEntity.pixelY - originY <= 168) {
                cameraSpeedY = 0;
            } else if (cameraSpeedY < maxSpeedY) {
                if (focusEntity.posY == focusEntity.prevPosY) {
                    cameraSpeedY += accel / 8;
                } else {
                    cameraSpeedY += accel;
                }
            }
            stepX = Engine.clampStep(viewX - originX, GameCanvas.fromFixed(cameraSpeedX));
            stepY = Engine.clampStep(viewY - originY, GameCanvas.fromFixed(cameraSpeedY));
        } else {
            // On the ground cameraSpeedX resets once posX equals prevPosX and posY equals prevPosY,
            // unless stateMode is 196608.
            if (focusEntity.posX == focusEntity.prevPosX && focusEntity.posY == focusEntity.prevPosY && focusEntity.stateMode != 196608) {
                cameraSpeedX = 0;
            } else if (cameraSpeedX < maxSpeedX) {
                cameraSpeedX += accel;
            }
            stepX = Engine.clampStep(viewX - originX, GameCanvas.fromFixed(cameraSpeedX));
            if (GameScreen.isScrolling()) {
                // Side-scroll mode applies the vertical gap whole, without easing.
                stepY = viewY - originY;
            } else {
                if (viewY != originY && cameraSpeedY < maxSpeedY) {
                    cameraSpeedY += accel;
                }
                stepY = Engine.clampStep(viewY - originY, GameCanvas.fromFixed(cameraSpeedY));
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
        shakeTicks = shake;
    }

    // Jitters the view while shake ticks remain, alternating the direction every tick.
    public static void applyShake() {
        if (shakeTicks > 0) {
            // With shakeTicks 3, X is drawn from randomRange(0, 1) and Y from randomRange(1, 3),
            // both positive since 3 is odd. Counts above 10 shake no harder than 10.
            int max = shakeTicks;
            if (max > 10) {
                max = 10;
            }
            // setView also stores this jittered position as the new origin, so the offset is kept
            // rather than undone next frame. Each shake tick moves the camera, and the alternating
            // sign pulls alternate ticks the other way.
            Engine.setView(originX + ((shakeTicks & 1) == 0 ? -1 : 1) * GameCanvas.randomRange(0, max / 2), originY + ((shakeTicks & 1) == 0 ? -1 : 1) * GameCanvas.randomRange(max / 2, max));
            --shakeTicks;
        }
    }

    // Spawner: waits, then periodically emits actors of the kind given by attributes[10].
    private void updateSpawner() {
        if (this.hasStateBit(4)) {
            return;
        }
        if (this.actionId == 0) {
            // Initial delay. On expiry the timer is loaded with the interval attributes[12], so in
            // mode 0 the first emission happens on the next frame with nonzero elapsed time.
            this.timer -= GameCanvas.frameElapsed;
            if (this.timer < 0L) {
                this.timer = this.attributes[12];
                this.actionId = 1;
                return;
            }
        } else if (this.actionId == 1) {
            if (this.target != null && this.target.hasFlag(8192)) {
                this.target = null;
            }
            // Flag 16777216 means the emission limit was reached. The spawner waits until its last
            // tracked actor is gone. With state bit 2 it parks under state bit 4 with the count
            // reset; otherwise it destroys itself.
            if (this.hasFlag(16777216) && this.target == null) {
                if (this.hasStateBit(2)) {
                    this.setStateBit(4);
                    this.clearFlag(16777216);
                    this.vars[0] = 0;
                    return;
                }
                this.destroy(true);
                return;
            }
            int emit = 0;
            // attributes[11] picks the trigger. 0 emits every attributes[12] units. 2 does the
            // same but holds the timer at zero while a tracked actor is alive. Any other value
            // emits at once whenever no actor is tracked.
            if (this.attributes[11] == 0) {
                this.timer += GameCanvas.frameElapsed;
                if (this.timer > this.attributes[12]) {
                    emit = 1;
                    this.timer = 0L;
                    this.vars[0]++;
                    // attributes[13] is the emission limit, with -1 meaning no limit. Example:
                    // with 3, the flag is set right after the third emission.
                    if (this.vars[0] >= this.attributes[13] && this.attributes[13] != -1) {
                        this.setFlag(16777216);
                    }
                }
            } else if (this.attributes[11] == 2) {
                if (this.target == null) {
                    this.timer += GameCanvas.frameElapsed;
                    if (this.timer > this.attributes[12]) {
                        emit = 1;
                        this.timer = 0L;
                        this.vars[0]++;
                        if (this.vars[0] >= this.attributes[13] && this.attributes[13] != -1) {
                            this.setFlag(16777216);
                        }
                    }
                } else {
                    this.timer = 0L;
                }
            } else if (this.target == null) {
                emit = 1;
                this.vars[0]++;
                if (this.vars[0] >= this.attributes[13] && this.attributes[13] != -1) {
                    this.setFlag(16777216);
                }
            }
            if (emit != 0) {
                // Only kinds 6, 0 and 3 (the last without state bit 2) store the new actor in
                // target, and target is what gates modes other than 0.
                if (this.attributes[10] == 1) {
                    int spawnCount = GameCanvas.randomRange(0, 5);
                    int spawnX = originX + 320;
                    int topY = player.bounds[1];
                    // randomRange(0, 5) sets how many actors appear. They are stacked 15 pixels
                    // apart, starting at the player's top bound.
                    for (int i = 0; i < spawnCount; ++i) {
                        Engine actor = Engine.createActor(21, 74, spawnX, topY + i * 15, 0, 0, 0);
                        actor.setFacingLeft(true);
                        actor.changeState(0, 1000, 0);
                    }
                } else if (this.attributes[10] == 6) {
                    Engine actor = Engine.createActor(50, 170, this.pixelX, this.pixelY, 0, 0, 17);
                    actor.playSequence(170, 0);
                    actor.setFlag(256);
                    actor.setStateData(GameScreen.stateTables[38], 1);
                    this.target = actor;
                    return;
                } else if (this.attributes[10] == 0) {
                    Engine actor = Engine.createActor(6, 0, this.pixelX, this.pixelY, 0, 0, 15);
                    // Patrol range is the spawn column plus or minus 100. Example: pixelX 400 gives
                    // 300..500.
                    actor.attributes[7] = (short)(this.pixelX - 100);
                    actor.attributes[8] = (short)(this.pixelX + 100);
                    actor.attributes[9] = 2000;
                    actor.attributes[10] = 2000;
                    actor.setFacingLeft(actor.posX > Engine.player.posX);
                    actor.setStateBit(512);
                    actor.vars[2] = 320;
                    this.target = actor;
                    actor.attributes[11] = this.attributes[21];
                    return;
                } else if (this.attributes[10] == 2) {
                    Engine actor = Engine.createActor(29, 0, this.pixelX, this.pixelY, 0, 0, 9);
                    actor.setStateData(GameScreen.stateTables[21], 0);
                    actor.setVelX(GameCanvas.toFixed(this.attributes[14]));
                    actor.setVelY(GameCanvas.toFixed(this.attributes[15]));
                    actor.setFlag(256);
                    return;
                } else if (this.attributes[10] == 3) {
                    Engine actor = Engine.createActor(41, 45, this.pixelX, this.pixelY, 0, 0, 13);
                    actor.drawLayer = 101;
                    actor.direction = this.hasStateBit(1) ? 4 : 0;
                    actor.setFlag(256);
                    actor.attributes[7] = this.attributes[14];
                    actor.attributes[8] = this.attributes[15];
                    actor.attributes[10] = 7;
                    actor.playSequence(45, 0);
                    actor.setStateData(GameScreen.stateTables[31], 1);
                    if (!this.hasStateBit(2)) {
                        this.target = actor;
                        return;
                    }
                } else if (this.attributes[10] == 4) {
                    Engine actor = Engine.createActor(27, this.attributes[17], this.pixelX, this.pixelY, 0, 0, 17);
                    actor.setFlag(256);
                    actor.setStateBit(4096);
                    actor.setStateData(GameScreen.stateTables[19], 1);
                    actor.attributes[10] = this.attributes[20];
                    return;
                } else if (this.attributes[10] == 5) {
                    Engine actor = Engine.createActor(41, 65, this.pixelX, this.pixelY, 0, 0, 17);
                    actor.playSequence(65, 0);
                    actor.setFlag(256);
                    actor.setStateBit(4096);
                    actor.setStateData(GameScreen.stateTables[31], 1);
                    actor.attributes[13] = this.attributes[20];
                    actor.playSequence(this.attributes[17], 0);
                    actor.attributes[10] = 9;
                    return;
                }
            }
        } else {
            this.clearFlag(128);
        }
    }

    private void updatePickup() {
        switch (this.actionId) {
            default: {
                break;
            }
            case 1001:
            case 1008: {
                this.setVelY(GameConstants.DROP_SPEED);
                ++this.frameCount;
                // While vars[3] is 5, emits one child every 200 timer units, up to 10 in
                // total.
                if (this.vars[3] == 5 && this.tickTimer() && this.vars[2] < 10) {
                    this.timer = 200L;
                    Engine.createActor(16, pickupSequences[4], this.pixelX, this.bounds[1], 0, 0, 0).changeState(0, 1003, 0);
                    ++this.vars[2];
                }
                // After 20 frames, action 1008 returns to its stored home (attributes[2],
                // attributes[3]) and becomes 1009. Action 1001 is removed unless children are
                // still due.
                if (this.frameCount > 20) {
                    if (this.actionId == 1008) {
                        this.posX = GameCanvas.toFixed(this.attributes[2]);
                        this.posY = GameCanvas.toFixed(this.attributes[3]);
                        this.changeState(0, 1009, 0);
                        return;
                    }
                    if (this.vars[3] != 5 || this.vars[2] >= 10) {
                        this.destroy(true);
                        return;
                    }
                }
                break;
            }
            case 1002: {
                final int dx = GameCanvas.toFixed(Engine.originX + 295) - this.posX;
                final int dy = GameCanvas.toFixed(Engine.originY + 75) - this.posY;
                final int distance;
                // Arrives once the remaining distance is below one frame's travel at HOMING_SPEED,
                // so the last step cannot overshoot the target point.
                if ((distance = approxDistance(dx, dy)) < GameCanvas.mulFixed(GameConstants.HOMING_SPEED, GameScreen.timeScale)) {
                    Engine.player.setStateBit(16);
                    this.destroy(true);
                    return;
                }
                // Velocity is the offset scaled to length HOMING_SPEED, using approxDistance as the
                // distance.
                this.velX = GameCanvas.divFixed(GameCanvas.mulFixed(GameConstants.HOMING_SPEED, dx), distance);
                this.velY = GameCanvas.divFixed(GameCanvas.mulFixed(GameConstants.HOMING_SPEED, dy), distance);
                return;
            }
            case 1000: {
                if (rectsOverlap(this.bounds, player.bounds)) {
                    // The pickup's animation sequence picks the result state: 11 goes to 1004, 10
                    // to 1003, 1 to 1002, and any other to 1001.
                    if (this.animator.getSequenceIndex() == 11) {
                        this.changeState(0, 1004, 0);
                        return;
                    }
                    if (this.animator.getSequenceIndex() == 10) {
                        this.changeState(0, 1003, 0);
                        return;
                    }
                    if (this.animator.getSequenceIndex() == 1) {
                        this.changeState(0, 1002, 0);
                        return;
                    }
                    this.changeState(0, 1001, 0);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns true on every call once the timer reaches zero. It is clamped at zero, so it stays
     * expired until the timer is set again.
     */
    private boolean tickTimer() {
        this.timer -= GameCanvas.frameElapsed;
        if (this.timer < 0L) {
            this.timer = 0L;
        }
        if (this.timer == 0L) {
            return true;
        }
        return false;
    }

    private void setTimer(final int time) {
        this.timer = time;
    }

    private int addTimer(final int amount) {
        this.timer += amount;
        return (int)this.timer;
    }

    // Lets the player land on this platform and carries the riders along while it moves.
    private boolean carryRiders(final int countdown) {
        // Returns true only when the player lands here this frame or is carried by the last
        // branch. Side pushes and carrying in action 1029 return false.
        final int[] probe = new int[4];
        // The probe rectangle is this object's bounds moved by this frame's vertical step, so
        // landing and side tests use where the platform will be, not where it was.
        final int stepY = GameCanvas.fromFixed(GameCanvas.mulFixed(this.velY, GameScreen.timeScale));
        probe[0] = this.bounds[0];
        probe[1] = this.bounds[1] + stepY;
        probe[2] = this.bounds[2];
        probe[3] = this.bounds[3] + stepY;
        if (Engine.player.blocker == null && Engine.player.bounds[3] <= probe[3] && rectsOverlap(Engine.player.bounds, probe)) {
            // Side pushes apply only in player actions 100..105 when the player's centre is
            // outside the probe's horizontal span, and never while this object is in actions
            // 1022..1026. Inside the span the landing branch below is taken instead.
            if (Engine.player.actionId >= 100 && Engine.player.actionId <= 105 && (Engine.player.pixelX < probe[0] || Engine.player.pixelX > probe[2]) && (this.actionId < 1022 || this.actionId > 1026)) {
                if (Engine.player.pixelX <= this.pixelX && Engine.player.velX > 0) {
                    // Places the player flush against the left side. Example: platform at pixelX
                    // 200 with width 40 and a player 20 wide gives 200 - 10 - 20 = 170.
                    Engine.player.pixelX = this.pixelX - (Engine.player.bounds[2] - Engine.player.bounds[0]) / 2 - (probe[2] - probe[0]) / 2;
                    if (Engine.player.velY > 0) {
                        Engine.player.setVelX(0);
                    }
                }
                else if (Engine.player.pixelX > this.pixelX && Engine.player.velX < 0) {
                    Engine.player.pixelX = this.pixelX + (Engine.player.bounds[2] - Engine.player.bounds[0]) / 2 + (probe[2] - probe[0]) / 2;
                    if (Engine.player.velY > 0) {
                        Engine.player.setVelX(0);
                    }
                }
                Engine.player.posX = GameCanvas.toFixed(Engine.player.pixelX);
            }
            else {
                // Landing needs the player to be falling or level and its bottom pixel to be at or
                // above the platform's current top edge. A player rising through the platform, or
                // already below its top, is not caught.
                if (Engine.player.velY < 0 || GameCanvas.fromFixed(Engine.player.prevPosY) > this.bounds[1]) {
                    return false;
                }
                Engine.player.blocker = this;
                Engine.player.pixelY = probe[1];
                Engine.player.setVelY(0);
                Engine.player.posY = GameCanvas.toFixed(Engine.player.pixelY);
                // Only the caller passing 1 starts the post-landing countdown: state bit 2 plus
                // 300 timer units, read later by tickTimer.
                if (countdown == 1) {
                    this.setStateBit(2);
                    this.timer = 300L;
                }
                return true;
            }
        }
        else if (Engine.player.blocker == this && this.actionId == 1029) {
            Engine.player.posX += GameCanvas.mulFixed(this.velX, GameScreen.timeScale);
            Engine.player.posY += GameCanvas.mulFixed(this.velY, GameScreen.timeScale);
            Engine.player.pixelY = GameCanvas.fromFixed(Engine.player.posY);
            Engine.partner.posX += GameCanvas.mulFixed(this.velX, GameScreen.timeScale);
            Engine.partner.posY += GameCanvas.mulFixed(this.velY, GameScreen.timeScale);
            Engine.partner.pixelY = GameCanvas.fromFixed(Engine.partner.posY);
        }
        else {
            // Riding in actions 1016 and above snaps the player to the probe top and carries it
            // horizontally by this frame's dx. Vertical motion comes from the snap, not from dy.
            if (Engine.player.blocker != this || this.actionId < 1016) {
                return false;
            }
            // In move state 131072 with player action 100 or 101 the rider is not carried, and
            // this returns false.
            if (Engine.player.stateMode == 131072 && (Engine.player.actionId == 100 || Engine.player.actionId == 101)) {
                return false;
            }
            Engine.player.pixelY = probe[1];
            Engine.player.posY = GameCanvas.toFixed(Engine.player.pixelY);
            Engine.player.posX += GameCanvas.mulFixed(this.velX, GameScreen.timeScale);
            // The partner is not carried while it is in sequences 12, 13 or 14.
            if (Engine.partner.animator.getSequenceIndex() != 12 && Engine.partner.animator.getSequenceIndex() != 13 && Engine.partner.animator.getSequenceIndex() != 14) {
                Engine.partner.pixelY = probe[1];
                Engine.partner.posY = GameCanvas.toFixed(Engine.player.pixelY);
                Engine.partner.posX += GameCanvas.mulFixed(this.velX, GameScreen.timeScale);
                return true;
            }
            return true;
        }
        return false;
    }

    private void updateRaft() {
        switch (this.actionId) {
            case 1000:
            case 1004:
            case 1005: {
                // While the player holds this object outside move state 393216, it neither moves
                // nor is re-caught.
                if (Engine.player.blocker == this && Engine.player.stateMode != 393216) {
                    break;
                }
                if (this.actionId == 1005) {
                    // Action 1005 follows actors found through attributes[9] and attributes[7].
                    // When the first has state bit 1024, the target becomes the actor named by the
                    // second's attributes[6].
                    final Engine trigger = findActor(this.attributes[9], false);
                    if (trigger == null) {
                        return;
                    }
                    final Engine goal = findActor(this.attributes[7], false);
                    if (goal == null) {
                        return;
                    }
                    if (trigger.hasStateBit(1024)) {
                        final Engine nextGoal = findActor(goal.attributes[6], false);
                        if (nextGoal == null) {
                            return;
                        }
                        int goalSpeed;
                        // Speed comes from the target's attributes[8] in whole units. Zero or
                        // negative falls back to DEFAULT_SPEED.
                        if ((goalSpeed = GameCanvas.toFixed(nextGoal.attributes[8])) <= 0) {
                            goalSpeed = GameConstants.DEFAULT_SPEED;
                        }
                        this.moveTowardTarget(nextGoal.posX, nextGoal.posY, goalSpeed, GameCanvas.mulFixed(goalSpeed, GameScreen.timeScale), this.animator.getSequenceIndex(), nextGoal);
                    }
                    else {
                        int goalSpeed;
                        if ((goalSpeed = GameCanvas.toFixed(goal.attributes[8])) <= 0) {
                            goalSpeed = GameConstants.DEFAULT_SPEED;
                        }
                        this.moveTowardTarget(goal.posX, goal.posY, goalSpeed, GameCanvas.mulFixed(goalSpeed, GameScreen.timeScale), this.animator.getSequenceIndex(), goal);
                    }
                }
                else {
                    this.followWaypoints();
                }
                if (Engine.player.blocker == this) {
                    boolean clamped = false;
                    final int left = this.bounds[0];
                    final int top = this.bounds[1];
                    final int right = this.bounds[2];
                    final int bottom = this.bounds[3];
                    // Directions 2 and 3 clamp the holder horizontally to 6 pixels beyond either
                    // edge. Other directions clamp vertically between top + 6 and bottom + 3.
                    if (Engine.player.direction == 2 || Engine.player.direction == 3) {
                        if (Engine.player.velX != 0) {
                            if (Engine.player.pixelX > right + 6) {
                                Engine.player.pixelX = right + 6;
                                clamped = true;
                            }
                            else if (Engine.player.pixelX < left - 6) {
                                Engine.player.pixelX = left - 6;
                                clamped = true;
                            }
                        }
                    }
                    else if (Engine.player.velY != 0) {
                        if (Engine.player.pixelY > bottom + 3) {
                            Engine.player.pixelY = bottom + 3;
                            clamped = true;
                        }
                        else if (Engine.player.pixelY < top + 6) {
                            Engine.player.pixelY = top + 6;
                            clamped = true;
                        }
                    }
                    if (clamped) {
                        Engine.player.startLeap();
                        // After a clamp the fixed-point position is rebuilt from the adjusted tile
                        // coordinates so both stay in step.
                        Engine.player.posY = GameCanvas.toFixed(Engine.player.pixelY);
                        Engine.player.posX = GameCanvas.toFixed(Engine.player.pixelX);
                        return;
                    }
                    break;
                }
                // A player in one of the sequences 64..66 may catch hold of this object.
                final int sequenceIndex = Engine.player.animator.getSequenceIndex();
                if (Engine.player.blocker == null && (sequenceIndex == 64 || sequenceIndex == 65 || sequenceIndex == 66)
                        && Engine.player.animator.getSprite().getFrameEvent(Engine.player.animator.getSequenceIndex(), Engine.player.animator.getFrame()) >= 0) {
                    Engine.player.computeBounds();
                    final int boxLeft = Engine.player.hitBox[0];
                    // The test box is the player's hit box raised by 2 pixels.
                    final int boxTop = Engine.player.hitBox[1] - 2;
                    final int boxRight = Engine.player.hitBox[2];
                    final int boxBottom = Engine.player.hitBox[3];
                    if (rectsOverlap(new int[] { boxLeft, boxTop, boxRight, boxBottom }, this.bounds)) {
                        if (this.actionId == 1000) {
                            this.changeState(0, 1001, 0);
                        }
                        Engine.player.changeState(393216, 0);
                        Engine.player.blocker = this;
                        // All four tile probes are set to 4 when a catch happens.
                        Engine.leftTile = 4;
                        Engine.rightTile = 4;
                        Engine.headTile = 4;
                        Engine.footTile = 4;
                        Engine.player.stop();
                    }
                }
                break;
            }
            case 1002: {
                Engine e = Engine.firstDrawn;
                Engine found = null;
                while (e != null) {
                    // Only the first overlapping kind-29 object that is not already breaking is
                    // affected per call. If the player stands on it, the player is released and
                    // given state bit 8192.
                    if (e.hasFlag(4096) && e != this && e.kind == 29 && e.actionId != 1003) {
                        e.computeBounds();
                        if (rectsOverlap(e.bounds, this.bounds)) {
                            found = e;
                            break;
                        }
                    }
                    e = e.nextDrawn;
                }
                if (found != null) {
                    found.changeState(0, 1003, 0);
                    found.stop();
                    if (found == Engine.player.blocker) {
                        Engine.player.blocker = null;
                        Engine.player.setStateBit(8192);
                        return;
                    }
                }
                break;
            }
            case 1003: {
                if (this.isSequenceDone()) {
                    this.destroy(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateHazardBlock() {
        // Updates only when flag 4 matches the top-down mode.
        if (this.hasFlag(4) != this.isTopDown()) {
            return;
        }
        if (this.actionId == 1001) {
            // The + binds tighter than >>, so this compares against the vertical midpoint (top +
            // bottom) / 2. Overlap is resolved only when the player's pixelY is at or below the
            // middle and state bit 128 is clear.
            if (!Engine.player.hasStateBit(128) && Engine.player.pixelY >= this.bounds[1] + this.bounds[3] >> 1) {
                this.resolveOverlap(Engine.player);
            }
            this.supportRider(Engine.player);
            this.tryHurt(Engine.player);
            if (Engine.player.hasStateBit(128) && this.checkHitBy(Engine.player)) {
                return;
            }
            for (Engine e = Engine.firstDrawn; e != null; e = e.nextDrawn) {
                // Any kind-11 object overlapping this one switches it to action 1002.
                if (e.hasFlag(4096) && e.kind == 11 && rectsOverlap(e.bounds, this.bounds)) {
                    this.changeState(0, 1002, 0);
                }
            }
        }
        else if (this.actionId == 1002 && this.isSequenceDone()) {
            this.destroy(true);
        }
    }

    private void updatePlatform() {
        switch (this.actionId) {
            case 1000:
            case 1003: {
                // With stateBits bit 2 clear the object is rideable, and a landing starts its
                // countdown. With the bit set it advances state every 1000 units regardless of
                // riders.
                if ((this.stateBits & 0x2) == 0x0) {
                    this.carryRiders(1);
                    return;
                }
                if (this.tickTimer()) {
                    this.timer = 1000L;
                    this.advanceState(-1, 0);
                    return;
                }
                break;
            }
            case 1001:
            case 1004: {
                this.carryRiders(0);
            }
            // falls through
            case 1006: {
                if (this.tickTimer()) {
                    this.advanceState(-1, 0);
                    return;
                }
                break;
            }
            case 1002: {
                if (this.isSequenceDone()) {
                    if (Engine.player.blocker == this) {
                        Engine.player.blocker = null;
                    }
                    this.destroy(true);
                    break;
                }
                break;
            }
            case 1022:
            case 1026: {
                this.carryRiders(0);
                if (this.tickTimer()) {
                    this.advanceState(-1, 0);
                }
            }
            // falls through
            case 1023:
            case 1024:
            case 1025: {
                // The rider is released when it no longer overlaps and is level with or below
                // pixelY, past either edge, or not in move state 65536.
                if (Engine.player.blocker != null && Engine.player.blocker == this && !rectsOverlap(Engine.player.bounds, this.bounds)
                        && (Engine.player.pixelY >= this.pixelY || Engine.player.pixelX < this.bounds[0] || Engine.player.pixelX > this.bounds[2] || Engine.player.stateMode != 65536)) {
                    Engine.player.blocker = null;
                    return;
                }
                break;
            }
            case 1030: {
                final Engine actor = findActor(this.attributes[17], false);
                if (actor != null && actor.actionId == 1005) {
                    this.changeState(0, 1031, 0);
                    break;
                }
                break;
            }
            case 1031:
            case 1032: {
                this.checkBallHits();
            }
            // falls through
            case 1033: {
                this.carryRiders(0);
                break;
            }
            case 1029: {
                this.carryRiders(0);
                break;
            }
            case 1028: {
                if (this.isSequenceDone() && Engine.player.blocker == this) {
                    Engine.player.blocker = null;
                    return;
                }
                break;
            }
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 1021: {
                // attributes[11] of -1 means waiting for the first landing. Once landed and the
                // timer expires it becomes 0, which enables followWaypoints.
                if (this.attributes[11] >= 0) {
                    this.followWaypoints();
                }
                this.computeBounds();
                if (this.carryRiders(0) && this.tickTimer() && this.attributes[11] == -1) {
                    this.attributes[11] = 0;
                }
                if (this.hasStateBit(4096) && this.attributes[10] <= 0) {
                    this.changeState(0, 1028, 0);
                }
                if (this.actionId == 1021 && Engine.player.blocker != this && Engine.player.pixelY > this.bounds[1]) {
                    this.resolveOverlap(Engine.player);
                }
                // The partner is carried only vertically here.
                if (Engine.partner.blocker == this) {
                    Engine.partner.posY += GameCanvas.mulFixed(this.velY, GameScreen.timeScale);
                    break;
                }
                break;
            }
            case 1020: {
                if (this.attributes[11] == 0) {
                    this.changeState(0, 1021, 0);
                }
                else if (this.carryRiders(0) && this.attributes[11] == -1) {
                    this.attributes[11] = 0;
                    this.changeState(0, 1021, 0);
                }
                final Engine actor = findActor(this.attributes[17], false);
                if (actor != null && actor.actionId == 1005) {
                    this.attributes[11] = 0;
                }
                // The partner lands only when it has no blocker, has state bit 67108864, overlaps
                // from above and is not rising.
                if (Engine.partner.blocker != null || !Engine.partner.hasStateBit(67108864) || Engine.partner.bounds[3] > this.bounds[3] || !rectsOverlap(Engine.partner.bounds, this.bounds) || Engine.partner.velY < 0 || GameCanvas.fromFixed(Engine.partner.prevPosY) > this.bounds[1]) {
                    break;
                }
                Engine.partner.blocker = this;
                return;
            }
            case 1027: {
                // Swings around the pivot (vars[6], vars[7]) with radius attributes[15].
                final int cosine = GameCanvas.cosine(GameCanvas.degreesToAngle(this.vars[9]));
                final int sine = GameCanvas.sine(GameCanvas.degreesToAngle(this.vars[9]));
                this.pixelX = this.vars[6] + (this.attributes[15] * cosine >> 8);
                this.pixelY = this.vars[7] - (this.attributes[15] * sine >> 8);
                // The velocity holds this frame's displacement only so that carryRiders can carry
                // riders. It is cleared again after that call.
                this.setVelX((GameCanvas.toFixed(this.pixelX) - this.posX) * GameConstants.VELOCITY_SCALE);
                this.setVelY((GameCanvas.toFixed(this.pixelY) - this.posY) * GameConstants.VELOCITY_SCALE);
                this.posX = GameCanvas.toFixed(this.pixelX);
                this.posY = GameCanvas.toFixed(this.pixelY);
                if (this.tickTimer()) {
                    if (this.vars[8] == 0) {
                        this.vars[9] -= 5;
                        if (GameCanvas.absValue(this.vars[9] + 90) > this.attributes[14]) {
                            this.vars[9] = -this.attributes[14] - 90;
                            this.vars[8] = 1;
                        }
                    }
                    else if (this.vars[8] == 1) {
                        this.vars[9] += 5;
                        if (90 - GameCanvas.absValue(this.vars[9]) > this.attributes[14]) {
                            this.vars[9] = this.attributes[14] - 90;
                            this.vars[8] = 0;
                        }
                    }
                    this.timer = 30L;
                }
                this.carryRiders(0);
                this.setVelX(0);
                this.setVelY(0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rectangles are left, top, right, bottom.
     */
    private static int halfHeight(final int[] rect) {
        return rect[3] - rect[1] >> 1;
    }

    private static void setPolarOffset(final int radius, final int degrees, final int centerX, final int centerY) {
        // Writes into the shared static polarPoint, so each call overwrites the previous result.
        Engine.polarPoint[2] = centerX + GameCanvas.mulFixed(radius, GameCanvas.cosine(GameCanvas.degreesToAngle(degrees)));
        Engine.polarPoint[3] = centerY + GameCanvas.mulFixed(radius, GameCanvas.sine(GameCanvas.degreesToAngle(degrees)));
    }

    private boolean moveTowardsOrArrive(final int maxSpeed, final int targetX, final int targetY) {
        final int distance;
        // Within maxSpeed / 30 of the target the velocity is set to the exact remaining offset per
        // frame step, so the next step lands on it, and true is returned. Within maxSpeed / 15 the
        // speed halves. Example: maxSpeed = 3000 snaps under 100 and slows under 200.
        if ((distance = approxDistance(this.posX - targetX, this.posY - targetY)) < maxSpeed / 15 / 2) {
            final int dx = targetX - this.posX;
            final int dy = targetY - this.posY;
            this.velX = GameCanvas.divFixed(dx, GameScreen.timeScale);
            this.setVelY(GameCanvas.divFixed(dy, GameScreen.timeScale));
            return true;
        }
        if (distance < maxSpeed / 15) {
            this.steerToward(maxSpeed / 2, targetX - this.posX, targetY - this.posY);
        }
        else {
            this.steerToward(maxSpeed, targetX - this.posX, targetY - this.posY);
        }
        return false;
    }

    private void steerToward(final int magnitude, final int dx, final int dy) {
        final int angle = GameCanvas.angleFromVector(dx, dy);
        this.velX = GameCanvas.mulFixed(magnitude, GameCanvas.cosine(angle));
        this.setVelY(GameCanvas.mulFixed(magnitude, GameCanvas.sine(angle)));
    }

    private void stopMovement() {
        // attributes[7] of 1 keeps the velocity. Otherwise a negative vars[1] keeps it, and
        // zero or positive clears both axes.
        if (this.attributes[7] == 1) {
            return;
        }
        if (this.vars[1] > 0) {
            this.velX = (this.velY = 0);
        }
        else if (this.vars[1] >= 0) {
            this.velX = 0;
            this.setVelY(0);
        }
    }

    /**
     * Carries the player along a line from this actor to its linked target actor. At most one
     * actor holds the player at a time; the holder is recorded in heldRope.
     */
    private void updateRope() {
        // attributes[6] is the id of the linked actor, with -1 meaning none. The lookup result is
        // cached in target after the first success.
        if (attributes[6] == -1) {
            return;
        }
        if (target == null) {
            target = findActor(attributes[6], false);
        }
        if (target == null) {
            return;
        }
        // Drop the claim once the player has left movement state 196608 by some other route.
        if (player.stateMode != 196608 && heldRope == this) {
            heldRope = null;
        }
        // 1 when the player is outside the horizontal span between this anchor and its target
        int crossed = this.posX < target.posX && (player.posX < this.posX || player.posX > target.posX)
                || this.posX > target.posX && (player.posX > this.posX || player.posX < target.posX) ? 1 : 0;
        // While holding, leaving the span drops the player by its own bounding height and hands it
        // back to state 131072.
        if (heldRope == this) {
            if (crossed != 0) {
                player.posY += GameCanvas.toFixed(player.bounds[3] - player.bounds[1]);
                player.changeState(131072, 101, 0);
                heldRope = null;
            }
            return;
        }
        int[] box;
        (box = new int[4])[0] = pixelX;
        box[1] = pixelY;
        box[2] = target.pixelX;
        box[3] = target.pixelY;
        // A level line would give the box zero height, so it is given 3 pixels.
        if (box[1] == box[3]) {
            box[3] += 3;
        }
        if (!interactionBlocked() && crossed == 0 && edgesCrossRect(box, player.bounds) && player.stateMode == 131072 && tileAt(player.pixelX / 12, player.pixelY / 12 + 1) < 1
                && (player.actionId == 102 || player.actionId == 103)) {
            int startX = this.posX;
            int startY = this.posY;
            int targetX = target.posX;
            int targetY = target.posY;
            int playerX = player.posX;
            int newY;
            // height of the line between both anchors at the player's x position
            if ((newY = startY == targetY ? targetY : GameCanvas.divFixed(GameCanvas.mulFixed(playerX - startX, targetY - startY), targetX - startX) + startY) - GameCanvas.toFixed(player.bounds[1])
                    < GameCanvas.mulFixed(player.velY, GameScreen.timeScale) << 1) {
                player.posY = newY;
                if (attributes[7] == 0) {
                    player.changeState(196608, 0, 0);
                } else {
                    player.changeState(196608, 26, 0);
                    // The vertical speed follows the slope at a fixed horizontal speed: |dy| *
                    // chaseSpeed / |dx|. A drop of 50 over a run of 100 gives half of chaseSpeed.
                    int speed = GameCanvas.mulFixed(GameCanvas.absValue(this.posY - target.posY), GameConstants.chaseSpeed);
                    player.velY = GameCanvas.divFixed(speed, GameCanvas.absValue(this.posX - target.posX));
                    // A negative product means the two deltas have opposite signs, and the player
                    // slides toward negative x.
                    if (GameCanvas.mulFixed(this.posX - target.posX, this.posY - target.posY) < 0) {
                        player.setFacingLeft(true);
                        player.velX = -GameConstants.chaseSpeed;
                    } else {
                        player.setFacingLeft(false);
                        player.velX = GameConstants.chaseSpeed;
                    }
                }
                heldRope = this;
            }
        }
    }

    /**
     * Lets the player latch on from below, climb over the top, or grab from the side of the box
     * between this actor and its target.
     */
    private void updatePole() {
        if (attributes[6] == -1) {
            return;
        }
        if (target == null) {
            target = findActor(attributes[6], false);
        }
        if (target == null) {
            return;
        }
        int[] box;
        (box = new int[4])[0] = pixelX;
        box[1] = pixelY;
        box[2] = target.pixelX;
        box[3] = target.pixelY;
        if (!interactionBlocked() && edgesCrossRect(box, player.bounds) && tileAt(player.pixelX / 12, (player.bounds[3] + 1) / 12) <= 1) {
            // Latches only when the player is standing still or moving toward this actor, and its
            // top is below the box top.
            if (player.stateMode == 131072 && (player.isFacing(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > box[1]) {
                player.stop();
                player.posX = posX;
                if (attributes[7] == 2) {
                    player.changeState(196608, 27, 0);
                } else {
                    player.changeState(196608, 32, 0);
                }
                heldRope = this;
                return;
            }
            if (player.actionId == 34) {
                if (player.bounds[1] <= box[1]) {
                    player.stop();
                    // Sets the tile and fixed coordinates together so they stay in step.
                    player.pixelY = pixelY + (player.bounds[3] - player.bounds[1]);
                    player.posY = GameCanvas.toFixed(player.pixelY);
                    player.changeState(196608, 36, 0);
                    return;
                }
            } else if (player.bounds[1] < box[1] && grabRequested() && player.stateMode == 65536) {
                player.changeState(196608, 37, 0);
                // The player is placed one pixel beside this actor, on the side it already stands,
                // and made to face it.
                if (player.pixelX > pixelX) {
                    player.pixelX = pixelX + 1;
                } else {
                    player.pixelX = pixelX - 1;
                }
                heldRope = this;
                player.posX = GameCanvas.toFixed(player.pixelX);
                player.setFacingLeft(player.pixelX > pixelX);
                startPathReplay();
                return;
            }
        } else if (heldRope == this) {
            player.changeState(131072, 103, 0);
            heldRope = null;
            if (attributes[7] == 2) {
                onRelease();
            }
        }
    }

    /**
     * attributes[10] is the id of the exit actor whose position the player and partner are moved
     * to in phase 1.
     */
    private void updateDoor() {
        if (attributes[10] == -1) {
            return;
        }
        Engine other;
        if ((other = findActor(attributes[10], false)) == null) {
            return;
        }
        if (rectsOverlap(bounds, player.bounds)) {
            if (!isTopDown()) {
                player.velX = 0;
            }
            player.setStateBit(2);
            if (player.stateMode == 65536 || player.stateMode == 393216) {
                // Flag 128 makes the mode reset run only once per contact. It is cleared again
                // when the bounds stop overlapping.
                if (!hasFlag(128)) {
                    setFlag(128);
                    GameScreen.startTransition(0);
                    GameScreen.pendingAction = 0;
                }
                player.stop();
                partner.stop();
                if (player.stateMode == 393216) {
                    player.changeState(393216, 0);
                    player.playDirectional(2, player.direction, 0);
                } else {
                    player.changeState(65536, 0, 0);
                }
                if (GameScreen.phase == 1) {
                    player.setPosition(other.posX, other.posY);
                    partner.setPosition(other.posX, other.posY);
                    if (isTopDown()) {
                        // In alt mode control switches to firstHero and secondHero instead of
                        // restoring the normal pair.
                        player = firstHero;
                        partner = secondHero;
                        focusEntity = player;
                        player.changeState(393216, 0);
                        partner.changeState(524288, 15);
                        firstHero.clearStateBit(131072);
                        firstHero.clearStateBit(1073741824);
                    } else {
                        attachPartner();
                    }
                    // Both warped actors take their facing from flag 1 of the exit actor.
                    player.setFacingLeft(other.hasFlag(1));
                    partner.setFacingLeft(other.hasFlag(1));
                    player.setStateBit(16384);
                    player.onWarped();
                    GameScreen.setDelay(10);
                    GameScreen.pendingAction = 0;
                    return;
                }
            }
        } else {
            clearFlag(128);
        }
    }

    /**
     * Measures between the vertical centres, since pixelY is the bottom edge. hitRadius acts as each
     * actor's radius.
     */
    private static boolean collides(Engine first, Engine second) {
        int[] bounds = first.bounds;
        int firstX = first.pixelX;
        int firstY = first.pixelY - (bounds[3] - bounds[1] >> 1);
        int[] bounds2 = second.bounds;
        int secondX = second.pixelX;
        int secondY = second.pixelY - (bounds2[3] - bounds2[1] >> 1);
        int dx = GameCanvas.absValue(firstX - secondX);
        int dy = GameCanvas.absValue(firstY - secondY);
        if (GameCanvas.sqrtFixed(dx * dx + dy * dy) < first.hitRadius + second.hitRadius) {
            return true;
        }
        return false;
    }

    private void updateLeaper() {
        // Player state flag 256 limits contact damage to one hit. It is not cleared in this
        // method.
        if (rectsOverlap(bounds, player.bounds) && !player.hasStateBit(256)) {
            player.applyEffect(1, this);
            player.setStateBit(256);
        }
        switch (actionId) {
            case 1000:
            case 1010:
                if (tickTimer()) {
                    int state;
                    timer = 0;
                    // attributes[9] chooses the attack variant: 0 goes to 1001, 1 goes to 1009,
                    // and anything else goes to 1007.
                    switch (attributes[9]) {
                        case 0:
                            state = 1001;
                            break;
                        case 1:
                            state = 1009;
                            break;
                        default:
                            state = 1007;
                            break;
                    }
                    // savedX and savedY are static, so they hold the start point of whichever
                    // actor last left the waiting state.
                    savedY = posY;
                    savedX = posX;
                    changeState(0, state, 0);
                    if (attributes[9] == 2) {
                        setVelY(-GameConstants.riseScale * GameCanvas.toFixed(attributes[10]));
                    }
                    // Spawns a kind 33 actor facing the same way. In this method, state 1006
                    // removes an actor once its animation ends.
                    Engine spawned = createActor(33, 1, pixelX, pixelY, 0, 0, 0);
                    spawned.setFacingLeft(hasFlag(1));
                    spawned.changeState(0, 1006, 0);
                    return;
                }
                break;
            case 1001:
            case 1009:
                if (addTimer(1) > 6) {
                    timer = 0;
                    vars[0] = 0;
                    // Leaves timer at 1, not 0.
                    timer += 1L;
                    changeState(0, 1003, 0);
                    if (prevStateKey == 1009) {
                        setVelX((hasFlag(1) ? -1 : 1) * GameConstants.jumpVelX);
                        setVelY(GameConstants.jumpVelY);
                        return;
                    }
                }
                break;
            case 1003:
                if (addTimer(1) > 7) {
                    changeState(0, 1004, 0);
                    return;
                }
                break;
            case 1004:
            case 1006:
            case 1011:
                if (isSequenceDone()) {
                    if (actionId == 1006) {
                        destroy(true);
                        return;
                    }
                    if (attributes[9] == 2) {
                        changeState(0, 1010, 0);
                    } else {
                        changeState(0, 1000, 0);
                    }
                    // Waiting restarts with timer set to attributes[11].
                    timer = attributes[11];
                    // A nonzero attributes[12] returns the actor to the saved x position.
                    // Otherwise it turns around.
                    if (attributes[12] != 0) {
                        posX = savedX;
                        pixelX = GameCanvas.fromFixed(posX);
                        return;
                    }
                    setFacingLeft(!hasFlag(1));
                }
                break;
            case 1007:
            case 1008:
                velY += GameConstants.GRAVITY;
                if (velY > GameConstants.maxFallSpeed) {
                    velY = GameConstants.maxFallSpeed;
                }
                // Lands within 12 pixels of the saved height and snaps exactly to it.
                if (posY >= savedY - GameCanvas.toFixed(12)) {
                    posY = savedY;
                    pixelY = GameCanvas.fromFixed(posY);
                    changeState(0, 1011, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when flag 1 matches whether the other actor lies strictly to the right. An equal pixelX
     * counts as left.
     */
    private boolean facesAwayFrom(Engine other) {
        boolean facing = other.pixelX > pixelX;
        if (facing == hasFlag(1)) {
            return true;
        }
        return false;
    }

    private void updateMarkedHazard() {
        switch (actionId) {
            case 1002:
                if (this.target == null) {
                    // The marker sits at the bottom edge of the 224-pixel view when attributes[8]
                    // is 1, otherwise 100 pixels below the top.
                    this.target = createActor(15, 7, pixelX, attributes[8] == 1 ? originY + 224 : originY + 100, 0, 0, 0);
                    this.target.drawLayer = 150;
                    reinsertInDrawOrder(this.target);
                }
                if (tickTimer()) {
                    changeState(0, attributes[8] == 1 ? 1004 : 1003, 0);
                    // With attributes[8] equal to 0 the actor appears 70 pixels above the marker.
                    // The marker is removed right after.
                    setPosition(this.target.posX, this.target.posY - (attributes[8] == 0 ? GameCanvas.toFixed(70) : 0));
                    this.target.destroy(true);
                    this.target = null;
                    return;
                }
                break;
            case 1003:
            case 1004:
                {
                    // A nonzero attributes[9] sets a fixed rise speed, reversed while the player
                    // has state flag 128. Otherwise the speed accelerates in the direction chosen
                    // by attributes[8].
                    if (attributes[9] != 0) {
                        velY = -GameConstants.riseScale * GameCanvas.toFixed(attributes[9]);
                        if (player.hasStateBit(128)) {
                            velY = -velY;
                        }
                    } else {
                        velY = accelerate(velY, GameConstants.accelStep, GameConstants.maxStep, attributes[8] == 1);
                    }
                    if (rectsOverlap(bounds, player.bounds)) {
                        tryHurt(activePlayer);
                    }
                    // removed once it leaves the visible area plus a margin
                    if (bounds[1] >= originY - 70 && bounds[3] <= originY + 224 + 70) {
                        break;
                    }
                    destroy(true);
                    break;
                }
            default:
                break;
        }
    }

    private void updateTimedTrap() {
        if (actionId != 1003) {
            tryHurt(player);
        }
        // A negative attributes[13] disables the cycle, and state flag 4 pauses it.
        if (attributes[13] >= 0 && !hasStateBit(4)) {
            switch (actionId) {
                case 1001:
                    if (addTimer(GameCanvas.frameElapsed) >= attributes[15]) {
                        timer = 0;
                        changeState(0, 1002, 0);
                        return;
                    }
                    break;
                case 1002:
                    if (isSequenceDone()) {
                        changeState(0, 1003, 0);
                    }
                    break;
                case 1003:
                    {
                        short delay = attributes[14];
                        // The first pass through 1003 waits attributes[13]. Once state flag 2 is
                        // set, later passes wait attributes[14]. Flag 2 is never cleared here.
                        if (!hasStateBit(2)) {
                            delay = attributes[13];
                        }
                        if (addTimer(GameCanvas.frameElapsed) >= delay) {
                            timer = 0;
                            setStateBit(2);
                            changeState(0, 1000, 0);
                            return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private void maybeWander() {
        // Only acts to the right of x = originX + 160 while falling in state 1002.
        if (actionId == 1002 && velY > 0 && pixelX > originX + 160 && GameCanvas.randomRange(0, 10) > 6) {
            setVelY(GameCanvas.randomRange(-5, 2));
        }
    }

    private void updateFlyer() {
        // Vertical centre of the active player, in fixed point.
        int centerY = GameCanvas.toFixed(activePlayer.bounds[1] + activePlayer.bounds[3] >> 1);
        switch (actionId) {
            case 1000:
                // markerCreated is static, so after the first actor of this kind sets it, no later actor
                // creates a marker here.
                if (!markerCreated) {
                    if (target == null) {
                        target = createActor(15, 1, pixelX, bounds[1], 0, 0, 0);
                        target.setFlag(flags);
                        target.target = this;
                    }
                    markerCreated = true;
                }
                if (target != null) {
                    target.setPosition(posX, GameCanvas.toFixed(bounds[1]));
                }
                // After attributes[9] * 1000 accumulated frameElapsed units the actor stops and
                // sets flag 1048576. The early return also skips the contact check and stops
                // idleTicks from growing.
                if (idleTicks > attributes[9] * 1000) {
                    setVelX(0);
                    setVelY(0);
                    setFlag(1048576);
                    return;
                }
                faceToward(player);
                if (GameCanvas.fromFixed(posY) != GameCanvas.fromFixed(centerY)) {
                    int speed = GameCanvas.absValue(GameCanvas.toFixed(attributes[8]));
                    setVelY(activePlayer.posY > posY ? speed : -speed);
                    // An overshoot past the centre line is snapped back onto it.
                    if (velY < 0 && posY < centerY || velY > 0 && posY > centerY) {
                        setVelY(0);
                        posY = centerY;
                    }
                    break;
                }
                // Horizontal range is checked only once the actor is level with the centre to the
                // pixel (both ride the scroll by a fraction of a pixel a frame), and only while
                // attackingFoe is empty.
                if (moveTowardX(activePlayer.posX, GameCanvas.toFixed(attributes[7]), GameConstants.rangeTolerance, 0) && tickTimer() && attackingFoe == null) {
                    changeState(0, 1002, 0);
                }
                break;
            case 1002:
                {
                    tryHurt(activePlayer);
                    break;
                }
            case 1004:
                if (bounds[1] > originY + 224) {
                    destroy(true);
                }
                break;
            case 1011:
            case 1013:
                if (isSequenceDone()) {
                    destroy(true);
                }
                break;
            case 1014:
                setVelY(GameCanvas.absValue(GameCanvas.toFixed(attributes[8])));
                if (rectsOverlap(bounds, player.bounds)) {
                    changeState(0, 1013, 0);
                }
                break;
            case 1016:
                // drawScale grows by 30 per frame only once something else has made it nonzero.
                if (drawScale != 0) {
                    drawScale += 30;
                    if (isSequenceDone()) {
                        destroy(true);
                    }
                }
                break;
            default:
                break;
        }
        // Contact damages only during states up to 1002, or while the active player has state flag
        // 128. A hit moves the actor to 1003.
        if (actionId <= 1002 || activePlayer.hasStateBit(128)) {
            checkHitBy(activePlayer);
            if (rectsOverlap(player.bounds, bounds)) {
                player.applyEffect(1, this);
                changeState(0, 1003, 0);
            }
        }
        idleTicks += GameCanvas.frameElapsed;
    }

    private void checkFlightHit() {
        if (actionId == 1051) {
            // Tile type 2 under the centre, or the player's hit box, ends the flight. Only the
            // player hit deals damage.
            if (tileAt((bounds[0] + bounds[2] >> 1) / 12, (bounds[1] + bounds[3] >> 1) / 12) == 2 || rectsOverlap(attackBounds, player.hitBox)) {
                changeState(0, 1052, 0);
                if (rectsOverlap(attackBounds, player.hitBox)) {
                    player.applyEffect(1, this);
                }
                return;
            }
            for (Engine other = firstEntity; other != null; other = other.nextActor) {
                if (other.hasFlag(4096) && other.kind == 57 && rectsOverlap(bounds, other.bounds)) {
                    changeState(0, 1052, 0);
                    // shakeTicks is static and shared by all actors.
                    shakeTicks = 6;
                    return;
                }
            }
        }
    }

    private void updateSinkingSupport() {
        // Requires the player's x to lie strictly between the left and right edges, not just any
        // overlap.
        if (rectsOverlap(bounds, player.bounds) && player.pixelX > bounds[0] && player.pixelX < bounds[2]) {
            // Flag 128 marks that this actor has already claimed the player, so the claim is made
            // once.
            if (!hasFlag(128)) {
                player.blocker = this;
                player.setStateBit(8388608);
                setFlag(128);
                return;
            }
        } else {
            if (hasFlag(128)) {
                clearFlag(128);
                player.clearStateBit(8388608);
            }
            // Another actor's claim on the player is left untouched.
            if (player.blocker == this) {
                player.blocker = null;
            }
        }
    }

    private void updateMud() {
        // Acts only during animation sequence 1.
        if (animator.getSequenceIndex() == 1) {
            if (rectsOverlap(bounds, player.bounds) && player.pixelX > bounds[0] && player.pixelX < bounds[2]) {
                if (player.blocker != this) {
                    // A player above the top edge is pulled down onto it, but only when no other
                    // blocker holds it.
                    if (player.blocker == null && player.posY < GameCanvas.toFixed(bounds[1])) {
                        player.posY = GameCanvas.toFixed(bounds[1]);
                    }
                    player.blocker = this;
                    player.setStateBit(16777216);
                }
            } else if (player.blocker == this) {
                player.blocker = null;
                player.clearStateBit(16777216);
            }
            if (rectsOverlap(bounds, partner.bounds) && partner.pixelX > bounds[0] && partner.pixelX < bounds[2]) {
                if (partner.blocker != this) {
                    if (partner.blocker == null && partner.posY < GameCanvas.toFixed(bounds[1])) {
                        partner.posY = GameCanvas.toFixed(bounds[1]);
                    }
                    partner.blocker = this;
                    partner.setStateBit(16777216);
                    return;
                }
            } else if (partner.blocker == this) {
                partner.blocker = null;
                partner.clearStateBit(16777216);
            }
        }
    }

    private void updateCrusher() {
        int[] box;
        (box = new int[4])[0] = attributes[2] + attributes[7];
        box[1] = attributes[3] + attributes[8];
        box[2] = box[0] + attributes[9];
        box[3] = box[1] + attributes[10];
        switch (actionId) {
            case 1000:
                if (rectsOverlap(box, player.bounds)) {
                    changeState(0, 1001, 0);
                }
                break;
            case 1001:
                if (pixelY >= box[3]) {
                    changeState(0, 1002, 0);
                }
                break;
            case 1003:
                // With attributes[11] equal to 1 the actor stops here instead of returning to the
                // top.
                if (attributes[11] == 1) {
                    this.velY = 0;
                    break;
                }
                if (pixelY <= box[1]) {
                    changeState(0, 1000, 0);
                    posY = GameCanvas.toFixed(box[1]);
                }
                break;
            case 1004:
                {
                    // The player's box is pushed down by half the scaled fall speed, so a fast
                    // fall is caught before it passes the top edge.
                    int halfStep = GameCanvas.fromFixed(GameCanvas.mulFixed(player.velY, GameScreen.timeScale)) >> 1;
                    box[0] = player.bounds[0];
                    box[1] = player.bounds[1] + halfStep;
                    box[2] = player.bounds[2];
                    box[3] = player.bounds[3] + halfStep;
                    if (rectsOverlap(bounds, box) && player.velY > 0 && player.pixelX > bounds[0] && player.pixelX < bounds[2] && GameCanvas.fromFixed(player.prevPosY) <= bounds[1]) {
                        advanceState(-1, 0);
                        player.pixelX = bounds[0] + bounds[2] >> 1;
                        // The player is set 1 pixel below the top edge, centred on the actor.
                        player.pixelY = bounds[1] + 1;
                        player.setPosition(GameCanvas.toFixed(player.pixelX), GameCanvas.toFixed(player.pixelY));
                        player.changeState(131072, 109, 0);
                    }
                    break;
                }
            default:
                break;
        }
        tryHurt(player);
    }

    private boolean tryCatch() {
        // Catching needs the player standing or walking in state 393216, overlapping, and facing
        // and pressing toward this actor. None of the state flags 128, 65536, 1073741824 or
        // 536870912 may be set.
        if (player.kind == 1 && player.stateMode == 393216 && (player.actionId == 0 || player.actionId == 1) && !player.hasStateBit(128) && rectsOverlap(bounds, player.bounds)
                && !player.hasStateBit(65536) && player.actionId != 40 && directionBetween(posX - player.posX, posY - player.posY) == player.direction && inputDirection() == player.direction
                && !player.hasStateBit(1073741824) && !player.hasStateBit(536870912)) {
            player.playDirectional(actionId == 1000 ? 82 : 147, player.direction, 2);
            if (actionId == 1000) {
                player.setStateBit(65536);
            } else {
                // 327680 includes the 65536 bit, so either kind of catch blocks another catch
                // until that bit clears.
                player.setStateBit(327680);
            }
            player.changeState(393216, 39);
            // The caught actor's attributes[7] is copied to the player. The caller removes this
            // actor when tryCatch returns true.
            player.attributes[7] = attributes[7];
            return true;
        }
        return false;
    }

    private void updateThrowable() {
        switch (actionId) {
            case 1000:
            case 1003:
                {
                    if (player.actionId == 48 && player.target != null && rectsOverlap(bounds, player.target.bounds)) {
                        // States come in pairs: 1000, 1001 and 1002 match 1003, 1004 and 1005, and
                        // each transition keeps to its own set.
                        changeState(0, actionId == 1000 ? 1002 : 1005, 0);
                        return;
                    }
                    resolveOverlap(player);
                    if (tryCatch()) {
                        destroy(true);
                        return;
                    }
                    checkHitBy(player);
                    return;
                }
            case 1001:
            case 1004:
                if (isTopDown() && hasFlag(4)) {
                    // Directions: 0 is up, 1 is down, 2 is left, 3 is right. Movement happens only
                    // in alt mode with flag 4 set.
                    if (direction != 2 && direction != 3) {
                        if (direction == 0 || direction == 1) {
                            setVelX(0);
                            setVelY(direction == 0 ? -GameConstants.moveSpeed : GameConstants.moveSpeed);
                            int[] box;
                            (box = new int[4])[0] = vars[2];
                            box[2] = box[0] + (bounds[2] - bounds[0]);
                            box[1] = bounds[1];
                            box[3] = bounds[3];
                            if (tileAt((box[0] + box[2] >> 1) / 12, box[3] / 12) == 2 && formationLeader == null) {
                                changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                            }
                        }
                    } else {
                        setVelX(direction == 2 ? -GameConstants.moveSpeed : GameConstants.moveSpeed);
                        // A zero vars[4] ends horizontal movement at once.
                        if (vars[4] == 0) {
                            changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                            return;
                        }
                        int[] box;
                        (box = new int[4])[0] = bounds[0];
                        box[2] = bounds[2];
                        // vars[3] gives the bottom edge used for the horizontal stop check,
                        // and only the leading edge is tested.
                        box[3] = vars[3];
                        box[1] = box[3] - (bounds[3] - bounds[1]);
                        if ((direction == 3 && tileAt(box[2] / 12, box[3] / 12) == 2 || direction == 2 && tileAt(box[0] / 12, box[3] / 12) == 2)
                                && formationLeader == null) {
                            changeState(0, actionId == 1001 ? 1002 : 1005, 0);
                        }
                    }
                    // kept only while inside the visible area
                    if (pixelX <= originX + 320 && pixelX >= originX && pixelY <= originY + 224 && pixelY >= originY) {
                        break;
                    }
                    thrownObject = null;
                    destroy(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The watched entity enters 1002 only when it overlaps these bounds and faces along the
     * player-to-this direction. Its pixelX must also lie within this hitBox horizontally.
     */
    private void stopThrownObject() {
        if (thrownObject != null && rectsOverlap(this.bounds, thrownObject.hitBox)) {
            if (thrownObject.direction == directionBetween(this.posX - player.posX, this.posY - player.posY)
                    && thrownObject.pixelX >= this.hitBox[0] && thrownObject.pixelX <= this.hitBox[2]) {
                thrownObject.changeState(0, 1002, 0);
            }
        }
    }

    /**
     * Idle (1000) waits 500 to 1000 ms before choosing a destination. Action 1003 turns to face
     * the player when done. Action 1005 destroys this entity when done.
     */
    private void updateSpearGuard() {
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
                if (this.isSequenceDone()) {
                    this.changeState(393216, 1000);
                    this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                    this.playDirectional(0, this.direction, 0);
                    this.timer = GameCanvas.randomRange(500, 1000);
                }
                this.tryHurt(player);
                break;

            case 1004:
                this.applyVelocity(GameConstants.MOVE_SPEED, this.direction);
                if (this.isSequenceDone()) {
                    this.changeState(393216, 1000);
                    this.playDirectional(0, this.direction, 0);
                    this.timer = GameCanvas.randomRange(500, 1000);
                }
                break;

            case 1005:
                this.stop();
                if (this.isSequenceDone()) {
                    this.destroy(true);
                }
                break;
        }

        // Flag whether the player is inside the attack bounds
        if (this.actionId == 1000 || this.actionId == 1001) {
            // State 512 tracks whether the player's tile is inside zone. It changes only
            // on a transition and only in actions 1000 and 1001.
            if (pointInRect(player.pixelX, player.pixelY, this.zone) && !this.hasStateBit(512)) {
                this.setStateBit(512);
            } else if (!pointInRect(player.pixelX, player.pixelY, this.zone) && this.hasStateBit(512)) {
                this.clearStateBit(512);
            }
        }

        // Any actionId of 1003 or below, not just this machine's states, may attack and push the
        // player.
        if (this.actionId <= 1003) {
            this.checkHitBy(player);
            this.resolveOverlap(player);
        }
    }

    /**
     * Fires when the entity given by attributes[9] enters or leaves an area attributes[7] by
     * attributes[8] at this tile. Flag 128 remembers whether it was inside. attributes[6] of 0
     * fires on entry and 1 fires on exit.
     */
    private void updateTriggerArea() {
        boolean triggered = false;
        Engine other;
        if ((other = findActor(this.attributes[9], false)) != null && other.bounds != null) {
            int[] area = new int[4];
            area[0] = this.pixelX;
            area[1] = this.pixelY;
            area[2] = area[0] + this.attributes[7];
            area[3] = area[1] + this.attributes[8];
            if (rectsOverlap(area, other.bounds)) {
                if (!this.hasFlag(128)) {
                    this.setFlag(128);
                    if (this.attributes[6] == 0) {
                        triggered = true;
                    }
                }
            } else if (this.hasFlag(128)) {
                this.clearFlag(128);
                if (this.attributes[6] == 1) {
                    triggered = true;
                }
            }

            if (triggered) {
                // An event takes precedence over a script. A negative id means none.
                if (this.attributes[10] >= 0) {
                    GameScreen.playSound(this.attributes[10]);
                } else if (this.attributes[11] >= 0) {
                    GameScreen.triggerScript(this.attributes[11]);
                }

                // attributes[12] counts the remaining firings, and -1 means unlimited. The zone
                // destroys itself when the count reaches 0.
                if (this.attributes[12] != -1) {
                    this.attributes[12]--;
                    if (this.attributes[12] == 0) {
                        this.destroy(true);
                    }
                }
            }

        }
    }

    // Returns -2 for cells outside the map
    private static int tileAt(int column, int row) {
        return column >= 0 && column < GameScreen.mapWidth ? (row >= 0 && row < GameScreen.mapHeight ? GameCanvas.readByteAt(GameScreen.mapTiles, row * GameScreen.mapWidth + column) : -2) : -2;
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
    private boolean isOverHole() {
        if (this.blocker == null && !player.hasStateBit(65536)) {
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
        if (this.isFirstHero() && this.actionId == 101 && (this.direction == 0 || this.direction == 1)) {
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
            if (this.isFirstHero()) {
                if (this.velY > 0) {
                    footLeftTile = tileAt(this.pixelX / 12, bottom / 12);
                    footRightTile = tileAt(this.pixelX / 12, bottom / 12);
                } else if (this.velY < 0) {
                    headLeftTile = tileAt(this.pixelX / 12, top / 12);
                    headRightTile = tileAt(this.pixelX / 12, top / 12);
                }
            }
        }

        // Positions are fixed-point, so pixel offsets go through toFixed before being added.
        if (this.blocker == null || this.actionId == 101) {
            if (this.velX != 0) {
                if (!this.isFirstHero() && !this.isSecondHero()) {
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
                    // Hero kinds outside action 101 are also stopped by tile 9.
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
                if (!this.isFirstHero() && !this.isSecondHero()) {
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

            if (this.isOverHole() && this.actionId != 21) {
                // Entering action 21 records the time in deathTime and clears state 8192.
                if (this.isSequenceDone() && this.kind == player.kind || this.hasStateBit(8192) || this.actionId == 0) {
                    deathTime = System.currentTimeMillis();
                    this.clearStateBit(8192);
                    this.changeState(393216, 21);
                    this.playDirectional(58, this.direction, 2);
                    this.stop();
                } else if (this.kind == 11 && this.actionId != 1004) {
                    // Snaps kind 11 one whole cell at a time until the leading edge sits in a
                    // tile-9 cell. It then aligns the edge to that cell's border and starts action
                    // 1004.
                    int facing = this.direction;
                    if (facing == 0) {
                        while (tileAt(this.pixelX / 12, this.bounds[3] / 12) != 9) {
                            this.posY = GameCanvas.toFixed((GameCanvas.fromFixed(this.posY) / 12 - 1) * 12);
                            this.computeBounds();
                        }

                        this.posY += GameCanvas.toFixed(12 - this.bounds[3] % 12);
                    } else if (facing == 1) {
                        while (tileAt(this.pixelX / 12, (this.bounds[1] + this.bounds[3] >> 1) / 12) != 9) {
                            this.posY = GameCanvas.toFixed((GameCanvas.fromFixed(this.posY) / 12 + 1) * 12);
                            this.computeBounds();
                        }

                        this.posY -= GameCanvas.toFixed((this.bounds[1] + this.bounds[3] >> 1) % 12);
                    }

                    if (facing == 2) {
                        while (tileAt(this.bounds[2] / 12, this.pixelY / 12) != 9) {
                            this.posX = GameCanvas.toFixed((GameCanvas.fromFixed(this.posX) / 12 - 1) * 12);
                            this.computeBounds();
                        }

                        this.posX += GameCanvas.toFixed(12 - this.bounds[2] % 12);
                    } else if (facing == 3) {
                        while (tileAt(this.bounds[0] / 12, this.pixelY / 12) != 9) {
                            this.posX = GameCanvas.toFixed((GameCanvas.fromFixed(this.posX) / 12 + 1) * 12);
                            this.computeBounds();
                        }

                        this.posX -= GameCanvas.toFixed(this.bounds[0] % 12);
                    }

                    this.stop();
                    this.changeState(0, 1004, 0);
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
        // When kind 36 sees the same tile on both sides, the side nearer the middle of the map is
        // ignored: a hero inside a wall is pushed toward the middle, whichever way he faces.
        if (this.kind == 36 && leftTile == rightTile && leftTile != -1) {
            if (this.pixelX >= GameScreen.worldWidth / 2) {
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
    private int computeFloorOffset() {
        this.computeBounds();
        int offset = 0;
        int top = this.bounds[1];
        int floor = this.bounds[3] + 1;
        onGround = false;
        snapVertical = this.velY != 0;
        int column = GameCanvas.fromFixed(this.posX) / 12;
        headTile = tileAt(column, top / 12);
        headInnerTile = tileAt(column, top / 12 + 1);
        footTile = tileAt(column, floor / 12);
        footInnerTile = tileAt(column, floor / 12 - 1);
        belowFootTile = tileAt(column, floor / 12 + 1);
        footLeftTile = tileAt(column - 1, floor / 12);
        footRightTile = tileAt(column + 1, floor / 12);
        // The player in move state 131072 gets no correction unless falling.
        if (this == player && this.stateMode == 131072 && this.velY <= 0) {
            return 0;
        } else {
            if (footTile >= 1 && footTile != 8 && footTile != 4 && footTile != 9) {
                offset = floor % 12;
                if (headTile >= 1 && headInnerTile >= 1 && headTile != 8) {
                    snapVertical = false;
                } else if (footInnerTile >= 1 && headTile != 8) {
                    offset += 12;
                    belowFootTile = footTile;
                    footTile = footInnerTile;
                    pushFromWalls = false;
                }

                onGround = true;
                int cellX = this.pixelX % 12;
                // On half-height slopes, halfX is half the x offset inside the cell. For pixelX%12
                // = 8, halfX is 4. Tile 11 lifts by 4, and tile 12 lifts by 4+6 = 10.
                if (footTile >= 11 && footTile <= 14) {
                    int halfX = this.pixelX % 12 >> 1;
                    if (footTile == 11) {
                        offset -= halfX;
                    } else if (footTile == 12) {
                        offset -= halfX + 6;
                    } else if (footTile == 13) {
                        offset -= 6 - halfX + 6;
                    } else if (footTile == 14) {
                        offset -= 6 - halfX;
                    }

                    pushFromWalls = false;
                    snapVertical = true;
                } else if (footTile == 5 && this.velY >= 0) {
                    offset -= 12 - (12 - cellX);
                    snapVertical = true;
                    pushFromWalls = false;
                } else if (footTile == 6 && this.velY >= 0) {
                    offset -= 12 - cellX;
                    snapVertical = true;
                    pushFromWalls = false;
                }
            }

            // With nothing underfoot, a slope in a neighbouring column pulls the entity down onto
            // it. posY is changed here directly, not by the caller.
            if (footTile == -1 && this.stateMode != 131072) {
                if (footLeftTile == 5) {
                    onGround = true;
                    offset = 12 - floor % 12 + this.pixelX % 12;
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footRightTile == 6) {
                    onGround = true;
                    offset = 12 - floor % 12 + 12 - this.pixelX % 12;
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footRightTile == 13) {
                    onGround = true;
                    offset = 12 - floor % 12 + (12 - this.pixelX % 12 >> 1);
                    this.posY += GameCanvas.toFixed(offset);
                } else if (footLeftTile == 12) {
                    onGround = true;
                    offset = 12 - floor % 12;
                    this.posY += GameCanvas.toFixed(offset);
                }
            }

            return offset;
        }
    }

    private void collideWithTiles(boolean enabled) {
        pushFromWalls = true;
        int offset = this.computeFloorOffset();
        int headY = this.bounds[1];
        blockedLeft = false;
        blockedRight = false;
        leftTile = 0;
        rightTile = 0;
        // Applies the offset from computeFloorOffset when the feet are on a tile. Otherwise it
        // pushes down below a solid head tile.
        if (snapVertical) {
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
                    blockedRight = true;
                }
            }

            if (this.kind == 2 && tile == 2) {
                blockedRight = true;
            }

            if (blockedLeft || blockedRight) {
                break;
            }
        }

        if (this != partner && pushFromWalls) {
            // A wall on both sides, or on neither, cancels out, so nothing is pushed. Only a
            // single blocked side moves the entity.
            if (blockedLeft == blockedRight) {
                blockedRight = false;
                blockedLeft = false;
            } else if (this.velX <= 0) {
                if (blockedLeft) {
                    // Adding 12 before % keeps the remainder non-negative when leftEdge is -1. A
                    // kind-8 target is shifted by the same amount so it stays in step.
                    this.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                    this.computeFloorOffset();
                    if (this.target != null && this.target.kind == 8) {
                        this.target.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                    }
                } else {
                    this.posX -= GameCanvas.toFixed(rightEdge % 12);
                    this.computeFloorOffset();
                    if (this.target != null && this.target.kind == 8) {
                        this.target.posX -= GameCanvas.toFixed(rightEdge % 12);
                    }
                }
            } else if (blockedRight) {
                this.posX -= GameCanvas.toFixed(rightEdge % 12);
                this.computeFloorOffset();
                if (this.target != null && this.target.kind == 8) {
                    this.target.posX -= GameCanvas.toFixed(rightEdge % 12);
                }
            } else {
                this.posX += GameCanvas.toFixed(12 - (leftEdge + 12) % 12 - 1);
                this.computeFloorOffset();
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
            return blockedRight;
        } else {
            return this.hasFlag(1) ? blockedLeft : blockedRight;
        }
    }

    /**
     * Builds a path on a 27x20 cell grid whose corner is the cell holding originX, originY. Start
     * and end are made relative to that corner, and the end is clamped into the grid. pathCursor and
     * the pathCells buffer are static, so only one path exists at a time.
     */
    private static void computePath(Engine mover, int destX, int destY, Engine reference) {
        pathStart[0] = mover.pixelX / 12 - originX / 12;
        pathStart[1] = mover.pixelY / 12 - originY / 12;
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

        // When start and end are the same cell, no search runs and pathCursor becomes -1. followPath
        // then has no waypoint to reach.
        if (pathStart[0] == pathEnd[0] && pathStart[1] == pathEnd[1]) {
            pathCursor = -1;
        } else {
            // The search covers the 27 x 20 cells from the view's corner: a solid cell, or one
            // past the map's edge, blocks it.
            for (int cell = 0; cell < 540; ++cell) {
                int code = tileAt(originX / 12 + cell % 27, originY / 12 + cell / 27);
                pathGrid[cell] = (byte) (code == 2 || code == -2 ? 1 : 0);
            }
            pathFinder.init(27, 20, pathGrid, pathStraightCost, pathDiagonalCost, pathTurnPenalty, pathDirections);
            pathFinder.findPath(pathStart[0], pathStart[1], mover.direction, pathEnd[0], pathEnd[1]);
            pathCursor = pathFinder.getPathLength();
            if (pathCursor != -1) {
                // Waypoints are stored in pathCells as x,y pairs and converted back to absolute cells.
                // The 60 ints hold at most 30 steps.
                for (int step = 0; step < pathCursor; ++step) {
                    pathCells[step << 1] = pathFinder.getPathX(step) + originX / 12;
                    pathCells[(step << 1) + 1] = pathFinder.getPathY(step) + originY / 12;
                }
            }

        }
    }

    /**
     * Walks the path from index pathCursor down to 0. The cell at pathCells[pathCursor] must be reached before
     * the next step is aimed at. Returns true when the last waypoint is passed, or when the mover
     * is off a waypoint and has no velocity left.
     */
    private boolean followPath() {
        int x = this.pixelX;
        int y = this.pixelY;
        int reached;
        if (pathCursor >= 0) {
            int column = x / 12;
            int row = y / 12;
            if (column == pathCells[pathCursor << 1] && row == pathCells[(pathCursor << 1) + 1]) {
                reached = 1;
            } else {
                reached = 0;
            }
        } else {
            reached = 0;
        }

        if (reached != 0) {
            if (--pathCursor == -1) {
                return true;
            }

            // Aims at the centre of the next cell, which is cell*12+6. For example, cell 3 gives
            // 42. Each component is scaled by PATH_SPEED over approxDistance of both components.
            int stepX = GameCanvas.toFixed(pathCells[pathCursor << 1] * 12 + 6 - this.pixelX);
            int stepY = GameCanvas.toFixed(pathCells[(pathCursor << 1) + 1] * 12 + 6 - this.pixelY);
            int length = approxDistance(stepX, stepY);
            this.velX = GameConstants.PATH_SPEED * stepX / length;
            this.velY = GameConstants.PATH_SPEED * stepY / length;
            this.direction = directionBetween(this.velX, this.velY);
            this.playDirectional(8, this.direction, 0);
            if (this.isSecondHero()) {
                this.vars[3] = this.direction;
            }
        } else if (this.velX == 0 && this.velY == 0) {
            return true;
        }

        return false;
    }

  private void showPrompt(Engine target, int order) {
    placePrompt(target, order, 0, 0);
  }

  private void placePrompt(Engine target, int order, int points, int stateBits) {
    // The marker in hintMarker is shared by every entity. Its direction holds the id of the
    // entity that owns it, and -1 when it is free. A non-negative order never takes it from
    // another owner.
    if (hintMarker != null && hintMarker.direction >= 0 && order >= 0) {
      return;
    }
    if (hintMarker == null) {
      // The marker is created only once, on first use, and is reused after that.
      hintMarker =
        createActor(15, order, target.pixelX, target.bounds[1], 0, 0, 0);
    }
    // Flag 2048 is set by hidePrompt while the marker is free. Only in that state is a new action
    // queued on it.
    if (hintMarker.hasFlag(2048)) {
      hintMarker.playSequence(order, 0);
    }
    hintMarker.setPosition(target.posX,
                             GameCanvas.toFixed(target.bounds[1] + points));
    hintMarker.setStateBit(stateBits);
    hintMarker.target = target;
    // Records this entity as owner, so that only this entity's hidePrompt can release the marker.
    hintMarker.direction = id;
    hintMarker.actionPoints = points;
    hintMarker.clearFlag(2048);
  }

  private void hidePrompt() {
    // Does nothing unless this entity owns the marker.
    if (hintMarker == null || hintMarker.direction != id) {
      return;
    }
    hintMarker.target = null;
    hintMarker.direction = -1;
    hintMarker.setFlag(2048);
    // With direction back at -1 the next placePrompt with a non-negative order can take the marker.
    // Every state bit of the marker is cleared.
    hintMarker.clearStateBit(-1);
  }

  private void updateBlock() {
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
            int midX = this.bounds[0] + this.bounds[2] >> 1;
            int midY = this.bounds[1] + this.bounds[3] >> 1;
            int otherMidX = player.bounds[0] + player.bounds[2] >> 1;
            int otherMidY = player.hitBox[1] + player.hitBox[3] >> 1;
            int dirIndex = -1;
            // A player center within 15 px of this center on one axis selects a side on the other
            // axis: 0 below, 1 above, 2 right, 3 left. Diagonal contact leaves -1.
            if (otherMidX > midX - 15 && otherMidX < midX + 15) {
              // For example, with bounds 32..64 a player at center x 55 falls in 33..63, so its y
              // decides between 0 and 1.
              if (otherMidY > this.bounds[3]) {
                dirIndex = 0;
              } else if (otherMidY < this.bounds[1]) {
                dirIndex = 1;
              }
            } else if (otherMidY > midY - 15 && otherMidY < midY + 15) {
              if (otherMidX > this.bounds[2]) {
                dirIndex = 2;
              } else if (otherMidX < this.bounds[0]) {
                dirIndex = 3;
              }
            }
            direction = dirIndex;
            if (dirIndex >= 0 && player.isFirstHero()) {
              player.target = this;
              player.setStateBit(536870912);
              if (player.isFirstHero()) {
                placePrompt(player, 1, -17, 1);
              } else {
                placePrompt(player, -1, -1, 2);
              }
            } else {
              hidePrompt();
              if (player.target == this) {
                player.target = null;
                player.clearStateBit(536870912);
              }
            }
          }
          resolveHitBoxOverlap(player);
          // Marks the player with state bit 32 when it is moving toward this entity while
          // targeting a different one.
          if (player.target != null && player.target != this && (this.pixelX < player.pixelX && player.velX < 0 || this.pixelX > player.pixelX && player.velX > 0 || this.pixelY < player.pixelY && player.velY < 0 || this.pixelY > player.pixelY && player.velY > 0)) {
            player.setStateBit(32);
          }
        } else {
          hidePrompt();
          if (player.target == this) {
            player.target = null;
            player.clearStateBit(536870912);
          }
        }
        break;

      case 1001:

        // Flag 32 is set once this entity has taken a candidate, and it stops further matching.
        if (this.hasFlag(32)) {
          return;
        }
        Engine candidate = findActor(this.attributes[8], false);
        if (candidate == null) {
          return;
        }
        int cx = this.bounds[0] + this.bounds[2] >> 1;
        int cy = this.bounds[1] + this.bounds[3] >> 1;
        int centerX, centerY;
        // firstHero is measured by its tile position. Other candidates are measured by their
        // hit box center.
        if (candidate == firstHero) {
          centerX = candidate.pixelX;
          centerY = candidate.pixelY;
        } else {
          centerX = candidate.hitBox[0] + candidate.hitBox[2] >> 1;
          centerY = candidate.hitBox[1] + candidate.hitBox[3] >> 1;
        }
        int dist;
        // The first hero (kind 1) must come within 28 instead of 7 before it counts as close.
        if ((dist = approxDistance(cx - centerX, cy - centerY)) >= 7
          && (!candidate.isFirstHero() || dist >= 28)) {
          // Leaving range undoes what the entering branch below did: it steps the animation back,
          // clears bit 1024, and for the first hero clears bit 131072 and releases the marker.
          if (this.hasStateBit(1024)) {
            if (this.animator.getSequenceIndex() != 1) {
              this.playSequence(this.animator.getSequenceIndex() - 1, 0);
            }
            this.clearStateBit(1024);
            if (candidate.isFirstHero() && candidate.hasStateBit(131072)) {
              candidate.clearStateBit(131072);
              this.hidePrompt();
            }
          }
          return;
        }
        // compare against the candidate's position one step ahead
        centerX += GameCanvas.fromFixed(candidate.prevPosX - candidate.posX);
        centerY += GameCanvas.fromFixed(candidate.prevPosY - candidate.posY);
        // The candidate is matched only if the one-step-ahead distance grows and the player is
        // pushing it. The player is then set flush against the side named by player.direction.
        if (dist < approxDistance(cx - centerX, cy - centerY)
          && candidate == player.target) {
          if (player.direction == 0) {
            player.pixelY = this.bounds[3] + (player.hitBox[3] - player.hitBox[1]);
          } else if (player.direction == 1) {
            player.pixelY = this.bounds[1];
          } else if (player.direction == 2) {
            player.pixelX = this.bounds[2]
                           + (player.bounds[2] - player.bounds[0]) / 2;
          } else {
            player.pixelX = this.bounds[0]
                           - (player.bounds[2] - player.bounds[0]) / 2;
          }
          player.target = null;
          player.posX = GameCanvas.toFixed(player.pixelX);
          player.posY = GameCanvas.toFixed(player.pixelY);
          player.stop();
          player.clearStateBit(536870912);
          candidate.pixelX = this.pixelX;
          candidate.pixelY = this.pixelY;
          candidate.posX = GameCanvas.toFixed(candidate.pixelX);
          candidate.posY = GameCanvas.toFixed(candidate.pixelY);
          candidate.stop();
          candidate.actionId = 1005;
          // The candidate's sequence index moves up by 27 (32 - 5).
          candidate.playSequence(candidate.animator.getSequenceIndex() + 32 - 5,
                                2);
          this.setFlag(32);
          // Drops pending input so that a held key does not act on the snapped positions.
          GameCanvas.clearKeys();
        }
        // Runs once on entry: bit 1024 remembers that the step was already taken. checkGroupReady
        // reads this bit.
        if (!this.hasStateBit(1024)) {
          if (this.animator.getSequenceIndex() != 1) {
            this.playSequence(this.animator.getSequenceIndex() + 1, 0);
          }
          this.setStateBit(1024);
          if (candidate.isFirstHero()) {
            candidate.setStateBit(131072);
          }
        }
        break;

      case 1002:

        resolveHitBoxOverlap(player);
        break;

      case 1003:

        if (velX != 0 || velY != 0) {
          // Velocity is fixed-point and is scaled by the frame time before it moves the position.
          posX += GameCanvas.mulFixed(velX, GameScreen.timeScale);
          posY += GameCanvas.mulFixed(velY, GameScreen.timeScale);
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
            // 1006, 1011 or 1014, or kind 57 in state 1000 or 1002, and its resolveHitBoxOverlap
            // against this entity must return true.
            for (Engine other = firstEntity; other != null; other = other.nextActor) {
              if (other != this && other.hasFlag(4096)
                && rectsOverlap(this.bounds, other.hitBox)
                && (other.kind == 41
                  && (other.actionId == 1000 || other.actionId == 1006 || other.actionId == 1011 || other.actionId == 1014)
                  || other.kind == 57
                  && (other.actionId == 1000 || other.actionId == 1002))) {
                if (other.resolveHitBoxOverlap(this)) {
                  player.target = null;
                  this.actionId = 1000;
                  break;
                }
              }
            }
            if (velX == 0 && velY == 0) {
              computeBounds();
            }
            // If the player is ahead in the direction of motion, the player yields. Otherwise this
            // entity yields to the player.
            if (velX < 0 && player.pixelX < pixelX
              || velX > 0 && player.pixelX > pixelX
              || velY > 0 && player.pixelY > pixelY
              || velY < 0 && player.pixelY < pixelY) {
              player.resolveHitBoxOverlap(this);
            } else {
              resolveHitBoxOverlap(player);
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
        if (player.target == this) {
          player.target = null;
          actionId = 1000;
          stop();
          hidePrompt();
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

        resolveHitBoxOverlap(player);
        if (isSequenceDone()) {
          actionId = 1002;
          // The sequence index moves up by 5 (36 - 31).
          playSequence(animator.getSequenceIndex() + 36 - 31, 0);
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
        resolveHitBoxOverlap(player);
      }

    }
    stopPushedBlock();
    if (actionId == 1000 || actionId == 1014) {
      stopThrownObject();
    }
  }

  private void stopPushedBlock() {
    if (player.actionId == 48 && player.velY != 0 && player.target != null && rectsOverlap(hitBox, player.target.hitBox)) {
      resolveHitBoxOverlap(player.target);
      player.target.resolveHitBoxOverlap(player);
    }
  }

  private void updateMole() {
    switch (actionId) {
      case 1000:
        direction = 0;
        break;
      case 1001:
        if (!isSequenceDone()) {
          break;
        }
        // attributes[11] of the target sets the odds of state 1003 over state 1004.
        if (GameCanvas.randomRange(0, 10) < target.attributes[11]) {
          actionId = 1003;
          playSequence(163, 2);
        } else {
          actionId = 1004;
          playSequence(164, 2);
        }
        molePopped = true;
        break;
      case 1003:
        if (isSequenceDone()) {
          setFlag(32);
          actionId = 1005;
          // Frees the slot bit taken on respawn (actionPoints holds the slot number) and lowers
          // the target's live count.
          target.clearStateBit(1 << actionPoints);
          target.actionPoints--;
        } else {
          tryHurt(player);
        }
        break;
      case 1004:
        if (!isSequenceDone()) {
          tryHurt(player);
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
              playSequence(163, 2);
              if (other.kind == kind) {
                other.actionId = 1003;
                other.playSequence(163, 2);
              }
              break;
            }
          }
        }
        break;
      case 1005:
        Engine nearby = findActor(target.attributes[8], false);
        // Respawn waits until formationLeader has state bit 2, the nearby actor is in 1005, and the
        // live count in target.actionPoints is below attributes[9].
        if (formationLeader != null && !formationLeader.hasStateBit(2)
          || nearby != null && nearby.actionId != 1005
          || target.actionPoints >= target.attributes[9]) {
          break;
        }

        // target.direction counts respawns and attributes[10] caps them.
        if (target.direction < target.attributes[10]) {
          actionId = 1001;

          clearFlag(32);

          playSequence(167, 2);
          // Picks a free slot bit at random. If all 100 tries hit taken bits, the state still
          // becomes 1001, but the position and counters stay as they were.
          for (int attempt = 0; attempt < 100; ++attempt) {
            int slot = GameCanvas.randomRange(0, 20);
            if (!target.hasStateBit(1 << slot)) {
              target.setStateBit(1 << slot);
              // Slot 7 gives column 7 % 4 = 3 and row 7 / 4 = 1, plus a random offset within one
              // cell from vars.
              pixelX = target.zone[0] +
                slot % 4 * target.vars[0] +
                GameCanvas.randomRange(0, target.vars[0]);
              pixelY = target.zone[1] +
                slot / 4 * target.vars[1] +
                GameCanvas.randomRange(0, target.vars[1]);
              setPosition(GameCanvas.toFixed(pixelX),
                          GameCanvas.toFixed(pixelY));
              actionPoints = slot;
              ++target.actionPoints;
              ++target.direction;
              break;
            }
          }

        } else if (formationLeader != null) {
          formationLeader.clearStateBit(2);
        }
        break;
    }
  }

  public static void initWorld() {
    activeCount = 5;
    coinCount = 0;
    lives = 0;
    coinBags = 0;
    coinsCollected = 0;
    (anchorEntity = getDefaultAnchor()).setFlag(16777216);
    // A continued game keeps activePlayer as the player. Otherwise the scroll speed and the bonus state
    // restart at 0.
    if (GameScreen.isScrolling()) {
      scrollSpeed = GameConstants.SCROLL_SPEED;
      focusEntity = activePlayer;
      player = activePlayer;
    } else {
      bonusState = scrollSpeed = 0;
    }
    bossActorRef = null;

    pathGrid = new byte[540];
    pathStart = new int[2];
    pathEnd = new int[2];
    // -1 in these buffers marks an empty cell.
    pathStart[0] = -1;
    pathStart[1] = -1;
    pathEnd[0] = -1;
    pathEnd[1] = -1;
    pathStraightCost = 10;
    pathDiagonalCost = 10;
    pathTurnPenalty = 5;
    pathDirections = 8;
    pathCursor = -1;
    pathFinder = new PathFinder();
    nearBall = null;
    thrownObject = null;
    shakeTicks = 0;
    playerMarker = null;
    hintMarker = null;
    // The striking foe of the level that ended no longer exists; keep it from holding the claim.
    attackingFoe = null;
    resetInput();
    roamTarget = null;
    goneCount = 0;
    heldRope = null;
    formationLeader = null;
    molePopped = false;
    markerCreated = false;
  }

  public static boolean isTopDown() {
    // playMode 1 is the level seen from above.
    if (GameScreen.playMode == 1) {
      return true;
    }
    return false;
  }

  private boolean isFirstHero() {
    if (kind == 1) {
      return true;
    }
    return false;
  }

  private boolean isSecondHero() {
    if (kind == 2) {
      return true;
    }
    return false;
  }

  public static void setUpHeroes() {
    if (!isTopDown()) {
      secondHero.drawLayer = 101;
      reinsertInDrawOrder(secondHero);
      firstHero.drawLayer = 100;
      reinsertInDrawOrder(firstHero);
      secondHero.clearFlag(4);
      firstHero.clearFlag(4);
    } else {
      secondHero.drawLayer = 101;
      reinsertInDrawOrder(secondHero);
      firstHero.drawLayer = 101;
      reinsertInDrawOrder(firstHero);
      secondHero.setFlag(4);
      firstHero.setFlag(4);
      // In top-down mode both bases get drawLayer 101 and flag 4.
      player.changeState(393216, 0);
    }
  }

  public static void swapHeroes(Engine chosen) {
    if (chosen == secondHero) {
      // The chosen hero takes the old player's position and becomes the player. The other one
      // becomes the partner.
      secondHero.setPosition(player.posX, player.posY);
      player = secondHero;
      partner = firstHero;
      focusEntity = secondHero;
    } else {
      firstHero.setPosition(player.posX, player.posY);
      player = firstHero;
      partner = secondHero;
      focusEntity = firstHero;
    }
    // Setting updateOrder alone does not reorder the list. reinsertInUpdateOrder must follow every
    // change.
    player.updateOrder = 100;
    reinsertInUpdateOrder(player);
    partner.updateOrder = 101;
    reinsertInUpdateOrder(partner);
    player.stop();
    partner.stop();
    if (isTopDown()) {
      player.changeState(393216, 0);
      partner.changeState(524288, 15);
      player.setFlag(4);
      partner.setFlag(4);
    } else {
      player.changeState(65536, 0, 0);
      partner.changeState(327680, 200, 0);
      player.clearFlag(4);
      partner.clearFlag(4);
      player.drawLayer = 101;
      reinsertInDrawOrder(player);
      partner.drawLayer = 100;
      reinsertInDrawOrder(partner);
    }
    if (playerMarker == null) {
      (playerMarker = createActor(15, 6, player.pixelX, player.bounds[1], 0, 0, 0)).setFlag(256);
      playerMarker.timer = 5000;
    }
  }

  // spec layout: [0] kind, [1] id, [2] x, [3] y, [4] flags, [5] group
  public static Engine fromSpec(short[] spec) {
    Engine entity = new Engine();
    // Registered by id before any other field is set.
    GameScreen.scriptCache.put(new Integer(spec[1]), entity);
    entity.kind = spec[0];
    entity.id = spec[1];
    entity.flags = spec[4];
    entity.stateBits = spec[5];
    // The spec array itself is stored, not a copy. The write to spec[6] below therefore changes
    // the caller's array too.
    entity.attributes = spec;
    entity.pixelX = spec[2];
    entity.pixelY = spec[3];
    entity.setPosition(GameCanvas.toFixed(entity.pixelX),
                       GameCanvas.toFixed(entity.pixelY));
    entity.vars = new int[10];
    entity.sprite = null;
    int spriteRef;

    if (entity.kind == 0) {
      spriteRef = spec[7];
    } else if (entity.kind == 21) {
      // The top 4 bits of spec[6] pick the shotSprites entry and the low 12 bits are kept. For
      // example, 0x1005 gives entry 1 and leaves 0x005.
      int slotIndex = (spec[6] >> 12) & 0xf;
      spriteRef = shotSprites[slotIndex];
      spec[6] = (short) (0xfff & spec[6]);
    } else {
      spriteRef = GameScreen.spriteIndexFor(spec);
    }
    // A sprite reference of -1 leaves the entity with no animator.
    if (spriteRef != -1) {
      entity.sprite = GameScreen.sprites[spriteRef];
    }
    if (entity.sprite != null) {
      // Initialise the animator.
      entity.animator = new AudioSpriteManager(entity.sprite, spec[2], spec[3]);
    }
    entity.drawLayer = 80;
    entity.updateOrder = 80;
    // Both tables hold (kind, value) pairs. The first match wins, and kinds that are not listed
    // keep 80.
    for (int row = 0; row < kindUpdateOrders.length; row += 2) {
      if (entity.kind == kindUpdateOrders[row]) {
        entity.updateOrder = kindUpdateOrders[row + 1];
        break;
      }
    }
    for (int row = 0; row < kindDrawLayers.length; row += 2) {
      if (entity.kind == kindDrawLayers[row]) {
        entity.drawLayer = kindDrawLayers[row + 1];
        break;
      }
    }
    entity.initByKind();
    // Every entity is linked into both the update order and the draw order.
    insertInUpdateOrder(entity);
    insertInDrawOrder(entity);
    return entity;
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

  private static Engine createEffect(int type, int x, int y) {
    return createActor(23, type, x, y, 0, 0, 0);
  }

  public static void spawnGrid(short[] spec) {
    short kind = spec[0];
    short frame = spec[6];
    short baseX = spec[2];
    short baseY = spec[3];
    short countX = spec[7];
    short countY = spec[8];
    short stepX = spec[9];
    short stepY = spec[10];
    short skewY = spec[11];
    short skewX = spec[12];
    short flagBits = spec[4];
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

    private Engine createDrop(int dropType) {
        int x = pixelX;
        int y = pixelY - 12;
        if (dropType == 5) y = pixelY;
        // Types 1, 2, 3, 5, 6, 7 and 9 share the kind-10 path. Types 0 and anything above 9 fall
        // through to null without touching pickupSequences.
        if (dropType == 1 || dropType == 2 || dropType == 3 || dropType == 6 || dropType == 9 || dropType == 5 || dropType == 7) {
            // Top-down drops start one pixel below pixelY instead of 12 above, get flag 4 and
            // drawLayer 101.
            if (isTopDown()) y = pixelY + 1;
            Engine drop = Engine.createActor(10, pickupSequences[dropType], x, y, 0, 0, 0);
            if (dropType == 6) drop.changeState(0, 1007, 0);
            else drop.setStateData(GameScreen.stateTables[3], 0);
            if (GameScreen.isScrolling()) {
                if (dropType == 2) drop.changeState(0, 1000, 0);
                drop.setFlag(0x100000);
            }
            // The drop keeps its type in vars[3].
            drop.vars[3] = dropType;
            if (isTopDown()) {
                drop.setFlag(4);
                drop.drawLayer = 101;
            }
            return drop;
        }
        if (dropType == 4) {
            Engine drop = Engine.createActor(16, pickupSequences[dropType], x, y, 0, 0, 0);
            if (GameScreen.isScrolling()) drop.changeState(0, 1000);
            else {
                drop.changeState(0, 1002);
                drop.vars[2] = posY;
            }
            if (isTopDown()) {
                drop.setFlag(4);
                drop.drawLayer = 101;
            }
            return drop;
        }
        if (dropType == 8) {
            Engine drop;
            (drop = Engine.createActor(55, pickupSequences[dropType], x, y, 0, 0, 0))
                    .changeState(0, 1000);
            drop.setFlag(4);
            drop.actionPoints = 20;
            drop.direction = 3;
            drop.drawLayer = 101;
            return drop;
        }
        return null;
    }

    private void computeBounds() {
        // Kinds 3, 4, 9, 15 (without flag 0x4000), 18, 35 and 44 get their bounds once and then
        // clear dynamicBounds. Later calls return at once, so those bounds stay fixed even if the
        // entity moves.
        if (!dynamicBounds) return;
        if (bounds == null) bounds = new int[4];
        if (hitBox == null) hitBox = new int[4];
        if (kind == 15 && !hasFlag(0x4000)) {
            bounds[0] = pixelX + attributes[8];
            bounds[1] = pixelY + attributes[9];
            bounds[2] = bounds[0] + attributes[10];
            bounds[3] = bounds[1] + attributes[11];
            dynamicBounds = false;
            return;
        }
        if (kind == 4) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            dynamicBounds = false;
            return;
        }
        if (kind == 9) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            dynamicBounds = false;
            return;
        }
        if (kind == 18 || kind == 35) {
            bounds[0] = pixelX + attributes[6];
            bounds[1] = pixelY + attributes[7];
            bounds[2] = bounds[0] + attributes[8];
            bounds[3] = bounds[1] + attributes[9];
            dynamicBounds = false;
            return;
        }
        if (kind == 44) {
            bounds[0] = pixelX + attributes[7];
            bounds[1] = pixelY + attributes[8];
            bounds[2] = bounds[0] + attributes[9];
            bounds[3] = bounds[1] + attributes[10];
            dynamicBounds = false;
            return;
        }
        if (kind == 3) {
            bounds[0] = attributes[2];
            bounds[1] = attributes[3];
            bounds[2] = bounds[0] + attributes[6];
            bounds[3] = bounds[1] + attributes[7];
            dynamicBounds = false;
            return;
        }
        // The animated path needs both animators and a valid sequence. A sequence index of -1
        // leaves all bounds untouched.
        if (sprite == null) return;
        if (animator == null || animator.getSequenceIndex() == -1) return;
        if (attackBounds == null) attackBounds = new int[4];
        int sequence = animator.getSequenceIndex();
        int frame = animator.getFrame();
        if (kind == 11) {
            // Kind 11 ignores the playing sequence and picks sequence 0 or 1 from attributes[7].
            if (attributes[7] == 0) sequence = 0;
            else sequence = 1;
        }
        // From here bounds and attackBounds hold frame-relative offsets and sizes. Below, the
        // offsets become absolute and the sizes become right and bottom edges.
        if ((sprite.flagBits & 0x8000) != 0) {
            sprite.fillBounds(sequence, frame, 0, bounds, flags);
            sprite.fillBounds(sequence, frame, 1, attackBounds, flags);
        }
        int frameIndex = sprite.frameOffsets[sequence] + frame;
        int dx;
        int dy;
        if (hasFlag(1))
            dx = -sprite.offsetX(frameIndex);
        else
            dx = sprite.offsetX(frameIndex);
        dy = sprite.offsetY(frameIndex);
        bounds[0] += dx;
        bounds[1] += dy;
        // The tile position is refreshed from the fixed-point position before it is added, so the
        // bounds follow posX/posY rather than a stale pixelX/pixelY.
        pixelX = GameCanvas.fromFixed(posX);
        pixelY = GameCanvas.fromFixed(posY);
        bounds[0] += pixelX;
        bounds[1] += pixelY;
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
        attackBounds[0] += dx;
        attackBounds[1] += dy;
        attackBounds[0] += pixelX;
        attackBounds[1] += pixelY;
        attackBounds[2] += attackBounds[0];
        attackBounds[3] += attackBounds[1];
    }

    private void computeZone() {
        // Each kind keeps its zone id in a different attribute slot. A negative index means no
        // zone, and the fallbacks below apply.
        int tileIndex = -1;
        switch (kind) {
            case 61:
                tileIndex = GameScreen.findZone(attributes[7]);
                break;
            case 53:
                tileIndex = GameScreen.findZone(attributes[7]);
                break;
            case 55:
                tileIndex = GameScreen.findZone(attributes[7]);
                break;
            case 29:
                tileIndex = GameScreen.findZone(attributes[8]);
                break;
            case 33:
                tileIndex = GameScreen.findZone(attributes[8]);
                break;
            case 34:
                tileIndex = GameScreen.findZone(attributes[9]);
                break;
            case 6:
            case 0:
                tileIndex = GameScreen.findZone(attributes[15]);
                break;
            case 18:
                tileIndex = GameScreen.findZone(attributes[16]);
                break;
            case 26:
                tileIndex = GameScreen.findZone(attributes[9]);
                break;
            case 27:
                tileIndex = GameScreen.findZone(attributes[16]);
                break;
            case 41:
                tileIndex = GameScreen.findZone(attributes[12]);
                break;
            case 42:
                tileIndex = GameScreen.findZone(attributes[16]);
                break;
            case 43:
                tileIndex = GameScreen.findZone(attributes[8]);
                break;
            case 49:
                tileIndex = GameScreen.findZone(attributes[10]);
                break;
            case 51:
                tileIndex = GameScreen.findZone(attributes[8]);
                break;
            case 57:
                tileIndex = GameScreen.findZone(attributes[9]);
                break;
            case 58:
                tileIndex = GameScreen.findZone(attributes[7]);
                break;
            case 59:
                tileIndex = GameScreen.findZone(attributes[7]);
                break;
        }
        if (tileIndex >= 0) {
            if (zone == null) zone = new int[4];
            // zoneBounds stores four ints per zone, so zone n starts at n << 2.
            zone[0] = GameScreen.zoneBounds[tileIndex << 2];
            zone[1] = GameScreen.zoneBounds[(tileIndex << 2) + 1];
            zone[2] = GameScreen.zoneBounds[(tileIndex << 2) + 2];
            zone[3] = GameScreen.zoneBounds[(tileIndex << 2) + 3];
            return;
        }
        // The fallback is a 120 by 120 square centred on the tile position. When no case matches,
        // zone keeps whatever it held before, possibly null.
        if (((kind == 6 && attributes[11] == 0) || (kind == 61 && attributes[12] == 2) || kind == 26) && hasFlag(4)) {
            if (zone == null) zone = new int[4];
            zone[0] = pixelX - 60;
            zone[1] = pixelY - 60;
            zone[2] = pixelX + 60;
            zone[3] = pixelY + 60;
            return;
        }
        if (kind == 55) {
            if (zone == null) zone = new int[4];
            zone[0] = pixelX - 60;
            zone[1] = pixelY - 60;
            zone[2] = pixelX + 60;
            zone[3] = pixelY + 60;
        }
    }

    private boolean hasZone() {
        // Reports only whether a zone was ever built, not whether it is current.
        if (zone != null) return true;
        return false;
    }

    private void turnToFoeBehind() {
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
        probe[0] += pixelX;
        probe[1] += pixelY;
        probe[2] += probe[0];
        probe[3] += probe[1];
        for (Engine other = firstEntity; other != null; other = other.nextActor) {
            boolean solid = false;
            if (other.hasFlag(0x1000) || other.hasFlag(256)) solid = true;
            if (solid && (other.kind == 6 || (other.kind == 34 && other.actionId != 1021)) && (other.isAhead(player) || facesAwayFrom(player))) {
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
        probe[0] += pixelX;
        probe[1] += pixelY;
        probe[2] += probe[0];
        probe[3] += probe[1];
        // This pass runs only when the first pass found nothing on the facing side, because the
        // loop stops once found is set.
        for (Engine other = firstEntity; other != null && !found; other = other.nextActor) {
            boolean solid = false;
            if (other.hasFlag(0x1000) || other.hasFlag(256)) solid = true;
            if (solid && (other.kind == 6 || (other.kind == 34 && other.actionId != 1021)) && (!other.isAhead(player) || !facesAwayFrom(player))) {
                boolean overlaps;
                if (probe[0] == probe[2])
                    overlaps = false;
                else
                    overlaps = rectsOverlap(probe, other.bounds);
                if (overlaps) {
                    // An obstacle behind, with nothing ahead, flips the facing by toggling flag 1.
                    setFacingLeft(!hasFlag(1));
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
    public static int approxDistance(int dx, int dy) {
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

    public static void startNewSave() {
        // Slot 27 is set to -1 before the whole save block is written under the "Asterix" record.
        GameScreen.writeLowByte(GameScreen.saveData, 27, -1);
        GameCanvas.writeRecord("Asterix", GameScreen.saveData);
    }

    public static void loadFromBuffer() {
        // Slot 9 holds the saved kind and decides which preallocated entity becomes the player.
        // Kind 2 gives secondHero and kind 36 gives activePlayer with no partner. Any other kind
        // gives firstHero, which is also its own partner.
        if (GameCanvas.readByteAt(GameScreen.saveData, 9) == 2) {
            player = focusEntity = secondHero;
            partner = secondHero;
        } else if (GameCanvas.readByteAt(GameScreen.saveData, 9) == 36) {
            player = focusEntity = activePlayer;
            partner = null;
        } else {
            player = focusEntity = firstHero;
            partner = firstHero;
        }
        player.kind = GameCanvas.readByteAt(GameScreen.saveData, 9);
        player.flags = GameScreen.readInt(GameScreen.saveData, 10);
        player.stateBits = GameScreen.readInt(GameScreen.saveData, 14);
        activeCount = GameCanvas.readByteAt(GameScreen.saveData, 18);
        coinCount = GameCanvas.readShortAt(GameScreen.saveData, 21);
        coinsCollected = GameCanvas.readShortAt(GameScreen.saveData, 23);
        coinBags = GameCanvas.readShortAt(GameScreen.saveData, 25);
        livesTotal = GameCanvas.readByteAt(GameScreen.saveData, 28);
        keyCount = GameCanvas.readByteAt(GameScreen.saveData, 29);
        keysTotal = GameCanvas.readByteAt(GameScreen.saveData, 30);
        player.posX = GameScreen.readInt(GameScreen.saveData, 32);
        player.posY = GameScreen.readInt(GameScreen.saveData, 36);
        player.direction = GameCanvas.readByteAt(GameScreen.saveData, 40);
        goneCount = GameCanvas.readShortAt(GameScreen.saveData, 41);
        // Words are two slots apart from slot 43, so entry 399 is read at slot 841.
        for (int index = 0; index < 400; index++)
            goneIds[index] = GameCanvas.readShortAt(GameScreen.saveData, 43 + (index << 1));

        // The tile coordinates must be derived from the restored fixed-point position before
        // computeBounds, which also rereads it.
        player.pixelX = GameCanvas.fromFixed(player.posX);
        player.pixelY = GameCanvas.fromFixed(player.posY);
        player.computeBounds();
    }

    private void updateShooter() {
        // attributes[12] picks the mode: 0 and 1 fire shots, 2 hands over to updateAi, and any
        // other value runs the 1000, 1038, 1039, 1040 chain. Shots (action 1036) always take the
        // first branch.
        if (actionId == 1036 || attributes[12] == 0 || attributes[12] == 1) {
            if (actionId != 1036) followWaypoints();
            switch (actionId) {
                default:
                    break;
                case 1034:
                case 1041:
                    if (rectsOverlap(bounds, player.bounds) || rectsOverlap(bounds, player.attackBounds)) {
                        Engine spark;
                        (spark = Engine.createEffect(14,
                                attackBounds[0] + attackBounds[2] >> 1,
                                attackBounds[1] + attackBounds[3] >> 1)).drawLayer = 102;
                        if (GameScreen.isScrolling()) spark.setFlag(0x100000);
                        reinsertInDrawOrder(spark);
                        Engine.hitStopTicks = 4;
                        changeState(0, actionId != 1035 ? 1044 : 1043, 0);
                        drawScale = 100;
                        return;
                    }
                    break;

                case 1035:
                case 1042:
                    if (rectsOverlap(bounds, player.bounds)) {
                        changeState(0, actionId != 1035 ? 1044 : 1043, 0);
                        drawScale = 100;
                    } else {
                        // A zero-width attackBounds means the frame has no emit point. A non-null
                        // target blocks refiring until the action finishes.
                        if (attackBounds[0] != attackBounds[2] && target == null) {
                            for (int shot = 0; shot < 3; shot++) {
                                // One shot for each nonzero attributes[9..11]. Shots 0 and 2 get
                                // the perpendicular spread of minus and plus stepDistance, and
                                // shot 1 flies straight.
                                if (attributes[shot + 9] != 0) {
                                    target = Engine.createActor(61, 2, attackBounds[0],
                                            attackBounds[1], flags, 0, 15);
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
                        if (isSequenceDone()) {
                            target = null;
                            timer = attributes[8];
                        }
                    }
                    break;

                case 1036:
                    // A shot survives while within the 320 by 224 view, with a margin of 48 above
                    // and 12 to the left. Otherwise it is destroyed.
                    if ((pixelY - originY < 224 && pixelY - originY > -48) &&
                            (pixelX - originX < 320 && pixelX - originX > -12))
                        break;
                    destroy(true);
                    break;

                case 1043:
                case 1044:
                    // Frames 5 to 9 raise drawScale from 100 to 225, and frames 10 to 14 lower
                    // it back. At frame 14 it reaches 100, which sets drawLayer 98 and resorts. The
                    // floor below keeps it from dropping under 100.
                    if (frameCount >= 5) {
                        if (frameCount < 10) {
                            drawScale += 25;
                        } else {
                            drawScale -= 25;
                            if (drawScale <= 100) {
                                drawLayer = 98;
                                reinsertInDrawOrder(this);
                            }
                        }
                    }
                    if (drawScale < 100) drawScale = 100;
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
                if (isSequenceDone()) {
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
                if (tryHurt(player)) {
                    changeState(0x60000, 1040);
                    playSequence(25, 2);
                }
                break;
            case 1038:
                // The child spawned here is marked mode 3 with action 1039, so it runs the moving
                // branch on its own updates.
                if (attackBounds[0] != attackBounds[2] && target == null) {
                    target = Engine.createActor(61, 24, attackBounds[0],
                            attackBounds[1], 0, 0, 13);
                    target.direction = direction;
                    target.actionId = 1039;
                    target.attributes[12] = 3;
                }
                if (isSequenceDone()) {
                    target = null;
                    changeState(0x60000, 1000);
                    playDirectional(0, direction, 2);
                    timer = attributes[8];
                }
                break;

            case 1000:
                if (tickTimer()) {
                    changeState(0x60000, 1038);
                    playDirectional(18, direction, 2);
                }
                break;
        }
        // If the centre of the player's hitBox lies inside zone, the mode switches to 2
        // and the idle animation restarts.
        if (pointInRect(player.hitBox[0] + player.hitBox[2] >> 1,
                player.hitBox[1] + player.hitBox[3] >> 1, zone)) {
            attributes[12] = 2;
            changeState(0x60000, 1000);
            playDirectional(0, direction, 2);
        }
    }

    /**
     * Releases the game at MIDlet exit. destroyApp calls this first, also when no screen was ever
     * made, so the actors are cleared only when a level was loaded.
     */
    static void shutdown() {
        if (GameScreen.scriptCache != null) {
            clearAll();
        }
        AudioSpriteManager.flushChannels();
    }

    /**
     * An event has scripted the player (game phase 3): it only walks to its target, and the hooks
     * that react to its own moves stay quiet.
     */
    static boolean isScripted() {
        return GameScreen.gamePhase == 3;
    }

    /**
     * The partner rides along with the player in 327680/203, where attachPartner puts it. The
     * scrolling stage continued from a checkpoint has no partner (loadFromBuffer).
     */
    private static boolean isPartnerAttached() {
        return partner != null && partner.stateMode == 327680 && partner.actionId == 203;
    }

    /**
     * A jump off a kind-11 block: the partner replays the path from five snapshots back, as when a
     * falling block throws its rider off.
     */
    private static void onSpringJump() {
        if (!isPartnerAttached()) {
            rewindBy(5);
        }
    }

    /**
     * The low bit of a conditional row's word asks for applyFlags(0) on leaving it (updateActors).
     * The other bits are state bits the actor must all carry for the row to be entered.
     */
    private boolean checkCondition(int code) {
        code &= ~1;
        return (stateBits & code) == code;
    }

    /**
     * Walks along x toward the other actor at this actor's approach speed, attributes[8] in whole
     * pixels per second or DEFAULT_RANGE, keeping the animation its state row chose.
     */
    private void moveToward(Engine other) {
        int speed;
        if ((speed = GameCanvas.toFixed(attributes[8])) <= 0) {
            speed = DEFAULT_RANGE;
        }
        moveTowardX(other.posX, speed, scaleByTime(speed), animator.getSequenceIndex());
    }

    /**
     * A solid tile (code 2) touches the body's side in the facing direction, at mid height.
     */
    private boolean isObstructed() {
        int x = hasFlag(1) ? bounds[0] - 1 : bounds[2] + 1;
        return tileAt(x / 12, (bounds[1] + bounds[3] >> 1) / 12) == 2;
    }

    /**
     * The top-down follower, idle within closeRange, walks straight at the player while the two
     * are farther apart than FOLLOW_DISTANCE. False once it stands, so the caller shows it idle.
     */
    private boolean tryFollowPlayer() {
        if (heroDistance > FOLLOW_DISTANCE
                && !moveTowardPoint(player.posX, player.posY, GameConstants.rangeLimit, FOLLOW_DISTANCE)) {
            playDirectional(8, directionBetween(player.posX - posX, player.posY - posY), 0);
            return true;
        }
        stop();
        return false;
    }

    /**
     * A rope or vine ignores the player while another one holds it.
     */
    private boolean interactionBlocked() {
        return heldRope != null && heldRope != this;
    }

    /**
     * The player asks to climb by holding up.
     */
    private static boolean grabRequested() {
        return upHeld;
    }

    /**
     * The player let go of a vine: the partner stops replaying the climb and waits.
     */
    private static void onRelease() {
        sendIdleAction();
    }

    /**
     * After a warp both heroes stay locked (state bit 2) until the fade is over, when
     * updateHero clears it on both.
     */
    private void onWarped() {
        setStateBit(2);
        partner.setStateBit(2);
    }
}
