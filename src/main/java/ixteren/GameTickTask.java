/*
 * Runs the timed world update. Each run stores the paint count as fps. While the game is off the
 * menu, each run also advances score as a clock from 0 to 179, burns and removes mobs, and moves
 * the sun and the moon along arcs computed from score. All of its state lives in the shared
 * GameCanvas2.
 */
package ixteren;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
    private final GameCanvas2 game;

    GameTickTask(GameCanvas2 game) {
        this.game = game;
    }

    public final void run() {
        // Moves the paint count into fps and restarts it, so fps is paints per
        // run.
        this.game.fps = this.game.frameCount;
        this.game.frameCount = 0;
        if (!this.game.onMenu) {
            // score steps once per run and goes back to 0 after 179, so a full cycle is 180 runs.
            ++this.game.score;
            if (this.game.score >= 180) {
                this.game.score = 0;
            }

            EnemySprite mob;
            for(int i = 0; i < this.game.mobs.size(); ++i) {
                mob = (EnemySprite)this.game.mobs.elementAt(i);
                // A burning mob loses one health point per run and is passed to removeMob once
                // health is 1 or less.
                if (mob.burning) {
                    // A mob at 10 health loses one point on each of the nine runs after it catches
                    // fire and is removed on the tenth. The burning check comes before ignition,
                    // so the run that sets burning takes no health.
                    if (mob.health > 1) {
                        --mob.health;
                    } else {
                        this.game.removeMob(mob.spawnIndex);
                    }
                }

                // Hostile types 1 to 3 catch fire only while score is in 12..89.
                if (!mob.burning && this.game.score >= 12 && this.game.score < 90 && (mob.type == 1 || mob.type == 2 || mob.type == 3)) {
                    mob.burning = true;
                }
            }

            if (this.game.score >= 0 && this.game.score < 110) {
                // sunX moves 2.5 pixels per run, from -32 at score 0 to 240.5 at 109.
                this.game.sunX = this.game.score * 2.5D - 32.0D;
            }

            if (this.game.score >= 90) {
                this.game.moonX = (this.game.score - 90) * 2.5D - 32.0D;
            }

            // moonX runs from -32 at 90 to 190.5 at 179, then continues at 193 after the wrap,
            // reaching 240.5 at 19.
            if (this.game.score >= 0 && this.game.score < 20) {
                this.game.moonX = this.game.score * 2.5D + 225.0D - 32.0D;
            }

            if (this.game.score >= 0 && this.game.score < 55) {
                // sunY falls by 5.5 at score 0, slowing to 0.1 at 54. From 55 to 109 it grows by
                // 0.0 up to 5.4 per run, and at 110 it is set back to 160.
                this.game.sunSpeed = 5.5D - 0.1D * this.game.score;
                this.game.sunY -= this.game.sunSpeed;
            }

            if (this.game.score >= 55 && this.game.score < 110) {
                this.game.sunSpeed = 0.1D * (this.game.score - 55);
                this.game.sunY += this.game.sunSpeed;
            }

            if (this.game.score == 110) {
                this.game.sunSpeed = 5.5D;
                this.game.sunY = 160.0D;
            }

            if (this.game.score >= 90 && this.game.score < 145) {
                this.game.moonSpeed = 5.5D - 0.1D * (this.game.score - 90);
                this.game.moonY -= this.game.moonSpeed;
            }

            // The moon follows the sun's pattern 90 runs later. From 145 it sinks by 0.0 up to 3.4
            // per run, and after the wrap the 0 to 19 branch continues at 3.5 up to 5.4, so the
            // step has no jump from 179 to 0. At 20 moonY is set back to 160.
            if (this.game.score >= 145) {
                this.game.moonSpeed = 0.1D * (this.game.score - 145);
                this.game.moonY += this.game.moonSpeed;
            }

            if (this.game.score >= 0 && this.game.score < 20) {
                this.game.moonSpeed = 0.1D * (this.game.score + 35);
                this.game.moonY += this.game.moonSpeed;
            }

            if (this.game.score == 20) {
                this.game.moonSpeed = 5.5D;
                this.game.moonY = 160.0D;
            }

        }
    }
}
