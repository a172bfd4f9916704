package ixteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title menu of a freshly started MIDlet, before any game; exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameCanvas2 game;

    @BeforeClass
    public static void startEmulator() {
        game = Emu.start();
    }

    @Test
    public void a_startShowsTitleMenuThatMovesWithinSixItems() {
        assertTrue(game.onMenu);
        assertEquals(1, game.menu.selectedItem);
        assertEquals(0x5aa03c, Emu.pixel(60, 40));   // logo
        assertEquals(0xffffff, Emu.pixel(12, 8));    // splash line
        assertEquals(0x787878, Emu.pixel(170, 86));  // button 1
        assertEquals(0x787878, Emu.pixel(170, 186)); // button 6
        // UP on item 1 and DOWN past item 6 both leave the highlight at the end, so the menu stays
        // within six items.
        Emu.action(Canvas.UP, 1);
        assertEquals(1, game.menu.selectedItem);
        Emu.action(Canvas.DOWN, 3);
        assertEquals(4, game.menu.selectedItem);
        Emu.action(Canvas.DOWN, 5);
        assertEquals(6, game.menu.selectedItem);
        Emu.action(Canvas.UP, 2);
        assertEquals(4, game.menu.selectedItem);
    }

    @Test
    public void b_continueAndSaveDoNothingBeforeAGame() {
        Emu.menuItem(2);
        // With no game yet, Continue leaves the menu open, and Save neither starts a save nor
        // leaves the menu.
        Emu.action(Canvas.FIRE, 1);
        assertTrue(game.onMenu);
        Emu.menuItem(4);
        Emu.action(Canvas.FIRE, 1);
        assertFalse(game.savegame);
        assertTrue(game.onMenu);
    }

    @Test
    public void c_exitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emu.menuItem(6);
        Emu.action(Canvas.FIRE, 1);
        // The current MIDlet changes once exit has been chosen, and the canvas is left marked
        // busy.
        Emu.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(game.busy);
    }
}
