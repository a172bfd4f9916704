/*
 * Checks rules of play that the longer play tests in GameTest rely on, through the same shared
 * emulator canvas. Each test starts a new game, sets up blocks or slots directly, then uses keys
 * or waits on game fields. They cover where the selector may place certain items, that creative
 * mode blocks mob damage, how mobs that fall out are removed, and which craft grids form a recipe.
 */
package ixteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of play that the jobs rest on, driven through the running game. */
public class RulesTest {
    private static GameCanvas2 game;

    @BeforeClass
    public static void startEmulator() {
        game = Emu.start();
    }

    @Test
    public void selectorPlacesSaplingsAndTorchesOnlyOnTheirGround() {
        Emu.newGame(0);
        int row = Emu.flatten() - 1;
        int c = game.player.x / 16;
        // Each case is item, block below the target, and expected cell: 40 is placed on 16 but not
        // on 1, 102 on 1 but not on 0, and 81 not on 3.
        int[][] cases = {{40, 1, 0}, {40, 16, 40}, {102, 0, 0}, {102, 1, 102}, {81, 3, 0}};
        Emu.key(Canvas.KEY_NUM0);
        // The selector starts on row ground-2, so one DOWN moves it to row ground-1, just above
        // the floor, and two RIGHT presses move it to column c+2.
        Emu.action(Canvas.DOWN, 1);
        Emu.action(Canvas.RIGHT, 2);
        for (int[] t : cases) {
            Emu.set(c + 2, row, 0);
            Emu.set(c + 2, row + 1, t[1]);
            game.inventory.items[0][game.selectedSlot] = t[0];
            game.inventory.counts[0][game.selectedSlot] = 1;
            Emu.action(Canvas.FIRE, 1);
            assertEquals("item " + t[0] + " on " + t[1], t[2], game.world[row][c + 2]);
            // A unit is used only when the item is placed; a refused placement leaves the count at
            // 1.
            assertEquals(t[2] == 0 ? 1 : 0, game.inventory.counts[0][game.selectedSlot]);
        }
        Emu.key(Canvas.KEY_NUM0);
    }

    @Test
    public void creativePlayerTakesNoDamageFromMobs() {
        Emu.newGame(1);
        Emu.flatten();
        EnemySprite mob = Emu.spawn(100);
        mob.x = game.player.x + 16;
        mob.y = game.player.y;
        // Once the mob has begun its attack delay it has attacked, yet health stays at 20 in mode
        // 1.
        Emu.await(() -> mob.attackDelay > 0);
        assertEquals(20, game.player.health);
    }

    @Test
    public void mobsFallingOutOfTheWorldAreRemovedAndRestRenumbered() {
        Emu.newGame(0);
        EnemySprite first = Emu.spawn(10);
        EnemySprite second = Emu.spawn(10);
        first.y = game.worldHeight * 16 + 100;
        Emu.await(() -> !game.mobs.contains(first));
        // Once the first mob falls below the world and is removed, the remaining mob is renumbered
        // to spawnIndex 0.
        assertEquals(0, second.spawnIndex);
        second.y = game.worldHeight * 16 + 100;
        Emu.await(() -> game.mobs.isEmpty());
    }

    @Test
    public void recipeMatchesOnlyItsExactGrid() {
        Emu.newGame(0);
        Emu.key(Canvas.KEY_NUM1);
        // A lone item 29 in grid slot [5][1] makes no recipe, though the same item in [5][0] does.
        // Two item 5 stacked in [5][0] and [6][0] give 4 of item 92.
        game.inventory.items[5][1] = 29;
        game.inventory.counts[5][1] = 1;
        Emu.await(() -> game.craftResult == -1);
        game.inventory.items[5][1] = 0;
        game.inventory.items[5][0] = 5;
        game.inventory.items[6][0] = 5;
        Emu.await(() -> game.craftResult == 92 && game.craftResultCount == 4);
        // KEY_NUM1 closes the inventory again so play resumes.
        Emu.key(Canvas.KEY_NUM1);
        assertFalse(game.gameState == 2);
    }
}
