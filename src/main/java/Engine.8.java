final class Engine implements GameConstants {

   private static int[] animFrameTable = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
   private static int[] altStepTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
   private static int cooldown2;
   private static int[] moveScratch;
   private static int[] scratchBuffer = new int[4];
   private static int[] pathBuffer2;
   public static boolean paused = false;
   private int moveFlags;
   public int actionId;
   private static boolean autoTurn;
   private static boolean loaded;
   private static boolean dirty;
   private static boolean dead;
   private static boolean canTurn;
   private static boolean blockedFlag;
   private static boolean blockedRight;
   private static boolean chargingFlag;
   private static boolean brakeHeld;
   public int direction;
   private static int targetDistance;
   public static long lastActionTime;
   // Ring buffer of the player's recent x, y, sequence, frame and facing, replayed by the partner
   private static int[][] objectTable = new int[100][5];
   /**
    * Write index into objectTable, always in 0..99.
    */
   private static int previousTargetX;
   /**
    * Read index used by restoreSnapshot for partner playback.
    */
   private static int scrollY;
   private static int scrollZ;
   private static int[] attackOffsetsA = new int[]{37, 40, 43, 5, 5};
   private static int[] attackOffsetsB = new int[]{37, 40, 43, 5, 5};
   private static int lastInput = -1;
   /**
    * Indexed by GameScreen.difficulty, so difficulty must be 0 or 1 wherever this table is read.
    */
   private static int[] accelSteps = new int[]{10, 10};
   private int cooldownTicks;
   private static int[] altTargets;
   private static Engine[] actorPool;
   static Engine bossActor;
   private static Engine bossActor2;
   private static int cooldownB;
   private static int delayTimer;
   private static int rightThreatLevel;
   private static boolean blockedAhead;
   private static byte[] byteBuffer;
   private static int[] cellBufferA;
   private static int[] cellBufferB;
   private static int[] pathBuffer = new int[60];
   private static PathFinder spriteSheet;
   int kind;
   int posX;
   int posY;
   int tileX;
   int tileY;
   private int dx;
   int cooldown;
   short[] attributes;
   int[] counters2;
   private int chargeLevel;
   int speed;
   private long timer;
   private int frameCount;
   int chargeCount;
   AudioSpriteManager animator;
   int actionPoints = 0;
   public static Engine defaultObject;
   public static Engine enemyRef;
   private static Engine activePlayer;
   static Engine player;
   static Engine partner;
   public static int activeCount;
   public Engine target;
   private Engine blocker;
   private static Engine activeTarget;
   private static int[] dirTableA = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
   private static int[] dirTableB = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
   public int[] bounds;
   private int[] hitBox;
   private int[] attackBoundsB;
   private int[] attackBoundsC;


   private static void clearCooldowns() {
      // The 3000 ms test must come first, or the 2000 ms branch would also catch longer gaps.
      if (System.currentTimeMillis() - lastActionTime > 3000L) {
         GameScreen.screenState = 2;
      } else if (System.currentTimeMillis() - lastActionTime > 2000L) {
         GameScreen.startTransition(0);
      }

   }

   private boolean tryStartMove() {
      // With anything ahead or a blocker present, the move is refused and vertical speed is
      // zeroed.
      if (!this.blockedAhead && this.blocker == null) {
         this.changeState(131072, 102, 0);
         return true;
      } else {
         this.setVelY(0);
         return false;
      }
   }

   /**
    * Writes at previousTargetX, then advances it and wraps at 100. After each call it points at
    * the oldest entry, which is the next one to be overwritten.
    */
   private static void recordSnapshot() {
      objectTable[previousTargetX][0] = player.posX;
      objectTable[previousTargetX][1] = player.posY;
      objectTable[previousTargetX][2] = player.animator.getSequenceIndex();
      objectTable[previousTargetX][3] = player.animator.getFrame();
      objectTable[previousTargetX][4] = player.hasFlag(1) ? 1 : 0;
      if (++previousTargetX >= 100) {
         previousTargetX = 0;
      }

   }

   private static void restoreSnapshot() {
      partner.posX = objectTable[scrollY][0];
      partner.posY = objectTable[scrollY][1];
      // Recorded sequences 37..45 are replayed as sequence 2, so the partner never copies those
      // sequences.
      if (objectTable[scrollY][2] >= 37 && objectTable[scrollY][2] <= 45) {
         partner.queueAction(2, 0);
      } else {
         partner.queueAction(objectTable[scrollY][2], 0);
      }

      // The recorded frame may not exist in the partner's sequence, so it is clamped to that
      // sequence's last frame.
      if (objectTable[scrollY][3] >= partner.animator.getFrameCount()) {
         partner.animator.setFrame(partner.animator.getFrameCount() - 1);
      } else {
         partner.animator.setFrame(objectTable[scrollY][3]);
      }

      partner.setMoving(objectTable[scrollY][4] == 1);
      if (++scrollY >= 100) {
         scrollY = 0;
      }

   }

   private static int snapshotX(int index) {
      return objectTable[index][0];
   }

   private static int snapshotY(int index) {
      return objectTable[index][1];
   }

   private static void rewindTurn() {
      if (partner.actionId != 204 && !partner.hasStateBit(67108864)) {
         // Already rewinding with action 208 or 209, so the read position is not reset and
         // playback continues.
         if (partner.moveFlags == 327680 && (partner.actionId == 208 || partner.actionId == 209)) {
            return;
         }

         // Points both indexes at the newest snapshot, the slot just before the write index. A
         // write index of 0 wraps to slot 99.
         if (previousTargetX == 0) {
            scrollZ = 99;
            scrollY = 99;
         } else {
            scrollZ = previousTargetX - 1;
            scrollY = previousTargetX - 1;
         }

         partner.setMoveState(327680, 209);
         if (partner.animator.getSequenceIndex() != 73 && partner.animator.getSequenceIndex() != 75) {
            partner.queueAction(5, 0);
         } else {
            partner.queueAction(75, 0);
         }
      }

   }

   /**
    * Places the read index the given number of snapshots behind the write index. Only one wrap of
    * 100 is applied, so steps must lie in 0..100 to keep the index in 0..99. Example: write index
    * 3 and steps 10 give -7, then 93.
    */
   private static void rewindBy(int steps) {
      scrollY = previousTargetX - steps;
      if (scrollY < 0) {
         scrollY += 100;
      }

      partner.setMoveState(327680, 208);
   }

   /**
    * Position FOLLOW_DISTANCE ahead of or behind the player, chosen by flag 1.
    */
   private static int projectedNextX() {
      return player.posX + (player.hasFlag(1) ? FOLLOW_DISTANCE : -FOLLOW_DISTANCE);
   }

   private boolean isIdleState() {
      // Idle while the player stands in 65536, or in 196608 with action 0 or 1 at the same height.
      // The player must also be still, and this object must be within FOLLOW_DISTANCE.
      boolean idleA = player.moveFlags == 65536 && player.actionId != 8 && this.animator.getSequenceIndex() != 71 && this.animator.getSequenceIndex() != 12 && this.animator.getSequenceIndex() != 13 && this.animator.getSequenceIndex() != 14 && (cooldownB == 2 || cooldownB == 1 || this.isBlockingTile(cooldownB) || player.blocker != null && this.posX > GameCanvas.toFixed(player.blocker.bounds[0]) && this.posX < GameCanvas.toFixed(player.blocker.bounds[2]));
      boolean idleB = player.moveFlags == 196608 && (player.actionId == 0 || player.actionId == 1);
      return (idleA || idleB && this.posY == player.posY) && this.targetDistance <= FOLLOW_DISTANCE && player.dx == 0 && player.dy == 0;
   }

   private static void sendIdleAction() {
      partner.setMoveState(327680, 200);
   }

   private boolean isThreatenedNearby() {
      if (player.blocker != null && player.blocker.kind != 48) {
         // With a blocker other than kind 48, true while inside its near edge plus EDGE_MARGIN
         // scaled by GameScreen.scaleFactor. Which edge is used depends on flag 1.
         if (this.hasFlag(1) && this.posX < GameCanvas.toFixed(player.blocker.bounds[0]) + GameCanvas.mulFixed(EDGE_MARGIN, GameScreen.scaleFactor) || !this.hasFlag(1) && this.posX > GameCanvas.toFixed(player.blocker.bounds[2]) - GameCanvas.mulFixed(EDGE_MARGIN, GameScreen.scaleFactor)) {
            return true;
         }
      } else if ((player.cooldownB == 2 || player.cooldownB == 1) && (this.hasFlag(1) && player.delayTimer != 2 && player.delayTimer != 1 || !this.hasFlag(1) && player.rightThreatLevel != 2 && player.rightThreatLevel != 1)) {
         return true;
      }

      return false;
   }

   private boolean isOutsideSafeZone() {
      if (activeTarget != null && activeTarget.target != null) {
         // A nonzero attributes[7] turns the check off. Otherwise it is true when past the span
         // between activeTarget and its target, on the side given by flag 1.
         if (activeTarget.attributes[7] != 0) {
            return false;
         } else {
            int minX = GameCanvas.minValue(activeTarget.posX, activeTarget.target.posX);
            int maxX = GameCanvas.maxValue(activeTarget.posX, activeTarget.target.posX);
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

   private static void resetSelectionTo() {
      // The partner is stopped and placed on the player before state 203, so it starts from the
      // player's position.
      partner.stop();
      partner.setPosition(player.posX, player.posY);
      partner.setMoveState(327680, 203);
   }

   private boolean isPendingGather() {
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

   private void applyTargetOverride() {
      // Only runs while no input is latched. Kind 2 uses table A and kind 1 uses table B.
      if (lastInput == -1) {
         if (this.kind == 2) {
            if (this.findMatchingTarget(attackOffsetsA)) {
               return;
            }
         } else if (this.kind == 1 && this.findMatchingTarget(attackOffsetsB)) {
            return;
         }

         return;
      }
   }

   // The first half of the table holds sequence ids, the second half the keys that go with them
   private boolean findMatchingTarget(int[] offsets) {
      int half = (offsets.length + 1) / 2;

      // With five entries, half is 3, so only k = 0 and 1 are tested, against the keys at indexes
      // 3 and 4. On a match the entry after the matched one is stored, so k = 0 stores offsets[1]
      // and k = 1 stores offsets[2].
      for(int k = 0; k < half - 1; ++k) {
         if (this.animator.getSequenceIndex() == this.applyBoost(offsets[k], this.direction) && GameCanvas.isKeyPressed(offsets[k + half])) {
            lastInput = offsets[k + 1];
            return true;
         }
      }

      return false;
   }

   private boolean tryAttackTarget(Engine other) {
      // Needs a target, no remaining cooldown, and points left. Because actionPoints starts at 0,
      // nothing is attacked until it has been set.
      if (other != null && this.cooldownTicks <= 0 && this.actionPoints > 0) {
         if (this.kind == 6) {
            // Kind 6 cannot be hit while the object in its counters2[7] slot is in action 1007.
            Engine guard = this.getQueueSlot(this.counters2[7], false);
            if (guard != null && guard.actionId == 1007) {
               return false;
            }
         }

         boolean canHit;
         // Carriers and factories can be hit during sequences 37..45 and 143..145. Every path also
         // accepts state bit 128, or a second boss in action 1001 or 1004.
         if (!other.isCarrier() && !other.isFactory()) {
            if (other.kind == 36) {
               if (activePlayer.animator.getSequenceIndex() == 16) {
                  canHit = true;
               } else if (other.hasStateBit(128)) {
                  canHit = true;
               } else {
                  canHit = bossActor2 != null && (bossActor2.actionId == 1001 || bossActor2.actionId == 1004);
               }
            } else {
               canHit = bossActor2 != null && (bossActor2.actionId == 1001 || bossActor2.actionId == 1004);
            }
         } else {
            switch(other.animator.getSequenceIndex()) {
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
               if (other.hasStateBit(128)) {
                  canHit = true;
               } else {
                  canHit = bossActor2 != null && (bossActor2.actionId == 1001 || bossActor2.actionId == 1004);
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
            // targets are skipped.
            if ((other.kind == 2 || other.kind == 1 || other.kind == 36) && other.hasStateBit(128) && other.bounds[0] != other.bounds[2] && rectsOverlap(this.bounds, other.bounds)) {
               hitFlag = true;
               this.setFlag(524288);
               this.cooldown = 150;
               sortBySortKey(this);
            } else if (GameScreen.stageId == 18 && bossActor2 != null && (rectsOverlap(this.bounds, bossActor2.bounds) || altTargets != null && rectsOverlap(altTargets, bossActor2.bounds))) {
               bossFlag = true;
               bossActor2.changeState(0, bossActor2.actionId == 1001 ? 1002 : 1005, 0);
            } else if (bossActor2 != null && rectsOverlap(this.bounds, bossActor2.bounds) && (bossActor2.direction != 2 && bossActor2.direction != 3 || bossActor2.hitBox[3] >= this.hitBox[1] && bossActor2.hitBox[1] <= this.hitBox[3]) && (bossActor2.direction != 0 && bossActor2.direction != 1 || bossActor2.tileX >= this.hitBox[0] && bossActor2.tileX <= this.hitBox[2])) {
               bossFlag = true;
               bossActor2.changeState(0, bossActor2.actionId == 1001 ? 1002 : 1005, 0);
            } else if (other.attackBoundsB[0] != other.attackBoundsB[2] && rectsOverlap(this.bounds, other.attackBoundsB) && other.attackBoundsB[2] - other.attackBoundsB[0] > 1) {
               if (this.kind == 6 && this.actionId == 1038 && this.isFacing(player)) {
                  return false;
               }

               if (other.kind == 1 && other.animator.getSequenceIndex() == this.applyBoost(143, other.direction)) {
                  specialFlag = true;
               } else {
                  if (this.kind == 26 && this.actionId >= 1000 && this.actionId <= 1001) {
                     this.changeState(0, 1002, 0);
                     return false;
                  }

                  hitFlag = true;
               }

               if (other.kind != 36 && (other.actionId == 2 || other.actionId == 3)) {
                  // The bit set here is cleared again at the end of the zero-points branch below.
                  other.setStateBit('耀');
               }

               if (this.kind == 6 || this.kind == 34 || this.kind == 43 || this.kind == 46 || this.kind == 55 || this.kind == 61 || this.kind == 26 || this.kind == 64) {
                  if (other.actionId == 4) {
                     // Spawn point is the centre of the attack box. Since + binds tighter than >>,
                     // this computes (left + right) >> 1; for example 10 and 30 give 20.
                     spawned = createSimple(15 + GameCanvas.randomRange(0, 2), other.attackBoundsB[0] + other.attackBoundsB[2] >> 1, other.attackBoundsB[1] + other.attackBoundsB[3] >> 1);
                  } else {
                     spawned = createSimple(14, other.attackBoundsB[0] + other.attackBoundsB[2] >> 1, other.attackBoundsB[1] + other.attackBoundsB[3] >> 1);
                  }

                  // The spawned object inherits the target's cooldown, except that kind 64 always
                  // uses 102.
                  spawned.cooldown = other.cooldown;
                  if (this.kind == 64) {
                     spawned.cooldown = 102;
                  }

                  sortBySortKey(spawned);
                  if (other.kind == 36) {
                     cooldown2 = 6;
                  } else {
                     cooldown2 = 4;
                  }
               }

               GameScreen.playSound(8);
            }

            if (hitFlag || bossFlag || specialFlag) {
               this.stop();
               // A target carrying state bit 128, or attacker kinds 43, 41 and 50 (and kind 6 with
               // attributes[11] == 2), lose all points at once instead of paying the step cost.
               if (!other.hasStateBit(128) && (this.kind != 6 || this.attributes[11] != 2) && this.kind != 43 && this.kind != 41 && this.kind != 50) {
                  // Cost scales with the kind of hit: special costs three steps, boss two, and a
                  // plain hit one. At difficulty 0 the step is 10, so these cost 30, 20 and 10.
                  if (specialFlag) {
                     this.actionPoints -= accelSteps[GameScreen.difficulty] * 3;
                  } else if (bossFlag) {
                     this.actionPoints -= accelSteps[GameScreen.difficulty] << 1;
                  } else {
                     this.actionPoints -= accelSteps[GameScreen.difficulty];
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
                     if (isAirborne()) {
                        if (other.animator.getSequenceIndex() != other.applyBoost(43, other.direction) && !anyFlag) {
                           this.setMoveState(393216, 1005);
                           this.changeState2(9, this.direction, 2);
                        } else if (this.attributes[11] != -1) {
                           this.setMoveState(393216, 1033);
                           this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                           this.changeState2(23, this.direction, 2);
                           this.applyVelocity(LAUNCH_SPEED, this.direction);
                        } else {
                           // Reached when the hit was boss, special or against sequence 43, and
                           // attributes[11] is -1. Twice the step is added back.
                           this.actionPoints += accelSteps[GameScreen.difficulty] << 1;
                        }
                     } else if (other.animator.getSequenceIndex() == 40) {
                        this.changeState(0, 1006, 0);
                     } else {
                        this.changeState(0, 1005, 0);
                     }
                  } else if (this.kind == 61) {
                     if (other.animator.getSequenceIndex() != other.applyBoost(43, other.direction) && !anyFlag) {
                        this.setMoveState(393216, 1005);
                        this.changeState2(9, this.direction, 2);
                     } else {
                        this.setMoveState(393216, 1033);
                        this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                        this.changeState2(40, this.direction, 2);
                        this.applyVelocity(LAUNCH_SPEED, this.direction);
                     }
                  } else if (this.kind == 34) {
                     this.changeState(0, 1020, 0);
                  } else if (this.kind == 55) {
                     this.setMoveState(393216, 1004);
                     this.changeState2(9, this.direction, 2);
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
                     this.setMoveState(0, 1005);
                     this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                     this.changeState2(20, this.direction, 2);
                  } else if (this.kind == 62) {
                     this.changeState(0, 1005, 0);
                  } else {
                     this.changeState(0, 3000, 0);
                  }
               } else {
                  if (this.kind == 6) {
                     if (isAirborne()) {
                        if (this.actionId == 1016) {
                           this.setMoveState(393216, 1017);
                           this.queueAction(85, 2);
                        } else {
                           this.chargeLevel = 100;
                           this.cooldown = 102;
                           this.frameCount = 0;
                           this.setMoveState(393216, 1007);
                           this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                           this.changeState2(23, this.direction, 2);
                           this.applyVelocity(LAUNCH_SPEED, this.direction);
                        }
                     } else if (this.actionId == 1016) {
                        this.changeState(0, 1017, 0);
                     } else {
                        this.changeState(0, 1007, 0);
                     }
                  } else if (this.kind == 61) {
                     this.chargeLevel = 100;
                     this.cooldown = 102;
                     this.frameCount = 0;
                     this.setMoveState(393216, 1007);
                     this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                     this.changeState2(40, this.direction, 2);
                     this.applyVelocity(LAUNCH_SPEED, this.direction);
                  } else if (this.kind == 8) {
                     if (isAirborne() && other.direction != 0 && other.direction != 1 || !isAirborne()) {
                        this.setMoving(player.hasFlag(1));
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
                     if (other.hasStateBit(128)) {
                        this.chargeLevel = 100;
                        this.cooldown = 151;
                        this.changeState(0, 1016, 0);
                     } else {
                        this.changeState(0, 1003, 0);
                     }
                  } else if (this.kind == 50) {
                     this.changeState(0, this.actionId != 1004 && this.actionId != 1003 ? 1002 : 1005, 0);
                  } else if (this.kind == 55) {
                     this.setMoveState(393216, 1005);
                     this.changeState2(12, this.direction, 2);
                  } else if (this.kind == 26) {
                     if (this.hasFlag(4)) {
                        this.chargeLevel = 100;
                        this.cooldown = 102;
                        this.frameCount = 0;
                        this.setMoveState(393216, 1007);
                        this.direction = directionBetween(player.posX - this.posX, player.posY - this.posY);
                        this.changeState2(23, this.direction, 2);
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

                  other.clearStateBit('耀');
                  if (spawned != null) {
                     // spawned is non-null only for the attacker kinds listed at line 354, and it
                     // gets this follow-up action only when the attacker ran out of points.
                     spawned.queueAction(15 + GameCanvas.randomRange(0, 2), 2);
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

   private boolean canCaptureTarget(Engine other) {
      if (other == null) {
         return false;
      } else if (other.actionId != 54 && (!GameScreen.isSpecialMode() || other.moveFlags != 131072)) {
         // Kind 0 always takes the launch branch, and so does kind 31 when the other's tile is
         // strictly inside its horizontal span, above its vertical midpoint, and the other is in
         // move state 65536 or in 131072 with action 102 or higher.
         if (this.kind != 0 && (this.kind != 31 || other.tileX <= this.bounds[0] || other.tileX >= this.bounds[2] || other.tileY >= this.bounds[1] + this.bounds[3] >> 1 || other.moveFlags != 65536 && (other.moveFlags != 131072 || other.actionId < 102))) {
            if (this.kind != 23 && this.kind != 37 && this.kind != 39) {
               if (this.kind == 53) {
                  // Kind 53 tests the other's hit box against its own body, not an attack box.
                  if (rectsOverlap(other.hitBox, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
                     other.performAction(1, this);
                     return true;
                  }
               } else if (this.attackBoundsB[0] != this.attackBoundsB[2] && rectsOverlap(other.bounds, this.attackBoundsB)) {
                  // This state change for kind 6 happens whenever the attack box overlaps, even if
                  // the other's state bits then prevent the capture.
                  if (this.kind == 6 && (this.actionId == 1022 || this.actionId == 1026)) {
                     this.changeStateById(-1, 0);
                  }

                  if (!other.hasStateBit(128) && !other.hasStateBit(256)) {
                     // Kinds 42 and 51 in the air also need the other's hit box, not just its
                     // body, inside the attack box.
                     if ((this.kind == 42 || this.kind == 51) && !rectsOverlap(other.hitBox, this.attackBoundsB) && this.isAirborne()) {
                        return false;
                     }

                     other.performAction(1, this);
                     return true;
                  }
               }
            } else if (rectsOverlap(other.bounds, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
               other.performAction(1, this);
               return true;
            }
         } else if (rectsOverlap(other.bounds, this.bounds) && !other.hasStateBit(128) && !other.hasStateBit(256)) {
            other.performAction(5, this);
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private void performAction(int action, Engine other) {
      int animId;
      switch(action) {
      case 0:
         // Acts only on enemyRef and defaultObject. This and other are not used.
         enemyRef.setStateBit(2);
         defaultObject.changeState(65536, 4, 0);
         break;
      case 1:
         if (this.canAct()) {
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
               this.setMoveState(393216, animId);
               this.direction = directionBetween(other.posX - player.posX, other.posY - player.posY);
               this.applyVelocity(-KNOCKBACK_SPEED, this.direction);
            } else if (this.moveFlags == 196608) {
               this.changeState(196608, animId, 0);
            } else {
               if (this.moveFlags == 131072) {
                  this.changeState(131072, animId, 0);
               } else {
                  this.changeState(65536, animId, 0);
               }

               this.faceToward(other);
               // The horizontal speed keeps its magnitude, and its sign is set from flag 1 after
               // facing the attacker.
               if (!this.hasFlag(1)) {
                  this.setVelX(-GameCanvas.absValue(this.dx));
               } else {
                  this.setVelX(GameCanvas.absValue(this.dx));
               }
            }

            this.setStateBit(256);
            this.chargeCount = HIT_STUN_TIME;
            if (this.kind == 2) {
               GameScreen.playSound(9);
            } else {
               GameScreen.playSound(10);
            }
         }
         break;
      case 4:
         if (!GameScreen.isSpecialMode()) {
            if (this.hasFlag(4)) {
               this.stop();
               this.setMoveState(393216, 8);
               this.queueAction(35, 2);
            } else {
               this.changeState(65536, 8, 0);
            }
         } else {
            this.changeState(65536, 214, 0);
         }

         // Capture time is attributes[7] times CAPTURE_TIME_UNIT. A result of zero, or special
         // mode, falls back to DEFAULT_CAPTURE_TIME.
         animId = other.attributes[7] * CAPTURE_TIME_UNIT;
         this.chargeCount = animId;
         GameScreen.captureTimer = animId;
         if (this.chargeCount == 0 || GameScreen.isSpecialMode()) {
            this.chargeCount = DEFAULT_CAPTURE_TIME;
            GameScreen.captureTimer = this.chargeCount;
         }

         // Bit 128 replaces the bit 256 that actions 1 and 5 set, so canAct stays false either
         // way.
         this.setStateBit(128);
         this.clearStateBit(256);
         this.frameCount = 0;
         break;
      case 5:
         if (this.canAct()) {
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
            this.chargeCount = HIT_STUN_TIME;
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
   private boolean canAct() {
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

   private void planMove(boolean fromTarget) {
      // Only kind 41 looks up the slot in attributes[13] and passes its sequence. Other kinds pass
      // -1 for both.
      short slot = -1;
      int seqIndex = -1;
      if (this.kind == 41) {
         slot = this.attributes[13];
         seqIndex = this.animator.getSequenceIndex();
      }

      Engine found;
      if ((found = this.getQueueSlot(slot, false)) == null) {
         return;
      }

      int range;
      // A non-positive attributes[8] falls back to DEFAULT_RANGE. The second range passed on is
      // the first scaled by GameScreen.scaleFactor.
      if ((range = GameCanvas.toFixed(found.attributes[8])) <= 0) {
         range = DEFAULT_RANGE;
      }

      int targetX;
      int targetY;
      int rangeA;
      if (fromTarget) {
         targetX = found.posX;
         targetY = found.posY;
         rangeA = range;
         int rangeB = GameCanvas.mulFixed(range, GameScreen.scaleFactor);
         if (this.moveTowardTarget(targetX, targetY, rangeA, rangeB, seqIndex, found)) {
            return;
         }
      } else {
         // Without a target, the destination is the point stored in counters2[4] and counters2[5].
         targetX = this.counters2[4];
         targetY = this.counters2[5];
         rangeA = range;
         int rangeC = GameCanvas.mulFixed(range, GameScreen.scaleFactor);
         this.moveTowardTarget(targetX, targetY, rangeA, rangeC, seqIndex, found);
      }

   }

}
