import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font[] sprites2;
    public static int[] layerOffsets;
    public static Font backgroundSprite;
    public static GameWorld actorManager;
    private static boolean needsRedraw2;
    public static int currentLevel;
    private static boolean paused2;
    private static int mapWidth, mapHeight;
    private static byte[] byteTable;
    private static boolean active;
    public static int cursorX, cursorY;
    public static int gameState;
    public static final int[] defaultMenu2;
    private static int[] colorBuffer;
    private static int[][] animTable;
    private static byte[] textData;
    private static byte[] tileData;
    public static boolean fullScreen;
    public static boolean hasExtraTiles;
    private static boolean canContinue;
    private static boolean canRetry;
    static int currentMenu;
    private static final int maxSlots;
    private static int[][] angleTables;
    private static int[] slotIds;
    private static int[] lookupA;
    private static int[] cacheIds;
    static int idleTicks2;
    private static int[] lookupC;
    private static int[] paletteCache;
    private static boolean[] flagArray;
    private static final int[] costs;
    private static int maxValue;
    private static int currentValue;
    private static int barX;
    private static int barY;
    static int fadeTimer;
    private static boolean needsRedraw;
    static boolean debugMode;
    private static int fadeProgress;
    private static int frameCount;
    private static final int barWidth;
    public static int barMax;
    private static int blinkTimer;
    private static int timerX;
    private static int timerScale;
    private static Animator bgSprite;
    private static Animator bottomOverlay;
    public static boolean gameOver;
    private static Animator cursorSprite;
    public static int battleState;
    private static int frameDelta2;
    private static GameWorld[] sprites;
    private static int[] channelState;
    private static int[] channelTime;
    public static final int maxCoordX;
    static int lastMenuChoice;
    private static boolean attacking;
    private static int fadeStart;
    private static int fadeEnd;
    private static int fadeStep;
    private static int fadeCounter;
    private static int cinematicPhase;
    private static Animator leftBar;
    private static Animator dialogFrame;
    private static int boxWidth;
    private static int boxHeight;
    public static int playerStateA;
    public static int playerStateB;
    private static boolean dialogVisible;
    private static String dialogText;
    private static int dialogTimer;
    private static int dialogOffset;
    private static int dialogLength;
    private static int cinematicTime;
    private static int scrollB;
    private static int cameraX;
    private static int cameraY2;
    private static int cameraMoving;
    public static boolean cameraLocked;
    public static int targetX;
    public static int targetY;
    private static int panX;
    static Animator hintBox;
    static boolean hintShown;
    private static int cameraY;
    private static boolean cameraMoved;
    public static Graphics screenGraphics = null;
    static int screenWidth = 176;
    static int screenHeight = 220;
    static int frameDelta;

    /**
     * Keeps the music channel running and hands queued sound requests to free
     * or lower-priority channels.
     */
    private static void updateSounds() {
        if (canContinue && gameState == 16 && !GameWorld.player.isStopped()) {
            if (isChannelPlaying(0)) {
                if (idleTicks2 > 0) {
                    idleTicks2 = 0;
                }
            } else {
                idleTicks2++;
            }
            // Music is restarted only after more than 6 consecutive updates with channel 0 silent.
            // idleTicks2 is reset whenever it plays.
            if (idleTicks2 > 6 && currentMenu != 53) {
                int playingId = Animator.getPlayingId(0);
                boolean restart = true;
                // Any exception here leaves restart true, so the normal restart below still runs.
                try {
                    if (playingId == 53) {
                        if (Animator.isPlaying(0)) {
                            restart = false;
                        } else if (Animator.getPlayerState(0) == 300) {
                            Animator.play(0, 53, 0, 100, costs[53]);
                            currentMenu = 53;
                            lastMenuChoice = 53;
                            restart = false;
                        }
                    }
                } catch (Exception e) {
                }
                if (restart) {
                    // && binds tighter than ||, so forcesNormalMusic() alone is enough to choose
                    // track 1.
                    if (GameWorld.hasNormalMusic() && currentLevel != 2 && currentLevel != 7 || GameWorld.forcesNormalMusic()) {
                        if (Animator.getPlayingId(0) != 1) {
                            Animator.play(0, 1, 0, 100, costs[1]);
                            currentMenu = 1;
                            lastMenuChoice = 1;
                        }
                    } else {
                        Animator.play(0, 53, 0, 100, costs[53]);
                        currentMenu = 53;
                        lastMenuChoice = 53;
                    }
                }
            }
        }
        if (!canRetry) {
            finishSoundUpdate();
            return;
        }
        if (maxSlots == 0) {
            finishSoundUpdate();
            return;
        }
        boolean allIdle = true;
        for (int i = 0; i < angleTables.length; i++) {
            if (angleTables[i][0] != -1) {
                allIdle = false;
                break;
            }
        }
        if (allIdle) {
            return;
        }
        // Slot ch belongs to channel ch + 1, since channel 0 is the music channel. Slots whose
        // channel went silent are cleared. lookupA is a working copy for this update, and cacheIds
        // collects the request each channel will start.
        for (int ch = 0; ch < slotIds.length; ch++) {
            if (!isChannelPlaying(ch + 1)) {
                slotIds[ch] = -1;
            }
            lookupA[ch] = slotIds[ch];
            cacheIds[ch] = -1;
        }
        // drop requests for sounds that are already playing
        for (int req = 0; req < angleTables.length; req++) {
            for (int ch = 0; ch < slotIds.length; ch++) {
                if (slotIds[ch] != -1 && slotIds[ch] == angleTables[req][0]) {
                    angleTables[req][0] = -1;
                    break;
                }
            }
        }
        int request;
        // At most maxSlots requests are handled per update. The loop also ends when
        // nextSoundRequest returns -1, and column 5 is set to 1 on each request taken.
        for (int n = 0; n < maxSlots && (request = nextSoundRequest(false)) != -1; n++) {
            angleTables[request][5] = 1;
            int lowestChannel = -1;
            int lowestPriority = 999;
            int ch = 0;
            int channel;
            // The scan stops at the first channel marked -1 (free) or -2 (claimed this update).
            // Otherwise it keeps the channel whose current sound has the lowest cost. The
            // comparison is strict, so ties keep the earliest channel.
            while (true) {
                if (ch >= lookupA.length) {
                    channel = lowestChannel;
                    break;
                }
                if (lookupA[ch] == -1) {
                    channel = ch;
                    break;
                }
                if (lookupA[ch] == -2) {
                    channel = ch;
                    break;
                }
                if (costs[lookupA[ch]] < lowestPriority) {
                    lowestPriority = costs[lookupA[ch]];
                    lowestChannel = ch;
                }
                ch++;
            }
            // A channel is taken if it holds no sound, has stopped, or its current sound costs
            // strictly less than the request's priority in column 4. A taken channel is marked -2
            // in lookupA.
            if (slotIds[channel] == -1 || !isChannelPlaying(channel + 1) || angleTables[request][4] > costs[slotIds[channel]]) {
                lookupA[channel] = -2;
                cacheIds[channel] = request;
            }
        }
        // Sounds start only after every channel has been assigned. The id stored in slotIds lets
        // the next update recognise the sound as already playing.
        for (int ch = 0; ch < cacheIds.length; ch++) {
            if (cacheIds[ch] != -1) {
                int req = cacheIds[ch];
                paletteCache[ch] = 0;
                Animator.play(1, angleTables[req][0], 1, 100, angleTables[req][4]);
                slotIds[ch] = angleTables[req][0];
                flagArray[ch] = true;
                lookupC[ch] = 3;
                paletteCache[ch] = 0;
            }
        }
        finishSoundUpdate();
    }

    /**
     * Channel 0 counts as silent while canContinue is false, and channels 1 and up while canRetry
     * is false. An exception from the player also counts as silent.
     */
    private static boolean isChannelPlaying(int channel) {
        if (!canContinue && channel == 0) {
            return false;
        }
        if (!canRetry && channel >= 1) {
            return false;
        }
        try {
            return Animator.isPlaying(channel);
        } catch (Exception e) {
            return false;
        }
    }

    private void paintGame() {
        int width = screenWidth;
        int height = screenHeight;
        setClip(screenGraphics, 0, 0, width, height, true);
        // The world is drawn with frameDelta scaled by playerStateA / playerStateB, and the real
        // value is restored right after. For example, 40 with A = 1 and B = 2 gives 20. Integer
        // division truncates, and playerStateB must not be zero.
        frameDelta2 = frameDelta;
        frameDelta = frameDelta2 * playerStateA / playerStateB;
        GameWorld.drawWorld();
        frameDelta = frameDelta2;
        if (hintShown) {
            hintBox.x = 88;
            hintBox.y = 110;
            hintBox.draw();
        }
        if (cameraLocked) {
            setClip(screenGraphics, 0, 0, 176, panX, true);
            GameWorld.cutsceneView.paint();
            if (fullScreen) {
                // The slot is moved to the target only for this draw. Its own position is put back
                // afterwards.
                int savedX = Animator.slotData[0][13];
                int savedY = Animator.getSlotY(0);
                Animator.setSlotPosition(0, targetX, targetY);
                Animator.drawSlot(screenGraphics, 0, 0, 0);
                Animator.setSlotPosition(0, savedX, savedY);
            }
            if (hasExtraTiles) {
                int savedX = Animator.slotData[1][13];
                int savedY = Animator.getSlotY(1);
                Animator.setSlotPosition(1, targetX, targetY);
                Animator.drawSlot(screenGraphics, 0, 0, 1);
                Animator.setSlotPosition(1, savedX, savedY);
            }
            // Each of the five layers draws channelState[layer] sprites starting at index
            // channelTime[layer].
            for (int layer = 0; layer < 5; layer++) {
                for (int j = 0; j < channelState[layer]; j++) {
                    int index = channelTime[layer] + j;
                    if (sprites[index] != null && sprites[index].visible) {
                        if (sprites[index].animation != null && gameState == 16) {
                            // Animations advance only while gameState is 16, so a paused scene
                            // stays frozen.
                            sprites[index].animation.advance(maxCoordX * playerStateA / playerStateB);
                        }
                        sprites[index].draw();
                    }
                }
            }
            GameWorld.drawLayer(9);
            setClip(screenGraphics, 0, 0, 176, 220, true);
            screenGraphics.setColor(0);
            // This draws a 3-pixel black line centred on the panX clip edge.
            fillRect(screenGraphics, 0, panX - 1, 176, 3);
        }
        GameWorld.drawForeground();
        GameWorld.drawEffects();
        if (!GameWorld.player.isStopped()) {
            needsRedraw = true;
        }
        if (gameState == 16) {
            frameCount++;
        }
        if (fadeTimer > 0 || debugMode) {
            // pulsing red overlay
            int phase = frameCount % 16;
            int alpha;
            if (phase > 7) {
                alpha = (int) (51 + 7.0 * (7 - (phase - 8) - 3.5));
            } else {
                alpha = (int) (51 + 7.0 * (phase - 3.5));
            }
            // Alpha goes in the top byte over pure red.
            fillOverlay(0, 0, 220, 0xff0000 | (alpha & 0xff) << 24);
            if (needsRedraw) {
                if (Animator.getPlayingId(0) != 1 && gameState == 16) {
                    playMusic(1, false);
                }
                drawTime(fadeTimer, 7, 88, 45, true);
            }
            // The countdown runs only while playing. At zero it switches to the explosion phase
            // and sets health to 0.
            if (fadeTimer > 0) {
                if (gameState == 16 && !GameWorld.player.isStopped()) {
                    fadeTimer -= frameDelta;
                }
                if (fadeTimer <= 0) {
                    debugMode = true;
                    fadeTimer = 0;
                    fadeProgress = 0;
                    GameWorld.health = 0;
                }
            }
            if (debugMode) {
                if (frameCount % 3 == 0) {
                    // Explosions appear every third frame, kept 2560 inside a 45056 by 56320 area
                    // starting at actorManager's position.
                    GameWorld.spawnExplosion(random(actorManager.posX + 2560, actorManager.posX + 45056 - 2560), random(actorManager.posY + 2560, actorManager.posY + 56320 - 2560));
                }
                if (gameState == 16) {
                    fadeProgress += frameDelta;
                }
                // The player is killed once more than 3000 of frame time has passed in this phase.
                if (fadeProgress > 3000) {
                    debugMode = false;
                    GameWorld.player.kill(true);
                }
            }
        }
        if (GameWorld.flashScreen) {
            screenGraphics.setColor(-1);
            fillRect(screenGraphics, 0, 0, 176, 220);
        }
        GameWorld.flashScreen = false;
        // The three HUD animators are created once, on the first frame that reaches this point.
        if (bgSprite == null) {
            bgSprite = new Animator(sprites2[45], 0, 0);
            bottomOverlay = new Animator(sprites2[45], 0, 0);
            cursorSprite = new Animator(sprites2[45], 0, 0);
            bgSprite.setAnimation(24, -1);
            bottomOverlay.setAnimation(23, -1);
            cursorSprite.setAnimation(26, -1);
        }
        if (GameWorld.boss != null) {
            sprites2[92].drawFrame(screenGraphics, 2, 45, 195, 0, 0, 0);
            // The width works out to bossHealthPercent * 75 / 100. For example, 60 gives 6000 * 75
            // / 100 / 100 = 45 pixels, and 100 gives the full 75.
            int barLength = 100 * GameWorld.bossHealthPercent * 75 / 100 / 100;
            setClip(screenGraphics, 49, 0, barLength, 220, true);
            // At 25% or below, the bar swaps frames on 2 ticks out of every 4, and the warning
            // sound plays every 5th tick.
            if (GameWorld.bossHealthPercent <= 25 && GameWorld.tick % 4 < 2) {
                sprites2[92].drawFrame(screenGraphics, 8, 45, 195, 0, 0, 0);
            } else {
                sprites2[92].drawFrame(screenGraphics, 3, 45, 195, 0, 0, 0);
            }
            if (GameWorld.bossHealthPercent <= 25 && GameWorld.tick % 5 == 0) {
                playSound(38);
            }
            setClip(screenGraphics, 0, 0, 176, 220, true);
        }
        if (GameWorld.missionTimer > 0) {
            sprites2[45].drawFrame(screenGraphics, 105, 88, 190, 0, 0, 0);
            drawTime(GameWorld.missionTimer, 7, 98, 188, false);
            if (gameState == 16) {
                GameWorld.missionTimer -= frameDelta;
            }
            if (GameWorld.missionTimer <= 0) {
                // Setting -1 stops this block from running again after the player is killed.
                GameWorld.missionTimer = -1;
                GameWorld.missionTarget = -1;
                GameWorld.missionActive = false;
                GameWorld.player.kill(true);
            }
        }
        hud: {
            if (!gameOver) {
                // While battleState is 1 or 2 and the camera is moving, the HUD is drawn only on
                // the first update. Later updates skip the whole block, score included, unless
                // gameOver is set.
                if (battleState != 1 && battleState != 2 || cameraMoving == 0) {
                    blinkTimer = 0;
                } else if (++blinkTimer > 1) {
                    break hud;
                }
            }
            if (GameWorld.player.action != 51 || !GameWorld.player.checkFlag(30)) {
                if (sprites2[45] != null) {
                    if (!GameWorld.isAltHud()) {
                        sprites2[45].drawFrame(screenGraphics, 106, 0, 0, 0, 0, 0);
                    } else {
                        sprites2[45].drawFrame(screenGraphics, 107, 0, 0, 0, 0, 0);
                    }
                    // This maps health onto barWidth pixels, and barMax must not be zero. For
                    // example, health 30 of 100 on a 50-pixel bar gives 15. A non-empty bar is at
                    // least 8 pixels wide.
                    int healthLength = GameWorld.health * barWidth / barMax;
                    int lagLength = GameWorld.lagHealth * barWidth / barMax;
                    int shownLength = healthLength;
                    if (healthLength > 0) {
                        shownLength = 8 > healthLength ? 8 : healthLength;
                    }
                    // Health is low at 15% of barMax or less, for example 15 when barMax is 100.
                    boolean lowHealth = GameWorld.health <= barMax * 3 / 20;
                    if (GameWorld.health > GameWorld.lagHealth) {
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    } else {
                        // The lag strip spans from the health end to the lag end, 45 pixels in
                        // from the left.
                        setClip(screenGraphics, healthLength + 55 - 10, 6, lagLength - healthLength, 5, true);
                        sprites2[45].drawFrame(screenGraphics, 123, 0, 0, 0, 0, 0);
                        setClip(screenGraphics, 0, 0, shownLength + 45, 58, true);
                        if (lowHealth) {
                            bgSprite.x = 0;
                            bgSprite.y = 0;
                            bgSprite.draw();
                        } else {
                            sprites2[45].drawFrame(screenGraphics, 5, 0, 0, 0, 0, 0);
                        }
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    }
                    // Energy is scaled against 200. Exactly 200 draws the animated full overlay
                    // instead of the plain frame.
                    int gaugeLength = GameWorld.energy * timerScale / 200;
                    if (!GameWorld.isAltHud() && !GameWorld.isGaugeHidden()) {
                        setClip(screenGraphics, timerX, 0, gaugeLength, 220, true);
                        if (GameWorld.energy != 200) {
                            sprites2[45].drawFrame(screenGraphics, 118, 0, 0, 0, 0, 0);
                        } else {
                            bottomOverlay.x = 0;
                            bottomOverlay.y = 0;
                            bottomOverlay.draw();
                        }
                        setClip(screenGraphics, 0, 0, 176, 220, true);
                    } else {
                        sprites2[45].drawFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                    }
                    sprites2[45].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                    GameWorld.drawHudItems();
                }
                cursorSprite.draw();
                cursorSprite.advance(frameDelta);
                if (sprites2[15] != null) {
                    // The score is capped at 9999 before dividing by 10.
                    GameWorld.drawNumber((GameWorld.score <= 9999 ? GameWorld.score : 9999) / 10, 166 + GameWorld.scoreOffsetX, 16, 8);
                }
            }
        }
        if (attacking) {
            switch (cinematicPhase) {
                case 1:
                case 2:
                    {
                        leftBar.setAnimation(fadeEnd, -1);
                        if (fadeStart == 1) {
                            screenGraphics.setColor(16777215);
                            drawRect(screenGraphics, 88 - boxWidth / 2 - 1, 150 - boxHeight / 2 - 1, boxWidth + 2, boxHeight + 2);
                            screenGraphics.setColor(255);
                            // The fill grows with fadeCounter / fadeStep, so fadeStep must not be
                            // zero.
                            fillRect(screenGraphics, 88 - boxWidth / 2, 150 - boxHeight / 2, boxWidth * fadeCounter / fadeStep, boxHeight);
                        }
                        break;
                    }
                default:
                    break;
            }
            if (!leftBar.isFinished()) {
                leftBar.x = 88;
                leftBar.y = 110;
                leftBar.draw();
            }
            if (cinematicPhase == 5) {
                dialogFrame.x = 0;
                dialogFrame.y = 0;
                dialogFrame.draw();
            }
        }
        // A value of -1 in either field hides the bar. maxValue must not be zero.
        if (maxValue != -1 && currentValue != -1) {
            int percent = currentValue * 100 / maxValue;
            int shown = percent > 100 ? 100 : percent;
            int extra = 1;
            if (currentValue <= 0) {
                extra = 0;
            }
            sprites2[92].drawFrame(screenGraphics, 0, barX, barY - 85, 0, 0, 0);
            // The fill is (extra + 128) * shown / 100 wide. For example, 50 of 200 is 25%, giving
            // 129 * 25 / 100 = 32.
            setClip(screenGraphics, barX + 3, 0, (extra + 168 - 40) * shown / 100, 220, true);
            sprites2[92].drawFrame(screenGraphics, 1, barX, barY - 85, 0, 0, 0);
            setClip(screenGraphics, 0, 0, 176, 220, true);
        }
        drawHud(screenGraphics);
        if (GameWorld.bonusTimer > 0) {
            // For example, 83450 draws 8, 3, separator, 4, 5. Passing 45 to drawDigit gives the
            // separator frame rather than a digit.
            int time = GameWorld.bonusTimer;
            drawDigit(time / 10000, 104, 10);
            int rest = time % 10000;
            drawDigit(rest / 1000, 112, 10);
            rest %= 1000;
            drawDigit(45, 118, 10);
            drawDigit(rest / 100, 123, 10);
            rest %= 100;
            drawDigit(rest / 10, 131, 10);
            sprites2[116].drawString(screenGraphics, getText(3090), 166, 183, 40);
            sprites2[117].setPalette(1);
            sprites2[117].drawString(screenGraphics, GameWorld.bonusCount * 10 + "/", 141, 200, 40);
            sprites2[116].drawString(screenGraphics, "200", 166, 198, 40);
            if (cinematicPhase == 5 && attacking && !leftBar.isFinished()) {
                if (leftBar.currentAnimation == 40) {
                    sprites2[117].setPalette(2);
                    sprites2[117].drawString(screenGraphics, "-10", 88, 150, 33);
                } else {
                    sprites2[117].drawString(screenGraphics, "+10", 88, 150, 33);
                }
            }
        } else if (GameWorld.stormActive && gameState == 16 && random(0, 10) < 2) {
            // spawn an effect at a random spot by moving the player there for a moment
            int savedX = GameWorld.player.posX;
            int savedY = GameWorld.player.posY;
            GameWorld.player.posX = actorManager.posX + random(0, 45056);
            GameWorld.player.posY = actorManager.posY + random(0, 56320);
            GameWorld.spawnEffect(GameWorld.player, 0, 0, 0, true, GameWorld.player.posZ + 3840);
            playSound(26);
            GameWorld.player.posX = savedX;
            GameWorld.player.posY = savedY;
        }
        switch (cameraMoving) {
            case 1:
                // When both values reach their targets the state becomes 2, or 0 if the targets
                // are both zero.
                cinematicTime = GameWorld.approach(cinematicTime, cameraX, 1, 3, 2);
                scrollB = GameWorld.approach(scrollB, cameraY2, 1, 3, 2);
                if (cinematicTime == cameraX && scrollB == cameraY2) {
                    cameraMoving = 2;
                    if (cinematicTime == 0 && scrollB == 0) {
                        cameraMoving = 0;
                    }
                }
                break;
            default:
                break;
        }
        if (cameraMoving != 0 && cinematicTime != 0) {
            int barHeight = Math.min(cameraX - scrollB, cinematicTime);
            // This rounds up to whole 5-pixel steps, so 12 gives 3.
            int steps = (barHeight + 5 - 1) / 5;
            // Any height beyond the translucent bars is filled solid black at top and bottom.
            int blackHeight = cinematicTime - barHeight;
            if (blackHeight < 0) {
                blackHeight = 0;
            }
            if (steps != 0) {
                setAlphaColor(-1493172224);
                fillAlphaRect(screenGraphics, 0, 220 - barHeight, 176, barHeight);
                fillAlphaRect(screenGraphics, 0, 0, 176, barHeight);
            }
            if (blackHeight > 0) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 176, blackHeight);
                fillRect(screenGraphics, 0, 220 - blackHeight, 176, blackHeight);
            }
        }
        if (gameState != 12 && gameState != 7 && gameState != 13 && gameState != 15) {
            drawSoftkey(0);
            drawSoftkey(1);
            drawSoftkey(2);
        }
        if (dialogVisible) {
            sprites2[116].setPalette(0);
            sprites2[116].drawSubstring(screenGraphics, dialogText, 20, 200 - dialogLength * (sprites2[116].getHeight() + sprites2[116].getLineSpacing()), 20, 0, dialogOffset);
            if (gameState == 16) {
                // One more character appears per update while playing. Once the whole text shows,
                // dialogTimer counts down and then hides it.
                dialogOffset++;
            }
            if (dialogOffset >= dialogText.length()) {
                dialogOffset = dialogText.length();
                if (gameState == 16) {
                    dialogTimer -= frameDelta;
                }
                if (dialogTimer <= 0) {
                    dialogVisible = false;
                }
            }
        }
        GameWorld.drawTopLayer();
        // At x 88 the text blinks with bit 0x200 of the clock, switching every 512 ms. At any
        // other x it stays visible.
        if (gameState == 16 && (cameraY != 88 || (System.currentTimeMillis() & 0x200L) != 0L) && cameraMoved) {
            sprites2[116].setPalette(0);
            sprites2[116].drawString(screenGraphics, getText(123), cameraY, 110, 17);
        }
    }

    static void setCurrentClamped(int value) {
        // Only the upper bound is clamped. Values below zero pass through unchanged.
        currentValue = value > maxValue ? maxValue : value;
    }

    static void setLabelPosition(int x, int labelY) {
        barX = 34;
        barY = labelY;
    }

    static void setMaxValue(int max) {
        maxValue = max;
        // Setting a new maximum also fills the bar.
        currentValue = maxValue;
    }

    static void clearMaxValue() {
        maxValue = -1;
        currentValue = -1;
    }

    private static void drawTime(int millis, int digitWidth, int x, int y, boolean wide) {
        // The fixed 7-pixel spacing centres the digits on x. The narrow form uses x - 17.5,
        // truncated.
        int baseX = wide ? x - 28 : (int) (x - (double) 7 * 2.5D);
        // Time is capped at one hour and drawn as mm-ss, with two more digits when wide. For
        // example, 754321 gives 12-34-32, and the cap itself shows 60-00.
        int clamped = millis > 3600000 ? 3600000 : millis;
        int tenMinutes = clamped / 600000;
        drawDigit(tenMinutes, baseX, y);
        int remainder = clamped % 600000;
        int minutes = remainder / 60000;
        drawDigit(minutes, baseX + 7, y);
        remainder %= 60000;
        drawDigit(45, baseX + 14, y);
        int tenSeconds = remainder / 10000;
        drawDigit(tenSeconds, baseX + 21, y);
        remainder %= 10000;
        int seconds = remainder / 1000;
        drawDigit(seconds, baseX + 28, y);
        remainder %= 1000;
        if (wide) {
            drawDigit(45, baseX + 35, y);
            drawDigit(remainder / 100, baseX + 42, y);
            remainder %= 100;
            drawDigit(remainder / 10, baseX + 49, y);
        }
    }

    private static void drawDigit(int digit, int x, int y) {
        // Digit frames start at 34.
        sprites2[45].drawFrame(screenGraphics, digit + 34, x, y, 0, 0, 0);
    }

    /**
     * Returns the map cell at the given position, or 20 outside the map.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            // Cells are stored row-major, one byte each. The byte is signed, so stored values
            // above 127 come back negative.
            return byteTable[x + y * mapWidth];
        }
        return 20;
    }
}
