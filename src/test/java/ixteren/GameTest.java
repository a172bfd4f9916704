/*
 * Plays the game through the shared emulator canvas, mostly by sending keys and partly by writing
 * game fields directly, and checks the world, player, inventory, menus and mobs that result. Every
 * test begins with Emu.newGame, so it gets a freshly generated world and a random generator seeded
 * with 42. The canvas, emulator and system properties are shared across tests and test classes, so
 * anything a new game does not reset carries over, such as the debug flag. Many tests call
 * Emu.flatten so that movement, mining and falling act on known blocks. They then poll fields with
 * Emu.await, because key presses do not take effect at once.
 */
package ixteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of play, each from a new game started through the title menu. */
public class GameTest {
    /**
     * One canvas for the whole class, set in startEmulator and shared by every test.
     */
    private static GameCanvas2 game;

    @BeforeClass
    public static void startEmulator() {
        // Emu.start launches the MIDlet only on its first call in the JVM, so this class and the
        // other test classes drive the same canvas.
        game = Emu.start();
    }

    private static int col() {
        // Column of the player, at 16 pixels per tile, e.g. x=520 gives column 32.
        return game.player.x / 16;
    }

    @Test
    public void newGameBuildsWorldAndStartsInChosenMode() {
        for (int mode = 0; mode < 2; mode++) {
            // The slot is filled and the player hurt before the new game, so the asserts below
            // show that starting a game clears the inventory and restores health.
            game.inventory.items[2][3] = 5;
            game.inventory.counts[2][3] = 9;
            game.player.health = 3;
            Emu.newGame(mode);
            assertEquals(mode, game.worldchange);
            assertEquals(20, game.player.health);
            // The player starts half a tile right of the world's midpoint; in a 64-column world
            // that is 64*8+8 = 520.
            assertEquals(game.worldWidth * 8 + 8, game.player.x);
            assertEquals(0, game.inventory.items[2][3]);
            assertEquals(0, game.inventory.counts[2][3]);
            // Records every block id met in the generated world; sized 48, so every id the
            // generator places must be below 48.
            boolean[] seen = new boolean[48];
            for (int c = 0; c < game.worldWidth; c++) {
                assertEquals(6, game.world[game.worldHeight - 1][c]);
                int top = 0;
                for (int r = 0; r < game.worldHeight; r++) {
                    int id = game.world[r][c];
                    seen[id] = true;
                    // The surface is the first id from the top that is not 0, 28, 29, 37 or 46, so
                    // whatever stands on the ground is passed over. Each column's surface must be
                    // 2 or 7.
                    if (top == 0 && id != 0 && id != 28 && id != 29 && id != 37 && id != 46) {
                        top = id;
                    }
                }
                assertTrue("surface of column " + c, top == 2 || top == 7);
            }
            for (int id : new int[] {1, 2, 3, 7, 28, 29, 37}) {
                assertTrue("block " + id, seen[id]);
            }
            // onGround also treats two rows below the row of player.y as the feet row: that block
            // must be solid, and the one above it passable.
            int feet = game.player.y / 16 + 2;
            assertTrue(GameCanvas2.isSolid(game.world[feet][col()]));
            assertFalse(GameCanvas2.isSolid(game.world[feet - 1][col()]));
        }
    }

