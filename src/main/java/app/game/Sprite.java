package app.game;

import app.board.MainCanvas;
import app.gfx.Animation;
import javax.microedition.lcdui.Graphics;

/**
 * Enemies, NPCs and scripted objects of a level (GameCanvas.sprites and GameCanvas.effects).
 *
 * <p>state is the animation word (setAnimType):
 * <pre>
 *   0x0000FFFF animation index (plus facing when 0x100000 is set)
 *   0x00010000 frozen: animTime does not advance
 *   0x00080000 busy (scripts test state & 0x40080000 for "idle")
 *   0x00100000 directional: facing (0 down, 1 up, 2 left, 3 right) is added to the index
 *   0x00200000 hold: stop at the last frame instead of looping
 *   0x00400000 locked: the AI does not replace this animation (reset() unlocks)
 *   0x00800000 attacking (player: no action or weapon switch)
 *   0x01000000 drawn from the shared sheet (the player's) instead of the own one
 *   0x08000000 hurt, 0x10000000 dead (player: no input)
 *   0x20000000 lying: no shadow
 *   0x40000000 final animation: when it has played the unit is done
 * </pre>
 * flags (MapUnit.flags): low byte 2 active, 3 linked partner active, 4 dead, 7 removed;
 * 0x100 hidden, 0x200 no health bar, 0x400 no update, 0x800 not solid, 0x1000 counts for a
 * blast combo, 0x2000 not listed for drawing; 0x40000 no health bar (script); 0x200000 keeps
 * updating off screen; tasks set by scripts: 0x10000000 move to moveParams[0..1] px
 * (moveParams[2] != 0: through walls), 0x1000000 approach target to moveParams[0] px, 0x800000
 * shoot target moveParams[3] times (0: once), 0x400000 walk to moveParams[0..1] px at
 * moveParams[2] px/s (0: own speed) then wait moveParams[3] ms; 0x20000000 held by a script (no
 * AI); 0x4000000 enemy side (player shots only), 0x8000000 friendly side (enemy shots only).
 *
 * <p>attributes (typeFlags): low byte kind (1 soldier, 2 NPC, 3 object, 4 linked partner, 18
 * spawner, 22 turret); 0x100 and 0x1000 not counted as defeated, 0x200 mechanical (sparks, not
 * reset on activation), 0x400 directional sheet (idle, walk, attack at defaultFrame + 0, 4, 8,
 * plus facing), 0x800 always updated, 0x8000 has a linked partner, 0x10000 flat (drawn later,
 * keeps its start time), 0x800000 alarm device, 0x1000000 low health bar, 0x2000000 no
 * shadow, 0x4000000 / 0x8000000 enemy / friendly side (copied to flags), 0x10000000 no hit
 * marks, 0x20000000 target marker drawn over it.
 */
public class Sprite extends MapUnit {

	/** Sprites spawned by spawners since the last reset (scripts reset it on activation). */
	public static int spawnCount;

	/** Sizes taken from the player sheet by GameCanvas.prepareLevel (not used in play). */
	public static int barWidth;

	public static int barHeight;

	/*
	 * Type tables, one entry per type (the level file's sprite type byte):
	 *
	 *  t  kind  what                      typeIds typeFrames typeSizes typeFlags           typeAnchors
	 *  0   1    soldier (enemy)              5       0        8 x 8   dir, enemy           60 hp, 24 px/s
	 *  1   2    NPC (friendly)               6       0        8 x 8   dir, friendly, 0x100 100 hp, 20 px/s
	 *  2   3    scripted object (crate)      7       0       10 x 10  mechanical, 0x1000   40 hp
	 *  3  18    spawner (enemy, param s)     8       0       16 x 12  mechanical, 0x1000   200 hp
	 *  4  22    turret (enemy, partner 5)    9       0       10 x 10  mechanical, 0x8000   150 hp
	 *  5   4    turret gun (linked partner)  9       4        4 x 4   dir, no shadow       1 hp
	 *  6   3    alarm device                10       0        8 x 8   mech., 0x1000, alarm 30 hp
	 *
	 * typeIds: sheet id in the image cache (bank 0). typeFrames: default (idle) animation.
	 * typeSizes: box width << 8 | height, pixels. typeFlags: attributes. typeAnchors: speed
	 * px/s << 16 | max health. The partner of a kind-k owner (attributes 0x8000) is type
	 * linkedTypeBase + k - 16; only the turret has one.
	 */
	public static int[] typeIds;

