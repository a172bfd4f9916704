/*
 * Draws and drives the title menus: a main menu of six buttons (screenState 0), an about screen
 * (1) and a new-game submenu (2), switching between them as keys are handled. handleKey moves the
 * cursors and changes screens, and it raises flags on the shared GameCanvas2 game that other code
 * acts on. That shared object also holds the images, the random source, the weather offsets and
 * the frame counter that paint reads and updates. Starting a new game from the submenu fills
 * game's world array with terrain and trees, places the player, clears the inventory and leaves
 * the menu. Each paint after the first adds one to game.frameCount, which GameTickTask turns into
 * fps.
 */
package ixteren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas {
    /**
     * Built on the first paint as a 240 by 320 image tiled with terrainTiles[3]. Later paints copy
     * it as the backdrop of the main menu only.
     */
    private Image backBuffer;
    /**
     * Chosen once in the constructor, so the same title line shows for the whole life of this
     * canvas.
     */
    private int messageIndex;
    /**
     * menuX is the left edge of the button column and menuY its base. Button n sits at menuY +
     * 20*n, so with 48 the six buttons start at y 68, 88 and so on up to 168.
     */
    private int menuX;
    private int menuY;
    private int menuCount;
    /**
     * Main-menu cursor, 1-based, kept from 1 up to game.menu.menuCount by handleKey.
     * Midlet.pauseApp writes 2 here through world.menu.
     */
    int selectedItem;
    /**
     * paint and handleKey both branch on this: 0 is the main menu, 1 the about screen and 2 the
     * new-game submenu.
     */
    private int screenState;
    /**
     * Submenu cursor, 1 to 3: back, game mode and start.
     */
    private int submenuItem;
    /**
     * Toggled between 0 and 1 in the submenu. It is copied to game.worldchange when a world is
     * created, and reset to 0 whenever the submenu is left.
     */
    private int gameMode;
    private final GameCanvas2 game;

    GameCanvas(GameCanvas2 game) {
        this.game = game;
        // nextInt(17) yields 0 to 16, one value for each of the 17 title lines in paint.
        this.messageIndex = this.game.random.nextInt(17);
        this.menuX = 64;
        this.menuY = 48;
        this.menuCount = 6;
        this.selectedItem = 1;
        this.screenState = 0;
        this.submenuItem = 1;
        this.gameMode = 0;
    }

    /**
     * Up and down move the cursor only on screens 0 and 2, clamped to 1..count.
     */
    public final void handleKey(int keyCode) {
        // getGameAction maps the device key code to UP, DOWN or FIRE. The raw code is checked
        // again at the end for the 7 key.
        int action = this.getGameAction(keyCode);
        switch(action) {
            // Screen 1 ignores the arrows, so the main-menu cursor is still on item 5 while the
            // about screen is open.
            case UP:
                if (this.screenState == 0) {
                    if (this.selectedItem > 1) {
                        --this.selectedItem;
                    }
                } else if (this.screenState == 2 && this.submenuItem > 1) {
                    --this.submenuItem;
                }
                break;
            case DOWN:
                if (this.screenState == 0) {
                    if (this.selectedItem < this.game.menu.menuCount) {
                        ++this.selectedItem;
                    }
                } else if (this.screenState == 2 && this.submenuItem < 3) {
                    ++this.submenuItem;
                }
                break;
            // On screen 2, FIRE acts on submenuItem; on screens 0 and 1 it acts on selectedItem.
            // On screen 1 only item 5 does anything, and since the cursor was left on 5 when the
            // about screen opened, FIRE there always returns to the main menu.
            case FIRE:
                if (this.screenState == 2) {
                    switch(this.submenuItem) {
                        case 1:
                            // Going back resets gameMode, so the next visit to the submenu starts
                            // at mode 0.
                            this.screenState = 0;
                            this.gameMode = 0;
                            break;
                        case 2:
                            if (this.gameMode == 0) {
                                this.gameMode = 1;
                            } else {
                                this.gameMode = 0;
                            }
                            break;
                        case 3: {
                            // Start rebuilds the world. resetWorld runs first, then every cell is
                            // zeroed before terrain is written column by column, so nothing from
                            // an earlier world survives.
                            GameCanvas2 world = this.game;
                            world.resetWorld();

                            for (int row = 0; row < world.worldHeight; ++row) {
                                for (int col = 0; col < world.worldWidth; ++col) {
                                    world.world[row][col] = 0;
                                }
                            }

                            // surface is the row of the top terrain cell in the current column. It
                            // starts at mid height and moves by at most one row between columns.
                            int surface = world.worldHeight / 2;
                            int biome = -1;
                            int nextBiomeColumn = 0;
                            int slopeDirection = 0;
                            int lastSlopeColumn = 0;

                            for (int col = 0; col < world.worldWidth; ++col) {
                                // col equals nextBiomeColumn at column 0, so biome is set before
                                // any cell is written. The default branch of the biome switch,
                                // with topDepth 0, is therefore never taken.
                                if (col == nextBiomeColumn) {
                                    // next biome spans at least 16 columns
                                    int length;
                                    // The loop keeps drawing until it gets 16 or more, so a biome
                                    // run is 16 to 95 columns long. For example, draws of 9 then
                                    // 40 give a length of 40.
                                    for (length = 0; length < 16; length = world.random.nextInt(96)) {
                                    }

                                    nextBiomeColumn = col + length;

                                    // pick a biome different from the current one
                                    int newBiome;
                                    // The current biome is rejected and the only choices are 0 and
                                    // 1, so biomes alternate after the first pick. The first pick
                                    // starts from -1 and takes whichever value is drawn.
                                    for (newBiome = biome; newBiome == biome; newBiome = world.random.nextInt(2)) {
                                    }

                                    biome = newBiome;
                                }

                                // topDepth is how many rows from surface down the biome writes
                                // itself. The fill of value 1 starts at surface + topDepth.
                                int topDepth = 0;
                                switch(biome) {
                                    case 0:
                                        // About a third of biome 0 columns get a 46 one row above
                                        // the surface. That cell is nonzero, so the tree pass
                                        // below finds it first and plants nothing in that column.
                                        if (world.random.nextInt(3) == 0) {
                                            world.world[surface - 1][col] = 46;
                                        }

                                        world.world[surface][col] = 2;
                                        topDepth = 6;

                                        for (int row = surface + 1; row < surface + 6; ++row) {
                                            world.world[row][col] = 3;
                                        }
                                        break;
                                    case 1:
                                        world.world[surface][col] = 7;
                                        topDepth = 6;

                                        for (int row = surface + 1; row < surface + 6; ++row) {
                                            world.world[row][col] = 7;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // The rows below the biome layer down to the second-to-last row
                                // get 1, and the last row always gets 6. For example, with
                                // worldHeight 128 and surface 60, rows 66 to 126 get 1 and row 127
                                // gets 6.
                                for (int row = surface + topDepth; row < world.worldHeight - 1; ++row) {
                                    world.world[row][col] = 1;
                                }

                                world.world[world.worldHeight - 1][col] = 6;

                                // randomly raise or lower the surface, keeping slopes gradual
                                switch(world.random.nextInt(4)) {
                                    case 0:
                                        // A rise never sets surface to 25 or less, and the drop
                                        // case below never sets it to worldHeight - 35 or more.
                                        if (surface - 1 > 25) {
                                            if (slopeDirection == 0) {
                                                --surface;
                                                slopeDirection = 0;
                                                lastSlopeColumn = col;
                                            } else if (col - lastSlopeColumn > 2) {
                                                --surface;
                                                slopeDirection = 0;
                                                lastSlopeColumn = col;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (surface + 1 < world.worldHeight - 35) {
                                            if (slopeDirection == 1) {
                                                ++surface;
                                                slopeDirection = 1;
                                                lastSlopeColumn = col;
                                            } else if (col - lastSlopeColumn > 2) {
                                                ++surface;
                                                slopeDirection = 1;
                                                lastSlopeColumn = col;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // plant trees on grass and dirt, cacti on sand
                            for (int col = 4; col < world.worldWidth - 4; ++col) {
                                if (world.random.nextInt(5) == 0) {
                                    int treeCol = col;
                                    int groundRow = 0;
                                    int treeType = 0;

                                    // The scan stops at the first nonzero cell from the top, and
                                    // groundRow is the empty cell just above it. Values 2, 3 and
                                    // 16 give a type 1 tree, 7 gives type 2, and anything else,
                                    // such as 46, gives none.
                                    for (int row = 0; row < world.worldHeight; ++row) {
                                        if (world.world[row][col] != 0) {
                                            groundRow = row - 1;
                                            if (world.world[row][col] == 2 || world.world[row][col] == 3 || world.world[row][col] == 16) {
                                                treeType = 1;
                                            } else if (world.world[row][col] == 7) {
                                                treeType = 2;
                                            }
                                            break;
                                        }
                                    }

                                    // After a hit, col jumps 4 to 6 further and the loop's ++ adds
                                    // one more, so planted columns are at least 5 apart. treeCol
                                    // keeps the column being planted.
                                    col += world.random.nextInt(3) + 4;
                                    switch(treeType) {
                                        case 1: {
                                            // Type 1 is a trunk of 4 to 7 cells of 29 rising from
                                            // groundRow, a 28 cap just above it, and 28 beside the
                                            // top two trunk rows (three rows when the height is
                                            // 7). For example, groundRow 40 and height 5 give
                                            // trunk rows 36 to 40, a cap at 35 and side cells in
                                            // rows 36 and 37.
                                            int height = world.random.nextInt(4) + 4;

                                            for (int row = groundRow; row > groundRow - height; --row) {
                                                world.world[row][treeCol] = 29;
                                            }

                                            world.world[groundRow - height][treeCol] = 28;
                                            world.world[groundRow - height + 1][treeCol - 1] = 28;
                                            world.world[groundRow - height + 2][treeCol - 1] = 28;
                                            world.world[groundRow - height + 1][treeCol + 1] = 28;
                                            world.world[groundRow - height + 2][treeCol + 1] = 28;
                                            if (height > 6) {
                                                world.world[groundRow - height + 3][treeCol - 1] = 28;
                                                world.world[groundRow - height + 3][treeCol + 1] = 28;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // Type 2 is a single column of 37, two to four cells
                                            // tall, with its lowest cell on groundRow.
                                            int height = world.random.nextInt(3) + 2;

                                            for (int row = groundRow; row > groundRow - height; --row) {
                                                world.world[row][treeCol] = 37;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The player is placed only after the terrain is final. The game is
                            // then marked started, with 20 health and an empty 8 by 9 inventory.
                            world.spawnPlayer();
                            world.gameStarted = true;
                            world.player.health = 20;

                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 9; ++col) {
                                    world.inventory.items[row][col] = 0;
                                    world.inventory.counts[row][col] = 0;
                                }
                            }

                            // Clearing onMenu leaves the menus. The menu state below is reset so
                            // the next time the menu opens it shows the main screen with the first
                            // submenu item selected.
                            world.onMenu = false;
                            // The chosen mode is copied to worldchange before gameMode is reset for
                            // the next visit to the submenu.
                            this.game.worldchange = this.gameMode;
                            this.gameMode = 0;
                            this.screenState = 0;
                            this.submenuItem = 1;
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch(this.selectedItem) {
                        case 1:
                            // Opens the new-game submenu.
                            if (this.screenState == 0) {
                                this.screenState = 2;
                            }
                            break;
                        case 2:
                            // Continue, like save below, does nothing until game.gameStarted is
                            // set, while load is accepted before any game exists.
                            if (this.screenState == 0 && this.game.gameStarted) {
                                this.game.onMenu = false;
                            }
                            break;
                        case 3:
                            if (this.screenState == 0) {
                                // Load only sets game.loadgame here; nothing else in this method
                                // reads it.
                                this.game.loadgame = true;
                            }
                            break;
                        case 4:
                            if (this.screenState == 0 && this.game.gameStarted) {
                                this.game.savegame = true;
                            }
                            break;
                        case 5:
                            // Item 5 opens the about screen from the main menu and closes it again
                            // from the about screen.
                            if (this.screenState == 0) {
                                this.screenState = 1;
                            } else if (this.screenState == 1) {
                                this.screenState = 0;
                            }
                            break;
                        case 6:
                            if (this.screenState == 0) {
                                // Exit hands over to destroyApp, which clears the display, drops
                                // the canvas images and ends the MIDlet.
                                this.game.midlet.destroyApp(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // This switch checks the raw key code, not the game action, and runs after the action
        // handling above for the same press.
        switch(keyCode) {
            // The 7 key toggles drawing fps at the bottom left of this menu.
            case KEY_NUM7:
                this.game.showDebug = !this.game.showDebug;
                break;
            default:
                break;
        }

    }

    protected final void paint(Graphics graphics) {
        // The first paint only builds the backdrop: 15 by 20 tiles of 16 pixels cover 240 by 320.
        // Nothing is drawn to graphics on that call and frameCount is not incremented, so the menu
        // shows from the second paint on.
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(240, 320);
            Graphics bufferGraphics = this.backBuffer.getGraphics();

            for (int row = 0; row < 20; ++row) {
                for (int col = 0; col < 15; ++col) {
                    bufferGraphics.drawImage(this.game.terrainTiles[3], col << 4, row << 4, 0);
                }
            }
        } else {
            // The tiled backdrop appears only on the main menu; the about screen and the submenu
            // get a black fill instead.
            if (this.screenState == 0) {
                graphics.drawImage(this.backBuffer, 0, 0, 0);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
            }

            // The logo is drawn on every screen before the snow and text, so later draws cover it
            // where they overlap.
            graphics.drawImage(this.game.logoImage, 39, 20, 0);
            // Each paint moves three layers down 1 pixel, and each wraps over a 160-pixel range:
            // weatherTopY -160..0, weatherMiddleY 0..160, weatherBottomY 160..320. All three draw
            // snow.
            ++this.game.weatherTopY;
            if (this.game.weatherTopY > 0) {
                this.game.weatherTopY = -160;
            }

            ++this.game.weatherMiddleY;
            if (this.game.weatherMiddleY > 160) {
                this.game.weatherMiddleY = 0;
            }

            ++this.game.weatherBottomY;
            if (this.game.weatherBottomY > 320) {
                this.game.weatherBottomY = 160;
            }

            graphics.drawImage(this.game.snow, 0, this.game.weatherTopY, 0);
            graphics.drawImage(this.game.snow, 0, this.game.weatherMiddleY, 0);
            graphics.drawImage(this.game.snow, 0, this.game.weatherBottomY, 0);
            if (this.game.showDebug) {
                // fps holds the paint count taken by the last GameTickTask run.
                this.game.drawText(graphics, 0, 308, String.valueOf(this.game.fps));
            }

            switch(this.screenState) {
                case 0:
                    // One of 17 title lines, chosen by messageIndex, is drawn at (10, 5) above the
                    // buttons.
                    switch(this.messageIndex) {
                        case 0:
                            this.game.drawText(graphics, 10, 5, "i'm stupid)");
                            break;
                        case 1:
                            this.game.drawText(graphics, 10, 5, "hello,i want to play a game!");
                            break;
                        case 2:
                            this.game.drawText(graphics, 10, 5, "it's me,coder42 :)");
                            break;
                        case 3:
                            this.game.drawText(graphics, 10, 5, "what the fuck,mother fucker!");
                            break;
                        case 4:
                            this.game.drawText(graphics, 10, 5, "naruto!");
                            break;
                        case 5:
                            this.game.drawText(graphics, 10, 5, "rosario+vampire");
                            break;
                        case 6:
                            this.game.drawText(graphics, 10, 5, "ixteren - clone of minecraft!");
                            break;
                        case 7:
                            this.game.drawText(graphics, 10, 5, "my name is alex :)");
                            break;
                        case 8:
                            this.game.drawText(graphics, 10, 5, "landstalker - my favorite game");
                            break;
                        case 9:
                            this.game.drawText(graphics, 10, 5, "vk.com better than facebook.com");
                            break;
                        case 10:
                            this.game.drawText(graphics, 10, 5, "love live! school idol project");
                            break;
                        case 11:
                            this.game.drawText(graphics, 10, 5, "snow halation!");
                            break;
                        case 12:
                            this.game.drawText(graphics, 10, 5, "saya no uta");
                            break;
                        case 13:
                            this.game.drawText(graphics, 10, 5, "elfen lied");
                            break;
                        case 14:
                            this.game.drawText(graphics, 10, 5, "spirited away");
                            break;
                        case 15:
                            this.game.drawText(graphics, 10, 5, "the game has just begun!");
                            break;
                        case 16:
                            this.game.drawText(graphics, 10, 5, "the elder scrolls 4:oblivion");
                            break;
                        default:
                            break;
                    }

                    // The button whose number matches selectedItem uses the hover image. The y of
                    // item n is menuY + n*16 + n*4 = menuY + 20*n, so item 3 sits at 108 and its
                    // label at 111, 12 pixels right of the button edge.
                    for (int item = 1; item <= this.menuCount; ++item) {
                        if (item == this.selectedItem) {
                            graphics.drawImage(this.game.buttonHover, this.menuX, this.menuY + (item << 4) + (item << 2), 0);
                        } else {
                            graphics.drawImage(this.game.buttonNormal, this.menuX, this.menuY + (item << 4) + (item << 2), 0);
                        }

                        switch(item) {
                            case 1:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "new game");
                                break;
                            case 2:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "continue game");
                                break;
                            case 3:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "load game");
                                break;
                            case 4:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "save game");
                                break;
                            case 5:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "about");
                                break;
                            case 6:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "exit");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    // The about screen is fixed text at a left margin of 4; pressing FIRE on it
                    // returns to the main menu.
                    this.game.drawText(graphics, 4, 50, "programmer:coder42");
                    this.game.drawText(graphics, 4, 65, "painter:artist7");
                    this.game.drawText(graphics, 4, 80, "assistant and tester:tester15");
                    this.game.drawText(graphics, 4, 110, "website:www.blockgame.example");
                    this.game.drawText(graphics, 4, 125, "vk group:");
                    this.game.drawText(graphics, 32, 140, "www.vk.com/examplegroup");
                    this.game.drawText(graphics, 4, 170, "christmas textures by tester15");
                    break;
                case 2:
                    // The submenu uses the main-menu button layout with three items. Item 2 shows
                    // the current gameMode, 0 or 1.
                    for (int item = 1; item <= 3; ++item) {
                        if (item == this.submenuItem) {
                            graphics.drawImage(this.game.buttonHover, this.menuX, this.menuY + (item << 4) + (item << 2), 0);
                        } else {
                            graphics.drawImage(this.game.buttonNormal, this.menuX, this.menuY + (item << 4) + (item << 2), 0);
                        }

                        switch(item) {
                            case 1:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "back to menu");
                                break;
                            case 2:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "gamemode:" + String.valueOf(this.gameMode));
                                break;
                            case 3:
                                this.game.drawText(graphics, this.menuX + 12, this.menuY + 3 + (item << 4) + (item << 2), "start dash!");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Counted only on paints after the first. GameTickTask reads this and zeroes it on
            // each run.
            ++this.game.frameCount;
        }
    }
}
