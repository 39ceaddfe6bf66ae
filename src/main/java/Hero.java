/**
 * Runs the player sprite as a per-tick state machine. update reads GameCanvas.keyState, chooses
 * nextState from the current state, applies it through setState, and then sets the camera
 * look-ahead. handleEvent receives touch, release, damage and checkpoint events: it tracks the
 * target sprite being pushed, takes away lives and enters state 19, which update later turns into
 * a respawn or the end of the level. The static items array holds owned powerups and sets the life
 * and energy ceilings in respawn, activateItem, clearPowerups and grantPowerups. The private
 * helpers probe tiles of type 3 around the hitbox and write targetX/targetY in 8-bit fixed point
 * for ledge and jump moves.
 */
public class Hero extends Sprite {
	/** Trạng thái tiếp theo */
	int nextState;
	/** Trạng thái trước đó */
	int prevState;
	/** Thể lực còn lại */
	int energy;
	/** Thể lực tối đa */
	int maxEnergy;
	/** Danh sách vật phẩm Player nắm giữ */
	static byte items[] = new byte[10];
	/** How far the camera looks ahead of the hero, in pixels: sideways by facing, and up or down. */
	static int cameraOffsetX;
	/**
	 * Within this class the vertical offset is only ever set to 43, -43 or the negation of its
	 * current value.
	 */
	static int cameraOffsetY;
	/** Khoá điều khiển */
	static boolean inputLocked = false;
	/** Đã bị tê liệt không? */
	static boolean stunned = false;
	/** Đang bị treo không? */
	boolean hanging = false;
	/** Faced left at the checkpoint? */
	boolean facingLeft;
	/** Lượt chết hiện tại */
	int deaths;
	/** Bộ đếm nháy */
	int blinkTimer;
	/** Yêu cầu đặt lại trạng thái */
	boolean restartRequested = false;

	/** Thời điểm (ms) trước đó chưa cho chuyển sang trạng thái 6 */
	static long cooldownUntil = 0;

	/**
	 * Clears the per-life counters only; lives, the static items and the checkpoint coordinates
	 * are left as they are.
	 */
	void reset() {
		prevState = nextState = 0;
		energy = maxEnergy = 0;
		hanging = facingLeft = false;
		deaths = blinkTimer = 0;
	}

	/**
	 * Makes the current position and facing the checkpoint, then refills from the item tiers: for
	 * example items[0] = 2 gives 5 lives, and items[5] = 1 gives 100 energy.
	 */
	void respawn() {
		SpriteManager.ready = true;
		deaths++;
		checkpointX = posX;
		checkpointY = posY;
		facingLeft = flags[0];
		maxLives = 3 + items[0];
		lives = maxLives;
		maxEnergy = 60 + items[5] * 40;
		energy = maxEnergy;
		cameraOffsetY = -43;
		cameraOffsetX = 60;
		target = null;
	}

	/**
	 * Adds exactly one life and plays state 23; returns false with no effect when lives are
	 * already full.
	 */
	boolean recharge() {
		if (lives >= maxLives) return false;
		setState(23, 1);
		GameCanvas.playSound(3, false);
		GameCanvas.resetInput();
		lives++;
		return true;
	}

	/**
	 * Item 0 only refills lives. An owned item below 6 is refused, and an owned item from 6 to 9
	 * only refills lives that are below the maximum. An unowned item always succeeds: it is marked
	 * owned and refills lives, item 5 also sets energy to 100, and items 6 to 9 raise maxLives,
	 * capping items[0] at 4. Once items[0] is 4, maxLives still grows here, but respawn recomputes
	 * it from items[0].
	 */
	boolean activateItem(int item) {
		if (item == 0) {
			maxLives = 3 + items[0];
			lives = maxLives;
			return true;
		}
		if (items[item] > 0) {
			// Vật phẩm đã sở hữu --> chỉ hồi đầy (không được vượt mốc tối đa)
			if (item < 6 || lives >= maxLives) return false;
			lives = maxLives;
		} else {
			// Vật phẩm chưa sở hữu --> Lấy và hồi đầy (luôn thành công)
			if (item == 5) {
				maxEnergy =  100;
				energy = maxEnergy;
			}
			// Nhóm vật phẩm ID 6..9
			else if (item >= 6) {
				// 1. Tăng mốc tối đa ngay
				maxLives++;
				// 2. Tăng cấp items[0]
				if (items[0] < 4) items[0]++;
			}
			lives = maxLives;
			items[item] = 1;
		}
		setState(24, 1);
		GameCanvas.playSound(4, true);
		GameCanvas.resetInput();
		return true;
	}

