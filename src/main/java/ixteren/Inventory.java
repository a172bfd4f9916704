package ixteren;

/**
 * 8×9 slot grid, as used by GameView: row 0 is the hotbar, rows 1..4 the main inventory, and rows
 * 5..6 at columns 0..1 the craft grid.
 */
public final class Inventory {

    // ── Inventory item data ─────────────────────────────────────────
    public int[][] items  = new int[8][9];  // item ID per slot
    /**
     * A stack holds at most 64, and an id becomes 0 when its count reaches 0.
     */
    public int[][] counts = new int[8][9];  // item count per slot

    // ── Hotbar position / cursor ────────────────────────────────────
    public int     originX   = 48;   // left-edge x of slot[0][0]
    public int     originY   = 304;  // top-edge y of the inventory panel
    private boolean placing  = false; // set once a new slot has been filled in addItem
    public int     cursorX   = 0;    // crafting cursor X
    public int     cursorY   = 0;    // crafting cursor Y
    public int     srcX      = -1;   // drag-source X
    public int     srcY      = -1;   // drag-source Y
    public int     dstX      = -1;   // drag-dest X
    public int     dstY      = -1;   // drag-dest Y

    // ── Add item ────────────────────────────────────────────────────
    // Returns true if the item was added. excludeCol/excludeRow skip a slot
    // (used when splitting a stack, so the source slot is not re-stacked).
    public final boolean addItem(int itemId, int excludeCol, int excludeRow) {
        // Only rows 0..4 are merged into or filled, so craft-grid rows never receive items here.
        // The exclusion applies only when both col and row match, so -1, -1 excludes nothing.
        boolean added = false;
        // Check rows 0-4 (inventory + hotbar) for existing stack to merge
        for (int row = 0; row < 5 && !added; ++row) {
            for (int col = 0; col < 9; ++col) {
                if (items[row][col] == itemId
                        && counts[row][col] < 64
                        && (excludeCol != col || excludeRow != row)) {
                    ++counts[row][col];
                    added = true;
                    break;
                }
            }
        }
        // No existing stack found — open a new slot
        if (!added) {
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 9; ++col) {
                    // Only the first empty slot in row-major order is filled. If nothing can merge
                    // and no slot is empty, the method returns false and changes nothing.
                    if (!placing && !added && items[row][col] == 0) {
                        items[row][col] = itemId;
                        placing = true;
                        ++counts[row][col];
                        added = true;
                    }
                }
            }
        }
        // Resetting placing here keeps it false between calls.
        placing = false;
        return added;
    }

    // ── Remove item ─────────────────────────────────────────────────
    public final void removeItem(int col, int row) {
        // Removing from an empty slot does nothing, and removing the last unit clears the id.
        if (counts[row][col] > 0) {
            --counts[row][col];
            if (counts[row][col] <= 0) {
                items[row][col] = 0;
            }
        }
    }

    // ── Swap slots ──────────────────────────────────────────────────
    public final void swapSlots() {
        // All four coordinates must be valid. Stacks swap whole and are never merged. The
        // selection is cleared afterwards, so the next FIRE starts a new pick.
        int dstItem  = items[dstY][dstX];
        int dstCount = counts[dstY][dstX];
        items[dstY][dstX]  = items[srcY][srcX];
        counts[dstY][dstX] = counts[srcY][srcX];
        items[srcY][srcX]  = dstItem;
        counts[srcY][srcX] = dstCount;
        srcX = -1; srcY = -1;
        dstX = -1; dstY = -1;
    }
}