	public static int[] typeFrames;

	public static int[] typeSizes;

	public static int[] typeFlags;

	public static int[] typeAnchors;

	public static int linkedTypeBase;

	/**
	 * Damage per blast kind (MapUnit.modeFlags & 0xffff): 0 knife, 1 pistol, 2 rifle, 3 shotgun,
	 * 4 flamer, 5 heavy gun, 6 grenade or explosion, 7 soldier shot, 8 turret shot.
	 */
	public static int[] blastDamage;

	/** Per weapon 0..6: ammo given when it is first picked up (-1: uses none). */
	public static int[] clipAmmo;

	/** Per weapon 0..6: most clips it can hold (-1: endless clips, no clip pickups). */
	public static int[] maxClips;

	public int id;

	public int attributes;

	/** max << 16 | current */
	public int health;

	/** fixed point; the turret's sweeping aim, the player's target point */
	public int aimX;

	public int aimY;

	public Sprite target;

	public Animation anim;

	public Animation shared;

	public int animTime;

	public int defaultFrame;

	public int[] moveParams;

	/** fixed point pixels per second */
	public int speedX;

	public int speedY;

	public int speed;

	public int cooldown;

	public int facing;

	/** the level file's argument: spawner period in seconds */
	public int param;

	public int timer;

	/** pixels at which the player is noticed */
	public int sight;

	public Sprite linked;

	public int[] items;

	public Sprite(int modeFlags, int frame, int id, int size, int attributes, int stats, int param) {

		super(modeFlags);
		this.id = id;
		this.defaultFrame = frame;
		this.attributes = attributes;
		this.param = param;
		// For example, 0x808 gives an 8 x 8 px box, 8192 fixed on each side.
		boxW = (size >> 8 & 0xff) << 10;
		boxH = (size & 0xff) << 10;
		// Max and current from the same value. For example, 60 * 0x10001 is 0x003C003C.
		health = (stats & 0xffff) * 0x10001;
		// For example, 24 px/s becomes 24576 fixed px/s.
		speed = (stats >>> 16) << 10;
		// Turrets notice the player at 140 px, others at 100.
		sight = (attributes & 0xff) == 22 ? 140 : 100;
		moveParams = new int[4];
		state = idleWord();
		flags = 2 | sideFlags();
	}

	public static void initSprites() {

		typeIds = new int[] { 5, 6, 7, 8, 9, 9, 10 };
		typeFrames = new int[] { 0, 0, 0, 0, 0, 4, 0 };
		typeSizes = new int[] { 0x808, 0x808, 0xa0a, 0x100c, 0xa0a, 0x404, 0x808 };
		typeFlags = new int[] { 1 | 0x400 | 0x4000000,
				2 | 0x400 | 0x100 | 0x8000000, 3 | 0x200 | 0x1000,
				18 | 0x200 | 0x1000 | 0x4000000,
				22 | 0x200 | 0x8000 | 0x4000000, 4 | 0x400 | 0x100 | 0x2000000,
				3 | 0x200 | 0x1000 | 0x800000 };
		typeAnchors = new int[] { 24 << 16 | 60, 20 << 16 | 100, 40, 200, 150, 1, 30 };
		// -1, so the turret (kind 22) gets partner type -1 + 22 - 16 = 5, the turret gun.
		linkedTypeBase = 5 - (22 - 16);
		blastDamage = new int[] { 40, 25, 20, 45, 12, 30, 120, 12, 20 };
		clipAmmo = new int[] { -1, 11, 29, 5, 49, 99, 2 };
		maxClips = new int[] { -1, -1, 4, 4, 3, 8, 4 };
		spawnCount = 0;
	}

	/** The sprite with script id id: GameCanvas.sprites first, then effects; null if none. */
	public static Sprite byId(int id) {

		// Negative ids are never searched, as sprites without a script id use -1.
		for (int k = 0; k < 2 && id >= 0; k++) {
			Sprite[] a = k == 0 ? GameCanvas.sprites : GameCanvas.effects;
			for (int i = 0; a != null && i < a.length; i++) {
				if (a[i] != null && a[i].id == id) {
					return a[i];
				}
			}
		}
		return null;
	}