	/**
	 * Clamps at zero, so energy 10 drained by 26 returns 0; callers test the result for 0 to end
	 * draining states.
	 */
	int drainEnergy(int amount) {
		energy -= amount;
		if (energy < 0) energy = 0;
		return energy;
	}

	/** Canh chỉnh tọa độ tới mục tiêu */
	void alignToTarget() {
		// Gives the target the hero's speed so they move together. When the facing side's contact
		// is below 3, the hero's leading frame edge is snapped flush against the target's opposite
		// edge; otherwise the target is released through event 2.
		target.moveSpeed = moveSpeed;
		if (flags[0]) {
			if (rightContact < 3) {
				posX = target.posX + ((target.frameBox()[2] - frameBox()[0]) << 8);
				return;
			}
		} else if (leftContact < 3) {
			posX = target.posX + ((target.frameBox()[0] - frameBox()[2]) << 8);
			return;
		}
		handleEvent(2, target);
	}

	/** Xử lý sự kiện va chạm */
	void handleEvent(int eventType, Sprite other) {
		// Event 1 is a touch, 2 a release, 3 damage and 4 a checkpoint; any other type is ignored.
		switch (eventType) {
		case 1:
			if (target == null || !target.equals(other)) {
				target = other;
				setTarget(target);
			}
			// Enters state 4 only from state 1, while facing the other sprite and while its
			// values[0] is positive. The two must be within 4 pixels vertically (4 << 8), and
			// contact on the facing side must be below 3.
			if (flags[0] ^ posX < other.posX && state == 1 && other.values[0] > 0
					&& Math.abs(posY - other.posY) < 4 << 8
					&& (!flags[0] || rightContact < 3) && (flags[0] || leftContact < 3)) {
				setState(4, 1);
				alignToTarget();
			}
			return;
		case 2:
			// Only the current target can be released; releasing any other sprite does nothing.
			if (target != null && target.equals(other)) {
				target.moveSpeed = 0;
				target = null;

				if (state == 12 || state == 13 || state == 4) {
					setState(0, 1);
					return;
				}

				moveTo(1, true);
			}
			return;
		case 3: // Bị thương
			// A nonzero timer (set to 30 after each hit) makes the hero immune, as do states 17
			// and 19.
			if (timer != 0 || state == 17 || state == 19) return;
			// These states hold a target, and it must be let go before the damage state replaces
			// them.
			if (state == 4 || state == 13 || state == 12) {
				target.moveSpeed = 0;
				target = null;
			}

			GameCanvas.hurtCount++;
			if (state == 9) recoil();

			// Lives are taken before the test, so reaching 0 or going below it starts state 19;
			// sound 6 plays only on exactly 0.
			if (--lives <= 0) {
				if (lives == 0) GameCanvas.playSound(6, false);
				System.out.println("over");
				System.out.println("t "+ lives);
				setState(19, 1);
				restartAnim(false);
				GameCanvas.playSound(2, false);
			} else {
				if (state != 16) setState(17, 1);

				// Types 4 and 5 cause no knockback. The sprite held in SpriteManager.staticSprite
				// pushes the hero back only outside states 16, 22 and 3.
				if (other.type != 4 && other.type != 5) {
					if (other.type == 6 && other.equals(SpriteManager.staticSprite)) {
						if (state != 16 && state != 22 && state != 3)
							launch(posX > other.posX);
					} else {
						launch(posX > other.posX);
					}
				}
				// Gives 30 update ticks of immunity; render skips drawing on odd timer values, so
				// the hero blinks.
				timer = 30;
				GameCanvas.playSound(6, false);
				System.out.println("t "+ lives);
			}
			return;
		case 4: // Kích hoạt Checkpoint
			// Stores the checkpoint sprite's position, not the hero's, so a respawn lands on the
			// checkpoint itself.
			checkpointX = other.posX;
			checkpointY = other.posY;
			facingLeft = flags[0];
			SpriteManager.backupState(true);
			return;
		}
	}

