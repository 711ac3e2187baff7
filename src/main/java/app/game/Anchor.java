package app.game;

/**
 * Anything placed on the map. posX/posY are pixels, fixedX/fixedY the same point in fixed point
 * (<<10). The box, boxW x boxH (<<10), is centred on that point. state is the owner's own word
 * (frame or animation word, see MapUnit and Sprite).
 */
public abstract class Anchor {

	public int posX;

	public int posY;

	public int fixedX;

	public int fixedY;

	public int state;

	public int boxW;

	public int boxH;

	/**
	 * The sprites of GameCanvas.sprites and GameCanvas.effects whose boxes overlap this box (a
	 * blast). Removed (flags low byte 7) and non-solid (flags 0x800: dead, linked partner) sprites
	 * are left out. The array ends at the first null.
	 */
	public Sprite[] collectSprites() {

		Sprite[] a = GameCanvas.sprites;
		Sprite[] b = GameCanvas.effects;
		int na = a == null ? 0 : a.length;
		int nb = b == null ? 0 : b.length;
		// One slot more than both lists together, so even when every sprite is hit the list still
		// ends with a null.
		Sprite[] hit = new Sprite[na + nb + 1];
		int n = 0;
		for (int i = 0; i < na + nb; i++) {
			Sprite s = i < na ? a[i] : b[i - na];
			if (s != null && s != this && (s.flags & 0xff) != 7
					&& (s.flags & 0x800) == 0
					&& Math.abs(s.fixedX - fixedX) < (s.boxW + boxW) >> 1
					&& Math.abs(s.fixedY - fixedY) < (s.boxH + boxH) >> 1) {
				hit[n++] = s;
			}
		}
		return hit;
	}

	/**
	 * The first entry of list, other than this, whose box contains the fixed point fx, fy. For
	 * MapUnits only solid, present ones count: flags low byte 7 (removed) and flags 0x800
	 * (dead, placed effect, linked partner) are passed over.
	 */
	public Anchor findAt(Anchor[] list, int fx, int fy) {

		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				Anchor e = list[i];
				if (e != null && e != this && contains(e, fx, fy)) {
					if (e instanceof MapUnit) {
						int f = ((MapUnit) e).flags;
						if ((f & 0xff) == 7 || (f & 0x800) != 0) {
							continue;
						}
					}
					return e;
				}
			}
		}
		return null;
	}

	/** The player (GameWorld.unit), alive and not this, covers the fixed point fx, fy. */
	public boolean isBlockedAt(int fx, int fy) {

		GameWorld u = GameWorld.unit;
		return u != null && u != this && (u.flags & 0xff) != 7
				&& (u.state & 0x10000000) == 0 && contains(u, fx, fy);
	}

	/**
	 * The comparison is strict, so a point exactly on the box edge is outside.
	 */
	static final boolean contains(Anchor e, int fx, int fy) {
		return Math.abs(fx - e.fixedX) < e.boxW >> 1
				&& Math.abs(fy - e.fixedY) < e.boxH >> 1;
	}
}
