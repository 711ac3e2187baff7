/*
 * Loads tile images and sprite objects a slice at a time, spending about budgetMs per update()
 * call. Callers queue sprite batches with addRequest(), each a pair of parallel arrays of ids and
 * rows, then call update() each frame until it returns true. Each finished batch is kept as
 * previous or retired, and the next load's first update() prunes cached entries those old batches
 * hold that the new ones don't. A sprite's image is stored in tileImages under its image id so
 * later sprites can reuse it.
 */
package app.board;

import app.gfx.Animation;

import javax.microedition.lcdui.Image;

public class ImageCache {

    /**
     * Index of the id array inside each two-row batch; secondLayer indexes the row array.
     */
    private final int firstLayer = 0;
    private final int secondLayer = 1;
    /**
     * Queued sprite batch: [0] holds sprite ids, [1] the row for each; negative ids are skipped.
     */
    protected int[][] pending;
    /**
     * Tile batch with the same layout, loaded before the sprites.
     */
    protected int[][] requested;
    /**
     * Sprite batch of the last finished load, compared against pending by pruneCache.
     */
    protected int[][] previous;
    /**
     * Tile batch of the last finished load, compared against requested by pruneCache.
     */
    protected int[][] retired;
    public Image[][] tileImages;
    public Animation[][] spriteObjects;
    protected int spriteCount;
    protected int tileCount;
    protected int rowCount;
    protected int totalCount;
    protected int progress;
    protected int percent;
    private final int budgetMs;
    protected boolean finished;
    public static ImageCache instance;
    private boolean pruned;

    /**
     * Only the first call's rowCount takes effect; later calls return the existing cache.
     */
    public static ImageCache getInstance(int rowCount) {
        if (instance == null) {
            instance = new ImageCache(rowCount);
        }
        return instance;
    }

    protected ImageCache(int rowCount) {
        this.budgetMs = 100;
        this.tileCount = 26;
        this.spriteCount = 27;
        this.rowCount = rowCount;
        // Tables are sized before the counts change: rowCount x 26 images and rowCount x 27
        // sprites; spriteCount then stays 27 until addRequest sets it.
        this.tileImages = new Image[this.rowCount][this.tileCount];
        this.spriteObjects = new Animation[this.rowCount][this.spriteCount];
        // The 26 columns hold every image number; a fresh cache has no tile images requested.
        this.tileCount = 0;
        reset();
    }

    public int computeProgress() {
        return 0;
    }

    public boolean isReady(long nowMs) {
        return true;
    }

    public void reset() {
        this.progress = 0;
        this.percent = 0;
        // Progress first counts every requested tile, then every sprite, so 2 tiles and 27
        // sprites give a total of 29 steps.
        this.totalCount = tileCount + spriteCount;
        // Clearing pruned lets the next update() prune again for the new request.
        this.pruned = false;
        this.finished = false;
        computeProgress();
    }

    /**
     * The first batch is stored by reference; later ones are appended after existing entries, so
     * with 3 queued and 2 new the new ones sit at indexes 3 and 4. Every call restarts progress
     * from zero.
     */
    public void addRequest(int[][] dataBatch) {
        int[][] items;
        if (this.pending == null) {
            this.pending = dataBatch;
            this.spriteCount = this.pending != null ? this.pending[0].length : 0;
            reset();
            return;
        }
        items = new int[2][dataBatch[0].length + this.pending[0].length];
        System.arraycopy(this.pending[0], 0, items[0], 0, this.pending[0].length);
        System.arraycopy(this.pending[secondLayer], 0, items[1], 0, this.pending[secondLayer].length);
        System.arraycopy(dataBatch[0], 0, items[0], this.pending[0].length, dataBatch[0].length);
        System.arraycopy(dataBatch[1], 0, items[1], this.pending[secondLayer].length, dataBatch[1].length);
        this.pending = items;
        this.spriteCount = this.pending != null ? this.pending[0].length : 0;
        reset();
    }

    public void clearRequests() {
        this.pending = null;
        this.requested = null;
        this.previous = null;
        this.retired = null;
        this.spriteCount = 0;
        this.tileCount = 0;
        reset();
    }

