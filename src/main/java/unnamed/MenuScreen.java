/*
 * Draws and drives the menus. It shows a splash logo until two seconds after game.startTime, then
 * a loading bar while Co.screenMode is -1. Otherwise it shows a list of items or, for menus 22 and
 * 23, a scrolling text page. setMenu fills the item vectors, onKeyPressed moves the selection or
 * scrolls the text, and handleSelect turns the chosen item into a Co.gameState value or a
 * Co.startMode call. runLoop repaints for as long as menuActive holds, so clearing that flag in
 * any of these paths ends the loop.
 */
package unnamed;

import com.veldator.commandos.Co;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen
{

    /**
     * An id of -2 skips setMenu, so the item vectors stay unset until setMenu is called.
     */
    public MenuScreen(Co midlet, int id)
    {
        game = midlet;
        if(id != -2)
        {
            setMenu(id);
        }
    }

    /**
     * resetItems must run before buildItems appends, and menuActive is set last so runLoop keeps
     * repainting. selectedIndex keeps its previous value.
     */
    public final void setMenu(int id)
    {
        menuId = id;
        resetItems();
        buildItems(id);
        menuActive = true;
    }

    /**
     * True for every menu except 0 and 1. It decides both whether the right-hand icon is drawn and
     * whether '\001' calls Co.startMode(actionCode).
     */
    private static boolean hasScrollArrows()
    {
        if(menuId != 1 && menuId != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Item counts per id: 0 has four, 27 has two, 3 has one, 28 has three, 22 and 23 have a single
     * empty label, and any other id has two. Only menu 0 sets actionCode, to 0.
     */
    private void buildItems(int i)
    {
        if(i == 0)
        {
            actionCode = 0;
            addItem(Co.getString(104));
            addItem(Co.getString(105));
            addItem(Co.getString(106));
            addItem(Co.getString(98));
        } else
        if(i == 27)
        {
            addItem(Co.getString(89));
            addItem(Co.getString(90));
        } else
        if(i == 3)
        {
            addItem(Co.getString(107));
        } else
        if(i == 28)
        {
            addItem(Co.getString(91));
            addItem(Co.getString(92));
            addItem(Co.getString(93));
        } else
        if(i != 23 && i != 22)
        {
            addItem(Co.getString(89));
            addItem(Co.getString(108));
        } else
        {
            addItem("");
        }
    }

    private void resetItems()
    {
        // Clearing textPending here makes the next text-page paint call Co.setText again.
        itemLabels = new Vector();
        itemValues = new Vector();
        textPending = false;
    }

    private int addItem(String label)
    {
        return addItem(label, label);
    }

    /**
     * Labels and values are appended in pairs so both vectors keep the same length. The return
     * value is the new item's index, 0 for the first item.
     */
    private int addItem(String label, String value)
    {
        itemLabels.addElement(label);
        itemValues.addElement(value);
        return itemLabels.size() - 1;
    }

    public final void paint(Graphics g)
    {
        // Each paint starts with i at 0 and j at 75. The splash branch reuses them as logo
        // coordinates, the loading branch uses i as the bar x, and the list branch uses i as the
        // item index and j as the y base.
        int i = 0;
        int j = 75;
        if(!game.splashDone)
        {
            if(game.splashLoaded)
            {
                // Marks the splash done once 2000 ms have passed, but this frame still draws the
                // splash.
                if(System.currentTimeMillis() - game.startTime > 2000L)
                {
                    game.splashDone = true;
                }
                if(game.logoImage != null && game.lzImage != null)
                {
                    // The layout is given for 176 by 208 and scaled. At the default 128 by 160,
                    // the box is at x -13, y 36 and is 131 wide and 99 tall, since integer
                    // division truncates toward zero.
                    int boxX = (-19 * ScreenConfig.screenWidth) / 176;
                    int boxY = (48 * ScreenConfig.screenHeight) / 208;
                    int boxWidth = (181 * ScreenConfig.screenWidth) / 176;
                    int boxHeight = (129 * ScreenConfig.screenHeight) / 208;
                    j = boxX + (boxWidth - game.logoImage.getWidth()) / 2;
                    i = boxY + (boxHeight - game.logoImage.getHeight()) / 2;
                    g.setColor(0xff99cc00);
                    g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    g.drawImage(game.lzImage.image, (17 * ScreenConfig.screenWidth) / 176, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 19, 19);
                    g.drawImage(game.logoImage.image, j, i, 0);
                    // Clearing menuActive while the splash shows ends runLoop's repeat loop.
                    menuActive = false;
                }
            }
        } else
        if(Co.screenMode == -1)
        {
            if(Co.displayAnim != null)
            {
                Co.displayAnim.drawY = 145;
                // The bar covers loadProgress percent of 110 pixels, with one frame drawn every 5
                // pixels from x -10. At 50 percent barEnd is 55, giving 11 frames at x -10 to 40.
                for(int barEnd = (Co.loadProgress * 110) / 100; i < barEnd; i += 5)
                {
                    setClipToScreen(g);
                    Co.displayAnim.drawX = -10 + i;
                    Co.displayAnim.drawFrame(g, 2);
                }

            }
        } else
        if(!menuActive)
        {
            // Shown after a selection clears menuActive and until setMenu sets it again.
            Co.font.drawString(g, Co.getString(94), 64, 155, 3);
        } else
        {
            setClipToScreen(g);
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            Co.drawTitle(g);
            setClipToScreen(g);
            // Items are drawn at x 64 and at y 105, 119, 133 and so on, 14 pixels apart.
            Enumeration labels = itemLabels.elements();
            for(Enumeration values = itemValues.elements(); labels.hasMoreElements();)
            {
                String s = (String)labels.nextElement();
                // Keeps the value enumeration in step with the labels; the value itself is not
                // drawn.
                values.nextElement();
                Co.font.drawString(g, s, 64, 30 + j, 3);
                if(i == selectedIndex)
                {
                    // Only menus 0, 27 and 3 mark the selected item, with a 5 by 5 square at x 24
                    // starting 3 pixels above the item's y.
                    if(menuId == 0 || menuId == 27 || menuId == 3)
                    {
                        g.setColor(0xa5b6c0);
                        g.fillRect(24, (30 + j) - 3, 5, 5);
                    }
                    setClipToScreen(g);
                    g.setColor(0);
                }
                j += 14;
                i++;
            }

            // The left icon, frame 2, is left off the text pages. At the default height both icons
            // sit at y 123.
            if(menuId != 23 && menuId != 22)
            {
                setClipToScreen(g);
                Co.missionAnim.drawAt(g, 2, 2, ScreenConfig.screenHeight - 17 - 20);
            }
            if(hasScrollArrows())
            {
                setClipToScreen(g);
                Co.missionAnim.drawAt(g, 3, ScreenConfig.screenWidth - 15, ScreenConfig.screenHeight - 17 - 20);
            }
            drawTextBox(g);
        }
    }

    /**
     * Runs only for text pages 22 and 23. Co.setText is called once, guarded by textPending. After
     * that, every paint scrolls to Co.textPos, draws the wrapped lines, and calls
     * GameScreen.drawBar with the two scrolling flags.
     */
    private static void drawTextBox(Graphics g)
    {
        if(menuId == 23 || menuId == 22)
        {
            if(!textPending)
            {
                Co.setText(Co.statusText, GameScreen.barX, 118);
                textPending = true;
            }
            setClipToScreen(g);
            Co.scrollText(Co.textPos);
            Co.font.drawLines(g, Co.textChars, Co.wrappedLines, 4, 90, 122, 3, Co.scrollPos, Co.pageWidth);
            setClipToScreen(g);
            GameScreen.drawBar(g, 124, 90, 140, 2, Co.scrollingDown, Co.scrollingUp);
        }
    }

    /**
     * Does nothing while menuActive is false. The key goes into Co.keyInput and is read back as a
     * char. The cases below test both control chars such as '\005' and digit chars such as '2'.
     */
    public final void onKeyPressed(int i)
    {
        if(menuActive)
        {
            Co.keyInput.keyPressed(i);
            char c = Co.keyInput.read();
            // Typing the key sequence enables the editor mode
            if(c == keySequence[sequenceIndex])
            {
                sequenceIndex++;
                if(sequenceIndex == keySequence.length)
                {
                    GameScene.editorMode = true;
                    sequenceIndex = 0;
                }
            } else
            {
                // Any mismatch restarts the match, so the four keys must come in a row. The key
                // still acts on the menu below.
                sequenceIndex = 0;
            }
            // On text pages, '\006' or '8' scrolls forward with no upper bound, and '\005' or '2'
            // scrolls back but not below 0. '\0' advances clamped to maxIndex, and '\001' calls
            // Co.startMode, using mode 1 once when game.flagL is set.
            if(menuId == 22 || menuId == 23)
            {
                if(c == '\006' || c == '8')
                {
                    Co.textPos++;
                    Co.scrollText(Co.textPos);
                } else
                if(c == '\005' || c == '2')
                {
                    if(Co.textPos != 0)
                    {
                        Co.textPos--;
                    }
                    Co.scrollText(Co.textPos);
                } else
                if(c == '\0')
                {
                    Co.textPos++;
                    if(Co.textPos > maxIndex)
                    {
                        Co.textPos = maxIndex;
                    }
                    Co.scrollText(Co.textPos);
                } else
                if(c == '\001')
                {
                    if(game.flagL)
                    {
                        Co.startMode(1);
                        game.flagL = false;
                    } else
                    {
                        Co.startMode(0);
                    }
                }
            } else
            {
                switch(c)
                {
                default:
                    break;

                case '\003':
                case '\005':
                case '2':
                case '4':
                    // The selection wraps: with four items, moving back from 0 gives 3 and moving
                    // forward from 3 gives 0.
                    selectedIndex--;
                    if(selectedIndex < 0)
                    {
                        selectedIndex = itemLabels.size() - 1;
                    }
                    break;

                case '\004':
                case '\006':
                case '6':
                case '8':
                    selectedIndex++;
                    if(selectedIndex >= itemLabels.size())
                    {
                        selectedIndex = 0;
                    }
                    if(menuId == 3 && selectedIndex >= itemLabels.size())
                    {
                        selectedIndex = 0;
                    }
                    break;

                case '\0':
                case '\002':
                case '5':
                    handleSelect(selectedIndex);
                    break;

                // Acts only on menus other than 0 and 1.
                case '\001':
                    if(hasScrollArrows())
                    {
                        Co.startMode(actionCode);
                    }
                    break;
                }
                Co.keyInput.resetRead();
            }
        }
    }

    /**
     * Maps the chosen index to an action for the current menu. Clearing menuActive ends runLoop.
     * Menu 0's item 2 and the default menus' item 1 call Co.startMode and leave menuActive as it
     * is.
     */
    private void handleSelect(int i)
    {
        if(menuId == 0)
        {
            switch(i)
            {
            case 0:
                // If game.parseSavedProgress succeeds, Co.startMode(27) runs with newGame false.
                // Otherwise the game state is set directly with newGame true.
                if(game.parseSavedProgress())
                {
                    Co.startMode(27);
                    Co.newGame = false;
                    menuActive = false;
                } else
                {
                    Co.gameState = Co.GS_GAME;
                    Co.newGame = true;
                    menuActive = false;
                }
                break;

            case 1:
                Co.gameState = Co.GS_CREDITS;
                menuActive = false;
                break;

            case 2:
                Co.startMode(3);
                break;

            case 3:
                Co.gameState = Co.GS_QUIT;
                menuActive = false;
                break;
            }
        } else
        if(menuId == 27)
        {
            switch(i)
            {
            case 0:
                Co.gameState = Co.GS_GAME;
                Co.resourcesReady = true;
                break;

            case 1:
                Co.startMode(28);
                break;
            }
            // Cleared for every index, including those with no case.
            menuActive = false;
        } else
        if(menuId == 3)
        {
            if(i == 0)
            {
                Co.gameState = Co.GS_HELP;
                menuActive = false;
            }
        } else
        if(menuId == 28)
        {
            // Any item of menu 28 sets the game state with resourcesReady false, unlike item 0 of
            // menu 27.
            Co.gameState = Co.GS_GAME;
            Co.resourcesReady = false;
            menuActive = false;
        } else
        if(menuId == 22 || menuId == 23)
        {
            // Only resets textPending, so the next paint calls Co.setText again.
            textPending = false;
        } else
        {
            switch(i)
            {
            case 0:
                // For any other menu, item 0 sets state 11 and item 1 calls Co.startMode(0) and
                // clears game.flagL.
                Co.gameState = 11;
                menuActive = false;
                break;

            case 1:
                Co.startMode(0);
                game.flagL = false;
                break;
            }
        }
    }

    /**
     * Blocks the calling thread. While menuActive holds, it requests a repaint, waits for it to be
     * serviced, and sleeps 25 ms. One more repaint after the flag clears draws the final state. An
     * interrupt ends the loop quietly.
     */
    public final void runLoop()
    {
        try
        {
            while(menuActive) 
            {
                requestRepaint();
                display.serviceRepaints();
                Thread.sleep(25L);
            }
            requestRepaint();
            display.serviceRepaints();
            Thread.sleep(25L);
        }
        catch(InterruptedException ie)
        {
            // ignore
        }
    }

    /**
     * These are static, so the selection, menu id and flags are shared by all instances and
     * outlive setMenu calls. The static helpers read menuId and textPending directly.
     */
    public static int selectedIndex = 0;
    public static int menuId;
    public Vector itemLabels;
    public Vector itemValues;
    /**
     * Upper clamp for Co.textPos when '\0' is pressed on a text page.
     */
    public int maxIndex;
    /**
     * Passed to Co.startMode on '\001'. Within this class only menu 0 assigns it.
     */
    public int actionCode;
    public static boolean menuActive = false;
    public static boolean textPending = false;
    /**
     * The characters to match in order; sequenceIndex counts how many have matched so far.
     */
    public char keySequence[] = {
        '1', '2', '3', '4'
    };
    public int sequenceIndex = 0;
    public Co game;
}
