/*
 * Draws one frame of the game and turns key presses into changes of game state, keeping no game
 * state of its own: everything it reads or writes lives on the GameCanvas2 passed to the
 * constructor. paint layers, back to front, the sky with sun and moon, per-chunk weather, the
 * visible tile window, the dig crack and target selector, the player, nearby mobs and drops, the
 * hotbar, the crafting panel and the HUD, then bumps frameCount and sets paintDone. onKeyPressed
 * first acts on the game action for the current gameState (0 play, 1 block selector, 2 crafting)
 * and then on numeric shortcut keys. onKeyReleased stops walking and cancels digging, undoing what
 * the press handler started.
 */
package ixteren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas whose paint and key handlers work directly on the fields of one GameCanvas2; it holds
 * only that reference.
 */
final class GameView extends Canvas {

    /**
     * The shared game object. Every drawing decision and every key effect reads or writes its
     * fields, so a change made by a key handler shows up in the next paint.
     */
    private final GameCanvas2 game;

    GameView(GameCanvas2 game) {
        this.game = game;
    }

    // Paint callback
    protected final void paint(Graphics graphics) {
        // When the menu is up the whole game frame is skipped, but frameCount and paintDone at the
        // end of paint still update.
        if (!game.onMenu) {
            // paintDone stays false while the game frame is being drawn and becomes true at the
            // end of paint, so code watching it can tell whether a frame is in progress.
            game.paintDone = false;

            // ── Day/night sky cycle ───────────────────────────────────────────
            if (game.score >= 0 && game.score < 20) { // dawn
                // Each component grows with score: score 10 gives (60, 100, 130), and score 19
                // gives (114, 190, 247), just short of the day colour used from 20.
                graphics.setColor(game.score * 6, game.score * 10, game.score * 13);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (game.score >= 20 && game.score < 90) { // day
                graphics.setColor(120, 200, 255);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (game.score >= 90 && game.score < 110) { // fade to night
                // The fade runs the dawn ramp backwards from the day colour: score 90 gives (120,
                // 200, 255), score 100 gives (60, 100, 125), and 109 reaches (6, 10, 8) before the
                // black sky takes over at 110.
                graphics.setColor(120 - ((game.score - 90) * 6),
                        200 - ((game.score - 90) * 10),
                        255 - ((game.score - 90) * 13));
                graphics.fillRect(0, 0, 240, 320);
            }
            if (game.score >= 0 && game.score < 110) {
                // The sun is drawn over the sky for scores 0 to 109, so during dawn and during the
                // fade both sun and moon appear.
                graphics.drawImage(game.sunImage, (int) game.sunX, (int) game.sunY, 0);
            }
            if (game.score >= 110) {
                // From score 110 the sky is plain black. No branch in this block fills the
                // background for a negative score.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (game.score >= 90 || (game.score >= 0 && game.score < 20)) {
                // The moon is drawn after the black fill so it stays visible at night, and it also
                // shows during dawn (scores 0 to 19).
                graphics.drawImage(game.moonImages[0], (int) game.moonX, (int) game.moonY, 0);
            }

            // ── Weather overlay (rain/snow per chunk) ─────────────────────────
            int firstChunk;
            // player.x is in pixels. Dividing by 16 gives a tile, and dividing by 16 again gives a
            // chunk of 256 px, which matches chunk << 8. Starting one chunk left covers left,
            // current and right: x 1000 gives tile 62, chunk 3, so chunks 2..4 are drawn.
            if ((firstChunk = game.player.x / 16 / 16 - 1) < 0) {
                firstChunk = 0;
            }
            // This keeps all three chunks inside chunkWeather. It needs worldWidth of at least
            // 48 tiles, or the bound goes negative.
            if (firstChunk > game.worldWidth / 16 - 3) {
                firstChunk = game.worldWidth / 16 - 3;
            }
            for (int chunk = firstChunk; chunk < firstChunk + 3; ++chunk) {
                // Value 1 draws rain and 2 draws snow, each as three copies at the top, middle and
                // bottom weather rows, starting at the chunk's left edge in screen space; any
                // other value draws nothing.
                switch (game.chunkWeather[chunk]) {
                    case 1:
                        graphics.drawImage(game.rain, -game.cameraX + (chunk << 8), game.weatherTopY, 0);
                        graphics.drawImage(game.rain, -game.cameraX + (chunk << 8), game.weatherMiddleY, 0);
                        graphics.drawImage(game.rain, -game.cameraX + (chunk << 8), game.weatherBottomY, 0);
                        break;
                    case 2:
                        graphics.drawImage(game.snow, -game.cameraX + (chunk << 8), game.weatherTopY, 0);
                        graphics.drawImage(game.snow, -game.cameraX + (chunk << 8), game.weatherMiddleY, 0);
                        graphics.drawImage(game.snow, -game.cameraX + (chunk << 8), game.weatherBottomY, 0);
                        break;
                }
            }

            // ── Tile world render (17×21 viewport) ───────────────────────────
            int firstCol;
            // The viewport starts 8 columns left of the player's tile and is clamped so its 17
            // columns fit the world: player.x 100 gives tile 6, so 6 - 8 = -2 is raised to 0. The
            // upper clamp runs first, so in a world narrower than 17 columns the lower clamp wins
            // and firstCol ends at 0.
            if ((firstCol = game.player.x / 16 - 8) > game.worldWidth - 17) {
                firstCol = game.worldWidth - 17;
            }
            if (firstCol < 0) {
                firstCol = 0;
            }
            int firstRow;
            // Rows start 10 above the player's tile: y 1600 gives tile 100 and firstRow 90. Here
            // the lower clamp runs first and the upper clamp second, the reverse of the column
            // order.
            if ((firstRow = game.player.y / 16 - 10) < 0) {
                firstRow = 0;
            }
            if (firstRow > game.worldHeight - 21) {
                firstRow = game.worldHeight - 21;
            }
            for (int row = firstRow; row < firstRow + 21; ++row) {
                for (int col = firstCol; col < firstCol + 17; ++col) {
                    int tile;
                    // Tile 0 draws nothing; any other id indexes terrainTiles and is placed at 16
                    // px per tile minus the camera offset.
                    if ((tile = game.world[row][col]) > 0) {
                        graphics.drawImage(game.terrainTiles[tile], (col << 4) - game.cameraX, (row << 4) - game.cameraY, 0);
                    }
                }
            }

            // ── Mining progress indicator ─────────────────────────────────────
            graphics.drawImage(game.crackImages[game.digStage], -game.cameraX + (game.targetX << 4), -game.cameraY + (game.targetY << 4), 0);
            // The crack image for digStage above is drawn at the target tile in every state; the
            // selector frame over it appears only in block selector mode.
            if (game.gameState == 1) {
                graphics.drawImage(game.selectorImage, -game.cameraX + (game.targetX << 4), -game.cameraY + (game.targetY << 4), 0);
            }

            // ── Player sprite ─────────────────────────────────────────────────
            if (game.player.dir == 1) {
                graphics.drawImage(game.bodyLeft, -game.cameraX + game.player.x - 4, -game.cameraY + game.player.y, 0);
                graphics.drawImage(game.armFramesLeft[game.armFrame], -game.cameraX + game.player.x - 10, -game.cameraY + game.player.y + 8, 0);
                if (game.swinging) {
                    graphics.drawImage(game.armFramesLeft[game.swingFrame], -game.cameraX + game.player.x - 10, -game.cameraY + game.player.y + 8, 0);
                }
            }
            if (game.player.dir == 3) {
                graphics.drawImage(game.bodyRight, -game.cameraX + game.player.x - 4, -game.cameraY + game.player.y, 0);
                graphics.drawImage(game.armFramesRight[game.armFrame], -game.cameraX + game.player.x - 10, -game.cameraY + game.player.y + 8, 0);
                if (game.swinging) {
                    graphics.drawImage(game.armFramesRight[game.swingFrame], -game.cameraX + game.player.x - 10, -game.cameraY + game.player.y + 8, 0);
                }
            }
            // Legs are drawn every frame, 20 px below y, whatever the facing.
            graphics.drawImage(game.walk[game.walkFrame], -game.cameraX + game.player.x - 6, -game.cameraY + game.player.y + 20, 0);

            // ── Enemies ───────────────────────────────────────────────────────
            for (int mobIndex = 0; mobIndex < game.mobs.size(); ++mobIndex) {
                EnemySprite mob;
                // Only x is checked for nearness. Mob types other than 1, 2 and 4 are skipped.
                if (game.isNearPlayer((mob = (EnemySprite) game.mobs.elementAt(mobIndex)).x)) {
                    // Each type uses its own offsets so the sprite sits over mob.x and mob.y.
                    // Unlike the player, any dir other than 1 picks the right-facing frames here.
                    switch (mob.type) {
                        case 1:
                            if (mob.dir == 1) {
                                graphics.drawImage(game.zombieFramesLeft[mob.frame], -game.cameraX + mob.x - 10, -game.cameraY + mob.y, 0);
                            } else {
                                graphics.drawImage(game.zombieFramesRight[mob.frame], -game.cameraX + mob.x - 6, -game.cameraY + mob.y, 0);
                            }
                            if (mob.burning) {
                                graphics.drawImage(game.fireFrames[mob.fireFrame], -game.cameraX + mob.x - 8, -game.cameraY + mob.y + 16, 0);
                            }
                            break;
                        case 2:
                            if (mob.dir == 1) {
                                graphics.drawImage(game.spiderFramesLeft[mob.frame], -game.cameraX + mob.x - 16, -game.cameraY + mob.y, 0);
                            } else {
                                graphics.drawImage(game.spiderFramesRight[mob.frame], -game.cameraX + mob.x - 16, -game.cameraY + mob.y, 0);
                            }
                            if (mob.burning) {
                                // Spider fire shifts with facing: dir 3 puts it 13 px left of x,
                                // any other dir 3 px left, and both 4 px above y.
                                if (mob.dir == 3) {
                                    graphics.drawImage(game.fireFrames[mob.fireFrame], -game.cameraX + mob.x - 13, -game.cameraY + mob.y - 4, 0);
                                } else {
                                    graphics.drawImage(game.fireFrames[mob.fireFrame], -game.cameraX + mob.x - 3, -game.cameraY + mob.y - 4, 0);
                                }
                            }
                            break;
                        case 4:
                            if (mob.dir == 1) {
                                graphics.drawImage(game.pigFramesLeft[mob.frame], -game.cameraX + mob.x - 17, -game.cameraY + mob.y - 2, 0);
                            } else {
                                graphics.drawImage(game.pigFramesRight[mob.frame], -game.cameraX + mob.x - 11, -game.cameraY + mob.y - 2, 0);
                            }
                            if (mob.burning) {
                                graphics.drawImage(game.fireFrames[mob.fireFrame], -game.cameraX + mob.x - 8, -game.cameraY + mob.y, 0);
                            }
                            break;
                    }
                }
            }

            // ── Dropped items ─────────────────────────────────────────────────
            for (int dropIndex = 0; dropIndex < game.drops.size(); ++dropIndex) {
                EnemySprite drop;
                // spawnIndex indexes terrainTilesSmall directly, and the image is placed at the
                // drop's x and y with no offset.
                if (game.isNearPlayer((drop = (EnemySprite) game.drops.elementAt(dropIndex)).x)) {
                    graphics.drawImage(game.terrainTilesSmall[drop.spawnIndex], -game.cameraX + drop.x, -game.cameraY + drop.y, 0);
                }
            }

            // ── (debug) Chunk boundary display ───────────────────────────────
            if (game.showDebug) {
                int debugChunk;
                // Uses the same one-chunk-left start as the weather pass but caps it at 29, so the
                // highest marker drawn is chunk 31 whatever worldWidth is.
                if ((debugChunk = game.player.x / 16 / 16 - 1) < 0) {
                    debugChunk = 0;
                }
                if (debugChunk > 29) {
                    debugChunk = 29;
                }
                for (int chunk = debugChunk; chunk < debugChunk + 3; ++chunk) {
                    graphics.setColor(255, 0, 0);
                    // A red vertical line marks each chunk's left edge at chunk * 256 px in screen
                    // space, labelled with its chunk number.
                    graphics.drawLine(-game.cameraX + (chunk << 8), 0, -game.cameraX + (chunk << 8), 320);
                    game.drawText(graphics, -game.cameraX + (chunk << 8), 0, String.valueOf(chunk));
                }
            }

            // ── Inventory hotbar ──────────────────────────────────────────────
            graphics.drawImage(game.invImage, game.inventory.originX - 3, game.inventory.originY - 3, 0);
            // The panel image above sits 3 px up and left of originY, which is 304 in play and 237
            // while crafting, so the hotbar moves with the panel.
            game.hotbar.paint(graphics);
            // Counts are drawn only above 1, so single items and empty slots show no number; slot
            // n sits n * 16 px right of originX.
            for (int slot = 0; slot < 9; ++slot) {
                if (game.inventory.counts[0][slot] > 1) {
                    game.drawText(graphics, game.inventory.originX + (slot << 4), game.inventory.originY, String.valueOf(game.inventory.counts[0][slot]));
                }
            }

            // ── Crafting UI ───────────────────────────────────────────────────
            if (game.gameState == 2) {
                // The inventory and craft layers may be null, so each is painted only when set;
                // the count grids are drawn either way.
                if (game.inventoryLayer != null) {
                    game.inventoryLayer.paint(graphics);
                }
                // Rows 1 to 4 are the storage rows, drawn 3 px lower than the hotbar row: row 2
                // lands at originY + 35.
                for (int row = 1; row < 5; ++row) {
                    for (int col = 0; col < 9; ++col) {
                        if (game.inventory.counts[row][col] > 1) {
                            game.drawText(graphics, game.inventory.originX + (col << 4), game.inventory.originY + 3 + (row << 4), String.valueOf(game.inventory.counts[row][col]));
                        }
                    }
                }
                // The 2x2 craft grid lives in rows 5 and 6, columns 0 and 1, of the same arrays,
                // drawn from a fixed panel at (178, 192) with slots starting at (181, 195).
                graphics.drawImage(game.craftImage, 178, 192, 0);
                if (game.craftLayer != null) {
                    game.craftLayer.paint(graphics);
                }
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col < 2; ++col) {
                        if (game.inventory.counts[row + 5][col] > 1) {
                            game.drawText(graphics, 181 + (col << 4), 195 + (row << 4), String.valueOf(game.inventory.counts[row + 5][col]));
                        }
                    }
                }
                // cursorY 0 is the hotbar, 1 to 4 the storage rows (3 px lower), and -2 or -1 the
                // craft grid's top and bottom rows. Since + binds tighter than <<, cursorY -1 with
                // cursorX 1 draws at (197, 211).
                if (game.inventory.cursorY == 0) {
                    graphics.drawImage(game.selectorImage, game.inventory.originX + (game.inventory.cursorX << 4), game.inventory.originY + (game.inventory.cursorY << 4), 0);
                } else if (game.inventory.cursorY > 0) {
                    graphics.drawImage(game.selectorImage, game.inventory.originX + (game.inventory.cursorX << 4), game.inventory.originY + (game.inventory.cursorY << 4) + 3, 0);
                } else if (game.inventory.cursorY < 0) {
                    graphics.drawImage(game.selectorImage, 178 + (game.inventory.cursorX << 4) + 3, 192 + (game.inventory.cursorY + 2 << 4) + 3, 0);
                }
                // srcX and srcY are -1 when no source is chosen. Once set, srcY 5 or 6 means a
                // craft grid slot, matching the cursorY + 7 mapping in the FIRE handler.
                if (game.inventory.srcX >= 0 && game.inventory.srcY >= 0) {
                    if (game.inventory.srcY == 0) {
                        graphics.drawImage(game.selectorImage, game.inventory.originX + (game.inventory.srcX << 4), game.inventory.originY + (game.inventory.srcY << 4), 0);
                    } else if (game.inventory.srcY > 0 && game.inventory.srcY < 5) {
                        graphics.drawImage(game.selectorImage, game.inventory.originX + (game.inventory.srcX << 4), game.inventory.originY + (game.inventory.srcY << 4) + 3, 0);
                    } else if (game.inventory.srcY >= 5) {
                        graphics.drawImage(game.selectorImage, 181 + (game.inventory.srcX << 4), 195 + (game.inventory.srcY - 5 << 4), 0);
                    }
                }
                // The result preview sits at (216, 203), with its count drawn on top when more
                // than one is made.
                if (game.craftResult > 0) {
                    graphics.drawImage(game.terrainTiles[game.craftResult], 216, 203, 0);
                }
                if (game.craftResultCount > 1) {
                    game.drawText(graphics, 216, 203, String.valueOf(game.craftResultCount));
                }
            }

            // ── Hotbar selector ───────────────────────────────────────────────
            if (game.gameState != 2) {
                // Outside crafting, the hotbar selector follows selectedSlot.
                graphics.drawImage(game.selectorImage, game.inventory.originX + (game.selectedSlot << 4), game.inventory.originY, 0);
            }

            // ── HUD bar ───────────────────────────────────────────────────────
            if (game.worldchange == 0) {
                // The health bar is painted only while worldchange is 0, the same condition that
                // limits block reach to 4 tiles.
                game.healthBar.paint(graphics);
            }

            // ── Debug overlay ─────────────────────────────────────────────────
            if (game.showDebug) {
                // Debug text shows fps, the player's tile coordinates, the mob count and leftbound
                // and rightbound, stacked at 15 px intervals.
                game.drawText(graphics, 0, 0, "fps:" + game.fps);
                game.drawText(graphics, 0, 15, "x:" + game.player.x / 16);
                game.drawText(graphics, 0, 30, "y:" + game.player.y / 16);
                game.drawText(graphics, 0, 45, "mobs:" + game.mobs.size());
                game.drawText(graphics, 0, 60, "chunk begin:" + game.leftbound);
                game.drawText(graphics, 0, 75, "chunk end:" + game.rightbound);
            }
        }

        // These run for menu frames too, so frameCount counts every paint call.
        game.frameCount++;
        game.paintDone = true;
    }

