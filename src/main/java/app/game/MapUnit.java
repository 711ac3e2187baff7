/*
 * A map object that works in one of two modes chosen by bit 31 of modeFlags. With bit 31 set it is
 * a timed shot or blast: update glides it from a start to an end position packed into destX and
 * destY and then calls place to land it, and render draws the flight, bursts sparks and damages
 * overlapping sprites. With bit 31 clear it is a plain animated or still picture on one of two
 * layers. The fields state, startTime, destX and destY are reused as phase bits, timers and packed
 * coordinates, so their meaning depends on which phase render and update find. The tile queries
 * read GameCanvas.tileMap, where each map cell holds the 2-bit flag pairs of a 2x2 block of
 * 10-pixel tiles in bits 8-15, and applyPerk turns the low 16 bits of state into a pickup effect.
 */
package app.game;

import app.board.MainCanvas;
import app.gfx.Animation;
import javax.microedition.lcdui.Graphics;

public class MapUnit extends Anchor {

	public int startTime;

	public int destY;

	public int destX;

	public int flags;

	public int modeFlags;

	public MapUnit(int modeFlags) {

		this.modeFlags = modeFlags;
		// Bit 31 or bit 24 starts the unit with flags 12039, bit 23 alone gives flags 2, and any
		// other mode leaves flags at 0.
		if ((modeFlags & 0x81000000) != 0) {

			setFlags(12039, true);

		} else if ((modeFlags & 0x800000) != 0) {

			setFlags(2, true);
		}
	}