	/**
	 * A new active sprite of type at fixed point fx, fy, put in a free GameCanvas.sprites slot
	 * (empty, or a removed or dead sprite without script id or partner); null when there is none.
	 * Its sheet is taken from a sprite of the same type, else the player's.
	 */
	public static Sprite spawnAt(int type, int fx, int fy) {

		Sprite[] a = GameCanvas.sprites;
		int slot = -1;
		Animation sheet = null;
		for (int i = 0; a != null && i < a.length; i++) {
			Sprite s = a[i];
			// A slot is free when it is empty, or when it has no script id and no partner and is
			// removed or dead.
			if (s == null || s.id < 0 && s.linked == null
					&& ((s.flags & 0xff) == 7 || (s.flags & 0xff) == 4)) {
				if (slot < 0) {
					slot = i;
				}
			}
			// The last sprite found with the same attributes lends its sheet, so types with
			// identical attributes share one.
			if (s != null && s.attributes == typeFlags[type] && s.anim != null) {
				sheet = s.anim;
			}
		}
		if (slot < 0) {
			return null;
		}
		Sprite s = new Sprite(33554432, typeFrames[type], -1, typeSizes[type],
				typeFlags[type], typeAnchors[type], 0);
		Animation player = GameWorld.unit == null ? null : GameWorld.unit.anim;
		s.setAnim(sheet != null ? sheet : player, player);
		s.setFixed(fx, fy);
		// The spawned sprite keeps updating off screen.
		s.flags |= 0x200000;
		a[slot] = s;
		return s;
	}

	private final int sideFlags() {
		// Enemies get 0x1000 (counts for a blast combo), others 0x200 (no health bar). For
		// example, a soldier gets 0x4000000 | 0x1000.
		return attributes & 0xc000000
				| ((attributes & 0x4000000) != 0 ? 0x1000 : 0x200);
	}

	private final int idleWord() {
		return defaultFrame | ((attributes & 0x400) != 0 ? 0x100000 : 0);
	}

	final void setFixed(int fx, int fy) {
		fixedX = fx;
		fixedY = fy;
		posX = fx >> 10;
		posY = fy >> 10;
	}

	/** The own sheet, or the shared one when state has 0x1000000. */
	public final Animation sheet() {
		return (state & 0x1000000) != 0 && shared != null ? shared : anim;
	}

	public void setAnim(Animation sheet, Animation shared) {

		anim = sheet;
		// Without a shared sheet, the own sheet stands in for it.
		this.shared = shared != null ? shared : sheet;
		// Flat sprites start at a random time from randomRange(0, 1000).
		animTime = (attributes & 0x10000) != 0 ? MainCanvas.randomRange(0, 1000) : 0;
	}

	/**
	 * Shows animation frame: the default one goes back to the idle animation, any other is locked
	 * against the AI until reset().
	 */
	public void setAnimFrame(int frame) {

		state = frame == defaultFrame ? idleWord() : frame | 0x400000;
		animTime = 0;
	}

	/** Sets the animation word (see the class comment); the time restarts when it changes. */
	public void setAnimType(int packed) {

		// Setting the same word does not restart the animation.
		if (state != packed) {
			state = packed;
			animTime = 0;
		}
	}

	/** The animation index drawn for the current word and facing. */
	public int nextFrameIndex() {
		// For example, state 4 | 0x100000 facing right (3) draws index 7.
		return (state & 0xffff) + ((state & 0x100000) != 0 ? facing : 0);
	}

	final int duration() {
		Animation a = sheet();
		int i = nextFrameIndex();
		// An unknown index gives 0, so hold and end checks pass at once.
		return a == null || a.durations == null || i >= a.durations.length ? 0
				: a.durations[i];
	}

	/** AI pose: 0 idle, 1 walk, 2 attack, 3 hurt (directional sheets only), unless locked. */
	final void pose(int p) {
		if ((state & 0x400000) == 0) {
			// p << 2 picks idle 0, walk 4, attack 8 or hurt 12, plus facing.
			setAnimType(defaultFrame
					+ ((attributes & 0x400) != 0 ? p << 2 | 0x100000 : 0));
		}
	}

	final void animStep(int step) {
		if ((state & 0x10000) == 0) {
			animTime += step;
		}
		// A held animation stops its time at the duration.
		if ((state & 0x200000) != 0 && animTime > duration()) {
			animTime = duration();
		}
	}