    // Key press handler — game actions resolved via getGameAction()
    public final void onKeyPressed(int keyCode) {
        // getGameAction maps the raw key to a Canvas action. The state switch uses the action,
        // while the shortcut switch below matches the raw keyCode, and both run for every key.
        int action = getGameAction(keyCode);
        switch (game.gameState) {
            case 0: // Playing
                switch (action) {
                    case UP: // 1 — jump
                        // A jump needs health > 0, onGround, and a vertical speed between 0 and
                        // 0.5. It sets speed -4 and clears onGround, so further UP presses do
                        // nothing until onGround is true again.
                        if (game.player.health > 0 && game.player.onGround) {
                            if (game.player.velocityY >= 0.0D && game.player.velocityY <= 0.5D) {
                                game.player.velocityY = -4.0D;
                                game.player.onGround = false;
                            }
                        }
                        break;
                    case LEFT: // 2
                        // Walking is blocked while a swing is in progress and when health is 0;
                        // the release handler clears walking and walkFrame.
                        if (game.player.health > 0 && !game.swinging) {
                            game.player.dir = 1;
                            game.walking = true;
                        }
                        break;
                    case RIGHT: // 5
                        if (game.player.health > 0 && !game.swinging) {
                            game.player.dir = 3;
                            game.walking = true;
                        }
                        break;
                    case DOWN: // 6 — open menu
                        // DOWN opens the menu from play and sets its selection to item 2; paint
                        // then skips the game frame while onMenu is true.
                        game.onMenu      = true;
                        game.menu.selectedItem = 2;
                        break;
                    case FIRE: // 8 — attack/mine/place
                        // A new swing starts only when no attack is running. Facing out of the
                        // world at its edge still sets swinging, but swingBox is not moved and
                        // swingFrame is not reset.
                        if (!game.swinging) {
                            game.swinging = true;
                            boolean applied = false;
                            if (game.player.dir == 1 && game.player.x / 16 > 0) applied = true;
                            if (game.player.dir == 3 && game.player.x / 16 < game.worldWidth - 1) applied = true;
                            if (applied) {
                                if (game.player.dir == 1) {
                                    // The swing box is placed one tile (16 px) ahead of the player
                                    // in its facing and 8 px below y.
                                    game.swingBox.setRefPixelPosition(game.player.x - 16, game.player.y + 8);
                                } else {
                                    game.swingBox.setRefPixelPosition(game.player.x + 16, game.player.y + 8);
                                }
                                game.swingFrame = 0;
                            }
                        }
                        // Mining starts unless swingHit is set. Releasing FIRE clears it again.
                        if (!game.digging) {
                            if (!game.swingHit) game.digging = true;
                        }
                        break;
                }
                break;

            case 1: // Block selector mode
                // Reach is limited to 4 tiles only in worldchange 0. Elsewhere 999 leaves only the
                // world edges as limits.
                int reachX = 999, reachY = 999;
                if (game.worldchange == 0) { reachX = 4; reachY = 4; }
                switch (action) {
                    case UP: // 1
                        // Each move checks both the world edge and reach from the player's tile:
                        // with player tile x 10 and reach 4, targetX stays within 6 to 14.
                        if (game.targetY > 0 && game.targetY > game.player.y / 16 - reachY) {
                            --game.targetY;
                            // Moving the target resets dig progress, so mining a new tile starts
                            // again from the first crack stage.
                            game.digStage    = 0;
                            game.digProgress = 0;
                        }
                        break;
                    case LEFT: // 2
                        if (game.targetX > 0 && game.targetX > game.player.x / 16 - reachX) {
                            --game.targetX;
                            game.digStage    = 0;
                            game.digProgress = 0;
                        }
                        break;
                    case RIGHT: // 5
                        if (game.targetX < game.worldWidth - 1 && game.targetX < game.player.x / 16 + reachX) {
                            ++game.targetX;
                            game.digStage    = 0;
                            game.digProgress = 0;
                        }
                        break;
                    case DOWN: // 6
                        if (game.targetY < game.worldHeight - 1 && game.targetY < game.player.y / 16 + reachY) {
                            ++game.targetY;
                            game.digStage    = 0;
                            game.digProgress = 0;
                        }
                        break;
                    case FIRE: // 8
                        // A filled tile starts mining; an empty one tries to place the item held
                        // in the selected hotbar slot.
                        if (game.world[game.targetY][game.targetX] != 0) {
                            game.digging = true;
                        } else {
                            boolean placed = false;
                            int item = game.inventory.items[0][game.selectedSlot];
                            // Items 0, 81 and 92 are never placed. Items 40 and 102 need support:
                            // 40 only on top of tile 2, 3 or 16, and 102 on any tile isSolid
                            // accepts. Every other item is placed without a check.
                            boolean isNormalItem = item != 0 && item != 81 && item != 92;
                            if (isNormalItem && item != 40 && item != 102) {
                                game.world[game.targetY][game.targetX] = item;
                                placed = true;
                            }
                            if (item == 40) { // needs one of these blocks below
                                int below = game.world[game.targetY + 1][game.targetX];
                                if (below == 2 || below == 3 || below == 16) {
                                    game.world[game.targetY][game.targetX] = 40;
                                    placed = true;
                                }
                            } else if (item == 102 && GameCanvas2.isSolid(game.world[game.targetY + 1][game.targetX])) {
                                game.world[game.targetY][game.targetX] = 102;
                                placed = true;
                            }
                            // Only a successful placement uses up one item from the hotbar slot
                            // and refreshes the changed cell.
                            if (placed) {
                                game.inventory.removeItem(game.selectedSlot, 0);
                                game.refreshCell(game.targetX, game.targetY);
                            }
                        }
                        break;
                }
                break;

            case 2: // Crafting/inventory UI
                switch (action) {
                    case LEFT: // 2
                        // In the hotbar and storage rows cursorX runs 0 to 8; in the craft grid
                        // RIGHT stops at column 1.
                        if (game.inventory.cursorX > 0) --game.inventory.cursorX;
                        break;
                    case RIGHT: // 5
                        if (game.inventory.cursorY >= 0) {
                            if (game.inventory.cursorX < 8) ++game.inventory.cursorX;
                        } else {
                            if (game.inventory.cursorX <= 0) ++game.inventory.cursorX;
                        }
                        break;
                    case UP: // 1
                        // UP goes no further than -2, the grid's top row, and DOWN no further than
                        // 4. Entering the grid from a column past 1 snaps cursorX to 0, so cursorX
                        // 5 becomes 0 but cursorX 1 is kept.
                        if (game.inventory.cursorY > -2) --game.inventory.cursorY;
                        if (game.inventory.cursorY < 0 && game.inventory.cursorX > 1) game.inventory.cursorX = 0;
                        break;
                    case DOWN: // 6
                        if (game.inventory.cursorY < 4) ++game.inventory.cursorY;
                        break;
                    case FIRE: // 8 — pick up / set source / set destination
                        // The first FIRE picks the source slot, the second the destination;
                        // swapSlots exchanges item and count and resets all four drag fields to
                        // -1, ready for the next pick.
                        if (game.inventory.cursorY >= 0) {
                            if (game.inventory.srcX == -1 && game.inventory.srcY == -1) {
                                game.inventory.srcX = game.inventory.cursorX;
                                game.inventory.srcY = game.inventory.cursorY;
                            } else {
                                game.inventory.dstX = game.inventory.cursorX;
                                game.inventory.dstY = game.inventory.cursorY;
                                game.inventory.swapSlots();
                                game.rebuildHud(1);
                            }
                        } else {
                            if (game.inventory.srcX == -1 && game.inventory.srcY == -1) {
                                game.inventory.srcX = game.inventory.cursorX;
                                // Grid rows are stored as rows 5 and 6, so cursorY -2 maps to 5
                                // and -1 to 6.
                                game.inventory.srcY = game.inventory.cursorY + 7;
                            } else {
                                game.inventory.dstX = game.inventory.cursorX;
                                game.inventory.dstY = game.inventory.cursorY + 7;
                                game.inventory.swapSlots();
                                game.rebuildHud(1);
                            }
                        }
                        break;
                }
                break;
        }

        // Numeric shortcuts
        switch (keyCode) {
            case KEY_STAR: // '*' — scroll hotbar left
                // The hotbar selection stays within 0..8 and moves only while health > 0.
                if (game.selectedSlot > 0 && game.player.health > 0) --game.selectedSlot;
                break;

            case KEY_POUND: // '#' — scroll hotbar right
                if (game.selectedSlot < 8 && game.player.health > 0) ++game.selectedSlot;
                break;

            case KEY_NUM0: // '0' — toggle selector mode
                // Leaving any non-play state, crafting included, returns to play, lowers the panel
                // back to y 304 and drops any pending drag and dig. Entering selector mode needs
                // health > 0 and puts the target on the player's own tile.
                if (game.gameState != 0) {
                    game.gameState       = 0;
                    game.inventory.originY = 304;
                    game.digStage       = 0;
                    game.digProgress    = 0;
                    game.digging          = false;
                    game.inventory.srcX  = -1;
                    game.inventory.srcY  = -1;
                    game.inventory.dstX  = -1;
                    game.inventory.dstY  = -1;
                } else if (game.player.health > 0) {
                    game.gameState      = 1;
                    game.targetX         = game.player.x / 16;
                    game.targetY         = game.player.y / 16;
                    game.walking       = false;
                }
                break;

            case KEY_NUM1: // '1' — open/close crafting UI
                if (game.gameState == 2) {
                    game.gameState       = 0;
                    game.inventory.originY = 304;
                    game.inventory.srcX  = -1;
                    game.inventory.srcY  = -1;
                    game.inventory.dstX  = -1;
                    game.inventory.dstY  = -1;
                } else {
                    // Entering crafting raises the panel to y 237. rebuildHud runs even when
                    // health is 0 and the state did not change.
                    if (game.player.health > 0) {
                        game.gameState         = 2;
                        game.inventory.originY = 237;
                        game.digStage         = 0;
                        game.digProgress      = 0;
                        game.digging            = false;
                        game.walking          = false;
                        game.walkFrame         = 0;
                    }
                    game.rebuildHud(1);
                }
                break;

            case KEY_NUM3: // '3' — craft: consume grid slots, add result to inventory
                // Crafting consumes one unit from each occupied grid slot, then adds
                // craftResultCount copies one at a time. craftResultCount ends at 0 while
                // craftResult is left as it was.
                if (game.gameState != 2 || game.craftResult <= 0) break;
                // removeItem takes column first, then row, so (0, 5) is the grid's top-left slot
                // and (1, 6) its bottom-right.
                if (game.inventory.items[5][0] > 0) game.inventory.removeItem(0, 5);
                if (game.inventory.items[5][1] > 0) game.inventory.removeItem(1, 5);
                if (game.inventory.items[6][0] > 0) game.inventory.removeItem(0, 6);
                if (game.inventory.items[6][1] > 0) game.inventory.removeItem(1, 6);
                while (game.craftResultCount > 0) {
                    // addItem gets -1, -1 so no slot is excluded; it stacks onto a matching stack
                    // under 64 in rows 0 to 4, else takes the first empty slot there, and returns
                    // false when neither exists.
                    game.inventory.addItem(game.craftResult, -1, -1);
                    --game.craftResultCount;
                }
                game.rebuildHud(1);
                break;

            case KEY_NUM7: // '7' — debug toggle
                game.showDebug = !game.showDebug;
                break;

            case KEY_NUM9: // '9' — split item stack in crafting UI
                if (game.gameState != 2) break;
                // Only hotbar and storage slots can be split; with the cursor on the craft grid
                // nothing moves, but the HUD is still rebuilt.
                if (game.inventory.cursorY >= 0) {
                    int cnt = game.inventory.counts[game.inventory.cursorY][game.inventory.cursorX];
                    if (cnt > 1) {
                        int itemId = game.inventory.items[game.inventory.cursorY][game.inventory.cursorX];
                        // Half is rounded down and moved out through addItem with this slot
                        // excluded, so those units join another stack of the same id or the first
                        // empty slot. With 7 items, 3 move and 4 stay; since half is less than
                        // cnt, the slot never empties.
                        int half   = cnt / 2;
                        for (int i = half; i > 0; --i) game.inventory.removeItem(game.inventory.cursorX, game.inventory.cursorY);
                        for (int i = half; i > 0; --i) game.inventory.addItem(itemId, game.inventory.cursorX, game.inventory.cursorY);
                    }
                }
                game.rebuildHud(1);
                break;

            default:
                break;
        }
    }

    // Key release handler
    public final void onKeyReleased(int keyCode) {
        // Releasing LEFT or RIGHT stops walking and resets the walk animation even if the press
        // was ignored; swinging is not cleared here.
        int action = getGameAction(keyCode);
        if (action == LEFT || action == RIGHT) {
            game.walking  = false;
            game.walkFrame = 0;
        }
        // Releasing FIRE cancels mining only if it was running, resetting progress and crack stage
        // so a partly mined tile starts over.
        if (action == FIRE && game.digging) {
            game.digging      = false;
            game.digProgress = 0;
            game.digStage   = 0;
        }
    }
}