	/** Thử kích hoạt khiên */
	private boolean tryShield() {
		// Returns true whenever contact on the facing side is 4, even when the shield is unowned
		// or energy is below 26. This lets state 16 stop handling input there either way.
		if ((flags[0] && rightContact == 4) || (!flags[0] && leftContact == 4)) {
			if (items[3] > 0 && energy >= 26) {
				launch(!flags[0]);
				nextState = 21;
				drainEnergy(26);
			}
			return true;
		}
		return false;
	}

	/** Tìm ô tường phía trước để bám lên */
	private boolean seekLedge() {
		// Probes the tile column 15 pixels beyond the hitbox on the facing side. It scans from as
		// many rows above the hitbox as the hitbox spans, down to its bottom row. A solid tile in
		// the neighbouring column toward the hero aborts the search. The first solid row found
		// must lie within the hitbox rows, not the bottom one. For example, hitbox rows 5 to 7 are
		// scanned from row 3, and a solid row 6 gives targetY one pixel above that tile's top.
		int cx = (posX >> 8) + (flags[0] ? (hitBox[0] - 15) : (hitBox[2] + 15));
		int tileX = cx / GameCanvas.tileWidth;
		int nextTileX = tileX + (flags[0] ? 1 : -1);
		int tileYLower = ((posY >> 8) + hitBox[3]) / GameCanvas.tileHeight;
		int tileYUpper = ((posY >> 8) + hitBox[1]) / GameCanvas.tileHeight;
		int tileYRange = tileYLower - tileYUpper;

		for (int row = tileYUpper - tileYRange; row <= tileYLower; row++) {
			if (GameCanvas.tileType(nextTileX, row) == 3) return false;
			if (GameCanvas.tileType(tileX, row) == 3) {
				if (row < tileYLower && row >= tileYUpper) {
					if (flags[0]) targetX = (tileX + 1) * GameCanvas.tileWidth << 8;
					else targetX = tileX * GameCanvas.tileWidth - 1 << 8;
					// Shift binds after the subtraction, so this is (row * tileHeight - 1) << 8.
					targetY = row * GameCanvas.tileHeight - 1 << 8;
					return true;
				}
				return false;
			}
		}

		// If no tile qualifies, the top corner of a target level with the hero serves instead, but
		// only when the target lies in the facing direction.
		if (target != null) {
			byte[] box = target.frameBox();
			if (posY == target.posY) {
				if ((flags[0] && posX > target.posX)) {
					targetX = target.posX + (box[2] << 8);
					targetY = target.posY + (box[1] << 8);
					return true;
				}
				if (!flags[0] && posX < target.posX) {
					targetX = target.posX + (box[0] << 8);
					targetY = target.posY + (box[1] << 8);
					return true;
				}
			}
		}
		return false;
	}

	/** Tìm mép tường phía trên để nhảy tới */
	private boolean findWallTarget() {
		// Scans up to 3 columns outward from the leading edge, first in the row just above the
		// head and then one row higher. The first solid tile in a row ends that row's scan. It
		// qualifies only if the tile above it and the tile on the hero's side are both open.
		int dir = flags[0] ? -1 : 1;
		byte[] box = frameBox();
		int tx = ((posX >> 8) + (flags[0] ? box[0] : box[2])) / GameCanvas.tileWidth;
		int ty = ((posY >> 8) + box[1]) / GameCanvas.tileHeight - 1;

		for (int r = 0; r < 2; r++) {
			int c = tx;
			for (int i = 0; i < 3; i++) {
				if (GameCanvas.tileType(c, ty) != 3) {
					c += dir;
				} else {
					if (GameCanvas.tileType(c, ty - 1) != 3 && GameCanvas.tileType(c - dir, ty) != 3) {
						if (flags[0]) targetX = (c + 1) * GameCanvas.tileWidth << 8;
						else targetX = c * GameCanvas.tileWidth - 1 << 8;
						targetY = ty * GameCanvas.tileHeight - 1 << 8;
						return true;
					}
					break;
				}
			}
			ty--;
		}
		return false;
	}