	/** Drops the items as pickups around the sprite, once. */
	public void setOpen() {

		if (items == null) {
			return;
		}
		int n = items.length;
		for (int i = 0; i < n; i++) {
			MapUnit p = GameCanvas.freePickup();
			p.resetBounds();
			// Items are spaced 10 px apart, centred, 4 px below. For example, three items sit at
			// -10, 0 and +10 px. Only the low 16 bits of an item are used.
			p.place(posX + (i * 2 - n + 1) * 5, posY + 4, items[i] & 0xffff, false);
			p.state |= 0x80000000;
		}
		// Cleared so the items drop only once.
		items = null;
	}

	/** Back to the AI: tasks, target and movement cleared, idle animation (0x20000000 stays). */
	public void reset() {

		// Clears the tasks 0x10000000, 0x1000000, 0x800000 and 0x400000, and 0x200000. The script
		// hold 0x20000000 stays.
		flags &= ~0x11e00000;
		speedX = 0;
		speedY = 0;
		target = null;
		timer = 0;
		cooldown = 0;
		state = idleWord();
		animTime = 0;
		if ((attributes & 0xff) == 22) {
			animate();
		}
	}

	/** Makes a removed or waiting sprite active again (script bits kept), with health if dead. */
	public void activate() {

		setFlags(2, false);
		flags |= sideFlags();
		if ((health & 0xffff) == 0) {
			// The OR only restores the max because the current half is 0 here. For example,
			// 0x00C80000 becomes 0x00C800C8.
			health |= health >>> 16;
		}
	}

	/** Dark levels: the player is noticed only close by until the sprite is alerted. */
	public void initPaused() {
		sight = 24;
	}

	/** Restarts the animation; a turret also starts its aim sweep in front of it. */
	public void animate() {

		animTime = 0;
		if ((attributes & 0xff) == 22) {
			aimX = fixedX;
			aimY = fixedY + (24 << 10);
			cooldown = 1000;
		}
	}

	/** Takes damage; at 0 health the sprite dies (death animation, items dropped). */
	public void flash(int damage, boolean blast) {

		// Only active sprites take damage.
		if ((flags & 0xff) != 2 || damage <= 0) {
			return;
		}
		int cur = (health & 0xffff) - damage;
		if (cur > 0) {
			health = health & 0xffff0000 | cur;
			// Once hit, sight goes back to 100, undoing the dark-level 24.
			sight = 100;
			if (target == null && (flags & 0x4000000) != 0) {
				target = GameWorld.unit;
			}
			return;
		}
		health &= 0xffff0000;
		// Sprites with 0x100, 0x800 or 0x1000 in their attributes are not counted or scored.
		if ((attributes & 0x1900) == 0) {
			GameCanvas.defeatedCount++;
			// each defeat scores; one within 2 s of play after the one before is a combo as well
			GameCanvas.baseBonus++;
			GameCanvas.baseScore += 100;
			// lastDefeat starts at -2000, so a first defeat at time 0 gives 2000, which is not a
			// combo.
			if (GameCanvas.elapsedTime - GameWorld.unit.lastDefeat < 2000) {
				GameCanvas.comboBonus++;
				GameCanvas.comboScore += 100;
			}
			GameWorld.unit.lastDefeat = GameCanvas.elapsedTime;
		}
		if ((attributes & 0x800000) != 0) {
			GameCanvas.alarmCount--;
		}
		setFlags(0x804 | flags & 0x1000, true);
		flags |= 0x40000;
		// 0x21E80000 (busy, hold, locked, attacking, shared sheet, lying) plus animation 90, the
		// corpse, or 1 for a wrecked alarm device.
		setAnimType((attributes & 0x800000) == 0 ? 568852570 : 568852481);
		speedX = 0;
		speedY = 0;
		target = null;
		setOpen();
		if ((attributes & 0x8000) != 0 && linked != null) {
			// 12039 is 0x2F07: removed, with the hidden, no bar, no update, not solid and not
			// listed bits.
			linked.setFlags(12039, true);
		}
	}

	/** Same as flash: takes damage. */
	public void setFrameImage(int damage, boolean blast) {
		flash(damage, blast);
	}

	public void release() {

		anim = null;
		shared = null;
		target = null;
		linked = null;
		items = null;
	}

