package ixteren;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite class for every mob type. Elsewhere types 1, 2 and 3 count as hostile and the rest as
 * passive.
 */
public final class EnemySprite extends Sprite {
    int x;
    int y;
    int dir;
    int lastgrid;
    int type;
    int spawnIndex;
    int frame;
    int shootDelay = 0;
    boolean visible = true;
    double g = 0.0D;
    boolean active = false;
    int activeFrame = 0;
    /**
     * Steps left before GameTickTask removes the mob once it is active.
     */
    int countdown = 10;
    boolean moveToggle = false;
    boolean animToggle = false;
    int attackDelay = 0;
    int attackRange = 0;
    int attackType = 0;
    int wanderTimer = 0;

    public EnemySprite(Image image, int frameWidth, int frameHeight, int type, int spawnIndex) {
        super(image, frameWidth, frameHeight);
        this.type = type;
        this.spawnIndex = spawnIndex;
        this.dir = 1;
        switch(this.type) {
            // Types 0, 1, 2 and 4 put the reference pixel at the top centre of the frame; type 3
            // keeps the default.
            case 0:
                this.defineReferencePixel(frameWidth / 2, 0);
                break;
            case 1:
                this.attackRange = 60;
                this.attackType = 1;
                // falls through to the shared setup of type 4
            case 4:
                this.defineReferencePixel(frameWidth / 2, 0);
                this.shootDelay = 7;
                break;
            case 2:
                this.attackRange = 45;
                this.attackType = 2;
                this.defineReferencePixel(frameWidth / 2, 0);
                this.shootDelay = 1;
                break;
            case 3:
                break;
            default:
                break;
        }

    }
}