	public void render(Graphics graphics) {

		// Flags 12039 is 0x2F07, which has both this bit and 0x400 set, so setFlags(12039, true)
		// hides the unit here and also stops update.
		if ((flags & 0x100) != 0) {
			return;
		}

		Sprite sprite1;
		if ((modeFlags & 0x80000000) != 0) {

			MainCanvas.resetClip();
			// State bit 31 clear means the burst phase that place starts.
			if ((state & 0x80000000) == 0) {

				// Type 1 bursts delta / 20 sparks each frame, so a 60 ms frame gives 3, while any
				// other type spawns one spark and hides itself.
				if ((state & 0xFFFF) == 1) {

					MainCanvas.resetClip();
					for (int i = MainCanvas.delta / 20; --i >= 0;)
						GameCanvas
								.spawnSpark(posX, posY, 16777087, MainCanvas
										.randomRange(18, 20));
				} else {
					GameCanvas
							.spawnSpark(posX, posY, 16756224, MainCanvas
									.randomRange(9, 12));
					setFlags(12039, true);
				}

				// Bit 29 is set only by place with blast, and damage waits until more than 100
				// ticks after landing; clearing the bit at the end applies it just once.
				if ((state & 0x20000000) != 0
						&& GameCanvas.frameTick - startTime > 100) {

					Sprite[] anim = collectSprites();
					int event = 0;
					// The scan ends at the first null entry of collectSprites.
					for (int k = 0; k < anim.length
							&& (sprite1 = anim[k++]) != null;) {

						// Sprites flagged 0x4000000 are hit only when modeFlags has bit 27, and
						// those flagged 0x8000000 only when it has bit 28.
						if (((modeFlags & 0x8000000) != 0 || ((sprite1.flags & 0x4000000) == 0))
								&& ((modeFlags & 0x10000000) != 0 || ((sprite1.flags & 0x8000000) == 0))) {
							sprite1.setFrameImage(
									Sprite.blastDamage[modeFlags & 0xFFFF], true);
						}

						if ((sprite1.flags & 0x1000) != 0
								&& (modeFlags & 0x8000000) != 0) {
							event++;
						}
					}
					// the player, on no side, is caught as well
					sprite1 = GameWorld.unit;
					// Boxes overlap when the centre gap is under half the summed sizes; two 7168
					// boxes give a 7168 limit, which is 7 pixels.
					if (Math.abs(sprite1.fixedX - fixedX) < (sprite1.boxW + boxW) >> 1
							&& Math.abs(sprite1.fixedY - fixedY) < (sprite1.boxH + boxH) >> 1) {
						sprite1.setFrameImage(Sprite.blastDamage[modeFlags & 0xFFFF], true);
					}

					// Three or more sprites flagged 0x1000 hit by one blast call tryUnlock(3).
					if (event >= 3) {

						GameCanvas.instance.tryUnlock(3);
					}

					state &= 0xdfffffff;
				}
			} else {

				// State bit 31 set means the flight phase, drawn here while update moves the unit.
				if ((modeFlags & 0x40000000) != 0) {

					// In linear flight startTime counts down from 1000, so the shadow offset
					// shrinks to zero as the unit lands.
					int i = (state & 0x1FFFFFFF) * startTime / 1000;
					graphics.setColor(1447186);
					graphics.fillArc(
							posX - GameCanvas.cameraX - 5,
							posY + i - GameCanvas.cameraY - 2, 11, 5, 0, 360);
					// The height is a parabola over the remaining time, peaking at startTime 500
					// with 500 * 500 * 40 / 250000 = 40 pixels.
					i = startTime * (1000 - startTime) * 40 / 250000;
					GameWorld.unit.anim.draw(posX - GameCanvas.cameraX, posY
							- GameCanvas.cameraY - i, 91, GameWorld.unit.anim
							.frameOf(91, GameCanvas.frameTick & 0xffff));
				} else if ((modeFlags & 0x20000000) != 0) {

					GameCanvas.spawnSpark(posX, posY, 16756224, MainCanvas
							.randomRange(9, 12));

				} else {

					// The low 24 bits of state hold the line colour.
					graphics.setColor(state & 0xFFFFFF);
					graphics.drawLine(posX - GameCanvas.cameraX, posY
							+ 0 - GameCanvas.cameraY, destX - GameCanvas.cameraX,
							destY - GameCanvas.cameraY);

					// Flags with low byte 8 make update wait for destX, which is set below, before
					// disabling the unit.
					setFlags(2056, true);
					sprite1 = null;
					if ((modeFlags & 0x8000000) != 0) {
						sprite1 = (Sprite) findAt(GameCanvas.sprites, fixedX,
								fixedY);
					}
					if ((modeFlags & 0x10000000) != 0) {
						// When isBlockedAt reports the point, GameWorld.unit is taken as the
						// target instead of the effects list.
						if (isBlockedAt(fixedX, fixedY)) {
							sprite1 = GameWorld.unit;
						} else {
							sprite1 = (Sprite) findAt(GameCanvas.effects,
									fixedX, fixedY);
						}
					}

					if (sprite1 != null) {
						GameCanvas.spawnHitSparks(posX, posY, sprite1);
						if ((sprite1.flags & 0x10000000) == 0) {
							sprite1.setFrameImage(Sprite.blastDamage[modeFlags
									& 0xFFFF], false);
						}
					}
					// State 0 leaves the flight phase, so the next render takes the burst branch.
					state = 0;
					destX = GameCanvas.frameTick + 500;
					startTime = GameCanvas.frameTick;
				}
			}
		} else {

			// Bit 24 picks sceneLayer over bgLayer; state bit 31 then selects a still cell instead
			// of an animation looped on frameTick.
			Animation sprite2 = (modeFlags & 0x1000000) != 0 ? GameCanvas.sceneLayer
					: GameCanvas.bgLayer;

			if ((state & 0x80000000) == 0) {

				sprite2.draw(posX - GameCanvas.cameraX, posY
						- GameCanvas.cameraY, state & 0xFFFF, sprite2.frameOf(
						state & 0xFFFF, GameCanvas.frameTick & 0xffff));

			} else {
				sprite2.drawCell(posX - GameCanvas.cameraX, posY
						- GameCanvas.cameraY, state & 0xFFFF);
			}
		}
	}

