package app.game;

import app.board.MainCanvas;
import app.gfx.Animation;

/**
 * The player (GameWorld.unit, made anew on each level load). Its sheet (13; 19 in the editor
 * levels 0 and 7) holds: 0 the editor cursor, 1 a wrecked alarm device (shared, see
 * Sprite.flash), 2-5 idle, 6-9 walk, 10-13 attack, 14-17 hurt (each down, up, left, right), 18
 * death, 90 a corpse (shared), 91 the thrown charge (MapUnit).
 *
 * <p>Weapons 0..6: 0 knife, 1 pistol, 2 rifle, 3 shotgun, 4 flamer, 5 heavy gun, 6 grenades
 * (thrown from the aim mode); -1 none. ammo and clips are the loaded weapon's (weapon 6 while
 * aiming), ammoByWeapon/clipsByWeapon every weapon's; clips -1 is endless. A shot takes one ammo;
 * at 0 ammo it takes a clip and reloads to Sprite.clipAmmo; 0 ammo and 0 clips is empty.
 *
 * <p>The cheats (GameCanvas.toggleFlags): 1 no damage (flash), 2 a shot takes nothing (spend), 8
 * every weapon lent (update), 4 boxes drawn (Sprite.render).
 *
 * <p>flags: 0x8000000 aim mode (walking moves the aim point), 0x80000 kept inside
 * worldMinX..worldMaxX, worldMinY..worldMaxY (script bounds, fixed point).
 */
public class GameWorld extends Sprite {

	public static GameWorld unit;

