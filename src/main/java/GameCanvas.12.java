import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int cueTimes[];
    public static Font sprites2[];
    public static int actorIds[];
    private static int animFrames[];
    public static int currentIndex;
    public static int currentLevel;
    private static int defaultDuration;
    public static int cursorX;
    public static int cursorY;
    public static int transitionSteps;
    private static int transitionParam;
    private static Animator buttons[];
    private static int colorBuffer[];
    private static final String labels[];
    private static byte[] textData;
    private static String lastText;
    private static String nextText;
    private static int gMapLayers[];
    private static int gObjectTable[];
    private static int objectCounts[];
    private static boolean paused;
    static int hintIndex;
    static boolean busy;
    static int fadeTimer;
    private static boolean timerDone;
    static boolean debugMode;
    public static boolean fullScreenFlag;
    public static boolean gameOver;
    public static int battleState;
    private static int advanceState;
    private static int lowThreshold;
    private static int highThreshold;
    private static int lowHealth;
    private static int highHealth;
    private static int coinGoalA;
    private static int coinGoalB;
    private static GameWorld sprites[];
    private static int channelTrack[];
    private static int channelState[];
    private static int channelTime[];
    private static int channelValue[];
    private static int currentSlot;
    private static int activeTrack;
    static boolean cinematicPlaying;
    private static boolean attacking;
    private static int fadeStart;
    private static int fadeEnd;
    private static int fadeStep;
    private static int fadeCounter;
    private static int cinematicPhase;
    private static int fadeTarget;
    private static int menuIndex2;
    private static Animator qteAnim;
    private static Animator qteOverlay;
    private static int attackPower;
    private static boolean firstTrackPending;
    private static int attackResult;
    private static int attackTarget;
    private static int cinematicState;
    private static int cinematicArgA;
    private static int cinematicArgB;
    private static final int menuKeyTable[][];
    private static final int menuKeyPairs[][];
    public static int playerStateA;
    public static int playerStateB;
    private static boolean dialogVisible;
    private static String dialogText;
    private static int dialogTimer;
    private static int dialogOffset;
    private static short dialogGlyphs[];
    private static int dialogLength;
    public static final int SCREEN_WIDTH;
    private static int cameraX;
    private static int cameraY2;
    private static int cameraMoving;
    public static int focusX;
    public static int focusY;
    public static boolean cameraLocked;
    public static int targetX;
    public static int targetY;
    private static int panX;
    private static int panY;
    private static boolean battleOn;
    private static int dialogSlotA[];
    private static int dialogIds[];
    /**
     * Freezing rotates followers a quarter turn with (vx, vy) becoming (vy, -vx), and case 92
     * applies the inverse. For example (3, 1) becomes (1, -3) and then (3, 1) again. The loop
     * updates each node's successor, so headObj itself keeps its velocity.
     */
    private static int dialogArgsA[];
    private static int dialogArgsB[];
    private static boolean bossPhase;
    private static int modalTimer;
    private static int cinematicTimer;
    private static int dialogCursor;
    private static Animator hpBar;
    private static Animator mpBar;
    private static int pendingDialogTarget;
    private static int fadePixels[];
    public static Graphics screenGraphics = null;

    /**
     * Looks only at the five channels whose track is not negative. Each channel covers
     * channelState[i] entries of sprites starting at channelTime[i]. Only the first matching entry
     * is released.
     */
    static void dispatchToSlot(GameWorld go) {
        for (int i = 0; i < 5; i++) {
            if (channelTrack[i] < 0)
                continue;
            for (int j = 0; j < channelState[i]; j++) {
                if (sprites[channelTime[i] + j] == go) {
                    releaseTrack(channelTime[i] + j);
                    return;
                }
            }
        }

    }

    /**
     * A channel counts as active whenever its track is not exactly -1.
     */
    private static boolean mActivePlayers() {
        for (int i = 0; i < 5; i++)
            if (channelTrack[i] != -1)
                return true;

        return false;
    }

    static void sendEvent(int type, int actionType, int actionParam1, int actionParam2) {
        // The four-argument form passes -1 as the fifth value. An unknown object type drops the
        // event silently.
        sendEvent(type, actionType, actionParam1, actionParam2, -1);
    }

    private static void sendEvent(int type, int actionType, int actionParam1, int actionParam2, int p5) {
        GameWorld targetGO;
        if ((targetGO = GameWorld.findObject(type)) != null)
            targetGO.fireEvent(actionType, actionParam1, actionParam2, p5);
    }

    // Executes one script command; the StringBuffers are leftovers of stripped logging.
    static void runCommand(int actionType, int actionParam1, int actionParam2, int id) {
        switch(actionType) {
        case 1:
            if (!GameWorld.running)
                GameWorld.running = true;
            // Both timers get the parameter scaled by 1000, so 3 becomes 3000.
            GameWorld.fadeTime = GameWorld.pendingSwap = actionParam1 * 1000;
            return;

        case 2:
            if (GameWorld.running)
            {
                // The active object is stopped only when no scene index is set. All pooled objects
                // are released and both timers return to the -1 sentinel.
                if (GameWorld.running && GameWorld.sceneIndex < 0)
                    GameWorld.activeObject.stop();
                GameWorld.running = false;
                GameWorld.releaseAll();
            }
            GameWorld.pendingSwap = -1;
            GameWorld.fadeTime = -1;
            return;

        case 5:
            GameWorld.overlayOn = true;
            GameWorld.overlayId = actionParam1;
            return;

        case 6:
            GameWorld.overlayOn = false;
            GameWorld.overlayState = 0;
            GameWorld.overlayId = actionParam1;
            return;

        case 7:
            GameWorld.handleDialog(actionParam2);
            return;

        case 30:
            // Transitions requested while a cinematic plays are dropped.
            if(!cinematicPlaying)
            {
                (new StringBuffer()).append("CALLING TRANSITION IN/OUT ? ").append(actionParam1);
                (new StringBuffer()).append("CALLING TRANSITION EFFECT ").append(actionParam2);
                // The first parameter picks in (0), out (1) or in/out (2). The second parameter
                // picks the effect, stored in cursorX with its length in cursorY and
                // transitionSteps. Effects 0, 8 and 13 leave transitionSteps at its previous
                // value, and effect 14 changes nothing.
                switch (actionParam1) {
                    case 0:
                        switch (actionParam2) {
                            case 0:
                                cursorX = 0;
                                return;
                            case 1:
                                cursorX = 3;
                                cursorY = 10;
                                transitionSteps = 10;
                                return;
                            case 2:
                                cursorX = 5;
                                // This effect takes its length from defaultDuration instead of a
                                // fixed count.
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 3:
                                cursorX = 9;
                                cursorY = 5;
                                transitionSteps = 5;
                                return;
                            case 4:
                                cursorX = 5;
                                cursorY = 5;
                                transitionSteps = 5;
                                return;
                            case 5:
                                cursorX = 15;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 6:
                                cursorX = 17;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 7:
                                cursorX = 19;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 8:
                                cursorX = 21;
                                cursorY = 4;
                                return;
                            case 9:
                                cursorX = 23;
                                cursorY = 6;
                                transitionSteps = 6;
                                return;
                            case 10:
                                cursorX = 25;
                                cursorY = 25;
                                transitionSteps = 25;
                                return;
                            case 11:
                                cursorX = 27;
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 12:
                                cursorX = 27;
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 13:
                                cursorX = 30;
                                cursorY = 0;
                                return;
                            case 14:
                                return;
                            case 15:
                                cursorX = 33;
                                cursorY = 25;
                                transitionSteps = 25;
                                return;
                            default:
                                (new StringBuffer()).append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(id);
                                return;
                        }
                    case 1:
                        switch(actionParam2) {
                            case 0:
                                cursorX = 1;
                                return;
                            case 1:
                                cursorX = 4;
                                cursorY = 10;
                                transitionSteps = 10;
                                return;
                            case 2:
                                cursorX = 6;
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 3:
                                cursorX = 10;
                                cursorY = 5;
                                transitionSteps = 5;
                                return;
                            case 4:
                                cursorX = 13;
                                cursorY = 5;
                                transitionSteps = 5;
                                return;
                            case 5:
                                cursorX = 16;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 6:
                                cursorX = 18;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 7:
                                cursorX = 20;
                                cursorY = 4;
                                transitionSteps = 5;
                                return;
                            case 8:
                                cursorX = 22;
                                cursorY = 4;
                                return;
                            case 9:
                                cursorX = 24;
                                cursorY = 6;
                                transitionSteps = 6;
                                return;
                            case 10:
                                cursorX = 26;
                                cursorY = 25;
                                transitionSteps = 25;
                                return;
                            case 11:
                                cursorX = 28;
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 12:
                                cursorX = 29;
                                transitionSteps = cursorY = defaultDuration;
                                return;
                            case 13:
                                // Out effect 13 stores -1 as the effect selector.
                                cursorX = -1;
                                return;
                            case 14:
                                return;
                            default:
                                (new StringBuffer()).append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(id);
                                return;
                        }

                    case 2:
                        cursorX = 11;
                        cursorY = 10;
                        transitionSteps = 10;
                        // Only the combined in/out transition keeps the caller's id.
                        transitionParam = id;
                        return;
                    default:
                        (new StringBuffer()).append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(actionParam1);
                        return;
                }
            }
            break;

        case 51:
            if (!cinematicPlaying)
            {
                attacking = true;
                fadeStart = 0;
                // The fade fields are set only for a positive first parameter. Otherwise fadeStep
                // and fadeCounter keep their earlier values and fadeStart stays 0.
                if (actionParam1 > 0)
                {
                    fadeStart = actionParam1;
                    fadeStep = actionParam1;
                    fadeCounter = 0;
                }
                fadeEnd = actionParam2 + 0;
                cinematicPhase = 1;
                fadeTarget = id;
                menuIndex2 = actionParam2;
                // With neither a target id nor a fade, the sequence starts directly in phase 2.
                if (id <= 0 && fadeStart == 0)
                    cinematicPhase = 2;
                cinematicState = 0;
                setFocus(SCREEN_WIDTH + 20, SCREEN_WIDTH);
                firstTrackPending = true;
                attackPower = 1000;
                attackTarget = currentSlot;
            }
            return;

        case 52:
            cinematicState = 1;
            cinematicArgA = actionParam1;
            cinematicArgB = actionParam2;
            if (attacking)
            {
                // An attempt still in phase 1 or 2 when this command arrives is resolved as a
                // failure: the phase becomes 4, the result becomes 2 and onFail is fired.
                if (cinematicState != 2 && (cinematicPhase == 2 || cinematicPhase == 1))
                {
                    qteAnim.setParam(11, 1);
                    Animator overlay;
                    (overlay = qteOverlay).setParam(Animator.failAnimation, 1);
                    overlay.setParam(12, 1);
                    cinematicPhase = 4;
                    attackResult = 2;
                    GameWorld.activeObject.onFail();
                }
                switch (cinematicState)
                {
                case 1:
                case 3:
                    if (cinematicState == 3)
                        syncCamera();
                    (new StringBuffer()).append("start a new cinematic?s_nQTEState: ").append(cinematicPhase);
                    // Phase 3 starts the cinematic in cinematicArgA and phase 4 the one in
                    // cinematicArgB. A negative argument means none, and either way the sequence
                    // ends in phase 5.
                    if (cinematicPhase == 3 && cinematicArgA >= 0)
                        startCinematic(cinematicArgA, false);
                    else
                    if (cinematicPhase == 4 && cinematicArgB >= 0)
                        startCinematic(cinematicArgB, false);
                    cinematicPhase = 5;
                    return;

                case 4:
                    if (cinematicPhase == 3 && cinematicArgA >= 0)
                        channelValue[currentSlot] = actionParam1;
                    else
                    if (cinematicPhase == 4 && cinematicArgB >= 0)
                        channelValue[currentSlot] = actionParam2;
                    cinematicPhase = 5;
                    break;

                default:
                    break;
                }
            }
            return;

        case 53:
            // During a cinematic, only map 0 may be set.
            if (cinematicPlaying && actionParam1 != 0)
                break;
            GameWorld.setMap(actionParam1);
            return;

        case 54:
            setScale(actionParam1, actionParam2);
            return;

        case 55:
            // Only a positive countdown is reduced. Going below zero clamps it to 0, re-syncs the
            // camera and fires onFinish once. Landing exactly on 0 fires nothing, and later calls
            // skip it because it is no longer positive.
            if (GameWorld.countdown > 0)
            {
                GameWorld.countdown -= actionParam1;
                if (GameWorld.countdown < 0)
                {
                    GameWorld.countdown = 0;
                    syncCamera();
                    GameWorld.activeObject.onFinish();
                }
            }
            return;

        case 56:
            showDialogText(actionParam1);
            return;

        case 57:
            startCinematic(actionParam1, actionParam2 > 0);
            return;

        case 58:
            syncCamera();
            return;

        case 59:
            activeTrack = -1;
            // A positive parameter remembers the current slot's track and queues actions.
            // Otherwise activeTrack is left at -1.
            if (actionParam1 > 0)
            {
                activeTrack = channelTrack[currentSlot];
                setPendingActions(5, -2, false);
            }
            return;

        case 60:
            // Direction codes: 0 stops the scroll, 1 and 2 move along x in the negative and
            // positive direction, and 3 and 4 do the same along y. The distance becomes 8-bit
            // fixed point (4 becomes 1024). Any other code is ignored.
            if (actionParam2 == 0)
                GameWorld.pendingScroll = 0;
            else
            if (actionParam2 == 1)
                GameWorld.scrollBy(-(actionParam1 << 8), 0);
            else
            if (actionParam2 == 2)
                GameWorld.scrollBy(actionParam1 << 8, 0);
            else
            if (actionParam2 == 3)
                GameWorld.scrollBy(0, -(actionParam1 << 8));
            else
            if (actionParam2 == 4)
                GameWorld.scrollBy(0, actionParam1 << 8);
            return;

        case 61:
            return;

        case 62:
            focusX = actionParam1;
            focusY = actionParam2;
            refreshView();
            return;

        case 64:
            // Script coordinates are scaled to 75% and then shifted into 8-bit fixed point. 100
            // becomes 75 and then 19200; integer division truncates, so 10 becomes 7 and then
            // 1792.
            GameWorld.camera.x = actionParam1 * 75 / 100 << 8;
            GameWorld.camera.y = actionParam2 * 75 / 100 << 8;
            return;

        case 65:
            GameWorld newActive;
            if ((newActive = GameWorld.findObject(actionParam1)) != null)
                switchActiveTarget(newActive);
            return;

        case 66:
            GameWorld.activeObject.setMode(actionParam1);
            return;

        case 68:
            // The thresholds are ordered here, so scripts may give them in either order.
            lowThreshold = Math.min(actionParam1, actionParam2);
            highThreshold = Math.max(actionParam1, actionParam2);
            return;

        case 69:
            // Both health values are stored scaled by 1000, so 3 becomes 3000.
            lowHealth = actionParam1 * 1000;
            highHealth = actionParam2 * 1000;
            return;

        case 70:
            // When the absolute value of the second parameter is 1, only a negated horizontal
            // offset is applied and the vertical one is 0.
            if ((actionParam2 < 0 ? -actionParam2 : actionParam2) == 1)
                GameWorld.setViewOffset(-actionParam1 * 75 / 100 << 8, 0);
            else
                GameWorld.setViewOffset(actionParam1 * 75 / 100 << 8, actionParam2 * 75 / 100 << 8);
            return;

        case 71:
            // The target is scaled to 75% but kept in whole units, without the fixed-point shift
            // used by cases 64 and 70.
            targetX = actionParam1 * 75 / 100;
            targetY = actionParam2 * 75 / 100;
            cameraLocked = true;
            panX = 0;
            panY = 0;
            return;

        case 72:
            if ((newActive = GameWorld.findObject(actionParam1)) != null)
                newActive.dirty = true;
            return;

        case 73:
            panY = 2;
            return;

        case 74:
            GameWorld.focusTarget = null;
            return;

        case 75:
            // Cases 75 to 78 enter mode 26 only if it is not already active, then select modeIndex
            // 0 to 3.
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 0;
            return;

        case 76:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 1;
            return;

        case 77:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 2;
            return;

        case 78:
            if (!GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setMode(26);
            GameWorld.modeIndex = 3;
            return;

        case 79:
            if (GameWorld.activeObject.hasMode(26))
                GameWorld.activeObject.setPosition(0, 0);
            GameWorld.pendingScroll = 0;
            return;

        case 83:
            GameWorld.activeObject.attach(GameWorld.activeObject, 20);
            return;

        case 85:
            GameWorld.setBounds(actionParam1, actionParam2 * 75 / 100);
            return;

        case 88:
            (new StringBuffer()).append("set map limit p2:").append(actionParam1).append("  p3:").append(actionParam2);
            GameWorld.setLimits(actionParam1, actionParam2 * 75 / 100);
            return;

        case 89:
            // 1 pushes state and records the menu index and target object, 0 pops it, and any
            // other value is ignored.
            if (actionParam1 == 1)
            {
                GameWorld.pushState();
                GameWorld.pendingMenuIndex = actionParam2;
                GameWorld.pendingTarget = GameWorld.findObject(id);
            } else
            if (actionParam1 == 0)
                GameWorld.popState();
            return;

        case 90:
            GameWorld.setBackdrop(actionParam1);
            return;

        case 91:
            GameWorld.frozen = true;
            if (GameWorld.activeObject != null && GameWorld.activeObject.typeId == 88)
            {
                GameWorld.activeObject.setSlotGroup(15, -1);
                // Flag 256 marks the object as already rotated. This guard keeps a repeated
                // command from rotating or shifting it twice.
                if (!GameWorld.activeObject.hasFlags(256))
                {
                    GameWorld.activeObject.vx = 0;
                    GameWorld.activeObject.vy = 0;
                    GameWorld.activeObject.addFlags(256);
                    GameWorld.activeObject.addFlags(0x8000000);
                    GameWorld.activeObject.removeFlags(1);
                    GameWorld.activeObject.removeFlags(2);
                    GameWorld.baseRotation = 90;
                    GameWorld.wrapLoop = false;
                    // The half-size shift is undone in case 92 only while flag 256 is still set,
                    // so the two commands must stay paired.
                    GameWorld.activeObject.x += GameWorld.activeObject.getWidth() >> 1;
                    GameWorld.activeObject.y -= GameWorld.activeObject.getHeight() >> 1;
                    if (GameWorld.activeObject.nextObj != null)
                    {
                        GameWorld.activeObject.nextObj.addFlags(256);
                        GameWorld.activeObject.nextObj.removeFlags(1);
                        GameWorld.activeObject.nextObj.removeFlags(2);
                        GameWorld.activeObject.nextObj.setSlotGroup(2, -1);
                    }
                    if (GameWorld.headObj != null)
                    {
                        // rotate each follower's velocity by a quarter turn
                        for (GameWorld actor = GameWorld.headObj; actor.nextObj != null; actor = actor.nextObj)
                        {
                            int tmp = actor.nextObj.vx;
                            actor.nextObj.vx = actor.nextObj.vy;
                            actor.nextObj.vy = -tmp;
                        }

                    }
                }
                GameWorld.activeObject.setState(0);
                return;
            }
            // For any active object other than type 88, only the frozen flag changes.
            break;

        case 92:
            GameWorld.frozen = false;
            if (GameWorld.activeObject != null && GameWorld.activeObject.typeId == 88)
            {
                GameWorld.activeObject.setSlotGroup(0, -1);
                if (GameWorld.activeObject.hasFlags(256))
                {
                    GameWorld.activeObject.x -= GameWorld.activeObject.getWidth() >> 1;
                    GameWorld.activeObject.y += GameWorld.activeObject.getHeight() >> 1;
                    GameWorld.baseRotation = 0;
                }
                GameWorld.activeObject.removeFlags(256);
                GameWorld.activeObject.removeFlags(0x8000000);
                GameWorld.activeObject.removeFlags(1);
                GameWorld.activeObject.removeFlags(2);
                if (GameWorld.activeObject.nextObj != null)
                {
                    GameWorld.activeObject.nextObj.removeFlags(256);
                    GameWorld.activeObject.nextObj.removeFlags(1);
                    GameWorld.activeObject.nextObj.removeFlags(2);
                    GameWorld.activeObject.nextObj.setSlotGroup(2, -1);
                }
                if (GameWorld.headObj != null)
                {
                    for (GameWorld actor = GameWorld.headObj; actor.nextObj != null; actor = actor.nextObj)
                    {
                        int tmp = actor.nextObj.vx;
                        actor.nextObj.vx = -actor.nextObj.vy;
                        actor.nextObj.vy = tmp;
                    }

                }
                GameWorld.activeObject.setState(0);
                return;
            }
            break;

        case 93:
            GameWorld.activeObject.removeFlags(0x10000000);
            return;

        case 94:
            GameWorld.activeObject.addFlags(0x10000000);
            return;

        case 95:
            return;

        case 96:
            return;

        case 97:
            coinGoalA = actionParam1;
            coinGoalB = actionParam2;
            return;

        case 99:
            GameWorld.skipEnabled = false;
            return;

        case 100:
            GameWorld.skipEnabled = true;
            return;

        case 101:
            GameWorld.activeObject.addFlags(0x20000000);
            return;

        case 102:
            GameWorld.activeObject.removeFlags(0x20000000);
            return;

        case 103:
            GameWorld.activeObject.addFlags(0x40000000);
            return;

        case 104:
            GameWorld.activeObject.removeFlags(0x40000000);
            return;

        case 105:
            clearMaxValue();
            return;

        case 106:
            if (actionParam1 == 0)
                fullScreenFlag = false;
            else
            if (actionParam1 == 1)
            {
                fullScreenFlag = true;
                // Entering full screen on level 1 also sets the limit to 200.
                if (currentLevel == 1)
                    GameWorld.limit = 200;
            }
            return;

        case 107:
            GameWorld.musicTrack = null;
            return;

        case 108:
            // The timer is stored scaled by 1000. A zero or negative value turns debugMode off
            // instead of restarting the timer.
            if ((fadeTimer = actionParam1 * 1000) <= 0)
            {
                debugMode = false;
            } else
            {
                timerDone = false;
            }
            return;

        case 109:
            if (actionParam2 == 1)
                GameWorld.clipA = actionParam1 * 75 / 100 << 8;
            else
                GameWorld.clipB = actionParam1 * 75 / 100 << 8;
            if (actionParam1 == -1)
            {
                // A first parameter of -1 clears both clips, overriding whichever one was just set
                // above.
                GameWorld.clipB = -1;
                GameWorld.clipA = -1;
            }
            return;

        case 111:
            GameWorld.activeObject.addFlags(0x80000000);
            return;

        case 112:
            GameWorld.activeObject.removeFlags(0x80000000);
            return;

        case 113:
            GameWorld.pendingObj = GameWorld.findObject(actionParam1);
            if (GameWorld.pendingObj == null)
                return;
            break;

        case 114:
            gameOver = true;
            return;

        case 115:
            gameOver = false;
            return;

        case 117:
            hintIndex = actionParam1;
            busy = true;
            break;

        default:
            break;
        }
    }

    /**
     * The outgoing object's countdown must be saved before activeObject is replaced. Types 51, 50
     * and 88 each keep their own saved timer, and any other type carries the current countdown
     * over unchanged.
     */
    static void switchActiveTarget(GameWorld newActive)
    {
        if (GameWorld.activeObject.typeId == 51)
            GameWorld.savedTimerA = GameWorld.countdown;
        else
        if (GameWorld.activeObject.typeId == 50)
            GameWorld.savedTimerB = GameWorld.countdown;
        else
        if (GameWorld.activeObject.typeId == 88)
            GameWorld.savedTimerC = GameWorld.countdown;
        GameWorld.activeObject = newActive;
        if (newActive.typeId == 51)
            GameWorld.countdown = GameWorld.savedTimerA;
        else
        if (GameWorld.activeObject.typeId == 50)
            GameWorld.countdown = GameWorld.savedTimerB;
        else
        if (GameWorld.activeObject.typeId == 88)
            GameWorld.countdown = GameWorld.savedTimerC;
        // timerCopy always mirrors the countdown in effect after the switch.
        GameWorld.timerCopy = GameWorld.countdown;
    }

    private static void clearTransitionState()
    {
        qteAnim = null;
        qteOverlay = null;
    }

    public static void onMenuChoice(int index)
    {
        // Choices 0, 1 and 2 trigger animator parameters 41, 39 and 40. Any other index triggers
        // none but still ends the sequence with result -1.
        switch (index)
        {
        case 0:
            qteAnim.setParam(41, 1);
            break;

        case 1:
            qteAnim.setParam(39, 1);
            break;

        case 2:
            qteAnim.setParam(40, 1);
            break;
        }
        attackResult = -1;
        cinematicPhase = 5;
        attacking = true;
    }

    private static boolean matchesMenuInput()
    {
        int pressed = findJustPressedKey();
        // A key matches when it appears directly in the row for menuIndex2. The combined keys 7,
        // 9, 13 and 15 use rows 0 to 3 of menuKeyPairs.
        for (int i = 0; i < menuKeyTable[menuIndex2].length; i++)
        {
            if (pressed == menuKeyTable[menuIndex2][i])
                return true;
            int pair = -1;
            switch (menuKeyTable[menuIndex2][i])
            {
            case 7:
                pair = 0;
                break;

            case 9:
                pair = 1;
                break;

            case 13:
                pair = 2;
                break;

            case 15:
                pair = 3;
                break;
            }
            // a combined key also matches when its two component keys are pressed together
            if (pair >= 0)
            {
                if (pressed == menuKeyPairs[pair][0] && isKeyHeld(menuKeyPairs[pair][1]))
                    return true;
                if (pressed == menuKeyPairs[pair][1] && isKeyHeld(menuKeyPairs[pair][0]))
                    return true;
            }
        }

        return false;
    }

    private static void setScale(int a, int b)
    {
        playerStateA = a;
        playerStateB = b;
        // A zero in either value resets both to 1, so the pair never holds a zero.
        if (playerStateA == 0 || playerStateB == 0)
        {
            playerStateA = 1;
            playerStateB = 1;
        }
    }

    private static void showDialogText(int idx)
    {
        // Dialog text requested during a cinematic is dropped.
        if (cinematicPlaying)
            return;
        dialogVisible = true;
        dialogText = (new StringBuffer(getString2(idx))).toString();
        // Text is wrapped to 136 pixels but laid out at 150. The first element of the layout
        // result is taken as the dialog length.
        dialogText = sprites2[116].wrapText(dialogText, 136);
        dialogTimer = 2000;
        dialogOffset = 0;
        Font font;
        String s;
        font = sprites2[116];
        s = dialogText;
        dialogLength = (dialogGlyphs = font.layoutLines(s, 150, false))[0];
    }

    public static void refreshView()
    {
        setFocus(focusX, focusY);
    }

    private static void setFocus(int x, int y)
    {
        cameraX = x;
        cameraY2 = y;
        // Any new focus point marks the camera as moving.
        cameraMoving = 1;
    }

    public static void resetFocus()
    {
        setFocus(0, 0);
    }

    public static void fillArea(int x, int y, int height, int color)
    {
        // The whole 176-pixel width is always filled; the x argument is not passed on.
        fillRect(0, y, 176, height, color);
    }

    // Fills the area with a solid colour using a cached 176x8 pixel strip.
    private static void fillRect(int x, int y, int w, int h, int rgb)
    {
        if (fadePixels == null)
            fadePixels = new int[176 * 8];
        // The 176x8 strip is refilled only when the requested colour differs from its first pixel,
        // so repeated fills in one colour skip the 1408-element loop.
        if (rgb != fadePixels[0])
            for (int i = 0; i < 176 * 8; i++)
                fadePixels[i] = rgb;

        // The clip covers only the requested band, so the last 8-row strip may run past h without
        // painting outside it. The clip is then restored to the full 176x220 screen for later
        // drawing.
        setClip(screenGraphics, x, y, w, h, true);
        // Paints the band in 8-row strips of the cached 176-pixel buffer. A height of 20 takes
        // three strips at y, y+8 and y+16, and the third is clipped to 4 rows.
        for (int yy = 0; yy < h; yy += 8)
            screenGraphics.drawRGB(fadePixels, 0, 176, x, yy + y, 176, 8, true);

        setClip(screenGraphics, 0, 0, 176, 220, true);
    }

    private static void clearPlayers()
    {
        mpBar = null;
        hpBar = null;
    }

    private static void showDialog(int type, int id, int duration, int target, boolean boss)
    {
        (new StringBuffer()).append("Show Dialog1:").append(type);
        bossPhase = boss;
        if (boss)
        {
            // advanceState records the earlier battle state only on the first switch into state 2,
            // so a nested boss dialog does not overwrite it with 2.
            if (battleState != 2)
            {
                advanceState = battleState;
                battleState = 2;
            }
        } else
        {
            modalTimer = 0;
        }
        // cinematicTimer is the next free dialog slot and advances after each dialog, so the
        // dialog arrays must have room for every dialog queued before it resets.
        dialogIds[cinematicTimer] = type;
        dialogArgsA[cinematicTimer] = id;
        dialogArgsB[cinematicTimer] = duration;
        battleOn = true;
        cinematicTimer++;
        dialogCursor = 0;
        // All three slot entries are cleared to -1 before initUnit and key 18 are processed.
        dialogSlotA[1] = -1;
        dialogSlotA[0] = -1;
        dialogSlotA[2] = -1;
        initUnit();
        pendingDialogTarget = target;
        handleKey(18);
    }
}