	/** Kiểm tra leo mép vực */
	private boolean tryClimbLedge() {
		// Probes 7 pixels past the leading edge and 3 pixels below the top of the hitbox. The tile
		// there must be solid with an open tile above, and the column on the hero's side must be
		// open at both rows.
		int tx = ((posX >> 8) + (flags[0] ? (hitBox[0] - 7) : (hitBox[2] + 7))) / GameCanvas.tileWidth;
		int ty = ((posY >> 8) + hitBox[1] + 3) / GameCanvas.tileHeight;

		if (GameCanvas.tileType(tx, ty) == 3 && GameCanvas.tileType(tx, ty - 1) != 3
				&& GameCanvas.tileType(tx - (flags[0] ? -1 : 1), ty) != 3
				&& GameCanvas.tileType(tx - (flags[0] ? -1 : 1), ty - 1) != 3) {
			if (flags[0]) targetX = (tx + 1) * GameCanvas.tileWidth << 8;
			else targetX = tx * GameCanvas.tileWidth - 1 << 8;
			targetY = ty * GameCanvas.tileHeight - 1 << 8;
			return true;
		}
		return false;
	}

	/** Thử đặt nhân vật vào vị trí đích, hoàn tác nếu bị chắn */
	private boolean tryJumpToTarget() {
		// setState(9, 0) has to come before the probe because the tile check uses the hitbox of
		// state 9. On failure the position and prevState are restored.
		int savedX = posX;
		int savedY = posY;
		posX = targetX;
		posY = targetY;
		setState(9, 0);
		int tx = ((posX >> 8) + (hitBox[0] + hitBox[2])/2) / GameCanvas.tileWidth;
		int ty = ((posY >> 8) + hitBox[3]) / GameCanvas.tileHeight;
		if (GameCanvas.tileType(tx, ty) != 3 && GameCanvas.tileType(tx, ty - 1) != 3) {
			// Facing right, the hero is shifted 2 more pixels forward.
			if (!flags[0]) { posX += 2 << 8; }
			nextState = 9;
			return true;
		}
		posX = savedX;
		posY = savedY;
		setState(prevState, 0);
		return false;
	}

	/**
	 * Drops the hero by the frame height and pushes it back against its facing by half the frame
	 * width plus 4 pixels. For example, a 20-pixel frame moves 14 pixels (3584). It then stands in
	 * state 0 if moveTo(1, true) returns true, and stays falling otherwise.
	 */
	private void recoil() {
		byte[] box = frameBox();
		posY += (box[3] - box[1]) << 8;
		setState(16, 1);
		nextState = 16;
		prevState = 16;
		byte[] charBox = frameBox();
		int recoilAmount = (((charBox[2] - charBox[0]) / 2) + 4) << 8;
		posX += flags[0] ? recoilAmount : -recoilAmount;
		if (moveTo(1, true)) {
			setState(0, 1);
			nextState = 0;
			prevState = 0;
		} else {
			restartAnim(false);
		}
	}

	/**
	 * Checks only the facing side: its contact must be below 3 and probeSide on it must return 0
	 * or less.
	 */
	private final boolean isBlocked() {
		return (flags[0] || rightContact < 3 && probeSide(true) <= 0)
				&& (!flags[0] || leftContact < 3 && probeSide(false) <= 0);
	}

	/**
	 * Always sets nextState: 8 when the attack fires, otherwise 1.
	 */
	private boolean trySpecialAttack() {
		// A value of 3 in GameCanvas.keyState[2] or [3] enables the special attack. When energy is 12
		// or lower, that value is lowered to 2 so it does not retrigger.
		if (items[4] > 0 && (GameCanvas.keyState[2] == 3 || GameCanvas.keyState[3] == 3)) {
			if (energy > 12) {
				nextState = 8;
				return true;
			}
			// Hết sạch thể lực thì cho rụng xuống
			if (GameCanvas.keyState[2] == 3) GameCanvas.keyState[2] = 2;
			else GameCanvas.keyState[3] = 2;
		}
		nextState = 1;
		return false;
	}