	public void update(int delta) {

		if ((flags & 0x400) != 0) {
			return;
		}

		if ((modeFlags & 0x80000000) != 0) {

			// A unit whose flags have low byte 8 only waits until frameTick passes destX.
			if ((flags & 0xFF) == 8) {
				if (destX < GameCanvas.frameTick) {

					setFlags(12039, false);
				}
			} else if ((modeFlags & 0x60000000) != 0) {

				// Linear flights keep the remaining time out of a fixed 1000 in startTime, while
				// bit 29 packs the remaining time in the low 16 bits and the duration in the high
				// 16.
				boolean linear = (modeFlags & 0x20000000) == 0;
				int remaining = linear ? startTime - delta
						: (startTime & 0xFFFF) - delta;
				int duration = linear ? 1000 : (startTime & 0xFFFF0000) >>> 16;
				// When time runs out the unit lands at the end pixel and calls place with type 1
				// and blast set, which starts the burst and damage.
				if (remaining < 0) {

					int targetX = (posX = destX & 0xFFFF);
					int targetY = (destY & 0xFFFF);

					if (GameData2.vibrationEnabled)
						MainCanvas.vibrate(500);
					place(targetX, targetY, 1, true);
				} else {

					// high half holds the start, low half the end position
					int startX = (destX & 0xFFFF0000) >>> 6;
					// Masking the high half and shifting right by 6 equals (x >> 16) << 10, so
					// both ends become fixed point with 10 fraction bits; a start of 40 and an end
					// of 100 give 40960 and 102400, and with 250 of 1000 left fixedX is 87040, or
					// pixel 85.
					int endX = (destX & 0xFFFF) << 10;
					int startY = (destY & 0xFFFF0000) >>> 6;
					int endY = (destY & 0xFFFF) << 10;
					fixedX = endX - (endX - startX) * remaining / duration;
					fixedY = endY - (endY - startY) * remaining / duration;
					posX = fixedX >> 10;
					posY = fixedY >> 10;
					// The duration is packed back in so the next update can read it again.
					startTime = linear ? remaining : remaining | duration << 16;
				}
			}
		}
	}

	public void setFlags(int flag, boolean set) {
		if (set) {
			flags = flag;
		} else {
			// Clearing keeps bits 16-29, drops bits 30-31 and replaces the low 16 bits with those
			// of flag.
			flags = (flags & 0x3fff0000) | (flag & 0xffff);
		}
	}

	public boolean moveTo(int newX, int newY) {
		fixedX = newX;
		fixedY = newY;
		// Pixel positions are the fixed-point values shifted right by 10.
		posX = fixedX >> 10;
		posY = fixedY >> 10;

		return true;
	}

	public void resetBounds() {
		// 7168 is 7 << 10, a 7-pixel box in fixed point.
		boxW = 7168;
		boxH = 7168;
	}

	// Result: bit 0 = the tile itself is taken, bits 1-4 = probed side,
	// bits 6-18 = tile column, bits 19-31 = tile row; 0 = free.
	public final int findNearbyTile(int fx, int fy) {

		// Points become pixels, and pixels become 10-pixel tiles with tx and ty as the offsets
		// inside a tile.
		int cx = fx >> 10;
		int cy = fy >> 10;

		int tc = cx / 10;
		int tr = cy / 10;
		int tx = cx - (tc * 10);
		int ty = cy - (tr * 10);

		if (isValidTile(tc, tr)) {
			return 1 | ((tc << 6) & 0x7FFC0 | (tr << 19) & ~0x7FFFF);
		}

		// Each value of i probes one corner: bit 0 picks right over left and bit 1 picks down over
		// up.
		int i = 4;
		for (int j = tx, n = ty, col = 0, row = 0, code = 0; i-- != 0;) {
			// boxW >> 11 is half the width in pixels; with 7168 and tx 1 the left probe gives 3 -
			// 1 - 1 = 1 > 0, so it checks column tc - 1, while the right probe gives 3, which is
			// not over 10, and keeps column tc.
			j = (boxW >> 11) - 1 + ((i & 1) == 0 ? -tx : tx);
			n = (boxH >> 11) - 1 + ((i & 2) == 0 ? -ty : ty);

			col = tc + ((i & 1) == 0 ? (j > 0 ? -1 : 0) : (j > 10 ? +1 : 0));
			row = tr + ((i & 2) == 0 ? (n > 0 ? -1 : 0) : (n > 10 ? +1 : 0));

			if (isValidTile(col, row)) {
				// Side bits are 2 left, 4 right, 8 up and 16 down.
				code |= (i & 1) == 0 ? 2 : 4;
				code |= (i & 2) == 0 ? 8 : 16;
				code |= ((col << 6) & 0x7FFC0 | (row << 19) & ~0x7FFFF);
				return code;
			}
		}

		return 0;
	}

