import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas class, used for custom drawing
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Font[] sprites2;
    public static Game game;
    /**
     * transitionType is -1 when no transition runs. cursorY counts down frames from
     * transitionLength2, and every ratio below divides by transitionLength2, so it must be nonzero
     * while a transition is active.
     */
    public static int transitionType;
    public static int cursorY;
    public static int transitionLength2;
    private static int flashCount;
    private static int bottomMessageId;
    private static int[] table;
    private static final String[] texts;
    private static byte[] rawData;
    private static String cachedText;
    private static int[] entries;
    private static int[] indices;
    private static boolean canRetry;
    private static boolean enabled;
    private static final int maxSlots;
    private static int[] offsets;
    private static int[] lengths;
    private static int[] sizes;
    static int selection;
    public static int mode;
    public static boolean fastMode;
    static boolean cinematicPlaying;
    private static boolean battleOn;
    private static int tileRows;
    private static int sideDelay;
    private static int altDelay;
    private static int[] dialogSlotA;
    private static int[] unitFacings;
    private static int[] unitTimers;
    private static int[] unitPositions;
    private static int[] unitOffsets;
    private static short[][] unitQueues;
    private static int[] pointsA;
    private static int[] pointsB;
    private static int[] unitTextWidths;
    private static int[] unitLevels;
    private static int[] dialogIds;
    private static int[] dialogArgsA;
    private static int[] dialogArgsB;
    private static boolean bossPhase;
    private static int idleTicks;
    private static int modalTimer;
    private static int cinematicTimer;
    private static int dialogCursor;
    private static int headerWidth;
    private static int[] menuPosY;
    private static final int[] defaultPos;
    private static Animator hpBar;
    private static Animator mpBar;
    private static final int bonusY;
    private static int hpMaxPx;
    private static int pivotY;
    private static int pivotX;
    private static int pivotBonus;
    private static int fadeLevel;
    private static short[][] unitBuffers;
    public static String currentText;
    private static int cursorOffsetX;
    public static int screenState;
    static Animator hintBox;
    static boolean hintShown;
    private static int cameraY;
    private static int cameraTimer;
    private static boolean cameraMoved;
    private static int[] fadePixels;
    private static byte phase2;
    public static Graphics screenGraphics = null;
    static int frameDelta;

    /**
     * Scrolls and reveals the text of a dialog unit; on key press skips ahead
     * or advances to the next dialog entry.
     **/
    private static void updateUnit(int unit) {
        pointsA[unit] = Game.approach(pointsA[unit], pointsB[unit], 1, 2);
        if (!battleOn) {
            return;
        }
        // The line pitch is font height plus line gap. unitPositions counts lines, so the target
        // scroll offset is lines times pitch.
        int ypos = unitPositions[unit] * (sprites2[116].getHeight() + sprites2[116].getLineGap());
        unitOffsets[unit] = Game.approachStep(unitOffsets[unit], ypos, 0, 1, 2);
        // The reveal counter advances by 2 only after both the scroll offset and the panel
        // position have settled.
        if (unitOffsets[unit] == ypos && pointsA[unit] == pointsB[unit]) {
            unitTimers[unit] += 2;
        }
        if (unitQueues[unit] != null) {
            // Only (unitLevels + 1) * tileRows lines belong to the pages shown so far, capped at
            // the line count stored in unitQueues[unit][0]. Unit 2 always shows every line.
            int completed = (unitLevels[unit] + 1) * tileRows;
            int toDraw = Math.min(completed, unitQueues[unit][0]);
            int textLen = unitTextWidths[unit];
            if (unit == 2) {
                toDraw = unitQueues[unit][0];
            }
            // unitQueues keeps three shorts per line after its count at index 0, so toDraw * 3 - 2
            // is the first entry for the last shown line. The timer is capped there, plus the
            // characters that wrap inserted.
            if (unitTimers[unit] > unitQueues[unit][toDraw * 3 - 2] + textLen) {
                unitTimers[unit] = unitQueues[unit][toDraw * 3 - 2] + textLen;
                // idleTicks grows only while the page is fully shown. Any frame still revealing
                // text resets it.
                idleTicks += frameDelta;
            } else {
                idleTicks = 0;
            }
            // Outside boss phase a page turns by itself after 2500 idle ticks. The offset jumps
            // straight to the new page rather than scrolling. The raised cap then resets idleTicks
            // on the next frame.
            if (!bossPhase && idleTicks > 2500 && toDraw != unitQueues[unit][0]) {
                unitLevels[unit]++;
                unitPositions[unit] += tileRows;
                unitOffsets[unit] = unitPositions[unit] * (sprites2[116].getHeight() + sprites2[116].getLineGap());
            }
        }

        // Outside boss phase no keys are read. The active unit closes the dialog once fully shown
        // and held past the limit, which is fadeLevel for unit 2 and 2500 ticks otherwise.
        if (!bossPhase) {
            if (unit == dialogArgsB[dialogCursor]) {
                if (unitTimers[unit] == unitQueues[unit][unitQueues[unit][0] * 3 - 2] + unitTextWidths[unit]) {
                    modalTimer += frameDelta;
                    int modallim = 2500;
                    if (unit == 2) {
                        modallim = fadeLevel;
                    }
                    if (modalTimer > modallim) {
                        cinematicTimer = 0;
                        battleOn = false;
                        pointsB[0] = defaultPos[0];
                        pointsB[1] = defaultPos[1];
                    }
                }
            }
            return;
        }
        int rayNOBT = findJustPressedKey();
        boolean end = false;
        // Key 19 on message 5 skips the whole sequence. end stays true, so the active unit's block
        // below also runs as if confirmed. With cinematicTimer now 0, that block takes the closing
        // path.
        if (bottomMessageId == 5 && rayNOBT == 19) {
            if (canRetry) {
                refreshSlot(19, maxSlots);
            }
            cinematicPlaying = true;
            end = true;
            cinematicTimer = 0;
            battleOn = false;
            pointsB[0] = 330;
            pointsB[1] = -110;
        }
        if (unit == dialogArgsB[dialogCursor]) {
            // The first confirm finishes revealing the current page. The next confirm turns the
            // page if lines remain, and otherwise moves on to the next dialog entry.
            if (end || rayNOBT == 11 || rayNOBT == 5) {
                if (canRetry) {
                    handleKey(18);
                }
                end = true;
                int completed = (unitLevels[unit] + 1) * tileRows;
                int toDraw = Math.min(completed, unitQueues[unit][0]);
                int textLen = unitTextWidths[unit];
                if (unit == 2) {
                    toDraw = unitQueues[unit][0];
                }
                if (unitTimers[unit] < unitQueues[unit][toDraw * 3 - 2] + textLen) {
                    unitTimers[unit] = unitQueues[unit][toDraw * 3 - 2] + textLen;
                    end = false;
                } else {
                    if (toDraw != unitQueues[unit][0]) {
                        end = false;
                        unitLevels[unit]++;
                        unitPositions[unit] += tileRows;
                        unitOffsets[unit] = unitPositions[unit] * (sprites2[116].getHeight() + sprites2[116].getLineGap());
                    }
                }
                if (end) {
                    dialogCursor++;
                    // cinematicTimer is compared here as the number of dialog entries. Reaching it
                    // closes the dialog and moves both panels to (330, -110).
                    if (dialogCursor >= cinematicTimer) {
                        cinematicTimer = 0;
                        battleOn = false;
                        if (Game.options.isEnabled()) {
                            refreshView();
                        }
                        pointsB[0] = 330;
                        pointsB[1] = -110;
                    } else {
                        initUnit();
                    }
                }
            }
        }

    }

    /**
     * Prepares the slot named by dialogArgsB[dialogCursor] for the current entry and resets its
     * reveal, scroll and page state.
     */
    private static void initUnit() {
        int xlim = dialogArgsB[dialogCursor];
        unitTimers[xlim] = 0;
        unitPositions[xlim] = 0;
        unitOffsets[xlim] = 0;
        dialogSlotA[xlim] = dialogIds[dialogCursor];
        unitFacings[xlim] = dialogArgsA[dialogCursor];
        int pity = 120;
        // A negative facing means no portrait is drawn, so the text gets the wider 150 px wrap.
        // drawUnit must use the same widths, or unitTextWidths would not match the text it draws.
        if (unitFacings[xlim] < 0) {
            pity = 150;
        }
        currentText = sprites2[116].wrap(new StringBuffer(getString2(dialogSlotA[xlim])).toString(), pity);
        // This is the number of characters wrap inserted, used as slack when capping the reveal
        // counter.
        unitTextWidths[xlim] = currentText.length() - new StringBuffer(getString2(dialogSlotA[xlim])).toString().length();
        unitQueues[xlim] = sprites2[116].splitLines(new StringBuffer(getString2(dialogSlotA[xlim])).toString(), pity, false);
        pointsB[xlim] = menuPosY[xlim];
        int total;
        // The line data, one count plus three shorts per line, is copied into a per-unit buffer.
        // The buffer grows only when too small and is never shrunk, and it must already be
        // allocated.
        if ((total = unitQueues[xlim][0] * 3 + 1) > unitBuffers[xlim].length) {
            unitBuffers[xlim] = new short[total];
        }
        for (int dy = 0; dy < total; dy++) {
            unitBuffers[xlim][dy] = unitQueues[xlim][dy];
        }
        // From here unitQueues shares the buffer, so the next initUnit for this unit overwrites
        // it.
        unitQueues[xlim] = unitBuffers[xlim];
        unitLevels[xlim] = 0;
        if (xlim == 2) {
            // The height of unit 2's panel covers all its lines. In boss phase bonusY adds room
            // below the text, where drawUnit places mpBar.
            pivotBonus = pivotY = unitQueues[xlim][0] * (sprites2[116].getHeight() + sprites2[116].getLineGap());
            if (bossPhase) {
                pivotBonus += bonusY;
            }
        }
    }

    private static void drawUnit(int i) {
        // Unit 2 takes its height, y and clip height from the pivot fields. The other units take
        // them from headerWidth, pointsA and hpMaxPx.
        int pileH = headerWidth;
        int pileY = pointsA[i];
        int pileY1 = hpMaxPx;
        if (i == 2) {
            pileH = pivotBonus;
            pileY = pivotX;
            pileY1 = pivotY;
        }

        if (!battleOn) {
            return;
        }
        // Regular panels are hidden while unit 2 is the active one, and skipped when fully off the
        // 220 px screen.
        if (i != 2 && dialogArgsB[dialogCursor] != 2) {
            if (pileY + pileH > 0 && pileY < 220) {
                drawPanel(88, pileY, pileH);
            }
        }
        if (i == 2) {
            if (dialogArgsB[dialogCursor] == 2) {
                drawPanel(88, pileY, pileH);
            }
        }

        if (dialogSlotA[i] >= 0) {
            if (new StringBuffer(getString2(dialogSlotA[i])).toString() != null) {
                if (unitFacings[i] >= 0) {
                    hpBar.setAnimation(unitFacings[i], 1);
                    hpBar.x = 15;
                    hpBar.y = pileY + (headerWidth >> 1) + 10 - 20;
                    hpBar.draw();
                }
                int maxWidth = 120;
                int xpos = sideDelay;
                if (unitFacings[i] < 0) {
                    maxWidth = 150;
                    xpos = altDelay;
                }
                // The text is rewrapped every frame with the same widths initUnit used, so the
                // reveal counter lines up with the drawn text.
                currentText = sprites2[116].wrap(new StringBuffer(getString2(dialogSlotA[i])).toString(), maxWidth);
                sprites2[116].prepare(currentText, null);
                // The clip limits the text to the panel's text area, so scrolled-off lines stay
                // hidden.
                setClip(screenGraphics, 0, pileY + 10 + cursorOffsetX + screenState,
                        176, pileY1, true);
                sprites2[116].setStyle(0);
                sprites2[116].drawString(screenGraphics, currentText, xpos,
                        pileY + 10 - unitOffsets[i] + screenState, 20, 0, unitTimers[i]);
            }
        }
        // The clip is restored to the full 176 x 220 screen before mpBar and later drawing.
        setClip(screenGraphics, 0, 0, 176, 220, true);
        if (bossPhase) {
            if (dialogArgsB[dialogCursor] == i) {
                mpBar.x = 88;
                // mpBar sits 8 px below the panel's bottom edge and only shows for the active
                // unit.
                mpBar.y = pileY + pileH + 10 - 2;
                mpBar.draw();
            }
        }
    }

    /**
     * Draws a framed panel starting at the given y position with the given inner height.
     **/
    private static void drawPanel(int x, int y, int height) {
        // The fill runs from the middle of the top cap to the middle of the bottom cap, so the
        // rounded frame edges stay uncovered.
        fillRows(3, y + 5, 170, height + 10, -868786325);
        setClip(screenGraphics, 0, y, 176, 10, true);
        sprites2[46].drawFrame(screenGraphics, 175, 88, y, 0, 0, 0);
        y += 10;
        // Each section is clipped so that side tiles, drawn every 50 px, cannot spill past the
        // panel's inner height.
        setClip(screenGraphics, 0, y, 176, height, true);
        for (int i = 0; i < height; i += 50) {
            sprites2[46].drawFrame(screenGraphics, 177, 0, y + i, 0, 0, 0);
            sprites2[46].drawFrame(screenGraphics, 178, 176, y + i, 0, 0, 0);
        }
        y += height;
        setClip(screenGraphics, 0, y, 176, 10, true);
        sprites2[46].drawFrame(screenGraphics, 176, 88, y, 0, 0, 0);
        setClip(screenGraphics, 0, 0, 176, 220, true);
    }

    private static boolean isBattleActive() {
        return battleOn;
    }

    public static void showHint(int hint) {
        if (hint < 0) {
            return;
        }
        hintShown = true;
        hintBox.setAnimation(Animator.defaultAnimation, 1);
        // Hint n plays hintBox animation n + 14. A negative hint leaves hintShown and the
        // animation unchanged.
        hintBox.setAnimation(hint + 14, 5);

    }

    public static void resetScroll() {
        cameraY = -88;
        cameraTimer = 0;
        cameraMoved = true;
    }

    private static void clearScreen() {
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 220);
    }

    public static void drawFade(Graphics graphics, boolean hold, boolean reverse) {
        int total = 255;
        // The alpha scales with the frames left, or with the frames elapsed when reversed. For
        // example, with length 20 and cursorY 5, forward gives 255 * 5 / 20 = 63 and reverse gives
        // 255 * 15 / 20 = 191.
        if (reverse) {
            total *= transitionLength2 - cursorY;
        } else {
            total *= cursorY;
        }
        total /= transitionLength2;
        cursorY--;
        // With hold, the fade stops at cursorY 0, so the last alpha stays on screen and
        // transitionType is left unchanged.
        if (hold && cursorY < 0) {
            cursorY = 0;
        }
        if (!fastMode) {
            if (Game.damageFlash > 0) {
                total /= 2;
            }
        }
        total <<= 24;
        // During a damage flash the overlay is tinted red (0xFF0000). Outside fast mode it is also
        // half as opaque.
        if (Game.damageFlash > 0) {
            total |= 16711680;
        }
        // One 176 x 8 strip buffer is reused for the whole screen instead of a full-screen array.
        // With 28 strips, the last one reaches y = 224, past the 220 px height.
        if (fadePixels == null) {
            fadePixels = new int[176 * 8];
        }
        for (int s = 0; s < 176 * 8; s++) {
            fadePixels[s] = total;
        }
        for (int dy = 0; dy < 220; dy += 8) {
            drawPixels(graphics, fadePixels, 0, 176, 0, dy, 176, 8, true, true, 0, -1, true);
        }
        if (cursorY != 0 || hold) {
            return;
        }
        transitionType = -1;
    }

    private static void drawTint(Graphics graphics, int dx) {
        int alpha = 255;
        alpha *= cursorY;
        alpha /= transitionLength2;
        // The tint is capped at alpha 204, so the scene always shows through.
        if (alpha > 204) {
            alpha = 204;
        }
        cursorY--;
        alpha <<= 24;
        // Adding the colour works like an OR only because dx stays below 2^24. A larger value
        // would carry into the alpha byte.
        alpha += dx;
        if (fadePixels == null) {
            fadePixels = new int[176 * 8];
        }
        for (int s0 = 0; s0 < 176 * 8; s0++) {
            fadePixels[s0] = alpha;
        }
        for (int dy0 = 0; dy0 < 220; dy0 += 8) {
            drawPixels(graphics, fadePixels, 0, 176, 0, dy0, 176, 8, true, true, 0, -1, true);
        }
        // Unlike drawFade, this ends once cursorY reaches 0 or below, and it has no hold mode.
        if (cursorY > 0) {
            return;
        }
        transitionType = -1;
    }

    public static boolean isTransitioning() {
        return transitionType > -1;
    }

    private static void drawTransition(Graphics graphics) {
        int N0 = 0;
        switch (transitionType) {
            case 0:
                // Type 0 ends at once. Type 2 draws nothing and never ends by itself.
                transitionType = -1;
                break;
            case 3:
            case 4:
            case 14:
                if (transitionType == 4) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                // Each bar is at most 110 px, half of 220, so the top and bottom bars meet at full
                // extent. For example, with type 3, length 10 and cursorY 4: (10 - 4) * 110 / 10 =
                // 66 px.
                int N = N0 * 110 / transitionLength2;
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, N);
                fillRect(screenGraphics, 0, 220 - N, 176, N);
                cursorY--;
                if (cursorY == 0) {
                    // Type 3 hands over to type 1, which keeps clearing the screen to black until
                    // something else changes transitionType.
                    if (transitionType == 3) {
                        transitionType = 1;
                    } else {
                        transitionType = -1;
                    }
                }
                break;
            case 11:
                // At the midpoint cursorY is not decremented while flashCount > 0, so the screen
                // stays black for flashCount extra frames before the bars reopen.
                if (cursorY == (transitionLength2 >> 1) && flashCount > 0) {
                    clearScreen();
                    flashCount--;
                } else {
                    if (cursorY > transitionLength2 >> 1) {
                        // The bars close over the first half and reopen over the second. For
                        // example, with length 20 and cursorY 15, (20 - 15) * 110 / 10 = 55 px
                        // each.
                        N0 = (transitionLength2 - cursorY) * 110 / (transitionLength2 >> 1);
                    } else {
                        N0 = cursorY * 110 / (transitionLength2 >> 1);
                    }
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 176, N0);
                    fillRect(screenGraphics, 0, 220 - N0, 176, N0);
                    cursorY--;
                    if (cursorY == 0) {
                        transitionType = -1;
                        flashCount = 0;
                    }
                }
                break;
            case 1:
                clearScreen();
                break;
            case 2:
                break;
            case 5:
            case 6:
                drawFade(graphics, false, transitionType == 6);
                break;
            case 10:
                if (transitionType == 10) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                // Type 9 divides by transitionLength2 - 1 so that its last frame, cursorY == 1,
                // reaches the full 176 px. For example, with length 10, (10 - 1) * 176 / 9 = 176.
                // Type 10 starts full width at cursorY == transitionLength2.
                N0 = N0 * 176 / (transitionLength2 - (transitionType == 9 ? 1 : 0));
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, N0, 220);
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 9:
                if (transitionType == 10) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N0 = N0 * 176 / (transitionLength2 - (transitionType == 9 ? 1 : 0));
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, N0, 220);
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 13:
                if (transitionType == 13) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N0 = N0 * 220 / (transitionLength2 - (transitionType == 12 ? 1 : 0));
                // A circle of diameter 220 leaves the screen corners uncovered, so the fully
                // closed frame clears the whole screen instead of drawing the circle.
                if ((transitionType == 13 && cursorY == transitionLength2) || (transitionType == 12 && cursorY == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    // A round rect whose arc sizes equal its width and height is a circle, centred
                    // on the screen at (88, 110).
                    graphics.fillRoundRect(88 - (N0 >> 1), 110 - (N0 >> 1), N0, N0, N0, N0);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 12:
                if (transitionType == 13) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N0 = N0 * 220 / (transitionLength2 - (transitionType == 12 ? 1 : 0));
                if ((transitionType == 13 && cursorY == transitionLength2) || (transitionType == 12 && cursorY == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    graphics.fillRoundRect(88 - (N0 >> 1), 110 - (N0 >> 1), N0, N0, N0, N0);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 16:
                if (transitionType == 16) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N0 = N0 * 176 / (transitionLength2 - (transitionType == 15 ? 1 : 0));
                if ((transitionType == 16 && cursorY == transitionLength2) || (transitionType == 15 && cursorY == 1)) {
                    clearScreen();
                } else {
                    for (int i = 0; i < 8; i++) {
                        screenGraphics.setColor(0);
                        if (i % 2 == 0) {
                            fillRect(screenGraphics, 0, i * 40, N0, 40);
                        } else {
                            fillRect(screenGraphics, 176 - N0, i * 40, N0, 40);
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 15:
                if (transitionType == 16) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N0 = N0 * 176 / (transitionLength2 - (transitionType == 15 ? 1 : 0));
                if ((transitionType == 16 && cursorY == transitionLength2) || (transitionType == 15 && cursorY == 1)) {
                    clearScreen();
                } else {
                    for (int i = 0; i < 8; i++) {
                        screenGraphics.setColor(0);
                        if (i % 2 == 0) {
                            fillRect(screenGraphics, 0, i * 40, N0, 40);
                        } else {
                            fillRect(screenGraphics, 176 - N0, i * 40, N0, 40);
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 18:
                if (transitionType == 18) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                int N1 = N0 * 176 / (transitionLength2 - (transitionType == 17 ? 1 : 0));
                int N2 = N0 * 220 / (transitionLength2 - (transitionType == 17 ? 1 : 0));
                if ((transitionType == 18 && cursorY == transitionLength2) || (transitionType == 17 && cursorY == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    // The legs are doubled so that at full extent (352 and 440) the hypotenuse
                    // passes through (176, 220), since 176/352 + 220/440 = 1. That is why the
                    // triangle just covers the screen.
                    graphics.fillTriangle(0, 0, N1 << 1, 0, 0, N2 << 1);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 17:
                if (transitionType == 18) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N1 = N0 * 176 / (transitionLength2 - (transitionType == 17 ? 1 : 0));
                N2 = N0 * 220 / (transitionLength2 - (transitionType == 17 ? 1 : 0));
                if ((transitionType == 18 && cursorY == transitionLength2) || (transitionType == 17 && cursorY == 1)) {
                    clearScreen();
                } else {
                    graphics.setColor(0);
                    graphics.fillTriangle(0, 0, N1 << 1, 0, 0, N2 << 1);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 19:
                if (transitionType == 20) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N1 = N0 * 176 / (transitionLength2 - (transitionType == 19 ? 1 : 0));
                N2 = N0 * 220 / (transitionLength2 - (transitionType == 19 ? 1 : 0));
                int Ncol = N1 / 6;
                int Nrow = N2 / 8;
                int col;
                int row;
                // Each growing square is at most 176/6 = 29 by 220/8 = 27 inside a 40 px cell, so
                // the grid never covers the screen by itself. The fully closed frame clears the
                // screen instead.
                if ((transitionType == 20 && cursorY == transitionLength2) || (transitionType == 19 && cursorY == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (col = 0; col < 6; col++) {
                        for (row = 0; row < 8; row++) {
                            fillRect(screenGraphics, col * 40 + 20 - (Ncol >> 1), row * 40 + 20 - (Nrow >> 1), Ncol, Nrow);
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 20:
                if (transitionType == 20) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N1 = N0 * 176 / (transitionLength2 - (transitionType == 19 ? 1 : 0));
                N2 = N0 * 220 / (transitionLength2 - (transitionType == 19 ? 1 : 0));
                Ncol = N1 / 6;
                Nrow = N2 / 8;
                int col0 = 0;
                int row0 = 0;
                if ((transitionType == 20 && cursorY == transitionLength2) || (transitionType == 19 && cursorY == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (col0 = 0; col0 < 6; col0++) {
                        for (row0 = 0; row0 < 8; row0++) {
                            fillRect(screenGraphics, col0 * 40 + 20 - (Ncol >> 1), row0 * 40 + 20 - (Nrow >> 1), Ncol, Nrow);
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 21:
                if (transitionType == 22) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N1 = N0 * 176 / (transitionLength2 - (transitionType == 21 ? 1 : 0));
                N2 = N0 * 220 / (transitionLength2 - (transitionType == 21 ? 1 : 0));
                int halfN1 = N1 >> 1;
                int halfN2 = N2 >> 1;
                if ((transitionType == 22 && cursorY == transitionLength2) || (transitionType == 21 && cursorY == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    // Each corner rect is half the scaled size, so the four rects meet in the
                    // centre at full extent.
                    fillRect(screenGraphics, 0, 0, halfN1, halfN2);
                    fillRect(screenGraphics, 176 - halfN1, 0, halfN1, halfN2);
                    fillRect(screenGraphics, 0, 220 - halfN2, halfN1, halfN2);
                    fillRect(screenGraphics, 176 - halfN1, 220 - halfN2, halfN1, halfN2);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 22:
                if (transitionType == 22) {
                    N0 = cursorY;
                } else {
                    N0 = transitionLength2 - cursorY;
                }
                N1 = N0 * 176 / (transitionLength2 - (transitionType == 21 ? 1 : 0));
                N2 = N0 * 220 / (transitionLength2 - (transitionType == 21 ? 1 : 0));
                halfN1 = N1 >> 1;
                halfN2 = N2 >> 1;
                if ((transitionType == 22 && cursorY == transitionLength2) || (transitionType == 21 && cursorY == 1)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, halfN1, halfN2);
                    fillRect(screenGraphics, 176 - halfN1, 0, halfN1, halfN2);
                    fillRect(screenGraphics, 0, 220 - halfN2, halfN1, halfN2);
                    fillRect(screenGraphics, 176 - halfN1, 220 - halfN2, halfN1, halfN2);
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 24:
                int row2 = 0;
                if ((transitionType == 24 && cursorY == transitionLength2) || (transitionType == 23 && cursorY == 0)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    // Every block reached so far is redrawn each frame. Blocks are 40 px wide.
                    // Even rows fill from the left and odd rows from the right during the first
                    // half, and the sides swap during the second half.
                    for (col0 = 0; col0 <= transitionLength2 - cursorY; col0++) {
                        if (col0 < transitionLength2 / 2) {
                            for (row2 = 0; row2 < 8; row2 += 2) {
                                fillRect(screenGraphics, (col0 << 1) * 40, row2 * 40, 40, 40);
                                fillRect(screenGraphics, ((transitionLength2 / 2 - col0 << 1) - 1) * 40, (row2 + 1) * 40, 40, 40);
                            }
                        } else {
                            for (row2 = 0; row2 < 8; row2 += 2) {
                                fillRect(screenGraphics, ((col0 - transitionLength2 / 2 << 1) + 1) * 40, row2 * 40, 40, 40);
                                fillRect(screenGraphics, (transitionLength2 - col0 - 1 << 1) * 40, (row2 + 1) * 40, 40, 40);
                            }
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 23:
                row2 = 0;
                col0 = 0;
                if ((transitionType == 24 && cursorY == transitionLength2) || (transitionType == 23 && cursorY == 0)) {
                    clearScreen();
                } else {
                    screenGraphics.setColor(0);
                    for (col0 = 0; col0 <= transitionLength2 - cursorY; col0++) {
                        if (col0 < transitionLength2 / 2) {
                            for (row2 = 0; row2 < 8; row2 += 2) {
                                fillRect(screenGraphics, (col0 << 1) * 40, row2 * 40, 40, 40);
                                fillRect(screenGraphics, ((transitionLength2 / 2 - col0 << 1) - 1) * 40, (row2 + 1) * 40, 40, 40);
                            }
                        } else {
                            for (row2 = 0; row2 < 8; row2 += 2) {
                                fillRect(screenGraphics, ((col0 - transitionLength2 / 2 << 1) + 1) * 40, row2 * 40, 40, 40);
                                fillRect(screenGraphics, (transitionLength2 - col0 - 1 << 1) * 40, (row2 + 1) * 40, 40, 40);
                            }
                        }
                    }
                }
                cursorY--;
                if (cursorY == 0) {
                    transitionType = -1;
                }
                break;
            case 25:
                drawTint(graphics, 16777215);
                break;
            case 26:
                drawTint(graphics, 16777215);
                break;
            case 28:
                drawFade(graphics, true, transitionType == 28);
                break;
            case 27:
                drawFade(graphics, true, false);
                break;
            case 29:
                // Solid white fill that never ends by itself, because cursorY is not touched.
                screenGraphics.setColor(16777215);
                fillRect(screenGraphics, 0, 0, 176, 220);
                break;
            case 33:
                // The tint colour runs from RGB (255, 255, 255) at cursorY == transitionLength2
                // down to (128, 225, 246) at cursorY == 0. The alpha comes from drawTint.
                int t0 = (127 * cursorY / transitionLength2 + 128 & 0xFF) << 16;
                int t1 = (30 * cursorY / transitionLength2 + 225 & 0xFF) << 8;
                int t2 = 9 * cursorY / transitionLength2 + 246 & 0xFF;
                drawTint(graphics, t0 | t1 | t2);
                break;
            case 30:
                // This type counts cursorY up and never resets transitionType, so it runs until
                // changed elsewhere. The overlay is drawn only every third frame.
                cursorY++;
                if (cursorY % 3 == 0) {
                    int bg = -1140850689;
                    if (fadePixels == null) {
                        fadePixels = new int[176 * 8];
                    }
                    for (int k = 0; k < 176 * 8; k++) {
                        fadePixels[k] = bg;
                    }
                    for (int y = 0; y < 220; y += 8) {
                        drawPixels(graphics, fadePixels, 0, 176, 0, y, 176, 8, true, true, 0, -1, true);
                    }
                }
                break;
        }
    }

    private static void handleCommand(int i) {
        // Mode 0 opens the dialog for string 47, sets phase2 to 1 and saves the record. The three
        // modes are checked independently.
        if (i == 0) {
            setPendingActions(-1, -1, false);
            Dialog.show(new StringBuffer(getString2(47)).toString(), 0);
            phase2 = 1;
            saveRecord();
        }
        if (i == 1) {
            // Mode 1 passes the pressed key to the open dialog and asks for redraw 6 when the
            // dialog reports it handled the key.
            if (Dialog.processKey(getItemHeight(findJustPressedKey()))) {
                requestRedraw(6);
            }
        }
        if (i == 2) {
            Dialog.paint(screenGraphics);
        }

    }
}
