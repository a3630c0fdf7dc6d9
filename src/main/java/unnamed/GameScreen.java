/*
 * Draws each frame of the game view from static state held in GameScene and Co, and runs the
 * fixed-step loop that drives play. gameLoop reads the input, then moves gameTime forward in 20 ms
 * steps through GameScene.update until it reaches frameTime, then forces a repaint. frameTime is
 * the wall clock minus pausedTime. paint looks at GameScene.sceneState and draws layers in order,
 * so later helpers draw over earlier ones: backdrop, units, bomb, effects, light cones, HUD, menus
 * and overlays, then a letterbox or a frame. The timing fields are static and the drawing helpers
 * read them for blinking and countdowns. setPaused must be called in pause/unpause pairs so that
 * pausedTime gathers each pause.
 */
package unnamed;

import com.veldator.commandos.Co;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

    /**
     * Wall-clock time in ms stored by setPaused(true). The next setPaused(false) reads it to
     * measure how long the pause lasted.
     */
    public static long pauseStart;
    /**
     * Total ms taken off the wall clock so that game time leaves out pauses. gameLoop also adds to
     * it any lag over 100 ms, so skipped time is dropped rather than replayed.
     */
    public static long pausedTime;
    /**
     * Both loops in gameLoop check this flag. Clearing it ends the loop after the current
     * simulation step.
     */
    public static boolean running;
    /**
     * While true, gameLoop still reads input and repaints but does not advance time. paint also
     * hides the scope, the mission animation and the pulses.
     */
    public static boolean paused;
    /**
     * Simulated clock, advanced only in 20 ms steps and passed to GameScene.update. After each
     * catch-up it is at or up to 19 ms past frameTime.
     */
    public static long gameTime;
    /**
     * Grows by 20 on every loop pass, not every simulation step, and goes back to 0 once it passes
     * 20000. paint uses it for the god-mode message window and drawMissionFailed uses it for the
     * slide.
     */
    public static long cycleTime;
    public Co game;
    /**
     * Target time for the simulation: wall clock minus pausedTime, limited to 100 ms past
     * gameTime. paint also uses it for the alarm flashes.
     */
    public static long frameTime;
    /**
     * Width of the closing bars in fixed point, in 1/1024 pixel. It grows by 400 per paint, so
     * after 10 paints 4000 >> 10 gives 3 pixels.
     */
    public int slideOffset;
    /**
     * Sign of the last scope jitter. Each jitter flips it between 1 and -1.
     */
    public int direction;
    /**
     * Flips on every drawScope call, so the jitter code runs on every second call only.
     */
    public boolean blink;
    public static int frameIndex;
    /**
     * Pulse size changes for drawPulse, chosen by indexFor. A pulse value p draws a square of side
     * 16 + p moved back by p / 2, so the value 10 gives a 26-pixel square starting 5 pixels up and
     * left of the cell.
     */
    public static final int[] offsetTable = {
        4, 10, 6, 0, -4, -6, -8, -10, -14, -18
    };
    /**
     * Screen origin of the 128x128 play area. It is added to camera-relative positions in the
     * backdrop, effects, scope and light cones, and offsetY = 20 puts the area 20 pixels down.
     */
    public static short offsetX;
    public static short offsetY;
    /**
     * Used as a vertical amount: it is taken off the menu y constants, passed as the y shift to
     * drawPulse for the sprite markers, and it decides whether the switch highlight is raised 20
     * pixels.
     */
    public static short hudX;
    public static short originX;
    /**
     * Added to the y position of the bomb and the explosion frames.
     */
    public static short shakeY;
    /**
     * Used as the height of the black fill under the preview window in drawLevelInfo. With a
     * 208-pixel screen it is 130.
     */
    public static final int bottomBarY;
    public static int barX;
    /**
     * boxX to boxHeight, together with labelX and labelY, place the loading box and its text in
     * paint.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int labelX;
    public static int labelY;
    /**
     * Positions of mission animation frames 2 and 3 on the briefing screen. They are set once when
     * the class loads, so menuY1 = 144 - 20 = 124, and later changes to hudX or originX do not
     * move them.
     */
    public static final int menuX1;
    public static final int menuY1;
    public static final int menuX2;
    public static final int menuY2;
    /**
     * Positions of the three frame-4 mission animation cells on the level info screen. pauseY1 =
     * 149 - 20 = 129; pauseX3 uses pauseY2 as its y.
     */
    public static final int pauseX1;
    public static final int pauseY1;
    public static final int pauseX2;
    public static final int pauseY2;
    public static final int pauseX3;

    static {
        offsetX = 0;
        offsetY = 20;
        hudX = 20;
        originX = 0;
        shakeY = 0;
        // Reads ScreenConfig.screenHeight, so ScreenConfig must be initialised before this class.
        bottomBarY = ScreenConfig.screenHeight - 78;
        barX = 5;
        boxX = 20;
        boxY = 130;
        boxWidth = 88;
        boxHeight = 20;
        labelX = 34;
        labelY = 140;
        menuX1 = 2 - originX;
        menuY1 = 144 - hudX;
        menuX2 = 113 - originX;
        menuY2 = 144 - hudX;
        pauseX1 = 2 - originX;
        pauseY1 = 149 - hudX;
        pauseX2 = 114 - originX;
        pauseY2 = 149 - hudX;
        pauseX3 = 121 - originX;
    }

    /**
     * gameLoop later reaches the scene through game.gameScene.
     */
    public GameScreen(Co midlet) {
        game = midlet;
    }

    /**
     * Clears the pause flag and the three clocks, but not frameTime or pauseStart. On the next
     * gameLoop run, frameTime minus a zero gameTime is far past 100 ms. The clamp then moves
     * almost the whole wall-clock value into pausedTime, leaving frameTime at 100, which is 5
     * steps.
     */
    public static void resetTimers() {
        paused = false;
        pausedTime = 0L;
        cycleTime = 0L;
        gameTime = 0L;
    }

    /**
     * Draws a scrollbar only if either scroll flag is set. i is the distance the thumb moves per
     * scroll position, in hundredths of a pixel. For example, a track of 74 pixels with textLength
     * 10 and pageChars 5 has 6 positions, so i = 7400 / 6 = 1233. That gives a thumb 12 pixels
     * tall, which sits 24 pixels down at scrollPos 2. Callers must keep textLength - pageChars + 1
     * from being zero.
     */
    public static void drawBar(Graphics g, int x, int y, int fullHeight, int width, boolean scrollUp, boolean scrollDown) {
        g.setColor(0xffff0000);
        if (scrollUp || scrollDown) {
            int height;
            int i = (height = fullHeight - y) * 100 / ((Co.textLength - Co.pageChars) + 1);
            g.setColor(-1);
            g.drawRect(x, y, width, height);
            g.fillRect(x + 1, y + ((Co.scrollPos * i) / 100) + 1, width - 1, i / 100);
        }
    }

    /**
     * && binds tighter than ||, so waitingForInput only matters in state 1. The same test in paint
     * decides whether effects are drawn. The screen buffer image is copied into the 128x128 play
     * area at the offset.
     */
    private static void drawBackdrop(Graphics g) {
        if (
                GameScene.sceneState == 0
                        || GameScene.sceneState == 9
                        || GameScene.sceneState == 4
                        || GameScene.sceneState == 1
                        && GameScene.waitingForInput
        ) {
            g.setClip(offsetX, offsetY, 128, 128);
            g.drawImage(Co.getScreenBuffer().image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * When filled, fills width by height. Otherwise draws two nested outlines, a 1-pixel inset one
     * and the outer one. The colour stays set for the caller.
     */
    private static void drawBox(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
        g.setColor(color);
        if (filled) {
            g.fillRect(x, y, width, height);
            return;
        }
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.drawRect(x, y, width, height);
    }

    /**
     * If the loading box is shown, nothing else is drawn this frame.
     */
    public final void paint(Graphics g) {
        if (GameScene.loadingShown) {
            Screen.setClipToScreen(g);
            // The clip is reset before and after each helper because many of them narrow it and
            // leave it narrowed.
            drawBox(g, boxX, boxY, boxWidth, boxHeight, -1914887100, true);
            Screen.setClipToScreen(g);
            Co.font.drawString(g, Co.getString(94), labelX, labelY, 6);
            return;
        }
        drawBackdrop(g);
        // State 6 skips the whole world layer. Units are also hidden in state 8 and in state 7
        // while currentState is 0.
        if (GameScene.sceneState != 6) {
            if (GameScene.sceneState != 8 && (GameScene.sceneState != 7 || GameScene.currentState != 0)) {
                drawSoldiers(g);
                drawHeroes(g);
            }
            drawBomb(g);
            if (
                    GameScene.sceneState == 0
                            || GameScene.sceneState == 9
                            || GameScene.sceneState == 4
                            || GameScene.sceneState == 1
                            && GameScene.waitingForInput
            ) {
                drawEffects(g);
            }
            drawLightCones(g);
            if (GameScene.sceneState != 7) {
                drawHud(g);
            }
        }
        if (GameScene.sceneState == 7) {
            drawBriefing(g);
        }
        // With false, drawMenu draws only when the game is paused or GameScene.menuOpen is set.
        drawMenu(g, false);
        drawLevelDone(g);
        drawNote(g);
        if (GameScene.scopeView && !paused) {
            drawScope(g);
        }
        drawMarks(g);
        if (GameScene.godModeToggled && GameScene.godMode) {
            // cycleTime moves in 20 ms steps, so the values 3000, 3020 and 3040 fall in the
            // window. The toggle is cleared there, but the text is still drawn on that paint.
            if (cycleTime % 3000L < 50L) {
                GameScene.godModeToggled = false;
            }
            Screen.setClipToScreen(g);
            Co.font.drawString(g, "GOD MODE ACTIVE ", 25, 25, 6);
            Screen.setClipToScreen(g);
        }
        drawMissionFailed(g);
        // Outside state 6 the alarm border flashes for 150 ms of every 1200 ms of frameTime. In
        // state 6 it stays on.
        if (
                GameScene.alarmOn
                        && !paused
                        && GameScene.currentState != 2
                        && GameScene.sceneState != 7
                        && (frameTime % 1200L < 150L || GameScene.sceneState == 6)
        ) {
            g.setColor(-16777216);
            drawBox(g, offsetX, offsetY, 128, 127, 632225792, false);
            if (GameScene.sceneState != 6 && GameScene.sceneState != 1) {
                Co.font.drawString(g, Co.getString(95), 44, 140, 6);
            }
        }
        // State 9 covers the top and bottom 4 pixels of the play area.
        if (GameScene.sceneState == 9) {
            g.setColor(-16777216);
            g.fillRect(offsetX, offsetY, 128, 4);
            g.fillRect(offsetX, offsetY + 128 - 4, 128, 4);
        }
        if (GameScene.switchHighlight) {
            int i;
            // The highlight is drawn in pixel mode around the current hero. It is lifted 20 pixels
            // only when hudX is 0.
            if (hudX == 0) {
                i = 20;
            } else {
                i = 0;
            }
            drawPulse(g, 0, GameScene.currentHero.offsetX - 10, GameScene.currentHero.offsetY - i, true, 200);
        }
        if (GameScene.sceneState == 0 && !paused) {
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 0, 117, 119);
        }
        Screen.setClipToScreen(g);
        // When Co.lowMemory is false the area outside the play view is filled in; when it is true
        // only the border frame is drawn.
        if (!Co.lowMemory) {
            drawLetterbox(g);
            return;
        }
        drawFrame(g);
    }

    /**
     * A fixed 128x148 clip, unlike Screen.setClipToScreen. The note, menu grid, marks and cones
     * are cut to it.
     */
    private static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 128, 148);
    }

    /**
     * Fills everything right of x = 128. Below the play area it fills from y = 160 during the
     * briefing or while currentState is 2, and from y = 147 otherwise.
     */
    private static void drawLetterbox(Graphics g) {
        Screen.setClipToScreen(g);
        g.setColor(-16777216);
        g.fillRect(0, 0, ScreenConfig.screenWidth, 0);
        g.fillRect(0, 0, 0, ScreenConfig.screenHeight);
        g.fillRect(128, 0, ScreenConfig.screenWidth - 128, ScreenConfig.screenHeight);
        int x;
        int y;
        int width;
        int height;
        if (GameScene.sceneState == 7 || GameScene.currentState == 2) {
            x = 0;
            y = 160;
            width = ScreenConfig.screenWidth;
            height = ScreenConfig.screenHeight - 160;
        } else {
            x = 0;
            y = 147;
            width = ScreenConfig.screenWidth;
            height = (ScreenConfig.screenHeight - 148) + 4;
        }
        g.fillRect(x, y, width, height);
    }

    /**
     * In the briefing states it masks the screen like drawLetterbox. Otherwise it outlines the
     * 128x148 view with a 1-pixel line and two outer rings.
     */
    private static void drawFrame(Graphics g) {
        Screen.setClipToScreen(g);
        if (GameScene.sceneState == 7 || GameScene.currentState == 2) {
            g.setColor(-16777216);
            g.fillRect(0, 0, ScreenConfig.screenWidth, 0);
            g.fillRect(0, 0, 0, ScreenConfig.screenHeight);
            g.fillRect(128, 0, ScreenConfig.screenWidth - 128, ScreenConfig.screenHeight);
            g.fillRect(0, 160, ScreenConfig.screenWidth, ScreenConfig.screenHeight - 160);
        } else {
            g.setColor(-1);
            g.drawRect(0, 0, 128, 148);
            g.setColor(-16777216);
            g.drawRect(-1, -1, 130, 150);
            g.drawRect(-2, -2, 132, 152);
        }
    }

    /**
     * Index 5 is never drawn. Every icon is placed 8 pixels below y. Index 4 starts to blink once
     * 2000 ms have passed since disguiseStart, and is then shown only while gameTime % 700 < 130,
     * which is 130 ms of every 700.
     */
    public static void drawIcon(Graphics g, int index, int x, int y) {
        Screen.setClipToScreen(g);
        if (index != 5) {
            Co.iconAnim.drawX = x;
            Co.iconAnim.drawY = y;
            if (index == 4 && (gameTime - GameScene.disguiseStart) > 2000L) {
                Co.iconAnim.drawY += 8;
                if (gameTime % 700L < 130L) {
                    Co.iconAnim.drawFrame(g, index);
                }
                return;
            }
            Co.iconAnim.drawY += 8;
            Co.iconAnim.drawFrame(g, index);
        }
    }

    /**
     * Each marks row holds x, y and a flag, and the row index is also the icon frame. Flag 1 means
     * tile coordinates: tile (3, 2) with camX 16 and camY 0 lands at (32, 32). Any other flag
     * means the values are used as pixels.
     */
    private static void drawMarks(Graphics g) {
        for (int index = 0; index < GameScene.markShown.length; index++) {
            if (GameScene.markShown[index]) {
                int xPos;
                int yPos;
                Screen.setClipToScreen(g);
                g.setColor(0xffff0000);
                xPos = GameScene.marks[index][0];
                yPos = GameScene.marks[index][1];
                if (GameScene.marks[index][2] == 1) {
                    xPos = xPos * 16 - Co.camX;
                    yPos = yPos * 16 - Co.camY;
                }
                drawIcon(g, index, xPos, yPos);
            }
        }
        // In state 0, each sprite row with column 0 below 3 and column 5 equal to 0 gets a
        // tile-based pulse at the tile in columns 6 and 7.
        if (GameScene.sceneState == 0) {
            for (int i = 0; i < Co.sprites.length; i++) {
                if (Co.sprites[i][0] < 3 && Co.sprites[i][5] == 0) {
                    drawPulse(g, hudX, Co.sprites[i][6], Co.sprites[i][7], false, 150);
                }
            }
        }
    }

    /**
     * In state 6, if tilesEdited is set, two bars close in from the left edge and from x = 176,
     * growing on each paint while cycleTime is not a multiple of 5000. Otherwise message 78 is
     * shown. showBanner is cleared before drawMenu so that the retry cursor is drawn.
     */
    private void drawMissionFailed(Graphics g) {
        if (GameScene.sceneState == 6) {
            Screen.setClipToScreen(g);
            g.setColor(-16777216);
            if (GameScene.tilesEdited) {
                if (cycleTime % 5000L != 0L) {
                    slideOffset += 400;
                    int width = slideOffset >> 10;
                    g.fillRect(0, 0, width, ScreenConfig.screenHeight);
                    g.fillRect(176 - width, 0, width, ScreenConfig.screenHeight);
                    return;
                }
            } else {
                drawMessage(g, 78, 0);
                GameScene.showBanner = false;
                drawMenu(g, true);
            }
        }
    }

    /**
     * Each activeEffects row holds a tile id, a tile x and a tile y, and -1 in column 0 marks an
     * empty slot.
     */
    private static void drawEffects(Graphics g) {
        if (
                GameScene.sceneState != 8
                        || GameScene.sceneState != 9
                        || GameScene.sceneState != 6
        ) {
            int length = Co.activeEffects.length;
            for (int index = 0; index < length; index++) {
                if (Co.activeEffects[index][0] != -1) {
                    short tileId;
                    // selectSpriteFrame sets Co.spriteGroup and Co.spriteIndex, which are read on
                    // the next two lines.
                    Co.selectSpriteFrame(tileId = Co.activeEffects[index][0]);
                    int imageIndex = Co.spriteGroup;
                    int spriteFrame = Co.spriteIndex;
                    int posX = Co.activeEffects[index][1];
                    int posY = Co.activeEffects[index][2];
                    Screen.setClipToScreen(g);
                    // The value is used both as the clip's left inset and as the width trimmed
                    // from the clip, so the clip covers the right part of the cell. For tile type
                    // 30 the clip keeps only the leftmost 3 pixels.
                    int rightX = Co.getPriorityTileHeight(tileId);
                    int leftX = rightX;
                    g.clipRect(posX * 16 - Co.camX + offsetX, posY * 16 - Co.camY + offsetY, 16, 16);
                    Screen.setClipToScreen(g);
                    if (Co.getTileType(tileId) == 30) {
                        rightX = 13;
                        leftX = 0;
                    }
                    g.setClip(posX * 16 - Co.camX + offsetX + leftX, posY * 16 - Co.camY + offsetY, 16 - rightX, 16);
                    // Sheets are 7 frames wide with 16-pixel frames, so frame 10 sits at (48, 16).
                    // The whole sheet is drawn shifted by that amount so that only the frame shows
                    // through the clip at the tile.
                    int clipX = spriteFrame % 7 * 16;
                    int clipY = spriteFrame / 7 * 16;
                    int drawX = posX * 16 - Co.camX - clipX;
                    int drawY = posY * 16 - Co.camY - clipY;
                    g.drawImage(Co.tilesetImages[imageIndex].image, drawX + offsetX, drawY + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            Screen.setClipToScreen(g);
        }
    }

    /**
     * barHeight starts as the 17-pixel full height of the timer bar and is then scaled to the time
     * left.
     */
    private static void drawHud(Graphics g) {
        int barHeight = 17;
        Screen.setClipToScreen(g);
        Co.displayAnim.drawAt(g, 0, 0, 0);
        Screen.setClipToScreen(g);
        int length = GameScene.heroes.length;
        int posX = 0;
        g.setColor(-65536);
        for (int index = 0; index < length; index++) {
            Unit unit = GameScene.heroes[index];
            Screen.setClipToScreen(g);
            // posX starts at 0 and is set after the current hero is drawn, so portraits after it
            // are pushed right.
            Co.displayAnim.drawX = 25 + 23 * index + posX;
            Co.displayAnim.drawY = 0;
            Co.displayAnim.drawFrame(g, GameScene.heroes[index].stateTime);
            Screen.setClipToScreen(g);
            // The 18-pixel health column is split into maxLives segments, so maxLives must not be
            // zero. With maxLives 3 the step is 6, giving 5-pixel segments at y = 1, 7 and 13.
            int posStep = 18 / unit.maxLives;
            g.setColor(-65536);
            for (int i1 = 0; i1 < unit.lives; i1++) {
                g.fillRect(25 + 23 * index + posX + 1, posStep * i1 + 1, 2, posStep - 1);
            }
            Screen.setClipToScreen(g);
            if (unit == GameScene.currentHero) {
                Co.displayAnim.drawY += 2;
                Co.displayAnim.drawFrame(g, GameScene.currentHero.frame);
                Co.displayAnim.drawY -= 2;
                Screen.setClipToScreen(g);
                if (!unit.isKind(12)) {
                    Co.displayAnim.drawFrame(g, GameScene.currentHero.mode);
                }
                // For index 1 this is 13, so the later portraits move 13 pixels right.
                posX = index * 2 + 9 + 2;
                if (GameScene.timerRunning && unit.isKind(11)) {
                    long timer = GameScene.timerRemaining;
                    if (GameScene.spy.disguised) {
                        // While the spy is disguised, the time left is counted from disguiseStart
                        // instead of taken as stored.
                        timer = GameScene.disguiseStart + GameScene.timerRemaining - gameTime;
                    }
                    // 20000 ms fills the 17-pixel bar, so 10000 ms left gives 8 pixels.
                    barHeight = (int) ((timer * barHeight) / 20000L);
                    g.setColor(-256);
                    Screen.setClipToScreen(g);
                    // For indexes 0 to 2, k1 is posX - 2 * (index + 1). Index 0 gives x = 25 + 9 +
                    // 10 = 44, and index 1 gives x = 25 + 23 + 9 + 10 = 67.
                    int k1 = 1 * index + posX;
                    if (index == 0) {
                        k1 = posX - 2;
                    }
                    if (index == 1) {
                        k1 = posX - 4;
                    }
                    if (index == 2) {
                        k1 = posX - 6;
                    }
                    g.fillRect(25 + 23 * index + k1 + 10, 19 - barHeight, 2, barHeight);
                }
                if (unit.isKind(12)) {
                    // Draws the mode frame once and then once more for each shot left, moving 5
                    // pixels right each time.
                    if (GameScene.shotsLeft >= 0) {
                        Co.displayAnim.drawFrame(g, GameScene.currentHero.mode);
                        for (int spriteCount = 0; spriteCount < GameScene.shotsLeft; spriteCount++) {
                            Screen.setClipToScreen(g);
                            Co.displayAnim.drawX += 5;
                            Co.displayAnim.drawFrame(g, GameScene.currentHero.mode);
                        }
                    }
                } else if (unit.isKind(10) && GameScene.bombPlaced) {
                    Screen.setClipToScreen(g);
                    g.setColor(-256);
                    g.fillRect(44, 2, 2, 15);
                }
            }
        }
        if (GameScene.alarmOn) {
            // The alarm icon is shown for 150 ms of every 600 ms of frameTime.
            if (frameTime % 600L < 150L) {
                Screen.setClipToScreen(g);
                Co.displayAnim.drawAt(g, 4, 0, 0);
                Screen.setClipToScreen(g);
            }
            // 12000 ms fills 17 pixels, so 6000 ms left gives an 8-pixel bar.
            int timerBar = (int) ((GameScene.alarmEnd - gameTime) * 17 / 12000L);
            g.setColor(-65536);
            g.fillRect(2, 19 - timerBar, 2, timerBar);
        }
    }

    private void drawScope(Graphics g) {
        // Both are 29, and halved they give 14, the centre of the 29-pixel circle. Each arm is 13
        // pixels long, leaving a gap around the centre.
        Co.tickCounter = 29;
        Co.tickOffset = 29;
        Screen.setClipToScreen(g);
        g.setColor(-16777216);
        g.drawArc(GameScene.scopeX + offsetX, GameScene.scopeY + offsetY, 29, 29, 0, 360);
        // If neither branch applies, the lines keep the colour used for the circle.
        if (!GameScene.lineOfFireClear) {
            g.setColor(-16716032);
            g.setColor(0xffff0000);
        } else if (GameScene.targetVisible) {
            g.setColor(-16711936);
        }
        g.drawLine((GameScene.scopeX + Co.tickCounter / 2) + offsetX, GameScene.scopeY + offsetY, (GameScene.scopeX + Co.tickCounter / 2) + offsetX, GameScene.scopeY + offsetY + 13);
        g.drawLine((GameScene.scopeX + Co.tickCounter / 2) + offsetX, (GameScene.scopeY + 15) + offsetY, (GameScene.scopeX + Co.tickCounter / 2) + offsetX, (GameScene.scopeY + 15) + offsetY + 13);
        g.drawLine(GameScene.scopeX + offsetX, GameScene.scopeY + Co.tickOffset / 2 + offsetY, (GameScene.scopeX + 13) + offsetX, GameScene.scopeY + Co.tickOffset / 2 + offsetY);
        g.drawLine((GameScene.scopeX + 15) + offsetX, GameScene.scopeY + Co.tickOffset / 2 + offsetY, (GameScene.scopeX + 15 + 13) + offsetX, GameScene.scopeY + Co.tickOffset / 2 + offsetY);
        // the sight only jitters on every other frame
        if (blink) {
            blink = false;
            return;
        }
        blink = true;
        // Jitters when randomBelow(20) returns less than 9. The direction flips each time, so
        // moves in turn push the sight one way and then back. This changes GameScene.scopeX and
        // scopeY from inside the paint code.
        if (RmsHelper.randomBelow(20) < 9) {
            GameScreen self;
            int newDirection;
            if (direction == 1) {
                self = this;
                newDirection = -1;
            } else {
                self = this;
                newDirection = 1;
            }
            self.direction = newDirection;
            int dx = RmsHelper.randomBelow(1);
            GameScene.scopeX += dx * direction;
            int dy = RmsHelper.randomBelow(3);
            GameScene.scopeY += dy * direction;
        }
    }

    /**
     * While the bomb is placed, its icon is drawn at the bomb position and
     * explosionAnim.timeOffset is moved forward on every paint.
     */
    private static void drawBomb(Graphics g) {
        if (GameScene.bombPlaced) {
            Screen.setClipToScreen(g);
            g.setColor(-65536);
            Co.iconAnim.drawX = GameScene.bombX - 5 - Co.camX;
            Co.iconAnim.drawY = GameScene.bombY - Co.camY + 3 + shakeY;
            Co.iconAnim.drawAt(g, 3, GameScene.bombX - 5 - Co.camX, GameScene.bombY - Co.camY + 3 + shakeY);
            Co.explosionAnim.timeOffset = gameTime + 100L;
            return;
        }
        if (GameScene.exploding) {
            // The explosion lasts 1500 ms from blastStart. Frames are drawn only in the first 750
            // ms; after 1500 ms the exploding flag is cleared.
            if (gameTime - GameScene.blastStart < 1500L) {
                g.setColor(-65536);
                Screen.setClipToScreen(g);
                int frame = Co.explosionAnim.frameIndexAt(gameTime);
                Co.explosionAnim.drawX = GameScene.bombX - Co.camX - Co.explosionAnim.getOffsetX(frame);
                Co.explosionAnim.drawY = GameScene.bombY - Co.camY - Co.explosionAnim.getOffsetY(frame) + shakeY;
                if (gameTime - GameScene.blastStart < 750L) {
                    // Draws every frame up to the current one, so the blast builds up. Each frame
                    // is drawn twice: once moved by its x offset, and once in region mode 3 at the
                    // bomb x. Each draw is followed by a sheet refresh and keepOffsetY.
                    for (int i = 0; i < frame + 1; i++) {
                        Screen.setClipToScreen(g);
                        Co.explosionAnim.drawX = GameScene.bombX - Co.camX - Co.explosionAnim.getOffsetX(i);
                        Co.explosionAnim.drawY = GameScene.bombY - Co.camY - Co.explosionAnim.getOffsetY(i) + shakeY;
                        Screen.setClipToScreen(g);
                        Co.explosionAnim.drawFrame(g, i);
                        Co.explosionAnim.regionMode = 3;
                        Co.explosionAnim.sheet.refresh();
                        Co.keepOffsetY(Co.explosionAnim.frameIds, Co.explosionAnim.frameData);
                        Co.explosionAnim.drawX = GameScene.bombX - Co.camX;
                        Co.explosionAnim.drawY = GameScene.bombY - Co.camY - Co.explosionAnim.getOffsetY(i) + shakeY;
                        Screen.setClipToScreen(g);
                        Co.explosionAnim.drawFrame(g, i);
                        Co.explosionAnim.clearRegionMode();
                        Co.explosionAnim.sheet.refresh();
                        Co.keepOffsetY(Co.explosionAnim.frameIds, Co.explosionAnim.frameData);
                    }
                    return;
                }
            } else {
                GameScene.exploding = false;
            }
        }
    }

    /**
     * The box is lines times lineHeight plus 10 pixels tall, centred in 140 pixels and then moved
     * 20 down. With pageChars 5 and lineHeight 10 that gives a height of 60 and top = 40 + 20 =
     * 60. Short text uses its own height; longer text uses the page height and adds a scrollbar at
     * x = 115.
     */
    private static void drawNote(Graphics g) {
        if (GameScene.noteShowing && GameScene.sceneState == 4) {
            clipToScreen(g);
            int pageHeight = Co.pageChars * Co.font.lineHeight + 10;
            int top = (140 - pageHeight) / 2 + 20;
            if (Co.textLength <= Co.pageChars) {
                int textHeight = Co.textLength * Co.font.lineHeight + 10;
                top = (140 - textHeight) / 2 + 20;
                drawBox(g, 8, top, 112, textHeight, -1486267579, true);
                g.setColor(-9872571);
                g.drawRect(8, top, 112, textHeight);
            } else if (Co.textLength > Co.pageChars) {
                drawBox(g, 8, top, 112, pageHeight, -1486267579, true);
                g.setColor(-9872571);
                g.drawRect(8, top, 112, pageHeight);
                drawBar(g, 115, top + 1, 44 + (Co.pageChars * Co.font.lineHeight + 10), 2, Co.scrollingDown, Co.scrollingUp);
            }
            Co.font.drawLines(g, Co.textChars, Co.wrappedLines, 12, top + 10, 100, 3, Co.scrollPos, Co.pageWidth);
        }
    }

    /**
     * When not waiting for input, this sets GameScene.currentState to 0 and draws the briefing
     * screen over the filled screen.
     */
    private static void drawLevelDone(Graphics g) {
        if (GameScene.sceneState == 1) {
            clipToScreen(g);
            if (GameScene.waitingForInput) {
                drawMessage(g, 77, 10);
                return;
            }
            g.setColor(200);
            g.fillRect(20, 20, 90, 80);
            g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            GameScene.currentState = 0;
            drawBriefing(g);
        }
    }

    /**
     * A 115x30 box with an outline at (5, 60). The text starts at 25 - shiftX.
     */
    private static void drawMessage(Graphics g, int textId, int shiftX) {
        drawBox(g, 5, 60, 115, 30, 2013200384, true);
        g.setColor(-1997012992);
        g.drawRect(5, 60, 115, 30);
        Co.font.drawString(g, Co.getString(textId), 25 - shiftX, 75, 6);
    }

    /**
     * Nothing is drawn while showBanner is set. The cursor is a 5x5 square at x = 24 placed at
     * baseY + 13 * index.
     */
    private static void drawMenu(Graphics g, boolean missionFailed) {
        if (paused || missionFailed || GameScene.menuOpen) {
            int extraY = 0;
            if (!GameScene.showBanner) {
                int baseY;
                int cursor;
                if (!missionFailed) {
                    // The three pause entries sit 13 pixels apart from y = 115. The cursor is at
                    // 98 + 15 + 13 * index, so entry 1 gives 126.
                    extraY = 15;
                    drawGrid(g, 104);
                    Co.font.drawString(g, Co.getString(89), 62, 115, 3);
                    Co.font.drawString(g, Co.getString(96), 62, 128, 3);
                    Co.font.drawString(g, Co.getString(98), 62, 141, 3);
                    baseY = 98;
                    cursor = GameScene.pauseMenuIndex;
                } else {
                    // The two retry entries start at y = 125. The cursor is at 123 + 13 * index.
                    drawGrid(g, 115);
                    Co.font.drawString(g, Co.getString(96), 62, 125, 3);
                    Co.font.drawString(g, Co.getString(98), 62, 138, 3);
                    baseY = 123;
                    cursor = GameScene.retryMenuIndex;
                }
                int cursorOffset = cursor * 13;
                g.setColor(-5070977);
                int cursorY = baseY + cursorOffset + extraY;
                Screen.setClipToScreen(g);
                g.fillRect(24, cursorY, 5, 5);
            }
        }
    }

    /**
     * Fills 7 columns of 16-pixel cells, 112 pixels wide from x = 7, clipped to 128 pixels down
     * from top. With a 208-pixel screen and top 104, height is 114 and rows is 7.
     */
    private static void drawGrid(Graphics g, int top) {
        int height = ScreenConfig.screenHeight - top + 10;
        clipToScreen(g);
        int rows = height / 16;
        g.setColor(-5070977);
        g.drawRect(6, top - 1, 113, height - 10);
        g.setColor(-13225170);
        g.drawRect(167, top, 1, height - 20);
        g.setClip(7, top, 112, 128);
        g.setColor(-7307938);
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < rows; row++) {
                g.fillRect(7 + col * 16, top + row * 16, 16, 16);
            }
        }
    }

    private static void drawSoldiers(Graphics g) {
        Screen.setClipToScreen(g);
        int length = GameScene.enemies.length;
        for (int index = 0; index < length; index++) {
            Screen.setClipToScreen(g);
            // Fallen enemies are still drawn when spawnId is -1.
            if (GameScene.enemies[index].spawnId != -1 || GameScene.enemies[index].fallen) {
                clipToScreen(g);
                GameScene.enemies[index].render(g);
            }
        }
    }

    /**
     * For each spawned enemy of kind 2 that is on screen, two dotted lines are drawn from a start
     * point to the enemy's target and 30 pixels right of it. The stroke is set back to solid at
     * the end.
     */
    private static void drawLightCones(Graphics g) {
        Screen.setClipToScreen(g);
        int length = GameScene.enemies.length;
        for (int index = 0; index < length; index++) {
            Screen.setClipToScreen(g);
            Patroller enemy;
            if (GameScene.enemies[index].spawnId != -1 && (enemy = GameScene.enemies[index]).isKind(2)) {
                if (!GameScene.isOnScreen(enemy.originX, enemy.originY)) {
                    g.setStrokeStyle(0);
                } else {
                    g.setColor(150);
                    clipToScreen(g);
                    int startX;
                    int startY;
                    int shiftY;
                    // If no one is spotted, the lines start at the lamp tile, 12 pixels right and
                    // 3 down. Once spotted, they start at the enemy's offset position.
                    if (!GameScene.isSpotted()) {
                        startX = GameScene.lampX * 16 - Co.camX + 12 + offsetX;
                        startY = GameScene.lampY * 16 - Co.camY + offsetY;
                        shiftY = 3;
                    } else {
                        startX = enemy.offsetX;
                        startY = enemy.offsetY;
                        shiftY = 0;
                    }
                    int fromY = startY + shiftY;
                    int leftX = enemy.targetX - enemy.originX + offsetX;
                    int leftY = enemy.targetY + offsetY;
                    int rightX = enemy.targetX - enemy.originX + 30 + offsetX;
                    int rightY = enemy.targetY + offsetY;
                    clipToScreen(g);
                    // If there is no spotting and no alarm, the cone is drawn plainly. An alarm
                    // without spotting skips this enemy. Spotting also draws the sight marker
                    // through a 4x20 clip at the lamp.
                    if (!GameScene.isSpotted() && !GameScene.alarmOn) {
                        clipToScreen(g);
                        g.setColor(-1);
                    } else {
                        if (!GameScene.isSpotted()) {
                            continue;
                        }
                        g.setClip(GameScene.lampX * 16 - Co.camX + 10 + offsetX, GameScene.lampY * 16 - Co.camY + offsetY - 10, 4, 20);
                        g.drawImage(Co.sightMarker.image, GameScene.lampX * 16 - Co.camX + 10 - 4 + offsetX, GameScene.lampY * 16 - Co.camY + offsetY, Graphics.TOP | Graphics.LEFT);
                        clipToScreen(g);
                        g.setColor(-984739);
                    }
                    g.setStrokeStyle(1);
                    g.drawLine(startX, fromY, leftX, leftY);
                    g.drawLine(startX, fromY, rightX, rightY);
                }
            }
        }
        g.setStrokeStyle(0);
        clipToScreen(g);
    }

    private static void drawHeroes(Graphics g) {
        int length = GameScene.heroes.length;
        for (int index = 0; index < length; index++) {
            Screen.setClipToScreen(g);
            GameScene.heroes[index].render(g);
            Screen.setClipToScreen(g);
        }
    }

    /**
     * Fills to 80 pixels past the screen height. The 7x9 grid of 16-pixel cells from (6, 8)
     * matches the 112x144 inner outline.
     */
    private static void drawBriefing(Graphics g) {
        Screen.setClipToScreen(g);
        g.setColor(-16777216);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight + 80);
        g.setColor(-7307938);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 9; j++) {
                g.fillRect(6 + i * 16, 8 + j * 16, 16, 16);
            }
        }
        g.setColor(-7307938);
        g.drawRect(4, 6, 116, 148);
        g.setColor(-5070977);
        g.drawRect(6, 8, 112, 144);
        if (GameScene.currentState == 0) {
            int length = GameScene.heroes.length;
            Co.displayAnim.drawX = 20;
            Co.displayAnim.drawY = 60;
            if (GameScene.sceneReady) {
                for (int j = 0; j < length; j++) {
                    Unit unit = GameScene.heroes[j];
                    Screen.setClipToScreen(g);
                    Co.displayAnim.drawFrame(g, unit.frame);
                    Co.displayAnim.drawY += 25;
                    Screen.setClipToScreen(g);
                    Co.font.drawWrapped(g, unit.label, 40, 42 + j * 25, 100, 50, 6);
                }
                // The level number is shown starting from 1, so currentLevel 0 shows as 1.
                Co.font.drawString(g, Co.getString(101) + (GameScene.currentLevel + 1), 45, 45, 6);
            }
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 2, menuX1, menuY1);
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 3, menuX2, menuY2);
            // If the scene is not ready, this paint blanks the screen and starts
            // Co.runScreenTransition with Co.gameScreen.
            if (!GameScene.sceneReady) {
                Screen.setClipToScreen(g);
                g.setColor(-16777216);
                g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                Co.runScreenTransition(Co.gameScreen);
            }
            return;
        }
        if (GameScene.currentState == 1) {
            Screen.setClipToScreen(g);
            drawLevelInfo(g);
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 4, pauseX1, pauseY1);
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 4, pauseX2, pauseY2);
            Screen.setClipToScreen(g);
            Co.missionAnim.drawAt(g, 4, pauseX3, pauseY2);
        }
    }

    /**
     * Nothing is drawn while Co.sprites is null. Its length is used as the total in the objective
     * line, such as objective 1 of 3.
     */
    private static void drawLevelInfo(Graphics g) {
        if (Co.sprites != null) {
            int k;
            int i = Co.sprites.length;
            Screen.setClipToScreen(g);
            if (GameScene.currentState == 1) {
                g.setColor(-16777216);
                g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                // The screen buffer image is shown through a 128x48 window at y = 30 and scrolled
                // up by previewScroll.
                k = 30 - GameScene.previewScroll;
                g.setColor(-13423069);
                g.fillRect(3, 33, 128, 48);
                g.setClip(0, 30, 128, 48);
                g.drawImage(Co.getScreenBuffer().image, 0, k, Graphics.TOP | Graphics.LEFT);
                Screen.setClipToScreen(g);
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 30);
                g.fillRect(0, 78, 128, bottomBarY);
                drawGrid(g, 98);
            }
            if (!paused && !GameScene.showBanner) {
                Co.font.drawWrapped(g, (GameScene.objectiveIndex + 1) + " DE " + i, 10, 48, 108, 110, 6);
                Co.font.drawWrapped(g, Co.getObjectText(GameScene.objectiveIndex), 10, 68, 108, 110, 6);
            }
        }
    }

    /**
     * Returns the smallest index with index * divisor >= time, after reducing time modulo divisor
     * * 9 when it is larger. The result is from 0 to 9, which fits the ten entries. With divisor
     * 200: 2150 becomes 350, giving index 2, and offsetTable[2] = 6.
     */
    private static int indexFor(long time, int divisor) {
        long remaining;
        int i;
        remaining = time;
        i = divisor * (offsetTable.length - 1);
        if (remaining > i) {
            remaining %= i;
        }
        int index = 0;
        while (remaining > index * divisor) {
            index++;
        }
        return index;
    }

    /**
     * Draws nothing while paused or when both x and y are 0. In pixel mode the square is placed at
     * x, y. Otherwise x and y are tiles and the square is drawn only if snapToGrid of the tile's
     * pixel position passes GameScene.isOnScreen. offsetX and offsetY are not added here.
     */
    public static void drawPulse(Graphics g, int shiftY, int x, int y, boolean inPixels, int divisor) {
        if (!paused && (x != 0 || y != 0)) {
            frameIndex = indexFor(gameTime, divisor);
            int pulse = offsetTable[frameIndex];
            clipToScreen(g);
            g.setColor(0xffff0000);
            if (inPixels) {
                g.drawRect(x - pulse / 2, shiftY + y - pulse / 2, 16 + pulse, 16 + pulse);
                return;
            } else {
                if (GameScene.isOnScreen(GameScene.snapToGrid(x * 16), GameScene.snapToGrid(y * 16))) {
                    g.drawRect(x * 16 - Co.camX - pulse / 2, shiftY + y * 16 - Co.camY - pulse / 2, 16 + pulse, 16 + pulse);
                    return;
                }
            }
        }
    }

    /**
     * Key events are passed straight to Co.keyInput.
     */
    public final void onKeyPressed(int key) {
        Co.keyInput.keyPressed(key);
    }

    public final void onKeyReleased(int key) {
        Co.keyInput.keyReleased(key);
    }

    /**
     * The unpause branch expects pauseStart to have been set by an earlier pause call. The time
     * between the two calls is added to pausedTime, so frameTime goes on where it stopped.
     */
    public static void setPaused(boolean paused1) {
        paused = paused1;
        if (paused) {
            pauseStart = System.currentTimeMillis();
            return;
        }
        pausedTime = pausedTime + System.currentTimeMillis() - pauseStart;
    }

    /**
     * Uses GameScene.togglePause, and only when not already paused, so hiding twice does not
     * unpause.
     */
    public final void onHide() {
        if (!paused) {
            GameScene.togglePause();
        }
    }

    /**
     * Unpauses directly through setPaused instead of the toggle.
     */
    public final void onShow() {
        if (paused) {
            setPaused(false);
        }
    }

    /**
     * Runs on the calling thread until running is cleared. The lag limit works like this: if
     * frameTime leads gameTime by 350, the extra 250 goes into pausedTime and is taken off
     * frameTime, leaving 5 steps.
     */
    public final void gameLoop() {
        running = true;
        frameTime = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                frameTime = System.currentTimeMillis() - pausedTime;
                // never let the simulation fall more than 100 ms behind
                if (frameTime - gameTime > 100L) {
                    pausedTime += frameTime - gameTime - 100L;
                    frameTime -= frameTime - gameTime - 100L;
                }
            }
            // Input is read even while paused, so an unpause key can still be handled.
            game.gameScene.processInput();
            if (!paused) {
                cycleTime += 20L;
                if (cycleTime > 20000L) {
                    cycleTime = 0L;
                }
                // advance the simulation in fixed 20 ms steps
                while (gameTime < frameTime && running) {
                    gameTime += 20L;
                    game.gameScene.update(gameTime);
                }
            }
            // serviceRepaints waits for paint to finish before the 15 ms sleep. An interrupt only
            // cuts the sleep short.
            requestRepaint();
            Screen.display.serviceRepaints();
            try {
                Thread.sleep(15L);
            } catch (InterruptedException interruptedexception) {
            }
        }
    }
}
