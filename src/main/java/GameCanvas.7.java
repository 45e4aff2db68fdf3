import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All screen state is static, so every handler and instance shares one copy. The 176 and 220
 * literals in the draw calls match the default screenWidth and screenHeight.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean defaultSave;
    private static int lastMenuPos;
    private static Image[] images;
    public static SpriteFont[] sprites2;
    private static SpriteFont[] mapSprites;
    public static int[] layerOffsets;
    public static SpriteFont backgroundSprite;
    public static int currentIndex;
    public static GameWorld actorManager;
    private static String currentText2;
    private static int subState;
    private static int subStep;
    private static boolean needsRedraw2;
    public static int currentLevel;
    private static int difficulty;
    private static int saveFlagB;
    private static boolean menuEntered;
    private static boolean active;
    private static boolean busy2;
    public static int cursorX;
    public static int cursorY;
    public static int screenId;
    private static int pendingScene;
    private static int progressSub;
    private static boolean fadeOut;
    private static boolean musicEnabled;
    private static boolean loadDone;
    private static int[] flagTable;
    private static int[] colorBuffer;
    private static int[] backMenuIds;
    private static int[] itemIdsE;
    private static byte[] textData;
    public static int[] activeIds;
    public static int nextState;
    private static boolean blocked;
    private static boolean exitRequested;
    private static String lastLabel;
    public static Image backgroundImage;
    private static int[] loadOrder;
    private static int[] buttonOrder;
    private static int[] menuTableA;
    private static int[] menuTableB;
    private static final int[] cursorLinks;
    private static final int[] defaultIds;
    private static int[] cursorRow;
    private static int[] cursorCol;
    private static int[] flags;
    private static int[] indexMap;
    private static int[] cachedBlocks;
    private static int menuIndex;
    private static int listOffset;
    private static int itemCount;
    private static int listVisible;
    private static int pendingAction2;
    private int lastSelection;
    private static boolean autoDemo;
    private static boolean confirmPending;
    private static int dialogState;
    private static int dialogCode;
    private static String hintText2;
    private static int dialogResult;
    private static int dialogTarget;
    private static boolean flashing;
    private static short[][][] guiLayers;
    private static Animator[] cursors;
    private static boolean canContinue;
    static int fadeTimer;
    static boolean debugMode;
    private static Animator bgSprite;
    private static Animator bottomOverlay;
    public static boolean gameOver;
    private static int fadeAlpha;
    private static int bottomEdge;
    private static int lineCount2;
    private static int[] difficultyInfoIds;
    private static short[] savedStageData;
    private static byte[] bankIndexTable;
    private static int transitionLength;
    private static int transitionStart;
    public static boolean fastMode;
    private static boolean inBattle;
    private static int elapsedSeconds;
    private static int menuPhase;
    private static int phaseIdle;
    private static int phaseAction;
    private static int lastCursorPos;
    private static boolean backPressed;
    private int exitDelay;
    private static boolean pendingSwap;
    private static int popupHeight;
    private static Animator[] dialogButtons;
    private static Animator[] menuItems2;
    private static int animStage;
    private static int modeStart;
    private static int modeEnd;
    private static int actionLeft;
    static int lastMenuChoice;
    private static boolean hasShownCredits;
    public static Graphics screenGraphics = null;
    static int pendingMenuIndex;
    private static boolean forceRedraw;
    static int screenWidth = 176;
    static int screenHeight = 220;
    private static MIDlet midlet;
    static int frameDelta;
    static int[][] layerParams;

    private static void loadVersionText(String s) {
        // Wrapping to 146 pixels happens before formatMessage is given the MIDlet-Version
        // property, so the inserted text is not counted in that width.
        currentText2 = sprites2[116].wrapText(s, 146);
        currentText2 = formatMessage(currentText2, new String[] {
                midlet.getAppProperty("MIDlet-Version")
        });
        sprites2[116].setMode(0);
        sprites2[116].drawWrapped(currentText2, 176, false);
        lineCount2 = SpriteFont.widths[0];
        for (int z = 0; z < 2000; z++) {
            // SpriteFont.widths is a shared static array; savedStageData keeps this layout, and
            // drawScene later hands it to drawText. Both arrays need at least 2000 entries.
            savedStageData[z] = SpriteFont.widths[z];
        }
    }

    private static void advanceScript() {
        for (int i = 0; i < activeIds.length; i++) {
            switch (activeIds[i]) {
                case 140:
                    bottomEdge += 120;
                    break;
                case 141:
                    bottomEdge += 60;
                    break;
                case 153:
                    // loadOrder holds pairs, so half its length is the entry count. activeIds
                    // {140, 141, 7} adds 120 + 60 + 1 = 181.
                    bottomEdge += loadOrder.length >> 1;
                    break;
                default:
                    ++bottomEdge;
                    break;
            }
        }
    }

    private static void drawScene() {
        if (backgroundSprite != null) {
            int x = guiLayers[3][3][2];
            int y = guiLayers[3][3][3];
            int w = guiLayers[3][3][5];
            int h = guiLayers[3][3][6];
            screenGraphics.setColor(0x00FFFFFF);

            fillRect(screenGraphics, 0, y - 2, w, 2);
            fillRect(screenGraphics, 0, y + h, w, 2);
            int step = backgroundSprite.segmentWidth(bankIndexTable[currentIndex]);
            // The clip keeps the scrolled background inside the band between the two white lines.
            setClip(screenGraphics, 0, y, w, h, true);

            // bring the scroll offset back into the first tile
            while ((x + step) < 0) {
                // The loop ends only when step is positive. x = -250 with step 100 goes to -150
                // and stops at -50, so x ends no more than one step below zero.
                x += step;
            }

            // These five levels draw the background from its left edge and ignore the scroll
            // offset.
            if (currentLevel == 9 || currentLevel == 10 || currentLevel == 1 || currentLevel == 2 || currentLevel == 5) {
                drawImageRegion(backgroundImage, 0, 0, 176, backgroundImage.getHeight(), 0, 0, 0, 20);
            } else {
                if (x < 0) {
                    // With a negative x, one copy is enough while the image reaches 176 pixels
                    // past column -x. Otherwise a second piece taken from the image start is
                    // placed after the first.
                    if ((-x + 176) < backgroundImage.getWidth()) {
                        drawImageRegion(backgroundImage, -x, 0, 176, backgroundImage.getHeight(),
                                0, 0, 0, 20);
                    } else {
                        drawImageRegion(backgroundImage, -x, 0, x + 176, backgroundImage.getHeight(),
                                0, 0, 0, 20);
                        drawImageRegion(backgroundImage, 0, 0, -x, backgroundImage.getHeight(), 0, x + 176,
                                0, 20);
                    }
                } else {
                    // A positive x shifts the image right, and the gap on the left is filled from
                    // the image's last x columns. For x = 30 that is the final 30 columns.
                    drawImageRegion(backgroundImage, 0, 0, 176 - x, backgroundImage.getHeight(),
                            0, x, 0, 20);
                    if (x > 0) {
                        drawImageRegion(backgroundImage, backgroundImage.getWidth() - x, 0, x, backgroundImage
                                .getHeight(), 0, 0, 0, 20);
                    }
                }
            }

            // A countdown kept in the layout table, stopped at zero.
            if (guiLayers[3][2][14] > 0) {
                guiLayers[3][2][14]--;
            }

            // Falls by one per drawn frame and then holds at 175.
            fadeAlpha--;
            if (fadeAlpha < 175) {
                fadeAlpha = 175;
            }
            // Only the low 8 bits of fadeAlpha survive the shift into the alpha byte, over black
            // RGB: 200 gives 0xC8000000.
            fillArea(0, y, h, (fadeAlpha << 24) & 0xff000000);

            int lineY = y;
            setClip(screenGraphics, 0, lineY, w, h, true);
            x = guiLayers[3][2][2];
            y = guiLayers[3][2][3];
            sprites2[116].setMode(0);
            sprites2[116].drawText(screenGraphics, currentText2, savedStageData, x, y, 0,
                    999, 3, -1, false);
            sprites2[116].setMode(0);
            // The clip goes back to the full screen before the difficulty strings are drawn.
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            x = guiLayers[3][0][2];
            y = guiLayers[3][0][3];
            sprites2[117].setMode(1);
            sprites2[117].drawString(screenGraphics, (new StringBuffer(getString2(
                    defaultIds[difficulty]))).toString(), x, y, 3);

            // The names are swapped here: lclBtm receives the x coordinate from entry 2 and x
            // receives the y coordinate from entry 3, as the drawString argument order shows.
            int lclBtm = guiLayers[3][1][2];
            x = guiLayers[3][1][3];
            String text = (new StringBuffer(getString2(
                    difficultyInfoIds[difficulty])))
                    .toString();
            sprites2[117].drawString(screenGraphics, text, lclBtm, x, 3);
        }
    }

    /**
     * Cases 0, 1 and 2 prepare, update and paint; case 3 drops the level's data and every sprite
     * not kept by loadOrder.
     */
    private static void handleMenuState(int state) {

        switch (state) {
            case 0:
                subState = 1;
                subStep = 0;
                prepareStage(5, false);
                inBattle = false;
                setPendingActions(-1, -1, false);
                break;
            case 1:

                updateCinematic();

                GameWorld.update();
                if (inBattle) {
                    int k;
                    if ((k = findReleasedKey()) == 5 || k == 11) {
                        handleKey(19);
                        requestRedraw(6);
                    }
                    needsRedraw2 = true;
                }
                setPendingActions(-1, -1, false);
                break;

            case 2:
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                GameWorld.render();

                if (elapsedSeconds >= 26 && elapsedSeconds <= 26 + transitionLength) {
                    // Interpolates from transitionStart at second 26 down to 100 at second 26 +
                    // transitionLength. With start 300, length 4 and second 28 this gives 300 -
                    // 200 * 2 / 4 = 200. Multiplying before dividing keeps integer precision, and
                    // transitionLength must be non-zero because second 26 always enters this
                    // branch.
                    int progress = transitionStart - (transitionStart - 100) * (elapsedSeconds - 26) / transitionLength;

                    GameWorld u1 = GameWorld.getEntity(14);
                    // The flag and the layerParams[13][1] override are set only around this one
                    // draw and cleared right after it.
                    setFlag(13, false);
                    layerParams[13][1] = progress;
                    sprites2[112].drawImage(screenGraphics, 1, u1.posX, u1.posY, 0, 0, 0);
                    clearFlag(13, false);

                } else if (elapsedSeconds >= 26) {
                    GameWorld u1 = GameWorld.getEntity(14);
                    sprites2[112].drawImage(screenGraphics, 1, u1.posX, u1.posY, 0, 0, 0);
                }
                drawTransition(screenGraphics);

                // Bit 9 of the clock flips every 512 ms, so the text shows for 512 ms and then
                // hides for 512 ms.
                if (inBattle && (System.currentTimeMillis() & 512) != 0) {
                    drawStatusText(49, 0, 1, 0, 0);
                }
                break;
        }

        // Checked for every state, after the update or paint above and before the teardown of
        // state 3.
        if (canContinue) {
            showScreen(0, true);
        }

        switch (state) {
            case 3:
                fastMode = false;
                GameWorld.reset();
                GameWorld.levelData = null;
                actorManager = null;
                GameWorld.tileMap = null;
                GameWorld.loaded = true;
                GameWorld.ready = false;
                GameWorld.chunks = null;
                GameWorld.sceneData = null;
                GameWorld.spriteData = null;
                GameWorld.stateData = null;
                GameWorld.animData = null;
                GameWorld.selectedId = -1;
                GameWorld.selectedSlot = -1;
                GameWorld.hpVisible = false;
                GameWorld.hudEnabled = true;
                fadeTimer = 0;
                debugMode = false;
                GameWorld.fullFlag = false;
                GameWorld.pauseFlag = false;
                gameOver = false;
                clearPlayers();

                Animator.resetSlot(0);
                Animator.resetSlot(1);
                Animator.resetSlot(2);

                GameWorld.fullScreen = null;
                // Each cache is released before its slot is nulled; once the reference is gone its
                // cache can no longer be released.
                for (int i = 0; i < mapSprites.length; i++) {
                    if (mapSprites[i] != null) {
                        mapSprites[i].releaseCache();
                        mapSprites[i] = null;
                    }
                }
                if (backgroundSprite != null) {
                    backgroundSprite.releaseCache();
                    backgroundSprite = null;
                }
                System.gc();

                // release every sprite that is not in the persistent load list
                for (int i = 0; i < 115; i++) {
                    // Only slots below 115 are examined, so sprites2[116], [117] and [124] to
                    // [127] are never released here.
                    if (sprites2[i] != null) {
                        boolean doNothing = false;
                        // loadOrder holds pairs with a sprite index in each even slot; a sprite
                        // listed there is kept.
                        for (int j = 0; j < loadOrder.length >> 1; j++) {
                            if (i == loadOrder[j << 1]) {

                                doNothing = true;
                                break;
                            }
                        }
                        if (!doNothing) {
                            sprites2[i].releaseCache();
                            sprites2[i] = null;
                        }
                    }
                }
                bgSprite = null;
                bottomOverlay = null;
                clearTransitionState();
                resetOverlays();
                GameWorld.clear();
                System.gc();
                System.gc();
                break;
        }
    }

    private void handleMainMenu(int state) {
        switch (state) {
            case 0:
                // Seven cursors, with cursors[menuIndex + 1] belonging to list entry menuIndex, so
                // slot 0 never follows the list. Slots 0, 4 and 5 use sprite 127 at (120, 140);
                // the rest use sprite 124 at (120, 160).
                cursors = new Animator[7];
                lastMenuChoice = -1;
                pendingSwap = false;
                menuEntered = true;
                short[][] gx = guiLayers[2];

                for (int i = 0; i < cursors.length; i++) {
                    if (i == 0 || 4 == i) {
                        cursors[i] = new Animator(sprites2[127], 120, 140);
                    } else if (5 == i) {
                        cursors[i] = new Animator(sprites2[127], 120, 140);
                    } else {
                        cursors[i] = new Animator(sprites2[124], 120, 160);
                    }
                    int frame = 0;
                    // Slot 1 starts on frame 13 when saveFlagB is above 0 or defaultSave is false.
                    // Slot 5 stays on frame 0, and the others take column 6 of their layout row.
                    if (i == 1 && (saveFlagB > 0 || !defaultSave)) {
                        frame = 13;
                    } else if (i != 5) {
                        frame = gx[i][6];
                    }
                    cursors[i].setFrame(frame, -1);
                }
                actionLeft = 0;
                menuIndex = indexMap[0];

                int frameIdx;

                // Highlight frame for the starting entry: 9 for entry 0 when saveFlagB is 0 and
                // defaultSave is set, 1 for entry 3, otherwise 9 + 6 * (index + 1). Entry 1 gets
                // 21.
                if ((menuIndex + 1) == 1 && saveFlagB == 0 && defaultSave) {
                    frameIdx = 9;

                } else if ((menuIndex + 1) == 4) {
                    frameIdx = 1;

                } else {
                    frameIdx = 9 + (menuIndex + 1) * 6;
                }
                cursors[menuIndex + 1].setFrame(frameIdx, -1);
                setMenuMode(1);
                if (canContinue && !isSlotActive(0)) {
                    showScreen(0, true);
                }
                if (!busy2) {
                    buttonOrder = menuTableA;
                } else {
                    buttonOrder = menuTableB;
                }
                setListItems(0, buttonOrder, 3);
                setPendingActions(2, 0, false);

                needsRedraw2 = true;
                menuPhase = phaseIdle;

                backPressed = false;
                needsRedraw2 = true;

                exitDelay = 0;
                break;

            case 3:
                lastMenuPos = menuIndex;
                break;

            case 1:
                if (canContinue && !isSlotActive(0)) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex) {
                    }
                    showScreen(0, true);
                }
                if (menuPhase == phaseIdle) {
                    int k;
                    if ((k = findReleasedKey()) == 1 || k == 8) {
                        lastSelection = menuIndex;
                        // entries with the high bit set are disabled and skipped
                        do {
                            // Stepping above entry 0 keeps entry 0 and moves listOffset to
                            // itemCount - listVisible, floored at 0. With 8 items and 5 visible
                            // that is 3. The loop needs at least one entry without the high bit to
                            // end.
                            menuIndex--;
                            if (menuIndex < listOffset) {
                                listOffset--;
                            }
                            if (menuIndex < 0) {
                                menuIndex++;
                                int top = itemCount - listVisible;
                                listOffset = top < 0 ? 0 : top;
                            }
                        } while ((cachedBlocks[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
                        // On screen 6, leaving entry 87 upward is undone. Setting lastSelection to
                        // -1 also skips the cursor frame update below.
                        if (screenId == 6) {
                            switch (buttonOrder[lastSelection]) {
                                case 87:
                                    menuIndex = lastSelection;
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        needsRedraw2 = true;
                    }

                    if (k == 2 || k == 14) {
                        lastSelection = menuIndex;

                        do {
                            // Stepping past the last entry keeps the last entry and resets
                            // listOffset to 0.
                            menuIndex++;
                            if (menuIndex > (listOffset + listVisible - 1)) {
                                ++listOffset;
                            }

                            if (menuIndex == itemCount) {
                                menuIndex--;
                                listOffset = 0;

                            }
                        } while ((cachedBlocks[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
                        // Leaving downward is undone from 78 always, from 75 when busy2 is false,
                        // and from 81 when active is false.
                        if (screenId == 6) {
                            switch (buttonOrder[lastSelection]) {
                                case 75:
                                    if (!busy2) {
                                        menuIndex = lastSelection;
                                        lastSelection = -1;

                                    }
                                    break;
                                case 78:
                                    menuIndex = lastSelection;
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    if (!active) {
                                        menuIndex = lastSelection;
                                        lastSelection = -1;

                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        needsRedraw2 = true;
                    }

                    if (screenId == 6) {
                        if (k == 3 || k == 10) {
                            lastSelection = menuIndex;
                            // Left moves from 81 to the previous entry and right moves from 73 to
                            // the next. Every other button cancels the sideways move by clearing
                            // lastSelection.
                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                    lastSelection = -1;
                                    break;
                                case 75:
                                    lastSelection = -1;
                                    break;
                                case 78:
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    menuIndex--;
                                    handleKey(18);
                                    break;
                                case 87:
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (k == 4 || k == 12) {
                            lastSelection = menuIndex;
                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                    menuIndex++;
                                    handleKey(18);
                                    break;
                                case 75:
                                    lastSelection = -1;
                                    break;
                                case 78:
                                    lastSelection = -1;
                                    break;
                                case 81:
                                    lastSelection = -1;
                                    break;
                                case 87:
                                    lastSelection = -1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (lastSelection != -1) {
                            handleKey(18);
                            int frame = -1;

                            // Only list entries 0 to 3 (cursor slots 1 to 4) get idle and
                            // highlight frames, from columns 6 and 8 of their layout rows. Entry 0
                            // uses 13 and 18 instead when saveFlagB is above 0 or defaultSave is
                            // false. If the new entry is past 3, frame keeps the value chosen for
                            // the old one.
                            if ((lastSelection + 1) <= 4) {
                                if (lastSelection + 1 == 1 && (saveFlagB > 0 || !defaultSave)) {
                                    frame = 13;
                                } else {
                                    frame = guiLayers[2][(lastSelection + 1)][6];
                                }
                                cursors[lastSelection + 1].setFrame(frame, -1);
                            }
                            if ((menuIndex + 1) <= 4) {
                                if ((menuIndex + 1) == 1 && (saveFlagB > 0 || !defaultSave)) {
                                    frame = 18;
                                } else {
                                    frame = guiLayers[2][(menuIndex + 1)][8];
                                }

                            }

                            cursors[menuIndex + 1].setFrame(frame, 1);

                        }
                    }
                    lastSelection = -1;
                }
                int pressed = findReleasedKey();
                if (confirmPending) {
                    confirmPending = false;
                    subStep = 0;
                    subState = 1;

                    // Confirming dialog 50 sets backPressed and enters the action phase, so the
                    // later dispatch runs with pendingMenuIndex cleared.
                    if (dialogCode == 50 && dialogResult == 1) {
                        menuPhase = lastCursorPos;
                        backPressed = true;
                        menuPhase = phaseAction;
                    }
                    setMenuMode(1);
                } else if (menuPhase == phaseIdle) {
                    switch (pressed) {
                        case 18:
                        case 5:
                        case 11:

                            menuPhase = phaseAction;
                            int frame = -1;

                            switch (buttonOrder[menuIndex]) {
                                case 73:
                                case 75:
                                case 78:
                                case 81:
                                    frame = guiLayers[2][(1 + menuIndex)][7];
                                    break;
                                case 87:
                                    // Entry 87 sets pendingSwap only when saveFlagB is 0 or less
                                    // and defaultSave is set; otherwise it plays frame 17.
                                    if (saveFlagB <= 0 && defaultSave) {
                                        pendingSwap = true;
                                        frame = guiLayers[2][(1 + menuIndex)][7];
                                    } else {
                                        frame = 17;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            refreshMenuItem(0);
                            cursors[menuIndex + 1].setFrame(frame, 1);
                            handleKey(19);
                            break;
                        case 19:

                            // Back opens dialog 50; its answer is read on a later frame through
                            // confirmPending and dialogCode.
                            pendingAction2 = 2;
                            subStep = 0;
                            showItemText(50, 0, false, false);
                            refreshMenuItem(1);
                            handleKey(17);
                            autoDemo = true;
                            break;
                        default:
                            break;
                    }
                } else if (menuPhase == phaseAction) {
                    // The action phase lasts one frame. It advances every cursor among slots 1 to
                    // 3 except the chosen one, or all of them after back, and then hands over to
                    // lastCursorPos.
                    menuPhase = lastCursorPos;
                    for (int i = 1; i < 4; i++) {
                        if ((menuIndex + 1) != i || backPressed) {
                            cursors[i].setFrame(cursors[i].frame + 1, 1);
                        }
                    }
                } else if (exitDelay > 6) {

                    if (backPressed) {
                        pendingMenuIndex = -1;
                    }
                    switch (buttonOrder[menuIndex]) {
                        case 73:
                            requestRedraw(39);
                            indexMap[0] = menuIndex;

                            break;
                        case 75:
                            requestRedraw(44);
                            indexMap[0] = 0;
                            sendCommand(0);
                            break;
                        case 78:
                            requestRedraw(45);
                            indexMap[0] = 0;
                            sendCommand(0);
                            break;
                        case 81:
                            requestRedraw(9);
                            indexMap[0] = menuIndex;
                            break;
                        case 87:
                            sendCommand(0);
                            // difficulty comes from saveFlagB and indexes cursorLinks, defaultIds
                            // and difficultyInfoIds, so it must be in range for all three.
                            difficulty = saveFlagB;
                            currentLevel = cursorLinks[difficulty];
                            nextState = 16;
                            activeIds = flagTable;
                            requestRedraw(4);
                            indexMap[0] = menuIndex;
                            break;
                        default:
                            break;
                    }
                } else {
                    exitDelay++;
                }

                for (int i = 0; i < cursors.length; i++) {
                    if (cursors[i] != null) {
                        if (4 == i && cursors[i].isFinished()) {
                            cursors[i].setFrame(cursors[i].frame, -1);
                        } else {
                            // A finished cursor on a frame where (frame - 12) % 6 == 0 steps back
                            // 3 frames to loop, so 18 goes to 15. Java's remainder is also 0 for
                            // frames 6 and 0, so they match too. Slot 4 instead holds its frame
                            // once finished.
                            if (((cursors[i].frame - 12) % 6 == 0) && cursors[i].isFinished()) {
                                cursors[i].setFrame(cursors[i].frame - 3, -1);

                            } else {
                                cursors[i].advance(frameDelta);
                            }
                        }
                    }
                }
                updateFade(true);
                break;
            case 4:
                if (autoDemo) {
                    dialogResult = 0;

                    needsRedraw2 = true;
                }
                if (canContinue && !isSlotActive(0)) {
                    showScreen(0, true);
                }
                break;

            case 2:
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, 220);
                paintLayer(2);
                break;
        }
    }

    private void handleSaveMenu(int state) {
        switch (state) {
            case 0:
                actionLeft = 0;
                menuIndex = indexMap[4];
                initCursors(49);
                setPendingActions(2, 0, false);
                setListItems(4, cursorRow, 3);
                if (saveFlagB == 0 && defaultSave && !hasShownCredits) {
                    startCinematic(88, false);
                }
                layoutMenu(menuIndex);
                subState = 1;
                subStep = 0;
                needsRedraw2 = true;
                if (canContinue && !isSlotActive(0)) {
                    showScreen(0, true);
                }
                updateItems();
                break;

            case 3:
                indexMap[4] = menuIndex;
                if (pendingScene == 4) {
                    // Leaving for scene 4 drops sprites 124 and 127. handleMainMenu state 0 builds
                    // its cursors from these slots, so they must be loaded again before it runs.
                    sprites2[124].releaseCache();
                    sprites2[124] = null;
                    sprites2[127].releaseCache();
                    sprites2[127] = null;
                }
                cursors = null;
                menuItems2 = null;

                break;
            case 4:
                if (autoDemo) {
                    dialogResult = 0;
                    needsRedraw2 = true;
                }
                if (canContinue && !isSlotActive(0)) {
                    showScreen(0, true);
                }
                break;

            case 1:
                if (canContinue && !isSlotActive(0)) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex) {
                    }
                    showScreen(0, true);
                }
                if (animStage == 0) {
                    if (confirmPending) {
                        confirmPending = false;
                        subStep = 0;
                        subState = 1;
                        // Confirming dialog 111 resets the save, shows text 112 and re-runs state
                        // 0, so the list and cursors are rebuilt.
                        if (dialogCode == 111 && dialogResult == 1) {
                            resetSave(true);
                            String s2 = (new StringBuffer(getString2(112)))
                                    .toString();
                            dialogState = 0;
                            flashing = false;
                            dialogCode = -1;
                            hintText2 = s2;
                            currentText2 = sprites2[117].wrapText(
                                    hintText2, 166);
                            sprites2[117].measureText(currentText2,
                                    null);
                            dialogTarget = SpriteFont.lineTotal;
                            layoutText(false);
                            needsRedraw2 = true;
                            actionLeft = 0;
                            startCinematic(88, false);
                            handleSaveMenu(0);
                            autoDemo = true;
                        }
                    } else {
                        handleNavigation();
                        int key;
                        if ((key = findReleasedKey()) != -1) {
                            if (key == 18 || key == 5 || key == 11) {
                                refreshMenuItem(0);
                                // the low 28 bits hold the entry's text id
                                if ((cachedBlocks[menuIndex] & 0xfffffff) == 88) {
                                    showItemText(111, 0, false, false);
                                    pendingAction2 = 2;
                                    subStep = 0;
                                    autoDemo = true;
                                } else {
                                    // Ids 30 and 36 go straight to modeEnd with progressSub 1 or
                                    // 4. Ids 84, 82 and 57 first advance the items and wait in
                                    // modeStart until isStageComplete.
                                    if ((cachedBlocks[menuIndex] & 0xfffffff) == 30) {
                                        progressSub = 1;
                                        animStage = modeEnd;
                                    } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 36) {
                                        progressSub = 4;
                                        animStage = modeEnd;
                                    } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 84) {
                                        advanceItems();
                                        animStage = modeStart;
                                    } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 82) {
                                        advanceItems();
                                        animStage = modeStart;
                                    } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 57) {
                                        advanceItems();
                                        animStage = modeStart;
                                    }
                                }
                                handleKey(19);
                            } else if (key == 19) {
                                handleKey(17);
                                backPressed = true;

                                refreshMenuItem(1);
                                advanceItems();
                                animStage = modeStart;
                            }
                        }
                    }
                    updateFade(true);
                } else if (animStage == modeStart) {
                    if (isStageComplete()) {
                        animStage = modeEnd;
                    }
                } else if (animStage == modeEnd) {
                    // The early return also skips clearKeyStates for this frame.
                    if (backPressed) {
                        requestRedraw(6);
                        return;
                    }
                    if ((cachedBlocks[menuIndex] & 0xfffffff) != 88) {
                        if ((cachedBlocks[menuIndex] & 0xfffffff) == 30) {
                            progressSub = 1;
                            requestRedraw(11);
                        } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 36) {
                            progressSub = 4;
                            requestRedraw(11);
                        } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 84) {
                            requestRedraw(17);
                        } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 82) {
                            requestRedraw(17);
                        } else if ((cachedBlocks[menuIndex] & 0xfffffff) == 57) {
                            requestRedraw(14);
                        }
                    }
                }
                clearKeyStates();
                break;
            case 2:
                if (needsRedraw2 || forceRedraw) {
                    paintLayer(6);
                    if (!autoDemo) {
                        drawMenuText(cachedBlocks);
                    }

                    // The flag stays set after painting, so this screen repaints on every frame.
                    needsRedraw2 = true;
                }
                break;
        }
    }

    private static void buildButtons(int height) {
        popupHeight = height;
        dialogButtons = new Animator[2];
        if (dialogButtons[0] == null || dialogButtons[1] == null) {
            // && binds tighter than ||, so this test reads as screenId == 39 or screenId == 9.
            // Those screens move the top button 15 pixels down.
            if (screenId != 42 && screenId == 39 || screenId == 9) {
                dialogButtons[0] = new Animator(sprites2[125], 88,
                        ((220 - height) >> 1) + 15);
            } else {
                // The buttons sit at x 88, half the 176-pixel width, on the top and bottom edges
                // of a popup centred in the 220-pixel height. A height of 100 puts them at 60 and
                // 160.
                dialogButtons[0] = new Animator(sprites2[125], 88, (220 - height) >> 1);
            }
            dialogButtons[0].setFrame(32, -1);
            dialogButtons[1] = new Animator(sprites2[125], 88, ((height + 220) >> 1));
            dialogButtons[1].setFrame(33, -1);
        }
    }
}
