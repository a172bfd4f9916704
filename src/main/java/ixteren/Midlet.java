/*
 * Links the game canvas to the MIDlet lifecycle. The canvas is built and made full-screen when the
 * MIDlet is constructed, shown on start, and sent back to its menu on pause. On destroy, its image
 * references are dropped before the MIDlet reports itself destroyed.
 */
package ixteren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private Display display = Display.getDisplay(this);
    /**
     * The canvas receives this MIDlet, and its exit menu item calls destroyApp through it.
     */
    private GameCanvas2 world = new GameCanvas2(this);

    public Midlet() {
        this.world.setFullScreenMode(true);
    }

    public void startApp() {
        this.display.setCurrent(this.world);
    }

    public void pauseApp() {
        this.world.onMenu = true;
        // Pausing returns to the menu with the cursor on item 2, continue game, so one FIRE press
        // resumes the current game.
        this.world.menu.selectedItem = 2;
    }

    /**
     * The display is cleared and busy is set before the references are dropped. world ends up
     * null, so startApp and pauseApp must not run after this.
     */
    public void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        this.world.collisionLayer = null;
        this.world.busy = true;
        this.world.terrainTiles = null;
        this.world.terrainTilesSmall = null;
        this.world.crackImages = null;
        this.world.armFramesLeft = null;
        this.world.armFramesRight = null;
        this.world.walk = null;
        this.world.selectorImage = null;
        this.world.terrainSheet = null;
        this.world.guiSheet = null;
        this.world.healthTiles = null;
        this.world.healthBar = null;
        this.world.sunImage = null;
        this.world.moonImages = null;
        this.world.particleSheet = null;
        this.world.fireFrames = null;
        this.world.zombieSheet = null;
        this.world.zombieFramesLeft = null;
        this.world.zombieFramesRight = null;
        this.world.invImage = null;
        this.world.craftImage = null;
        this.world.fontSheet = null;
        this.world.glyphs = null;
        this.world.buttonSheet = null;
        this.world.buttonNormal = null;
        this.world.buttonHover = null;
        this.world.dropImage = null;
        this.world.spiderSheet = null;
        this.world.spiderFramesLeft = null;
        this.world.spiderFramesRight = null;
        this.world.logoImage = null;
        this.world.pigSheet = null;
        this.world.pigFramesLeft = null;
        this.world.pigFramesRight = null;
        this.world.swingBox = null;
        this.world.rain = null;
        this.world.snow = null;
        this.world = null;
        this.notifyDestroyed();
    }
}