	/** Starts moving toward x, y (pixels), as the script move task 0x10000000. */
	public boolean moveTo(int x, int y) {

		// A params array shorter than 3 is replaced before indexes 0..2 are written.
		if (moveParams.length < 3) {
			moveParams = new int[4];
		}
		moveParams[0] = x;
		moveParams[1] = y;
		moveParams[2] = 0;
		// The move task, plus updating off screen until it ends.
		flags |= 0x10200000;
		return true;
	}

	public void update(int step) {

		int low = flags & 0xff;
		// Sprites with no update, and removed ones, skip even their animation.
		if ((flags & 0x400) != 0 || low == 7) {
			return;
		}
		animStep(step);
		// Dead sprites (low byte 4) still animate but do nothing else.
		if (low != 2 && low != 3) {
			return;
		}
		if ((cooldown -= step) < 0) {
			cooldown = 0;
		}
		// A partner is low byte 3 with a link but without 0x8000. Its owner also has linked set,
		// and has 0x8000.
		if (low == 3 && linked != null && (attributes & 0x8000) == 0) {
			// linked partner: gone with its owner, otherwise riding on it
			if ((linked.flags & 0xff) != 2) {
				setFlags(12039, true);
				return;
			}
			// A partner running a move or walk task is not pulled back onto its owner.
			if ((flags & 0x10400000) == 0) {
				setFixed(linked.fixedX, linked.fixedY);
			}
			if ((linked.attributes & 0xff) == 22) {
				// The turret gun faces its owner's sweeping aim point.
				face(linked.aimX - fixedX >> 10, linked.aimY - fixedY >> 10);
			}
		}
		// The AI and free movement run only when no task ran and no script holds the sprite.
		if (!runTasks(step) && (flags & 0x20000000) == 0) {
			think(step);
			travel(step, false);
		}
		// A partner moved by a task carries its owner along.
		if (low == 3 && linked != null && (flags & 0x10400000) != 0) {
			linked.setFixed(fixedX, fixedY);
		}
	}

	/** Script tasks (see the class comment); false when there is none. */
	final boolean runTasks(int step) {

		int f = flags;
		if ((f & 0x10000000) != 0) {
			if (arrive(moveParams[0], moveParams[1], speed, moveParams[2] != 0, step)) {
				flags &= ~0x10000000;
			}
		} else if ((f & 0x400000) != 0) {
			if (arrive(moveParams[0], moveParams[1],
					moveParams[2] > 0 ? moveParams[2] << 10 : speed, false, step)
					&& (moveParams[3] -= step) <= 0) {
				flags &= ~0x400000;
			}
		} else if ((f & 0x1000000) != 0) {
			// The approach stops at no less than 12 px.
			if (target == null || distTo(target) <= (moveParams[0] > 12 ? moveParams[0] : 12)) {
				flags &= ~0x1000000;
				speedX = 0;
				speedY = 0;
				pose(0);
			} else {
				head(target.fixedX, target.fixedY, speed);
				pose(1);
				// A blocked approach goes through walls instead of stopping.
				if (!travel(step, false)) {
					travel(step, true);
				}
			}
		} else if ((f & 0x800000) != 0) {
			// No target is treated as removed (7), which ends the task.
			int t = target == null ? 7 : target.flags & 0xff;
			if (t != 2 && t != 3) {
				flags &= ~0x800000;
			} else if (cooldown == 0) {
				face(target.posX - posX, target.posY - posY);
				pose(2);
				// Turrets and their guns fire kind 8, everything else kind 7. Friendly sprites'
				// shots hit sprites, the others hit the player.
				shoot(target.posX, target.posY, (attributes & 0xff) == 22
						|| (attributes & 0xff) == 4 ? 8 : 7,
						(flags & 0x8000000) != 0 ? 0x8000000 : 0x10000000);
				cooldown = 800;
				// A count of 0 still fires once: it becomes -1 and ends the task.
				if (--moveParams[3] <= 0) {
					flags &= ~0x800000;
				}
			}
		} else {
			return false;
		}
		// The off-screen flag 0x200000 is kept only while a task remains.
		if ((flags & 0x11c00000) == 0) {
			flags &= ~0x200000;
		}
		return true;
	}

