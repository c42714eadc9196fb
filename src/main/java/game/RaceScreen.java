/*
 * Runs the menu, car-tuning, track-preview, car-choice and standings screens of a racing game on a
 * 176×220 MIDP canvas, and keeps the championship records between races. Key presses enter
 * handleKey, which branches on RaceEngine.subMode. In list menus, the chosen row's code from
 * menuTable goes to onMenuAction, which pushes further menus, toggles settings or starts a race.
 * Menus nest through a four-entry back stack that pushMenu writes and popMenu reads. A cup runs as
 * beginRace (load and preview a circuit), the race itself, applyResults (add points and rank the
 * cars) and advanceCircuit (move to the next track or cup), with money, upgrades and unlocks held
 * in static fields and saved through GameMIDlet.saveGameState.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zm.GameMIDlet;

/**
 * Per-instance fields hold the list cursor, scroll position, back stack and wrapped text of one
 * screen. Static fields hold game progress and assets shared by all instances and read by the
 * static draw helpers.
 */
public final class RaceScreen
{
    /**
     * Index of the first visible row. Lists show at most four rows, scrollTop through scrollTop +
     * 3.
     */
    public int scrollTop;
    /**
     * Highlighted row. On the tuning screen, 0 is the car row and 1 to 4 are the stat rows. On the
     * car-choice screen it is a car index from 0 to 7.
     */
    public int selected;
    /**
     * Row codes of the current menu, taken from menuTable. Each code is both the langText index of
     * the row's label and the action code passed to onMenuAction.
     */
    public short[] items;
    public static Font3 font;
    public static Font3 boldFont;
    /**
     * Vertical step between list rows: font height plus spacing plus 4.
     */
    public int lineHeight;
    /**
     * How far the highlight bar starts above the row's text y. With a font height of 9 it is 7 - 6
     * = 1.
     */
    public int cursorOffset;
    public int baseOffset;
    public int indent;
    public int upArrowY;
    public int downArrowY;
    /**
     * Left edges of the standings columns: place number, time and points. The car icon sits to the
     * left of the first column.
     */
    public static final int[] columnX;
    /**
     * y of the first visible menu row, rewritten by computeListLayout whenever a menu is entered.
     */
    public static int topY;
    public static int rowGap;
    public static final int iconX;
    /**
     * menuTable row of the main menu. drawGame picks the preview model by row only while this menu
     * is shown.
     */
    public static int rootIndex;
    /**
     * Only row 0 is read here. It maps a main-menu row to the carModels entry previewed for it.
     */
    public static byte[][] slotTable;
    /**
     * One row per menu id. onMenuAction overwrites entries in rows 4 and 8 to swap the labels of
     * the two toggle options.
     */
    public static short[][] menuTable;
    /**
     * Bought upgrade levels, indexed [car][stat]. The tuning keys keep each level between 0 and 3.
     */
    public static byte[][] upgradeLevels;
    /**
     * Four stats per car, read at selectedCar * 4 + stat. Base value plus upgrade level may not
     * exceed 10 when buying.
     */
    public static byte[] baseStats;
    /**
     * Price of the next level, read at stat * 3 + current level, so each stat has three prices.
     */
    public static short[] upgradeCosts;
    /**
     * Points for each finishing place, indexed by 0-based place. The same value times 100 is paid
     * out as money.
     */
    public static byte[] scores;
    public static byte sortMode;
    /**
     * Car index per place: rankOrder[place] = car. It holds the race order before applyResults and
     * the points order after rankResults.
     */
    public static byte[] rankOrder;
    /**
     * Scratch flags of rankResults that mark cars already placed.
     */
    public static boolean[] rankTaken;
    /**
     * unlocked[car - 1] covers cars 1 to 7. Car 0 has no entry and is never blocked.
     */
    public static boolean[] unlocked;
    /**
     * Whether drawGame prints langText[savedTitleIndex] as a heading.
     */
    public static boolean hasTitle;
    public static Image sprites;
    public static Image background;
    public static Image tick;
    public static Image lockIcon;
    public static Image carImage;
    public static Image barImage;
    public static Image shadowImage;
    public static Image warnImage;
    public static Image borderImage;
    public static Image panelImage;
    public static Image checkImage;
    public static TextureHolder[] trackModels;
    /**
     * Preview models for the list menus, indexed by previewModel or by slotTable[0][selected].
     */
    public static ModelInstance[] carModels;
    /**
     * Bit flags of the current menu. drawTabs reads bits 1, 2 and 4 as soft-key labels, and
     * pushMenu saves the current menu on the back stack when bit 4 of the new mode is set.
     */
    public int menuMode;
    public int menuId;
    /**
     * Car chosen on the tuning screen, 0 to 7.
     */
    public static int selectedCar;
    public static int savedSelection;
    /**
     * Cup picked from menu 12: items 78, 79 and 80 give 0, 1 and 2.
     */
    public static int raceIndex;
    /**
     * Position of the current race within circuitLayouts[cupIndex]. advanceCircuit increments it
     * and wraps it to 0.
     */
    public static int trackIndex;
    public static int rewardCup;
    /**
     * Row of circuitLayouts being raced.
     */
    public static int cupIndex;
    /**
     * Highest cup opened so far, 0 to 2. Cups above it are drawn with warnImage and refused unless
     * debugMode is set.
     */
    public static int circuitIndex;
    public static int carTier;
    public static int raceLimit;
    /**
     * Player's money. Each race pays scores[place] * 100, and upgrades spend and refund it.
     */
    public static int money;
    /**
     * Player's 0-based place, written by rankResults.
     */
    public static int playerPlace;
    public static int ratingStars;
    public static int carColor;
    public static int finishCount;
    public static int lastFinishIndex;
    /**
     * Back stack of menu ids. Together with backStackMode, backStackTitle and backStackFlags it
     * forms four parallel slots addressed by stackTop.
     */
    public static byte[] backStackMenu;
    public byte[] backStackMode;
    public byte[] backStackTitle;
    public boolean[] backStackFlags;
    /**
     * carModels index shown in the preview when the current menu is not the root.
     */
    public int previewModel;
    /**
     * Top slot of the back stack; -1 when the stack is empty.
     */
    public int stackTop;
    public int savedTitleIndex;
    public Viewport world;
    public boolean won;
    public int listHeight;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public static long panelOpenTime;
    public boolean confirmed;
    /**
     * Extra width added to each gradient strip of the highlight. Menu up and down moves set it to
     * 5.
     */
    public static int shake;
    public static long shakeTime;
    public static int shakeDelay;
    /**
     * Turntable angle in degrees, lowered by 3 on each drawCarTuning frame and also read by
     * drawGame.
     */
    public int angle;
    /**
     * Track preview rotation, raised by 45 on each drawTrackScreen frame and reset by beginRace.
     */
    public int spin;
    /**
     * Line breaks that font.wrap produces for text.
     */
    public short[][] wrapLines;
    /**
     * True when the description is taller than its 66-pixel window and is drawn with a scroll bar.
     */
    public boolean scrollable;
    public int textWidth;
    public int scrollPad;
    public int scrollBarX;
    public int scrollBarHeight;
    public int scrollBarY;
    public char[] text;
    /**
     * Number of whole lines that fit in the 66-pixel text window.
     */
    public int pageLines;
    /**
     * Text scroll offset in pixels, from 0 to (lines - pageLines) * (height + spacing).
     */
    public int scrollPos;
    /**
     * Tuning values derived from the chosen car's base stats when the race is confirmed in
     * handleKey.
     */
    public static int engineTune;
    public static int gearTune;
    public static float tireTune;
    public static int brakeTune;
    public static int nitroTune;
    /**
     * Phase of the highlight wave, advanced once per drawWave call.
     */
    public int waveOffset;
    public int waveAngle;
    /**
     * Circuit file numbers per cup: four races in cup 0, six in cup 1 and eight in cup 2.
     */
    public static final byte[][] circuitLayouts;
    
    /**
     * Derives row metrics from font. For height 9 and spacing 2, lineHeight is 15 and cursorOffset
     * is 1.
     */
    private void computeMetrics() {
        lineHeight = 4 + font.spacing + font.height;
        cursorOffset = 7 - (font.height + 3 >> 1);
        baseOffset = cursorOffset;
        indent = 4;
    }
    
    /**
     * Leaves lineHeight, cursorOffset, baseOffset and indent at zero. refreshMetrics must run once
     * font is set and before any list is drawn.
     */
    public RaceScreen() {
        scrollTop = 0;
        selected = 0;
        upArrowY = 0;
        downArrowY = 0;
        menuMode = 0;
        menuId = 0;
        backStackMode = new byte[4];
        backStackTitle = new byte[4];
        backStackFlags = new boolean[4];
        previewModel = 0;
        stackTop = -1;
        savedTitleIndex = 0;
        canScrollUp = true;
        canScrollDown = true;
        confirmed = false;
        angle = 0;
        spin = 0;
        scrollable = false;
        textWidth = 176;
        scrollPad = 6;
        scrollBarX = 0;
        scrollBarHeight = 0;
        scrollBarY = 0;
        waveOffset = 0;
        waveAngle = 0;
    }
    
    /**
     * Unlike the no-argument constructor, this one reads RaceScreen.font through computeMetrics,
     * so the font must be loaded first. The midlet argument is not stored.
     */
    public RaceScreen(final GameMIDlet midlet) {
        scrollTop = 0;
        selected = 0;
        upArrowY = 0;
        downArrowY = 0;
        menuMode = 0;
        menuId = 0;
        backStackMode = new byte[4];
        backStackTitle = new byte[4];
        backStackFlags = new boolean[4];
        previewModel = 0;
        stackTop = -1;
        savedTitleIndex = 0;
        canScrollUp = true;
        canScrollDown = true;
        confirmed = false;
        angle = 0;
        spin = 0;
        scrollable = false;
        textWidth = 176;
        scrollPad = 6;
        scrollBarX = 0;
        scrollBarHeight = 0;
        scrollBarY = 0;
        waveOffset = 0;
        waveAngle = 0;
        computeMetrics();
    }
    
    /**
     * Same computation as computeMetrics, but public so the metrics can be redone after font
     * changes.
     */
    public final void refreshMetrics() {
        lineHeight = 4 + RaceScreen.font.spacing + RaceScreen.font.height;
        cursorOffset = 7 - (RaceScreen.font.height + 3 >> 1);
        baseOffset = cursorOffset;
        indent = 4;
    }
    
