/*
 * Holds the state of one mob on top of the frame handling of a Sprite: position, direction,
 * vertical motion, animation, fire, health and attack timing. The constructor sets the attack
 * values, the last frame and the reference pixel from the type; every other field starts at the
 * same value for all types.
 */
package ixteren;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EnemySprite extends Sprite {
    int x;
    int y;
    int dir;
    int landingRow;
    int type;
    int spawnIndex;
    int frame;
    /**
     * Stays 0 unless the constructor sets it: 7 for types 1 and 4, 1 for type 2.
     */
    int lastFrame = 0;
    boolean onGround = true;
    double velocityY = 0.0D;
    boolean burning = false;
    int fireFrame = 0;
    /**
     * Mobs start at 10 and a new game sets the player's to 20. A burning mob loses one per
     * GameTickTask run and is removed at 1.
     */
    int health = 10;
    boolean moveToggle = false;
    boolean animToggle = false;
    int attackDelay = 0;
    int attackCooldown = 0;
    int attackDamage = 0;
    int wanderTimer = 0;

    public EnemySprite(Image image, int frameWidth, int frameHeight, int type, int spawnIndex) {
        super(image, frameWidth, frameHeight);
        this.type = type;
        this.spawnIndex = spawnIndex;
        this.dir = 1;
        // Types 0, 1, 2 and 4 move the reference pixel to the top centre of a frame, while type 3
        // and unknown types keep the Sprite default. Only type 1 gets a cooldown and damage (60
        // and 1), and only type 2 (45 and 2).
        switch(this.type) {
            case 0:
                this.defineReferencePixel(frameWidth / 2, 0);
                break;
            case 1:
                this.attackCooldown = 60;
                this.attackDamage = 1;
                // falls through to the shared setup of type 4
            case 4:
                this.defineReferencePixel(frameWidth / 2, 0);
                this.lastFrame = 7;
                break;
            case 2:
                this.attackCooldown = 45;
                this.attackDamage = 2;
                this.defineReferencePixel(frameWidth / 2, 0);
                this.lastFrame = 1;
                break;
            case 3:
                break;
            default:
                break;
        }

    }
}