	/**
	 * Returns false without doing anything when flags[3] is clear or slot is -1. Otherwise energy
	 * regains 1 each tick.
	 */
	public boolean update(int elapsed, int dir) {
		stunned = false;
		if (!flags[3]) return false;
		if (slot == -1) return false;

		super.update(elapsed, dir);

		if (energy < maxEnergy) energy++;
		if (timer > 0) timer--;
		if (blinkTimer > 0) blinkTimer--;

		// A case that sets nothing leaves the state unchanged, because the state switch is applied
		// only when nextState differs from prevState.
		prevState = nextState = state;
		final int keyUp = GameCanvas.keyState[0];
		final int keyDown = GameCanvas.keyState[1];
		final int keyLeft = GameCanvas.keyState[2];
		final int keyRight = GameCanvas.keyState[3];
		final int keyStrike = GameCanvas.keyState[4];

		switch (prevState) {
			default: break;
			case 14: if (animEnd) { moveSpeed = 0; nextState = 15; GameCanvas.playSound(0, true); } break;
			case 15: if (animEnd) {} break;
			case 5: if (animEnd) { GameCanvas.playSound(15, false); nextState = 0; } break;
			case 6: if (animEnd) nextState = 0; break;
			case 21: if (animEnd) nextState = (energy == 0 ? 16 : 22); break;
			case 8: if (animEnd) nextState = 7; break;
			case 17: case 24: if (animEnd) nextState = 0; break;
			// Waits for the last cell rather than animEnd, then nudges 2 pixels in the facing
			// direction.
			case 10: if (frame >= sheet.cellCounts[state] - 1) { posX += (flags[0] ? -2 : 2) << 8; nextState = 0; } break;
			case 20: if (frame >= sheet.cellCounts[state] - 1) if (!tryJumpToTarget()) recoil(); break;
			// State 23 has no break and falls into state 0, so input is also read on the same
			// tick.
			case 23: if (animEnd) nextState = 0;
			case 0:
				if (!inputLocked) {
					if (phase < 2) nextState = 16;
					else if (keyDown == 1 && phase == 3) {
						if (probeSide(false) == 2) {
							if (SpriteManager.hitsEnemy(targetY >> 8, targetX >> 8, true)) break;
							launch(true); 
						} else if (probeSide(true) == 2) {
							if (SpriteManager.hitsEnemy(targetY >> 8, targetX >> 8, false)) break;
							launch(false);
						} else break;
						posX = targetX; posY = targetY; nextState = 20;
					} else if (keyLeft >= 1 || keyRight >= 1) {
						launch(keyLeft >= 1);
						trySpecialAttack();
					} else if (keyUp == 1) {
						System.out.println("Khi gio1");
						// A ledge found by seekLedge is taken immediately and its animation
						// advanced two cells. A wall found by findWallTarget leads to state 2, and
						// with neither the hero enters state 3.
						if (seekLedge()) {
							posX = targetX; posY = targetY;
							nextState = 10; prevState = 10; setState(10, 1);
							stepAnim(true); stepAnim(true);
						} else if (findWallTarget()) {
							nextState = 2;
						} else nextState = 3;
					} else if (items[1] > 0 && keyStrike > 0 && System.currentTimeMillis() > cooldownUntil) {
						nextState = 6;
					}

					if (restartRequested) {
						restartRequested = false;
						GameCanvas.keyState[4] = 0;
						nextState = 0;
					}
				}
				break;
			case 1:
				if (phase < 2) { nextState = 16; break; }
				if (trySpecialAttack()) break;
				if (keyUp == 1) { nextState = 3; break; }
				// The != binds before ||. The hero returns to 0 when no side key is held, or when
				// the held key disagrees with the facing.
				if (keyLeft < 1 && keyRight < 1 || flags[0] != keyLeft >= 1) nextState = 0;
				break;
			case 9:
				if (keyUp == 1) {
					System.out.println("Khi gio5");
					nextState = 10;
				} else if (keyDown == 1) { hanging = true; recoil(); }
				else {
					// Flipping the offset sticks, because the camera code below leaves
					// cameraOffsetY alone while staying in state 9, unless down is held.
					if (keyStrike == 1) cameraOffsetY = -cameraOffsetY;
				}
				break;
			case 11:
				// Costs 6 energy per tick while regaining 1.
				if (drainEnergy(6) == 0 || keyUp < 2 || phase != 1 || rightContact >= 2 || leftContact >= 2 || stunned) nextState = 16;
				break;
			case 12: case 13: {
				alignToTarget();
				// alignToTarget may have released the target through event 2, so it is checked
				// again here.
				if (target != null) {
					// Thả mục tiêu khi ngừng di chuyển hoặc không còn giữ hướng
					boolean release = false;
					if (moveSpeed == 0) release = true;
					if (state == 12 && ((flags[0] && keyLeft <= 0) || (!flags[0] && keyRight <= 0))) release = true;
					if (!release && state == 13 && ((!flags[0] && keyLeft <= 0) || (flags[0] && keyRight <= 0) || !isBlocked())) release = true;
					
					if (release) {
						nextState = 4;
						target.moveSpeed = 0;
					}
				}
				break;
			}
			case 4:
				if (keyLeft >= 1 || keyRight >= 1) {
					// target is dereferenced without a check, so this relies on it being set while
					// in state 4.
					boolean pulling = (keyLeft >= 1) ? (posX > target.posX) : (posX < target.posX);
					if (pulling) { nextState = 12; }
					else if (isBlocked()) { nextState = 13; }
					else break;
					setState(nextState, 1);
					prevState = nextState;
					alignToTarget();
					break;
				}
				if (keyStrike >= 1 || keyDown >= 1) {
					nextState = 0;
					target.moveSpeed = 0;
					// Steps back a quarter tile against the facing. With 16-pixel tiles that is 4
					// pixels (1024).
					posX += flags[0] ? GameCanvas.tileWidth >> 2 << 8 : -(GameCanvas.tileWidth >> 2) << 8;
					break;
				}
				if (keyUp >= 1 && seekLedge()) {
					System.out.println("Khi gio6");
					posX = targetX;
					posY = targetY;
					nextState = 10;
					prevState = 10;
					setState(10, 1);
					stepAnim(true);
					stepAnim(true);
				}
				break;
			case 7:
				if (phase < 2) {
					nextState = 16;
					byte[] box = frameBox();
					posY += ((box[3] - box[1]) / 2) << 8;
				} else {
					// Continues while energy remains after draining 6 and a side key reads 3;
					// otherwise the hero faces the held key, if any, and returns to 0.
					if (drainEnergy(6) > 0 && (keyLeft == 3 || keyRight == 3)) {} else if (keyLeft < 1 && keyRight < 1) { nextState = 0; } else	{
						launch(keyLeft >= 1); nextState = 0;
					}
				}
				break;
			case 2:
				// Closes one sixteenth of the remaining horizontal distance per tick. For example,
				// a 32-pixel gap (8192) gives a speed of 512.
				moveSpeed = (targetX - posX) / 16;
				if ((tryClimbLedge() || airTime >= 2 || verticalSpeed >= 0) && !tryJumpToTarget()) nextState = 16;
				break;
			case 19:
				if (animEnd && verticalSpeed == 0) {
					if (deaths > 3){
						// Hết lượt: kết thúc
						cMIDlet.canvas.endLevel(false);
					} else {
						// Hồi sinh tại checkpoint
						SpriteManager.backupState(false);
						posX = checkpointX;
						posY = checkpointY;
						launch(facingLeft);
						respawn();
						blinkTimer = 100;

						moveTo(1, true);
						SpriteManager.updateCamera(true);
						setState(23, 1);
					}
				}
				break;
			case 3: case 22:
				// 4608 equals 18 << 8; past that speed, or at zero, the hero switches to state 16
				// and then runs its handling.
				if (verticalSpeed == 0 || verticalSpeed > 4608) {
					setState(16, 1);
					nextState = 16; prevState = 16;
					restartAnim(false);
				}
				// tiếp tục xử lý như trạng thái 16
			case 16:
				// hanging blocks an immediate regrab after dropping from state 9 with down.
				if (tryClimbLedge() && !hanging && tryJumpToTarget()) break;
				if (keyUp == 1) {
					System.out.println("Khi gio3");
					if (tryShield()) {
						hanging = false;
						break;
					} else if (state != 22 && phase == 1 && items[2] > 0) {
						hanging = false; nextState = 11; break;
					}
				}
				// Input handling is skipped while still rising or while phase is below 2.
				if (verticalSpeed < 0 || phase < 2) break;
				hanging = false;
				// After 3 or more ticks in the air, a facing-side contact of 3 or more shifts the
				// hero one tile forward without changing the state; a shorter fall leads to state
				// 5.
				if (airTime >= 3) { if (!flags[0] && rightContact >= 3) { posX += GameCanvas.tileWidth << 8; }
				else if (flags[0] && leftContact >= 3) { posX -= GameCanvas.tileWidth << 8; } }
				else nextState = 5;
				break;
		}

		if (prevState != nextState) {
			setState(nextState, 1);
			if (nextState == 6) {
				GameCanvas.playSound(10, false);
			} else if (nextState == 16) {
				// Entering state 16 moves the hero down 1 pixel and halves the horizontal speed.
				posY += 1 << 8;
				moveSpeed /= 2;
				restartAnim(false);
			} else if (nextState == 0) {
				land(true);
			} else if (nextState == 9 || nextState == 2 || nextState == 3) {
				restartAnim(false);
			}
		}

		// Cập nhật giá trị vận tốc theo trạng thái mới
        if (nextState == 20 || nextState == 16) cameraOffsetY = 43;
        else if (nextState == 9 && prevState == 16) {
            cameraOffsetY = -43;
        } else if (nextState != 9) {
        	if (flags[0]) cameraOffsetX = -60;
            else cameraOffsetX = 60;
            cameraOffsetY = -43;
        }

        // Held input overrides the state-based values above; down wins over left, and left wins over
        // right.
        if (keyDown >= 1) cameraOffsetY = 43;
        else if (keyLeft >= 1) cameraOffsetX = -60;
        else if (keyRight >= 1) cameraOffsetX = 60;
        
		return true;
	}

