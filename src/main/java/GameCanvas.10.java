import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int MAX_CINEMATICS = 5;

    private static int[] cueTimes;
    public static int[] sharedTable;
    public static GameWorld actorManager;
    public static int sharedValue;
    public static int sharedIndex;

    private static int[] colorBuffer;
    private static int[] flags;
    private static int[] cachedBlocks;
    private static int[] lineY;
    public static int battleState;
    private static int retreatState;
    private static boolean pendingSwap;

    private static byte[] cinematicData;
    private static short[] trackOffsets;
    private static byte[] script;
    private static boolean[] cinematicSeen;
    private static int[] cineOffsets;
    private static byte[] trackTypes;
    private static byte[] cinePalette;
    private static int[] cineWidths;
    private static int[] cineFrames;
    private static int[] cineLengths;
    private static int[] cineDelays;
    private static int[] cineX;

    private static GameWorld[] sprites;
    private static GameWorld[] cineProps;
    private static int[] channelTrack;
    private static int[] channelState;
    private static int[] channelTime;
    private static int[] channelValue;
    private static int currentSlot;
    private static int activeTrack;
    static boolean cinematicPlaying;
    private static boolean attacking;
    private static boolean dialogVisible;
    private static int cinematicTimer;

    private static void startCinematic(int cinematicIndex, int cinematicId, boolean setActive) {
        // Take the first free slot. With all MAX_CINEMATICS slots busy, the request is dropped
        // without notice.
        int slot = -1;
        for (int i = 0; i < MAX_CINEMATICS; i++) {
            if (channelTrack[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        channelTrack[slot] = cinematicIndex;
        new StringBuffer().append("StartCinematic(").append(cinematicIndex).append(")").append(" id : ").append(cinematicId);
        channelTime[slot] = 0;
        // cinematicData holds each cinematic's track count, so this sum gives its first track. For
        // example, counts {3, 2, 4} and index 2 give tracks 5 to 8.
        for (int i = 0; i < cinematicIndex; i++) {
            channelTime[slot] += cinematicData[i];
        }
        channelState[slot] = cinematicData[cinematicIndex];
        for (int i = 0; i < channelState[slot]; i++) {
            int track = channelTime[slot] + i;
            new StringBuffer().append("Starting track ").append(track);
            // Frees any actor still bound to this track from an earlier run before it is reused.
            releaseTrack(track);
            cinematicSeen[track] = true;
            cineOffsets[track] = -1;
            cineWidths[track] = -1;
            // This reads one entry past the track, so trackOffsets needs one more entry than there
            // are tracks.
            cineLengths[track] = trackOffsets[track + 1];
            cineDelays[track] = 0;
            cineX[track] = 0;
            // Skips the two-byte track header.
            int pos = trackOffsets[track] + 2;
            switch (trackTypes[track]) {
                case 0:
                default:
                    break;

                case 1:
                    sprites[track] = actorManager;
                    actorManager.enterCinematic();
                    break;

                case 2:
                    // actor id is stored little-endian in the script
                    short actorId = (short) (((script[pos + 1] & 0xff) << 8) | (script[pos] & 0xff));
                    pos += 2;
                    GameWorld actor = GameWorld.findActor(actorId);
                    new StringBuffer().append("Cinematic Getting actor = ").append(actorId);
                    if (actor != null) {
                        sprites[track] = actor;
                        actor.enterCinematic();
                    }
                    break;
            }
            // Skips two more bytes, so frames start four bytes after the header (six for actor
            // tracks).
            pos += 2;
            cineFrames[track] = pos;
            // Clears bit 1 (value 2) and keeps the other palette bits.
            cinePalette[track] &= -3;
        }

        // Saves the previous state only once, so a second cinematic doesn't overwrite it with 1.
        if (battleState != 1) {
            retreatState = battleState;
            battleState = 1;
        }
        cinematicTimer = 0;
        channelValue[slot] = -1;
        activeTrack = -1;
        if (setActive) {
            activeTrack = cinematicId;
            setPendingActions(5, -2, false);
        }
        // When set, updateCinematic fast-forwards this cinematic as a skip would.
        cinematicPlaying = false;
        if (pendingSwap && cinematicId == 2670) {
            cinematicPlaying = true;
        }
    }

    static void syncCamera() {
        stopCinematic(currentSlot);
        // Setting both the camera and its target makes it jump to the position instead of easing
        // there.
        GameWorld.cameraX = GameWorld.cameraTargetX = actorManager.posX;
        GameWorld.cameraY = GameWorld.cameraTargetY = actorManager.posY;
    }

    private static void stopCinematic(int slot) {
        channelTrack[slot] = -1;
        for (int i = 0; i < channelState[slot]; i++) {
            releaseTrack(channelTime[slot] + i);
        }
        // Pending actions are reset only after the last busy slot is freed.
        if (!hasActiveSlot()) {
            setPendingActions(-1, -2, false);
        }
    }

    private static void releaseTrack(int track) {
        cinematicSeen[track] = false;
        GameWorld actor;
        if ((actor = sprites[track]) != null) {
            actor.leaveCinematic();
        }
        sprites[track] = null;
        cineProps[track] = null;
    }

    private static void updateCinematic() {
        // If the player dies, the current slot stops and the camera snaps back to the player.
        if (GameWorld.playerHealth <= 0) {
            syncCamera();
            return;
        }
        if (activeTrack >= 0) {
            setPendingActions(5, -2, false);
        } else {
            setPendingActions(-1, -2, false);
        }
        if (activeTrack >= 0 && isKeyJustPressed(19)) {
            handleKey(19);
            // The skip command runs only on the first press, not on repeats during a skip.
            if (!cinematicPlaying) {
                runCommand(30, 0, 2, -1);
                attacking = false;
                GameWorld.stopAllActions();
            }
            cinematicPlaying = true;
            dialogVisible = false;
        }
        if (!cinematicPlaying) {
            for (int i = 0; i < MAX_CINEMATICS; i++) {
                // advanceTracks gets no slot argument, so currentSlot is set before each call.
                currentSlot = i;
                advanceTracks();
            }
        } else {
            // skipping: run the active cinematic until it has finished
            int savedTrack = activeTrack;
            while (cinematicPlaying) {
                boolean found = false;
                for (int i = 0; i < MAX_CINEMATICS; i++) {
                    if (channelTrack[i] == activeTrack) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    break;
                }
                for (int i = 0; i < MAX_CINEMATICS; i++) {
                    currentSlot = i;
                    advanceTracks();
                }
            }
            // Clears activeTrack if the loop stopped because no slot still plays it.
            if (cinematicPlaying && activeTrack == savedTrack) {
                activeTrack = -1;
            }
            cinematicPlaying = false;
        }
    }
}