	/** Per level 0..12: map index, start point index. Level 7 plays map 0 from its second start. */
	public static int[] levelTable = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 0, 1,
			7, 0, 8, 0, 9, 0, 10, 0, 11, 0 };

	public static int worldMinX;

	public static int worldMinY;

	public static int worldMaxX;

	public static int worldMaxY;

	/** Per weapon: reach in pixels and ms between attacks. */
	static final int[] weaponRange = { 12, 120, 140, 60, 40, 130, 100 };

	static final int[] weaponDelay = { 400, 350, 150, 700, 100, 90, 800 };

	public int weapon;

	public int weaponMask;

	public int ammo;

	public int clips;

	public int[] ammoByWeapon;

	public int[] clipsByWeapon;

	/** extra lives; -1 shows none */
	public int lives;

	public int invincibleTimer;

	/**
	 * Story zone the scripts test (condition 13); saved in the slot (a new game starts at 1).
	 * Nothing here changes it.
	 */
	public int zone;

	private int dashTimer;

	/** dash directions: 1 up, 2 down, 4 left, 8 right */
	private int dashDir;

	/** GameCanvas.elapsedTime of the last enemy defeat in this level (Sprite.flash: combos) */
	int lastDefeat = -2000;

	/** The weapons that the All weapons cheat lends (not saved, see GameData2.saveSlot). */
	public static int lentMask;

	public GameWorld() {

		// Frame 2, no script id, a 7 x 7 px box and a directional sheet (0x400). Stats 300 give
		// 300 health, both max and current, and speed 0.
		super(33554432, 2, -1, 0x707, 0x400, 300, 0);
		// Replaces the 2 | 0x200 the Sprite constructor set, leaving the player active only.
		flags = 2;
		weapon = -1;
		ammo = -1;
		clips = 1;
		lives = 3;
		ammoByWeapon = new int[7];
		clipsByWeapon = new int[7];
	}

	private static final int dirX(int facing) {
		return facing == 2 ? -1 : facing == 3 ? 1 : 0;
	}

	private static final int dirY(int facing) {
		return facing == 0 ? 1 : facing == 1 ? -1 : 0;
	}

	public void setAnim(Animation sheet, Animation shared) {

		super.setAnim(sheet, shared);
		if (!GameCanvas.isEditor) {
			state = 2 | 0x100000;
		}
	}

	/** Places the player at fixed point fx, fy, aim point on it. */
	public void setPosition(int fx, int fy) {

		setFixed(fx, fy);
		aimX = fx;
		aimY = fy;
	}

	/** Health back to its maximum. */
	public void refill() {
		// Copies the max in the high half into the low half. For example, 0x012C0050 (300 max, 80
		// left) becomes 0x012C012C.
		health = health & 0xffff0000 | health >>> 16;
	}

	/** A newly owned weapon: into weaponMask and selected. */
	public void unlock(int w) {

		weaponMask |= 1 << w;
		selectWeapon(w);
	}

	/**
	 * Loads weapon w's ammo and clips (the loaded ones are stored first). 6 enters the aim mode
	 * instead, when grenades are owned and left; the aim lasts 3 s unless ended before.
	 */
	public void selectWeapon(int w) {

		boolean aiming = (flags & 0x8000000) != 0;
		// While aiming, ammo and clips hold the grenades, so they are stored back into slot 6
		// rather than into the weapon in hand.
		int cur = aiming ? 6 : weapon;
		if (cur >= 0) {
			ammoByWeapon[cur] = ammo;
			clipsByWeapon[cur] = clips;
		}
		if (w == 6) {
			// Choosing 6 again while aiming does nothing. Clips -1 (endless) counts as grenades
			// left.
			if (!aiming && (weaponMask & 0x40) != 0
					&& (ammoByWeapon[6] > 0 || clipsByWeapon[6] != 0)) {
				flags |= 0x8000000;
				GameCanvas.holdFlags = 2;
				GameCanvas.holdTimer = 3000;
				// The aim point starts 30 px ahead in the facing direction.
				aimX = fixedX + dirX(facing) * (30 << 10);
				aimY = fixedY + dirY(facing) * (30 << 10);
				ammo = ammoByWeapon[6];
				clips = clipsByWeapon[6];
			}
			return;
		}
		// The weapon field is not changed while aiming, so any other choice simply ends the aim
		// mode.
		flags &= ~0x8000000;
		weapon = w;
		if (w < 0) {
			ammo = -1;
			clips = GameCanvas.isEditor ? -1 : 1;
		} else {
			ammo = ammoByWeapon[w];
			clips = clipsByWeapon[w];
		}
	}

	/**
	 * All weapons cheat on: the weapons not owned are lent with what a weapon pickup gives
	 * (MapUnit.applyPerk); off: they are taken back, and a lent one in hand is put away for the
	 * best one owned.
	 */
	private final void lendWeapons() {

		if ((GameCanvas.toggleFlags & 8) != 0) {
			// The weapons not owned; 0x7f covers the seven weapons.
			lentMask = 0x7f & ~weaponMask;
			weaponMask = 0x7f;
			for (int w = 0; w < 7; w++) {
				// Only lent weapons with no stored ammo are filled. Ones with endless clips
				// (maxClips -1) get clips -1.
				if ((lentMask & 1 << w) != 0 && ammoByWeapon[w] == 0) {
					ammoByWeapon[w] = clipAmmo[w];
					if (maxClips[w] < 0) {
						clipsByWeapon[w] = -1;
					}
				}
			}
			if (weapon < 0) {
				selectWeapon(0);
			}
			return;
		}
		weaponMask &= ~lentMask;
		if (weapon >= 0 && (lentMask & 1 << weapon) != 0) {
			// The search starts at 5, so grenades are never chosen (6 would enter the aim mode).
			// If nothing is owned, w ends at -1: no weapon.
			int w = 5;
			while (w >= 0 && (weaponMask & 1 << w) == 0) {
				w--;
			}
			selectWeapon(w);
		}
		// Cleared so that the check in update stops calling here.
		lentMask = 0;
	}

	/** Uses one ammo of weapon w; false when empty. */
	private final boolean spend(int w) {

		if ((GameCanvas.toggleFlags & 2) != 0) {
			return true;
		}
		// Clips -1 is never 0, so a weapon with endless clips never runs empty.
		if (ammo <= 0 && clips == 0) {
			return false;
		}
		if (ammo > 0) {
			ammo--;
		} else {
			// Clips -1 stays -1.
			if (clips > 0) {
				clips--;
			}
			// The shot that takes a clip leaves a full clip, so a clip gives clipAmmo + 1 shots.
			// For example, the pistol's 11 gives 12 shots.
			ammo = clipAmmo[w];
		}
		ammoByWeapon[w] = ammo;
		clipsByWeapon[w] = clips;
		return true;
	}

	/** Knife or bare hands hit in front; a gun fires at the target in reach or straight ahead. */
	public void attack() {

		// No attack while attacking, hurt or dead (state 0x18800000), or in the aim mode.
		if (cooldown > 0 || (state & 0x18800000) != 0 || (flags & 0x8000000) != 0) {
			return;
		}
		int w = weapon;
		// Bare hands (-1) use the knife's delay.
		cooldown = weaponDelay[w < 0 ? 0 : w];
		// Attack animation 10 plus facing, held at its last frame and marked attacking.
		setAnimType(10 | 0x100000 | 0x800000 | 0x200000);
		if (w <= 0) {
			// The blow lands 8 px ahead of the player's centre.
			Anchor a = findAt(GameCanvas.sprites, fixedX + dirX(facing) * (8 << 10), fixedY
					+ dirY(facing) * (8 << 10));
			// Sprites on the friendly side (0x8000000) are not hurt by the blow.
			if (a != null && (((Sprite) a).flags & 0x8000000) == 0) {
				GameCanvas.spawnHitSparks(a.posX, a.posY, (Sprite) a);
				((Sprite) a).setFrameImage(blastDamage[0], false);
			}
			return;
		}
		if (!spend(w)) {
			return;
		}
		int r = weaponRange[w];
		// The target is only used when it is active (low byte 2) and within the weapon's reach.
		if (target != null && (target.flags & 0xff) == 2 && distTo(target) <= r) {
			face(target.posX - posX, target.posY - posY);
			shoot(target.posX, target.posY, w, 0x8000000);
		} else {
			// Otherwise the shot is aimed at full reach straight ahead, for example 140 px for the
			// rifle.
			shoot(posX + dirX(facing) * r, posY + dirY(facing) * r, w, 0x8000000);
		}
	}

	/** In the aim mode: throws a grenade at x, y (pixels). Otherwise walks there. */
	public boolean moveTo(int x, int y) {

		if ((flags & 0x8000000) == 0) {
			return super.moveTo(x, y);
		}
		if (!spend(6)) {
			return false;
		}
		MapUnit fx = GameCanvas.freeFx();
		// The low 16 bits are blast kind 6 (grenade damage). 0x8000000 is the side that hits
		// sprites, as in shoot.
		fx.modeFlags = 0xc8000006;
		fx.setFlags(2, true);
		// The blast box is 40 x 30 px.
		fx.boxW = 40960;
		fx.boxH = 30720;
		fx.state = 0x80000000;
		fx.startTime = 1000;
		// Start and end pixels are packed as start << 16 | end. For example, from x 100 to x 150
		// gives 100 << 16 | 150. The end is masked to 16 bits.
		fx.destX = posX << 16 | x & 0xffff;
		fx.destY = posY << 16 | y & 0xffff;
		fx.posX = posX;
		fx.posY = posY;
		fx.fixedX = fixedX;
		fx.fixedY = fixedY;
		face(x - posX, y - posY);
		return true;
	}

	/** Opens (drops the items of) or targets the sprite in front, or under the editor cursor. */
	public void useAction() {

		cooldown = 300;
		// In the editor the search is at the cursor's own point; in play it is 10 px ahead.
		int d = GameCanvas.isEditor ? 0 : 10 << 10;
		int fx = fixedX + dirX(facing) * d;
		int fy = fixedY + dirY(facing) * d;
		Anchor a = findAt(GameCanvas.sprites, fx, fy);
		if (a == null) {
			a = findAt(GameCanvas.effects, fx, fy);
		}
		if (a != null) {
			Sprite s = (Sprite) a;
			// A sprite with items is opened rather than targeted. setOpen clears items, so using
			// it again targets it.
			if (s.items != null) {
				s.setOpen();
			} else {
				target = s;
			}
		}
	}

	private final void walk(int dx, int dy, int dir) {

		if ((flags & 0x8000000) != 0) {
			// aim mode: the aim point moves, kept within 100 px and the world
			int step = (speed << 1) * MainCanvas.delta / 1000;
			int r = 100 << 10;
			aimX = clamp(aimX + dx * step, fixedX - r, fixedX + r);
			aimY = clamp(aimY + dy * step, fixedY - r, fixedY + r);
			// After the 100 px leash, the aim point is also kept on the map.
			aimX = clamp(aimX, 0, GameCanvas.worldWidthFixed - 1);
			aimY = clamp(aimY, 0, GameCanvas.worldHeightFixed - 1);
			return;
		}
		// Only the pressed axis is set. update zeroes both speeds every frame, so walking needs
		// input each frame.
		if (dx != 0) {
			speedX = dx * speed;
		}
		if (dy != 0) {
			speedY = dy * speed;
		}
		facing = dir;
	}

	private static final int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	public void walkLeft() {
		walk(-1, 0, 2);
	}

	public void walkRight() {
		walk(1, 0, 3);
	}

	public void walkUp() {
		walk(0, -1, 1);
	}

	public void walkDown() {
		walk(0, 1, 0);
	}

	/** A 200 ms run at three times the speed toward dirBit (1 up, 2 down, 4 left, 8 right). */
	public void dash(int dirBit, int oppositeBit) {

		if ((flags & 0x8000000) != 0) {
			return;
		}
		// The opposite bit is cleared and the new one added, so perpendicular dashes combine into
		// a diagonal.
		dashDir = dashDir & ~oppositeBit | dirBit;
		dashTimer = 200;
		facing = dirBit == 1 ? 1 : dirBit == 2 ? 0 : dirBit == 4 ? 2 : 3;
	}

	// editor levels (0 and 7): the cursor flies, see updateEditor
	public void moveUp() {
		speedY = -speed;
	}

	public void moveDown() {
		speedY = speed;
	}

	public void moveLeft() {
		speedX = -speed;
	}

	public void moveRight() {
		speedX = speed;
	}

	/** Editor levels: moves the cursor at twice the speed, through everything, inside the world. */
	public void updateEditor(int delta) {

		if ((cooldown -= delta) < 0) {
			cooldown = 0;
		}
		animStep(delta);
		// Twice the speed, with no canPlaceAt check, clamped only to the world.
		setFixed(clamp(fixedX + (speedX << 1) * delta / 1000, 0,
				GameCanvas.worldWidthFixed - 1), clamp(fixedY + (speedY << 1) * delta
				/ 1000, 0, GameCanvas.worldHeightFixed - 1));
		speedX = 0;
		speedY = 0;
	}

	public void update(int delta) {

		// Each timer counts down by delta and stops at 0.
		if ((GameCanvas.shieldTimer -= delta) < 0) {
			GameCanvas.shieldTimer = 0;
		}
		if ((GameCanvas.freezeTimer -= delta) < 0) {
			GameCanvas.freezeTimer = 0;
		}
		if ((cooldown -= delta) < 0) {
			cooldown = 0;
		}
		if ((invincibleTimer -= delta) < 0) {
			invincibleTimer = 0;
		}
		// Runs only when the cheat and the mask disagree: the cheat is on but some weapon is
		// unowned, or it is off with weapons still lent.
		if ((GameCanvas.toggleFlags & 8) != 0 ? weaponMask != 0x7f : lentMask != 0) {
			lendWeapons();
		}
		animStep(delta);
		if ((state & 0x10000000) != 0) {
			// dead: once the death has played, a life is spent, or the game-over box opens
			if (animTime >= duration() && timer == 0) {
				timer = 1;
				if (lives > 0) {
					lives--;
					activate();
					// The respawn brings 3 s of invincibility.
					invincibleTimer = 3000;
				} else if (GameCanvas.instance != null) {
					GameCanvas.instance.setState(6);
				}
			}
			return;
		}
		// Once a hurt or attack animation has played, the player goes back to idle.
		if ((state & 0x8800000) != 0 && animTime >= duration()) {
			setAnimType(2 | 0x100000);
		}
		if (dashTimer > 0) {
			dashTimer -= delta;
			int s = speed * 3;
			// Right wins over left and down over up when both bits are set.
			speedX = (dashDir & 8) != 0 ? s : (dashDir & 4) != 0 ? -s : 0;
			speedY = (dashDir & 2) != 0 ? s : (dashDir & 1) != 0 ? -s : 0;
			if (dashTimer <= 0) {
				dashDir = 0;
			}
		}
		// The || skips normal movement whenever a script task ran this frame.
		boolean moved = runTasks(delta) || travel(delta, false);
		if ((flags & 0x80000) != 0) {
			// The bounds are shrunk by half the box, so the whole box stays inside.
			setFixed(clamp(fixedX, worldMinX + (boxW >> 1), worldMaxX - (boxW >> 1)),
					clamp(fixedY, worldMinY + (boxH >> 1), worldMaxY - (boxH >> 1)));
		}
		if ((state & 0x8800000) == 0) {
			// Walk or idle pose, but not over an attack or hurt animation.
			pose(moved ? 1 : 0);
		}
		speedX = 0;
		speedY = 0;
		MapUnit[] p = GameCanvas.pickups;
		for (int i = 0; p != null && i < p.length; i++) {
			MapUnit u = p[i];
			// The same overlap test as collectSprites, against every pickup not removed.
			if (u != null && (u.flags & 0xff) != 7
					&& Math.abs(u.fixedX - fixedX) < (u.boxW + boxW) >> 1
					&& Math.abs(u.fixedY - fixedY) < (u.boxH + boxH) >> 1) {
				u.applyPerk();
			}
		}
	}

	/**
	 * Outside the aim mode: targets the nearest enemy in front within 100 px (the aim point
	 * follows it), or aims 40 px ahead.
	 */
	public void updateAim(int delta) {

		Sprite best = null;
		// Only enemies closer than 100 px can be chosen.
		int bestD = 100;
		Sprite[] a = GameCanvas.sprites;
		for (int i = 0; a != null && i < a.length; i++) {
			Sprite s = a[i];
			// Only active enemy-side sprites count.
			if (s == null || (s.flags & 0xff) != 2 || (s.flags & 0x4000000) == 0) {
				continue;
			}
			int dx = s.posX - posX;
			int dy = s.posY - posY;
			// A negative dot product with the facing means behind. Sprites straight to the side
			// (0) count as in front.
			if (dx * dirX(facing) + dy * dirY(facing) < 0) {
				continue;
			}
			int d = distTo(s);
			if (d < bestD) {
				bestD = d;
				best = s;
			}
		}
		target = best;
		if (best != null) {
			aimX = best.fixedX;
			aimY = best.fixedY;
		} else {
			aimX = fixedX + dirX(facing) * (40 << 10);
			aimY = fixedY + dirY(facing) * (40 << 10);
		}
	}

	/** Alive again (health refilled if it ran out), idle, control back. */
	public void activate() {

		setFlags(2, false);
		// Clears the aim mode and the move task.
		flags &= ~0x18000000;
		if ((health & 0xffff) == 0) {
			refill();
		}
		// In the editor the animation stays, with only hurt, dead and final cleared.
		state = GameCanvas.isEditor ? state & ~0x58000000 : 2 | 0x100000;
		animTime = 0;
		timer = 0;
		cooldown = 0;
		dashTimer = 0;
		dashDir = 0;
	}

	/** Takes damage unless invincible or shielded; a blast knocks the player down briefly. */
	public void flash(int damage, boolean blast) {

		if (invincibleTimer > 0 || GameCanvas.shieldTimer > 0 || GameCanvas.isEditor
				|| (GameCanvas.toggleFlags & 1) != 0
				|| (state & 0x10000000) != 0 || damage <= 0) {
			return;
		}
		int cur = (health & 0xffff) - damage;
		if (cur > 0) {
			health = health & 0xffff0000 | cur;
			// The grace period is longer after a blast.
			invincibleTimer = blast ? 1500 : 500;
			if (blast) {
				setAnimType(14 | 0x100000 | 0x8000000 | 0x200000);
			}
			return;
		}
		// Current health goes to 0 but the max is kept, so refill can restore it.
		health &= 0xffff0000;
		flags &= ~0x8000000;
		// The hold set by the aim mode ends with it.
		GameCanvas.holdFlags = 0;
		target = null;
		dashTimer = 0;
		// Death animation 18: dead, final, lying, locked, held and attacking, so no input or
		// action follows.
		setAnimType(18 | 0x10000000 | 0x40000000 | 0x20000000 | 0x400000 | 0x200000
				| 0x800000);
	}
}
