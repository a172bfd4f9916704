/*
 * Adds at most one mob per run, and only while the game is off the menu and holds fewer than 20
 * mobs. It counts types 1 to 3 as hostile and all other types as passive. From score 90 on it
 * spawns a hostile type 1 or 2, and below 90 a passive type 4, with each group capped at 10. Each
 * new sprite takes its frame image from the top-left of game.maskImage and is placed at the row
 * surfaceRow gives for a column from randomSpawnX.
 */
package ixteren;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpawnTask extends TimerTask {
    private final GameCanvas2 game;

    SpawnTask(GameCanvas2 game) {
        this.game = game;
    }

    public final void run() {
        if (!this.game.onMenu && this.game.mobs.size() < 20) {
            int hostileCount = 0;
            int passiveCount = 0;

            for(int i = 0; i < this.game.mobs.size(); ++i) {
                EnemySprite mob = (EnemySprite)this.game.mobs.elementAt(i);
                if (mob.type == 1 || mob.type == 2 || mob.type == 3) {
                    ++hostileCount;
                } else {
                    ++passiveCount;
                }
            }

            EnemySprite spawned;
            int mobType;
            if (this.game.score >= 90) {
                if (hostileCount < 10) {
                    // pick hostile type 1 or 2
                    for(mobType = 0; mobType == 0; mobType = this.game.random.nextInt(3)) {
                    }

                    spawned = null;
                    switch(mobType) {
                        case 1:
                            // spawnIndex is the list size before the add, which is the index the
                            // new mob takes in mobs.
                            spawned = new EnemySprite(Image.createImage(this.game.maskImage, 0, 0, 8, 32, Sprite.TRANS_NONE), 8, 32, mobType, this.game.mobs.size());
                            break;
                        case 2:
                            spawned = new EnemySprite(Image.createImage(this.game.maskImage, 0, 0, 26, 12, Sprite.TRANS_NONE), 26, 12, mobType, this.game.mobs.size());
                            break;
                        default:
                            break;
                    }

                    // x is a tile column times 16 and y that column's surfaceRow times 16,
                    // so landingRow is that row again.
                    spawned.x = this.game.randomSpawnX() << 4;
                    spawned.y = this.game.surfaceRow(spawned.x / 16) << 4;
                    spawned.landingRow = spawned.y / 16;
                    this.game.mobs.addElement(spawned);
                }
            } else if (passiveCount < 10) {
                // pick a passive type above 3
                for(mobType = 3; mobType <= 3; mobType = this.game.random.nextInt(5)) {
                }

                spawned = null;
                switch(mobType) {
                    case 4:
                        spawned = new EnemySprite(Image.createImage(this.game.maskImage, 0, 0, 16, 16, Sprite.TRANS_NONE), 16, 16, mobType, this.game.mobs.size());
                        break;
                    default:
                        break;
                }

                spawned.x = this.game.randomSpawnX() << 4;
                spawned.y = this.game.surfaceRow(spawned.x / 16) << 4;
                spawned.landingRow = spawned.y / 16;
                this.game.mobs.addElement(spawned);
            }

        }
    }
}