	/** AI by kind, when no task runs and no script holds the sprite. */
	private final void think(int step) {

		GameWorld p = GameWorld.unit;
		// 0x7fff means never seen: no player, the editor, or a dead player.
		int d = p == null || GameCanvas.isEditor || (p.state & 0x10000000) != 0 ? 0x7fff
				: distTo(p);
		boolean sees = d < sight;
		switch (attributes & 0xff) {
		case 1:
			speedX = 0;
			speedY = 0;
			if (!sees) {
				pose(0);
				break;
			}
			// Once the player is seen, sight widens to 100, even on dark levels.
			sight = 100;
			face(p.posX - posX, p.posY - posY);
			// The soldier fires within 70 px with a randomised aim, closes in beyond 40 px, and
			// otherwise idles once the attack pose has had 400 ms.
			if (d < 70 && cooldown == 0) {
				shoot(p.posX + MainCanvas.randomRange(-3, 4), p.posY
						+ MainCanvas.randomRange(-3, 4), 7, 0x10000000);
				cooldown = 1200;
				pose(2);
			} else if (d > 40) {
				head(p.fixedX, p.fixedY, speed);
				pose(1);
			} else if (cooldown < 800) {
				pose(0);
			}
			break;
		case 2:
			if (sees && d < 30) {
				face(p.posX - posX, p.posY - posY);
			}
			pose(0);
			break;
		case 18:
			if (sees && spawnCount < 4
					&& (timer += step) > (param > 0 ? param * 1000 : 4000)) {
				timer = 0;
				// The new soldier appears one box height below the spawner.
				if (spawnAt(0, fixedX, fixedY + boxH) != null) {
					spawnCount++;
				}
			}
			break;
		case 22:
			if (sees) {
				// The aim moves at most 40 fixed per ms on each axis. For example, 50 ms moves it
				// 2000, about 2 px, or roughly 39 px/s.
				int s = 40 * step;
				aimX += clampTo(p.fixedX - aimX, s);
				aimY += clampTo(p.fixedY - aimY, s);
				// The turret fires only when its aim is within 6 px of the player on both axes.
				if (cooldown == 0 && Math.abs(p.fixedX - aimX) < 6 << 10
						&& Math.abs(p.fixedY - aimY) < 6 << 10) {
					shoot(aimX >> 10, aimY >> 10, 8, 0x10000000);
					cooldown = 900;
				}
			}
			break;
		default:
			break;
		}
	}

	private static final int clampTo(int v, int max) {
		return v > max ? max : v < -max ? -max : v;
	}

	/** Distance in pixels (0x7fff when far off). */
	final int distTo(Anchor a) {
		int dx = a.posX - posX;
		int dy = a.posY - posY;
		// Capping each axis at 1000 px keeps dx * dx + dy * dy far inside int range.
		if (Math.abs(dx) > 1000 || Math.abs(dy) > 1000) {
			return 0x7fff;
		}
		return dx == 0 && dy == 0 ? 0 : MainCanvas.isqrt(dx * dx + dy * dy);
	}

	/** Faces along dx, dy: 0 down, 1 up, 2 left, 3 right. */
	final void face(int dx, int dy) {
		if (dx != 0 || dy != 0) {
			// Ties go to the vertical directions.
			facing = Math.abs(dx) > Math.abs(dy) ? dx < 0 ? 2 : 3 : dy < 0 ? 1 : 0;
		}
	}

	/** Sets speedX/speedY toward the fixed point tx, ty at sp (fixed px/s) and faces it. */
	final void head(int tx, int ty, int sp) {
		// Whole pixels, so being within 1 px of the target counts as there.
		int dx = tx - fixedX >> 10;
		int dy = ty - fixedY >> 10;
		if (dx == 0 && dy == 0) {
			speedX = 0;
			speedY = 0;
			return;
		}
		int d = MainCanvas.isqrt(dx * dx + dy * dy);
		// For example, sp 24576 with dx 3, dy 4 (d 5) gives speedX 14745 and speedY 19660.
		speedX = sp * dx / d;
		speedY = sp * dy / d;
		face(dx, dy);
	}

	/**
	 * Walks toward x, y (pixels) at sp; true once there. A walk that is stuck goes through so a
	 * scripted move always ends.
	 */
	final boolean arrive(int x, int y, int sp, boolean ghost, int step) {
		int tx = x << 10;
		int ty = y << 10;
		int dx = tx - fixedX >> 10;
		int dy = ty - fixedY >> 10;
		if (dx == 0 && dy == 0
				|| (sp * step / 1000 >> 10) >= MainCanvas.isqrt(dx * dx + dy * dy)) {
			// When the target is blocked and not ghost, the sprite stays where it is but still
			// counts as arrived.
			if (ghost || canPlaceAt(tx, ty)) {
				setFixed(tx, ty);
			}
			speedX = 0;
			speedY = 0;
			pose(0);
			return true;
		}
		head(tx, ty, sp);
		pose(1);
		// When blocked, the walk goes through so it cannot stall.
		if (!travel(step, ghost)) {
			travel(step, true);
		}
		return false;
	}

