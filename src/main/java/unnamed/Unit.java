/*
 * An Entity whose kind (10, 11 or 12) decides what interact and specialAction ask the scene to do.
 * Helpers read the tile under parts of the body on a 16-pixel grid, and render picks a frame
 * according to the state flags. Construction resets it to state 1 with three lives and no sprite,
 * so a sprite must be set before render.
 */
package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {
    public boolean onLadder;
    public boolean jumping;
    public boolean disguised;
    public boolean hasTarget;
    public boolean idle;
    public boolean attacking;
    public boolean hit;
    public boolean dead;
    public boolean atSwitch;
    public byte mode;
    public int frame;
    public boolean scopeRaised;
    public int maxLives;
    public String label;
    public int scopePage;
    public int stateTime;
    public int tileX;
    public int tileY;
    public int attackTimer;

    public Unit(int worldX, int worldY, int state, byte kind) {
        super(worldX, worldY, state);
        this.kind = kind;
        reset();
    }

    public final void reset() {
        idle = false;
        facingRight = true;
        dead = false;
        state = 1;
        lives = 3;
        sprite = null;
    }

    public final void setMaxLives(int count) {
        maxLives = count;
        lives = count;
        hurt = false;
    }

    /**
     * Kind 10 spawns a projectile 5 pixels right of the unit, facing the same way, and kind 11
     * stabs. Kind 12 toggles scopeRaised and sets the scope point 10 pixels ahead and 52 up. Other
     * kinds do nothing.
     */
    public final void interact() {
        switch (kind) {
            case 10:
                gameScene.spawnProjectile(worldX + 5, worldY, facingRight, 0);
                return;

            case 11:
                gameScene.stab();
                return;

            case 12:
                scopeRaised = !scopeRaised;
                gameScene.scopeX = originX + offsetX + direction * 10;
                gameScene.scopeY = originY + offsetY - 52;
                gameScene.scopeX = offsetX + direction * 10;
                gameScene.scopeY = offsetY - 52;
                return;
        }
    }

    public final void specialAction() {
        switch (kind) {
            case 10:
                // When placeBomb refuses, the bomb is detonated instead.
                if (!gameScene.placeBomb(worldX, worldY)) {
                    gameScene.detonateBomb();
                    return;
                }
                return;

            case 11:
                // Kind 11 resumes the timer when not disguised and pauses it when disguised.
                if (!disguised) {
                    gameScene.resumeTimer();
                    return;
                }
                gameScene.pauseTimer();
                return;
        }
    }

    public final void playAnimation(int index) {
        setSprite(animations[index]);
        stateStart += 20L;
    }

    /**
     * Switches to animation 8 and starts the attack from frame 0, which render draws while
     * attacking is set.
     */
    public final void resetAnimation() {
        stateStart += 20L;
        setSprite(animations[8]);
        attacking = true;
        attackTimer = 0;
    }

    private int getTileX() {
        return worldX / 16;
    }

    public final short getTileBelowFeet() {
        tileX = getTileX();
        // Row at worldY minus (hitWidth / 2 + 14); worldY 100 and hitWidth 20 give row (100 - 24)
        // / 16 = 4.
        tileY = (worldY - (hitWidth / 2 + 14)) / 16;
        return Co.getLayeredTile(tileX, tileY);
    }

    public final short getTileAtY() {
        tileX = getTileX();
        tileY = worldY / 16;
        return Co.getLayeredTile(tileX, tileY);
    }

    public final short getTileAboveHead() {
        tileX = getTileX();
        tileY = (worldY - 2) / 16;
        return Co.getLayeredTile(tileX, tileY);
    }

    /**
     * Tile coordinates are 16 pixels each; tileX 10 and x 3 give originX 128 and offsetX 35.
     * worldX and worldY are not recomputed here.
     */
    public final void setPosition(int tileX, int tileY, int x, int y) {
        int j = tileX * 16;
        int k = tileY * 16;
        offsetX = j % 128 + x;
        offsetY = k % 128 + y;
        originX = j / 128 * 128;
        originY = k / 128 * 128;
        updateFixedPos();
    }

    public final void render(Graphics g) {
        if (gameScene.isOnScreen(originX, originY)) {
            int i = sprite.frameIndexAt(stateStart);
            setSize(sprite.getFrameX(i), sprite.getFrameY(i));
            syncSpriteTop();
            if (Co.lowMemory) {
                g.setClip(0, 0, 128, 148);
            }
            // Kind 11 and states 29 and 21 keep their own sprite timeOffset instead of taking
            // lastTime.
            if (kind != 11 && state != 29 && state != 21) {
                sprite.timeOffset = lastTime;
            }
            // Draw priority: hit shows the frame at stateStart, and attacking shows frame
            // attackTimer. Hurt blinks by skipping the first 120 ms of each second of gameTime.
            if (hit) {
                sprite.drawFrame(g, sprite.frameIndexAt(stateStart));
            } else if (attacking) {
                sprite.drawFrame(g, attackTimer);
            } else if (hurt) {
                if (gameScreen.gameTime % 1000L > 120L) {
                    sprite.drawAtTime(g, stateStart);
                }
            } else {
                sprite.drawAtTime(g, stateStart);
            }
            if (active) {
                gameScreen.drawIcon(g, icon, offsetX - 7, offsetY - 52);
            }
        }
    }
}
