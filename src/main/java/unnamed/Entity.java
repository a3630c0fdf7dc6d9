/*
 * Holds the position, facing, timing and animation state shared by moving game objects. Positions
 * are split into a 128-pixel-aligned origin plus an offset, and the offset is also tracked in
 * fixed point with 10 fractional bits. Movement methods update the fixed value, derive the pixel
 * offset from it and recompute the world position, and the sync methods copy that offset into the
 * current SpriteAnimation's draw position. Sprite and icon changes read clocks from the static
 * scene and screen, so both must be assigned before those methods run.
 */
package unnamed;

import com.veldator.commandos.Co;

public class Entity {
    // the scene and the screen keep their state in static members
    protected static GameScene gameScene;
    protected static GameScreen gameScreen;
    /**
     * World position is originX + offsetX, and likewise for Y; setTile keeps the origin a multiple
     * of 128 and the offset in 0..127.
     */
    public int originX;
    public int originY;
    public int worldX;
    public int worldY;
    public int offsetX;
    public int offsetY;
    /**
     * Offsets scaled by 1024, so fractional movement accumulates between frames; offsetX is fixedX
     * >> 10.
     */
    public int fixedX;
    public int fixedY;
    public byte state;
    public boolean reversed;
    public int kind;
    public boolean facingRight;
    public boolean blocked;
    public boolean active;
    public boolean stopped;
    public boolean crouching;
    public int hitWidth;
    public int hitHeight;
    public boolean turning;
    public int lives;
    public int direction;
    public boolean hurt;
    public SpriteAnimation sprite;
    public int icon;
    /**
     * Animation clock for the current sprite; setSprite resets it to gameScene.now when the sprite
     * changes, and several callers advance it by 20 per step.
     */
    public long stateStart;
    public long lastTime;
    public long pauseStart;
    public long iconTime;
    public long activeTime;
    public long hurtTime;
    public SpriteAnimation[] animations;

    public Entity(int x, int y, int state) {
        direction = 1;
        this.originX = x;
        this.originY = y;
        this.state = (byte) state;
        turning = false;
        pauseStart = 0L;
    }

    /**
     * Icon 5 only marks the entity stopped and leaves it inactive. Any other icon activates it,
     * and activeTime is set only on the first activation, so an ongoing flash cycle is not
     * restarted.
     */
    public final void showIcon(int icon, long iconTime) {
        this.icon = icon;
        this.iconTime = iconTime;
        if (icon == 5) {
            stopped = true;
            return;
        }
        if (!active) {
            activeTime = gameScreen.frameTime;
        }
        active = true;
    }

    public final boolean isKind(int kind) {
        if (this.kind == kind) {
            return true;
        } else {
            return false;
        }
    }

    public final void activate(int icon) {
        this.icon = icon;
        if (!active) {
            activeTime = gameScreen.frameTime;
        }
        active = true;
    }

    public final void setDirection(boolean right) {
        direction = right ? 1 : -1;
    }

    public final void turnRight() {
        facingRight = true;
        direction = 1;
        sprite.sheet.refresh();
        Co.keepOffsetY(sprite.frameIds, sprite.frameData);
        sprite.regionMode = 0;
    }

    public final void turnLeft() {
        facingRight = false;
        direction = -1;
        sprite.sheet.refresh();
        Co.keepOffsetY(sprite.frameIds, sprite.frameData);
        sprite.regionMode = 3;
    }

    /**
     * Advances horizontally by duration * speed * direction in 1/1024 pixel. For example, duration
     * 20 and speed 5 add 100, so about 11 calls move one pixel. The offset is not wrapped into the
     * tile here.
     */
    public final void move(long duration, int speed) {
        fixedX = (int) (fixedX + duration * speed * direction);
        offsetX = fixedX >> 10;
        worldX = originX + offsetX;
    }

    /**
     * Vertical counterpart whose sign comes from reversed instead of direction; worldY is left for
     * updateWorldPos.
     */
    public final void moveFixed(long duration, int speed) {
        int speedX = reversed ? -1 : 1;
        fixedY = (int) (fixedY + duration * speed * speedX);
        offsetY = fixedY >> 10;
    }

    public final int getLeft() {
        return worldX - hitWidth / 2;
    }

    public final void setSize(int width, int height) {
        hitWidth = width;
        hitHeight = height;
    }

    public final void setSprite(SpriteAnimation sprite) {
        // For non-hero entities, when the screen is not paused and the scene is not in state 4,
        // the clock is nudged by 20 even if the sprite stays the same.
        if (!gameScene.isHero(this) && !gameScreen.paused && gameScene.sceneState != 4) {
            stateStart += 20L;
        }
        if (this.sprite != sprite) {
            this.sprite = sprite;
            stateStart = gameScene.now;
            lastTime = gameScene.now;
            // For kinds 10, 11 and 12 the new sprite's region mode is made to match the facing: 3
            // when facing left, cleared when facing right. The sheet is refreshed only when the
            // mode actually changed.
            if (kind == 10 || kind == 12 || kind == 11) {
                if (!facingRight) {
                    if (!sprite.isRegionMode()) {
                        turning = true;
                        sprite.regionMode = 3;
                    } else {
                        return;
                    }
                } else if (sprite.isRegionMode()) {
                    sprite.clearRegionMode();
                    turning = false;
                } else {
                    return;
                }
                sprite.sheet.refresh();
                Co.keepOffsetY(sprite.frameIds, sprite.frameData);
            }
        }
    }

    public final void setSpriteAndTouch(SpriteAnimation sprite) {
        setSprite(sprite);
        sprite.timeOffset = System.currentTimeMillis();
    }

    public final void syncSpriteBottom() {
        // Places the sprite horizontally at the offset and half the hit height above it, unlike
        // syncSpriteTop, which uses the top-left corner.
        sprite.drawY = offsetY - hitHeight / 2;
        sprite.drawX = offsetX;
    }

    public final void syncSpriteTop() {
        sprite.drawX = (short) (offsetX - hitWidth / 2);
        sprite.drawY = (short) (offsetY - hitHeight) + 1;
    }

    public final void syncSpriteWithOffset(int adjust) {
        sprite.drawX = offsetX - hitWidth / 2;
        // Adds the scene's vertical view shift plus the caller's adjustment to the top-left
        // position.
        sprite.drawY = (offsetY - hitHeight) + gameScene.viewShiftY + 1 + adjust;
    }

    /**
     * Splits a world position into tile origin and offset; for example, worldX 300 gives originX
     * 256 and offsetX 44. The fixed values are rebuilt so later move calls start from the new
     * offset.
     */
    public final void setTile(int worldX, int worldY) {
        originX = worldX / 128 * 128;
        offsetX = worldX % 128;
        originY = worldY / 128 * 128;
        offsetY = worldY % 128;
        updateFixedPos();
        updateWorldPos();
    }

    public final void updateWorldPos() {
        worldX = originX + offsetX;
        worldY = originY + offsetY;
    }

    public final void updateFixedPos() {
        fixedX = offsetX << 10;
        fixedY = offsetY << 10;
    }

    public final boolean isAlive() {
        if (lives > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void takeHit() {
        lives--;
        if (gameScene.isHero(this)) {
            // In god mode the life is given back, but the hero is still flagged hurt along with
            // the hit time.
            if (gameScene.godMode) {
                lives++;
            }
            hurt = true;
            hurtTime = gameScreen.gameTime;
        }
    }

    public final void deactivate() {
        active = false;
    }
}