    /**
     * Closes a race session. When finished is true, a first place unlocks the car tied to
     * rewardCup, and progress is reset and saved. The prize for playerPlace is then added, saved
     * and announced. An unfinished session goes straight into the next track preview. Otherwise,
     * when sessionFlagA is set the player may upload the result, and the method ends in state 5
     * after a successful upload or on the main menu.
     */
    public final void showRaceResults(final boolean finished) {
        // state stays -1 while assets are unloaded and reloaded, and each exit path sets it again.
        RaceEngine.state = -1;
        GameMIDlet.gameCanvas.unloadMenuAssets();
        GameMIDlet.gameCanvas.unloadRaceAssets();
        GameMIDlet.gameCanvas.unloadGameAssets();
        GameMIDlet.gameCanvas.boxesLoaded = true;
        GameMIDlet.gameCanvas.unloadTrackAssets();
        GameMIDlet.gameCanvas.loadGameAssets();
        // Rebuilds carModels[0] from the mesh "mi0" and the bitmap "mi0g", because the game assets
        // were just reloaded.
        final TextureHolder[] textures = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceEngine.toBitmapFile("mi0g")), true) };
        carModels[0] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("mi0")), null, textures);
        if (finished) {
            // playerPlace is 0-based, so 0 is a win.
            if (playerPlace == 0) {
                // the cup that was won decides which car gets unlocked
                if (rewardCup == 0) {
                    unlocked[1] = true;
                    ListPanel.run(GameMIDlet.langText[84], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                }
                else if (rewardCup == 1) {
                    unlocked[2] = true;
                    ListPanel.run(GameMIDlet.langText[84], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                }
                else if (rewardCup == 2) {
                    unlocked[4] = true;
                    ListPanel.run(GameMIDlet.langText[84], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                }
            }
            // The save runs after resetGame, so the stored state is the reset one plus the new
            // unlock.
            GameMIDlet.stateFlag = true;
            GameMIDlet.resetGame();
            GameMIDlet.saveGameState();
        }
        // Places past the end of scores earn nothing. With a scores[2] of 6, third place would add
        // 600.
        if (playerPlace < scores.length) {
            money += scores[playerPlace] * 100;
        }
        GameMIDlet.stateFlag = true;
        GameMIDlet.saveGameState();
        RaceEngine.state = -1;
        // Shows the money total followed by "$".
        ListPanel.run(new StringBuffer().append(String.valueOf(GameMIDlet.langText[82])).append(String.valueOf(money)).append("$").toString().toCharArray(), null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
        if (finished && playerPlace == 1) {
            ListPanel.run(GameMIDlet.langText[83], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
        }
        else if (finished && playerPlace <= 3) {
            ListPanel.run(GameMIDlet.langText[83], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
        }
        else {
            // When not finished, menuMode 2 makes the track preview's back key do nothing, and
            // beginRace loads circuit trackIndex. The upload and main-menu steps are skipped.
            if (!finished) {
                RaceEngine.state = 1;
                menuMode = 2;
                beginRace();
                return;
            }
            ListPanel.run(GameMIDlet.langText[83], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
        }
        if (GameMIDlet.sessionFlagA) {
            RaceEngine.state = 5;
            // Because of the &&, the server connection is tried only after the player answers 1 in
            // the three-button panel.
            if (1 == ListPanel.run(GameMIDlet.highScores[0], null, RaceScreen.font, 0, 1, GameMIDlet.gameCanvas, 3) && GameMIDlet.gameCanvas.connectToServer()) {
                // recordingPaused is raised for the upload and lowered again on both outcomes.
                GameCanvas.recordingPaused = true;
                if (GameMIDlet.gameCanvas.uploadSave((byte)1)) {
                    GameCanvas.recordingPaused = false;
                    unlocked[1] = true;
                    GameMIDlet.stateFlag = true;
                    // A best time of 400 or more also sets unlocked[6]. The message appears only
                    // when it was not already set.
                    if (GameCanvas.bestTime >= 400) {
                        if (!unlocked[6]) {
                            GameCanvas.showMessage(GameMIDlet.langText[84]);
                        }
                        unlocked[6] = true;
                    }
                    GameMIDlet.saveGameState();
                    menuMode = 4;
                    // Enters state 5 with sceneIndex starting at (records + 1) * 28, for example
                    // 112 when GameCanvas.records has three entries.
                    GameCanvas.sceneIndex = (GameCanvas.records.length + 1) * 28;
                    RaceEngine.state = 5;
                    GameCanvas.lineOffset = 0;
                    RaceEngine.stopped = false;
                    return;
                }
                GameCanvas.recordingPaused = false;
            }
        }
        // Reached after a declined, failed or skipped upload.
        RaceEngine.state = 1;
        RaceEngine.subMode = 0;
        showMainMenu();
    }
    
    /**
     * Each sub-mode accepts both small key codes and keypad digits: 0, 2 or '5' confirm, 1 goes
     * back, 3 or '4' is left, 4 or '6' is right, 5 or '2' is up, and 6 or '8' is down. subMode 1
     * is the race result, 2 and 6 are the tuning screen (6 forbids changing car or going back), 3
     * is the track preview, 4 is car choice, 5 is the standings, and any other value is a list
     * menu.
     */
    public final void handleKey(final char key) {
        switch (RaceEngine.subMode) {
            case 1: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // Points are added once here. The standings then move to subMode 5, where
                        // the next confirm advances the cup.
                        applyResults();
                        RaceEngine.subMode = 5;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2:
            case 6: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // A locked car other than car 0 shows its langText[92 + car - 1] message
                        // instead of starting the race. debugMode skips this check.
                        if (selectedCar != 0 && !unlocked[selectedCar - 1] && !GameMIDlet.debugMode) {
                            RaceEngine.state = 3;
                            ListPanel.run(GameMIDlet.langText[92 + selectedCar - 1], GameMIDlet.langText[3], RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                            RaceEngine.keyInput.reset();
                            RaceEngine.state = 1;
                            return;
                        }
                        // Each tune is an offset from a neutral stat value, and integer division
                        // truncates toward zero. For a base of 7, engineTune is 10 * 2 / 10 = 2,
                        // gearTune is 225 * 2 / 10 = 45 and tireTune is 3 * 1 / 10 = 0.3.
                        engineTune = 10 * (baseStats[selectedCar * 4] - 5) / 10;
                        gearTune = 225 * (baseStats[selectedCar * 4 + 1] - 5) / 10;
                        tireTune = 3.0f * (baseStats[selectedCar * 4 + 2] - 6) / 10.0f;
                        // brakeTune and nitroTune both read the fourth stat. A value of 7 gives 4
                        // * 3 / 10 = 1 and 300 * 3 / 10 = 90.
                        brakeTune = 4 * (baseStats[selectedCar * 4 + 3] - 4) / 10;
                        nitroTune = 300 * (baseStats[selectedCar * 4 + 3] - 4) / 10;
                        // menuMode 6 has bit 4 set, so back on the track preview returns to this
                        // tuning screen.
                        menuMode = 6;
                        beginRace();
                        GameMIDlet.stateFlag = true;
                        GameMIDlet.saveGameState();
                        return;
                    }
                    case 1: {
                        // In subMode 2, back goes to the car-choice screen. In subMode 6 it is
                        // ignored.
                        if (RaceEngine.subMode != 6) {
                            RaceEngine.subMode = 4;
                        }
                        return;
                    }
                    case 3:
                    case '4': {
                        switch (selected) {
                            case 0: {
                                if (RaceEngine.subMode != 6) {
                                    // The car index is clamped to 0..7 by this key and the
                                    // matching right key.
                                    selectedCar = ((selectedCar - 1 > 0) ? (selectedCar - 1) : 0);
                                }
                                return;
                            }
                            default: {
                                // Selling a level refunds the price stored at the level it drops
                                // to, which is what was paid for it. Going from level 2 to 1
                                // returns upgradeCosts[stat * 3 + 1].
                                if (upgradeLevels[selectedCar][selected - 1] - 1 >= 0) {
                                    upgradeLevels[selectedCar][selected - 1]--;
                                    money += upgradeCosts[(selected - 1) * 3 + upgradeLevels[selectedCar][selected - 1]];
                                }
                                return;
                            }
                        }
                    }
                    case 4:
                    case '6': {
                        switch (selected) {
                            case 0: {
                                if (RaceEngine.subMode != 6) {
                                    selectedCar = ((selectedCar + 1 < 8) ? (selectedCar + 1) : 7);
                                }
                                return;
                            }
                            default: {
                                try {
                                    // A level is bought only if base plus the new level stays at
                                    // most 10, money covers the price, and fewer than three levels
                                    // are owned. An exception raised in these checks is printed
                                    // and leaves money and level unchanged.
                                    if (upgradeLevels[selectedCar][selected - 1] + 1 + baseStats[selectedCar * 4 + selected - 1] <= 10 && upgradeCosts[(selected - 1) * 3 + upgradeLevels[selectedCar][selected - 1]] <= money && upgradeLevels[selectedCar][selected - 1] < 3) {
                                        money -= upgradeCosts[(selected - 1) * 3 + upgradeLevels[selectedCar][selected - 1]];
                                        upgradeLevels[selectedCar][selected - 1]++;
                                    }
                                }
                                catch (Exception e) {
                                    System.out.println("Error:");
                                }
                                return;
                            }
                        }
                    }
                    case 5:
                    case '2': {
                        // On a locked car, the cursor stays on row 0 so only the car can be
                        // changed.
                        if (selectedCar != 0 && !unlocked[selectedCar - 1]) {
                            return;
                        }
                        // Stat rows are 1 to 4, so the cursor is clamped to 0..4.
                        selected = ((selected - 1 > 0) ? (selected - 1) : 0);
                        return;
                    }
                    case 6:
                    case '8': {
                        if (selectedCar != 0 && !unlocked[selectedCar - 1]) {
                            return;
                        }
                        selected = ((selected + 1 <= 4) ? (selected + 1) : 4);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // The preview slot depends on the car: cars 0 to 2 use slots 0 to 2, car 3
                        // uses slot 2, and cars 4 to 7 use slot 3. Car 5 therefore loads the mesh
                        // "coche04".
                        previewModel = selected;
                        final int slot;
                        if (selectedCar != 3) {
                            slot = ((selectedCar < 4) ? selectedCar : 3);
                        }
                        else {
                            slot = 2;
                        }
                        GameCanvas.rivalMeshes[slot] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche0" + (slot + 1))), null, GameCanvas.carTextures[selectedCar]);
                        GameCanvas.playerCar = GameCanvas.rivalMeshes[slot];
                        GameMIDlet.stateFlag = true;
                        GameMIDlet.saveGameState();
                        // Starts a three-lap race. The player's mesh and progress are saved first.
                        // Game assets are then swapped for race assets while state is -1, and
                        // state 0 starts the race with all sounds stopped.
                        RaceEngine.lapCount = 3;
                        RaceEngine.state = -1;
                        GameMIDlet.gameCanvas.unloadGameAssets();
                        RaceEngine.subMode = 0;
                        GameMIDlet.gameCanvas.loadRaceAssets();
                        RaceEngine.stopped = false;
                        RaceEngine.state = 0;
                        SoundManager.getInstance().stopAll();
                        return;
                    }
                    case 1: {
                        // Bit 1 of menuMode returns to the main menu. Bit 4 returns to tuning and
                        // keeps the car-choice row in savedSelection. With menuMode 2, as after a
                        // restart, neither bit is set and back does nothing.
                        if ((menuMode & 0x1) == 0x1) {
                            GameMIDlet.gameCanvas.loadGameAssets();
                            this.showMainMenu();
                            return;
                        }
                        if ((menuMode & 0x4) == 0x4) {
                            RaceEngine.stopped = true;
                            GameCanvas.resetWorld();
                            savedSelection = selected;
                            selected = 0;
                            RaceEngine.subMode = 2;
                        }
                        return;
                    }
                    case 5:
                    case '2': {
                        if (scrollable) {
                            // Scrolls 5 pixels per press, clamped at 0.
                            scrollPos -= 5;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }
                        }
                        return;
                    }
                    case 6:
                    case '8': {
                        if (scrollable) {
                            scrollPos += 5;
                            // Clamped at the last full page. With 10 lines, pageLines 6 and a line
                            // step of 11, scrollPos stops at 44.
                            if (scrollPos >= (wrapLines.length - pageLines) * (RaceScreen.font.height + RaceScreen.font.spacing)) {
                                scrollPos = (wrapLines.length - pageLines) * (RaceScreen.font.height + RaceScreen.font.spacing);
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // Remembers the chosen car row and opens tuning with the cursor on the car
                        // row.
                        savedSelection = selected;
                        selected = 0;
                        RaceEngine.subMode = 2;
                        return;
                    }
                    case 1: {
                        GameCanvas.resetWorld();
                        // Pops the entry saved when the cup was chosen, which restores the cup
                        // menu itself.
                        this.popMenu();
                        RaceEngine.subMode = 0;
                        return;
                    }
                    case 3:
                    case '4': {
                        // Left raises the index and right lowers it, each clamped to 0..7.
                        selected = ((selected + 1 < 8) ? (selected + 1) : 7);
                        return;
                    }
                    case 4:
                    case '6': {
                        selected = ((selected - 1 > 0) ? (selected - 1) : 0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 5: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // Runs on confirm from the standings. The cup counts as won when a new cup
                        // opens or the season ends.
                        final int outcome = advanceCircuit();
                        this.won = (outcome == 0 || outcome == 1);
                        GameMIDlet.setLevelState(GameCanvas.score, GameCanvas.cup0Time, GameCanvas.cup1Time, GameCanvas.cup2Time);
                        NetRequest.send(0L, 1, 0, 0);
                        // Prize money is added here as well as in showRaceResults, from the same
                        // scores table.
                        if (RaceScreen.playerPlace < RaceScreen.scores.length) {
                            RaceScreen.money += RaceScreen.scores[RaceScreen.playerPlace] * 100;
                        }
                        GameMIDlet.stateFlag = true;
                        GameMIDlet.saveGameState();
                        if (this.won) {
                            // After a won cup, the points are cleared and saved, race assets are
                            // replaced by menu assets, and state 16 is entered.
                            clearPoints();
                            GameMIDlet.stateFlag = true;
                            GameMIDlet.saveGameState();
                            RaceEngine.state = -1;
                            GameMIDlet.gameCanvas.unloadGameAssets();
                            GameMIDlet.gameCanvas.unloadRaceAssets();
                            GameMIDlet.gameCanvas.loadMenuAssets();
                            RaceEngine.state = -1;
                            RaceEngine.state = 16;
                            RaceEngine.subMode = 0;
                            return;
                        }
                        // Otherwise advanceCircuit has already moved trackIndex on, so beginRace
                        // previews the next circuit.
                        menuMode = 2;
                        RaceEngine.state = 1;
                        beginRace();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                switch (key) {
                    case 0:
                    case 2:
                    case '5': {
                        // The row's code, not its position, decides the action.
                        this.onMenuAction(items[selected]);
                        return;
                    }
                    case 1: {
                        // Menu 8 is the in-race menu, and back resumes the race.
                        if (menuId == 8) {
                            RaceEngine.state = 0;
                            RaceEngine.stopped = false;
                            return;
                        }
                        if (RaceEngine.state == 4) {
                            RaceEngine.state = 0;
                            return;
                        }
                        // With an empty stack, back does nothing.
                        if (stackTop >= 0) {
                            this.popMenu();
                        }
                        return;
                    }
                    case 5:
                    case '2': {
                        // Moving onto the top visible row scrolls up one, keeping a row visible
                        // above the cursor while possible. With scrollTop 2, going from row 3 to 2
                        // sets scrollTop to 1.
                        selected = ((selected - 1 >= 0) ? (selected - 1) : 0);
                        if (selected == scrollTop) {
                            scrollTop = ((scrollTop - 1 >= 0) ? (scrollTop - 1) : 0);
                        }
                        // Widens the highlight strips.
                        shake = 5;
                        // The arrows show whether the cursor can move further, not whether the
                        // list can scroll.
                        canScrollDown = (selected < items.length - 1);
                        if (selected > 0) {
                            canScrollUp = true;
                            return;
                        }
                        canScrollUp = false;
                        return;
                    }
                    case 6:
                    case '8': {
                        selected = ((selected + 1 < items.length) ? (selected + 1) : (items.length - 1));
                        // Reaching the last visible row scrolls down one, clamped to items.length
                        // - 4. In an eight-row list, going from row 2 to 3 with scrollTop 0 makes
                        // it 1, and scrollTop stops at 4. In lists of fewer than four rows the
                        // cursor never reaches scrollTop + 3, so scrollTop stays 0.
                        if (selected == scrollTop + 4 - 1) {
                            scrollTop = ((scrollTop + 1 <= items.length - 4) ? (scrollTop + 1) : (items.length - 4));
                        }
                        shake = 5;
                        canScrollDown = (selected < items.length - 1);
                        if (selected > 0) {
                            canScrollUp = true;
                            return;
                        }
                        canScrollUp = false;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Requires stackTop >= 0. It restores the title state before enterMenu, which leaves hasTitle
     * alone, and then drops the slot.
     */
    private void popMenu() {
        hasTitle = this.backStackFlags[this.stackTop];
        this.savedTitleIndex = this.backStackTitle[this.stackTop];
        this.enterMenu(backStackMenu[this.stackTop], this.backStackMode[this.stackTop]);
        --this.stackTop;
    }
    
    /**
     * Switches menus without saving the current one or touching the title. It resets both the
     * selection and the scroll.
     */
    private void enterMenu(final int menu, final int mode) {
        menuId = menu;
        menuMode = mode;
        items = RaceScreen.menuTable[menu];
        computeListLayout();
        selected = 0;
        scrollTop = 0;
        RaceEngine.stopped = true;
        canScrollUp = false;
        // The down arrow shows for lists of four or more rows.
        canScrollDown = (items.length >= 4);
    }
    
    /**
     * Clears the back stack and opens the root menu titled langText[122]. Mode 2 has no bit 4, so
     * nothing is saved.
     */
    public final void showMainMenu() {
        RaceEngine.state = 1;
        RaceEngine.subMode = 0;
        stackTop = -1;
        pushMenuWithTitle(rootIndex, 2, 122);
    }
    
    /**
     * When bit 4 of mode is set, the current menu, mode and title go into the next back-stack
     * slot. There are four slots, so at most four saves may be outstanding. The title is cleared
     * and the cursor reset; callers that want a title use pushMenuWithTitle.
     */
    public final void pushMenu(final int menu, final int mode) {
        RaceEngine.running = true;
        scrollTop = 0;
        if ((mode & 0x4) == 0x4) {
            ++stackTop;
            backStackMenu[stackTop] = (byte)menuId;
            backStackMode[stackTop] = (byte)menuMode;
            backStackFlags[stackTop] = hasTitle;
            backStackTitle[stackTop] = (byte)savedTitleIndex;
        }
        hasTitle = false;
        menuId = menu;
        menuMode = mode;
        items = RaceScreen.menuTable[menu];
        computeListLayout();
        selected = 0;
        RaceEngine.stopped = true;
        canScrollUp = false;
        canScrollDown = (items.length >= 4);
    }
    
    /**
     * Prepares the preview of circuit trackIndex of cup cupIndex. It builds the viewport, loads
     * track assets if none exist, reads the circuit file and aims the world camera. It then enters
     * subMode 3 with the circuit's description wrapped by setText.
     */
    private void beginRace() {
        RaceEngine.state = -1;
        world = new Viewport(10, 30000, 512, 4096);
        world.setProjection(10, 30000, 256, 4096);
        if (RaceEngine.track == null) {
            GameMIDlet.gameCanvas.unloadTrackAssets();
            GameMIDlet.gameCanvas.loadTrackAssets();
        }
        // The file name is built from the layout number: cup 1, race 4 gives circuitLayouts[1][4]
        // = 4 and so "circ4.ci".
        RaceEngine.track.loadTrack(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("circ").append(String.valueOf(RaceScreen.circuitLayouts[cupIndex][trackIndex])).append(".ci").toString()));
        GameMIDlet.gameCanvas.advanceProgress();
        // camera looks down on the centre of the track grid
        GameMIDlet.gameModel.world.transform.lookAt(-((RaceEngine.track.width - 1) * 33100 >> 1), 10000, -((RaceEngine.track.height - 1) * 33100 >> 1), -((RaceEngine.track.width - 1) * 33100 >> 1), 0, -((RaceEngine.track.height - 1) * 33100 >> 1), 0, 0, 4096);
        Renderer.setCamera(GameMIDlet.gameModel.world);
        RaceEngine.state = 1;
        selected = 0;
        // subMode 3 makes handleKey treat keys as track-preview keys.
        RaceEngine.subMode = 3;
        spin = 0;
        RaceEngine.stopped = false;
        setText(GameMIDlet.langText[54 + RaceScreen.trackIndex]);
    }
    
    /**
     * A list of fewer than four rows is sized to its rows and placed so that it ends 41 pixels
     * above the bottom edge. With font height 9 and spacing 2, three rows give 3 * 15 - 2 - 4 + 3
     * = 42 and topY 220 - 42 - 41 = 137. Longer lists are four rows high and start at topY 118.
     */
    private void computeListLayout() {
        if (items.length < 4) {
            listHeight = items.length * (RaceScreen.font.height + RaceScreen.font.spacing + 4) - RaceScreen.font.spacing - 4 + 3;
            topY = 220 - listHeight - 6 - 6 - 6 - 5 - 18;
        }
        else {
            listHeight = 4 * (RaceScreen.font.height + RaceScreen.font.spacing + 4) - RaceScreen.font.spacing - 4 + 3;
            topY = 118;
        }
        // Menu 2 is drawn by drawSoundQuestion, whose rows start at 110.
        if (menuId == 2) {
            topY = 110;
        }
        // The arrows sit 9 pixels above the list and 3 pixels below it.
        upArrowY = topY - 3 - 6;
        downArrowY = topY + 3 + listHeight;
    }
    
    /**
     * The title is set after pushMenu, so any back-stack entry pushed keeps the previous menu's
     * title.
     */
    private void pushMenuWithTitle(final int menu, final int mode, final int title) {
        pushMenu(menu, mode);
        savedTitleIndex = title;
        hasTitle = true;
    }
    
    /**
     * The 9×6 clip shows one arrow cell of the sprite sheet; the two offsets bring different cells
     * under it.
     */
    private void drawArrows(final Graphics g) {
        if (canScrollUp) {
            g.setClip(84, upArrowY, 9, 6);
            g.drawImage(RaceScreen.sprites, 84, upArrowY - 9, 0);
        }
        if (canScrollDown) {
            g.setClip(84, downArrowY, 9, 6);
            g.drawImage(RaceScreen.sprites, 84, downArrowY - 14, 0);
        }
    }
    
    /**
     * Bit 2 draws the left soft-key label langText[29]. Bits 1 and 4 draw langText[31] and
     * langText[30], both right-aligned in the same box. Nothing is drawn until font and texts are
     * loaded.
     */
    public static void drawTabs(final Graphics g, final int keys) {
        if (RaceScreen.font == null || GameMIDlet.langText == null) {
            return;
        }
        if ((keys & 0x2) == 0x2) {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[29], 1, 201, 175, 18, Graphics.VCENTER | Graphics.LEFT);
        }
        if ((keys & 0x1) == 0x1) {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[31], 1, 201, 175, 18, Graphics.VCENTER | Graphics.RIGHT);
        }
        if ((keys & 0x4) == 0x4) {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[30], 1, 201, 175, 18, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
    
    /**
     * Starts a one-lap race in subMode 1, the sub-mode in which handleKey's confirm applies the
     * results. Race assets replace the game assets while state is -1.
     */
    private static void openGarage() {
        RaceEngine.state = -1;
        RaceEngine.lapCount = 1;
        GameMIDlet.gameCanvas.unloadGameAssets();
        RaceEngine.subMode = 1;
        GameMIDlet.gameCanvas.loadRaceAssets();
        RaceEngine.stopped = false;
        RaceEngine.state = 0;
    }
    
    /**
     * item is a row code from menuTable. Codes that match no case, a refused cup, and code 76
     * outside RaceEngine.mode 1 all do nothing.
     */
    public final void onMenuAction(final int item) {
        switch (item) {
            case 3: {
                previewModel = selected;
                // Opens menu 7 (codes 19 and 13) titled langText[3].
                pushMenuWithTitle(7, 6, 3);
                return;
            }
            case 27: {
                // With stateFlag set, menu 3 offers codes 14 and 15. Otherwise a request is sent
                // and the cup menu 12 opens directly.
                RaceEngine.lapCount = 3;
                previewModel = selected;
                if (GameMIDlet.stateFlag) {
                    pushMenuWithTitle(3, 6, 27);
                    return;
                }
                NetRequest.send(0L, 0, 1, 0);
                pushMenuWithTitle(12, 6, 0);
                return;
            }
            case 86: {
                // confirmed stays false here and is set by the 87 and 88 entries.
                confirmed = false;
                openGarage();
                return;
            }
            case 87: {
                this.confirmed = true;
                if (GameMIDlet.gameCanvas.updateNewer) {
                    ListPanel.run(GameMIDlet.langText[91], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                    GameMIDlet.gameCanvas.requestCheck((byte)0);
                }
                // A garage entry needs either a listed ghost or a downloaded one in "ghost1".
                // Otherwise a message is shown and the screen stays on the menu.
                if (GameMIDlet.gameCanvas.updateName.compareTo("") == 0 && !RaceEngine.recordStoreExists("ghost1")) {
                    RaceEngine.state = 3;
                    ListPanel.run(GameMIDlet.langText[90], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                    RaceEngine.state = 1;
                    return;
                }
                openGarage();
                return;
            }
            case 88: {
                this.confirmed = true;
                if (GameMIDlet.gameCanvas.updateAuthorNewer) {
                    ListPanel.run(GameMIDlet.langText[91], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                    GameMIDlet.gameCanvas.requestCheck((byte)1);
                }
                if (GameMIDlet.gameCanvas.updateAuthor.compareTo("") == 0 && !RaceEngine.recordStoreExists("ghost2")) {
                    ListPanel.run(GameMIDlet.langText[90], null, RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 2);
                    RaceEngine.state = 1;
                    return;
                }
                openGarage();
                return;
            }
            case 100: {
                RaceEngine.state = -1;
                // This uploads type 2, and code 101 uploads type 1. On success either code enters
                // state 5 the same way showRaceResults does. On failure the main menu returns, and
                // code 101 also saves.
                if (GameMIDlet.gameCanvas.connectToServer() && GameMIDlet.gameCanvas.uploadSave((byte)2)) {
                    if (GameCanvas.bestTime >= 400) {
                        if (!RaceScreen.unlocked[6]) {
                            GameCanvas.showMessage(GameMIDlet.langText[84]);
                        }
                        RaceScreen.unlocked[6] = true;
                        GameMIDlet.stateFlag = true;
                        GameMIDlet.saveGameState();
                    }
                    menuMode = 4;
                    GameCanvas.sceneIndex = (GameCanvas.records.length + 1) * 28;
                    RaceEngine.state = 5;
                    GameCanvas.lineOffset = 0;
                    RaceEngine.stopped = false;
                    return;
                }
                GameMIDlet.gameModel.showMainMenu();
                RaceEngine.state = 1;
                return;
            }
            case 101: {
                RaceEngine.state = -1;
                if (GameMIDlet.gameCanvas.connectToServer() && GameMIDlet.gameCanvas.uploadSave((byte)1)) {
                    if (GameCanvas.bestTime >= 400) {
                        if (!RaceScreen.unlocked[6]) {
                            GameCanvas.showMessage(GameMIDlet.langText[84]);
                        }
                        RaceScreen.unlocked[6] = true;
                        GameMIDlet.stateFlag = true;
                        GameMIDlet.saveGameState();
                    }
                    menuMode = 4;
                    GameCanvas.sceneIndex = (GameCanvas.records.length + 1) * 28;
                    RaceEngine.state = 5;
                    GameCanvas.lineOffset = 0;
                    RaceEngine.stopped = false;
                    return;
                }
                GameMIDlet.stateFlag = true;
                GameMIDlet.saveGameState();
                GameMIDlet.gameModel.showMainMenu();
                RaceEngine.state = 1;
                return;
            }
            case 21: {
                if (GameMIDlet.soundEnabled) {
                    GameMIDlet.soundEnabled = false;
                    // The record "son" is written after the flag flips, so it holds "1" or "0" for
                    // the new setting.
                    GameMIDlet.saveEncryptedRecord("son", (GameMIDlet.soundEnabled ? "1" : "0").getBytes());
                    SoundManager.getInstance().stopAll();
                    return;
                }
                GameMIDlet.soundEnabled = true;
                GameMIDlet.saveEncryptedRecord("son", (GameMIDlet.soundEnabled ? "1" : "0").getBytes());
                return;
            }
            case 110:
            case 111: {
                final boolean active;
                // The same option appears in menus 4 and 8, so both rows get the new label: 110
                // when active turns false, 111 when it turns true.
                if (GameMIDlet.active) {
                    RaceScreen.menuTable[4][2] = 110;
                    RaceScreen.menuTable[8][4] = 110;
                    active = false;
                }
                else {
                    RaceScreen.menuTable[4][2] = 111;
                    RaceScreen.menuTable[8][4] = 111;
                    active = true;
                }
                GameMIDlet.active = active;
                return;
            }
            case 108:
            case 109: {
                // As with the entry above, menus 4 and 8 show 108 while steerLocked is true and
                // 109 while it is false.
                if (RaceEngine.steerLocked) {
                    RaceScreen.menuTable[4][1] = 109;
                    RaceScreen.menuTable[8][2] = 109;
                    RaceEngine.steerLocked = false;
                    return;
                }
                RaceScreen.menuTable[4][1] = 108;
                RaceScreen.menuTable[8][2] = 108;
                RaceEngine.steerLocked = true;
                return;
            }
            case 28: {
                // With sessionFlagA set, a yes answer also calls requestTop, and a no clears both
                // update flags; either answer opens menu 13 (codes 86, 87 and 88). Without
                // sessionFlagA the race starts at once.
                if (GameMIDlet.sessionFlagA) {
                    if (ListPanel.run(GameMIDlet.langText[89], GameMIDlet.langText[3], RaceScreen.font, 0, 1, GameMIDlet.gameCanvas, 3) == 1) {
                        GameMIDlet.gameCanvas.requestTop();
                        pushMenu(13, 6);
                        previewModel = 1;
                        GameCanvas.resetWorld();
                        RaceEngine.state = 1;
                        RaceEngine.subMode = 0;
                        return;
                    }
                    GameMIDlet.gameCanvas.updateNewer = false;
                    GameMIDlet.gameCanvas.updateAuthorNewer = false;
                    RaceEngine.state = 1;
                    pushMenu(13, 6);
                    RaceEngine.subMode = 0;
                    previewModel = 1;
                    GameCanvas.resetWorld();
                    return;
                }
                confirmed = false;
                openGarage();
                return;
            }
            case 23: {
                RaceEngine.state = -1;
                // Leaves a race for the main menu, swapping race assets for game assets while
                // state is -1.
                GameMIDlet.gameCanvas.unloadRaceAssets();
                GameMIDlet.gameCanvas.loadGameAssets();
                RaceEngine.state = 1;
                GameMIDlet.gameModel.showMainMenu();
                return;
            }
            case 22: {
                GameMIDlet.stateFlag = true;
                GameMIDlet.saveGameState();
                return;
            }
            case 76: {
                if (RaceEngine.mode == 1) {
                    // Cycles the camera through modes 0, 1 and 2.
                    RaceEngine.camera.mode = (RaceEngine.camera.mode + 1) % 3;
                    return;
                }
                break;
            }
            case 78:
            case 79:
            case 80: {
                // raceIndex, cupIndex and rewardCup are set before the lock test, so a refused cup
                // still changes them.
                RaceScreen.raceIndex = item - 78;
                RaceScreen.cupIndex = RaceScreen.raceIndex;
                RaceScreen.rewardCup = RaceScreen.raceIndex;
                if (RaceScreen.circuitIndex < RaceScreen.raceIndex && !GameMIDlet.debugMode) {
                    break;
                }
                // Opens the car-choice screen without switching menus. The current menu is pushed
                // by hand, so back there pops straight to this menu, and the cursor starts on car
                // 7.
                RaceEngine.subMode = 4;
                ++stackTop;
                backStackMenu[stackTop] = (byte)menuId;
                backStackMode[stackTop] = (byte)menuMode;
                backStackFlags[stackTop] = hasTitle;
                backStackTitle[stackTop] = (byte)savedTitleIndex;
                selected = 7;
                return;
            }
            case 14: {
                RaceEngine.recording = false;
                // After the save is loaded, a non-zero trackIndex means a cup is in progress. The
                // player's mesh is then rebuilt with the same slot mapping as the track preview,
                // and that race's preview opens. Otherwise the cup menu appears.
                GameMIDlet.loadGameState(false);
                if (RaceScreen.trackIndex != 0) {
                    RaceScreen.cupIndex = RaceScreen.raceIndex;
                    RaceScreen.rewardCup = RaceScreen.raceIndex;
                    final int slot;
                    if (RaceScreen.selectedCar != 3) {
                        slot = ((RaceScreen.selectedCar < 4) ? RaceScreen.selectedCar : 3);
                    }
                    else {
                        slot = 2;
                    }
                    GameCanvas.rivalMeshes[slot] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche0" + (slot + 1))), null, GameCanvas.carTextures[RaceScreen.selectedCar]);
                    GameCanvas.playerCar = GameCanvas.rivalMeshes[slot];
                    menuMode = 2;
                    beginRace();
                    return;
                }
                pushMenuWithTitle(12, 6, 0);
                RaceEngine.state = 1;
                return;
            }
            case 2: {
                previewModel = 3;
                // Pushes menu 14 (codes 101 and 100) on GameMIDlet.gameModel, then sets menuId on
                // this instance.
                GameMIDlet.gameModel.pushMenu(14, 6);
                RaceEngine.state = 1;
                menuId = 14;
                return;
            }
            case 19: {
                ListPanel.run(GameMIDlet.langText[10], GameMIDlet.langText[19], RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 4);
                RaceEngine.state = 1;
                return;
            }
            case 13: {
                ListPanel.run(GameMIDlet.langText[25], GameMIDlet.langText[13], RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 4);
                RaceEngine.state = 1;
                return;
            }
            case 20: {
                RaceEngine.state = 0;
                RaceEngine.stopped = false;
                RaceEngine.recording = false;
                RaceEngine.subMode = RaceEngine.savedSubMode;
                // startTime is moved forward by raceTime before the saved sub-mode is restored.
                RaceEngine.startTime += RaceEngine.raceTime;
                return;
            }
            case 15: {
                RaceEngine.recording = false;
                // A yes answer clears money, progress, the chosen car and every car's points,
                // saves, and opens the cup menu. Any other answer returns to menu 3.
                if (ListPanel.run(GameMIDlet.langText[16], GameMIDlet.langText[3], RaceScreen.font, 0, 1, GameMIDlet.gameCanvas, 3) == 1) {
                    RaceScreen.money = 0;
                    RaceScreen.trackIndex = 0;
                    RaceScreen.raceLimit = 0;
                    RaceScreen.carTier = 0;
                    RaceScreen.playerPlace = 0;
                    RaceScreen.selectedCar = 0;
                    RaceScreen.circuitIndex = 0;
                    NetRequest.send(0L, 0, 1, 0);
                    for (int i = 0; i < RaceEngine.carPoints.length; ++i) {
                        RaceEngine.carPoints[i] = 0;
                    }
                    GameMIDlet.stateFlag = true;
                    GameMIDlet.saveGameState();
                    pushMenuWithTitle(12, 6, 0);
                    RaceEngine.state = 1;
                    return;
                }
                pushMenuWithTitle(3, 6, 0);
                RaceEngine.state = 1;
                return;
            }
            case 1: {
                previewModel = selected;
                pushMenuWithTitle(4, 6, 1);
                return;
            }
            case 0: {
                pushMenuWithTitle(3, 6, 0);
                RaceEngine.state = 1;
                return;
            }
            case 4: {
                previewModel = selected;
                // A yes answer opens the platform link and then stops the canvas with
                // GameMIDlet.state 3, the same exit as code 6. An exception instead returns to the
                // main menu.
                if (ListPanel.run(GameMIDlet.highScores[16], null, RaceScreen.font, 0, 1, GameMIDlet.gameCanvas, 3) == 1) {
                    RaceEngine.state = 1;
                    try {
                        GameCanvas.openPlatformLink();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        GameMIDlet.gameModel.showMainMenu();
                        RaceEngine.state = 1;
                        return;
                    }
                    GameCanvas.running = false;
                    GameMIDlet.state = 3;
                    return;
                }
                GameMIDlet.gameModel.showMainMenu();
                RaceEngine.state = 1;
                return;
            }
            case 5: {
                previewModel = selected;
                ListPanel.run(new StringBuffer().append(String.valueOf(GameMIDlet.langText[11])).append(" ").append(GameMIDlet.version).append(String.valueOf(GameMIDlet.langText[12])).toString().toCharArray(), GameMIDlet.langText[5], RaceScreen.font, 0, 0, GameMIDlet.gameCanvas, 4);
                RaceEngine.state = 1;
                return;
            }
            case 17: {
                pushMenuWithTitle(5, 6, 17);
                return;
            }
            case 6: {
                GameCanvas.running = false;
                GameMIDlet.state = 3;
                return;
            }
            case 7: {
                // From menu 5 the previous menu is restored; from any other menu the main menu
                // opens.
                if (menuId == 5) {
                    this.popMenu();
                }
                else {
                    GameMIDlet.gameModel.showMainMenu();
                }
                // For sound off, applySoundSetting runs before the flag is cleared, whereas code 8
                // sets the flag first.
                GameMIDlet.applySoundSetting();
                GameMIDlet.soundEnabled = false;
                SoundManager.getInstance().stopAll();
                return;
            }
            case 8: {
                if (menuId == 5) {
                    this.popMenu();
                }
                else {
                    // Unlike code 7, this opens the root menu without clearing the back stack.
                    this.pushMenuWithTitle(RaceScreen.rootIndex, 2, 122);
                }
                // The menu tune plays only when state is 1.
                if (RaceEngine.state == 1) {
                    SoundManager.getInstance().play(GameMIDlet.menuSoundId, false);
                }
                GameMIDlet.soundEnabled = true;
                GameMIDlet.applySoundSetting();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the prompt langText[9] above rows that start at y 110, the same value
     * computeListLayout uses for menu 2. Both arrows are drawn regardless of canScrollUp and
     * canScrollDown.
     */
    private void drawSoundQuestion(final Graphics g) {
        int rowY = 110;
        final int min = Math.min(this.scrollTop + 4, this.items.length);
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[9], 0, this.upArrowY - RaceScreen.font.spacing - RaceScreen.font.height, 176, 146, Graphics.HCENTER);
        for (int i = this.scrollTop; i < min; ++i) {
            if (i == this.selected) {
                fillGradientH(g, 0, rowY - this.cursorOffset, 176, 13, -2151123, -8978432);
            }
            g.setClip(0, 0, 176, 220);
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[this.items[i]], 0, rowY, 176, 146, Graphics.HCENTER);
            rowY += this.lineHeight;
        }
        drawTabs(g, this.menuMode);
        g.setClip(84, this.upArrowY, 9, 6);
        g.drawImage(RaceScreen.sprites, 84, this.upArrowY - 9, 0);
        g.setClip(84, this.downArrowY, 9, 6);
        g.drawImage(RaceScreen.sprites, 84, this.downArrowY - 14, 0);
    }
    
    /**
     * Paints a checkerboard band between y 72 and 149, framed by lines, then draws up to four rows
     * starting rowGap below its top.
     */
    public final void drawTrackList(final Graphics g) {
        g.setColor(-16777216);
        g.setClip(0, 72, 176, 77);
        drawCheckerboard(g);
        g.setClip(0, 0, 176, 220);
        g.drawLine(0, 71, 176, 71);
        g.drawLine(0, 150, 176, 150);
        g.setColor(-1);
        g.drawLine(0, 72, 176, 72);
        g.drawLine(0, 149, 176, 149);
        int rowY = 72 + rowGap;
        final int min = Math.min(this.scrollTop + 4, this.items.length);
        for (int i = this.scrollTop; i < min; ++i) {
            if (i == this.selected) {
                drawHighlightBar(g, rowY - this.baseOffset, 176);
            }
            // The fourth row is drawn as the sound entry, whatever items[3] holds: langText[21]
            // followed by langText[8] when sound is on or langText[7] when it is off.
            if (i == 3) {
                if (GameMIDlet.soundEnabled) {
                    RaceScreen.font.drawText(g, new StringBuffer().append(String.valueOf(GameMIDlet.langText[21])).append(" ").append(String.valueOf(GameMIDlet.langText[8])).toString().toCharArray(), 24, rowY, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    RaceScreen.font.drawText(g, new StringBuffer().append(String.valueOf(GameMIDlet.langText[21])).append(" ").append(String.valueOf(GameMIDlet.langText[7])).toString().toCharArray(), 24, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                RaceScreen.font.drawText(g, GameMIDlet.langText[this.items[i]], 24, rowY, Graphics.TOP | Graphics.LEFT);
            }
            rowY += this.lineHeight;
        }
    }
    
    /**
     * Clears the screen and, once background is loaded, draws it with the border strips and two
     * rules at y 19 and 200. Any exception silently ends the drawing.
     */
    public static void drawBackground(final Graphics g) {
        try {
            g.setClip(0, 0, 176, 220);
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 220);
            if (RaceScreen.background != null) {
                g.drawImage(RaceScreen.background, 0, 52, Graphics.TOP | Graphics.LEFT);
                g.drawImage(RaceScreen.borderImage, 0, 0, 0);
                g.drawImage(RaceScreen.borderImage, 0, 202, 0);
                g.setColor(-1);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 19, 176, 1);
                g.fillRect(0, 200, 176, 1);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Covers 6 columns by 7 rows of 32-pixel cells, 192 by 224 pixels, enough for the 176 by 220
     * screen. parity carries over between columns, and because each column has an odd number of
     * cells the colours also alternate across columns.
     */
    private static void drawCheckerboard(final Graphics g) {
        int x = 0;
        int y = 0;
        int parity = 0;
        for (int i = 0; i <= 5; ++i) {
            for (int j = 0; j <= 6; ++j) {
                g.setColor((parity != 0) ? -16777216 : -14540254);
                parity = ((parity == 0) ? 1 : 0);
                g.fillRect(x, y, 32, 32);
                y += 32;
            }
            y = 0;
            x += 32;
        }
    }
    
    /**
     * Places the eight cars along an arc, advancing the angle by 11 per car, using RaceEngine.sine
     * and cosine scaled by 142 and shifted right by 10. The selected car gets six cursor sprites
     * around it, and its name langText[63 + selected] is printed.
     */
    public final void drawRanking(final Graphics g) {
        drawBackground(g);
        int angleDeg = 90;
        g.setColor(-1);
        int frameY = 0;
        for (int i = 0; i < 8; ++i) {
            // cars are placed on an arc around the bottom right corner
            final int x = (int)(176L + (RaceEngine.sine(angleDeg << 10) * 142L >> 10));
            final int y = (int)(220L - (RaceEngine.cosine(angleDeg << 10) * 142L >> 10));
            angleDeg += 11;
            if (this.selected == i) {
                g.setClip(x - 12 - 30, y + 2 - 8, 6, 9);
                g.drawImage(RaceScreen.sprites, x - 12 - 30 - 0, y - 0 + 2 - 8, 0);
                g.setClip(x + 24 - 30, y + 2 - 8, 6, 9);
                g.drawImage(RaceScreen.sprites, x + 24 - 5 - 30, y - 0 + 2 - 8, 0);
                g.setClip(x - 4 - 30, y - 4 - 8, 8, 7);
                g.drawImage(RaceScreen.sprites, x - 4 - 36 - 30, y - 4 - 6 - 8, 0);
                g.setClip(x + 14 - 30, y - 4 - 8, 8, 7);
                g.drawImage(RaceScreen.sprites, x + 14 - 29 - 30, y - 4 - 6 - 8, 0);
                g.setClip(x + 14 - 30, y + 9 - 8, 8, 7);
                g.drawImage(RaceScreen.sprites, x + 14 - 29 - 30, y + 9 - 0 - 8, 0);
                g.setClip(x - 4 - 30, y + 9 - 8, 8, 7);
                g.drawImage(RaceScreen.sprites, x - 4 - 36 - 30, y + 9 - 0 - 8, 0);
            }
            g.setClip(x - 30, y - 8, 18, 12);
            // carImage is a vertical strip of 12-pixel frames, one per car, so frameY brings car
            // i's frame into the clip.
            g.drawImage(RaceScreen.carImage, x - 30, y - frameY - 8, 0);
            frameY += 12;
        }
        g.setClip(71, 124, 105, 63);
        g.drawImage(RaceScreen.shadowImage, 71, 124, 0);
        RaceScreen.font.drawText(g, GameMIDlet.langText[63 + this.selected], 13, 36, 0);
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[71], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
        drawTabs(g, 3);
    }
    
    /**
     * Wraps text for the 66-pixel description window. If the text is taller than 66 pixels, it is
     * re-wrapped 14 pixels narrower to leave room for a scroll bar at x 170, 62 high, with its top
     * at 164 - 31 + 1 = 134. With height 9 and spacing 2, seven lines take 7 * 11 - 2 = 75 pixels
     * and scroll.
     */
    private void setText(final char[] text) {
        this.textWidth = 176;
        wrapLines = RaceScreen.font.wrap(text, textWidth);
        final int textHeight = wrapLines.length * (RaceScreen.font.height + RaceScreen.font.spacing) - RaceScreen.font.spacing;
        this.text = text;
        scrollPos = 0;
        if (textHeight > 66) {
            this.scrollable = true;
            this.scrollPad = 4;
            this.textWidth = 176 - this.scrollPad - 10;
            this.wrapLines = RaceScreen.font.wrap(text, this.textWidth);
            this.scrollBarX = 170;
            this.scrollBarHeight = 62;
            this.scrollBarY = 164 - (this.scrollBarHeight >> 1) + 1;
        }
        else {
            this.scrollable = false;
        }
        // pageLines is counted after any re-wrap, and a text of exactly pageLines lines does not
        // scroll. With a line step of 11, pageLines is 6.
        pageLines = 66 / (RaceScreen.font.height + RaceScreen.font.spacing);
        if (pageLines == wrapLines.length) {
            this.scrollable = false;
        }
    }
    
    /**
     * Spins the loaded track by 45 per frame about a tilted axis and renders it. It then repaints
     * only the area from y 116 down, so the 3D view stays in the upper part, and draws the circuit
     * name and description below it.
     */
    public final void drawTrackScreen(final Graphics g) {
        drawBackground(g);
        spin += 45;
        world.transform.setIdentity();
        world.transform.rotate(4096, 0, 0, 600);
        world.transform.rotate(0, 0, 4096, -spin);
        world.transform.translate(0, -800, -8000);
        Renderer.begin(g);
        Renderer.light.setColor(32, 32, 32);
        Renderer.setLit(true);
        Renderer.setNearPlane(2000);
        Renderer.setFarPlane(10000);
        try {
            RaceEngine.track.drawAll();
            Renderer.end(g);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        g.drawImage(RaceScreen.borderImage, 0, 0, 0);
        // This clip keeps the following background repaint below y 116.
        g.setClip(0, 116, 176, 116);
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(RaceScreen.background, 0, 52, Graphics.TOP | Graphics.LEFT);
        g.drawImage(RaceScreen.borderImage, 0, 0, 0);
        g.drawImage(RaceScreen.borderImage, 0, 202, 0);
        g.setColor(-1);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 19, 176, 1);
        g.fillRect(0, 200, 176, 1);
        g.setColor(-16777216);
        g.fillRect(0, 18, 176, 1);
        g.setClip(0, 0, 176, 220);
        fillGradientH(g, 0, 116, 176, 13, -2151123, -8978432);
        g.setClip(0, 131, this.textWidth + 5, 66);
        if (this.scrollable) {
            RaceScreen.font.drawLines(g, this.text, this.wrapLines, 0, 131 - this.scrollPos % (RaceScreen.font.height + RaceScreen.font.spacing), this.textWidth, Graphics.HCENTER, this.scrollPos / (RaceScreen.font.height + RaceScreen.font.spacing), this.pageLines + 1);
            g.setClip(0, 0, 176, 220);
            final int trackHeight = this.scrollBarHeight - 2;
            g.setColor(-1);
            g.drawRect(this.scrollBarX - 1 - 1, this.scrollBarY, 5, trackHeight - 1);
            g.setColor(-16777216);
            // The thumb height is the visible share of the track: 56 * 66 / (10 * 11) = 33 for ten
            // 11-pixel lines. Its y runs from scrollBarY + 3 at scrollPos 0 to 23 pixels lower on
            // the last page.
            final int thumbHeight = (trackHeight - 4) * 66 / (this.wrapLines.length * (RaceScreen.font.height + RaceScreen.font.spacing));
            g.setColor(-1);
            g.fillRect(this.scrollBarX, this.scrollPos * (trackHeight - 4 - thumbHeight) / ((this.wrapLines.length - this.pageLines) * (RaceScreen.font.height + RaceScreen.font.spacing)) + this.scrollBarY + 1 + 2, 2, thumbHeight);
        }
        else {
            g.setClip(0, 0, 176, 220);
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[54 + RaceScreen.trackIndex], 0, 129, 176, 71, Graphics.VCENTER | Graphics.HCENTER);
        }
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[62], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[46 + RaceScreen.trackIndex], 0, 116, 176, 11, Graphics.VCENTER | Graphics.HCENTER);
        drawTabs(g, this.menuMode);
    }
    
    /**
     * Shows the selected car with its stat bars, next-upgrade prices, money and a star rating,
     * marks the cursor row, and turns the car on a turntable.
     */
    public final void drawCarTuning(final Graphics g) {
        drawBackground(g);
        g.setClip(84, 92, 9, 6);
        g.drawImage(RaceScreen.sprites, 84, 83, 0);
        g.setClip(84, 190, 9, 6);
        g.drawImage(RaceScreen.sprites, 84, 176, 0);
        fillGradientH(g, 0, 101, 176, 13, -2151123, -8978432);
        g.setColor(-1);
        int lineY = 122;
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i <= 4; ++i) {
            g.fillRect(0, lineY, 176, 1);
            lineY += 16;
        }
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[32 + RaceScreen.selectedCar], 0, 101, 176, 11, Graphics.VCENTER | Graphics.HCENTER);
        RaceScreen.font.drawTextBox(g, GameMIDlet.langText[45], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
        int rowY = 122;
        for (int j = 0; j < 4; ++j) {
            if (RaceScreen.upgradeLevels[RaceScreen.selectedCar][j] < 3) {
                // Prints the price of the next level, or "-" once three levels are owned.
                RaceScreen.font.drawTextBox(g, String.valueOf(upgradeCosts[j * 3 + RaceScreen.upgradeLevels[RaceScreen.selectedCar][j]]).toCharArray(), 138, rowY, 38, 16, Graphics.VCENTER | Graphics.RIGHT);
            }
            else {
                RaceScreen.font.drawTextBox(g, "-".toCharArray(), 138, rowY, 38, 16, Graphics.VCENTER | Graphics.RIGHT);
            }
            rowY += 16;
        }
        RaceScreen.font.drawTextBox(g, new StringBuffer().append(String.valueOf(GameMIDlet.langText[44])).append(String.valueOf(RaceScreen.money)).toString().toCharArray(), 2, 184, 84, 16, Graphics.VCENTER | Graphics.LEFT);
        int starX = 142;
        // Stars rise with the car index: car * 3 / 7 gives 0 for cars 0 to 2, 1 for cars 3 and 4,
        // 2 for cars 5 and 6, and 3 for car 7. Filled stars are followed by empty ones up to
        // three.
        RaceScreen.ratingStars = RaceScreen.selectedCar * 3 / 7;
        for (int k = 0; k < RaceScreen.ratingStars; ++k) {
            g.setClip(starX, 188, 11, 9);
            g.drawImage(RaceScreen.sprites, starX - 11, 188, 0);
            starX += 11;
        }
        for (int l = RaceScreen.ratingStars; l < 3; ++l) {
            g.setClip(starX, 188, 11, 9);
            g.drawImage(RaceScreen.sprites, starX - 9, 179, 0);
            starX += 11;
        }
        rowY = 0;
        for (int stat = 0; stat < 4; ++stat) {
            g.setClip(0, 0, 176, 220);
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[40 + stat], 7, 122 + rowY, 55, 11, Graphics.VCENTER | Graphics.LEFT);
            rowY += 16;
        }
        int pipY = 127;
        int pipX = 66;
        for (int stat = 0; stat < 4; ++stat) {
            // Each stat row draws base pips, then upgrade pips, 6 pixels apart from x 66, then
            // outlined boxes up to ten. A base of 6 with two levels gives 8 pips and 2 boxes.
            for (int n8 = 0; n8 < RaceScreen.baseStats[RaceScreen.selectedCar * 4 + stat]; ++n8) {
                g.setClip(pipX, pipY, 7, 7);
                g.drawImage(RaceScreen.sprites, pipX - 26, pipY - 13, 0);
                pipX += 6;
            }
            for (int n9 = 0; n9 < RaceScreen.upgradeLevels[RaceScreen.selectedCar][stat]; ++n9) {
                g.setClip(pipX, pipY, 7, 7);
                g.drawImage(RaceScreen.sprites, pipX - 20, pipY - 13, 0);
                pipX += 6;
            }
            final int filledPips = (pipX - 66) / 6;
            g.setColor(-1);
            g.setClip(0, 0, 176, 220);
            for (int n11 = filledPips; n11 < 10; ++n11) {
                g.drawRect(pipX, pipY, 6, 6);
                pipX += 6;
            }
            pipX = 66;
            pipY += 16;
        }
        // Row 0 puts the cursor around the car name; rows 1 to 4 put it around the stat row at 126
        // + (selected - 1) * 16.
        if (this.selected == 0) {
            g.setClip(42, 103, 6, 9);
            g.drawImage(RaceScreen.sprites, 42, 103, 0);
            g.setClip(128, 103, 6, 9);
            g.drawImage(RaceScreen.sprites, 123, 103, 0);
        }
        else {
            g.setClip(56, 126 + (this.selected - 1) * 16, 6, 9);
            g.drawImage(RaceScreen.sprites, 56, 126 + (this.selected - 1) * 16, 0);
            g.setClip(132, 126 + (this.selected - 1) * 16, 6, 9);
            g.drawImage(RaceScreen.sprites, 127, 126 + (this.selected - 1) * 16, 0);
        }
        g.setClip(0, 0, 176, 220);
        Renderer.begin(g);
        Renderer.setLit(true);
        Renderer.setNearPlane(2000);
        Renderer.setFarPlane(10000);
        // Java's % keeps the sign, so angle runs 0, -3, ..., -357 and back to 0. rotation maps 360
        // degrees to 4096 units (368640 = 360 * 1024), so -90 gives -1024.
        this.angle = (this.angle - 3) % 360;
        final int rotation = this.angle * 1024 * 4096 / 368640;
        final int slot;
        if (RaceScreen.selectedCar != 3) {
            slot = ((RaceScreen.selectedCar < 4) ? RaceScreen.selectedCar : 3);
        }
        else {
            slot = 2;
        }
        // The slot's mesh is rebuilt with the selected car's textures on each frame, using the
        // same slot mapping as the track preview.
        GameCanvas.rivalMeshes[slot] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceEngine.toMeshFile("coche0" + (slot + 1))), null, GameCanvas.carTextures[RaceScreen.selectedCar]);
        try {
            GameCanvas.rivalMeshes[slot].posture.setIdentity();
            GameCanvas.rivalMeshes[slot].posture.translate(0, 1100, 2000);
            GameCanvas.rivalMeshes[slot].posture.rotate(0, 4096, 0, rotation);
            GameCanvas.rivalMeshes[slot].update();
            Renderer.end(g);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (RaceScreen.selectedCar != 0 && !RaceScreen.unlocked[RaceScreen.selectedCar - 1]) {
            g.drawImage(RaceScreen.lockIcon, 68, 33, 0);
        }
        drawTabs(g, 6);
    }
    
    /**
     * Zeroes every car's championship points.
     */
    private static void clearPoints() {
        for (int i = 0; i < RaceEngine.carPoints.length; ++i) {
            RaceEngine.carPoints[i] = 0;
        }
    }
    
    /**
     * rankOrder must hold this race's finishing order on entry: place i earns scores[i] for car
     * rankOrder[i]. rankResults then overwrites rankOrder with the order by total points and sets
     * playerPlace, and the race time is sent and cleared.
     */
    private void applyResults() {
        for (int i = 0; i < RaceEngine.carPoints.length; ++i) {
            RaceEngine.carPoints[rankOrder[i]] += RaceScreen.scores[i];
        }
        rankResults();
        // Index 0 of carPoints is the player's running total.
        GameCanvas.score = RaceEngine.carPoints[0];
        GameMIDlet.setLevelState(GameCanvas.score, GameCanvas.cup0Time, GameCanvas.cup1Time, GameCanvas.cup2Time);
        NetRequest.send(GameCanvas.raceTime, 0, 0, 0);
        GameCanvas.raceTime = 0L;
    }
    
    /**
     * Selection sort of the eight cars by RaceEngine.carPoints, highest first, written into
     * rankOrder. Each pass starts from the highest-index car not yet placed and switches only on a
     * strictly greater value. So among equal totals, the car with the higher index is ranked
     * ahead. Car 0 is the player, and its 1-based position is copied to the ticker.
     */
    private static void rankResults() {
        int best = 0;
        for (int i = 0; i < RaceScreen.rankTaken.length; ++i) {
            RaceScreen.rankTaken[i] = false;
        }
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 8; ++k) {
                if (!RaceScreen.rankTaken[k]) {
                    best = k;
                }
            }
            // Worked tie: if cars 1 and 2 share the top total and car 7 is lower, the scan from
            // car 0 switches to car 1 but not to car 2, so car 1 is placed first. The
            // highest-index untaken car wins a tie only when it holds the top total itself.
            for (int l = 0; l < 8; ++l) {
                if (RaceEngine.carPoints[l] > RaceEngine.carPoints[best] && !RaceScreen.rankTaken[l]) {
                    best = l;
                }
            }
            RaceScreen.rankTaken[best] = true;
            RaceScreen.rankOrder[j] = (byte)best;
            // ticker.position is 1-based and playerPlace is 0-based.
            if (best == 0) {
                GameMIDlet.ticker.position = j + 1;
                RaceScreen.playerPlace = j;
            }
        }
    }
    
    /**
     * Lists eight places at 20-pixel steps from y 30. In subMode 1 it shows the race, with each
     * place's lap time and the points it earned. Otherwise it shows "--:--:--" and each car's
     * total points, in rankOrder.
     */
    public final void drawStandings(final Graphics g) {
        drawBackground(g);
        g.setColor(-1);
        int rowY = 30;
        if (RaceEngine.subMode == 1) {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[81], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
        }
        else {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[27], 0, 0, 176, 18, Graphics.VCENTER | Graphics.HCENTER);
        }
        for (int i = 0; i < 8; ++i) {
            int iconCar;
            // The player's row gets a filled background and shows the icon of selectedCar instead
            // of rankOrder[i].
            if (i == GameMIDlet.ticker.position - 1) {
                g.setColor(-65536);
                g.fillRect(0, rowY, 176, 20);
                g.setColor(-1);
                iconCar = RaceScreen.selectedCar;
            }
            else {
                iconCar = RaceScreen.rankOrder[i];
            }
            g.fillRect(0, rowY, 176, 1);
            g.setClip(RaceScreen.iconX, 3 + rowY, 45, 12);
            // barImage holds 12-pixel icons stacked by car index.
            g.drawImage(RaceScreen.barImage, RaceScreen.iconX, 3 + rowY - iconCar * 12, 0);
            if (i != 8) {
                // The place cell's colour comes from carFlags for the row index. A value other
                // than 0, 1 or 2 keeps colour -1, set earlier.
                switch (RaceEngine.carFlags[i]) {
                    case 0: {
                        g.setColor(-16776961);
                        break;
                    }
                    case 1: {
                        g.setColor(-65536);
                        break;
                    }
                    case 2: {
                        g.setColor(-16711936);
                        break;
                    }
                }
                g.fillRect(RaceScreen.columnX[0], rowY + 1, RaceScreen.columnX[1] - RaceScreen.columnX[0], 18);
                g.setColor(-1);
                if (RaceEngine.subMode == 1) {
                    // Lap times are read in thousandths: minutes, then seconds, then hundredths.
                    final int minutes = RaceEngine.lapTimes[RaceScreen.rankOrder[i]] / 1000 / 60;
                    // For example, 83456 gives 1, 23 and 45, which twoDigits then formats.
                    final int seconds = RaceEngine.lapTimes[RaceScreen.rankOrder[i]] / 1000 % 60;
                    final int hundredths = RaceEngine.lapTimes[RaceScreen.rankOrder[i]] % 1000 / 10;
                    final String twoDigits = RaceEngine.twoDigits(minutes);
                    final String twoDigits2 = RaceEngine.twoDigits(seconds);
                    final String twoDigits3 = RaceEngine.twoDigits(hundredths);
                    g.setClip(0, 0, 176, 220);
                    RaceScreen.font.drawTextBox(g, new StringBuffer().append(twoDigits).append(":").append(twoDigits2).append(":").append(twoDigits3).toString().toCharArray(), RaceScreen.columnX[1], rowY, RaceScreen.columnX[2] - RaceScreen.columnX[1], 19, Graphics.VCENTER | Graphics.HCENTER);
                    // Points earned for place i in this race.
                    final byte points = (i <= 7) ? RaceScreen.scores[i] : 0;
                    RaceScreen.font.drawTextBox(g, String.valueOf(points).toCharArray(), RaceScreen.columnX[2], rowY, 176 - RaceScreen.columnX[2], 19, Graphics.VCENTER | Graphics.HCENTER);
                }
                else {
                    g.setClip(0, 0, 176, 220);
                    RaceScreen.font.drawTextBox(g, "--:--:--".toCharArray(), RaceScreen.columnX[1], rowY, RaceScreen.columnX[2] - RaceScreen.columnX[1], 19, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip(0, 0, 176, 220);
                    RaceScreen.font.drawTextBox(g, String.valueOf(RaceEngine.carPoints[RaceScreen.rankOrder[i]]).toCharArray(), RaceScreen.columnX[2], rowY, 176 - RaceScreen.columnX[2], 19, Graphics.VCENTER | Graphics.HCENTER);
                }
                g.setClip(0, 0, 176, 220);
                RaceScreen.font.drawTextBox(g, String.valueOf(i + 1).toCharArray(), RaceScreen.columnX[0], rowY, RaceScreen.columnX[1] - RaceScreen.columnX[0], 19, Graphics.VCENTER | Graphics.HCENTER);
                for (int j = 0; j < RaceScreen.columnX.length; ++j) {
                    g.fillRect(RaceScreen.columnX[j], rowY, 1, 20);
                }
            }
            rowY += 20;
        }
        g.fillRect(0, rowY, 176, 1);
        drawTabs(g, 2);
    }
    
    /**
     * Draws the current list menu over the background with an optional title, row separators, the
     * highlight and per-menu marks, then the soft keys, arrows and a rotating 3D preview. Menu 2
     * uses its own layout.
     */
    public final void drawGame(final Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (this.menuId == 2) {
            drawCheckerboard(g);
            this.drawSoundQuestion(g);
            return;
        }
        drawBackground(g);
        if (hasTitle) {
            RaceScreen.font.drawTextBox(g, GameMIDlet.langText[savedTitleIndex], 0, 0, 176, 14, Graphics.VCENTER | Graphics.HCENTER);
        }
        int rowY = topY + 0;
        final int min = Math.min(this.scrollTop + 4, this.items.length);
        fillGradient(g, 0, rowY - 2, 176, 1, -3355444, -16777216, 15);
        for (int i = this.scrollTop; i < min; ++i) {
            fillGradient(g, 0, rowY + 14 - 3, 176, 1, -3355444, -16777216, 15);
            if (i == this.selected) {
                this.drawHighlight(g, rowY - this.cursorOffset);
            }
            // In menu 13, rows 1 and 2 get a check mark while newer data is flagged for them.
            if (this.menuId == 13) {
                switch (i) {
                    case 1: {
                        if (GameMIDlet.gameCanvas.updateNewer) {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(RaceScreen.checkImage, 160, rowY + 0, 0);
                        }
                        break;
                    }
                    case 2: {
                        if (GameMIDlet.gameCanvas.updateAuthorNewer) {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(RaceScreen.checkImage, 160, rowY + 0, 0);
                        }
                        break;
                    }
                }
            }
            RaceScreen.font.drawText(g, GameMIDlet.langText[this.items[i]], 24, rowY, Graphics.TOP | Graphics.LEFT);
            // Cups above circuitIndex are marked as not yet open.
            if (this.menuId == 12 && RaceScreen.circuitIndex < i) {
                g.drawImage(RaceScreen.warnImage, 160, rowY, 0);
            }
            rowY += this.lineHeight;
        }
        drawTabs(g, this.menuMode);
        this.drawArrows(g);
        // On the root menu, the preview model follows the highlighted row through slotTable.
        // Elsewhere it shows the model remembered in previewModel.
        final int model = (this.menuId != RaceScreen.rootIndex) ? this.previewModel : RaceScreen.slotTable[0][this.selected];
        g.setClip(0, 0, 176, 220);
        Renderer.begin(g);
        Renderer.reset();
        Renderer.setLit(true);
        Renderer.setNearPlane(2000);
        Renderer.setFarPlane(10000);
        final int rotation = this.angle * 1024 * 4096 / 368640;
        // Any exception while drawing the preview, such as an empty carModels entry, is ignored.
        try {
            RaceScreen.carModels[model].posture.setIdentity();
            RaceScreen.carModels[model].posture.translate(0, 700, 1000);
            RaceScreen.carModels[model].posture.rotate(0, 4096, 0, rotation);
            RaceScreen.carModels[model].update();
            Renderer.end(g);
        }
        catch (Exception ex) {}
        // Menu 13 never keeps model 0 as its preview.
        if (this.menuId == 13 && this.previewModel == 0) {
            this.previewModel = 1;
        }
    }
    
    // draws the sprite column by column, each shifted along a sine wave
    private void drawWave(final Graphics g, final int x, final int y) {
        // Each of the 10 one-pixel columns of tick is clipped and moved by cosine(36864 * (i +
        // waveOffset)) >> 10. Raising waveOffset once per call shifts the wave along by one column
        // each frame.
        for (int i = 0; i < 10; ++i) {
            final int waveY = (int)(y + (RaceEngine.cosine(36864 * (i + this.waveOffset)) >> 10));
            g.setClip(x + i, waveY, 1, 6);
            g.drawImage(RaceScreen.tick, x, waveY, Graphics.TOP | Graphics.LEFT);
            this.waveAngle = (this.waveAngle + 1) % 360;
        }
        ++this.waveOffset;
    }
    
    /**
     * Despite the name, the colour changes row by row, which gives a vertical blend. Because >>
     * binds tighter than &, each channel is shifted down before masking. t is the row's position
     * scaled by 1024: at height 13, row 6 gives 6144 / 13 = 472. MIDP's setColor ignores the top
     * byte, so the blended alpha has no effect.
     */
    public static void fillGradientH(final Graphics g, final int x, final int y, final int width, final int height, final int fromColor, final int toColor) {
        final int fromBlue = 0xFF & fromColor;
        final int fromGreen = 0xFF & fromColor >> 8;
        final int fromRed = 0xFF & fromColor >> 16;
        final int fromAlpha = 0xFF & fromColor >> 24;
        final int toBlue = 0xFF & toColor;
        final int toGreen = 0xFF & toColor >> 8;
        final int toRed = 0xFF & toColor >> 16;
        final int toAlpha = 0xFF & toColor >> 24;
        g.setClip(x, y, width, height);
        for (int row = y; row < y + height; ++row) {
            final int t = (row - y << 10) / height;
            g.setColor(RaceEngine.lerp(fromAlpha, toAlpha, t) << 24 | RaceEngine.lerp(fromRed, toRed, t) << 16 | RaceEngine.lerp(fromGreen, toGreen, t) << 8 | RaceEngine.lerp(fromBlue, toBlue, t));
            g.fillRect(x, row, width, 1);
        }
    }
    
    /**
     * Fills vertical strips step pixels wide, each in one colour, blending across the width. A
     * larger step gives fewer, wider bands. The last strip may run past x + width and is cut by
     * the clip.
     */
    public static void fillGradient(final Graphics g, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, final int step) {
        final int fromBlue = 0xFF & fromColor;
        final int fromGreen = 0xFF & fromColor >> 8;
        final int fromRed = 0xFF & fromColor >> 16;
        final int fromAlpha = 0xFF & fromColor >> 24;
        final int toBlue = 0xFF & toColor;
        final int toGreen = 0xFF & toColor >> 8;
        final int toRed = 0xFF & toColor >> 16;
        final int toAlpha = 0xFF & toColor >> 24;
        g.setClip(x, y, width, height);
        for (int col = x; col < x + width; col += step) {
            final int t = (col - x << 10) / width;
            g.setColor(RaceEngine.lerp(fromAlpha, toAlpha, t) << 24 | RaceEngine.lerp(fromRed, toRed, t) << 16 | RaceEngine.lerp(fromGreen, toGreen, t) << 8 | RaceEngine.lerp(fromBlue, toBlue, t));
            g.fillRect(col, y, step, height);
        }
    }
    
    /**
     * A 14-pixel bar between two 1-pixel lines at y - 2 and y + 15, blended in the opposite
     * direction to the row separators. shake widens the strips.
     */
    private static void drawHighlightBar(final Graphics g, final int y, final int width) {
        fillGradient(g, 0, y - 2, width, 1, -8978432, -2151123, 15 + RaceScreen.shake);
        fillGradient(g, 0, y, width, 14, -8978432, -2151123, 15 + RaceScreen.shake);
        fillGradient(g, 0, y + 14 + 1, width, 1, -8978432, -2151123, 15 + RaceScreen.shake);
    }
    
    /**
     * Same as drawHighlightBar at full width, plus the wave sprite at x 3, indent pixels below the
     * bar's top.
     */
    private void drawHighlight(final Graphics g, final int y) {
        fillGradient(g, 0, y - 2, 176, 1, -8978432, -2151123, 15 + RaceScreen.shake);
        fillGradient(g, 0, y, 176, 14, -8978432, -2151123, 15 + RaceScreen.shake);
        fillGradient(g, 0, y + 14 + 1, 176, 1, -8978432, -2151123, 15 + RaceScreen.shake);
        drawWave(g, 3, y + this.indent);
    }
    
    // returns -1 while the circuit goes on, 0 when the next circuit opens, 1 when the season ends
    private static int advanceCircuit() {
        // The next cup opens only when the finished cup is the newest open one, another cup
        // exists, and the player is at most third. Finishing cup 0 in second place with
        // circuitIndex 0 sets circuitIndex to 1 and returns 0. Finishing an older cup returns 1.
        // Both cases restart trackIndex at 0.
        ++RaceScreen.trackIndex;
        if (RaceScreen.trackIndex < RaceScreen.circuitLayouts[RaceScreen.cupIndex].length) {
            return -1;
        }
        RaceScreen.trackIndex = 0;
        if (RaceScreen.circuitIndex + 1 < 3 && RaceScreen.cupIndex == RaceScreen.circuitIndex && GameMIDlet.ticker.position <= 3) {
            ++RaceScreen.circuitIndex;
            return 0;
        }
        return 1;
    }
    
    static {
        columnX = new int[] { 58, 74, 135 };
        RaceScreen.topY = 52;
        RaceScreen.rowGap = 6;
        // (58 >> 1) - 22 = 7.
        iconX = (RaceScreen.columnX[0] >> 1) - 22;
        RaceScreen.rootIndex = 0;
        final String[] languageLabels = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" };
        final String[] languageNames = { "ENGLISH", "FRAN\u00ef\u00bf\u00bdAIS", "DEUTSCH", "ITALIANO", "ESPA\u00ef\u00bf\u00bdOL" };
        // Row 0 maps the eight main-menu rows to carModels 0 to 7 in order.
        RaceScreen.slotTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 5, 6, 7 }, { 0, 1, 2, 4, 5, 6, 7 }, { 0, 1, 2, 3, 5, 6, 7 }, { 0, 1, 2, 3, 5, 6, 7 } };
        // Rows are menu ids. For example, row 3 holds codes 14 and 15, row 12 the three cups 78 to
        // 80, row 13 the entries 86 to 88, and row 8 the in-race menu whose back key resumes the
        // race.
        RaceScreen.menuTable = new short[][] { { 27, 28, 1, 2, 4, 3, 5, 6 }, { 0, 1, 2, 3, 4 }, { 7, 8 }, { 14, 15 }, { 17, 108, 111 }, { 7, 8 }, { 0, 1, 2, 3, 4 }, { 19, 13 }, { 20, 76, 108, 21, 111, 23 }, { 27, 28, 1, 3, 5, 6 }, { 27, 28, 1, 4, 3, 5, 6 }, { 0, 1, 2, 3, 4 }, { 78, 79, 80 }, { 86, 87, 88 }, { 101, 100 }, { 27, 28, 1, 2, 3, 5, 6 }, { 0, 1, 2, 3, 4 }, { 7, 8 }, { 14, 15 } };
        RaceScreen.upgradeLevels = new byte[8][4];
        RaceScreen.sortMode = 0;
        RaceScreen.rankOrder = new byte[8];
        RaceScreen.rankTaken = new boolean[8];
        RaceScreen.unlocked = new boolean[7];
        RaceScreen.hasTitle = false;
        Image.createImage(176, 2);
        RaceScreen.trackModels = new TextureHolder[3];
        RaceScreen.carModels = new ModelInstance[8];
        RaceScreen.money = 0;
        RaceScreen.playerPlace = 0;
        RaceScreen.ratingStars = 2;
        RaceScreen.backStackMenu = new byte[4];
        RaceScreen.panelOpenTime = 0L;
        RaceScreen.shake = 0;
        RaceScreen.shakeTime = 0L;
        RaceScreen.shakeDelay = 100;
        RaceScreen.engineTune = 0;
        RaceScreen.gearTune = 0;
        // These values are the circuit file numbers that beginRace loads.
        circuitLayouts = new byte[][] { { 0, 1, 2, 3 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5, 6, 7 } };
    }
}
