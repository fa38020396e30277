final class Engine implements GameConstants
{
	private static int[] kindValuePairs = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };

	public static boolean isDebugMode;

	public static boolean paused = false;

	private int moveFlags;
	public int actionId;

	private static boolean autoTurn, loaded, dirty, autoPlay, blockedBottom;

	private static boolean chargingFlag;

	private static boolean flagHitCeiling;

	private static boolean canAct, finishedFlag;

	public int direction;

	public static long lastActionTime;

	private static int[][] objectTable = new int[100][5];

	private static int[] attackOffsetsB = { 37, 40, 43, 5, 5 };

	private static int[] difficultySpeeds = { 30, 40 };
	private static int[] accelSteps = { 10, 10 };
	private static int[] animTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
	private static Engine grabbedEntity;

	static private Engine[] actorPool;
	static Engine anchorEntity, bossActor;
	private static int elapsedTicks, cooldownA;

	private static int lives;

	private static boolean blockedAhead;

	private static boolean blockedLeft, blockedRight2;

	private static byte[] byteBuffer;

	private static SpriteSheet spriteSheet;

	Engine nextActor, escort;

	static Engine allHead, firstEntity;

	int kind, posX, posY, tileX, tileY;
	private int dx, dy;
	short[] attributes;
	int speed;
	private long timer;

	static Engine player, partner;
	public static int activeCount;
	public Engine target;
	private Engine blocker;

	private static boolean flagC;

	public int[] bounds;

	private int[] hitBox, attackBoundsB;

	private static int[] buffer = new int[4];

	private boolean isInRange(int left, int limit) {
		if (isBlockedAhead()) return true;

		if (tileX <= left && hasFlag(0x1)) return true;

		if (tileX >= limit && !hasFlag(0x1)) return true;

		return false;
	}

	private boolean tryStop() {
		if (!isUnblocked()) return false;

		int state = -65536;
		int velXTemp = dx;

		// This reads as autoPlay, or blockedBottom, or autoTurn outside actions 32 and 33. The
		// value -65536 marks that no stop state was chosen.
		if (autoPlay || blockedBottom || autoTurn && actionId != 33 && actionId != 32) {
			if (autoPlay) setFacing(true);
			else if (blockedBottom) setFacing(false);

			state = 101;
		}

		if (state == -65536) return false;

		changeState(131072, state, 0);

		// The speed from before the state change is put back only under autoTurn or above
		// turnThreshold.
		if (autoTurn || GameCanvas.absValue(velXTemp) > turnThreshold) {
			setVelX(velXTemp);
		}

		// Ending a grab snaps this actor onto the grabbed entity and moves the partner to the same
		// height.
		if (hasStateBit(2048)) {
			setStateBit(4096);
			clearStateBit(2048);
			clearOrder();
			posX = grabbedEntity.posX;
			dx = 0;
			partner.changeState(327680, 204);
			partner.posY = posY;
		}

		return true;
	}

	private boolean tryRelease() {
		boolean result = false;

		// This never acts while rising (dy < 0).
		if (dy < 0) return false;

		if (blockedAhead || blocker != null) {
			setVelY(0);
			result = true;
		}

		return result;
	}

	private boolean tryBlock() {
		boolean trigger = false;

		if (hasStateBit(-2147483648)) return false;

		if (cooldownA == 8 && moveFlags == 65536 && (autoTurn || dirty)) trigger = true;
		else if (lives == 8 && moveFlags == 131072 && (dy > 0 && hasStateBit(33554432) || !hasStateBit(33554432)) && !hasStateBit(512)) trigger = true;

		if (trigger) changeState(262144, 20, 0);

		return trigger;
	}

	private boolean tryTimedAction() {
		if (GameScreen.isBusy()) return false;

		if (isFactory() && !hasStateBit(65536) && (blocker == null || blocker.kind != 29)) {
			// Key 5 restarts the countdown. Only more than 2000 accumulated frameElapsed with
			// finishedFlag set fires the action.
			if (GameCanvas.isKeyPressed(5)) timer = 0;

			if (finishedFlag) {
				timer += GameCanvas.frameElapsed;

				if (timer > 2000L) {
					stop();
					changeState(393216, 51);
					changeState2(137, direction, 2);
					timer = 0L;

					return true;
				}
			}
			return false;
		}

		return false;

	}

	private static boolean noneActive() {
		if (activeCount <= 0) return true;

		return false;
	}

	private boolean isSpecial(boolean needFlag) {
		if (kind == 41 && (!needFlag || hasFlag(0x2)) && actionId == 1009) return true;

		return false;
	}

	private boolean hasMatchingTarget() {
		Engine pt = allHead;

		while (pt != null) {
			// Peers are flagged 0x1000, kind 41, in action 1009 or 1010, with attributes[7] equal
			// to this actor's speed.
			if (pt.hasFlag(0x1000) && pt != this && pt.kind == 41 && (pt.actionId == 1009 || pt.actionId == 1010) && pt.attributes[7] == speed) return true;

			pt = pt.escort;
		}

		return false;
	}

	/**
	 * With applyDelay, every matching peer's timer is reloaded from its attributes[14], and the
	 * result is always true. Without it, the result is false while any matching peer's timer is
	 * still running.
	 */
	private boolean allowOthers(boolean applyDelay) {
		Engine pt = allHead;

		while (pt != null) {
			if (pt.hasFlag(0x1000) && pt != this && pt.kind == 41 && (pt.actionId == 1009 || pt.actionId == 1010) && pt.attributes[7] == speed) {
				if (applyDelay) pt.timer = pt.attributes[14];
				else if (pt.timer > 0L) return false;
			}

			pt = pt.escort;
		}

		return true;
	}

	private void runAction() {
		if (isAirborne() && hasFlag(0x4)) {
			switch (actionId) {
			case 1000: notifyTarget();break;
			case 1001:
				if (tickTimer() && attributes[10] == 3) changeState(0, 1003, 0);
				break;
			case 1004:
				if (rectsOverlap(bounds, player.bounds) && canAct) {
					changeState(0, 1005, 0);

					Engine ctrlActor = findActor(attributes[7], false);

					if (ctrlActor != null) {
						if (ctrlActor.attributes[10] == 14) ctrlActor.changeState(0, 1016, 0);
						else ctrlActor.changeState(0, 1002, 0);

						setStateBit(2);
						isDebugMode = true;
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
						resetGlobalState();
						clearFlag(0x100);
						ctrlActor.clearFlag(0x100);
					}
					break;
				}
			case 1012:
				if (isActionDone()) player.clearStateBit(2);
				break;
			case 1011: {
					if (player.actionId == 47) {
						timer -= GameCanvas.frameElapsed;

						if (timer < 0L) timer = 0L;
						else if (timer > 5000L) {
							queueAction(77, 2);
							changeState(0, 1012);
							clearOrder();
							timer = 0L;
							player.target = null;
							player.setStateBit(2);
							elapsedTicks = 30;
						}

						if (timer == 0L) {
							player.queueAction(49, -10001);
							player.changeState(393216, 0);
							partner.queueAction(49, -10001);
							partner.changeState(524288, 15);
							player.setStateBit(268435456);
						}
					}
					else if (resolveVertical(player) && GameCanvas.absValue(tileX - player.tileX) <= 15) {
						if (player.isCarrier()) setOrder(this, -1, 0, 2);
						else {
							setOrder(this, 1, 0, 1);
							player.target = this;
							player.setStateBit(268435456);
						}
					}
					else {
						clearOrder();
						player.clearStateBit(268435456);
						partner.clearStateBit(268435456);

						if (player.target == this) player.target = null;
					}

					notifyTarget();

					// The return skips the resolveVertical call after the switch.
					return;
				}
			case 1014:
				resolveVertical(player);
				followLeader();
				notifyTarget();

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
				resolveVertical(player);

				if (attributes[10] == 8) {
					if (rectsOverlap(player.hitBox, hitBox)) {
						if (!player.hasStateBit(16)) {
							setOrder(player, -1, -1, 4);
							notifyTarget();
							// The break skips clearOrder while the player lacks state bit 16.
							break;
						}

						changeState(0, 1008, 0);
						player.clearStateBit(16);
					}

					clearOrder();
				}

				notifyTarget();

				break;
			}

			if (actionId <= 1005) resolveVertical(player);

			return;
		}

		switch (actionId) {
		case 1004:
			if (rectsOverlap(bounds, player.bounds) && canAct) {
				if (hasMatchingTarget()) {
					if (allowOthers(false)) {
						changeState(0, 1005, 0);
						setStateBit(2);
						timer = attributes[8];
					}
				}
				else changeState(0, 1005, 0);
			}

			break;
		case 1005: {
				if (hasMatchingTarget() && tickTimer()) {
					allowOthers(true);
					changeState(0, 1004, 0);
					clearStateBit(2);
				}

				int uiIdx;

				// The item is used only when it exists and neither flag 0x4 nor 0x1 is set on it.
				// The return then skips the rest of this frame's handling.
				if ((uiIdx = GameScreen.findItemIndex(attributes[15])) >= 0 && (GameScreen.itemFlags[uiIdx] & 0x4) == 0 && (GameScreen.itemFlags[uiIdx] & 0x1) == 0) {
					GameScreen.useItem(uiIdx);
					return;
				}

				break;
			}
		case 1054:		// 0x41E
			tickSwap();

			if (rectsOverlap(bounds, player.bounds)) player.performAction(1, this);

			if (hasStateBit(4096) && attributes[13] <= 0) {
				changeState(0, 1055, 0);

				return;
			}

			break;
		case 1009:
		case 1010:
			if (attributes[7] == -1) {
				if (tickTimer()) tickSwap();
			}
			else {
				Engine ctrlActor2;

				if ((ctrlActor2 = findActor(attributes[7], false)) == null) return;

				if (ctrlActor2.hasStateBit(2)) planMove(true);
				else if (tickTimer()) {
					if (attributes[16] == 0) planMove(false);
					else stop();
				}
			}

			// This reads as (player lacks bit 256 and flag 0x2 is set) or the player is below top
			// plus attrHalf.
			if (!player.hasStateBit(256) && hasFlag(0x2) || player.tileY > bounds[1] + attrHalf(player.bounds)) {
				resolveOverlap(player);

				if (actionId == 1010) {
					if (rectsOverlap(player.bounds, bounds) && Math.abs(player.tileY - tileY) < bounds[3] - bounds[1]) {
						Engine ctrlActor2;
						if ((ctrlActor2 = findActor(attributes[15], false)) != null) {
							if (rectsOverlap(player.bounds, ctrlActor2.bounds) && Math.abs(player.tileY - ctrlActor2.tileY) < ctrlActor2.bounds[3] - ctrlActor2.bounds[1]) player.performAction(1, this);
						}
					}
				}
			}

			pushAside(player);

			// carry the player and partner along while standing on this actor
			if (player.blocker != null && player.blocker == this) {
				player.posX += GameCanvas.mulFixed(dx, GameScreen.moveScale);
				player.posY += GameCanvas.mulFixed(dy, GameScreen.moveScale);

				player.tileY = GameCanvas.fromFixed(player.posY);
				player.tileX = GameCanvas.fromFixed(player.posX);

				partner.posX += GameCanvas.mulFixed(dx, GameScreen.moveScale);
				partner.posY += GameCanvas.mulFixed(dy, GameScreen.moveScale);

				partner.tileY = GameCanvas.fromFixed(partner.posY);
				partner.tileX = GameCanvas.fromFixed(partner.posX);
			}

			break;
		}
	}

	private void checkChildHits() {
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

				if (sibling.dx != 0) {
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

	private void pushAside(Engine other) {
		// Shift binds looser than plus, so this is the vertical midpoint; top 40 and bottom 64
		// give 52. Only a non-blocked other above that line, whose box overlaps and whose centre
		// lies strictly inside the horizontal span, is handled.
		if (other.blocker != null || other.tileY >= (isSpecial(false) ? bounds[1] + attrHalf(other.bounds) : bounds[1] + bounds[3] >> 1)
				|| !rectsOverlap(other.bounds, bounds) || other.tileX <= bounds[0] || other.tileX >= bounds[2]) return;

		if (other.actionId >= 100 && other.actionId <= 105 && (other.tileX < bounds[0] || other.tileX > bounds[2])) {
			if (other.tileX <= tileX && other.dx > 0) {
				other.tileX = tileX - ((other.bounds[2] - other.bounds[0]) / 2) - ((bounds[2] - bounds[0]) / 2);
				if (other.dy > 0) other.setVelX(0);
			} else if (other.tileX > tileX && other.dx < 0) {
				other.tileX = tileX + ((other.bounds[2] - other.bounds[0]) / 2) + ((bounds[2] - bounds[0]) / 2);
				if (other.dy > 0) other.setVelX(0);
			}

			other.posX = GameCanvas.toFixed(other.tileX);
			return;
		} else if (other.moveFlags == 65536 || other.moveFlags == 131072) {
			other.blocker = this;
			other.tileY = bounds[1];
			if (!isSpecial(false)) other.stop();
			other.posY = GameCanvas.toFixed(other.tileY);
		}
	}

	private boolean isOnFloor() {
		int tile;

		computeBounds();
		// Tiles are 12 units wide, so tileX 30 falls in column 2. The tile is sampled one unit
		// below the bottom edge. Values below 1, and 9, count as no floor.
		if ((tile = tileAt((tileX / 12), (bounds[3] + 1) / 12)) < 1 || tile == 9) return false;
		else return true;
	}

	private void resolveOverlap(Engine other) {
		int reach;

		if (other.actionId == 54) return;

		reach = bounds[3] - bounds[1];

		if (isAirborne()) reach = 12;

		if (kind == 7) reach = bounds[3] - bounds[1];
		else if (kind == 11) {
			if (other.dy != 0) reach = 36;
		}
		else if (kind == 27 && actionId == 1021) reach = other.bounds[3] - other.bounds[1];

		// The ternary binds before the subtraction, so for a special actor the other's top edge is
		// compared with the reach unchanged, and otherwise the vertical distance between the two
		// actors is compared.
		if (rectsOverlap(other.bounds, bounds) && Math.abs(isSpecial(true) ? other.bounds[1] : other.tileY - tileY) < reach) {
			if (kind == 41 && actionId == 1010 && other.tileY > tileY) {
				if (other.dy < 0) {
					other.tileY = tileY + reach;

					other.posX = GameCanvas.toFixed(other.tileX);
					other.posY = GameCanvas.toFixed(other.tileY);

					other.computeBounds();
					return;
				}
			}

			if (other.tileX <= tileX && (other.dx > 0 || dx < 0)) {
				int tile = tileAt(other.tileX / 12, (other.bounds[3] + 1) / 12), tile2 = tileAt(other.tileX / 12 - 1, (other.bounds[3] + 1) / 12);

				// On tiles 13 or 14, or on 2 next to 14, the other is lowered by half the
				// horizontal overlap. On tile 6 it is lowered by the full overlap. For a left edge
				// of 100 and another's right edge of 105, that is |100-105+1| = 4, halved to 2.
				if (tile == 13 || tile == 14 || tile == 2 && tile2 == 14) {
					other.tileY += Math.abs(bounds[0] - other.bounds[2] + 1) >> 1;
					other.setVelY(1);
				}
				else if (tile == 6) {
					other.tileY += Math.abs(bounds[0] - other.bounds[2] + 1);
					other.setVelY(1);
				}

				other.tileX = bounds[0] - (other.bounds[2] - other.tileX) + 1;

				// A kind 8 actor leaves the horizontal speed of an other that is in move mode
				// 131072 with action 100 or 101 untouched. A kind 11 actor never zeroes it.
				if (kind != 8 ||
						other.moveFlags != 131072 || other.actionId < 100 || other.actionId > 101) {
					if (kind != 11) other.setVelX(0);
				}
			} else if (other.tileX > tileX && (other.dx < 0 || dx > 0)) {
				int tile = tileAt(other.tileX / 12, (other.bounds[3] + 1) / 12), tile2 = tileAt(other.tileX / 12 - 1, (other.bounds[3] + 1) / 12);

				if (tile == 12 || tile == 11 || tile == 2 && tile2 == 11) {
					other.tileY += Math.abs(bounds[2] - other.bounds[0] - 1) >> 1;
					other.setVelY(1);
				}
				else if (tile == 5) {
					other.tileY += Math.abs(bounds[2] - other.bounds[0] - 1);
					other.setVelY(1);
				}

				other.tileX = bounds[2] + (other.tileX - other.bounds[0]) - 1;

				if (kind != 8 || other.moveFlags != 131072 || other.actionId < 100 || other.actionId > 101) {
					if (kind != 11) other.setVelX(0);
				}
			}
			else if (isSpecial(true)) {
				if (other.tileY > tileY && other.dy < 0) {
					other.tileY = tileY + (bounds[3] - bounds[1]) + (attrHalf(other.bounds) << 1);
					other.setVelY(0);
				} else if (dy > 0 && other.tileY > tileY && other.dy == 0) other.performAction(1, this);
			}

			other.posX = GameCanvas.toFixed(other.tileX);
			other.posY = GameCanvas.toFixed(other.tileY);
			other.computeBounds();

			if (other.moveFlags == 65536 && other.actionId == 43) {
				other.changeState(131072, 45, 0);

				if (kind == 26 && (actionId >= 1000 && actionId <= 1003)) {
					changeState(0, 1031, 0);
					timer = 3000L;
				}
			}

			if (!isAirborne()) return;

			// Airborne actors also keep the other a full reach above or below, depending on which
			// way it moves.
			if (other.tileY <= tileY && other.dy > 0) other.tileY = tileY - reach;
			else if (other.tileY > tileY && other.dy < 0) other.tileY = tileY + reach;

			other.posY = GameCanvas.toFixed(other.tileY);
		}
	}

	private boolean resolveVertical(Engine other) {
		int height;
		int left, top, right, bottom;

		if (other.actionId == 54) return false;

		height = other.hitBox[3] - other.hitBox[1];

		left = hitBox[0];
		top = hitBox[1];
		right = hitBox[2];
		bottom = hitBox[3];

		if (rectsOverlap(other.hitBox, hitBox)) {
			if (overlapsBox(hitBox, other)) return false;

			boolean flagA = false;

			// The other is pushed out sideways by half its own width, but only if its height puts
			// it level with this box and the two close on each other.
			if (other.tileX < left && other.tileY < bottom + height && (other.dx > 0 || dx < 0)) {
				flagA = true;
				other.tileX = left - ((other.hitBox[2] - other.hitBox[0]) / 2);
			} else if (other.tileX > right && other.tileY < bottom + height && (other.dx < 0 || dx > 0)) {
				flagA = true;
				other.tileX = right + ((other.hitBox[2] - other.hitBox[0]) / 2);
			}

			if (flagA) {
				other.posX = GameCanvas.toFixed(other.tileX);
				other.computeBounds();
			}
		}

		// This second pass runs after the horizontal push and the bounds recompute above, so the
		// vertical test uses the pushed box. It returns true whenever the boxes still overlap,
		// even if no snap applied.
		if (rectsOverlap(other.hitBox, hitBox)) {
			if (overlapsBox(hitBox, other)) return false;

			// Subtracting this frame's fall gives where the other stood last frame. It is snapped
			// onto the top edge only if it was above this actor's centre then. The else branch
			// snaps it to the bottom edge plus its own height if it was below.
			if (other.tileY > top && other.tileY - GameCanvas.mulFixed(GameCanvas.fromFixed(other.dy), GameScreen.moveScale) < tileY && other.tileX < right + 20 && other.tileX > left - 20 && (other.dy > 0 || dy < 0)) other.tileY = top;
			else if (other.tileY < bottom + height && other.tileY - GameCanvas.mulFixed(GameCanvas.fromFixed(other.dy), GameScreen.moveScale) > tileY && other.hitBox[0] < right && other.hitBox[2] > left && (other.dy < 0 || dy > 0)) other.tileY = bottom + height;

			other.posY = GameCanvas.toFixed(other.tileY);

			return true;
		}

		return false;
	}

	/**
	 * Exact edge contact while moving along the other axis counts as grazing. The callers then
	 * return false without pushing, so sliding along a wall or floor is not treated as a
	 * collision.
	 */
	private static boolean overlapsBox(int[] box, Engine other) {
		if (box[0] == other.hitBox[2] && other.dy != 0
				|| box[2] == other.hitBox[0] && other.dy != 0
				|| box[1] == other.hitBox[3] && other.dx != 0
				|| box[3] == other.hitBox[1] && other.dx != 0) return true;

		return false;
	}

	private void updateNearby() {
		switch (actionId) {
		case 1001:
		case 1000:
			if (rectsOverlap(attackBoundsB, player.bounds)) {
				if (!player.hasStateBit(128) && !player.hasStateBit(256)) player.performAction(1, this);

				changeStateById(-1, 0);
			} else if (player.target != null && rectsOverlap(attackBoundsB, player.target.bounds))
				changeStateById(-1, 0);
			else {
				// An airborne actor in move mode 393216 ends only on tile 2. Otherwise any tile of
				// 1 or more other than 4 and 8 ends it.
				if (isAirborne() && moveFlags == 393216) {
					if (tileAt(tileX / 12, tileY / 12) == 2) changeStateById(-1, 0);
				}
				else {
					if (tileAt(tileX / 12, tileY / 12) >= 1 && tileAt(tileX / 12, tileY / 12) != 8 && tileAt(tileX / 12, tileY / 12) != 4) changeStateById(-1, 0);
				}

				if (actionId == 1001) setVelY(dy + gravityStep);
			}

			break;
		}
	}

	private void updateFrame() {
		if (isAirborne()) {
			moveFlags = 393216;
			alignToGrid();

			if (actionId == 1000 || actionId == 1001 || actionId == 1003 || actionId == 1007 || actionId == 1008 || actionId == 1032) updateAi();
			else if (actionId == 1031) checkBlockingUnit();
			else if (actionId == 1005 && tickTimer()) changeState(0, 1032, 0);

			if (actionId == 1000 || actionId == 1001 || actionId == 1005) tryAttackTarget(player);

			if (actionId != 1007 && actionId != 1008) resolveOverlap(player);

			if (actionId == 1002 || actionId == 1006) {
				applyVelocity(actionCode, direction);
				checkBlockingUnit();
			}

			return;
		}

		switch (actionId) {
		case 1011:
		case 1008:
			int[] arrA = new int[4];
			int deltaA;

			// player's box shifted by half of this frame's fall
			deltaA = GameCanvas.fromFixed(GameCanvas.mulFixed(player.dy, GameScreen.moveScale)) >> 1;

			arrA[0] = player.bounds[0];
			arrA[1] = player.bounds[1] + deltaA;
			arrA[2] = player.bounds[2];
			arrA[3] = player.bounds[3] + deltaA;

			if (rectsOverlap(bounds, arrA) && player.dy > 0 && player.tileX > bounds[0] && player.tileX < bounds[2]) {
				changeStateById(-1, 0);
				// The player lands centred, one unit below the top edge. Left 24 and right 48 give
				// x 36.
				player.tileX = bounds[0] + bounds[2] >> 1;
				player.tileY = bounds[1] + 1;
				player.setPosition(GameCanvas.toFixed(player.tileX), GameCanvas.toFixed(player.tileY));
				player.changeState(131072, 109, 0);
			}

			break;
		}
	}

	private void onRemove() {
	}

}