	public final boolean isAccessible(int tileX, int tileY, boolean isAir) {
		int tc = tileX / 10;
		int tr = tileY / 10;

		// Each map cell covers 2x2 tiles, and a cell whose low 16 bits are zero is never
		// accessible.
		int tile = GameCanvas.tileMap[tc >> 1][tr >> 1] & 0x0000FFFF;
		if (tile == 0) {
			return false;
		}

		// The tile's quarter selects a 2-bit pair; for tc 3 and tr 2 the shift is 2, so ground
		// tests mask 0x8 and air tests mask 0xC against bits 8-15.
		int flag = (isAir ? 0x3 : 0x2) << (((tc & 1) << 1) | ((tr & 1) << 2));
		return (((tile & 0x0000FF00) >>> 8) & flag) != 0;
	}

	public final boolean isValidTile(int tc, int tr) {

		boolean isValid = true;

		// Tiles off the map or in rows 0-2 count as taken.
		if (tc >= 0 && tc < (GameCanvas.mapCols << 1) - 0 && tr >= 3
				&& tr < (GameCanvas.mapRows << 1) - 0) {
			isValid = (GameCanvas.tileMap[tc >> 1][tr >> 1] & (0x0300 << (((tc & 1) << 1) | ((tr & 1) << 2)))) != 0;
		}

		return isValid;
	}

	public final boolean canPlaceAt(int fx, int fy) {

		// isBlockedAt is checked only for units other than GameWorld.unit.
		return findNearbyTile(fx, fy) == 0 && findAt(GameCanvas.sprites, fx, fy) == null
				&& findAt(GameCanvas.effects, fx, fy) == null
				&& (this == GameWorld.unit || !isBlockedAt(fx, fy))
				&& findAt(GameCanvas.decor, fx, fy) == null;
	}