	/** Moves by speedX/speedY for step ms, each axis only where canPlaceAt allows (unless ghost). */
	final boolean travel(int step, boolean ghost) {
		// For example, speed 24576 over 50 ms moves 1228 fixed, about 1.2 px.
		int mx = speedX * step / 1000;
		int my = speedY * step / 1000;
		boolean moved = false;
		int maxX = GameCanvas.worldWidthFixed - 1;
		int maxY = GameCanvas.worldHeightFixed - 1;
		// Each axis is tested on its own, so a move blocked on one axis still slides along the
		// other.
		if (mx != 0 && fixedX + mx >= 0 && fixedX + mx <= maxX
				&& (ghost || canPlaceAt(fixedX + mx, fixedY))) {
			fixedX += mx;
			moved = true;
		}
		if (my != 0 && fixedY + my >= 0 && fixedY + my <= maxY
				&& (ghost || canPlaceAt(fixedX, fixedY + my))) {
			fixedY += my;
			moved = true;
		}
		posX = fixedX >> 10;
		posY = fixedY >> 10;
		return moved;
	}

	/**
	 * Fires a line shot of blast kind from here toward x, y (pixels), stopped by decor (see
	 * GameCanvas.traceLine); side 0x8000000 hits sprites, 0x10000000 the player and effects.
	 */
	final void shoot(int x, int y, int kind, int side) {
		int w = GameCanvas.worldWidth - 1;
		int h = GameCanvas.worldHeight - 1;
		// The end point is first clamped to the world in pixels. traceLine returns the stop point
		// packed as x << 16 | y.
		int end = GameCanvas.traceLine(posX, posY, x < 0 ? 0 : x > w ? w : x,
				y < 0 ? 0 : y > h ? h : y);
		MapUnit fx = GameCanvas.freeFx();
		// The low 16 bits are the blast kind (the blastDamage index); side picks who is hit.
		fx.modeFlags = 0x80000000 | side | kind;
		fx.setFlags(2, true);
		fx.state = 0x80000000 | 0xfff080;
		fx.posX = posX;
		// The shot starts 4 px above the sprite's point.
		fx.posY = posY - 4;
		fx.destX = end >>> 16 & 0x7fff;
		fx.destY = end & 0xffff;
		fx.fixedX = fx.destX << 10;
		fx.fixedY = fx.destY << 10;
		fx.startTime = GameCanvas.frameTick;
	}

	public void render(Graphics graphics) {

		if ((flags & 0x100) != 0) {
			return;
		}
		Animation a = sheet();
		int i = nextFrameIndex();
		if (a == null || a.durations == null || i >= a.durations.length) {
			return;
		}
		int t = animTime;
		// A held animation draws at duration - 1, so the last frame is shown rather than what
		// frameOf gives at the end.
		if ((state & 0x200000) != 0 && t >= a.durations[i]) {
			t = a.durations[i] - 1;
		}
		int x = posX - GameCanvas.cameraX;
		int y = posY - GameCanvas.cameraY;
		a.draw(x, y, i, a.frameOf(i, t < 0 ? 0 : t));
		if ((GameCanvas.toggleFlags & 4) != 0) {
			// the Hit boxes cheat
			MainCanvas.resetClip();
			graphics.setColor(0xffff00);
			// The box is centred on the point. For example, boxW 8192 is drawn 8 px wide, starting
			// 4 px left.
			graphics.drawRect(x - (boxW >> 11), y - (boxH >> 11), boxW >> 10, boxH >> 10);
		}
		if ((attributes & 0xff) == 22 && (flags & 0xff) == 2) {
			// the turret's aim line
			MainCanvas.resetClip();
			graphics.setColor(0xff2020);
			graphics.drawLine(x, y - 4, (aimX >> 10) - GameCanvas.cameraX,
					(aimY >> 10) - GameCanvas.cameraY);
		}
	}
}
