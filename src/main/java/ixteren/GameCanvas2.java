/*
 * Runs a side-view block world game on a MIDP canvas: the constructor cuts sprites from image
 * sheets, builds the collision layer, the two views, the player and the recipes, schedules two
 * timer tasks and then starts the thread whose run loop drives everything. Each loop pass either
 * performs a pending save or load while the menu is up, or steps gravity, camera, walking,
 * digging, mobs, the swing hitbox and weather. On every fifth pass it also loads a chunk, advances
 * animations, collects drops and matches the crafting grid. The world is a 90 by 256 grid of block
 * ids, copied into a tiled collision layer one 16-column chunk at a time through refreshCell.
 * paint and key events go to the menu or in-game view, while the busy, savegame and loadgame flags
 * keep drawing out of the way of file work that ends in startGame.
 */
package ixteren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Serves as both the drawing surface and the Runnable for the game thread. run, paint, the key
 * handlers and the two timer tasks, which are given this object, all reach the shared fields
 * below, so flags such as busy, savegame and loadgame are how those paths hand work to each other.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    Midlet midlet;
    // Thread
    private Timer timer = new Timer();
    boolean showDebug = false;
    int frameCount = 0;
    int fps = 0;
    // Player Vars
    EnemySprite player;
    // Misc
    int gameState = 0;
    int selectedSlot = 0;
    /**
     * While true, the state 0 branch of run steps the player one pixel per pass in player.dir, and
     * walkFrame advances on every fifth pass; damageMob clears it when the player dies.
     */
    boolean walking = false;
    // World Vars and resources
    private int tileCapacity = 160;
    /**
     * Indexed by tile number of the terrain sheet, with an 8 by 8 copy of the same tile at the
     * same index in terrainTilesSmall.
     */
    Image terrainTiles[] = new Image[tileCapacity];
    Image terrainTilesSmall[] = new Image[tileCapacity];
    /**
     * Top-left of the view in world pixels, recomputed from the player position on every game
     * pass.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * When 1, digBlock breaks any diggable block in one call and can remove block 6, dropItem
     * spawns nothing, and damageMob spares the player and drops; saveGlobals stores it as the
     * first saved field.
     */
    int worldchange = 0;
    /**
     * Last spawn point in pixels, written only by spawnPlayer; spawny keeps its old value when the
     * centre column has no solid block.
     */
    private int spawnx = 0;
    private int spawny = 0;
    /**
     * Column and row of the block being dug, chosen in run when a dig starts and read by digBlock
     * and dropItem.
     */
    int targetX = 0;
    int targetY = 0;
    boolean digging = false;
    /**
     * digProgress counts calls toward the block's hardness; each time it reaches it, digStage
     * rises by one, and stage 5 breaks the block.
     */
    int digProgress = 0;
    int digStage = 0;
    /**
     * Player row when the current dig began; run resets the dig when the player leaves that row.
     */
    private int digRow = 0;
    // Images
    Image crackImages[] = new Image[5];
    boolean gameStarted = false;
    /**
     * While true, run does only pending save or load work, and key presses go to the menu view.
     */
    boolean onMenu = true;
    // Sprites
    private Image charSheet;
    /**
     * Also the source of the player, drop and swing hitbox images and of the single tile in
     * collisionLayer, so its first 16 by 16 cell is the collision shape of every solid block.
     */
    Image maskImage;
    Image bodyLeft;
    Image bodyRight;
    Image armFramesLeft[] = new Image[4];
    Image armFramesRight[] = new Image[4];
    /**
     * Eight frames that replay sheet positions in the order 0, 1, 2, 1, 0, 3, 4, 3, so the cycle
     * loops back to its start without a jump.
     */
    Image walk[] = new Image[8];
    int walkFrame = 0;
    int armFrame = 0;
    Image selectorImage;
    Image terrainSheet;
    Image guiSheet;
    Image healthTiles;
    /**
     * Rebuilt from player.health by rebuildHud on every game pass.
     */
    TiledLayer healthBar;
    Image sunImage;
    /**
     * Sun and moon positions and speeds; resetWorld restores these same starting values.
     */
    double sunX = -32.0;
    double sunY = 160.0;
    double sunSpeed = 5.5;
    Image moonImages[] = new Image[4];
    int nightt = 0;
    double moonX = 193.0;
    double moonY = 0.0;
    double moonSpeed = 5.5;
    Image particleSheet;
    Image fireFrames[] = new Image[6];
    int score = 0;
    /**
     * World size in blocks; with 16-pixel tiles the world is 4096 by 1440 pixels and splits into
     * 16 chunks of 16 columns.
     */
    int worldWidth = 256;
    int worldHeight = 90;
    /**
     * Block ids indexed [row][column] with row 0 at the top; refreshCell copies their solidity
     * into collisionLayer cell by cell.
     */
    int world[][] = new int[worldHeight][worldWidth];
    /**
     * Same grid as world, holding tile 1 for solid and 0 for open; cells are filled only as run
     * loads chunks or digBlock clears a block, so columns of unloaded chunks stay open.
     */
    TiledLayer collisionLayer;
    Random random = new Random();
    /**
     * Each mob's spawnIndex must equal its position here, because damageMob removes by that index
     * and removeMob renumbers after every removal.
     */
    Vector mobs = new Vector();
    Image zombieSheet;
    Image zombieFramesLeft[] = new Image[8];
    Image zombieFramesRight[] = new Image[8];
    /**
     * Rows 0 to 7 of nine slots: rebuildHud reads row 0 as the hotbar, rows 1 to 4 as the
     * inventory grid and rows 5 and 6 as the two by two crafting grid, and all eight rows are
     * saved.
     */
    Inventory inventory = new Inventory();
    TiledLayer inventoryLayer;
    TiledLayer hotbar;
    Image invImage;
    Image craftImage;
    /**
     * One glyph per character of the alphabet string in drawText, cut 8 pixels apart from the font
     * sheet.
     */
    private int glyphCount = 48;
    Image fontSheet;
    Image glyphs[] = new Image[this.glyphCount];
    GameCanvas menu;
    private GameView ingame;
    Image buttonSheet;
    Image buttonNormal;
    Image buttonHover;
    /**
     * Falling items; each gets gravity only near the player and is removed once picked up or once
     * below the world.
     */
    Vector drops = new Vector();
    Image dropImage;
    Image spiderSheet;
    Image spiderFramesLeft[] = new Image[2];
    Image spiderFramesRight[] = new Image[2];
    // Title
    Image logoImage;
    Image pigSheet;
    Image pigFramesLeft[] = new Image[8];
    Image pigFramesRight[] = new Image[8];
    /**
     * savegame and loadgame are acted on by run only while onMenu is true; both are cleared when
     * the work ends, and while either is set run requests no repaint.
     */
    boolean savegame = false;
    // Set by a save step that fails, so the menu does not show the save as done.
    boolean saveFailed = false;
    boolean loadgame = false;
    /**
     * swingFrame counts up to 2 and stops there; swingHit is set when the hitbox touches a mob and
     * cleared as the swing ends.
     */
    boolean swinging = false;
    Sprite swingBox;
    int swingFrame = 4;
    boolean swingHit = false;
    /**
     * Health taken from a mob by each swing hit.
     */
    private int damage = 1;
    // Weather
    Image rain;
    Image snow;
    /**
     * Three scroll offsets that start 160 apart and all wrap on the same pass, so the spacing
     * holds: top runs -160 to 0, middle 0 to 160, bottom 160 to 320.
     */
    int weatherTopY = -160;
    int weatherMiddleY = 0;
    int weatherBottomY = 160;
    // Chunks and spawning
    private int[] loadedChunks = new int[worldWidth / 16];
    /**
     * One entry per 16-column chunk; run sets a chunk to 2 whenever its weatherTimer has run out
     * and refills that timer.
     */
    int[] chunkWeather = new int[worldWidth / 16];
    private int[] weatherTimer = new int[worldWidth / 16];
    /**
     * Lowest and highest loaded chunk indices; wandering mobs stay inside them and randomSpawnX
     * draws columns from them.
     */
    int leftbound = 0;
    int rightbound = 0;
    /**
     * Counts game passes 0 to 4; the slower work in run happens only when it is 0, so once in
     * every five passes.
     */
    private int passCount = 0;
    // Structures
    private Vector recipes = new Vector();
    TiledLayer craftLayer;
    /**
     * Result id and count of the recipe matching the crafting grid, or -1 for both when none
     * matches; updated only while gameState is 2.
     */
    int craftResult = 0;
    int craftResultCount = 0;
    boolean paintDone = true;
    /**
     * Set by saveWorld and loadWorld and cleared by saveInventory and startGame; paint draws
     * nothing while it is true.
     */
    boolean busy = false;

    /**
     * Cuts every sprite frame out of sheets loaded from the JAR. A failed sheet load is swallowed
     * and leaves its field null, so the first createImage that cuts from that sheet throws out of
     * here and out of the constructor.
     */
    private void loadImages() {
        try {
            charSheet = Image.createImage("/ixteren/Char.png");
            maskImage = Image.createImage("/ixteren/Mask.png");
        } catch (Exception ex) {
        }
        // The body is 8 by 20, with the left-facing image at x 0 and the right-facing one at x 8.
        bodyLeft = Image.createImage(charSheet, 0, 0, 8, 20, Sprite.TRANS_NONE);
        bodyRight = Image.createImage(charSheet, 8, 0, 8, 20, Sprite.TRANS_NONE);
        walk[0] = Image.createImage(charSheet, 0, 24, 12, 12, Sprite.TRANS_NONE);
        walk[1] = Image.createImage(charSheet, 12, 24, 12, 12, Sprite.TRANS_NONE);
        walk[2] = Image.createImage(charSheet, 24, 24, 12, 12, Sprite.TRANS_NONE);
        walk[3] = Image.createImage(charSheet, 12, 24, 12, 12, Sprite.TRANS_NONE);
        walk[4] = Image.createImage(charSheet, 0, 24, 12, 12, Sprite.TRANS_NONE);
        walk[5] = Image.createImage(charSheet, 36, 24, 12, 12, Sprite.TRANS_NONE);
        walk[6] = Image.createImage(charSheet, 48, 24, 12, 12, Sprite.TRANS_NONE);
        walk[7] = Image.createImage(charSheet, 36, 24, 12, 12, Sprite.TRANS_NONE);
        // Arm frames are 20 by 12 at x 20, 40, 60 and 80; the right-facing row sits above the
        // left-facing one on the sheet.
        for (int i = 0; i < 4; i++) {
            armFramesLeft[i] = Image.createImage(charSheet, 20 + (i * 20), 12, 20, 12, Sprite.TRANS_NONE);
            armFramesRight[i] = Image.createImage(charSheet, 20 + (i * 20), 0, 20, 12, Sprite.TRANS_NONE);
        }
        try {
            terrainSheet = Image.createImage("/ixteren/TerrainItems.png");
            guiSheet = Image.createImage("/ixteren/Gui.png");
            zombieSheet = Image.createImage("/ixteren/Zombie.png");
            spiderSheet = Image.createImage("/ixteren/Spider.png");
            pigSheet = Image.createImage("/ixteren/Pig.png");
            invImage = Image.createImage("/ixteren/Inv.png");
            craftImage = Image.createImage("/ixteren/Craft.png");
            fontSheet = Image.createImage("/ixteren/Signs.png");
            buttonSheet = Image.createImage("/ixteren/Button.png");
            particleSheet = Image.createImage("/ixteren/Particle.png");
            logoImage = Image.createImage("/ixteren/Logo.png");
            rain = Image.createImage("/ixteren/Rain.png");
            snow = Image.createImage("/ixteren/Snow.png");
        } catch (Exception ex) {
        }

        // GUI sheet regions: a 16 by 16 selector, a 24 by 7 strip that healthBar splits into three
        // 8 by 7 tiles numbered 1 to 3, and a 32 by 32 sun.
        selectorImage = Image.createImage(guiSheet, 32, 16, 16, 16, Sprite.TRANS_NONE);
        healthTiles = Image.createImage(guiSheet, 0, 16, 24, 7, Sprite.TRANS_NONE);
        sunImage = Image.createImage(guiSheet, 80, 0, 32, 32, Sprite.TRANS_NONE);
        // Five 16 by 16 crack frames along the top row, at x 0, 16, 32, 48 and 64.
        for (int i = 0; i < 5; i++) {
            crackImages[i] = Image.createImage(guiSheet, i << 4, 0, 16, 16, Sprite.TRANS_NONE);
        }
        int tileId = 1;
        // tileId starts at 1 because TiledLayer numbers tiles from 1, row by row, so
        // terrainTiles[n] shows tile n of the 16-column sheet. Index 0 stays null, and the 8 by 16
        // sheet fills indices 1 to 128.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                terrainTiles[tileId] = Image.createImage(terrainSheet, x << 4, y << 4, 16, 16, Sprite.TRANS_NONE);
                // Create an 8x8 version of the tile by nearest-pixel sampling.
                Image source = terrainTiles[tileId];
                int newWidth = 8;
                int newHeight = 8;
                int width = (source.getWidth());
                int height = (source.getHeight());
                // Get original image data
                int[] originalImageData = new int[width * height];
                // getRGB fills the array with ARGB values row by row, each row width entries long.
                source.getRGB(originalImageData, 0, width, 0, 0, width, height);
                // Create destination image
                int[] destinationImageData = new int[newWidth * newHeight];
                // createRGBImage is called with alpha processing on, so transparent source pixels
                // stay transparent in the small tile.
                for (int i = 0; i < newHeight; i++) {
                    // row is 2i and the sampled column 2j, so each small pixel copies the top-left
                    // pixel of a 2 by 2 block; small pixel (3, 5) reads source row 6, column 10.
                    int row = i * height / newHeight;
                    for (int j = 0; j < newWidth; j++) {
                        destinationImageData[i * newWidth + j] = originalImageData[width * row + j * width / newWidth];
                    }
                }
                // Create new image
                terrainTilesSmall[tileId] = Image.createRGBImage(destinationImageData, newWidth, newHeight, true);
                // Keeps tileId inside the 160-entry arrays; with 128 tiles it never triggers.
                if (tileId < tileCapacity - 1) {
                    tileId++;
                }
            }
        }
        // Zombie frames are 16 by 32 and use the same 0, 1, 2, 1, 0, 3, 4, 3 order of sheet
        // positions as the player walk.
        zombieFramesLeft[0] = Image.createImage(zombieSheet, 0, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[1] = Image.createImage(zombieSheet, 16, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[2] = Image.createImage(zombieSheet, 32, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[3] = Image.createImage(zombieSheet, 16, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[4] = Image.createImage(zombieSheet, 0, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[5] = Image.createImage(zombieSheet, 48, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[6] = Image.createImage(zombieSheet, 64, 0, 16, 32, Sprite.TRANS_NONE);
        zombieFramesLeft[7] = Image.createImage(zombieSheet, 48, 0, 16, 32, Sprite.TRANS_NONE);
        // TRANS_MIRROR mirrors the zombie frames for the other facing.
        zombieFramesRight[0] = Image.createImage(zombieSheet, 0, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[1] = Image.createImage(zombieSheet, 16, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[2] = Image.createImage(zombieSheet, 32, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[3] = Image.createImage(zombieSheet, 16, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[4] = Image.createImage(zombieSheet, 0, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[5] = Image.createImage(zombieSheet, 48, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[6] = Image.createImage(zombieSheet, 64, 0, 16, 32, Sprite.TRANS_MIRROR);
        zombieFramesRight[7] = Image.createImage(zombieSheet, 48, 0, 16, 32, Sprite.TRANS_MIRROR);
        for (int glyph = 0; glyph < this.glyphCount; glyph++) {
            this.glyphs[glyph] = Image.createImage(this.fontSheet, glyph * 8, 0, 8, 12, Sprite.TRANS_NONE);
        }
        // Two 112 by 20 button states stacked vertically on one sheet.
        buttonNormal = Image.createImage(buttonSheet, 0, 0, 112, 20, Sprite.TRANS_NONE);
        buttonHover = Image.createImage(buttonSheet, 0, 20, 112, 20, Sprite.TRANS_NONE);
        // Six 16 by 16 fire frames, one for each fireFrame value 0 to 5 that run cycles through.
        for (int i = 0; i < 6; i++) {
            this.fireFrames[i] = Image.createImage(this.particleSheet, i << 4, 0, 16, 16, Sprite.TRANS_NONE);
        }
        // Drops use the top-left 8 by 8 of the mask image, matching the 8 by 8 frame size each
        // drop sprite is created with.
        dropImage = Image.createImage(maskImage, 0, 0, 8, 8, Sprite.TRANS_NONE);
        // Four 32 by 32 moon frames along row y 32 of the GUI sheet.
        for (int i = 0; i < 4; i++) {
            this.moonImages[i] = Image.createImage(guiSheet, i << 5, 32, 32, 32, Sprite.TRANS_NONE);
        }
        // Spiders have two 32 by 12 frames, and the right-facing pair mirrors the left-facing
        // pair.
        spiderFramesLeft[0] = Image.createImage(spiderSheet, 0, 0, 32, 12, Sprite.TRANS_NONE);
        spiderFramesLeft[1] = Image.createImage(spiderSheet, 32, 0, 32, 12, Sprite.TRANS_NONE);
        spiderFramesRight[0] = Image.createImage(spiderSheet, 0, 0, 32, 12, Sprite.TRANS_MIRROR);
        spiderFramesRight[1] = Image.createImage(spiderSheet, 32, 0, 32, 12, Sprite.TRANS_MIRROR);
        // Pig frames are 28 by 18 in the same eight-step order, drawn from five sheet positions.
        pigFramesLeft[0] = Image.createImage(pigSheet, 0, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[1] = Image.createImage(pigSheet, 28, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[2] = Image.createImage(pigSheet, 56, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[3] = Image.createImage(pigSheet, 28, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[4] = Image.createImage(pigSheet, 0, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[5] = Image.createImage(pigSheet, 84, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[6] = Image.createImage(pigSheet, 112, 0, 28, 18, Sprite.TRANS_NONE);
        pigFramesLeft[7] = Image.createImage(pigSheet, 84, 0, 28, 18, Sprite.TRANS_NONE);
        spiderFramesLeft[0] = Image.createImage(spiderSheet, 0, 0, 32, 12, Sprite.TRANS_NONE);
        spiderFramesLeft[1] = Image.createImage(spiderSheet, 32, 0, 32, 12, Sprite.TRANS_NONE);
        spiderFramesRight[0] = Image.createImage(spiderSheet, 0, 0, 32, 12, Sprite.TRANS_MIRROR);
        spiderFramesRight[1] = Image.createImage(spiderSheet, 32, 0, 32, 12, Sprite.TRANS_MIRROR);
        pigFramesRight[0] = Image.createImage(pigSheet, 0, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[1] = Image.createImage(pigSheet, 28, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[2] = Image.createImage(pigSheet, 56, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[3] = Image.createImage(pigSheet, 28, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[4] = Image.createImage(pigSheet, 0, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[5] = Image.createImage(pigSheet, 84, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[6] = Image.createImage(pigSheet, 112, 0, 28, 18, Sprite.TRANS_MIRROR);
        pigFramesRight[7] = Image.createImage(pigSheet, 84, 0, 28, 18, Sprite.TRANS_MIRROR);
        // The 16 by 16 hitbox has its reference pixel at top centre, so setRefPixelPosition places
        // that point; it is parked at (-20, -20), left of and above the world, where the player
        // and mobs stay clear of it.
        swingBox = new Sprite(maskImage, 16, 16);
        swingBox.defineReferencePixel(8, 0);
        swingBox.setRefPixelPosition(-20, -20);
    }

    /**
     * Order matters: images must exist before the collision layer and player that cut from them,
     * and the timers and the thread start last, after every field is set.
     */
    public GameCanvas2(Midlet parent) {
        midlet = parent;
        loadImages();
        // Create tiles
        collisionLayer = new TiledLayer(worldWidth, worldHeight, maskImage, 16, 16);
        // Misc
        menu = new GameCanvas(this);
        ingame = new GameView(this);
        // Create player
        player = new EnemySprite(Image.createImage(maskImage, 0, 0, 8, 32, Sprite.TRANS_NONE), 8, 32, 0, -1);
        // Crafting recipes: four ingredient ids, then result id and count
        recipes.addElement("29#;5-4-");
        // '#' ends each ingredient and '-' ends each result field. The first recipe names only one
        // ingredient, so the parser fills the other three with 0; it matches 29 in the top-left
        // slot with the rest empty and yields 4 of id 5.
        recipes.addElement("5#5#5#5#;12-1-");
        recipes.addElement("5#0#5#0#;92-4-");
        recipes.addElement("81#0#92#0#;102-4-");
        recipes.addElement("7#7#7#7#;10-1-");
        // Start thread and task
        timer.schedule(new GameTickTask(this), 0L, 1000L);
        // The tick task runs every second and the spawn task every 20 seconds, both from now on
        // the timer's own thread, while run goes on separately on the thread started next.
        timer.schedule(new SpawnTask(this), 0L, 20000L);
        // Run
        new Thread(this).start();
    }

    // Method for main game tickThread
    public final void run() {
        // Tick
        while (true) {
            // Saving and loading run here on the game thread. menu.selectedItem is set to 2 once
            // the work is done.
            if (onMenu) {
                // Saving writes the world, then player values, then the inventory; saveFailed
                // gathers a failure from any step, and selectedItem becomes 4 instead of 2 when
                // one failed.
                if (savegame == true) {
                    saveFailed = false;
                    saveWorld("map");
                    saveGlobals("vars");
                    saveInventory("inv");
                    savegame = false;
                    menu.selectedItem = saveFailed ? 4 : 2;
                } else if (loadgame == true) {
                    // Order matters: loadGlobals also reads count bytes, and loadInventory, run
                    // after it, replaces the counts from its own count file when that exists, then
                    // calls startGame, which clears mobs, drops and loaded chunks and ends busy.
                    loadWorld("map");
                    loadGlobals("vars");
                    loadInventory("inv");
                    loadgame = false;
                    menu.selectedItem = 2;
                }
            } else {
                // Gravity for player
                applyGravity(player);
                // Mobs fall everywhere, but drops fall only inside the isNearPlayer window, so
                // distant drops hang in place until the player comes near.
                for (int i = 0; i < mobs.size(); i++) {
                    applyGravity((EnemySprite) mobs.elementAt(i));
                }
                for (int i = 0; i < drops.size(); i++) {
                    EnemySprite block = (EnemySprite) drops.elementAt(i);
                    if (isNearPlayer(block.x)) {
                        applyGravity(block);
                    }
                }
                // Dropping more than two rows below the world bottom, y over 1472, respawns the
                // player at the world centre.
                if (player.y > (worldHeight + 2) << 4) {
                    spawnPlayer();
                }
                // cameraX is player.x minus 120, clamped to 0 to 3856 so a 240-pixel span stays
                // inside the 4096-pixel world; player.x 4000 gives 3856.
                if (player.x > 120 && player.x < ((worldWidth << 4) - 120)) {
                    cameraX = player.x - 120;
                } else if (player.x <= 120) {
                    cameraX = 0;
                } else if (player.x >= ((worldWidth << 4) - 120)) {
                    cameraX = ((worldWidth << 4) - 240);
                }
                // The same clamp applies vertically with a 320-pixel span in a 1440-pixel world,
                // so cameraY runs 0 to 1120.
                if (player.y > 160 && player.y < ((worldHeight << 4) - 160)) {
                    cameraY = player.y - 160;
                } else if (player.y <= 160) {
                    cameraY = 0;
                } else if (player.y >= ((worldHeight << 4) - 160)) {
                    cameraY = ((worldHeight << 4) - 320);
                }
                // Each state runs its own input branch; gameState 2 has no case here and only gets
                // the crafting match further down.
                switch (gameState) {
                    case 0:
                        // Left
                        if (player.dir == 1) {
                            if (walking) {
                                movePlayer(1);
                            }
                        }
                        // Right
                        if (player.dir == 3) {
                            if (walking) {
                                movePlayer(3);
                            }
                        }
                        // Sides
                        if (player.x < 4) {
                            // Keeps the player 4 pixels inside each world edge, x 4 to 4092.
                            player.x = 4;
                        }
                        if (player.x > (worldWidth << 4) - 4) {
                            player.x = (worldWidth << 4) - 4;
                        }
                        // A new dig, stage 0 with progress 0, aims one column ahead in the facing
                        // direction on the player's row, or one row lower when that cell is empty;
                        // player.x 100 facing left is column 6, so the target column is 5.
                        if (digging) {
                            if (digStage == 0) {
                                if (digProgress == 0) {
                                    if (player.dir == 1) {
                                        targetX = (player.x / 16) - 1;
                                    } else {
                                        targetX = (player.x / 16) + 1;
                                    }
                                    if (targetX < 0) {
                                        targetX = 0;
                                    }
                                    if (targetX > (worldWidth - 1)) {
                                        targetX = worldWidth - 1;
                                    }
                                    targetY = player.y / 16;
                                    if (world[targetY][targetX] == 0) {
                                        targetY++;
                                    }
                                }
                            }
                        }
                        // digRow is taken on the same pass, before digBlock adds the first
                        // progress, so the row check below compares against where this dig began.
                        if (digging) {
                            if (digStage == 0) {
                                if (digProgress == 0) {
                                    digRow = player.y / 16;
                                }
                            }
                            digBlock();
                        }
                        // Runs even when not digging: an empty target or a row change since the
                        // dig began resets progress, so the block must be dug again from the
                        // start.
                        if (world[targetY][targetX] == 0 || player.y / 16 != digRow) {
                            digStage = 0;
                            digProgress = 0;
                            digRow = player.y / 16;
                        }
                        break;
                    case 1:
                        // In gameState 1 digging continues on the current target without choosing
                        // a new one or checking the row.
                        if (digging) {
                            digBlock();
                        }
                        break;
                }
                // Per mob and per pass: the swing hit test, then wandering or following, then for
                // followers the attack check.
                for (int i = 0; i < mobs.size(); i++) {
                    EnemySprite mob = (EnemySprite) mobs.elementAt(i);
                    // swingBox sits at (-20, -20) when idle, so a hit only registers once something
                    // moves it into place. A hit cancels digging and knocks the mob upward.
                    if (mob.collidesWith(swingBox, true)) {
                        swingHit = true;
                        digging = false;
                        digProgress = 0;
                        digStage = 0;
                        damageMob(mob, damage);
                        mob.velocityY = -4;
                        // A hit also rounds an odd y down to even, the same alignment applyGravity
                        // keeps for resting sprites.
                        if (mob.y % 2 == 1) {
                            mob.y--;
                        }
                    }
                    // Types 1, 2 and 3 follow the player; every other type wanders.
                    if (mob.type != 1 && mob.type != 2 && mob.type != 3) {
                        // Wander, turning around when the timer runs out
                        if (mob.wanderTimer <= 0) {
                            // A wandering mob turns around every 100 to 349 passes.
                            mob.wanderTimer = random.nextInt(250) + 100;
                            if (mob.dir == 1) {
                                mob.dir = 3;
                            } else {
                                mob.dir = 1;
                            }
                        } else {
                            mob.wanderTimer--;
                        }
                        // moveToggle flips every pass, so mobs step one pixel on every second
                        // pass, half the player's pace.
                        mob.moveToggle = !mob.moveToggle;
                        if (mob.moveToggle) {
                            // Wandering stops at the loaded bounds: a chunk index shifted left
                            // twice by 4 is its left edge in pixels, so leftbound 2 keeps mobs
                            // right of x 512 and rightbound 4 keeps them left of x 1280.
                            if (mob.dir == 1 && mob.x > (leftbound << 4) << 4) {
                                mob.x--;
                                mob.setRefPixelPosition(mob.x, mob.y);
                                // A step into a solid cell is undone at once, and a grounded mob
                                // then jumps with velocityY -4 so later steps can clear the block.
                                if (mob.collidesWith(collisionLayer, true)) {
                                    mob.x++;
                                    mob.setRefPixelPosition(mob.x, mob.y);
                                    // applyGravity sets onGround back to true on landing, so a
                                    // blocked mob jumps once and then waits until it is on the
                                    // ground again.
                                    if (mob.onGround) {
                                        mob.velocityY = -4;
                                        mob.onGround = false;
                                    }
                                }
                            } else if (mob.dir == 3 && mob.x < (((rightbound + 1) << 4) << 4)) {
                                mob.x++;
                                mob.setRefPixelPosition(mob.x, mob.y);
                                if (mob.collidesWith(collisionLayer, true)) {
                                    mob.x--;
                                    mob.setRefPixelPosition(mob.x, mob.y);
                                    if (mob.onGround) {
                                        mob.velocityY = -4;
                                        mob.onGround = false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Creatures that follow the player
                        mob.moveToggle = !mob.moveToggle;
                        if (mob.moveToggle) {
                            // Followers face the player, keep their facing when level with it, and
                            // step only while more than 16 pixels away, so they stop within reach.
                            if (player.x < mob.x) {
                                mob.dir = 1;
                            } else if (player.x > mob.x) {
                                mob.dir = 3;
                            }
                            if (mob.dir == 1 && mob.x - player.x > 16) {
                                mob.x--;
                                mob.setRefPixelPosition(mob.x, mob.y);
                                if (mob.collidesWith(collisionLayer, true)) {
                                    mob.x++;
                                    mob.setRefPixelPosition(mob.x, mob.y);
                                    if (mob.onGround) {
                                        // Type 2 gets a smaller upward push on every blocked step
                                        // and ignores onGround, so it keeps climbing while blocked.
                                        // Other followers jump only when velocityY is 0 or 0.5,
                                        // that is, while resting or just starting to fall.
                                        if (mob.type != 2) {
                                            if (mob.velocityY >= 0 && mob.velocityY <= 0.5) {
                                                mob.velocityY = -4;
                                                mob.onGround = false;
                                            }
                                        } else {
                                            mob.velocityY = -2;
                                        }
                                    }
                                }
                            } else if (mob.dir == 3 && player.x - mob.x > 16) {
                                mob.x++;
                                mob.setRefPixelPosition(mob.x, mob.y);
                                if (mob.collidesWith(collisionLayer, true)) {
                                    mob.x--;
                                    mob.setRefPixelPosition(mob.x, mob.y);
                                    if (mob.onGround) {
                                        if (mob.type != 2) {
                                            if (mob.velocityY >= 0 && mob.velocityY <= 0.5) {
                                                mob.velocityY = -4;
                                                mob.onGround = false;
                                            }
                                        } else {
                                            mob.velocityY = -2;
                                        }
                                    }
                                }
                            }
                        }
                        // The cooldown counts down on every pass, in range or not, so it also runs
                        // while a mob is still closing in.
                        if (mob.attackDelay > 0) {
                            mob.attackDelay--;
                        }
                        // && binds tighter than ||, so this reads as facing left and within 16
                        // pixels, or facing right and within 16 pixels.
                        if (mob.dir == 1 && mob.x - player.x <= 16 || mob.dir == 3 && player.x - mob.x <= 16) {
                            // Attack player
                            int rowOffset = 0;
                            if (mob.type == 2) {
                                rowOffset = 1;
                            }
                            // An attack needs a finished cooldown and a matching row; type 2 must
                            // stand one row lower than the player. attackDamage is the damage
                            // dealt, and attackCooldown is the cooldown in loop passes.
                            if (mob.attackDelay == 0 && mob.landingRow == player.landingRow + rowOffset) {
                                mob.attackDelay = mob.attackCooldown;
                                damageMob(player, mob.attackDamage);
                            }
                        }
                    }
                }
                // Attacked2 (Player)
                if (swingFrame >= 2) {
                    // From a value below 2, swingFrame climbs one per pass: starting at 0, the
                    // first pass parks the hitbox and clears swingHit, the second reaches 2, and
                    // the third clears swinging.
                    swinging = false;
                    swingHit = false;
                } else {
                    swingFrame++;
                }
                // The hitbox is moved off screen only on the pass where swingFrame reaches 1.
                if (swingFrame == 1) {
                    swingBox.setRefPixelPosition(-20, -20);
                    swingHit = false;
                }
                // Reset spawn
                for (int i = 0; i < worldWidth / 16; i++) {
                    // Any chunk whose timer is 0 or less gets a new value of 90 to 269 and weather
                    // 2; after resetWorld zeroes the timers, the next pass refills them all.
                    if (weatherTimer[i] <= 0) {
                        weatherTimer[i] = random.nextInt(90 * 2) + 90;
                        chunkWeather[i] = 2;
                    }
                }
                // Scrolling offsets
                weatherTopY++;
                if (weatherTopY > 0) {
                    weatherTopY = -160;
                }
                weatherMiddleY++;
                if (weatherMiddleY > 160) {
                    weatherMiddleY = 0;
                }
                weatherBottomY++;
                if (weatherBottomY > 320) {
                    weatherBottomY = 160;
                }
                // Load the current or neighbouring chunk
                if (passCount == 0) {
                    // side is 3 when the player's own chunk is not loaded yet, 1 when the player
                    // stands in the left half of a chunk, and 2 for the right half.
                    int side = 0;
                    // With player.x 1000 the player is in column 62 of chunk 3, whose columns run
                    // 48 to 63; if chunk 3 is already loaded, 62 falls in the right half, 56 to
                    // 63, so chunk 4 is the candidate. At most one chunk loads per sampled pass.
                    int chunk = 0;
                    if (loadedChunks[player.x / 16 / 16] == 0) {
                        side = 3;
                        chunk = player.x / 16 / 16;
                    } else if (player.x / 16 >= (player.x / 16 / 16) << 4 && player.x / 16 <= ((((player.x / 16 / 16) << 4) + 7))) {
                        side = 1;
                    } else if (player.x / 16 >= (((player.x / 16 / 16) << 4) + 8) && player.x / 16 <= (((player.x / 16 / 16) << 4) + 15)) {
                        side = 2;
                    }
                    if (side != 0) {
                        if (side == 1) {
                            chunk = player.x / 16 / 16 - 1;
                            if (chunk < 0) {
                                chunk = 0;
                            }
                        }
                        if (side == 2) {
                            chunk = player.x / 16 / 16 + 1;
                            if (chunk > (worldWidth / 16) - 1) {
                                chunk = (worldWidth / 16) - 1;
                            }
                        }
                        // Loading copies all 90 rows of the chunk's 16 columns into
                        // collisionLayer; sprites only collide with blocks in loaded chunks.
                        if (loadedChunks[chunk] == 0) {
                            int firstCol = chunk << 4;
                            for (int i = 0; i < worldHeight; i++) {
                                for (int i2 = firstCol; i2 < firstCol + 16; i2++) {
                                    // refreshCell takes the column first and the row second, the
                                    // reverse of world's [row][column] order.
                                    refreshCell(i2, i);
                                }
                            }
                            loadedChunks[chunk] = 1;
                            // Rescans all 16 chunks so leftbound becomes the lowest and rightbound
                            // the highest loaded index; chunks between them may still be unloaded.
                            int found = -1;
                            for (int i = 0; i < worldWidth / 16; i++) {
                                if (found == -1) {
                                    if (loadedChunks[i] == 1) {
                                        found = i;
                                    }
                                }
                                if (loadedChunks[i] == 1) {
                                    rightbound = i;
                                }
                            }
                            leftbound = found;
                        }
                    }
                    // walkFrame wraps from 7 back to 0, advancing once every five passes while
                    // walking.
                    if (walking) {
                        walkFrame++;
                        if (walkFrame > walk.length - 1) {
                            walkFrame = 0;
                        }
                    }
                    // Frame 0 is the idle frame; while digging, armFrame cycles 1, 2, 3.
                    if (digging) {
                        armFrame++;
                        if (armFrame > armFramesLeft.length - 1) {
                            armFrame = 1;
                        }
                    } else {
                        armFrame = 0;
                    }
                    // After a removal the index steps back so the element that slides into slot i
                    // is not skipped. A drop whose addItem returns false stays where it is, and
                    // drop.spawnIndex is what addItem receives as the item.
                    for (int i = 0; i < drops.size(); i++) {
                        EnemySprite drop = (EnemySprite) drops.elementAt(i);
                        if (drop.collidesWith(player, true)) {
                            if (inventory.addItem(drop.spawnIndex, -1, -1)) {
                                drops.removeElementAt(i);
                                i--;
                                continue;
                            }
                        }
                        // Drops below row 90, y over 1440, are discarded.
                        if (drop.y > worldHeight << 4) {
                            drops.removeElementAt(i);
                            i--;
                        }
                    }
                    // Mob frames advance on every second sampled pass and wrap after mob.lastFrame
                    // inclusive. fireFrame counts 0 to 5 while the mob is burning.
                    for (int i = 0; i < mobs.size(); i++) {
                        EnemySprite mob = (EnemySprite) mobs.elementAt(i);
                        mob.animToggle = !mob.animToggle;
                        if (mob.animToggle) {
                            mob.frame++;
                            if (mob.frame > mob.lastFrame) {
                                mob.frame = 0;
                            }
                        }
                        if (mob.burning) {
                            mob.fireFrame++;
                        }
                        if (mob.fireFrame > 5) {
                            mob.fireFrame = 0;
                        }
                        // A mob below y 1440 gets 999 damage through damageMob, which removes it
                        // once its health reaches 0.
                        if (mob.y > worldHeight << 4) {
                            damageMob(mob, 999);
                        }
                    }
                    // Every recipe string is parsed again on each sampled pass: text before ';'
                    // fills s1 to s4 at each '#', and text after it fills resultId and resultCount
                    // at each '-'. With 5 in both left slots and the right slots empty, the third
                    // recipe gives 4 of id 92.
                    if (gameState == 2) {
                        boolean cancel = false;
                        for (int i = 0; i < recipes.size(); i++) {
                            int s1 = -1;
                            int s2 = -1;
                            int s3 = -1;
                            int s4 = -1;
                            int resultId = -1;
                            int resultCount = -1;
                            String recipe = (String) recipes.elementAt(i);
                            boolean read = false;
                            String s1b = "";
                            String s2b = "";
                            String s3b = "";
                            String s4b = "";
                            String resultIdText = "";
                            String resultCountText = "";
                            for (int i2 = 0; i2 < recipe.length(); i2++) {
                                // On ';' the index moves past it, so the first result character is
                                // read in this same iteration.
                                if (recipe.charAt(i2) == ';') {
                                    read = true;
                                    i2++;
                                }
                                if (read == false) {
                                    if (s1 == -1) {
                                        if (recipe.charAt(i2) != '#') {
                                            s1b += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            s1 = Integer.valueOf(s1b);
                                        }
                                    } else if (s2 == -1) {
                                        if (recipe.charAt(i2) != '#') {
                                            s2b += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            s2 = Integer.valueOf(s2b);
                                        }
                                    } else if (s3 == -1) {
                                        if (recipe.charAt(i2) != '#') {
                                            s3b += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            s3 = Integer.valueOf(s3b);
                                        }
                                    } else if (s4 == -1) {
                                        if (recipe.charAt(i2) != '#') {
                                            s4b += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            s4 = Integer.valueOf(s4b);
                                        }
                                    }
                                } else {
                                    if (resultId == -1) {
                                        if (recipe.charAt(i2) != '-') {
                                            resultIdText += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            resultId = Integer.valueOf(resultIdText);
                                        }
                                    } else if (resultCount == -1) {
                                        if (recipe.charAt(i2) != '-') {
                                            resultCountText += String.valueOf(recipe.charAt(i2));
                                        } else {
                                            resultCount = Integer.valueOf(resultCountText);
                                        }
                                    }
                                }
                            }
                            // Ingredients a recipe does not list stay -1 and become 0, so a short
                            // recipe needs 0 in its remaining slots.
                            if (s1 == -1) {
                                s1 = 0;
                            }
                            if (s2 == -1) {
                                s2 = 0;
                            }
                            if (s3 == -1) {
                                s3 = 0;
                            }
                            if (s4 == -1) {
                                s4 = 0;
                            }
                            // The crafting grid is items[5][0..1] above items[6][0..1]. After a
                            // match, cancel keeps later non-matching recipes from clearing
                            // craftResult and craftResultCount; craftResult of -1 means nothing
                            // matches. If two recipes match, the later one wins.
                            if (inventory.items[5][0] == s1
                                    && inventory.items[5][1] == s2
                                    && inventory.items[6][0] == s3
                                    && inventory.items[6][1] == s4) {
                                // Recipe matches the crafting grid
                                cancel = true;
                                craftResult = resultId;
                                craftResultCount = resultCount;
                            } else if (cancel == false) {
                                craftResult = -1;
                                craftResultCount = -1;
                            }
                        }
                    }
                }
                // passCount runs 0, 1, 2, 3, 4 and back to 0.
                passCount++;
                if (passCount > 4) {
                    passCount = 0;
                }
                // The hotbar and health bar are rebuilt as new layers on every pass; the inventory
                // and crafting layers only when rebuildHud gets mode 1.
                rebuildHud(0);
            }
            // While a load or save is pending no repaint is asked for, and busy makes paint skip
            // even if the platform repaints.
            if (!loadgame && !savegame) {
                repaint();
            }
            // Sleep
            try {
                // Beyond this 1 ms sleep there is no frame pacing, so the pass rate, and with it
                // every per-pass speed above, depends on how long each pass takes.
                Thread.sleep(1L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns a column, not a pixel, drawn evenly from the first column of the leftbound chunk to
     * the last column of the rightbound chunk; leftbound 2 and rightbound 4 give nextInt(48) plus
     * 32, so 32 to 79.
     */
    public final int randomSpawnX() {
        return random.nextInt(((rightbound + 1) << 4) - (leftbound << 4)) + (leftbound << 4);
    }

    /**
     * Scans column x from the top; solid row 40 gives 38, a column with no solid block returns 0,
     * and a solid block in row 0 or 1 gives a negative row.
     */
    public final int surfaceRow(int x) {
        int sy = 0;
        for (int j = 0; j < worldHeight; j++) {
            if (isSolid(world[j][x])) {
                // Two rows above the first solid block.
                sy = j - 2;
                break;
            }
        }
        return sy;
    }

    /**
     * The menu draws only when no save or load is pending; during one the game view paints
     * instead, unless busy is set, in which case nothing is drawn.
     */
    protected final void paint(Graphics g) {
        if (!busy) {
            if (onMenu && !savegame && !loadgame) {
                menu.paint(g);
                return;
            }
            ingame.paint(g);
        }
    }

    // Key pressed.
    public final void keyPressed(int keyCode) {
        if (onMenu) {
            menu.handleKey(keyCode);
            return;
        }
        ingame.onKeyPressed(keyCode);
    }

    /**
     * Releases reach the game view even while the menu is open.
     */
    public final void keyReleased(int keyCode) {
        ingame.onKeyReleased(keyCode);
    }

    // Refresh single tile
    public final void refreshCell(int x, int y) {
        // Expects a column and row inside the world; the cell becomes tile 1 of the mask image
        // when isSolid says so, and empty otherwise.
        if (isSolid(world[y][x])) {
            collisionLayer.setCell(x, y, 1);
            return;
        }
        collisionLayer.setCell(x, y, 0);
    }

    /**
     * Moves one pixel left for 1 or right for 3 and takes the step back when the player then
     * overlaps a solid collision cell, so walls stop the player without pushing it away; any other
     * dir does nothing.
     */
    private void movePlayer(int dir) {
        // Move sprite and check for collision.
        switch (dir) {
            case 1:
                player.x--;
                player.setRefPixelPosition(player.x, player.y);
                if (player.collidesWith(collisionLayer, true)) {
                    player.x++;
                    player.setRefPixelPosition(player.x, player.y);
                    return;
                }
                break;
            case 3:
                player.x++;
                player.setRefPixelPosition(player.x, player.y);
                if (player.collidesWith(collisionLayer, true)) {
                    player.x--;
                    player.setRefPixelPosition(player.x, player.y);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The comparison with player tells the player apart from mobs and drops.
     */
    private void applyGravity(EnemySprite sprite) {
        // Keep the position on even pixels when at rest
        if (sprite.velocityY == 0) {
            if (sprite.y % 2 != 0) {
                sprite.y--;
            }
        }
        // Speed grows by 0.5 per pass, up to 4. y is an int, so the compound add truncates:
        // velocityY 0.5 from an even y moves nothing, and velocityY 1.5 moves one pixel.
        sprite.velocityY += .5;
        // Capping at 4 keeps a fall to at most 4 pixels per pass, under one 16-pixel tile, so a
        // falling sprite cannot pass through a block in a single step.
        if (sprite.velocityY > 4) {
            sprite.velocityY = 4;
        }
        // Mobs and drops are forced to an even y before every move, while the player is aligned
        // only at rest.
        if (sprite != player) {
            if (sprite.y % 2 > 0) {
                sprite.y--;
            }
        }
        sprite.y += sprite.velocityY;
        sprite.setRefPixelPosition(sprite.x, sprite.y);
        // collidesWith with pixel-level checking tests the sprite's opaque pixels against the
        // solid cells of collisionLayer.
        if (sprite.collidesWith(collisionLayer, true)) {
            // Landing undoes the last step and stops. Mobs regain onGround, which allows their next
            // jump; drops (type -1) are left as they are.
            if (sprite.velocityY >= .5) {
                // The compound subtraction truncates to int: from y 100 a velocityY of 4 moves to
                // 104, collides, and returns to 100.
                sprite.y -= sprite.velocityY;
                sprite.velocityY = 0;
                if (sprite.type != -1) {
                    sprite.onGround = true;
                }
            }
            // velocityY is still negative here only when it was -1 or less before the added 0.5,
            // meaning the sprite hit something while rising; it is pushed down 2 pixels and starts
            // falling at speed 2.
            if (sprite.velocityY < 0) {
                sprite.y += 2;
                sprite.velocityY = 2;
            }
            sprite.setRefPixelPosition(sprite.x, sprite.y);
            if (sprite.y / 16 != sprite.landingRow) {
                // A fall of more than 3 rows costs the rows fallen minus 2, so landing 5 rows
                // below landingRow costs 3. Drops take no fall damage. landingRow changes only on
                // contact, so it holds the row of the last landing.
                if (sprite.y / 16 - sprite.landingRow > 3 && sprite.type != -1) {
                    // Fall damage
                    damageMob(sprite, sprite.y / 16 - sprite.landingRow - 2);
                }
            }
            // Updated on every contact, ceiling hits included, so the next fall is measured from
            // the last touch.
            sprite.landingRow = sprite.y / 16;
        }
    }

    /**
     * Places the player at x 2056, 8 pixels right of the centre line, and three rows, 48 pixels,
     * above the first solid block of column 128, with health back to 20.
     */
    public final void spawnPlayer() {
        // Spawn player at center
        spawnx = ((worldWidth << 4) / 2) + 8;
        // Get spawn y
        for (int j = 0; j < worldHeight; j++) {
            // If column 128 holds no solid block, the loop ends without changing spawny, so the
            // previous spawn height is reused.
            if (isSolid(world[j][worldWidth / 2])) {
                spawny = (j - 3) << 4;
                break;
            }
        }
        player.x = spawnx;
        player.y = spawny;
        // landingRow starts at the spawn row, so fall damage on the first landing counts from
        // here.
        player.landingRow = player.y / 16;
        player.health = 20;
    }

    /**
     * Each call adds one step of progress to the block at targetX, targetY, and a block breaks
     * after five times its hardness in calls, so id 5 with hardness 15 breaks after 75 calls. Ids
     * with no case keep hardness 0, so each call raises the stage and they break after five calls.
     */
    private void digBlock() {
        // Calculate hardness
        int tid = world[targetY][targetX];
        int hardness = 0;
        switch (tid) {
            case 1:
                hardness = 40;
                break;
            case 2:
                hardness = 6;
                break;
            case 3:
                hardness = 6;
                break;
            case 4:
                hardness = 50;
                break;
            case 5:
                hardness = 15;
                break;
            case 7:
                hardness = 2;
                break;
            case 10:
                hardness = 40;
                break;
            case 11:
                hardness = 15;
                break;
            case 12:
                hardness = 15;
                break;
            case 13:
                hardness = 40;
                break;
            case 14:
                hardness = 40;
                break;
            case 15:
                hardness = 15;
                break;
            case 16:
                hardness = 6;
                break;
            case 17:
                hardness = 25;
                break;
            case 18:
                hardness = 55;
                break;
            case 19:
                hardness = 60;
                break;
            case 20:
                hardness = 60;
                break;
            case 21:
                hardness = 80;
                break;
            case 22:
                hardness = 40;
                break;
            case 23:
                hardness = 40;
                break;
            case 24:
                hardness = 40;
                break;
            case 25:
                hardness = 40;
                break;
            case 26:
                hardness = 200;
                break;
            case 27:
                hardness = 40;
                break;
            case 28:
                hardness = 2;
                break;
            case 29:
                hardness = 10;
                break;
            case 30:
                hardness = 6;
                break;
            case 31:
                hardness = 6;
                break;
            case 32:
                hardness = 6;
                break;
            case 33:
                hardness = 6;
                break;
            case 34:
                hardness = 2;
                break;
            case 35:
                hardness = 6;
                break;
            case 36:
                hardness = 40;
                break;
            case 37:
                hardness = 6;
                break;
            case 38:
                hardness = 40;
                break;
            case 39:
                hardness = 60;
                break;
            case 40:
                hardness = 2;
                break;
            case 41:
                hardness = 20;
                break;
            case 42:
                hardness = 20;
                break;
            case 43:
                hardness = 20;
                break;
            case 44:
                hardness = 6;
                break;
            case 45:
                hardness = 10;
                break;
            default:
                break;
        }
        // Check hardness
        if (tid != 0 && tid != 6 && tid != 8 && tid != 9) {
            // Only ids other than 0, 6, 8 and 9 get here; those four never gain progress, and of
            // them only 6 can be removed, when worldchange is 1.
            digProgress++;
            if (digProgress >= hardness) {
                digProgress = 0;
                digStage++;
            }
            if (worldchange == 1) {
                // One hit to collect
                digStage = 5;
            }
            if (digStage == 5) {
                // Broken
                digging = false;
                digProgress = 0;
                digStage = 0;
                // Ids 46 and 47 drop nothing, 28 drops id 40 only on the 1 in 5 roll, and every
                // other id drops itself through dropItem, which may swap the id.
                if (tid != 28 && tid != 46 && tid != 47) {
                    // Spawn the block as a falling drop
                    dropItem(tid);
                } else if (tid == 28) {
                    // 1 in 5 chance of a drop
                    if (random.nextInt(5) == 0) {
                        dropItem(40);
                    }
                }
                // Block resting on top
                if (targetY > 0) {
                    // A block of 40, 46, 47 or 102 resting on the broken one goes with it, 40 and
                    // 102 also dropping; isSolid counts all four as open, so their collision cell
                    // needs no refresh.
                    int above = world[targetY - 1][targetX];
                    if (above == 40 || above == 46 || above == 47 || above == 102) {
                        if (above == 40 || above == 102) {
                            dropItem(above);
                        }
                        world[targetY - 1][targetX] = 0;
                    }
                }
                // The cell is cleared after the drops, which read targetX and targetY; refreshCell
                // then opens the collision cell.
                world[targetY][targetX] = 0;
                refreshCell(targetX, targetY);
                return;
            }
        } else if (worldchange == 1) {
            if (tid == 6) {
                world[targetY][targetX] = 0;
                refreshCell(targetX, targetY);
            }
        }
    }

    /**
     * Builds fresh TiledLayers from inventory and player health on each call instead of editing
     * the old ones; a cell value of 0 leaves the slot blank, since TiledLayer treats 0 as empty.
     */
    public final void rebuildHud(int mode) {
        hotbar = new TiledLayer(9, 1, terrainSheet, 16, 16);
        for (int i = 0; i < 9; i++) {
            // Each slot's item id is used directly as a tile number of the terrain sheet.
            hotbar.setCell(i, 0, inventory.items[0][i]);
        }
        hotbar.setPosition(inventory.originX, inventory.originY);
        healthBar = new TiledLayer(10, 1, healthTiles, 8, 7);
        for (int i = 0; i < 10; i++) {
            // There are ten cells of two health points each. With health 7, cells 0 to 2 get
            // tile 1, cell 3 gets tile 2, and cells 4 to 9 get tile 3.
            if (player.health >= (2 * (i + 1))) {
                healthBar.setCell(i, 0, 1);
            }
            if (player.health == (2 * (i + 1)) - 1) {
                healthBar.setCell(i, 0, 2);
            }
            if (player.health <= (i * 2)) {
                healthBar.setCell(i, 0, 3);
            }
        }
        // The health bar sits 12 pixels above the hotbar, starting at x 80.
        healthBar.setPosition(80, inventory.originY - 12);
        // mode 1 also builds inventory rows 1 to 4 and the 2 by 2 crafting grid from rows 5
        // and 6.
        if (mode == 1) {
            // Inventory row a goes to layer row a minus 1, and the layer sits 19 pixels below the
            // hotbar origin.
            inventoryLayer = new TiledLayer(9, 4, terrainSheet, 16, 16);
            for (int a = 1; a < 5; a++) {
                for (int i = 0; i < 9; i++) {
                    inventoryLayer.setCell(i, a - 1, inventory.items[a][i]);
                }
            }
            inventoryLayer.setPosition(inventory.originX, inventory.originY + 19);
            craftLayer = new TiledLayer(2, 2, terrainSheet, 16, 16);
            for (int a = 0; a < 2; a++) {
                for (int i = 0; i < 2; i++) {
                    craftLayer.setCell(i, a, inventory.items[a + 5][i]);
                }
            }
            craftLayer.setPosition(181, 195);
        }
    }

    /**
     * Removes by position and renumbers every remaining mob; setElementAt puts back the same
     * object, so the loop's only effect is the new spawnIndex values.
     */
    public final void removeMob(int index) {
        mobs.removeElementAt(index);
        for (int i = 0; i < mobs.size(); i++) {
            EnemySprite m = (EnemySprite) mobs.elementAt(i);
            // Keeps spawnIndex equal to each mob's position, which damageMob uses to remove the
            // right mob.
            m.spawnIndex = i;
            mobs.setElementAt(m, i);
        }
    }

    /**
     * Draws each character left to right, advancing 8 pixels or less for narrow glyphs: "hi" draws
     * h at x and i at x plus 8, and the next character would go at x plus 10.
     */
    public final void drawText(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            int width = 8;
            // Only lowercase letters, digits and the twelve listed signs can be drawn. Any other
            // character gives index -1, and glyphs[-1] throws.
            int glyph = "abcdefghijklmnopqrstuvwxyz0123456789:.,_! -/+()'".indexOf(text.charAt(i));
            g.drawImage(this.glyphs[glyph], x, y, 0);
            // Narrower glyphs
            switch (glyph) {
                // Case numbers are positions in the alphabet string: 5 is f, 8 is i, 10 is k, 11
                // is l, 19 is t, 37 is the full stop and 47 the apostrophe.
                case 5:
                    width = 6;
                    break;
                case 8:
                    width = 2;
                    break;
                case 10:
                    width = 6;
                    break;
                case 11:
                    width = 4;
                    break;
                case 19:
                    width = 4;
                    break;
                case 37:
                    width = 4;
                    break;
                case 47:
                    width = 4;
                    break;
                case 48:
                    width = 4;
                    break;
                default:
                    break;
            }
            x += width;
        }
    }

    /**
     * Called at the end of loadInventory; resets the transient world state, marks the game started
     * and clears the busy flag that loadWorld set.
     */
    private void startGame() {
        resetWorld();
        gameStarted = true;
        busy = false;
    }

    /**
     * Clears mobs, drops, score, sun and moon, and marks every chunk unloaded with its weather
     * timer at 0, so run rebuilds collision from world and refills weather on later passes; world
     * and inventory are left as they are.
     */
    public final void resetWorld() {
        score = 0;
        mobs.removeAllElements();
        sunX = -32.0;
        sunY = 160.0;
        sunSpeed = 5.5;
        nightt = 0;
        moonX = 193.0;
        moonY = 0.0;
        moonSpeed = 5.5;
        drops.removeAllElements();
        for (int i = 0; i < worldWidth / 16; i++) {
            weatherTimer[i] = 0;
            loadedChunks[i] = 0;
        }
        rebuildHud(0);
    }

    /**
     * Nothing spawns unless worldchange is 0. Some ids drop as another: 1 as 4, 2 and 16 as 3, 14
     * as 13, 17 as 81.
     */
    private void dropItem(int id) {
        if (worldchange == 0) {
            if (id == 1) {
                id = 4;
            } else if (id == 2) {
                id = 3;
            } else if (id == 14) {
                id = 13;
            } else if (id == 16) {
                id = 3;
            } else if (id == 17) {
                id = 81;
            }
            // Spawn falling item
            EnemySprite block = new EnemySprite(dropImage, 8, 8, -1, id);
            // The drop starts at the top of the dug cell and 4 pixels in, so the 8-pixel sprite is
            // centred in the 16-pixel column.
            block.x = (targetX << 4) + 4;
            block.y = targetY << 4;
            drops.addElement(block);
        }
    }

    /**
     * Only positive damage counts. With worldchange other than 1 every sprite loses health, and
     * any sprite except the player, type 0, and drops, type -1, is removed at 0; with worldchange
     * 1 only those removable sprites take damage. Removal goes by mob.spawnIndex, so it relies on
     * removeMob's renumbering.
     */
    private void damageMob(EnemySprite mob, int amount) {
        if (worldchange != 1) {
            if (amount > 0) {
                mob.health -= amount;
                // Death
                if (mob.health <= 0 && mob.type != -1 && mob.type != 0) {
                    // Health is clamped to 0 before the mob leaves the list.
                    mob.health = 0;
                    removeMob(mob.spawnIndex);
                }
            }
        } else {
            if (mob.type != -1 && mob.type != 0) {
                if (amount > 0) {
                    mob.health -= amount;
                    // Death
                    if (mob.health <= 0) {
                        mob.health = 0;
                        removeMob(mob.spawnIndex);
                    }
                }
            }
        }
        // The check reads player.health. At 0 it is clamped, gameState returns to 0 and
        // movement stops.
        if (mob.type == 0) {
            // Death for main player.
            if (player.health <= 0) {
                player.health = 0;
                gameState = 0;
                walking = false;
            }
        }
    }

    /**
     * True when x lies less than 134 pixels left or 126 pixels right of the player; with player.x
     * 1000 that is x from 867 to 1125.
     */
    public final boolean isNearPlayer(int x) {
        boolean near = false;
        if (player.x - x < 126 + 8 && x - player.x < 118 + 8) {
            near = true;
        }
        return near;
    }

    /**
     * Every id not in the list counts as solid, unknown ones included: isSolid(5) is true and
     * isSolid(29) false. Collision cells, spawn height and surfaceRow all take solidity from here.
     */
    public static boolean isSolid(int id) {
        boolean solid = false;
        // Non-solid block ids
        if (id != 0 && id != 29 && id != 40 && id != 102 && id != 8 && id != 9 && id != 11
                && id != 12 && id != 13 && id != 14 && id != 38 && id != 37 && id != 46 && id != 47) {
            solid = true;
        }
        return solid;
    }

    // Closes the stream and the connection that a failed save step left open.
    private static void close(DataOutputStream out, FileConnection fc) {
        try {
            if (out != null) {
                out.close();
            }
            if (fc != null) {
                fc.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the world as 23040 bytes, one per cell row by row, to map.lcm. It sets busy for the
     * whole save, and saveInventory, the last save step, clears it.
     */
    private void saveWorld(String filename) {
        busy = true;
        // Save world
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lcm";
        byte[] worldBytes = new byte[worldHeight * worldWidth];
        int b = 0;
        for (int h = 0; h < worldHeight; h++) {
            for (int w = 0; w < worldWidth; w++) {
                // The cast keeps only the low 8 bits of each id.
                worldBytes[b] = (byte) world[h][w]; // Copy world to temp array.
                b++;
            }
        }
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            // Open file connection
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                // Deleting and recreating leaves an empty file, so no bytes of an older, longer
                // save remain after the write.
                fc.delete();
            }
            fc.create();
            out = fc.openDataOutputStream();
            out.write(worldBytes);
            // Close the stream, then the connection
            out.close();
            out = null;
            fc.close();
            fc = null;
        } catch (Exception ex) {
            saveFailed = true;
            close(out, fc);
        }
    }

    /**
     * Reads back the 23040 bytes of saveWorld in the same order; a missing file leaves world as it
     * was. busy stays set until startGame, at the end of loadInventory, clears it.
     */
    private void loadWorld(String filename) {
        busy = true;
        // Load world data
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lcm";
        try {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception is thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                DataInputStream in = fc.openDataInputStream();
                byte[] worldBytes = new byte[worldWidth * worldHeight];
                in.readFully(worldBytes);
                int b = 0;
                for (int h = 0; h < worldHeight; h++) {
                    for (int w = 0; w < worldWidth; w++) {
                        world[h][w] = worldBytes[b];
                        b++;
                    }
                }
                in.close();
                in = null;
                fc.close();
                fc = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes all 72 slot ids, 8 rows of 9, to inv.lci and the 72 counts to invcount.lci; the
     * second file is tried even when the first failed, and busy is cleared at the end either way.
     */
    private void saveInventory(String filename) {
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lci";
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            // Open file connection
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            // Set item full sequences.
            byte[] items = new byte[72];
            int b = 0;
            // Row by row, nine slots per row: slot (i, i2) goes to byte 9i plus i2, so row 5 slot
            // 1 is byte 46.
            for (int i = 0; i < 8; i++) {
                for (int i2 = 0; i2 < 9; i2++) {
                    items[b] = (byte) inventory.items[i][i2];
                    b++;
                }
            }
            out = fc.openDataOutputStream();
            out.write(items);
            // Close the stream, then the connection
            out.close();
            out = null;
            fc.close();
            fc = null;
        } catch (Exception ex) {
            saveFailed = true;
            close(out, fc);
        }
        // The count file name adds "count" before the extension, giving invcount.lci for the name
        // inv.
        url = dir + filename + "count" + ".lci";
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            // Set item count sequences.
            byte[] counts = new byte[72];
            int b = 0;
            for (int i = 0; i < 8; i++) {
                for (int i2 = 0; i2 < 9; i2++) {
                    counts[b] = (byte) inventory.counts[i][i2];
                    b++;
                }
            }
            out = fc.openDataOutputStream();
            out.write(counts);
            // Close the stream, then the connection
            out.close();
            out = null;
            fc.close();
            fc = null;
        } catch (Exception ex) {
            saveFailed = true;
            close(out, fc);
        }
        busy = false;
    }

    /**
     * Stores seven fields as text, each followed by 'x': worldchange, player x, y, health, dir,
     * landingRow and velocityY; for example 0x2056x480x20x3x30x0.0x.
     */
    private void saveGlobals(String filename) {
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lcv";
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            // Open file connection
            fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception is thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            out = fc.openDataOutputStream();
            // Fields separated by 'x'
            String data = String.valueOf(worldchange) + "x"
                    + String.valueOf(player.x) + "x"
                    + String.valueOf(player.y) + "x"
                    + String.valueOf(player.health) + "x"
                    + String.valueOf(player.dir) + "x"
                    + String.valueOf(player.landingRow) + "x"
                    + String.valueOf(player.velocityY) + "x";
            out.write(data.getBytes());
            // Close the stream, then the connection
            out.close();
            out = null;
            fc.close();
            fc = null;
        } catch (Exception e) {
            saveFailed = true;
            close(out, fc);
        }
    }

    /**
     * Parses the same seven fields in the same order from one read of up to 256 bytes, closing
     * each field at 'x'; -1 marks a field as not yet read.
     */
    private void loadGlobals(String filename) {
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lcv";
        int nworldchange = -1;
        int nx = -1;
        int ny = -1;
        int nhealth = -1;
        int ndir = -1;
        int nrow = -1;
        double nvelocity = -1;
        String nxb = "";
        String nyb = "";
        String nhealthb = "";
        String ndirb = "";
        String nrowb = "";
        String nvelocityb = "";
        String nworldb = "";
        try {
            final int BUFFER_SIZE = 256;
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception is thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                DataInputStream in = fc.openDataInputStream();
                byte[] buff = new byte[BUFFER_SIZE];
                in.read(buff);
                // Unused buffer bytes become NUL characters after the saved text; once all seven
                // fields are parsed they are ignored.
                String text = new String(buff);
                for (int i = 0; i < text.length(); i++) {
                    if (nworldchange == -1) {
                        if (text.charAt(i) != 'x') {
                            nworldb += String.valueOf(text.charAt(i));
                        } else {
                            nworldchange = Integer.valueOf(nworldb);
                        }
                    } else if (nx == -1) {
                        if (text.charAt(i) != 'x') {
                            nxb += String.valueOf(text.charAt(i));
                        } else {
                            nx = Integer.valueOf(nxb);
                        }
                    } else if (ny == -1) {
                        if (text.charAt(i) != 'x') {
                            nyb += String.valueOf(text.charAt(i));
                        } else {
                            ny = Integer.valueOf(nyb);
                        }
                    } else if (nhealth == -1) {
                        if (text.charAt(i) != 'x') {
                            nhealthb += String.valueOf(text.charAt(i));
                        } else {
                            nhealth = Integer.valueOf(nhealthb);
                        }
                    } else if (ndir == -1) {
                        if (text.charAt(i) != 'x') {
                            ndirb += String.valueOf(text.charAt(i));
                        } else {
                            ndir = Integer.valueOf(ndirb);
                        }
                    } else if (nrow == -1) {
                        if (text.charAt(i) != 'x') {
                            nrowb += String.valueOf(text.charAt(i));
                        } else {
                            nrow = Integer.valueOf(nrowb);
                        }
                    } else if (nvelocity == -1) {
                        if (text.charAt(i) != 'x') {
                            nvelocityb += String.valueOf(text.charAt(i));
                        } else {
                            nvelocity = Double.valueOf(nvelocityb).doubleValue();
                        }
                    }
                }
                // Set load
                worldchange = nworldchange;
                player.x = nx;
                player.y = ny;
                player.health = nhealth;
                player.dir = ndir;
                player.landingRow = nrow;
                player.velocityY = nvelocity;
                byte[] items = new byte[72];
                // Reads up to 72 more bytes from this same stream into inventory.counts;
                // loadInventory runs next and replaces them when invcount.lci exists.
                in.read(items);
                int b = 0;
                for (int i = 0; i < 8; i++) {
                    for (int i2 = 0; i2 < 9; i2++) {
                        inventory.counts[i][i2] = items[b];
                        b++;
                    }
                }
                in.close();
                fc.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads 72 slot ids from inv.lci and 72 counts from invcount.lci, each only when its file
     * exists, then calls startGame, so it must stay the last load step.
     */
    private void loadInventory(String filename) {
        String dir = System.getProperty("fileconn.dir.photos");
        String url = dir + filename + ".lci";
        try {
            // Open file connection
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                DataInputStream in = fc.openDataInputStream();
                byte[] items = new byte[72];
                in.readFully(items);
                // Set item sequences.
                int b = 0;
                for (int i = 0; i < 8; i++) {
                    for (int i2 = 0; i2 < 9; i2++) {
                        inventory.items[i][i2] = items[b];
                        b++;
                    }
                }
                in.close();
                in = null;
                fc.close();
                fc = null;
            }
        } catch (Exception ex) {
        }
        url = dir + filename + "count" + ".lci";
        try {
            // Open file connection
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // If no exception thrown, then the URI is valid, but the file may or may not exist.
            if (fc.exists()) {
                DataInputStream in = fc.openDataInputStream();
                byte[] items = new byte[72];
                in.readFully(items);
                // Set item count sequences.
                int b = 0;
                for (int i = 0; i < 8; i++) {
                    for (int i2 = 0; i2 < 9; i2++) {
                        inventory.counts[i][i2] = items[b];
                        b++;
                    }
                }
                in.close();
                in = null;
                fc.close();
                fc = null;
            }
        } catch (Exception ex) {
        }
        // startGame clears busy and marks every chunk unloaded, so collision is rebuilt from the
        // loaded world as run loads chunks again.
        startGame();
    }
}
