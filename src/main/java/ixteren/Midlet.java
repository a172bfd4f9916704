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
        this.world.tiles = null;
        this.world.busy = true;
        this.world.terrainTiles = null;
        this.world.terrainTilesSmall = null;
        this.world.hearts = null;
        this.world.lefth = null;
        this.world.lefth2 = null;
        this.world.walk = null;
        this.world.sel = null;
        this.world.tex = null;
        this.world.gui = null;
        this.world.life = null;
        this.world.health = null;
        this.world.panelImage = null;
        this.world.dropFrames = null;
        this.world.particle = null;
        this.world.part = null;
        this.world.spawni = null;
        this.world.zspawn = null;
        this.world.zspawn2 = null;
        this.world.invImage = null;
        this.world.craftImage = null;
        this.world.font = null;
        this.world.fonts = null;
        this.world.buttonSheet = null;
        this.world.buttonNormal = null;
        this.world.buttonHover = null;
        this.world.drop = null;
        this.world.spiderc = null;
        this.world.spider = null;
        this.world.spider2 = null;
        this.world.logoImage = null;
        this.world.pl = null;
        this.world.pig = null;
        this.world.pig2 = null;
        this.world.atk = null;
        this.world.rain = null;
        this.world.snow = null;
        this.world = null;
        // The menu's exit item calls destroyApp directly, and notifyDestroyed tells the platform
        // the MIDlet has ended.
        this.notifyDestroyed();
    }
}
