/*
 * Drives menu-like navigation over a graph of nodes, each holding a row of entries, using static
 * tables filled by load(). update() takes a link code from pollAction() and hands it to step(),
 * which moves back (1), selects an entry (2), or cycles to the next (3) or previous (4) entry,
 * skipping hidden or disabled ones through tryMove(). Protected hooks such as canLeave, canEnter
 * and leaveCell return permissive defaults that subclasses can override to veto moves. load() must
 * run before update(), and unload() empties the shared tables.
 */
package app.board;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Board implements Screen {

    /**
     * Row count of flags; step(2) only follows targets in the range 0 to nodeCount - 1.
     */
    public static int nodeCount;
    /**
     * Per node and entry: bit 30 hides an entry from countOpen and tryMove, and the sign bit
     * blocks selecting or landing on it; tryMove passes the upper and lower 16 bits separately to
     * canEnter.
     */
    public static int[][] flags;
    /**
     * Per node: index 2 is the slot used on arrival, bit 0 of index 3 stops automatic
     * pass-through, index 0 equal to 220 stops auto-select, and index 4 holds the packed back
     * link.
     */
    public static int[][] links;
    /**
     * targets[node][slot] is the node reached by selecting that entry.
     */
    public static int[][] targets;
    public static int current;
    public static int currentSlot;
    /**
     * When true, moving past either end of a row wraps to the other end; when false the move is
     * ignored.
     */
    protected static boolean wrap = true;
    public static int state;

    public int onOpen() {
        return 0;
    }

    protected int pollAction() {
        return 0;
    }

    protected boolean canLeave(int currentNode, int slot, int targetNode) {
        return true;
    }

    protected boolean canEnter(int slot, int targetNode, int requiredLink) {
        return true;
    }

    protected boolean leaveCell(int fromNode, int toNode) {
        return true;
    }

    public void onNavigate(int direction) {
    }

    public void onDispose() {
    }

    public final void onEnter() {
        // State is set before onOpen() so a subclass hook can still change it; update() returns
        // it.
        state = 2;
        onOpen();
    }

    public void dispose() {
        onDispose();
    }

    public final int update(int direction) {
        // A zero link code means no action this frame, so only onNavigate runs.
        int link = pollAction();
        if (link != 0) {
            step(link, current, currentSlot);
        }
        onNavigate(direction);
        return state;
    }

    /**
     * Counts entries whose bit 30 is clear; a null row counts as zero.
     */
    protected final int countOpen(int node) {
        if (flags[node] == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < flags[node].length; i++) {
            // the second-to-last entry of the first node is hidden unless enabled
            if (node == 0 && !MainCanvas.hasCatalogUrl && i == flags[node].length - 2) {
                flags[node][i] = 1073741824;
            }
            if ((flags[node][i] & 1073741824) == 0) {
                count++;
            }
        }
        return count;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void draw(Graphics g) throws RuntimeException {
    }

    protected final void step(int link, int node, int slot) {
        switch (link) {
            case 1: {
                // Unpacking example: 3 | 2 << 16 = 131075, so & 65535 gives node 3 and >> 16 gives
                // slot 2.
                int newNode = links[node][4] & 65535;
                int newSlot = links[node][4] >> 16;
                // A previous node with pass-through allowed and at most one open entry is skipped
                // by recursing further back, so the user doesn't land on a node with nothing to
                // choose.
                if ((links[newNode][3] & 1) == 0 && countOpen(newNode) <= 1) {
                    step(1, newNode, newSlot);
                } else {
                    leaveCell(current, newNode);
                    current = newNode;
                    currentSlot = newSlot;
                }
            }
            break;
            case 2: {
                // Selection needs the entry not disabled, canLeave's consent and a target inside
                // the table.
                if ((flags[node][slot] & Integer.MIN_VALUE) == 0 && canLeave(node, slot, flags[node][slot]) && targets[node][slot] >= 0 && targets[node][slot] < nodeCount) {
                    current = targets[node][slot];
                    currentSlot = links[current][2];
                    // remember where we came from: node in the low half, slot in the high half
                    links[current][4] = node | slot << 16;
                    int tmp = targets[node][slot];
                    // A target with a single open entry and pass-through allowed is selected again
                    // automatically.
                    if ((links[tmp][3] & 1) == 0 && countOpen(tmp) == 1 && links[current][0] != 220) {
                        step(2, current, currentSlot);
                    }
                }
            }
            break;
            case 3: {
                // Example with 5 entries: slot 4 moves to 0 when wrap is on; otherwise the step
                // stops.
                if (slot == flags[current].length - 1) {
                    if (wrap) {
                        slot = 0;
                    } else {
                        break;
                    }
                } else {
                    slot++;
                }
                tryMove(3, slot);
            }
            break;
            case 4: {
                if (slot == 0) {
                    if (wrap) {
                        slot = (char) (flags[current].length - 1);
                    } else {
                        break;
                    }
                } else {
                    slot--;
                }
                tryMove(4, slot);
            }
            break;
        }
    }

    /**
     * Lands on slot only if canEnter agrees; a rejected move leaves currentSlot unchanged.
     */
    private final void tryMove(int link, int slot) {
        if ((flags[current][slot] & 1073741824) == 0 && (flags[current][slot] & Integer.MIN_VALUE) == 0) {
            if (canEnter(slot, flags[current][slot] & -65536, flags[current][slot] & 65535)) {
                currentSlot = slot;
            }
        } else {
            // skip hidden or disabled entries in the same direction
            step(link, current, slot);
        }
    }

    public final void load(String resName) {
        try {
            // The three matrices are read from one stream in the order links, flags, targets, so
            // the resource must store them in that order; an IOException leaves the tables as they
            // were.
            InputStream is = MainCanvas.getResource(resName);
            links = MainCanvas.readIntMatrix(is);
            flags = MainCanvas.readIntMatrix(is);
            targets = MainCanvas.readIntMatrix(is);
            is.close();
            nodeCount = flags.length;
        } catch (IOException e) {
        }
        int i = 0;
        if (flags[i] != null) {
            for (int j = 0; j < flags[i].length; j++) {
                if (!MainCanvas.hasCatalogUrl && j == flags[i].length - 2) {
                    flags[i][j] = 1073741824;
                }
            }
        }
    }

    /**
     * Afterwards the tables are null, so load() must run again before update() or countOpen().
     */
    public final void unload() {
        MainCanvas.clearArray(flags);
        MainCanvas.clearArray(links);
        MainCanvas.clearArray(targets);
        flags = null;
        links = null;
        targets = null;
    }
}