    public void releaseAll() {
        for (int i = 0; i < this.tileImages.length; i++) {
            for (int j = 0; j < this.tileImages[i].length; j++) {
                this.tileImages[i][j] = null;
            }
        }
        for (int i = 0; i < this.spriteObjects.length; i++) {
            for (int j = 0; j < this.spriteObjects[i].length; j++) {
                this.spriteObjects[i][j] = null;
            }
        }
        // The cache drops its references to every object before the collection request.
        System.gc();
    }

    // drops cached entries from the last batch that the new batch no longer needs
    private void pruneCache() {
        if (this.pruned) {
            return;
        }
        if (this.retired != null) {
            for (int i = 0; i < this.retired[firstLayer].length; i++) {
                boolean guard = false;
                if (this.requested != null) {
                    // A retired tile is spared only if the same id and row pair is requested
                    // again.
                    for (int j = 0; !guard && j < this.requested[firstLayer].length; j++) {
                        if (this.retired[firstLayer][i] == this.requested[firstLayer][j] && this.retired[secondLayer][i] == this.requested[secondLayer][j]) {
                            guard = true;
                        }
                    }
                }
                if (!guard) {
                    this.tileImages[this.retired[secondLayer][i]][this.retired[firstLayer][i]] = null;
                }
            }
        }
        if (this.previous != null) {
            for (int i = 0; i < this.previous[firstLayer].length; i++) {
                boolean guard = false;
                if (this.pending != null) {
                    for (int j = 0; j < this.pending[firstLayer].length; j++) {
                        if (this.previous[firstLayer][i] == this.pending[firstLayer][j] && this.previous[secondLayer][i] == this.pending[secondLayer][j]) {
                            guard = true;
                        }
                    }
                }
                // Negative ids are skipped by update() and were never loaded, so there is nothing
                // to clear.
                if (!guard && this.previous[firstLayer][i] >= 0) {
                    this.spriteObjects[this.previous[secondLayer][i]][this.previous[firstLayer][i]] = null;
                }
            }
        }
        this.pruned = true;
    }

    public boolean update(int nowMs) {
        // isReady is evaluated every call, but its result is only returned once loading has
        // finished.
        boolean ready = isReady(nowMs);
        if (this.finished) {
            return ready;
        }
        long started = System.currentTimeMillis();
        pruneCache();
        // load incrementally, spending at most budgetMs per call
        while (this.progress < this.totalCount && System.currentTimeMillis() - started < this.budgetMs) {
            // Indexes below tileCount walk requested; the rest walk pending, offset by tileCount.
            if (this.progress < this.tileCount) {
                int tile = this.requested[firstLayer][this.progress];
                int row = this.requested[secondLayer][this.progress];
                if (tile >= 0 && this.tileImages[row][tile] == null) {
                    this.tileImages[row][tile] = MainCanvas.loadImage(tile, row);
                }
            } else if (this.progress - this.tileCount < this.spriteCount) {
                int sprite = this.pending[firstLayer][this.progress - this.tileCount];
                int row = this.pending[secondLayer][this.progress - this.tileCount];
                if (sprite >= 0 && this.spriteObjects[row][sprite] == null) {
                    // If the sprite's image is not cached yet, the sprite creates it and the image
                    // is stored for other sprites with that image id.
                    if (this.tileImages[row][MainCanvas.spriteImageIds[sprite]] == null) {
                        this.spriteObjects[row][sprite] = MainCanvas.newSpriteNoImage(sprite, row);
                        this.tileImages[row][MainCanvas.spriteImageIds[sprite]] = this.spriteObjects[row][sprite].getImage();
                    } else {
                        this.spriteObjects[row][sprite] = MainCanvas.newSpriteDefault(sprite, this.tileImages[row][MainCanvas.spriteImageIds[sprite]]);
                    }
                }
            }
            // Taken before the increment, so with 29 steps the last pass gives 2800 / 29 = 96, not
            // 100.
            this.percent = (this.progress * 100) / this.totalCount;
            this.progress++;
        }
        // Current batches become the reference for the next prune, and finished makes later calls
        // return at once until addRequest or clearRequests calls reset().
        if (this.progress >= this.totalCount) {
            this.retired = this.requested;
            this.previous = this.pending;
            this.requested = null;
            this.pending = null;
            this.tileCount = 0;
            this.spriteCount = 0;
            this.pruned = false;
            this.finished = true;
            return ready;
        }
        // Still loading: false whatever isReady says.
        return false;
    }
}
