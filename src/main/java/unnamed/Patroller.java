/*
 * Drives an entity that walks between minX and maxX, pauses briefly near either end before
 * turning, and can switch to chasing a target entity, which raises the scene alarm. setPatrol
 * fixes the range and starting facing, and the first on-screen render then places the entity at
 * its start tile. After that, update or patrolStep runs once per step to move it and choose the
 * animation. Kinds 2, 3 and 4 change the pause, chase margin, speed and icon rules, and kind 2
 * advances a separate targetX instead of walking worldX. checkDeath reports a dead patroller's
 * spawnId once.
 */
package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

public final class Patroller extends Entity {
    public int minX;
    public int maxX;
    public int startX;
    public int startY;
    public int patrolDirection;
    public boolean spawned;
    public boolean fallen;
    public int turnCount;
    public int spawnId;
    public boolean chasing;
    public int targetX;
    public int targetY;
    public boolean alerted;
    public int targetKind;
    public long renderTime;
    public int tileKey;
    public Entity target;
    public long alertTime;
    public boolean pausing;
    public boolean canChase;
    public boolean hidden;
    private boolean flash;

    /**
     * Starts with one life, an empty SpriteAnimation and kind 0; animations is not assigned here,
     * so it must be set before update or patrolStep.
     */
    public Patroller(int x, int y, byte state, int spawnId) {
        super(x, y, state);
        patrolDirection = 1;
        this.spawnId = spawnId;
        sprite = new SpriteAnimation();
        lives = 1;
        setKind(0);
    }

    private void resetState() {
        lives = 1;
        chasing = false;
        active = false;
        stopped = false;
        fallen = false;
        targetKind = -1;
        hidden = false;
    }

    private void moveRight() {
        facingRight = true;
        turning = false;
        patrolDirection = 1;
        direction = 1;
    }

    private void moveLeft() {
        facingRight = false;
        turning = true;
        patrolDirection = -1;
        direction = -1;
    }

    /**
     * Turns toward the target. Kind 2 compares against targetX and lets the target fall up to 40
     * pixels behind before turning left; other kinds compare with worldX and use no margin.
     * Nothing happens without a target or when its lives are negative.
     */
    public final void chasePlayer() {
        int margin = 0;
        int referenceX;
        if (isKind(2)) {
            referenceX = targetX;
            margin = 40;
        } else {
            referenceX = worldX;
        }

        if (target == null || target.lives < 0) {
            return;
        } else if (target.worldX > referenceX && !facingRight) {
            moveRight();
        } else if (target.worldX < referenceX - margin && facingRight) {
            moveLeft();
        }
    }

    /**
     * Facing is chosen from the target's side: a target at a smaller worldX faces left, and any
     * other faces right.
     */
    public final void startChase(long startTime, Entity e) {
        chasing = true;
        showIcon(1, startTime);
        target = e;
        targetKind = e.kind;
        gameScene.startAlarm(gameScreen.gameTime);
        state = 1;
        applyDirection(e.worldX < worldX ? -1 : 1);
    }

    public final void stopChase() {
        chasing = false;
        deactivate();
    }

    public final void setKind(int kind) {
        this.kind = kind;
        state = 0;
    }

    public final void resetWith(int spawnId) {
        this.spawnId = spawnId;
        resetState();
    }

