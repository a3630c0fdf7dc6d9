/*
 * Runs one level of play for three hero units (commando, sniper, spy) against a fixed pool of
 * thirty patrolling enemies, keeping nearly all state in static fields that other classes read and
 * change directly. The constructor and prepareRound build the heroes and the enemy pool, and
 * startGame then loads the first level; startLevel touches both heroes and enemies, so it needs
 * prepareRound to have run first. processInput turns key events into the keyStates flags, and each
 * state consumes a flag once it has acted on it. update(time) is the per-frame step: it advances
 * the clock, fires expired entries from a five-slot timed-event table, and dispatches on
 * sceneState (0 play, 1 next level, 4 reading a note, 6 retry menu, 7 briefing, 9 camera pan after
 * a blast). In play it samples the tiles around the current hero, turns the lowest held key into a
 * hero state, runs the hero state machine, moves projectiles and lets each enemy look for heroes
 * on its page.
 */
package unnamed;

import com.veldator.commandos.Co;

/**
 * Apart from a few instance fields, every field is static, so a second GameScene would share
 * heroes, enemies, events and keys with this one.
 */
public final class GameScene
{
    /**
     * Canvas object passed in at construction; startLevel reads its pageNumber when it resumes a
     * saved stage.
     */
    public Co canvas;
    public GameScene(Co canvas)
    {
        this.canvas = canvas;
        resetState();
        // The sniper scope starts at 50,50 inside the 128-pixel view, and updateScope moves and
        // clamps it from there.
        scopeX = 50;
        scopeY = 50;
        bonusScore = 0;
    }
    /**
     * Clears the one-time build flags so that createHeroes and createEnemies build new objects on
     * the next prepareRound, zeroes level and stage, and allocates six marks that start hidden
     * with their third field set to 1.
     */
    private void resetState()
    {
        initialized = false;
        enemiesCreated = false;
        currentLevel = 0;
        currentStage = 0;
        markShown = new boolean[6];
        marks = new int[6][3];
        for(int i = 0; i < marks.length; i++)
        {
            markShown[i] = false;
            marks[i][0] = 0;
            marks[i][1] = 0;
            marks[i][2] = 1;
        }
    }
    /**
     * Rewinds to stage 0, level 0 and makes sure heroes and the enemy pool exist. Both builders
     * return at once while their flag is set, so later rounds reuse the same objects until
     * resetState clears the flags.
     */
    public final void prepareRound()
    {
        currentLevel = 0;
        currentStage = 0;
        createHeroes();
        createEnemies();
    }
    /**
     * Called before moving on to the next level. It lowers the current hero's scope and clears
     * Co.resourcesReady, so the following startLevel does not take its resume-from-canvas branch,
     * then clears the target and scroll flags.
     */
    private static void resetFlags()
    {
        currentHero.scopeRaised = false;
        scopeView = false;
        Co.resourcesReady = false;
        targetVisible = false;
        Co.scrollDirty = false;
    }
    /**
     * Resets the camera, picks the hour from Co.dayLevel, moves the camera to the current hero's
     * 128-pixel page origin and has Co redraw the layers.
     */
    private void loadPlayerState()
    {
        Co.camX = 0;
        Co.camY = 0;
        // Hour 10 makes isDay true and hour 15 makes it false, because isDay only tests hour < 12.
        setHour(Co.dayLevel ? 10 : 15);
        Co.camX = currentHero.originX;
        Co.camY = currentHero.originY;
        Co.drawLayers();
    }
    /**
     * Loads a level and returns every per-level flag, timer and counter to its start value. The
     * stage and level passed in are replaced by the canvas page and Co.subPage when
     * Co.resourcesReady is set and no editor skip was requested, or by 0,0 when Co.newGame is set.
     * The pair that results is what Co.loadMap receives. The method ends in sceneState 7, so the
     * briefing always comes before play.
     */
    private void startLevel(int startX, int startY)
    {
        sceneReady = false;
        currentStage = startX;
        currentLevel = startY;
        // With enemyCount back at 0, addEnemies and addWatches fill the pool from slot 0 again. A
        // spawnId of -1 marks a slot as free, and every enemy loop skips such slots.
        enemyCount = 0;
        started = false;
        for(int i = 0; i < enemies.length; i++)
        {
            enemies[i].spawnId = -1;
            enemies[i].alerted = false;
            enemies[i].fallen = false;
        }
        Co.pauseThread(70, Co.menuScreen);
        // Resume branch: the stage comes from the canvas page and the level from Co.subPage,
        // replacing the arguments.
        if(Co.resourcesReady && !fireRequested)
        {
            startX = canvas.pageNumber;
            currentStage = startX;
            startY = Co.subPage;
            currentLevel = startY;
        }
        else
        if(Co.newGame)
        {
            startX = 0;
            currentStage = 0;
            startY = 0;
            currentLevel = 0;
            Co.newGame = false;
        }
        Co.pauseThread(80, Co.menuScreen);
        Co.loadMap(startX, startY);
        Co.pauseThread(85, Co.menuScreen);
        fireRequested = false;
        // Briefing state with sub-step 0: update schedules event 7 and then waits for a key before
        // play begins.
        sceneState = 7;
        currentState = 0;
        // The very first level (0,0) is not saved; any other start is recorded with
        // Co.saveProgress and a final argument of false.
        if(currentStage != 0 || currentLevel != 0)
            Co.saveProgress(currentStage, currentLevel, false);
        Co.pauseThread(86, Co.menuScreen);
        lightsOff = false;
        loadPlayerState();
        clearProjectiles();
        anyKeyPressed = false;
        projectilesActive = false;
        bombPlaced = false;
        alarmOn = false;
        alarmPending = false;
        prevState = 1;
        objectiveIndex = 0;
        frameDelta = 0L;
        alarmStart = 0L;
        alarmEnd = 0L;
        lineOfFireClear = true;
        showBanner = false;
        heroDown = false;
        Co.triggerFound = false;
        skillReady = false;
        clearKeyStates();
        timerRemaining = 0L;
        hitsThisRound = 0;
        bonusTotal = 0;
        Co.sourceText = "";
        viewShiftY = 0;
        prevState = 1;
        ResourceCache.getInstance().clearCache();
    }
    /**
     * Starts a session from scratch. Because now and previousTime are zeroed, the first update's
     * frameDelta equals the whole time value passed to it. The timed events are cleared after
     * startLevel, so nothing scheduled earlier can fire in the new game.
     */
    public final void startGame()
    {
        previousTime = 0L;
        now = 0L;
        startLevel(0, 0);
        resetEvents();
        bonusScore = 0;
    }
    /**
     * Builds the three heroes once, each with its own animation set, starting frame, state time,
     * mode and label string. The last constructor argument is 10, 11 or 12, the same values isHero
     * tests; 11 is the one tested for disguise and 12 for the delayed interact in updateHeroes.
     */
    private void createHeroes()
    {
        if(!initialized)
        {
            commando = new Unit(0, 0, 1, (byte)10);
            commando.setSpriteAndTouch(Co.commandoAnims[3]);
            commando.animations = Co.commandoAnims;
            commando.frame = 6;
            commando.stateTime = 11;
            commando.mode = 1;
            commando.label = Co.getString(36);
            spy = new Unit(0, 0, 1, (byte)11);
            spy.setSpriteAndTouch(Co.spyAnims[3]);
            spy.animations = Co.spyAnims;
            spy.frame = 7;
            spy.stateTime = 11;
            spy.mode = 5;
            spy.label = Co.getString(38);
            sniper = new Unit(0, 0, 1, (byte)12);
            sniper.setSpriteAndTouch(Co.sniperAnims[3]);
            sniper.animations = Co.sniperAnims;
            sniper.frame = 8;
            sniper.stateTime = 9;
            sniper.mode = 2;
            sniper.label = Co.getString(37);
            initialized = true;
            // The commando stays current until placeHeroes picks the first placed hero.
            currentHero = commando;
        }
    }
    /**
     * Places the heroes from a three-row table (commando, sniper, spy) and rebuilds heroes from
     * those that were placed. The array is sized by counting rows whose two coordinates are both
     * nonzero, then filled using isUnplaced on each unit after setTile. Example: rows
     * {5,3},{0,0},{7,2} give an array of commando and spy, and shotsLeft stays -1 because there is
     * no sniper.
     */
    public static void placeHeroes(short heroPositions[][])
    {
        // shotsLeft -1 means the sniper cannot fire. It becomes 2 only when the sniper is placed,
        // and updateScope fires while it is >= 0, which gives three shots.
        heroCount = 0;
        shotsLeft = -1;
        commando.setTile(heroPositions[0][0], heroPositions[0][1]);
        commando.reset();
        commando.setMaxLives(3);
        commando.setSpriteAndTouch(Co.commandoAnims[3]);
        sniper.setTile(heroPositions[1][0], heroPositions[1][1]);
        sniper.reset();
        sniper.setMaxLives(2);
        sniper.setSpriteAndTouch(Co.sniperAnims[3]);
        sniper.scopeRaised = false;
        sniper.scopePage = 0;
        spy.setTile(heroPositions[2][0], heroPositions[2][1]);
        spy.disguised = false;
        spy.reset();
        spy.setMaxLives(2);
        spy.setSpriteAndTouch(Co.spyAnims[3]);
        for(int i = 0; i < 3; i++)
            if(heroPositions[i][0] != 0 && heroPositions[i][1] != 0)
                heroCount++;

        heroes = null;
        heroes = new Unit[heroCount];
        heroCount = 0;
        heroIndex = 0;
        if(!isUnplaced(commando))
        {
            heroes[heroCount] = commando;
            heroCount++;
        }
        if(!isUnplaced(sniper))
        {
            heroes[heroCount] = sniper;
            shotsLeft = 2;
            heroCount++;
        }
        if(!isUnplaced(spy))
        {
            heroes[heroCount] = spy;
            heroCount++;
        }
        // The current hero is the first placed one, in the order commando, sniper, spy.
        currentHero = heroes[0];
        for(int i = 0; i < heroes.length; i++)
        {
            heroes[i].dead = false;
            heroes[i].active = false;
            heroes[i].jumping = false;
            heroes[i].crouching = false;
        }
        Co.camX = currentHero.originX;
        Co.camY = currentHero.originY;
        sceneReady = true;
    }
    /**
     * Returns true when either offsetX or offsetY is zero; placeHeroes leaves such a unit out of
     * heroes.
     */
    private static boolean isUnplaced(Unit unit)
    {
        if(unit.offsetX != 0 && unit.offsetY != 0)
            return false;
        else
            return true;
    }
    /**
     * Allocates the pool of 30 Patroller objects once. Each level reuses the slots, and addEnemies
     * and addWatches index straight into this array through enemyCount, so one level can fill at
     * most 30 slots.
     */
    private static void createEnemies()
    {
        if(!enemiesCreated)
        {
            enemiesCreated = true;
            enemies = new Patroller[30];
            for(int i = 0; i < enemies.length; i++)
                enemies[i] = new Patroller(0, 0, (byte)0, -1);

        }
    }
    /**
     * Appends one patroller for each data row, starting at slot enemyCount. Columns 1 and 2 give
     * the position and, together with columns 3 and 4, the first four setPatrol arguments; column
     * 0 is the fifth argument and column 5 is the kind. Kinds 0 and 1 are numbered separately in
     * tileKey, each counting from 0, and findEnemyIndex pairs kind with tileKey to find an
     * objective's target. Example: kinds 0,1,0 get tileKeys 0,0,1.
     */
    public static void addEnemies(short enemyData[][])
    {
        int len = enemyData.length;
        int k = 0;
        int l = 0;
        SpriteAnimation tileSprite[] = null;
        for(int j = 0; j < len; j++)
        {
            enemies[j + enemyCount].resetWith(j + enemyCount + 1);
            enemies[j + enemyCount].setTile(enemyData[j][1], enemyData[j][2]);
            enemies[j + enemyCount].facingRight = true;
            enemies[j + enemyCount].direction = enemies[j + enemyCount].patrolDirection = -1;
            enemies[j + enemyCount].alerted = false;
            enemies[j + enemyCount].setPatrol(enemyData[j][1], enemyData[j][2], enemyData[j][3], enemyData[j][4], enemyData[j][0]);
            enemies[j + enemyCount].setKind(enemyData[j][5]);
            // A row of any other kind keeps tileSprite as the last row set it, or null when no row
            // of kind 0 or 1 came before it.
            if(enemyData[j][5] == 0)
            {
                tileSprite = Co.soldierAnims;
                enemies[j + enemyCount].tileKey = k++;
            } else
            if(enemyData[j][5] == 1)
            {
                tileSprite = Co.soldierAnims;
                enemies[j + enemyCount].tileKey = l++;
            }
            enemies[j + enemyCount].animations = tileSprite;
            enemies[j + enemyCount].setSprite(Co.soldierAnims[1]);
        }
        // Moving enemyCount on makes a following addWatches call append after these rows instead
        // of overwriting them.
        enemyCount += len;
    }
    /**
     * Appends more pool entries after the existing ones. Each stands at (column 3, column 4 - 5)
     * and patrols between x positions column 1 and column 2 at the fixed y of 168, with column 0
     * as the fifth setPatrol argument and column 5 as its kind.
     */
    public static void addWatches(short watchData[][])
    {
        int len = watchData.length;
        for(int j = 0; j < len; j++)
        {
            enemies[j + enemyCount].resetWith(j + enemyCount + 1);
            enemies[j + enemyCount].setKind(watchData[j][5]);
            enemies[j + enemyCount].setTile(watchData[j][3], watchData[j][4] - 5);
            enemies[j + enemyCount].setPatrol(watchData[j][1], 168, watchData[j][2], 168, watchData[j][0]);
            enemies[j + enemyCount].facingRight = true;
            enemies[j + enemyCount].animations = Co.soldierAnims;
            enemies[j + enemyCount].setSprite(Co.soldierAnims[1]);
        }
        enemyCount += len;
    }
    /**
     * Clears one key flag. States call this after acting on a press, so the press is handled once
     * rather than on every frame the flag would otherwise stay set.
     */
    private static void consumeKey(int index)
    {
        keyStates[index] = false;
    }
    public static void setLamp(int x, int y)
    {
        lampX = x;
        lampY = y;
    }
    /**
     * Arms a bomb at (x, y) unless one is already armed or exploding. It puts the commando into
     * state 21 with skillReady set, so updateHeroes plays animation 2 and schedules a return to
     * state 1, and it clears all keys. It returns whether the bomb was armed.
     */
    public static boolean placeBomb(int x, int y)
    {
        if(!bombPlaced && !exploding)
        {
            bombX = x;
            bombY = y;
            exploding = false;
            wallInBlast = false;
            commando.state = 21;
            skillReady = true;
            bombPlaced = true;
            clearKeyStates();
            // Looks beside the hero only when the column to its left exists. A type-12 tile one
            // row up on the right is checked first and also shifts the bomb 10 pixels right;
            // otherwise the left side is checked. The tile found is kept for detonateBomb.
            if(heroTileX - 1 >= 0 && heroTileY >= 0)
            {
                byte rightTileType = Co.getTileType(Co.getLayeredTile(heroTileX + 1, heroTileY - 1));
                byte leftTileType = Co.getTileType(Co.getLayeredTile(heroTileX - 1, heroTileY - 1));
                if(rightTileType == 12)
                {
                    wallInBlast = true;
                    wallTileX = heroTileX + 1;
                    wallTileY = heroTileY;
                    bombX += 10;
                } else
                if(leftTileType == 12)
                {
                    wallInBlast = true;
                    wallTileX = heroTileX - 1;
                    wallTileY = heroTileY;
                }
            }
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Sets off an armed bomb. Every live enemy and every hero within 21 pixels on both axes takes
     * four hits, and a remembered wall tile is passed to Co.restoreTileBlock. The alarm is queued
     * so that update starts it 1200 ms later, and sceneState 9 pans the camera to the bomb's page.
     * Example: bombX 300 and bombY 90 give cursor cell 18,5 and a scroll to 256,0.
     */
    public static void detonateBomb()
    {
        if(bombPlaced && !exploding)
        {
            exploding = true;
            bombPlaced = false;
            blastStart = now;
            hitAllNearBomb();
            if(wallInBlast)
                Co.restoreTileBlock(wallTileX, wallTileY);
            alarmPending = true;
            alarmDelayStart = now;
            sceneState = 9;
            Co.cursorCellX = bombX / 16;
            Co.cursorCellY = bombY / 16;
            scrollTo((bombX / 128) * 128, (bombY / 128) * 128);
        }
    }
    /**
     * Rounds down to a multiple of the 128-pixel page; 300 gives 256. Integer division truncates
     * toward zero, so -10 gives 0, not -128.
     */
    public static int snapToGrid(int i)
    {
        return (i / 128) * 128;
    }
    /**
     * The test is strict: a difference equal to l does not count as near.
     */
    private static boolean isNear(int i, int j, int l)
    {
        if(Math.abs(i - j) < l)
            return true;
        else
            return false;
    }
    private static void hitIfNearBomb(Entity entity)
    {
        if(isNear(entity.worldX, bombX, 22) && isNear(entity.worldY, bombY, 22))
            for(int i = 0; i < 4; i++)
                entity.takeHit();

    }
    /**
     * Only slots with a spawnId other than -1 are tested, while every entry in heroes is tested
     * whatever its state.
     */
    private static void hitAllNearBomb()
    {
        int len = enemies.length;
        for(int i = 0; i < len; i++)
            if(enemies[i].spawnId != -1)
                hitIfNearBomb(enemies[i]);

        for(int j = 0; j < heroes.length; j++)
            hitIfNearBomb(heroes[j]);

    }
    /**
     * Samples the tile type one pixel above the point. Types 1, 11 and 12 stop projectiles.
     */
    private static boolean isPlatformTile(int i, int j)
    {
        boolean flag = false;
        short k = (short)Co.getTileTypeAt(i, j - 1);
        if(k == 1 || k == 12 || k == 11)
            flag = true;
        return flag;
    }
    /**
     * Frees all ten projectile slots by zeroing column 0, the direction field that marks a slot as
     * in use, and restarts animTimer, which paces enemy fire in updateEnemies.
     */
    private void clearProjectiles()
    {
        int len = projectiles.length;
        for(int i = 0; i < len; i++)
            projectiles[i][0] = 0;

        animTimer = 0L;
    }
    /**
     * Fills the first free slot: column 0 holds +1 or -1 for direction, columns 1 and 2 the
     * position, and column 3 the type (0 hits enemies; any other value hits heroes and kind-4
     * enemies). When all ten slots are busy the shot is dropped without notice.
     */
    public static void spawnProjectile(int x, int y, boolean facingRight, int type)
    {
        projectilesActive = true;
        boolean spawned = false;
        int len = projectiles.length;
        int direction = facingRight ? 1 : -1;
        for(int i = 0; !spawned && i < len; i++)
            if(projectiles[i][0] == 0)
            {
                projectiles[i][0] = 1 * direction;
                projectiles[i][1] = x;
                projectiles[i][2] = y;
                projectiles[i][3] = type;
                spawned = true;
            }

    }
    /**
     * Moves each live projectile delta*400 >> 10 pixels in its direction; a 20 ms frame gives 8000
     * >> 10 = 7 pixels. A projectile stays alive only while it is inside the map bound and the
     * 128-pixel view, is not on a solid tile and has hit nothing; in those cases continue skips
     * the clearing step at the end of the loop body.
     */
    private void moveProjectiles(long delta)
    {
        if(!projectilesActive)
        {
            return;
        } else
        {
            int len = projectiles.length;
            for(int i = 0; i < len; i++)
                if(projectiles[i][0] != 0)
                {
                    int direction = projectiles[i][0];
                    projectiles[i][1] = (short)(projectiles[i][1] + ((delta * 400L) >> 10) * direction);
                    // Keeps the shot while x is below Co.mapHeight * 16 - 2 and lies 1 to 128
                    // pixels right of Co.camX, that is, within the current view.
                    if(projectiles[i][1] < Co.mapHeight * 16 - 2 && projectiles[i][1] - Co.camX <= 128 && projectiles[i][1] - Co.camX >= 1)
                    {
                        if(!isPlatformTile(projectiles[i][1], projectiles[i][2]))
                        {
                            if(projectiles[i][3] == 0)
                            {
                                if(!hitTestEnemies(projectiles[i][1], projectiles[i][2], false, true))
                                    continue;
                            } else
                            {
                                // Enemy fire frees its slot when it hits a hero, but it is still
                                // tested against kind-4 enemies, and hitting one also ends it.
                                if(hitTestHeroes(projectiles[i][1], projectiles[i][2] + 1))
                                    projectiles[i][0] = 0;
                                if(!hitTestEnemies(projectiles[i][1], projectiles[i][2], true, true))
                                    continue;
                            }
                        }
                    }
                    projectiles[i][0] = 0;
                }

            return;
        }
    }
    /**
     * Returns whether a live enemy's hit box holds the point, optionally hitting it. Free slots
     * and hidden kind-4 enemies are skipped, and so is every other kind when kind4Only is set. The
     * loop breaks on the first match in slot order, so one call hits at most one enemy.
     */
    private static boolean hitTestEnemies(int x, int y, boolean kind4Only, boolean hit)
    {
        boolean found = false;
        int count = enemies.length;
        for(int n = 0; n < count; n++)
        {
            if(enemies[n].spawnId == -1)
                continue;
            if(kind4Only && !enemies[n].isKind(4))
                continue;
            if(enemies[n].isKind(4) && enemies[n].hidden)
                continue;
            if(!collidesWith(enemies[n], x, y))
                continue;
            if(hit)
                enemies[n].takeHit();
            found = true;
            break;
        }

        return found;
    }
    /**
     * Same first-match search over the heroes, always applying a hit. A hero crouching in state 21
     * is skipped, so this test never hits it.
     */
    private static boolean hitTestHeroes(int i, int j)
    {
        boolean flag = false;
        int k = heroes.length;
        for(int l = 0; l < k; l++)
        {
            if(heroes[l].crouching && heroes[l].state == 21)
                continue;
            if(!collidesWith(heroes[l], i, j))
                continue;
            heroes[l].takeHit();
            flag = true;
            break;
        }

        return flag;
    }
    /**
     * Picks the hit box by kind, always starting at getLeft() with the entity's hitWidth. The box
     * of kind 2 begins 10 pixels above worldY and is 16 shorter; kind 3 begins at worldY; all
     * others begin 2 pixels above. Example: a kind-2 entity with worldY 100 and hitHeight 40
     * covers y 90 to 114 inclusive.
     */
    private static boolean collidesWith(Entity entity, int i, int j)
    {
        if(entity.isKind(2))
            return isInsideRect(i, j, entity.getLeft(), entity.worldY - 10, entity.hitWidth, entity.hitHeight - 16);
        if(entity.isKind(3))
            return isInsideRect(i, j, entity.getLeft(), entity.worldY, entity.hitWidth, entity.hitHeight);
        else
            return isInsideRect(i, j, entity.getLeft(), entity.worldY - 2, entity.hitWidth, entity.hitHeight);
    }
    /**
     * Hits the first enemy at a point 8 pixels times spy.direction ahead of the spy and 15 pixels
     * below its worldY.
     */
    public static void stab()
    {
        hitTestEnemies(spy.worldX + 8 * spy.direction, spy.worldY + 15, false, true);
    }
    /**
     * updateEnemies turns alarmOn off once now - alarmStart passes 12000 ms, and while the alarm
     * is off every chasing enemy drops its chase.
     */
    public static void startAlarm(long time)
    {
        alarmEnd = time + 12000L;
        alarmStart = time;
        alarmOn = true;
    }
    // a watch has caught a hero in its light
    public static boolean isSpotted()
    {
        // Checks every pool slot and returns at the first chasing kind-2 enemy.
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].isKind(2) && enemies[i].chasing)
                return true;

        return false;
    }
    /**
     * Two entities share a row when their worldY values differ by less than 25 pixels.
     */
    private static boolean isSameRow(Entity entity, Entity entity1)
    {
        if(Math.abs(entity.worldY - entity1.worldY) < 25)
            return true;
        else
            return false;
    }
    /**
     * A lane is the same row on the same 128-pixel page, so enemies on the neighbouring page never
     * count.
     */
    private static boolean isSameLane(Entity entity, Entity entity1)
    {
        if(isSameRow(entity, entity1) && entity.originX == entity1.originX && entity.originY == entity1.originY)
            return true;
        else
            return false;
    }
    /**
     * Walks from x = i in 16-pixel steps toward direction k for l/16 steps, sampling tiles at y =
     * j for a crouching entity or j - 18 otherwise. It returns the distance covered before the
     * first tile of type 1, 11 or 12, or type 3 when the entity is in state 21; with no such tile
     * it returns l. Example: l = 70 gives 4 samples, and a wall at the third sample returns 32.
     */
    private static int findFreeDistance(int i, int j, int k, int l, Entity entity)
    {
        int i1 = l / 16;
        int j2 = 0;
        int i3 = i;
        for(; j2 < i1; j2++)
        {
            int j1;
            int l1;
            if(entity.crouching)
            {
                j1 = i3;
                l1 = j;
            } else
            {
                j1 = i3;
                l1 = j - 18;
            }
            int k1;
            if((k1 = Co.getTileTypeAt(j1, l1)) == 1 || k1 == 11 || k1 == 12 || k1 == 3 && entity.state == 21)
                return j2 * 16;
            i3 += 16 * k;
        }

        return l;
    }
    private static boolean sameRegion(Patroller patroller, Entity unit)
    {
        boolean flag = false;
        if(patroller.originX == unit.originX && patroller.originY == unit.originY)
            flag = true;
        return flag;
    }
    /**
     * Lets each live enemy other than kind 4 look for one hero. Only enemies on the hero's page
     * can see it. Kinds 0, 1 and 3 need the hero in their row and inside a sight range cut short
     * by walls. Kind 2 sees only a hero inside a narrow band at its targetX. An enemy that loses
     * sight drops to state 0.
     */
    private void updateEnemiesAgainst(Unit unit)
    {
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i].isKind(4) || enemies[i].spawnId == -1)
                continue;
            Patroller patroller = enemies[i];
            // A disguised hero is ignored by all kinds except 3, unless it is in state 5.
            if(unit.disguised && unit.state != 5 && !patroller.isKind(3))
                continue;
            // An enemy already in state 1 keeps its present target and ignores heroes of another
            // kind; otherwise its targetKind is cleared before looking.
            if(patroller.state == 1 && patroller.targetKind != unit.kind)
                continue;
            patroller.targetKind = -1;
            if(patroller.originX == unit.originX && patroller.originY == unit.originY)
            {
                if(patroller.isKind(0) || patroller.isKind(1) || patroller.isKind(3))
                {
                    if(!isSameRow(patroller, unit))
                    {
                        if(!patroller.chasing)
                            continue;
                        patroller.state = 0;
                        continue;
                    }
                    // The sight range reaches the page edge the enemy faces: 128 - offsetX + 20
                    // when facing right, offsetX when facing left. Example: offsetX 40 gives 108
                    // to the right and 40 to the left.
                    int j = 128 - patroller.offsetX + 20;
                    int k = patroller.offsetX;
                    int l = patroller.facingRight ? j : k;
                    // With the lights off the range is held to 23 pixels.
                    if(lightsOff)
                    {
                        if(l > 23)
                            l = 23;
                        if(patroller.isKind(3) && l > 60)
                            l = 60;
                    }
                    // Kind 3 sees a disguised hero only within 60 pixels.
                    if(unit.disguised && patroller.isKind(3) && l > 60)
                        l = 60;
                    int k1 = findFreeDistance(patroller.worldX, patroller.worldY, patroller.direction, l, unit);
                    // Any direction other than 1 counts as facing left: the hero must be strictly
                    // to the left and closer than the wall-limited range.
                    if(patroller.direction != 1)
                    {
                        if(unit.worldX < patroller.worldX && patroller.worldX - unit.worldX < k1)
                        {
                            // A disguised spy that is seen loses its disguise and its remaining
                            // disguise time.
                            if(unit.isKind(11) && unit.disguised)
                                stopTimer();
                            spotHero(now, patroller, unit);
                            continue;
                        }
                        patroller.state = 0;
                        continue;
                    }
                    if(unit.worldX <= patroller.worldX || unit.worldX - patroller.worldX > k1)
                    {
                        if(!patroller.chasing)
                            continue;
                        patroller.state = 0;
                        continue;
                    }
                    if(unit.isKind(11) && unit.disguised)
                        stopTimer();
                    spotHero(now, patroller, unit);
                    continue;
                }
                if(!patroller.isKind(2))
                    continue;
                // Kind 2 spots a hero whose worldX lies strictly between targetX and targetX + 8,
                // by day, or at night while the lights are on.
                if(unit.worldX > patroller.targetX && unit.worldX < patroller.targetX + 8 && (isDay() || !isDay() && !lightsOff))
                {
                    spotHero(now, patroller, unit);
                    continue;
                }
                patroller.state = 0;
                continue;
            }
            // Enemies on another page drop an active chase back to state 0.
            if(!patroller.chasing)
                continue;
            patroller.state = 0;
        }

    }
    /**
     * Starts the chase for the enemy that saw the hero and for every other live enemy (except kind
     * 4) in the same lane, so one sighting alerts the whole row on that page. The spawnId check
     * keeps the spotter from being started twice.
     */
    private static void spotHero(long time, Patroller patroller, Unit unit)
    {
        patroller.startChase(time, unit);
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i].spawnId == -1 || enemies[i].isKind(4))
                continue;
            if(isSameLane(patroller, enemies[i]) && enemies[i].spawnId != patroller.spawnId)
                enemies[i].startChase(time, unit);
        }

    }
    /**
     * Handles a noise: each live enemy (except kind 4) in the noisy hero's lane chases only when
     * findFreeDistance toward the hero covers the gap plus 14. Example: enemy at 200 and hero at
     * 150 give 64, so the four samples at 200, 184, 168 and 152 must all be free of walls.
     */
    private static void alertNearby(long time, Unit unit)
    {
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i].spawnId == -1 || enemies[i].isKind(4))
                continue;
            if(isSameLane(unit, enemies[i]) && sameRegion(enemies[i], unit))
            {
                int j = Math.abs(enemies[i].worldX - unit.worldX) + 14;
                int k = enemies[i].worldX > unit.worldX ? -1 : 1;
                int l;
                if((l = findFreeDistance(enemies[i].worldX, enemies[i].worldY, k, j, unit)) < j)
                    continue;
                if(l < j)
                    continue;
                enemies[i].startChase(time, unit);
            }
        }

    }
    /**
     * update hands the noise to alertNearby once it is more than 300 ms old. A second call inside
     * that window replaces the hero and restarts the delay.
     */
    public static void makeNoise(Unit u)
    {
        noiseStart = now;
        noiseHero = u;
        noisePending = true;
    }
    /**
     * Empties all five event slots: id 0 marks a slot as free and -1 is a placeholder state.
     */
    private static void resetEvents()
    {
        eventCount = 0;
        for(int i = 0; i < 5; i++)
        {
            pendingEvents[i][0] = 0;
            pendingEvents[i][1] = -1;
        }

    }
    /**
     * Frees every slot with this id and writes its stored state into sceneState at once, without
     * waiting for the time to run out, even for events meant for the hero.
     */
    private static void clearEvent(byte id)
    {
        for(int i = 0; i < 5; i++)
            if(pendingEvents[i][0] == id)
            {
                pendingEvents[i][0] = 0;
                sceneState = pendingEvents[i][1];
            }

    }
    /**
     * Frees every event meant for the hero except the one with id keep. Passing 0 clears all of
     * them, since free slots already hold 0.
     */
    private static void clearOtherEvents(byte keep)
    {
        for(int i = 0; i < 5; i++)
            if(pendingEvents[i][2] == 1 && pendingEvents[i][0] != keep)
                pendingEvents[i][0] = 0;

    }
    // Schedules a timed event; when it expires, follow == 1 sets the hero state, otherwise the scene state.
    private static boolean addEvent(int id, byte state, long time, byte follow)
    {
        // Returns false and changes nothing while an event with this id is pending. States use
        // this to tell their first frame (true, do setup) from later frames (false, keep playing)
        // until the event fires. An event meant for the hero also sets waiting, which holds back
        // most state changes in applyInput and blocks hero switching.
        int slot = -1;
        for(int i = 0; i < 5; i++)
            if(pendingEvents[i][0] == id)
                return false;

        for(int j = 0; j < 5; j++)
            if(pendingEvents[j][0] == 0)
            {
                slot = j;
                break;
            }

        pendingEvents[slot][0] = (byte)id;
        pendingEvents[slot][1] = state;
        pendingEvents[slot][2] = follow;
        eventTimes[slot][0] = now;
        eventTimes[slot][1] = time;
        eventCount++;
        if(follow == 1)
            waiting = true;
        return true;
    }
    /**
     * Fires each event whose start plus duration lies before now, writing its state into
     * currentHero.state or sceneState and freeing the slot. An event due within the next 20 ms
     * goes into endingEvents, where a later slot overwrites an earlier one of the same kind, so
     * that isEnding lets the owner run a last step. Example: start 1000 with duration 400 is
     * ending at now 1385 and fires at now 1405.
     */
    private static void updateEvents()
    {
        endingEvents[0] = 0;
        endingEvents[1] = 0;
        for(int i = 0; i < 5; i++)
            if(pendingEvents[i][0] != 0)
            {
                if(eventTimes[i][0] + eventTimes[i][1] < now)
                {
                    if(pendingEvents[i][2] == 1)
                    {
                        currentHero.state = pendingEvents[i][1];
                        waiting = false;
                    } else
                    {
                        sceneState = pendingEvents[i][1];
                    }
                    pendingEvents[i][0] = 0;
                    eventCount--;
                } else
                if(eventTimes[i][0] + eventTimes[i][1] <= now + 20L)
                {
                    if(pendingEvents[i][2] == 1)
                        endingEvents[1] = pendingEvents[i][0];
                    else
                        endingEvents[0] = pendingEvents[i][0];
                }
            }

    }
    /**
     * Compares with the ending entry for hero events (follow 1) or for scene events (any other
     * value); both entries reset at the start of every updateEvents.
     */
    private static boolean isEnding(byte id, byte follow)
    {
        boolean ending = false;
        if(follow == 1)
        {
            if(endingEvents[1] == id)
                ending = true;
        } else
        if(endingEvents[0] == id)
            ending = true;
        return ending;
    }
    /**
     * True only when the point equals the camera origin exactly, which moveCameraTo uses to skip a
     * move to the page already shown.
     */
    public static boolean isOnScreen(int x, int y)
    {
        if(x == Co.camX && y == Co.camY)
            return true;
        else
            return false;
    }
    /**
     * Returns the layered tile next to the facing tile in direction dir (0 up, 1 down, 2 right, 3
     * left), but only once the hero is near the edge it faces; otherwise it returns 1. Facing
     * right needs offsetX % 16 >= 12, and facing left needs <= 2 on a tile with nonzero height, or
     * <= 6 otherwise. Example: facing right at offsetX 45, 45 % 16 = 13, so the neighbour is read.
     */
    private static short nextTileInDirection(int dir)
    {
        short tile = 1;
        int nextX = facingTileX;
        int nextY = facingTileY;
        short tileId = Co.getTileAt(heroTileX, heroTileY);
        int threshold = currentHero.facingRight ? 12 : (Co.getTileHeight(tileId) != 0) ? 2 : 6;
        if(((currentHero.offsetX % 16 < threshold || !currentHero.facingRight) && (currentHero.offsetX % 16 > threshold || currentHero.facingRight)))
            return tile;
        switch(dir)
        {
        default:
            break;

        case 0: 
            nextY--;
            break;

        case 1: 
            nextY++;
            break;

        case 2: 
            nextX++;
            break;

        case 3: 
            nextX--;
            break;
        }
        // When the neighbour or the tile below it is set, its column is kept in pendingTileX and
        // the neighbour is returned, or 1 when it falls outside the map bounds.
        if(Co.getLayeredTile(nextX, nextY) != 0 || Co.getLayeredTile(nextX, nextY + 1) != 0)
        {
            pendingTileX = nextX;
            if(nextX >= 0 && nextY >= 0 && nextX < Co.mapHeight && nextY <= Co.mapWidth)
                tile = Co.getLayeredTile(nextX, nextY);
            return tile;
        }
        // With both empty, the result is 47 unless nextY or nextY + 1 is a multiple of 8, in which
        // case it is 0.
        if(nextY % 8 != 0 && (nextY + 1) % 8 != 0)
            tile = 47;
        else
            tile = 0;
        return tile;
    }
    /**
     * Turns the tile ahead into a state for a side move. The default is walking (7). A type-1 tile
     * ahead gives 1 unless the facing tile is type 25. Type 3 gives 1 with crouching set, type 11
     * gives 1 with jumping set, and types 31 and 12 give 1. If the hero's own tile is type 3 and
     * hasTarget is set, the result is 23. Crouching and jumping are cleared first so they only
     * reflect this check.
     */
    private byte computeHeroAction(int direction)
    {
        byte nextTileType = Co.getTileType(nextTileInDirection(direction));
        byte currentType = Co.getTileType(Co.getLayeredTile(facingTileX, facingTileY));
        actionStates[direction] = 7;
        if(nextTileType == 25)
            actionStates[direction] = 7;
        if(nextTileType == 1 && currentType != 25)
            actionStates[direction] = nextTileType;
        Unit unit = currentHero;
        currentHero.crouching = false;
        unit.jumping = false;
        if(nextTileType == 3)
        {
            actionStates[direction] = 1;
            currentHero.crouching = true;
        }
        if(nextTileType == 11)
        {
            actionStates[direction] = 1;
            currentHero.jumping = true;
        }
        if(nextTileType == 31 || nextTileType == 12)
            actionStates[direction] = 1;
        if(tileAtHero == 3 && currentHero.hasTarget)
            actionStates[direction] = 23;
        return actionStates[direction];
    }
    private byte computeRightState()
    {
        return computeHeroAction(2);
    }
    private byte computeLeftState()
    {
        // Moving left onto a type-1 tile still walks when the tile two columns to the left is type
        // 25.
        byte result = computeHeroAction(3);
        if(Co.getTileType(nextTileInDirection(3)) == 1 && heroTileX - 2 > 0 && Co.getTileType(Co.getLayeredTile(facingTileX - 2, facingTileY)) == 25)
        {
            actionStates[3] = 7;
            result = 7;
        }
        return result;
    }
    /**
     * Turns the first key into a state. It returns 1 at once while walking. tileTypeBelow comes
     * from getTileAboveHead and tileTypeAbove from getTileBelowFeet, as readHeroState fills them.
     * Type 19 gives 19, or, near the top of a type-20 tile while on a ladder, sets the hero
     * standing on that tile and ends. Types 18 and 4, and 22 or 9 outside state 26, then replace
     * the result.
     */
    private byte computeUpState()
    {
        byte tileType;
        if(currentHero.state == 7)
            return 1;
        currentHero.crouching = false;
        actionStates[0] = 1;
        if((tileType = tileTypeBelow) == 19)
        {
            actionStates[0] = tileType;
            if(tileTypeAbove == 20 && currentHero.onLadder)
            {
                // The hero steps off only while worldY % 16 is below 5. This places it on the tile
                // at the tile's width offset and clears the other hero events so that no pending
                // climb step pulls it back.
                if(currentHero.worldY % 16 < 5)
                {
                    actionStates[0] = tileTypeAbove;
                    byte tileOffset = Co.getTileWidth(Co.tileMap[heroTileX][heroTileY]);
                    currentHero.setPosition(heroTileX, heroTileY, 8, tileOffset);
                    currentHero.state = 1;
                    currentHero.onLadder = false;
                    clearOtherEvents((byte)0);
                    return actionStates[0];
                }
            } else
            {
                actionStates[0] = tileTypeAbove;
            }
        }
        if((tileType = tileTypeAbove) == 18)
            actionStates[0] = tileType;
        if(tileType == 4)
            actionStates[0] = tileType;
        if(currentHero.state != 26 && (tileType == 22 || tileType == 9))
            actionStates[0] = tileType;
        return actionStates[0];
    }
    /**
     * First try for key 0. It returns 1 while walking and otherwise starts from 21. Crouching in
     * 21 stands up (1). Crouching with no type-3 tile left, right or upper-right of the cursor
     * gives 15. A type-3 tile ahead while in 21 keeps the hero crouched with 1, and a type-3 tile
     * ahead or state 3 with no type-3 tile beside it gives 15.
     */
    private byte computeCrawlState()
    {
        byte direction = 3;
        if(currentHero.facingRight)
            direction = 2;
        byte nextType = Co.getTileType(nextTileInDirection(direction));
        if(currentHero.state == 7)
            return 1;
        actionStates[0] = 21;
        if(currentHero.state == 21 && currentHero.crouching)
            actionStates[0] = 1;
        else
        if(currentHero.crouching && Co.getTileType(Co.getLayeredTile(cursorTileX + 1, cursorTileY)) != 3 && Co.getTileType(Co.getLayeredTile(cursorTileX - 1, cursorTileY)) != 3 && Co.getTileType(Co.getLayeredTile(cursorTileX + 1, cursorTileY - 1)) != 3)
            actionStates[0] = 15;
        if(nextType == 3 && currentHero.state == 21)
        {
            actionStates[0] = 1;
            currentHero.crouching = true;
        } else
        if((nextType == 3 || currentHero.state == 3) && Co.getTileType(Co.getLayeredTile(cursorTileX + 1, cursorTileY)) != 3 && Co.getTileType(Co.getLayeredTile(cursorTileX - 1, cursorTileY)) != 3)
            actionStates[0] = 15;
        return actionStates[0];
    }
    /**
     * Key 1 normally gives 1, or 21 while crouching. Type 19 in tileTypeBelow gives 19 only when
     * the hero's own tile is also 19. Types 22 and 9 outside state 26 pass through, and a type-3
     * own tile with hasTarget gives 23.
     */
    private byte computeDownState()
    {
        byte currentType = tileTypeBelow;
        actionStates[1] = 1;
        if(currentHero.crouching)
            actionStates[1] = 21;
        if(currentType == 19)
        {
            actionStates[1] = currentType;
            if(tileAtHero != 19)
                actionStates[1] = 1;
        }
        if(currentHero.state != 26 && (currentType == 22 || currentType == 9))
            actionStates[1] = currentType;
        if(tileAtHero == 3 && currentHero.hasTarget)
            actionStates[1] = 23;
        return actionStates[1];
    }
    private byte computeActionState()
    {
        actionStates[4] = 5;
        return actionStates[4];
    }
    private byte computeSpecialState()
    {
        actionStates[5] = 6;
        return actionStates[5];
    }
    /**
     * A type-13 tile under the hero's feet sets atSwitch, which state 5 in updateHeroes uses to
     * toggle the trigger at the cursor tile.
     */
    private static boolean tryUseSwitch()
    {
        boolean ok = false;
        if(tileTypeAbove == 13)
        {
            currentHero.atSwitch = true;
            ok = true;
        }
        return ok;
    }
    /**
     * Keeps the hero's in-page offsets within a 128-pixel page by moving it to the next or
     * previous page, and holds it at the map edges. Example: offsetX 127 on a page that is not the
     * last moves originX on by 128 with offsetX 0; on the last column it is held at 118; offsetX
     * -3 becomes 125 on the previous page. Changing page sets viewDirty, and unless the scope is
     * up the camera follows.
     */
    private static void clampHeroPosition()
    {
        if(currentHero.originY < 0)
            currentHero.originY = 0;
        if(currentHero.offsetX + 1 >= 128)
            if(heroTileX + 1 == Co.mapHeight)
            {
                currentHero.offsetX = 118;
                currentHero.updateFixedPos();
            } else
            {
                currentHero.offsetX = 0;
                currentHero.originX += 128;
                viewDirty = true;
            }
        if(currentHero.offsetX < 0)
        {
            currentHero.originX -= 128;
            currentHero.offsetX = 128 + currentHero.offsetX;
            if(currentHero.originX < 0)
            {
                currentHero.originX = 0;
                currentHero.offsetX = 2;
            }
            viewDirty = true;
        }
        // Going down a page needs either a ladder over type 19 with offsetY past 138, or offsetY
        // >= 128 with no ladder and no type 19. On the bottom row the hero is held at 127 and a
        // fall (10) or climb (19) ends in state 1.
        if(currentHero.offsetY - 10 > 128 && tileTypeAbove == 19 && currentHero.onLadder || currentHero.offsetY >= 128 && !currentHero.onLadder && tileTypeAbove != 19)
            if(heroTileY + 1 >= Co.mapWidth)
            {
                currentHero.offsetY = 127;
                currentHero.attacking = false;
                currentHero.idle = true;
                if(currentHero.state == 10 || currentHero.state == 19)
                {
                    currentHero.state = 1;
                    currentHero.onLadder = false;
                }
                viewDirty = true;
            } else
            if(currentHero.offsetY > 128)
            {
                currentHero.offsetY = 1;
                currentHero.originY += 128;
                viewDirty = true;
            }
        if(currentHero.offsetY <= 0)
        {
            currentHero.offsetY = 127;
            currentHero.originY -= 128;
            viewDirty = true;
        }
        // World coordinates are recomputed only after both axes are settled, so the hit tests
        // later in the frame see the final position.
        currentHero.updateWorldPos();
        if(viewDirty && !scopeView)
        {
            currentHero.updateFixedPos();
            Co.camY = currentHero.originY;
            Co.camX = currentHero.originX;
            viewDirty = true;
        }
    }
    /**
     * Sets the camera only when it is not already there and marks viewDirty; drawing happens
     * later, in redrawIfDirty.
     */
    private static void moveCameraTo(int i, int j)
    {
        if(!isOnScreen(i, j))
        {
            Co.camX = i;
            Co.camY = j;
            viewDirty = true;
        }
    }
    /**
     * Tests the scope point 20 pixels lower without applying a hit, matching the offset used when
     * a real shot is fired.
     */
    private static boolean hasLineOfSight()
    {
        return hitTestEnemies(scopePos[0], scopePos[1] + 20, false, false);
    }
    /**
     * Converts a position inside the view to world pixels by adding the current hero's page
     * origin, half of Co.tickCounter and Co.tickOffset, and 128 for each scope page of the sniper.
     * Example: scope 50,50 on scope page 1, origin 256,0 and zero ticks give 434,50.
     */
    private static void scopeToWorld(int x, int y, int world[])
    {
        world[0] = x + currentHero.originX + Co.tickCounter / 2 + sniper.scopePage * 128;
        world[1] = y + Co.tickOffset / 2 + currentHero.originY;
    }
    /**
     * One frame of aiming. At most one of vertical move, side move, fire or lower-scope happens
     * per frame, in that order of priority. A move is frameDelta*5/100 pixels, so a 20 ms frame
     * moves 1 pixel and a 40 ms frame 2. After the move the scope is kept inside the view, turning
     * pages at the side edges, and the sniper turns to face the aim point.
     */
    private static void updateScope()
    {
        int i = 1;
        if(keyStates[2])
            i = 1;
        else
        if(keyStates[3])
            i = -1;
        if(keyStates[0])
        {
            scopeY -= (frameDelta * 5L) / 100L;
        } else
        if(keyStates[1])
        {
            scopeY += (frameDelta * 5L) / 100L;
        } else
        if(keyStates[2] || keyStates[3])
        {
            scopeX += ((frameDelta * 5L) / 100L) * i;
        } else
        {
            if(keyStates[4])
            {
                scopeToWorld(scopeX, scopeY, scopePos);
                shotX = scopePos[0];
                shotY = scopePos[1];
                // The check is >= 0 before the decrement, so a sniper that starts with 2 fires
                // three shots before shotsLeft reaches -1.
                if(lineOfFireClear && shotsLeft >= 0)
                {
                    hitTestEnemies(shotX, shotY + 20, false, true);
                    makeNoise(currentHero);
                    shotsLeft--;
                }
                consumeKey(4);
            } else
            if(keyStates[5])
            {
                currentHero.scopeRaised = false;
                currentHero.scopePage = 0;
                currentHero.state = 1;
                moveCameraToHero();
                consumeKey(5);
            }
        }
        if(scopeX + 16 >= 128)
        {
            // Scrolls right at most to scope page 1 and only while that page stays inside the map;
            // otherwise the scope is pushed back 4 pixels.
            if(sniper.scopePage < 1 && sniper.originX + (sniper.scopePage + 1) * 128 <= (Co.mapHeight - 1) * 16)
            {
                sniper.scopePage++;
                scrollTo(sniper.originX + 128 * sniper.scopePage, sniper.originY);
                redrawIfDirty();
                viewDirty = false;
                scopeX = 2;
            } else
            {
                scopeX -= 4;
            }
        } else
        if(scopeX <= 1)
        {
            // At the map's left edge the scope is held at 1 and the frame ends early, skipping the
            // line-of-sight update and the sniper turn.
            if(Co.camX == 0)
            {
                scopeX = 1;
                return;
            }
            // Scrolling left goes down to scope page -1 at most, putting the scope near the right
            // side of the new page (108).
            if(sniper.scopePage > -1)
            {
                sniper.scopePage--;
                scrollTo(sniper.originX + 128 * sniper.scopePage, sniper.originY);
                redrawIfDirty();
                viewDirty = false;
                scopeX = 108;
            } else
            {
                scopeX++;
            }
        }
        // At the bottom the scope steps back up by 1, or by 2 while GameScreen.offsetY is under
        // 20; at 20 or more, GameScreen's offsetY, hudX and shakeY and viewShiftY are zeroed as
        // well.
        if(scopeY <= -10)
        {
            scopeY = -8;
        } else
        if(scopeY + 20 >= 128)
        {
            if(GameScreen.offsetY >= 20)
            {
                GameScreen.offsetY = 0;
                GameScreen.hudX = 0;
                GameScreen.shakeY = 0;
                viewShiftY = 0;
            } else
            {
                scopeY--;
            }
            scopeY--;
        }
        scopeToWorld(scopeX, scopeY, scopePos);
        if(lineOfFireClear)
            targetVisible = hasLineOfSight();
        if(scopePos[0] < sniper.worldX && sniper.facingRight)
        {
            sniper.turnLeft();
            return;
        }
        if(scopePos[0] > sniper.worldX && !sniper.facingRight)
            sniper.turnRight();
    }
    /**
     * Traces the shot line from 18 pixels ahead of the sniper and 22 pixels above its worldY to
     * the aim point, sampling every 11 pixels along the angle given by TrigTables. Offsets are
     * i*11*cos >> 10, so those values act as fixed point with 10 fraction bits. A sampled tile of
     * type 1, 7, 3, 11 or 12, or a floor tile, blocks the shot. Example: dx 110, dy 0 gives 10
     * steps and 11 samples.
     */
    private boolean isPathClear()
    {
        blocked = false;
        int startX = scopeX;
        int startY = scopeY;
        int cx = sniper.worldX + 18 * sniper.direction;
        int cy = sniper.worldY - 22;
        int dx = (sniper.originX + sniper.scopePage * 128 + startX + Co.tickCounter / 2) - cx;
        int dy = (sniper.originY + startY + Co.tickOffset / 2) - cy;
        int angle = TrigTables.atan2Degrees(dy, dx);
        int stepSize = 11;
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        int steps = distance / stepSize;
        long cosA = TrigTables.cos(angle);
        long sinA = TrigTables.sin(angle);
        for(int i = 0; !blocked && i <= steps; i++)
        {
            int px = cx + (int)((i * stepSize * cosA) >> 10);
            int py = cy + (int)((i * stepSize * sinA) >> 10);
            short tile = Co.getLayeredTile(px / 16, py / 16);
            byte type = Co.getTileTypeAt(px, py);
            if(type == 1 || type == 7 || type == 3 || type == 11 || type == 12 || Co.isFloorTile(tile))
                blocked = true;
        }
        // The aim point itself is checked with the same list except type 12.
        if(!blocked)
        {
            short tile = Co.getLayeredTile((sniper.originX + sniper.scopePage * 128 + startX + Co.tickCounter / 2) / 16, (sniper.originY + startY + Co.tickOffset / 2) / 16);
            byte type = Co.getTileTypeAt(sniper.originX + sniper.scopePage * 128 + startX + Co.tickCounter / 2, sniper.originY + startY + Co.tickOffset / 2);
            if(type == 1 || type == 7 || type == 3 || type == 11 || Co.isFloorTile(tile))
                blocked = true;
        }
        if(!blocked)
            return true;
        else
            return false;
    }
    private static void clearKeyStates()
    {
        for(int i = 0; i < keyStates.length; i++)
            consumeKey(i);

    }
    /**
     * Hero units are the three built with kinds 10, 11 and 12 in createHeroes.
     */
    public static boolean isHero(Entity entity)
    {
        if(entity.isKind(10) || entity.isKind(12) || entity.isKind(11))
            return true;
        else
            return false;
    }
    /**
     * Runs the current hero's state machine for one frame. Most timed states call addEvent with
     * their own id: the first frame does the setup, later frames play the animation, and the
     * event's stored state takes over when it fires. Heroes other than the current one that stand
     * in state 1 only get their stateStart pushed on by 20 each frame. With the scope up the frame
     * is spent aiming and nothing else.
     */
    private void updateHeroes()
    {
        for(int i = 0; i < heroes.length; i++)
            if(heroes[i] != currentHero && heroes[i].state == 1)
                heroes[i].stateStart += 20L;

        scopeView = currentHero.scopeRaised;
        if(currentHero.scopeRaised)
        {
            lineOfFireClear = isPathClear();
            updateScope();
            return;
        }
        currentHero.hit = false;
        if(tileTypeAbove == 20 && jumpQueued)
        {
            jumpQueued = false;
            currentHero.updateFixedPos();
        }
        byte heroState = currentHero.state;
        // A side key released within 300 ms while the hero is blocked and walking returns it to
        // standing. heroState was read first, so the switch still runs the walk branch this frame.
        if(currentHero.blocked && sideKeyReleased && now - sideKeyTime < 300L && currentHero.state == 7)
        {
            currentHero.state = 1;
            currentHero.blocked = false;
            sideKeyReleased = false;
        }
        // A standing hero near the edge of its tile that faces a type-11 tile 10 pixels ahead gets
        // jumping set, and the column is kept in pendingTileX for the action key in state 5.
        if(currentHero.state == 1)
        {
            if(currentHero.facingRight && currentHero.offsetX % 16 > 11)
            {
                if(Co.getTileTypeAt(currentHero.worldX + 10, currentHero.worldY) == 11)
                {
                    currentHero.jumping = true;
                    pendingTileX = (currentHero.worldX + 10) / 16;
                }
            } else
            if(!currentHero.facingRight && currentHero.offsetX % 16 < 5 && Co.getTileTypeAt(currentHero.worldX - 10, currentHero.worldY) == 11)
            {
                currentHero.jumping = true;
                pendingTileX = (currentHero.worldX - 10) / 16;
            }
        }
        currentHero.attacking = false;
        switch(heroState)
        {
        case 1:
            currentHero.onLadder = false;
            walkSteps = 0;
            waiting = false;
            // Coming from state 19, only the standing sprite is set and the crouch check is
            // skipped.
            if(prevState == 19)
            {
                currentHero.setSprite(currentHero.animations[3]);
                currentHero.hit = true;
                return;
            }
            currentHero.setSprite(currentHero.animations[3]);
            currentHero.hit = true;
            currentHero.hit = false;
            currentHero.attacking = true;
            // A standing hero facing a type-3 tile crouches, and computeHeroAction then chooses
            // the crawl path.
            if(heroTileX + 1 * currentHero.direction < Co.mapHeight && Co.getTileType(Co.getLayeredTile(heroTileX + 1 * currentHero.direction, heroTileY)) == 3)
                currentHero.crouching = true;
            break;

        case 10:
            currentHero.idle = false;
            // Falls one pixel per frame; canMoveForward decides on each frame whether the floor
            // has been reached.
            currentHero.offsetY++;
            currentHero.updateFixedPos();
            currentHero.resetAnimation();
            break;

        case 29:
            currentHero.setSprite(currentHero.animations[9]);
            currentHero.stateStart += 20L;
            break;

        case 7:
        {
            // Walk step. The first frame schedules event 7 for the walk animation's length plus 10
            // ms and counts the step. Later frames move 21 units, or 50 with animation 1 once more
            // than one step has been taken without disguise. Event 7 returns the hero to 1, unless
            // stopAtWall ends the step first.
            waiting = true;
            int moveUnits = 21;
            int animId = 0;
            long animDuration = currentHero.animations[0].totalDuration;
            stepStartX = currentHero.worldX;
            stepStartY = currentHero.worldY;
            if(walkSteps > 1 && !currentHero.disguised)
            {
                moveUnits = 50;
                animId = 1;
            }
            if(addEvent(7, (byte)1, animDuration + 10L, (byte)1))
            {
                currentHero.setDirection(currentHero.facingRight);
                walkSteps++;
            } else
            {
                currentHero.move(frameDelta, moveUnits);
            }
            stopAtWall(moveUnits);
            currentHero.playAnimation(animId);
            break;
        }

        case 21:
        {
            currentHero.playAnimation(2);
            long animDuration = currentHero.animations[2].totalDuration;
            consumeKey(1);
            // Without skillReady no event is scheduled, so the hero stays in 21 until input
            // changes it. With it, the crouch animation restarts from now and ends in state 1, and
            // skillReady is cleared in the ending window.
            if(skillReady)
                if(addEvent(21, (byte)1, animDuration, (byte)1))
                {
                    currentHero.sprite.timeOffset = now;
                } else
                if(isEnding((byte)21, (byte)1))
                    skillReady = false;
            break;

        }

        case 9:
        case 22:
            // States 9 and 22 share event 22. The first frame clears the other hero events and
            // snaps the hero to the facing tile. In the ending window, the link of kind 1 at the
            // cursor tile gives a portal id, and the hero is moved to the tile below that portal
            // with the camera following. It then enters 26, whose own event returns it to 1.
            if(addEvent(22, (byte)26, currentHero.animations[7].totalDuration, (byte)1))
            {
                clearOtherEvents((byte)22);
                currentHero.setDirection(currentHero.facingRight);
                currentHero.setPosition(facingTileX, facingTileY, 8, 15);
            } else
            if(isEnding((byte)22, (byte)1))
            {
                byte portalId = Co.getPortalId(Co.findLink(cursorTileX, cursorTileY, (byte)1));
                byte tileOffset = Co.getTileWidth(Co.getLayeredTile(Co.getPortalX(portalId), Co.getPortalY(portalId) + 1));
                currentHero.setPosition(Co.getPortalX(portalId), Co.getPortalY(portalId) + 1, 8, tileOffset);
                moveCameraTo(currentHero.originX, currentHero.originY);
                currentHero.state = 26;
                break;
            }
            currentHero.playAnimation(7);
            consumeKey(0);
            consumeKey(1);
            break;

        case 4:
        {
            // A door moves the hero at once to the tile below the linked door of kind 0 and
            // returns it to standing.
            byte linkId = Co.getLinkId(Co.findLink(cursorTileX, cursorTileY, (byte)0));
            currentHero.setPosition(Co.getDoorX(linkId), Co.getDoorY(linkId) + 1, 8, 15);
            moveCameraTo(currentHero.originX, currentHero.originY);
            consumeKey(0);
            currentHero.state = 1;
            break;
        }

        case 5:
            // Action on a jump gap. If Co.canPass allows this hero kind one row up at
            // pendingTileX, the tile change is applied (or, with Co.triggerFound set, state 28
            // applies it on the next frame and mark slot 0 is shown). If not, only the mark is
            // shown.
            if(currentHero.jumping)
            {
                if(Co.canPass(pendingTileX, facingTileY - 1, currentHero.kind))
                {
                    if(!Co.triggerFound)
                    {
                        Co.applyTileChange(pendingTileX, facingTileY, true, false);
                        currentHero.state = 1;
                        currentHero.jumping = false;
                    } else
                    {
                        currentHero.state = 28;
                        showMark(0, pendingTileX + 1, facingTileY - 1);
                    }
                    consumeKey(4);
                    break;
                }
                showMark(0, pendingTileX + 1, facingTileY - 1);
                consumeKey(4);
                currentHero.state = 1;
                return;
            }
            if(currentHero.atSwitch)
            {
                currentHero.state = 1;
                // Co.scrollDirty is cleared before the toggle, so only this toggle can cause the
                // camera pan of sceneState 9.
                Co.scrollDirty = false;
                triggerById(Co.toggleTrigger(cursorTileX, cursorTileY));
                currentHero.atSwitch = false;
                consumeKey(4);
                consumeKey(1);
                consumeKey(0);
                if(Co.scrollDirty)
                    sceneState = 9;
                return;
            }
            // General action event, lasting twice animation 10. Every hero except the sniper (kind
            // 12) interacts on the first frame; the sniper interacts in the ending window instead.
            if(addEvent(5, (byte)1, currentHero.animations[10].totalDuration * 2L, (byte)1))
            {
                currentHero.setDirection(currentHero.facingRight);
                if(!currentHero.isKind(12))
                    currentHero.interact();
            } else
            {
                if(isEnding((byte)5, (byte)1) && currentHero.isKind(12))
                    currentHero.interact();
                consumeKey(4);
            }
            currentHero.playAnimation(10);
            break;

        case 6:
            if(addEvent(6, (byte)1, currentHero.animations[11].totalDuration, (byte)1))
            {
                currentHero.specialAction();
                break;
            }
            if(currentHero.isKind(11))
                currentHero.playAnimation(11);
            consumeKey(5);
            break;

        case 15:
            currentHero.crouching = false;
            // Setting hasTarget is what makes computeHeroAction and computeDownState choose 23 on
            // a type-3 tile. The event moves the hero one tile ahead and ends in the crawl state
            // 21.
            currentHero.hasTarget = true;
            if(addEvent(15, (byte)21, currentHero.animations[5].totalDuration + 10L, (byte)1))
            {
                currentHero.setDirection(currentHero.facingRight);
                currentHero.setPosition(facingTileX + 1 * currentHero.direction, facingTileY, 8, 0);
            }
            currentHero.playAnimation(5);
            consumeKey(0);
            break;

        case 23:
        {
            // Leaves the passage entered by state 15: hasTarget is cleared and the hero is set one
            // tile ahead and one row down, then stands in 1 when the event ends.
            currentHero.hasTarget = false;
            long animDuration = currentHero.animations[4].totalDuration;
            currentHero.crouching = false;
            if(addEvent(23, (byte)1, animDuration, (byte)1))
            {
                currentHero.setDirection(currentHero.facingRight);
                currentHero.setPosition(facingTileX + 1 * currentHero.direction, facingTileY + 1, 8, 15);
                consumeKey(1);
            }
            currentHero.playAnimation(4);
            break;

        }

        case 28:
            Co.applyTileChange(heroTileX + 1 * currentHero.direction, facingTileY, true, false);
            currentHero.state = 1;
            currentHero.jumping = false;
            clearKeyStates();
            break;

        case 19:
            // Ladder step of 410 ms that ends in state 2. The first frame snaps the hero onto the
            // ladder and later frames move it by 35 units.
            if(addEvent(19, (byte)2, 410L, (byte)1))
            {
                if(!currentHero.onLadder)
                {
                    currentHero.setPosition(facingTileX, facingTileY, 8, 15);
                    currentHero.onLadder = true;
                }
            } else
            {
                currentHero.moveFixed(frameDelta, 35);
            }
            currentHero.playAnimation(8);
            break;

        case 2:
            currentHero.hit = true;
            currentHero.setSprite(currentHero.animations[8]);
            break;

        case 26:
            addEvent(26, (byte)1, currentHero.animations[6].totalDuration + 10L, (byte)1);
            currentHero.playAnimation(6);
            break;

        default:
            break;
        }
        prevState = heroState;
    }
    /**
     * Ends a walk step that ran into something, using tileTypeBelow as sampled at the start of the
     * frame. Types 1, 11 and 12 stop the hero standing, and type 3 crouches it into state 3. In
     * both cases it goes back to where the step began, less the push-back, and waiting is cleared
     * so input resumes.
     */
    private void stopAtWall(int moveUnits)
    {
        if(tileTypeBelow == 1 || tileTypeBelow == 11 || tileTypeBelow == 12)
        {
            currentHero.state = 1;
            int pushBack = computePushBack(moveUnits);
            currentHero.setTile(stepStartX - pushBack * currentHero.direction, stepStartY);
            moveCameraToHero();
            waiting = false;
        } else
        if(tileTypeBelow == 3)
        {
            currentHero.crouching = true;
            currentHero.state = 3;
            int pushBack = computePushBack(moveUnits);
            currentHero.setTile(stepStartX - pushBack * currentHero.direction, stepStartY);
            moveCameraToHero();
            waiting = false;
        }
    }
    /**
     * Distance to step back from a wall: 8 facing right or 2 facing left for a normal step, and 9
     * or 4 for the 50-unit run. Example: running left, stepStartX - 4 * -1 places the hero 4
     * pixels right of where the step began.
     */
    private static int computePushBack(int moveUnits)
    {
        int pushBack = 8;
        currentHero.setDirection(currentHero.facingRight);
        if(!currentHero.facingRight)
            pushBack = 2;
        if(moveUnits == 50)
        {
            pushBack = 9;
            if(!currentHero.facingRight)
                pushBack = 4;
        }
        return pushBack;
    }
    /**
     * Gravity check, run before input. It applies on a ladder while heroDown, or when neither idle
     * nor on a ladder. On a floor tile other than 131 the hero keeps falling (10) while offsetY %
     * 16 is below the tile's width, except on the bottom row unless the tile is 43. Otherwise it
     * lands idle in state 1. A tile that is not a floor keeps it falling. A false result makes
     * updateFrame skip input, object and death checks.
     */
    private boolean canMoveForward()
    {
        if(heroDown && currentHero.onLadder || !currentHero.idle && !currentHero.onLadder)
        {
            short nextLayer;
            if(Co.isFloorTile(nextLayer = Co.getTileAt(heroTileX, heroTileY)) && nextLayer != 131)
            {
                byte threshold = Co.getTileWidth(tileIdAtHero);
                if(currentHero.offsetY % 16 < threshold && (heroTileY != Co.mapWidth - 1 || nextLayer == 43))
                {
                    lastState = 10;
                    currentHero.state = 10;
                    return false;
                }
                currentHero.idle = true;
                currentHero.attacking = false;
                currentHero.state = 1;
                return true;
            }
            currentHero.state = 10;
            lastState = 10;
            return false;
        }
        return true;
    }
    /**
     * Acts on the lowest-numbered held key only: 0 and 1 go to the vertical helpers, 2 and 3 to
     * the side helpers, 4 to action and 5 to special. Ladder moves and turning in place are
     * handled afterwards. Nothing happens while a hero is down.
     */
    private void applyInput()
    {
        if(heroDown)
        {
            return;
        } else
        {
            int pressedKey = -1;
            byte nextState = -1;
            // On a type-3 tile the action and special keys are swallowed, and turning keeps the
            // hero crawling in state 21.
            byte action = tileAtHero;
            for(int i = 0; i < keyStates.length; i++)
            {
                if(!keyStates[i])
                    continue;
                pressedKey = i;
                break;
            }

            if(pressedKey == -1)
                return;
            switch(pressedKey)
            {
            case 0:
                if((nextState = computeCrawlState()) == 15 || nextState == 1)
                    consumeKey(0);
                else
                    nextState = computeUpState();
                if(tryUseSwitch())
                    nextState = 5;
                break;

            case 1:
                if(currentHero.state == 21)
                    consumeKey(1);
                else
                    nextState = computeDownState();
                if(tryUseSwitch())
                    nextState = 5;
                break;

            case 2:
                nextState = computeRightState();
                // Pressing one side consumes the opposite key, so two held sides do not fight over
                // the next frames.
                consumeKey(3);
                break;

            case 3:
                nextState = computeLeftState();
                consumeKey(2);
                break;

            case 4:
                if(action == 3)
                {
                    consumeKey(4);
                    break;
                }
                nextState = computeActionState();
                break;

            case 5:
                if(action == 3)
                {
                    consumeKey(5);
                    break;
                }
                nextState = computeSpecialState();
                break;
            }
            // On a ladder, action and special are dropped, keys 0 and 1 set reversed, and a side
            // key steps off. On the bottom row the hero is set on the tile if it is at least 9
            // pixels into the tile, or on a floor tile it is set at the floor tile's width offset.
            // Both side keys are then consumed.
            if(currentHero.onLadder)
            {
                if(consumeKeyIfSet(4) || consumeKeyIfSet(5))
                    return;
                if(keyStates[0])
                    currentHero.reversed = true;
                else
                if(keyStates[1])
                    currentHero.reversed = false;
                if(keyStates[3] || keyStates[2])
                {
                    currentHero.state = 2;
                    lastState = 2;
                    short nextTile = Co.getTileAt(heroTileX + 0, heroTileY);
                    currentHero.idle = false;
                    currentHero.onLadder = false;
                    if(heroTileY + 1 == Co.mapWidth)
                    {
                        currentHero.idle = false;
                        currentHero.state = 1;
                        lastState = 1;
                        currentHero.onLadder = false;
                        if(currentHero.offsetY % 16 >= 9)
                        {
                            currentHero.setPosition(facingTileX, facingTileY, 11, Co.getTileWidth(nextTile));
                            currentHero.idle = false;
                            if(nextTile == 43)
                            {
                                currentHero.setPosition(facingTileX, facingTileY + 1, 11, 0);
                                currentHero.idle = true;
                            }
                            currentHero.state = 1;
                            lastState = 1;
                            currentHero.onLadder = false;
                        }
                    } else
                    if(Co.isFloorTile(Co.getTileAt(heroTileX + 0, heroTileY)))
                    {
                        byte tileWidth = Co.getTileWidth(nextTile);
                        if(heroTileY <= Co.mapWidth - 1)
                            currentHero.setPosition(facingTileX, heroTileY, 11, tileWidth);
                        else
                            currentHero.setPosition(facingTileX, facingTileY, 11, tileWidth);
                        currentHero.setPosition(facingTileX, heroTileY, 11, tileWidth);
                        currentHero.state = 1;
                        lastState = 1;
                        currentHero.onLadder = false;
                        if(Math.abs(16 * facingTileX - Co.getTileWidth(nextTile) - currentHero.worldY) < 24)
                        {
                            if(nextTile != 148)
                            {
                                currentHero.setPosition(facingTileX, facingTileY, 11, Co.getTileWidth(nextTile));
                                currentHero.state = 1;
                                lastState = 1;
                                currentHero.onLadder = false;
                            }
                        } else
                        {
                            if(nextTile != 36)
                                currentHero.setPosition(facingTileX, facingTileY + 1, 11, Co.getTileWidth(nextTile));
                            currentHero.state = 1;
                            lastState = 1;
                            currentHero.onLadder = false;
                            if(nextTile == 148)
                            {
                                currentHero.idle = true;
                                currentHero.setPosition(facingTileX, facingTileY, 11, Co.getTileWidth(nextTile));
                            }
                        }
                    } else
                    {
                        short belowTile;
                        if(Co.isFloorTile(belowTile = Co.getTileAt(heroTileX + 0, heroTileY + 1)) && belowTile != 148)
                        {
                            currentHero.onLadder = false;
                            currentHero.idle = false;
                        }
                    }
                    consumeKey(3);
                    consumeKey(2);
                    return;
                }
            }
            if(nextState != -1)
            {
                // While a hero event is pending, only a return to standing is accepted; any other
                // state waits until the event fires.
                if(waiting)
                {
                    if(nextState == 1)
                    {
                        currentHero.state = nextState;
                        lastState = nextState;
                    }
                    return;
                }
                currentHero.state = nextState;
                lastState = nextState;
            }
            // The opposite side key turns the hero in place, moving it one pixel in the new
            // direction. On a normal tile it stands with blocked set, so a quick release within
            // 300 ms cancels a walk; on a type-3 tile it crawls in 21. If the hero ends up
            // standing, the forward key is consumed so a blocked press is not retried every frame.
            if(currentHero.facingRight && !waiting)
            {
                if(keyStates[3])
                {
                    currentHero.turnLeft();
                    currentHero.setTile(currentHero.worldX + 1 * currentHero.direction, currentHero.worldY);
                    if(action != 3)
                    {
                        currentHero.state = 1;
                        lastState = 1;
                        currentHero.blocked = true;
                    } else
                    {
                        currentHero.state = 21;
                        lastState = 21;
                    }
                } else
                if(currentHero.state == 1)
                    consumeKeyIfSet(2);
            } else
            if(!waiting)
                if(keyStates[2])
                {
                    currentHero.turnRight();
                    currentHero.setTile(currentHero.worldX + 1 * currentHero.direction, currentHero.worldY);
                    if(action != 3)
                    {
                        currentHero.state = 1;
                        lastState = 1;
                        currentHero.blocked = true;
                    } else
                    {
                        currentHero.state = 21;
                        lastState = 21;
                    }
                } else
                if(currentHero.state == 1)
                    consumeKeyIfSet(3);
            // On a ladder the key against the present direction flips reversed and puts the hero
            // into state 2.
            if(currentHero.onLadder)
                if(currentHero.reversed)
                {
                    if(keyStates[1])
                    {
                        currentHero.reversed = false;
                        currentHero.state = 2;
                    }
                } else
                if(keyStates[0])
                {
                    currentHero.reversed = true;
                    currentHero.state = 2;
                }
            return;
        }
    }
    /**
     * An active object at the cursor tile opens the note scene (4); openObject tells that scene
     * which row of Co.objects to show.
     */
    private static void checkForObject()
    {
        int objectIndex;
        if((objectIndex = Co.findObject(cursorTileX, cursorTileY)) != -1 && Co.isObjectActive(objectIndex))
        {
            openObject = objectIndex;
            Co.sourceText = "";
            sceneState = 4;
        }
    }
    /**
     * Input, object and death checks run only when canMoveForward reports the hero is not falling;
     * input also needs the scope down and the hero alive.
     */
    private void updateFrame()
    {
        prevState = lastState;
        prevState = currentHero.state;
        if(canMoveForward())
        {
            if(!scopeView && currentHero.isAlive())
                applyInput();
            checkForObject();
            checkHeroDeaths();
        }
    }
    /**
     * A hero with no lives left, not already dying and not on a ladder becomes current, enters
     * dying state 29 and sets heroDown. Any pending pan event 9 is cancelled, and event 15 is
     * scheduled to move to the retry menu (sceneState 6) after 1000 ms. A dead hero on a ladder is
     * made non-idle so it falls first. Returns true if any hero started dying in this call.
     */
    private static boolean checkHeroDeaths()
    {
        boolean dead = false;
        for(int i = 0; i < heroes.length; i++)
        {
            boolean heroDied;
            if(heroes[i].lives <= 0 && heroes[i].state != 29 && !heroes[i].onLadder)
            {
                currentHero = heroes[i];
                heroes[i].state = 29;
                currentHero.setSprite(currentHero.animations[9]);
                currentHero.sprite.timeOffset = now;
                // Event id 15 is also used for level completion and editor skips, and addEvent
                // refuses a second copy, so whichever is scheduled first decides where the scene
                // goes.
                clearEvent((byte)9);
                addEvent(15, (byte)6, 1000L, (byte)0);
                heroDown = true;
                heroDied = true;
            } else
            {
                if(heroes[i].lives <= 0 && heroes[i].onLadder)
                {
                    heroes[i].idle = false;
                    heroDown = true;
                    continue;
                }
                heroDied = false;
            }
            dead |= heroDied;
        }

        return dead;
    }
    /**
     * Sets objectivesChanged so the next checkObjectivesDone recounts, and starts the banner and
     * HUD flash that update clears 1000 ms after flashStart.
     */
    private static void markObjectiveMet()
    {
        flashing = true;
        objectivesChanged = true;
        showBanner = true;
        showingHud = true;
        flashStart = now;
    }
    /**
     * Marks the first unmet row of Co.sprites of type 3 whose kind and tileKey match the dead
     * enemy. Column 5 is the met flag in every objective row.
     */
    private static void meetEnemyObjective(int kind, int index)
    {
        if(Co.sprites == null)
            return;
        for(int i = 0; i < Co.sprites.length; i++)
        {
            if(Co.sprites[i][0] != 3 || Co.sprites[i][5] != 0 || Co.sprites[i][1] != kind || Co.sprites[i][2] != index)
                continue;
            Co.sprites[i][5] = 1;
            markObjectiveMet();
            break;
        }

    }
    /**
     * Marks the first unmet type-0 row at this tile. A row with column 1 set to 1 instead sets the
     * current hero's dead flag and is met only once every hero has that flag; with three heroes it
     * stays open until all three have reached the tile.
     */
    private static void meetPlaceObjective(int tileX, int tileY)
    {
        if(Co.sprites == null)
            return;
        for(int i = 0; i < Co.sprites.length; i++)
        {
            if(Co.sprites[i][0] != 0 || Co.sprites[i][5] != 0 || Co.sprites[i][3] != tileX || Co.sprites[i][4] != tileY)
                continue;
            if(Co.sprites[i][1] == 1)
            {
                currentHero.dead = true;
                boolean flag = true;
                for(int j = 0; j < heroes.length; j++)
                    if(!heroes[j].dead)
                        flag = false;

                if(flag)
                {
                    Co.sprites[i][5] = 1;
                    markObjectiveMet();
                }
                break;
            }
            Co.sprites[i][5] = 1;
            markObjectiveMet();
            break;
        }

    }
    /**
     * Renumbers column 0 of Co.triggers with each row's index on every call, then meets the type-2
     * objective of the last trigger at column tx and row ty - 1.
     */
    public static void triggerEntity(int tx, int ty)
    {
        int dy = -1;
        if(Co.triggers != null)
        {
            for(int i = 0; i < Co.triggers.length; i++)
            {
                Co.triggers[i][0] = (byte)i;
                if(tx == Co.triggers[i][1] && ty - 1 == Co.triggers[i][2])
                    dy = i;
            }

            if(dy != -1)
                meetObjective(dy, 2);
        }
    }
    private static void triggerById(int id)
    {
        meetObjective(id, 1);
    }
    /**
     * Marks only the first unmet row whose type and column 1 match, so two rows sharing an id need
     * two calls.
     */
    private static void meetObjective(int id, int srcType)
    {
        for(int i = 0; i < Co.sprites.length; i++)
            if(Co.sprites[i][0] == srcType && Co.sprites[i][5] == 0 && Co.sprites[i][1] == id)
            {
                Co.sprites[i][5] = 1;
                markObjectiveMet();
                break;
            }

    }
    /**
     * Recounts only after markObjectiveMet set objectivesChanged, so frames with no change return
     * false. Rows with type 4 or higher are not objectives, and each met objective adds 150 to
     * bonusTotal. Example: types 0, 3 and 5 with the first two met give objectiveCount 2,
     * bonusTotal 300 and true.
     */
    private static boolean checkObjectivesDone()
    {
        boolean allDone = true;
        if(!objectivesChanged)
            return false;
        objectivesChanged = false;
        objectiveCount = 0;
        if(Co.sprites == null)
            return false;
        int len = Co.sprites.length;
        bonusTotal = 0;
        for(int i = 0; i < len; i++)
        {
            if(Co.sprites[i][0] >= 4)
                continue;
            objectiveCount++;
            if(Co.sprites[i][5] == 0)
            {
                allDone = false;
                continue;
            }
            bonusTotal += 150;
        }

        return allDone;
    }
    /**
     * Kinds 0 and 1 call update with 15, or 27 while chasing; kind 2 steps its patrol instead; all
     * other kinds are not animated here.
     */
    private static void updateEnemyAnim(Patroller enemy)
    {
        int stateDuration = 15;
        if(enemy.chasing)
            stateDuration = 27;
        switch(enemy.kind)
        {
        default:
            break;

        case 0:
            enemy.update(stateDuration, 0);
            break;

        case 1:
            enemy.update(stateDuration, 0);
            break;

        case 2:
            enemy.patrolStep(1);
            break;
        }
    }
    /**
     * Returns -1 when no enemy matches; locateObjective uses the result as an index without
     * checking.
     */
    private static int findEnemyIndex(int kind, int tileKey)
    {
        for(int i = 0; i < enemies.length; i++)
            if(enemies[i].isKind(kind) && enemies[i].tileKey == tileKey)
                return i;

        return -1;
    }
    /**
     * Advances every enemy for one frame. Live enemies are processed while spawned is false, and
     * kind-2 enemies always; a chase stops when the alarm is off or when the enemy's icon time is
     * more than 3000 ms old. Fallen enemies play a knocked-down sequence instead. A fallen kind-4
     * enemy sends the scene to the retry menu through event 15.
     */
    private void updateEnemies()
    {
        int len = enemies.length;
        if(alarmOn && now - alarmStart > 12000L)
            alarmOn = false;
        for(int i = 0; i < len; i++)
        {
            Patroller enemy;
            if((enemy = enemies[i]).spawnId != -1 && (!enemy.spawned || sceneState == 7 || enemy.isKind(2)))
            {
                byte enemyState = enemy.state;
                if(!alarmOn && enemy.chasing)
                    enemy.stopChase();
                if(enemy.iconTime + 3000L < now)
                    enemy.stopChase();
                switch(enemyState)
                {
                // State 0 keeps chasing only while the target is on the enemy's page (kind 2: same
                // originX) and canChase holds.
                case 0:
                    if(enemy.chasing)
                        if(!enemy.isKind(2) ? sameRegion(enemy, enemy.target) && enemy.canChase : enemy.originX == enemy.target.originX)
                            enemy.chasePlayer();
                    updateEnemyAnim(enemy);
                    break;

                case 1:
                    if(enemy.isKind(0) || enemy.isKind(1))
                    {
                        enemy.setSprite(enemy.animations[2]);
                        // animTimer is shared, so each enemy in state 1 adds 20. It fires when the
                        // value is a multiple of 800 and then restarts, so a single shooter fires
                        // once every 40 of its updates.
                        animTimer += 20L;
                        if(animTimer % 800L < 20L)
                        {
                            spawnProjectile(enemy.worldX, enemy.worldY, enemy.facingRight, 1);
                            animTimer = 0L;
                        }
                    } else
                    if(enemy.isKind(2))
                    {
                        if(enemy.isFarFromTarget())
                            enemy.setSprite(Co.soldierAnims[5]);
                        else
                            enemy.setSprite(Co.soldierAnims[4]);
                        // Kind 2 hits its target only on frames where now % 1000 is below 10.
                        if(now % 1000L < 10L)
                            enemy.target.takeHit();
                    }
                    break;
                }
                if(enemy.checkDeath() != 0)
                    meetEnemyObjective(enemy.kind, enemy.tileKey);
            } else
            if(enemy.isKind(4) && enemy.fallen)
            {
                enemy.setSprite(enemy.animations[2]);
                addEvent(15, (byte)6, 1000L, (byte)0);
            } else
            if(enemy.fallen)
            {
                enemy.stateStart = now;
                enemy.deactivate();
                // The knocked-down animation runs in 20 ms steps, and the enemy is marked alerted
                // once it has played out.
                if(enemy.animations[3].totalDuration >= enemy.pauseStart + 20L && !enemy.alerted)
                {
                    enemy.setSprite(enemy.animations[3]);
                    enemy.pauseStart += 20L;
                } else
                {
                    enemy.alerted = true;
                }
                int abs = Math.abs(spy.worldX - enemy.worldX);
                int abs1 = Math.abs(spy.worldY - enemy.worldY);
                // The spy reaching an alerted fallen enemy (except kind 3) within 10 pixels across
                // and 5 down gets a disguise countdown, 20000 ms for kind 1 and 12000 otherwise.
                if(abs < 10 && abs1 < 5 && !enemy.isKind(3) && enemy.alerted)
                {
                    startCountdown(enemy.isKind(1) ? 20000 : 12000);
                    enemy.fallen = false;
                    enemy.alerted = false;
                }
                // After pauseStart passes 8000 the enemy can no longer be used this way.
                if(enemy.pauseStart > 8000L)
                {
                    enemy.fallen = false;
                    enemy.alerted = false;
                }
            }
        }

    }
    /**
     * With time in store, restarts the disguise clock from now and disguises the spy; with none
     * left, nothing changes.
     */
    public static void resumeTimer()
    {
        if(timerRemaining > 0L)
        {
            timerRunning = true;
            spy.disguised = true;
            disguiseStart = now;
            spy.activate(4);
        }
    }
    /**
     * Offers disguise time. The offer is ignored when more than it is already stored and the spy
     * is not disguised. While the timer runs, the offer is compared with what is really left and,
     * when larger, restarts the clock. Example: 5000 ms left and an offer of 12000 give 12000 from
     * now; 15000 left keeps the stored time. The spy then plays its crouch event.
     */
    private static void startCountdown(int duration)
    {
        if(timerRemaining > duration && !spy.disguised)
            return;
        long remaining = timerRemaining;
        if(timerRunning)
        {
            remaining = timerRemaining - (now - disguiseStart);
            if(duration > remaining)
                disguiseStart = now;
        }
        if(remaining < 0L)
            remaining = timerRemaining;
        timerRunning = true;
        if(duration > remaining)
            timerRemaining = duration;
        spy.state = 21;
        skillReady = true;
    }
    private static void stopTimer()
    {
        spy.disguised = false;
        timerRunning = false;
        timerRemaining = 0L;
        spy.deactivate();
    }
    /**
     * Banks the time used so far. Example: 12000 stored and 4000 elapsed leave 8000 for
     * resumeTimer. The timer stops only when the stored time went below zero.
     */
    public static void pauseTimer()
    {
        spy.disguised = false;
        timerRemaining -= now - disguiseStart;
        disguiseStart = now;
        if(timerRemaining < 0L)
            timerRunning = false;
        spy.deactivate();
    }
    /**
     * Samples the current hero's tiles once per play frame: tileIdAbove and tileTypeAbove come
     * from getTileBelowFeet, tileIdBelow and tileTypeBelow from getTileAboveHead. Hero, cursor and
     * facing coordinates are all copies of tileX and tileY. Later steps in the frame read these
     * copies, so they do not follow moves made during the frame.
     */
    private static void readHeroState()
    {
        tileIdAtHero = currentHero.getTileAtY();
        tileAtHero = Co.getTileType(tileIdAtHero);
        heroTileX = currentHero.tileX;
        heroTileY = currentHero.tileY;
        tileIdAbove = currentHero.getTileBelowFeet();
        tileTypeAbove = Co.getTileType(tileIdAbove);
        cursorTileX = currentHero.tileX;
        cursorTileY = currentHero.tileY;
        tileIdBelow = currentHero.getTileAboveHead();
        tileTypeBelow = Co.getTileType(tileIdBelow);
        facingTileX = currentHero.tileX;
        facingTileY = currentHero.tileY;
    }
    private static void setHour(int level)
    {
        hour = level;
    }
    public static boolean isDay()
    {
        if(hour >= 12)
            return false;
        else
            return true;
    }
    /**
     * Day starts the sky body at 20,50 and night at 40,40, both moving in the -1 vertical
     * direction.
     */
    public static void resetSkyBody()
    {
        int startHeight;
        if(isDay())
        {
            Co.skyBodyX = 20;
            startHeight = 50;
        } else
        {
            Co.skyBodyX = 40;
            startHeight = 40;
        }
        Co.skyBodyY = startHeight;
        Co.skyDirY = -1;
    }
    /**
     * Moves only on frames where now is an exact multiple of 30000 ms: by day 1 across and 2
     * vertically, at night 2 and 1. X is capped at 125 and Y kept between 40 and 115. The second Y
     * clamp also covers the frame where the X cap took the first else chain.
     */
    private static void moveSkyBody()
    {
        int stepX = 1;
        int stepY = 2;
        if(now % 30000L != 0L)
            return;
        if(!isDay())
        {
            stepX = 2;
            stepY = 1;
        }
        Co.skyBodyX += stepX;
        Co.skyBodyY += stepY * Co.skyDirY;
        if(Co.skyBodyX > 125)
            Co.skyBodyX = 125;
        else
        if(Co.skyBodyY < 40)
            Co.skyBodyY = 40;
        else
        if(Co.skyBodyY >= 115)
            Co.skyBodyY = 115;
        if(Co.skyBodyY < 40)
            Co.skyBodyY = 40;
        else
        if(Co.skyBodyY >= 115)
            Co.skyBodyY = 115;
        Co.drawLayers();
    }
    /**
     * Marks are stored as tile, tile, 1. Only slot 0 is timestamped, and expireMarks hides it 2000
     * ms later by GameScreen.gameTime.
     */
    private void showMark(int slot, int tx, int ty)
    {
        markShown[slot] = true;
        marks[slot][0] = tx;
        marks[slot][1] = ty;
        marks[slot][2] = 1;
        if(slot == 0)
            markTime = GameScreen.gameTime;
    }
    private void expireMarks()
    {
        if(markTime + 2000L < GameScreen.gameTime)
            markShown[0] = false;
    }
    /**
     * Frame step. frameDelta is the gap between this call's time and the previous one, and it
     * scales walking, ladder, scope and projectile movement. Expired events fire before the scene
     * runs, so a state written by an event takes effect in this same frame.
     */
    public final void update(long time)
    {
        previousTime = now;
        now = time;
        frameDelta = now - previousTime;
        expireMarks();
        updateEvents();
        moveSkyBody();
        if(showingHud && flashStart + 1000L < now)
        {
            showingHud = false;
            flashing = false;
            showBanner = false;
        }
        if(switchHighlight && switchStart + 1000L < now)
            switchHighlight = false;
        switch(sceneState)
        {
        default:
            break;

        // Play. Place objectives are checked at both the cursor and hero tiles. On completion,
        // event 15 moves to the next level after 400 ms, and bonusTotal is added to bonusScore
        // only on the frame that event is scheduled. While it waits, the world below does not
        // update.
        case 0:
            currentState = 0;
            readHeroState();
            // The start time is set once per level, from wall-clock time less pausedDuration.
            if(!started)
            {
                startTime = System.currentTimeMillis();
                startTime -= pausedDuration;
                started = true;
            }
            meetPlaceObjective(cursorTileX, cursorTileY);
            meetPlaceObjective(heroTileX, heroTileY);
            if(checkObjectivesDone())
            {
                waitingForInput = false;
                if(addEvent(15, (byte)1, 400L, (byte)0))
                    bonusScore += bonusTotal;
            } else
            {
                if(noisePending && noiseStart + 300L < now)
                {
                    alertNearby(now, noiseHero);
                    noisePending = false;
                }
                if(alarmPending && alarmDelayStart + 1200L < now)
                {
                    startAlarm(GameScreen.gameTime);
                    alarmPending = false;
                }
                // Order matters: enemies move first, then input picks the hero's state, the hero
                // acts on it the same frame, its position is settled, projectiles move, and only
                // then do enemies look at the final hero positions.
                updateEnemies();
                if(timerRunning && spy.disguised && now - disguiseStart > timerRemaining)
                    stopTimer();
                updateFrame();
                updateHeroes();
                clampHeroPosition();
                moveProjectiles(frameDelta);
                for(int i = 0; i < heroes.length; i++)
                {
                    // A hero's hurt flag clears 5000 ms after hurtTime.
                    if(heroes[i].hurt && heroes[i].hurtTime + 5000L < GameScreen.gameTime)
                        heroes[i].hurt = false;
                    updateEnemiesAgainst(heroes[i]);
                }

                redrawIfDirty();
            }
            break;

        // Advances the level while currentLevel is within Co.levelLimits[0]; past that the run
        // ends, progress is saved as 0,0 with the final flag true, and sceneState -1 matches no
        // case.
        case 1:
            resetFlags();
            if(currentLevel <= Co.levelLimits[0])
            {
                flashing = false;
                showBanner = false;
                waitingForInput = false;
                currentLevel++;
                startLevel(currentStage, currentLevel);
                Co.runScreenTransition(Co.gameScreen);
                return;
            }
            clearEvent((byte)1);
            Co.menuState = 6;
            GameScreen.running = false;
            Co.setPlayState();
            sceneState = -1;
            Co.saveProgress(0, 0, true);
            break;

        // Note reader. The first frame schedules a 15000 ms event back to play, sets column 3 of
        // the object row to 0 and loads its text. Later frames scroll; any key closes the note
        // after its first second unless that key scrolled up this frame.
        case 4:
            if(addEvent(4, (byte)0, 15000L, (byte)0))
            {
                Co.objects[openObject][3] = 0;
                noteStart = now;
                noteScroll = 0;
                Co.sourceText = Co.getText(Co.objects[openObject][0]);
                Co.setText(Co.sourceText, GameScreen.barX, 100);
                Co.scrollText(noteScroll);
                noteShowing = true;
            } else
            if(!scrollNote() && anyKeyPressed && noteStart + 1000L < now)
            {
                clearEvent((byte)4);
                clearKeyStates();
                noteShowing = false;
                Co.sourceText = null;
            }
            break;

        // Retry menu. It holds for a very long event that ends in the briefing; its ending window
        // also leaves play. Keys 0 and 1 move between two entries that wrap, and key 4 or 6 either
        // restarts the level (0) or quits (1).
        case 6:
            scopeView = false;
            if(addEvent(6, (byte)7, 9900000L, (byte)0))
            {
                retryMenuIndex = 0;
                break;
            }
            if(isEnding((byte)6, (byte)0))
            {
                GameScreen.running = false;
                Co.setPlayState();
            }
            if(consumeKeyIfSet(1))
                retryMenuIndex++;
            else
            if(consumeKeyIfSet(0))
                retryMenuIndex--;
            if(retryMenuIndex > 1)
                retryMenuIndex = 0;
            if(retryMenuIndex < 0)
                retryMenuIndex = 1;
            if(consumeKeyIfSet(4) || consumeKeyIfSet(6))
            {
                switch(retryMenuIndex)
                {
                default:
                    break;

                case 0:
                    resetEvents();
                    startLevel(currentStage, currentLevel);
                    Co.runScreenTransition(Co.gameScreen);
                    viewShiftY = 0;
                    break;

                case 1:
                    GameScreen.running = false;
                    Co.setPlayState();
                    break;
                }
            }
            break;

        case 5:
            addEvent(5, (byte)0, 5000L, (byte)0);
            break;

        // Briefing. Sub-step 0 waits on a very long event 7 for key 4 or 6 to start browsing
        // objectives, or key 7 to quit. In sub-step 1, key 7 or 4, or stepping past the last
        // objective with key 6, starts play.
        case 7:
            if(currentState == 0)
            {
                if(addEvent(sceneState, (byte)0, 2000000L, (byte)0))
                {
                    Co.runScreenTransition(Co.gameScreen);
                    objectiveIndex = 0;
                    break;
                }
                if(consumeKeyIfSet(6) || consumeKeyIfSet(4))
                {
                    Co.runScreenTransition(Co.gameScreen);
                    currentState = 1;
                    objectiveX = 0;
                    objectiveY = 6;
                    objectiveIndex = 0;
                    hitWall = false;
                } else
                if(consumeKeyIfSet(7))
                {
                    Co.runScreenTransition(Co.gameScreen);
                    GameScreen.running = false;
                    Co.setPlayState();
                }
                checkSelectionNav();
                anyKeyPressed = false;
            } else
            if(currentState == 1)
            {
                if(consumeKeyIfSet(7) || hitWall || consumeKeyIfSet(4))
                {
                    Co.runScreenTransition(Co.gameScreen);
                    // clearEvent(7) already writes the event's state 0 into sceneState. Non-kind-2
                    // enemies go back to their start and turn, the camera returns to the hero, and
                    // columns 6 and 7 of each objective row get the position from locateObjective.
                    clearEvent((byte)7);
                    sceneState = 0;
                    for(int i = 0; i < enemies.length; i++)
                        if(!enemies[i].isKind(2) && enemies[i].spawnId != -1)
                        {
                            enemies[i].setTile(enemies[i].startX, enemies[i].startY);
                            enemies[i].applyDirection(enemies[i].turnCount);
                        }

                    moveCameraToHero();
                    godMode = false;
                    for(objectiveIndex = 0; objectiveIndex < Co.sprites.length; objectiveIndex++)
                    {
                        locateObjective();
                        Co.sprites[objectiveIndex][6] = objectiveX;
                        Co.sprites[objectiveIndex][7] = objectiveY;
                    }

                    viewShiftY = 0;
                    objectiveIndex = 0;
                    return;
                } else
                {
                    previewScroll = 80;
                    checkSelectionNav();
                }
            }
            break;

        // Camera pan after a blast: the first frame jumps to the page holding the cursor cell
        // (cell / 8 * 128, as a page is eight 16-pixel cells) and the ending window goes back to
        // the hero and play. Keys are cleared every frame, but hero states still run, and a death
        // during the pan hands over to event 15.
        case 9:
            if(addEvent(9, (byte)0, 2000L, (byte)0))
            {
                scrollTo((Co.cursorCellX / 8) * 128, (Co.cursorCellY / 8) * 128);
                redrawIfDirty();
            } else
            if(isEnding((byte)9, (byte)0))
            {
                clearEvent((byte)9);
                sceneState = 0;
                scrollTo(currentHero.originX, currentHero.originY);
                viewDirty = true;
                redrawIfDirty();
            }
            clearKeyStates();
            if(checkHeroDeaths())
            {
                updateHeroes();
                clearEvent((byte)9);
                addEvent(15, (byte)6, 1000L, (byte)0);
                return;
            }
            updateHeroes();
            break;
        }
        // Outside play the scope view is dropped.
        if(sceneState != 0 && sceneState != 2 && scopeView)
            scopeView = false;
    }
    /**
     * Key 3 steps back and key 2 forward through objectives, both wrapping. Key 6 steps forward
     * without wrapping and sets hitWall at the end, which case 7 reads to start play. Only keys 2
     * and 3 return true.
     */
    private boolean checkSelectionNav()
    {
        boolean moved = false;
        if(consumeKeyIfSet(3))
        {
            objectiveIndex--;
            if(objectiveIndex < 0)
                objectiveIndex = Co.sprites.length - 1;
            moved = true;
        } else
        if(consumeKeyIfSet(2))
        {
            objectiveIndex++;
            if(objectiveIndex > Co.sprites.length - 1)
                objectiveIndex = 0;
            moved = true;
        } else
        if(consumeKeyIfSet(6))
        {
            objectiveIndex++;
            if(objectiveIndex > Co.sprites.length - 1)
            {
                objectiveIndex--;
                hitWall = true;
            }
        }
        return moved;
    }
    /**
     * Sets objectiveX and objectiveY by row type: 0 uses the row's own tile, 1 a door found by id
     * in column 5, and 2 a trigger row. Type 3 instead shows an icon on the target enemy and
     * leaves the coordinates as the previous row set them.
     */
    private void locateObjective()
    {
        switch(Co.sprites[objectiveIndex][0])
        {
        default:
            break;

        case 0:
            objectiveX = Co.sprites[objectiveIndex][3];
            objectiveY = Co.sprites[objectiveIndex][4];
            break;

        case 1:
            int index = findDoorIndex(Co.sprites[objectiveIndex][1]);
            objectiveX = Co.doors[index][1];
            objectiveY = Co.doors[index][2];
            break;

        case 2:
            int gridIndex = Co.sprites[objectiveIndex][1];
            objectiveX = Co.triggers[gridIndex][1];
            objectiveY = Co.triggers[gridIndex][2];
            break;

        case 3:
            targetEnemy = findEnemyIndex(Co.sprites[objectiveIndex][1], Co.sprites[objectiveIndex][2]);
            enemies[targetEnemy].showIcon(5, 200L);
            break;
        }
    }
    /**
     * Scrolls the note by one: up stops at 0, and down stops where noteScroll + Co.pageChars would
     * pass Co.textLength (pageChars 5 and textLength 12 allow at most 7). Both clear anyKeyPressed
     * so a scroll does not also close the note. Only an up scroll returns true.
     */
    private boolean scrollNote()
    {
        boolean moved = false;
        if(consumeKeyIfSet(0))
        {
            anyKeyPressed = false;
            moved = true;
            noteScroll--;
            if(noteScroll < 0)
                noteScroll = 0;
            Co.scrollText(noteScroll);
        } else
        if(consumeKeyIfSet(1))
        {
            anyKeyPressed = false;
            noteScroll++;
            if(noteScroll + Co.pageChars > Co.textLength)
                noteScroll--;
            Co.scrollText(noteScroll);
        }
        return moved;
    }
    private static int findDoorIndex(int id)
    {
        for(int i = 0; i < Co.doors.length; i++)
            if(Co.doors[i][5] == id)
                return i;

        return -1;
    }
    /**
     * Draws once for any number of camera moves made in the frame, then clears the flag.
     */
    private static void redrawIfDirty()
    {
        if(viewDirty)
        {
            Co.drawLayers();
            viewDirty = false;
        }
    }
    private static void moveCameraToHero()
    {
        moveCameraTo(currentHero.originX, currentHero.originY);
    }
    private static void scrollTo(int i, int j)
    {
        moveCameraTo(i, j);
    }
    /**
     * Switches to the next hero, wrapping, only in play with no hero down, no pending hero event
     * and no pause. It lowers the new hero's scope, moves the camera and highlights the switch for
     * 1000 ms.
     */
    private static void cycleHero()
    {
        if(sceneState == 0 && !heroDown && !waiting && !GameScreen.paused)
        {
            int length = heroes.length;
            heroIndex++;
            if(heroIndex > length - 1)
                heroIndex = 0;
            currentHero = heroes[heroIndex];
            if(currentHero.scopeRaised)
            {
                currentHero.scopeRaised = false;
                currentHero.scopePage = 0;
            }
            moveCameraTo(currentHero.originX, currentHero.originY);
            switchStart = now;
            switchHighlight = true;
        }
    }
    /**
     * Works only in play. A pause-key press also hides the banner, and keys 7 and 6 are consumed
     * so the same press does not also work a menu.
     */
    public static void togglePause()
    {
        if(sceneState == 0)
        {
            GameScreen.paused = !GameScreen.paused;
            GameScreen.setPaused(GameScreen.paused);
            pauseMenuIndex = 0;
            if(keyStates[7])
                showBanner = false;
            consumeKey(7);
            consumeKey(6);
        }
    }
    private static boolean consumeKeyIfSet(int index)
    {
        if(keyStates[index])
        {
            consumeKey(index);
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Drains every pending event from Co.keyInput. currentType 0 is a press and sets a flag, 1 is
     * a release and clears it. Each slot has a small code and a digit: 5/'2'→0, 6/'8'→1, 4/'6'→2,
     * 3/'4'→3, 2/'5'→4, '7'→5, 0→6, 1→7. '9' switches hero, and '1' and '3' work only in
     * editorMode.
     */
    public final void processInput()
    {
        anyKeyPressed = false;
        while(Co.keyInput.hasData) 
        {
            char token = Co.keyInput.read();
            switch(Co.keyInput.currentType)
            {
            case 0:
                anyKeyPressed = true;
                switch(token)
                {
                case 5:
                case '2':
                    keyStates[0] = true;
                    break;

                case 6:
                case '8':
                    keyStates[1] = true;
                    break;

                case 4:
                case '6':
                    keyStates[2] = true;
                    // Side presses note their time for the 300 ms quick-release check in
                    // updateHeroes.
                    sideKeyTime = now;
                    sideKeyReleased = false;
                    break;

                case 3:
                case '4':
                    keyStates[3] = true;
                    sideKeyTime = now;
                    sideKeyReleased = false;
                    break;

                case 2:
                case '5':
                    keyStates[4] = true;
                    break;

                case 0:
                    keyStates[6] = true;
                    break;

                case 1:
                    keyStates[7] = true;
                    togglePause();
                    break;

                case '1':
                    if(editorMode && !GameScreen.paused)
                    {
                        // fireRequested makes the next startLevel skip the resume branch, and
                        // event 15 moves to the next level after 400 ms.
                        fireRequested = true;
                        addEvent(15, (byte)1, 400L, (byte)0);
                    }
                    break;

                case '3':
                    if(editorMode)
                    {
                        godMode = !godMode;
                        godModeToggled = true;
                    }
                    break;

                case '7':
                    keyStates[5] = true;
                    break;

                case '9':
                    cycleHero();
                    break;
                }
                // While paused and no banner is up, presses drive a three-item menu instead: slots
                // 1 and 2 step forward, 0 and 3 step back, wrapping between 0 and 2. Key 4 or 6
                // then resumes (0), restarts the level (1) or quits (2).
                if(GameScreen.paused && !showBanner)
                {
                    if(keyStates[1] || keyStates[2])
                    {
                        pauseMenuIndex++;
                        clearKeyStates();
                    }
                    if(keyStates[0] || keyStates[3])
                    {
                        pauseMenuIndex--;
                        clearKeyStates();
                    }
                    if(pauseMenuIndex > 2)
                        pauseMenuIndex = 0;
                    else
                    if(pauseMenuIndex < 0)
                        pauseMenuIndex = 2;
                    if(keyStates[4] || consumeKeyIfSet(6))
                    {
                        switch(pauseMenuIndex)
                        {
                        case 0:
                            togglePause();
                            break;

                        case 1:
                            togglePause();
                            Co.runScreenTransition(Co.gameScreen);
                            startLevel(currentStage, currentLevel);
                            Co.runScreenTransition(Co.gameScreen);
                            resetEvents();
                            viewShiftY = 0;
                            break;

                        case 2:
                            GameScreen.running = false;
                            Co.setPlayState();
                            break;
                        }
                        clearKeyStates();
                    }
                }
                break;

            case 1:
                switch(token)
                {
                case 5:
                case '2':
                    consumeKey(0);
                    break;

                case 6:
                case '8':
                    consumeKey(1);
                    break;

                case 4:
                case '6':
                    consumeKey(2);
                    sideKeyReleased = true;
                    break;

                case 3:
                case '4':
                    consumeKey(3);
                    sideKeyReleased = true;
                    break;

                case 0:
                    consumeKey(6);
                    break;

                case '7':
                    consumeKey(5);
                    sideKeyReleased = true;
                    break;

                case 1:
                    consumeKey(7);
                    break;

                case 2:
                    consumeKey(4);
                    break;
                }
                break;
            }
        }
    }
    /**
     * All four edges count as inside. Example: left 5 with width 10 accepts x from 5 to 15.
     */
    private static boolean isInsideRect(int x, int y, int left, int top, int width, int height)
    {
        if(x < left)
            return false;
        if(x > left + width)
            return false;
        if(y < top)
            return false;
        return y <= top + height;
    }
    public static Unit commando;
    public static Unit spy;
    public static Unit sniper;
    public static Unit currentHero;
    public static Patroller enemies[];
    public static Unit heroes[];
    /**
     * Event slots: column 0 is the id (0 means free), 1 the state written on expiry, 2 whether it
     * goes to the hero (1) or the scene.
     */
    public static byte pendingEvents[][] = new byte[5][3];
    /**
     * Start time and duration of each event slot; it fires once start + duration < now.
     */
    public static long eventTimes[][] = new long[5][2];
    /**
     * Projectile slots: direction (0 means free), x, y, type.
     */
    public static int projectiles[][] = new int[10][4];
    public static long previousTime;
    /**
     * Held-key flags filled by processInput; slots 0 to 5 drive the hero, 6 and 7 menus and pause.
     */
    public static boolean keyStates[] = new boolean[8];
    public boolean anyKeyPressed;
    public static boolean viewDirty;
    public static long now;
    public static long frameDelta;
    public long animTimer;
    public byte lastState;
    public byte prevState;
    public byte actionStates[] = new byte[6];
    /**
     * Id of an event due within 20 ms: index 0 for scene events, 1 for hero events.
     */
    public static byte endingEvents[] = new byte[2];
    /**
     * Set while an event meant for the hero is pending; it holds back most state changes in
     * applyInput and blocks hero switching.
     */
    public static boolean waiting;
    public static byte sceneState;
    /**
     * Sub-step of the briefing: 0 is waiting to begin, 1 is browsing objectives.
     */
    public static byte currentState;
    public boolean initialized;
    public static boolean enemiesCreated;
    public static int eventCount;
    public static int openObject;
    public static boolean projectilesActive;
    public static boolean scopeView;
    /**
     * Scope position inside the 128-pixel view, not in world pixels.
     */
    public static int scopeX;
    public static int scopeY;
    public static int scopePos[] = new int[2];
    public static boolean alarmOn;
    public static boolean bombPlaced;
    public static boolean exploding;
    public static int bombX;
    public static int bombY;
    public static long blastStart;
    public static long alarmStart;
    public static long alarmEnd;
    public static long disguiseStart;
    public static boolean lineOfFireClear;
    public static boolean timerRunning;
    public static long timerRemaining;
    public static int enemyCount;
    public static boolean lightsOff;
    public static int currentStage;
    public static int currentLevel;
    public static int heroCount;
    public static int heroIndex;
    /**
     * Tile samples taken by readHeroState at the start of each play frame.
     */
    public static byte tileAtHero;
    public static short tileIdAtHero;
    public static short tileIdAbove;
    public static short tileIdBelow;
    public static byte tileTypeAbove;
    public static byte tileTypeBelow;
    public static int heroTileX;
    public static int facingTileX;
    public static int heroTileY;
    public static int facingTileY;
    public static int cursorTileX;
    public static int cursorTileY;
    /**
     * Column of a jump gap or the side neighbour tested last, used by the action key in state 5.
     */
    public static int pendingTileX;
    public static int wallTileX;
    public static int wallTileY;
    public static int lampX;
    public static int lampY;
    public static boolean wallInBlast;
    public boolean jumpQueued;
    public static int objectiveIndex;
    /**
     * isDay treats hours below 12 as day.
     */
    public static int hour;
    public static int walkSteps;
    public static boolean godMode;
    public static int previewScroll;
    public static int viewShiftY;
    public static int objectiveX = 0;
    public static int objectiveY = 0;
    public static boolean markShown[];
    public static int marks[][];
    public long markTime;
    public static boolean showBanner;
    /**
     * Sniper shots still allowed; fire is possible while it is 0 or more.
     */
    public static int shotsLeft;
    public boolean fireRequested;
    public static boolean editorMode;
    public static int pauseMenuIndex;
    public static boolean tilesEdited;
    public boolean hitWall;
    public static int objectiveCount;
    public long noteStart;
    public static int retryMenuIndex;
    public static int shotX;
    public static int shotY;
    public int targetEnemy = 0;
    public int stepStartX;
    public int stepStartY;
    public static long pausedDuration;
    public static long startTime;
    public boolean started;
    public static boolean godModeToggled;
    /**
     * Lets state 21 schedule its timed return to standing.
     */
    public static boolean skillReady;
    public static boolean waitingForInput;
    public static int hitsThisRound;
    public static int bonusScore;
    /**
     * 150 for each met objective, recomputed by checkObjectivesDone.
     */
    public static int bonusTotal;
    public static boolean targetVisible;
    public static boolean flashing;
    public static boolean showingHud;
    public static boolean sideKeyReleased;
    public static boolean loadingShown;
    public static boolean switchHighlight;
    public static boolean objectivesChanged;
    public static long sideKeyTime;
    public static long flashStart;
    public static long switchStart;
    public static int noteScroll;
    public static long noiseStart;
    public static long alarmDelayStart;
    public static Unit noiseHero;
    public static boolean noisePending;
    public static boolean alarmPending;
    public static boolean noteShowing;
    public static boolean heroDown;
    public boolean blocked;
    public static boolean sceneReady;
    public static int gameEvent;
    public static boolean menuOpen;

    static 
    {
        int keyCodes[] = {
            79, 80, 81, 109
        };
    }
}
