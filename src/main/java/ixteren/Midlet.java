package ixteren;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point: the game canvas is built with the MIDlet and set to full screen before it is first
 * shown.
 */
public class Midlet extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameCanvas2 world = new GameCanvas2(this);

    public Midlet() {
        this.world.setFullScreenMode(true);
    }

    public void startApp() {
        this.display.setCurrent(this.world);
    }

    public void pauseApp() {
        // Pausing returns to the menu with item 2, "continue game", highlighted.
        this.world.onMenu = true;
        this.world.menu.selectedItem = 2;
    }

    public void destroyApp(boolean unconditional) {
        // The canvas is taken off the display before the images below are dropped.
        this.display.setCurrent(null);
        this.world.worldLayer = null;
        this.world.busy = true;
        this.world.terrainTiles = null;
        this.world.terrainTilesSmall = null;
        this.world.heartImages = null;
        this.world.handFrames = null;
        this.world.handFramesAlt = null;
        this.world.walkFrames = null;
        this.world.selectorImage = null;
        this.world.terrainSheet = null;
        this.world.guiSheet = null;
        this.world.hungerBarImage = null;
        this.world.hungerBar = null;
        this.world.panelImage = null;
        this.world.dropFrames = null;
        this.world.particleSheet = null;
        this.world.particleImages = null;
        this.world.zombieSheet = null;
        this.world.zombieFrames = null;
        this.world.zombieFramesAlt = null;
        this.world.invImage = null;
        this.world.craftImage = null;
        this.world.fontSheet = null;
        this.world.fontGlyphs = null;
        this.world.buttonSheet = null;
        this.world.buttonNormal = null;
        this.world.buttonHover = null;
        this.world.dropIcon = null;
        this.world.spiderSheet = null;
        this.world.spiderFrames = null;
        this.world.spiderFramesFlip = null;
        this.world.logoImage = null;
        this.world.pigSheet = null;
        this.world.pigFrames = null;
        this.world.pigFramesFlip = null;
        this.world.swingSprite = null;
        this.world.rainImage = null;
        this.world.snowImage = null;
        this.world = null;
        // The menu's exit item calls destroyApp directly, and notifyDestroyed tells the platform
        // the MIDlet has ended.
        this.notifyDestroyed();
    }
}
