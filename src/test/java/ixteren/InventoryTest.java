/*
 * Checks Inventory's slot rules directly, without the emulator, together with the static
 * GameCanvas2.isSolid block test. Slots are indexed [row][column]; rows 0 to 4 take picked-up
 * items, and row 5 belongs to the craft grid.
 */
package ixteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slot rules behind pickup, splitting and crafting, and which block ids are solid. */
public class InventoryTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty inventory.
     */
    private final Inventory inv = new Inventory();

    @Test
    public void addItemStacksTo64ThenOpensFirstEmptySlot() {
        // Slot [0][1] holds a different id, so the 65th unit has to skip it and open [0][2].
        inv.items[0][1] = 7;
        inv.counts[0][1] = 1;
        for (int i = 0; i < 65; i++) {
            assertTrue(inv.addItem(3, -1, -1));
        }
        assertEquals(64, inv.counts[0][0]);
        assertEquals(1, inv.counts[0][1]);
        assertEquals(3, inv.items[0][2]);
        assertEquals(1, inv.counts[0][2]);
    }

    @Test
    public void addItemSkipsExcludedSlotAndNeverFillsCraftGrid() {
        inv.items[1][4] = 3;
        inv.counts[1][4] = 5;
        // The two trailing arguments name a slot to skip, as column then row. Here that is the
        // matching stack at [1][4], so the unit opens [0][0] instead.
        assertTrue(inv.addItem(3, 4, 1));
        assertEquals(5, inv.counts[1][4]);
        assertEquals(3, inv.items[0][0]);

        // With rows 0 to 4 full at 64, pickup fails even for the id already held, and the craft
        // row stays empty.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                inv.items[row][col] = 9;
                inv.counts[row][col] = 64;
            }
        }
        assertFalse(inv.addItem(3, -1, -1));
        assertFalse(inv.addItem(9, -1, -1));
        assertEquals(0, inv.items[5][0]);
        assertEquals(64, inv.counts[4][8]);
    }

    @Test
    public void removeItemClearsIdOnLastUnitAndIgnoresEmptySlot() {
        inv.items[0][0] = 3;
        inv.counts[0][0] = 2;
        inv.removeItem(0, 0);
        assertEquals(3, inv.items[0][0]);
        inv.removeItem(0, 0);
        assertEquals(0, inv.items[0][0]);
        // Removing from an empty slot leaves the count at 0 rather than going negative.
        inv.removeItem(0, 0);
        assertEquals(0, inv.counts[0][0]);
    }

    @Test
    public void onlyListedIdsArePassable() {
        for (int id : new int[] {0, 8, 9, 11, 12, 13, 14, 29, 37, 38, 40, 46, 47, 102}) {
            assertFalse("id " + id, GameCanvas2.isSolid(id));
        }
        for (int id : new int[] {1, 2, 3, 6, 7, 28, 81, 92, 200}) {
            assertTrue("id " + id, GameCanvas2.isSolid(id));
        }
    }
}