	public final void applyPerk() {

		// State types 0 and 1 map below zero, and types 16 and 17 become the 14 and 15 that count
		// as special.
		int perkType = (state & 0xFFFF) - 0x0002;
		int originalType = perkType;
		boolean isSpecial = false;
		switch (perkType) {
		case 0x000E:
		case 0x000F:
			isSpecial = true;
			break;
		}

		if (perkType < 0) {
			// A refill happens only when the high and low halves of health differ; otherwise the
			// pickup is left in place.
			if ((GameWorld.unit.health >>> 16) != (GameWorld.unit.health & 0xffff)) {
				GameWorld.unit.refill();
			} else {
				return;
			}
		} else if (perkType >= 0 && perkType <= 6
				|| perkType >= 0x8 && perkType <= 0xb) {
			if (perkType > 6) {
				// Types 8-11 map onto weapons 2-5, so 9 gives weapon 3.
				perkType -= 6;
			}

			if (GameWorld.unit.weapon == perkType) {
				// The active weapon's live counts are stored first so the changes below work on
				// the arrays and are copied back at the end.
				GameWorld.unit.clipsByWeapon[perkType] = GameWorld.unit.clips;
				GameWorld.unit.ammoByWeapon[perkType] = GameWorld.unit.ammo;
			}

			if (GameWorld.unit.ammoByWeapon[perkType] == 0) {
				GameWorld.unit.ammoByWeapon[perkType] = Sprite.clipAmmo[perkType];

				if (Sprite.maxClips[perkType] < 0) {
					GameWorld.unit.clipsByWeapon[perkType] = -1;
				}
			} else if (GameWorld.unit.clipsByWeapon[perkType] != Sprite.maxClips[perkType]) {
				if (Sprite.maxClips[perkType] > 0) {
					GameWorld.unit.clipsByWeapon[perkType]++;

					// Weapon 5 gains one clip plus three more, capped at its maximum.
					if (perkType == 5 && (GameWorld.unit.clipsByWeapon[5] += 3) > Sprite.maxClips[5]) {
						GameWorld.unit.clipsByWeapon[5] = Sprite.maxClips[5];
					}
				}
			} else {
				// A weapon already at full clips returns before the pickup is hidden, so it stays
				// on the map.
				return;
			}

			// Weapon 6 is never passed to unlock but still joins weaponMask below.
			if (perkType != 6 && (GameWorld.unit.weaponMask & (1 << perkType)) == 0) {

				GameWorld.unit.unlock(perkType);
			} else if (GameWorld.unit.weapon == perkType) {
				GameWorld.unit.clips = GameWorld.unit.clipsByWeapon[perkType];
				GameWorld.unit.ammo = GameWorld.unit.ammoByWeapon[perkType];
			}

			GameWorld.unit.weaponMask |= (1 << perkType);
			GameWorld.lentMask &= ~(1 << perkType);
		} else if (perkType == 0x7) {
			GameWorld.unit.lives++;
		} else if (perkType == 0xc) {
			GameCanvas.spawnEffect(posX, posY, true);
		} else if (perkType == 0xd) {
			GameCanvas.treasuresFound++;
			GameCanvas.treasureCount--;
			GameCanvas.treasureScore += 150;
		} else if (perkType == 0xe) {
			GameCanvas.freezeTimer = 10000;
		} else if (perkType == 0xf) {
			GameCanvas.shieldTimer = 8000;
		}

		// The text index uses originalType, so types 3 and 9 show different strings, and type 13
		// appends found/total.
		GameCanvas.instance
				.setMessageBasic(isSpecial ? 0x03 : 0x2, isSpecial ? 750 : 1000,
						MainCanvas.getString(135 + originalType + 0x0001)
								+ (perkType == 0xd ? " (" + GameCanvas.treasuresFound
										+ "/" + GameCanvas.treasureTotal + ")"
										: ""), isSpecial ? 0 : 0, isSpecial ? 0
										: 0, isSpecial ? 0x03 : 0x3);

		setFlags(12039, true);
	}

	public final void place(int x, int y, int typeIndex, boolean blast) {

		this.posX = x;
		this.posY = y;
		fixedX = this.posX << 10;
		fixedY = this.posY << 10;
		// Clearing keeps bits 16-29 and sets the low byte to 8 for update's expiry check.
		setFlags(2056, false);
		this.state = typeIndex;
		fixedY = this.posY << 10;
		// destX is reset to the expiry time, which discards the packed flight coordinates.
		destX = GameCanvas.frameTick;
		destX += 1000;
		// startTime marks the landing time for the 100-tick damage delay in render.
		startTime = GameCanvas.frameTick;

		if (blast) {

			state |= 0x20000000;
			removeNearbyPickups();
		}
	}

	private final void removeNearbyPickups() {

		MapUnit other;

		for (int i = GameCanvas.pickups.length; --i >= 0;) {
			if ((other = GameCanvas.pickups[i]) != null) {
				int dx = other.fixedX - fixedX;
				int dy = other.fixedY - fixedY;
				// The + is applied before the >>, so two 7168 boxes give 7168 - 2048 = 5120, an
				// overlap 2 pixels tighter than render's.
				int rangeX = (other.boxW + boxW >> 1) - 2048;
				int rangeY = (other.boxH + boxH >> 1) - 2048;

				if (Math.abs(dx) < rangeX && Math.abs(dy) < rangeY) {

					other.setFlags(12039, true);
				}
			}
		}
	}
}