    @Test
    public void downAndPauseOpenMenuOnContinue() {
        Emu.newGame(0);
        // DOWN during play opens the menu with item 2 highlighted, and FIRE on it resumes play.
        Emu.action(Canvas.DOWN, 1);
        assertTrue(game.onMenu);
        assertEquals(2, game.menu.selectedItem);
        Emu.action(Canvas.FIRE, 1);
        assertFalse(game.onMenu);
        ((Midlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(game.onMenu);
        assertEquals(2, game.menu.selectedItem);
        Emu.action(Canvas.FIRE, 1);
        assertFalse(game.onMenu);
    }

    @Test
    public void saveThenLoadRestoresWorldPlayerAndInventory() {
        // Emptying the photos folder first means the file checks below can only pass through this
        // save.
        for (File f : Emu.PHOTOS.listFiles()) {
            f.delete();
        }
        Emu.newGame(1);
        // Faces the player left, which the load is later expected to restore as dir 1.
        Emu.action(Canvas.LEFT, 1);
        game.world[5][7] = 45;
        // Two units of item 7 stack into the first slot, [0][0], with count 2.
        game.inventory.addItem(7, -1, -1);
        game.inventory.addItem(7, -1, -1);
        game.player.health = 13;
        Emu.menuItem(4);
        // Points the save at a folder that does not exist, so the first save fails. The finally
        // block restores the real folder even if that fails, so later saves in the JVM still land
        // in PHOTOS.
        System.setProperty("fileconn.dir.photos", "file:///missing/");
        try {
            Emu.action(Canvas.FIRE, 1);
            Emu.await(() -> !game.savegame && !game.busy);
        } finally {
            System.setProperty("fileconn.dir.photos", "file:///photos/");
        }
        // A failed save leaves the highlight on item 4; a successful one moves it back to item 2,
        // which the next wait relies on.
        assertEquals("a failed save is not shown as done", 4, game.menu.selectedItem);
        Emu.action(Canvas.FIRE, 1);
        Emu.await(() -> !game.savegame && !game.busy && game.menu.selectedItem == 2);
        for (String name : new String[] {"map.lcm", "vars.lcv", "inv.lci", "invcount.lci"}) {
            assertTrue(name, new File(Emu.PHOTOS, name).isFile());
        }
        // Every saved value is then changed so that the load has to restore each one: the marker
        // block, one of the two units, position, health, direction and mode.
        int x = game.player.x;
        int y = game.player.y;
        game.world[5][7] = 0;
        game.inventory.removeItem(0, 0);
        game.player.x = 100;
        game.player.health = 2;
        game.player.dir = 3;
        game.worldchange = 0;

        Emu.menuItem(3);
        Emu.action(Canvas.FIRE, 1);
        Emu.await(() -> !game.loadgame && !game.busy && game.menu.selectedItem == 2);
        assertEquals(45, game.world[5][7]);
        assertEquals(x, game.player.x);
        assertEquals(y, game.player.y);
        assertEquals(13, game.player.health);
        // dir 1 is the direction set by the LEFT press before saving, not the 3 written just now.
        assertEquals(1, game.player.dir);
        assertEquals(1, game.worldchange);
        assertEquals(7, game.inventory.items[0][0]);
        assertEquals(2, game.inventory.counts[0][0]);
        Emu.action(Canvas.FIRE, 1);
        assertFalse(game.onMenu);
    }

    @Test
    public void aboutPageOpensAndFireReturns() {
        Emu.newGame(0);
        Emu.menuItem(5);
        Emu.action(Canvas.FIRE, 1);
        // The menu buttons are 20 pixels apart, with button 1 at y=86, so (170,106) lies on button
        // 2. It is black while the about page covers it and button grey, 0x787878, once FIRE
        // returns to the menu.
        assertEquals(0, Emu.pixel(170, 106));
        Emu.action(Canvas.DOWN, 1);
        // DOWN on the about page leaves the highlight on 5; only after FIRE returns to the menu
        // does it move to 6.
        assertEquals(5, game.menu.selectedItem);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(0x787878, Emu.pixel(170, 106));
        Emu.action(Canvas.DOWN, 1);
        assertEquals(6, game.menu.selectedItem);
    }

    @Test
    public void key7TogglesDebugOnMenuAndChunkBordersInPlay() {
        Emu.newGame(0);
        Emu.flatten();
        boolean before = game.showDebug;
        Emu.key(Canvas.KEY_NUM7);
        assertNotEquals(before, game.showDebug);
        // The camera is centred once cameraX equals player.x minus half the 240-pixel screen.
        Emu.await(() -> game.cameraX == game.player.x - 120);
        // Screen x of the left edge of the player's 256-pixel chunk, drawn red while debug is on.
        // Example: player.x=1032 puts the chunk at 1024; cameraX=912 then gives border=112.
        int border = (game.player.x / 256 << 8) - game.cameraX;
        assertEquals(0xff0000, Emu.pixel(border, 200));
        Emu.key(Canvas.KEY_NUM7);
        assertNotEquals(0xff0000, Emu.pixel(border, 200));
        // On the menu the same key toggles showDebug, so two presses there return it to its value
        // before the test.
        Emu.action(Canvas.DOWN, 1);
        Emu.key(Canvas.KEY_NUM7);
        assertNotEquals(before, game.showDebug);
        Emu.key(Canvas.KEY_NUM7);
        assertEquals(before, game.showDebug);
    }

    @Test
    public void walkJumpFallDamageAndRespawn() {
        Emu.newGame(0);
        int ground = Emu.flatten();
        int start = game.player.x;
        // a block high in the next chunk, not yet in the collision layer
        game.world[5][start / 16 + 22] = 3;
        // 22 columns lie beyond the player's chunk, so until the player walks closer the collision
        // layer has no cell for this block.
        assertEquals(0, game.collisionLayer.getCell(start / 16 + 22, 5));
        int right = Emu.code(Canvas.RIGHT);
        Emu.press(right);
        Emu.await(() -> game.player.x >= start + 150);
        Emu.release(right);
        // The block becomes solid in the collision layer only once walking right brings its chunk
        // in.
        Emu.await(() -> game.collisionLayer.getCell(start / 16 + 22, 5) == 1);
        Emu.await(() -> game.cameraX == game.player.x - 120);

        int wall = col() + 2;
        // A wall two columns right, in the row just above the ground, stops the player exactly 4
        // pixels left of the wall's left edge at wall*16.
        Emu.set(wall, ground - 1, 3);
        Emu.press(right);
        Emu.await(() -> game.player.x == wall * 16 - 4);
        Emu.release(right);
        int left = Emu.code(Canvas.LEFT);
        Emu.press(left);
        Emu.await(() -> game.player.x < wall * 16 - 30);
        Emu.release(left);

        // A jump rises and lands back at the same y without losing health.
        int y = game.player.y;
        Emu.action(Canvas.UP, 1);
        Emu.await(() -> game.player.y < y);
        Emu.await(() -> game.player.y == y && Emu.onGround());
        assertEquals(20, game.player.health);

        int c = col();
        // Clearing five rows under the player, plus the columns on either side, drops it five rows
        // onto the dirt that flatten laid below, from y=(ground-2)*16 to (ground+3)*16. That fall
        // costs 3 health.
        for (int r = ground; r < ground + 5; r++) {
            for (int dc = -1; dc <= 1; dc++) {
                Emu.set(c + dc, r, 0);
            }
        }
        Emu.await(() -> game.player.y == (ground + 3) * 16 && Emu.onGround());
        assertEquals(17, game.player.health);

        // Clearing down to the last row, whose blocks were id 6, lets the player fall out of the
        // world. It then reappears at its starting x above the flattened ground.
        for (int r = ground + 5; r < game.worldHeight; r++) {
            for (int dc = -1; dc <= 1; dc++) {
                Emu.set(c + dc, r, 0);
            }
        }
        Emu.await(() -> game.player.x == start && game.player.y < ground * 16);
    }

    @Test
    public void holdingFireMinesTileAndDropIsPickedUp() {
        Emu.newGame(0);
        int ground = Emu.flatten();
        int c = col();
        // A block with id 1 is placed at the player's lower body row, and the RIGHT tap turns the
        // player to face it before digging.
        Emu.set(c + 1, ground - 1, 1);
        Emu.action(Canvas.RIGHT, 1);
        int fire = Emu.code(Canvas.FIRE);
        Emu.press(fire);
        // digStage rises while FIRE is held, and the block breaks only after that. The slot stays
        // empty until the player walks onto the drop, which then gives item 4.
        Emu.await(() -> game.digStage >= 2);
        Emu.await(() -> game.world[ground - 1][c + 1] == 0);
        Emu.release(fire);
        assertEquals(0, game.collisionLayer.getCell(c + 1, ground - 1));
        assertEquals(1, game.drops.size());
        assertEquals(0, game.inventory.counts[0][0]);
        int right = Emu.code(Canvas.RIGHT);
        Emu.press(right);
        Emu.await(() -> game.drops.isEmpty());
        Emu.release(right);
        assertEquals(4, game.inventory.items[0][0]);
        assertEquals(1, game.inventory.counts[0][0]);

        // In mode 1, mining leaves no drop, even for id 6, the block that fills the bottom row.
        Emu.newGame(1);
        int row = Emu.flatten() - 1;
        int c1 = col();
        Emu.set(c1 - 1, row, 1);
        Emu.action(Canvas.LEFT, 1);
        Emu.press(fire);
        Emu.await(() -> game.world[row][c1 - 1] == 0);
        Emu.release(fire);
        Emu.set(c1 - 1, row, 6);
        Emu.press(fire);
        Emu.await(() -> game.world[row][c1 - 1] == 0);
        Emu.release(fire);
        assertTrue(game.drops.isEmpty());
    }

    @Test
    public void fireHitsMobUntilItIsRemoved() {
        Emu.newGame(1);
        Emu.flatten();
        // Faces the player right, toward the tile where the mob is put.
        Emu.action(Canvas.RIGHT, 1);
        // A spawn at clock 100 gives a mob, which is then moved one tile right of the player.
        EnemySprite mob = Emu.spawn(100);
        mob.x = game.player.x + 16;
        mob.y = game.player.y;
        int fire = Emu.code(Canvas.FIRE);
        // Each loop is one full swing: FIRE is held until swinging clears. Up to 100 swings are
        // allowed before the mob must be gone, with health 0.
        for (int i = 0; i < 100 && game.mobs.contains(mob); i++) {
            Emu.press(fire);
            Emu.await(() -> !game.swinging);
            Emu.release(fire);
        }
        assertFalse(game.mobs.contains(mob));
        assertEquals(0, mob.health);
    }

    @Test
    public void selectorPlacesSelectedItemAndMines() {
        Emu.newGame(0);
        int ground = Emu.flatten();
        int c = col();
        game.inventory.items[0][0] = 3;
        game.inventory.counts[0][0] = 2;
        game.inventory.items[0][1] = 92;
        game.inventory.counts[0][1] = 1;
        // STAR selects slot 0 and KEY_NUM0 opens the selector, which starts on the player's column
        // in the row ground-2.
        Emu.key(Canvas.KEY_STAR);
        Emu.key(Canvas.KEY_NUM0);
        assertEquals(1, game.gameState);
        assertEquals(c, game.targetX);
        assertEquals(ground - 2, game.targetY);
        // The target stops 4 columns from the player, so six RIGHT presses give c+4. The three
        // LEFT presses then bring it to c+1.
        Emu.action(Canvas.RIGHT, 6);
        assertEquals(c + 4, game.targetX);
        Emu.action(Canvas.LEFT, 3);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(3, game.world[ground - 2][c + 1]);
        assertEquals(1, game.collisionLayer.getCell(c + 1, ground - 2));
        // Placing takes one unit from the selected slot, leaving 1 of 2.
        assertEquals(1, game.inventory.counts[0][0]);

        Emu.key(Canvas.KEY_POUND);
        Emu.action(Canvas.RIGHT, 1);
        // Item 92 in slot 1 is not placed at c+2: the cell stays air and the count stays 1.
        Emu.action(Canvas.FIRE, 1);
        assertEquals(0, game.world[ground - 2][c + 2]);
        assertEquals(1, game.inventory.counts[0][1]);

        Emu.action(Canvas.LEFT, 1);
        int fire = Emu.code(Canvas.FIRE);
        Emu.press(fire);
        Emu.await(() -> game.world[ground - 2][c + 1] == 0);
        Emu.release(fire);
        Emu.key(Canvas.KEY_NUM0);
        // KEY_NUM0 again closes the selector and returns gameState to 0.
        assertEquals(0, game.gameState);
    }

    @Test
    public void hotbarSelectionStaysWithinNineSlots() {
        Emu.newGame(0);
        // POUND moves the selection right and stops at slot 8; STAR moves it left and stops at
        // slot 0.
        for (int i = 0; i < 12; i++) {
            Emu.key(Canvas.KEY_POUND);
        }
        assertEquals(8, game.selectedSlot);
        Emu.key(Canvas.KEY_STAR);
        assertEquals(7, game.selectedSlot);
        for (int i = 0; i < 12; i++) {
            Emu.key(Canvas.KEY_STAR);
        }
        assertEquals(0, game.selectedSlot);
    }

    @Test
    public void inventorySwapsSplitsAndCrafts() {
        Emu.newGame(0);
        Inventory inv = game.inventory;
        inv.items[1][0] = 29;
        inv.counts[1][0] = 1;
        inv.items[1][1] = 3;
        inv.counts[1][1] = 7;
        Emu.key(Canvas.KEY_NUM1);
        assertEquals(2, game.gameState);
        // Opening the inventory moves its panel origin up to y=237; closing it puts it back at
        // 304.
        assertEquals(237, inv.originY);
        // Seven UP and nine LEFT presses push the cursor into its corner from wherever it was, and
        // the next moves then land it on slot [1][1].
        Emu.action(Canvas.UP, 7);
        Emu.action(Canvas.LEFT, 9);
        Emu.action(Canvas.DOWN, 3);
        Emu.action(Canvas.RIGHT, 1);
        // Splits the 7 in [1][1]: 3 go to the first empty slot, [0][0], and 4 stay.
        Emu.key(Canvas.KEY_NUM9);
        assertEquals(4, inv.counts[1][1]);
        assertEquals(3, inv.items[0][0]);
        assertEquals(3, inv.counts[0][0]);

        Emu.action(Canvas.LEFT, 1);
        Emu.action(Canvas.FIRE, 1);
        // FIRE picks up the stack in [1][0]; three UP presses reach craft grid slot [5][0], where
        // FIRE puts it down.
        Emu.action(Canvas.UP, 3);
        Emu.action(Canvas.FIRE, 1);
        assertEquals(29, inv.items[5][0]);
        assertEquals(0, inv.items[1][0]);
        // One item 29 in grid slot [5][0] gives 4 of item 5. KEY_NUM3 takes them into [0][1], the
        // next empty slot, because [0][0] holds item 3.
        Emu.await(() -> game.craftResult == 5 && game.craftResultCount == 4);
        Emu.key(Canvas.KEY_NUM3);
        assertEquals(0, inv.items[5][0]);
        assertEquals(5, inv.items[0][1]);
        assertEquals(4, inv.counts[0][1]);
        Emu.key(Canvas.KEY_NUM1);
        assertEquals(0, game.gameState);
        assertEquals(304, inv.originY);
    }

    @Test
    public void clockTurnsDayToNightAndSunBurnsHostiles() {
        Emu.newGame(0);
        Emu.flatten();
        int score = game.score;
        // Waits for one clock tick so the world has run a tick before its weather is read; the
        // player's chunk index is its column divided by 16.
        Emu.await(() -> game.score != score);
        assertEquals(2, game.chunkWeather[col() / 16]);
        // Runs one tick at clock 49 directly. The sun then sits at x=93 and the sky pixel at (2,2)
        // is day blue; at clock 149 it is black.
        game.score = 49;
        new GameTickTask(game).run();
        assertEquals(93.0, game.sunX, 0.0);
        assertEquals(0x78c8ff, Emu.pixel(2, 2));
        game.score = 149;
        new GameTickTask(game).run();
        assertEquals(0, Emu.pixel(2, 2));

        // A spawn at clock 100 gives a mob that burns when the clock is set back to 20. Each tick
        // it must still be burning, and within 30 ticks it must be removed.
        EnemySprite mob = Emu.spawn(100);
        game.score = 20;
        for (int i = 0; i < 30 && game.mobs.contains(mob); i++) {
            new GameTickTask(game).run();
            assertTrue(mob.burning);
        }
        assertFalse(game.mobs.contains(mob));
    }

    @Test
    public void mobsSpawnByDayAndNightAndHostilesHurtThePlayer() {
        Emu.newGame(0);
        Emu.flatten();
        EnemySprite pig = Emu.spawn(10);
        // A spawn at clock 10 gives type 4, placed inside the loaded chunks from leftbound to
        // rightbound at 256 pixels each. Its x changing afterwards shows that it moves by itself.
        assertEquals(4, pig.type);
        assertTrue(pig.x >= game.leftbound * 256 && pig.x < (game.rightbound + 1) * 256);
        pig.x = game.player.x - 40;
        pig.y = game.player.y;
        Emu.await(() -> pig.x != game.player.x - 40);
        // A spawn at clock 100 gives type 1 or 2. It closes to within 16 pixels of the player and
        // hurts it until the health bar changes and health reaches 0.
        EnemySprite hostile = Emu.spawn(100);
        assertTrue(hostile.type == 1 || hostile.type == 2);
        hostile.x = game.player.x + 80;
        hostile.y = game.player.y;
        Emu.await(() -> hostile.x - game.player.x <= 16);
        Emu.await(() -> game.player.health < 20);
        Emu.await(() -> game.healthBar.getCell(9, 0) != 1);
        Emu.await(() -> game.player.health == 0);
        // With health at 0, a LEFT press no longer starts walking.
        Emu.action(Canvas.LEFT, 1);
        assertFalse(game.walking);
    }
}
