package ixteren;

import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's Headless host, as the emulator starts it, and
 * drives the displayed canvas with keys. The emulator's file root lies under target/.
 */
final class Emu {
    static final File PHOTOS = new File("target/emu-home/.microemulator/filesystem/photos").getAbsoluteFile();
    static GameCanvas2 game;

    private Emu() {
    }

    static synchronized GameCanvas2 start() {
        if (game == null) {
            System.setProperty("user.home", new File("target/emu-home").getAbsolutePath());
            System.setProperty("fileconn.dir.photos", "file:///photos/");
            PHOTOS.mkdirs();
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.file.FileSystem",
                    "ixteren.Midlet"});
            await(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas2);
            game = (GameCanvas2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return game;
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    static int code(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    static void action(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(code(gameAction));
        }
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Back on the title list with item n highlighted. */
    static void menuItem(int n) {
        if (!game.onMenu) {
            if (game.gameState != 0) {
                key(Canvas.KEY_NUM0);
            }
            action(Canvas.DOWN, 1);
        }
        action(Canvas.UP, 6);
        action(Canvas.DOWN, n - 1);
    }

    /** Starts a new game in the given mode from the title menu and waits for the player to land. */
    static void newGame(int mode) {
        game.random = new Random(42);
        menuItem(1);
        action(Canvas.FIRE, 1);
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, mode);
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, 1);
        await(() -> !game.onMenu && onGround());
    }

    static boolean onGround() {
        EnemySprite p = game.player;
        return p.landingRow == p.y / 16 && p.velocityY <= 0.5 && GameCanvas2.isSolid(game.world[p.y / 16 + 2][p.x / 16]);
    }

    /** Levels the ground under the player: air above its feet, dirt from there down. */
    static int flatten() {
        int col = game.player.x / 16;
        int ground = game.player.y / 16 + 2;
        for (int c = col - 12; c <= col + 12; c++) {
            for (int r = 0; r < game.worldHeight - 1; r++) {
                set(c, r, r >= ground ? 3 : 0);
            }
        }
        return ground;
    }

    /** Runs one spawn at the given clock, as the 20 s timer would, and returns the new mob. */
    static EnemySprite spawn(int score) {
        game.score = score;
        int before = game.mobs.size();
        new SpawnTask(game).run();
        if (game.mobs.size() != before + 1) {
            throw new AssertionError("no mob spawned");
        }
        return (EnemySprite) game.mobs.lastElement();
    }

    static void set(int col, int row, int id) {
        game.world[row][col] = id;
        game.refreshCell(col, row);
    }

    /** Paints the displayed canvas twice into an image and reads one pixel as 0xRRGGBB. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        game.paint(image.getGraphics());
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