    /**
     * True unless targetX lies strictly within 10 pixels of worldX; with worldX 100, targetX 95
     * gives false and 90 gives true.
     */
    public final boolean isFarFromTarget() {
        if (targetX < worldX + 10) {
            if (targetX > worldX - 10) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public final void update(int speed, int animation) {
        stateStart += 20L;
        // Kinds other than 3 always wait here while pausing; kind 3 waits only when not chasing.
        // The pause ends 2000 ms after alertTime, or at once when the alarm is on or the kind is
        // 4. The patroller then reverses and is pushed one pixel the new way.
        if ((pausing && !isKind(3)) || (pausing && !chasing && isKind(3))) {
            if (gameScreen.gameTime - alertTime > 2000L || gameScene.alarmOn || isKind(4)) {
                pausing = false;
                patrolDirection = -patrolDirection;
                direction = patrolDirection;
                turning = !turning;
                facingRight = !facingRight;
                offsetX += patrolDirection;
                updateWorldPos();
                updateFixedPos();
            }
            // The pause animation index replaces the caller's choice for this step.
            animation = 1;
        } else {
            if (worldX > maxX) {
                // With maxX 200, worldX 205 starts a pause if canChase is set and the patroller is
                // not chasing. At worldX 215 it turns left at once and clears canChase until it is
                // back inside the range.
                if (Math.abs(worldX - maxX) < 10) {
                    if (canChase && !chasing) {
                        pausing = true;
                        alertTime = gameScreen.gameTime;
                    }
                } else {
                    patrolDirection = -1;
                    direction = -1;
                    facingRight = false;
                    turning = true;
                    canChase = false;
                }
            } else if (worldX < minX) {
                // Same at the low end, except that kind 3 never pauses here.
                if (Math.abs(worldX - minX) < 10) {
                    if (canChase && !isKind(3) && !chasing) {
                        pausing = true;
                        alertTime = gameScreen.gameTime;
                    }
                } else {
                    patrolDirection = 1;
                    direction = 1;
                    facingRight = true;
                    turning = false;
                    canChase = false;
                }
            } else if (worldX <= maxX && worldX >= minX) {
                canChase = true;
            }
            // The alarm raises speed by 3, or by 8 in total for kind 3; a speed of 4 becomes 7, or
            // 12 for kind 3.
            if (gameScene.alarmOn) {
                speed += 3;
                if (isKind(3)) {
                    speed += 5;
                }
            }
            move(20L, speed);
            // Keeps offsetX within 0..127 by moving whole tiles into originX; offsetX 130 becomes
            // 2 and originX goes up by 128. Rebuilding fixedX from the pixel offset drops the
            // sub-pixel remainder.
            if (offsetX >= 128) {
                offsetX -= 128;
                originX += 128;
                updateFixedPos();
            } else if (offsetX < 0) {
                offsetX += 128;
                originX -= 128;
                updateFixedPos();
            }
            updateWorldPos();
        }
        // Facing is finally derived from direction, overriding the flags set above.
        facingRight = direction == 1;
        setSprite(animations[animation]);
    }

    /**
     * Returns the spawnId once when lives reach zero, then sets it to -1 so later calls return 0.
     * A death counts in hitsThisRound unless state is 3.
     */
    public final int checkDeath() {
        int i = 0;
        if (lives <= 0 && spawnId != -1) {
            i = spawnId;
            spawnId = -1;
            fallen = true;
            resetPause();
            stopped = false;
            if (state != 3) {
                gameScene.hitsThisRound++;
            }
            sprite.timeOffset = gameScene.now;
        }
        return i;
    }

    public final void render(Graphics g) {
        // Animation time normally follows stateStart, but uses the screen's gameTime while paused
        // or in scene state 4.
        renderTime = stateStart;
        if (gameScene.isOnScreen(originX, originY)) {
            if (gameScene.sceneState == 4 || gameScreen.paused) {
                renderTime = gameScreen.gameTime;
            }
            // In scene state 0, the first on-screen render after setPatrol places a non-kind-2
            // patroller at its start tile and applies the stored direction. The start is shifted 5
            // pixels right when it lies at or left of minX.
            if (spawned && gameScene.sceneState == 0 && !isKind(2)) {
                if (startX <= minX) {
                    startX += 5;
                }
                setTile(startX, startY);
                applyDirection(turnCount);
                spawned = false;
            }
            sprite.timeOffset = lastTime;
            // Hit size comes from the frame shown at renderTime, and the draw position is then
            // derived from it.
            setSize(sprite.getFrameX(sprite.frameIndexAt(renderTime)), sprite.getFrameY(sprite.frameIndexAt(renderTime)));
            syncSpriteWithOffset(0);
            // Mirroring follows turning: region mode 3 while turning, cleared otherwise, with the
            // sheet refreshed only on a change.
            if (turning) {
                if (!sprite.isRegionMode()) {
                    sprite.regionMode = 3;
                    sprite.sheet.refresh();
                    Co.keepOffsetY(sprite.frameIds, sprite.frameData);
                }
            } else if (sprite.isRegionMode()) {
                sprite.clearRegionMode();
                sprite.sheet.refresh();
                Co.keepOffsetY(sprite.frameIds, sprite.frameData);
            }
            if (Co.lowMemory) {
                g.setClip(0, 0, 128, 148);
            }
            // In current state 1, kind 2 is clipped to an 80x20 band around its offset.
            if (gameScene.currentState == 1 && isKind(2)) {
                g.setClip(offsetX - 30, offsetY - 25, 80, 20);
            }
            sprite.drawAtTime(g, renderTime);
            if (active) {
                // The icon toggles every 200 ms of frameTime. It sits 30 pixels up for kind 3 and
                // 55 for other kinds, 15 less when the current hero's offsetY is below 48.
                if (gameScreen.frameTime - activeTime > 200L) {
                    flash = !flash;
                    activeTime = gameScreen.frameTime;
                }
                if (flash) {
                    int i;
                    if (kind == 3) {
                        i = 30;
                    } else {
                        i = 55;
                    }
                    int j = i;
                    if (gameScene.currentHero.offsetY < 48 && kind != 3) {
                        j -= 15;
                    }
                    gameScreen.drawIcon(g, icon, offsetX - 6, offsetY - j);
                }
            }
            if (stopped && gameScene.sceneState == 0) {
                gameScreen.drawPulse(g, 0, offsetX - 10, offsetY, true, 200);
            }
        }
    }

    private void resetPause() {
        // The pause timer is kept for an alerted patroller.
        if (!alerted) {
            pauseStart = 0L;
        }
    }

    public final void applyDirection(int dir) {
        patrolDirection = dir;
        direction = patrolDirection;
        if (patrolDirection == 1) {
            facingRight = true;
            turning = false;
        } else {
            facingRight = false;
            turning = true;
        }
    }

    public final void setPatrol(int startX, int startY, int pointA, int pointB, int pointC) {
        canChase = true;
        this.startX = startX;
        this.startY = startY;
        spawned = true;
        direction = 1;
        patrolDirection = direction;
        // Orders the range so minX is the smaller end. A start right of pointA is swapped with it
        // and the patroller faces left; start 300 and pointA 100 give minX 100, maxX 300 and
        // direction -1.
        if (startX > pointA) {
            int swap = pointA;
            pointA = startX;
            startX = swap;
            direction = -1;
            patrolDirection = direction;
        }
        turnCount = patrolDirection;
        applyDirection(turnCount);
        minX = startX;
        maxX = pointA;
        if (isKind(2)) {
            // start in the middle of the patrol range
            targetX = maxX - (maxX - minX) / 2;
            // With minX 100 and maxX 300, targetX starts at 200; targetY takes the start Y that
            // was passed in.
            targetY = this.startY;
            syncSpriteBottom();
            updateWorldPos();
        }
        // The clocks restart at zero so the first animation frame plays from the start.
        sprite.timeOffset = 0L;
        stateStart = 0L;
    }

    /**
     * Kind-2 step: targetX bounces between minX and maxX and moves one pixel per call, since 120 *
     * ±1 / 80 truncates to ±1. Turning follows the side of targetX relative to worldX, while
     * facingRight follows direction.
     */
    public final void patrolStep(int animation) {
        stateStart += 20L;
        if (targetX < minX) {
            patrolDirection = 1;
            direction = 1;
        } else if (targetX > maxX) {
            patrolDirection = -1;
            direction = -1;
        }
        targetX += 120 * direction / 80;
        if (targetX > worldX) {
            facingRight = true;
            turning = false;
        } else {
            facingRight = false;
            turning = true;
        }
        facingRight = direction == 1;
        setSprite(animations[animation]);
    }
}