	public void render(int x, int y) {
		// On odd timer ticks outside a story scene the animation advances without being drawn,
		// which makes the hero blink.
		if (timer % 2 == 1 && GameCanvas.storyIndex < 0) stepAnim(false);
		else super.render(x, y);
	}
	
	/** Xóa sạch vật phẩm theo tầng nhất định */
	public void clearPowerups(int threshold) {
		// Takes away every powerup above the tier. For example, threshold 3 removes items 9, 5, 8,
		// 4 and 7 and keeps 6, 3, 2 and 1. Each removed item from 6 to 9 lowers items[0] by one
		// and recomputes and refills lives.
		if (threshold < 6 && items[9] > 0) {
			items[9] = 0;
			if (items[0] > 0) { items[0]--; maxLives = 3 + items[0]; lives = maxLives; }
		}
		if (threshold < 5) {
			if (items[5] > 0) { items[5] = 0; maxEnergy = 60 + items[5] * 40; energy = maxEnergy; }
			if (items[8] > 0) {
				items[8] = 0;
				if (items[0] > 0) { items[0]--; maxLives = 3 + items[0]; lives = maxLives; }
			}
		}
		if (threshold < 4) {
			if (items[4] > 0) { items[4] = 0; }
			if (items[7] > 0) {
				items[7] = 0;
				if (items[0] > 0) { items[0]--; maxLives = 3 + items[0]; lives = maxLives; }
			}
		}
		if (threshold < 3) {
			if (items[6] > 0) {
				items[6] = 0;
				if (items[0] > 0) { items[0]--; maxLives = 3 + items[0]; lives = maxLives; }
			}
			if (items[3] > 0) { items[3] = 0; }
		}
		if (threshold < 2) {
			if (items[2] > 0) items[2] = 0;
			System.out.println("not wall");
		}
		if (threshold < 1) {
			if (items[1] > 0) items[1] = 0;
		}
	}
	
	/** Cấp vật phẩm theo cấp độ cho trước */
	public void grantPowerups(int level) {
		// Grants each of items 4 to 1 when the level is below that item's index; level 2 grants
		// items 4 and 3. Lives and energy are then set to 6 and 100 without touching items[0] or
		// items[5].
		if (level < 4 && items[4] <= 0) { items[4] = 1; }
		
		if (level < 3 && items[3] <= 0) { items[3] = 1; }
		
		if (level < 2 && items[2] <= 0) { items[2] = 1; }
		
		if (level < 1 && items[1] <= 0) { items[1] = 1; }

		// Luôn hồi đầy mạng và thể lực ở mức tối đa
		maxLives = 6;
		lives = maxLives;
		
		maxEnergy = 100;
		energy = maxEnergy;
	}
}
