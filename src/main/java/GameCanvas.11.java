import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable; the state below is static, so there is one shared cinematic
 * and screen state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] globalValues;
    public static int globalIndex;
    private static boolean globalFlag;
    public static int stateValue;
    public static int stateParam;
    private static int[] lookupTable;
    private static int[][] lookupGrid;
    private static boolean stateFlag;
    public static boolean fastMode;
    private static boolean inBattle;
    private static int elapsedSeconds;
    private static byte[] script;
    private static int[] cineOffsets;
    private static byte[] trackTypes;
    private static byte[] cinePalette;
    private static int[] cineWidths;
    private static int[] cineFrames;
    private static int[] cineLengths;
    private static int[] accumX;
    private static int[] accumY;
    private static int[] cineFlipY;
    private static int[] cineOffsetY;
    private static int[] cineX;
    private static int[] cineTypes;
    private static GameWorld[] sprites;
    private static int[] channelTrack;
    private static int[] channelState;
    private static int[] channelTime;
    private static int[] channelValue;
    private static int currentSlot;
    static boolean cinematicPlaying;
    /**
     * One time tick. Track clocks grow by this much per call, and script durations are multiplied
     * by it before being compared with those clocks.
     */
    public static final int maxCoordX;
    static int pendingScreen;
    private static boolean attacking;
    private static int fadeStart;
    private static int attackPower;
    private static boolean firstTrackPending;
    private static int attackTarget;
    private static boolean dialogOpen;
    private static int fadeLevel;
    static int speedFactor;

    // Advances every track of the current cinematic slot; returns true once all tracks have finished.
    // Script values are 16-bit little-endian shorts.
    private static boolean advanceTracks() {
        // A slot whose first track entry is -1 has no cinematic, so it counts as finished at once
        // and nothing chains from it.
        if(channelTrack[currentSlot] == -1)
            return true;
        boolean allDone = true;
        // The tracks of a slot sit next to each other: channelTime gives the first track index and
        // channelState the count.
        for(int i = 0; i < channelState[currentSlot]; i++) {
            int track = channelTime[currentSlot] + i;
            boolean trackDone;
            // A frame pointer of -1 marks a track that has run past its end. Only such tracks
            // count as done.
            if(cineFrames[track] == -1) {
                trackDone = true;
            } else {
                step: {
                    // While an attack with fadeStart 2 targets this slot, its tracks are frozen.
                    // The clock does not move, no frame fires, and the track still reports not
                    // done, so the slot cannot finish.
                    if(!attacking || fadeStart != 2 || attackTarget != currentSlot) {
                        // cineOffsets is never reset here, so frame delays are measured from the
                        // start of the track, not from the previous frame.
                        cineOffsets[track] += maxCoordX;
                        if(fastMode) {
                            // In fastMode the clock stops at 60 ticks and sets inBattle. A frame
                            // whose delay is above 60 then never fires while fastMode stays on.
                            if(cineOffsets[track] >= 60 * maxCoordX) {
                                inBattle = true;
                                cineOffsets[track] = 60 * maxCoordX;
                            }
                            elapsedSeconds = cineOffsets[track] / maxCoordX;
                        }
                        int frame = cineFrames[track];
                        // Frame layout: a 16-bit little-endian delay, one count byte, then that
                        // many commands. Each command is an opcode byte followed by its arguments.
                        short frameDelay = (short)((script[frame + 1] & 0xff) << 8 | script[frame] & 0xff);
                        if(cineOffsets[track] >= frameDelay * maxCoordX) {
                            int pos = cineFrames[track] + 2;
                            int count = script[pos++] & 0xff;
                            // A zero-delay frame on a type 1 track first settles the sprite
                            // through the probe, before any command in the frame runs.
                            if(frameDelay == 0) {
                                switch(trackTypes[track]) {
                                    case 1:
                                        GameWorld.setProbe(sprites[track].x, sprites[track].y);
                                        GameWorld.resolveProbe();
                                        sprites[track].x = GameWorld.probeX;
                                        sprites[track].y = GameWorld.probeY;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The default case reads only the opcode byte. Any opcode not handled
                            // here must carry no arguments, or every later command in the script
                            // is read from the wrong offset.
                            for(int cmd = 0; cmd < count; cmd++) {
                                int i3 = pos;
                                int op = script[i3++] & 0xff;
                                switch(op) {
                                    case 11:
                                    case 12: {
                                        // Script positions are whole pixels, while sprite
                                        // coordinates keep 8 fraction bits. For example, 100
                                        // becomes 25600 after << 8.
                                        int x = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        int y = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // Opcode 12 shifts by (88, 110) before the negative check.
                                        // So a 12 command with x below 88 keeps the sprite's
                                        // current x.
                                        if(op == 12) {
                                            x -= 88;
                                            y -= 110;
                                        }
                                        if(sprites[track] != null) {
                                            // A negative coordinate means keep the sprite's
                                            // current value on that axis.
                                            if(x < 0)
                                                x = sprites[track].x >> 8;
                                            if(y < 0)
                                                y = sprites[track].y >> 8;
                                            // Moves from 11 and 12 pass through the probe. Moves
                                            // from 21 and 53 below set the coordinates directly,
                                            // and 53 then also calls snapToGround.
                                            GameWorld.setProbe(x << 8, y << 8);
                                            GameWorld.resolveProbe();
                                            sprites[track].x = GameWorld.probeX;
                                            sprites[track].y = GameWorld.probeY;
                                        }
                                        break;
                                    }
                                    case 21:
                                    case 53: {
                                        short cx = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short cy = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        if(sprites[track] != null) {
                                            sprites[track].x = cx << 8;
                                            sprites[track].y = cy << 8;
                                            if(op == 53)
                                                sprites[track].snapToGround();
                                        }
                                        break;
                                    }
                                    case 22: {
                                        short animation = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        if(sprites[track] != null) {
                                            // speedFactor is global. It is zeroed only for this
                                            // call and put back straight after, so the cinematic
                                            // animation starts unaffected by it.
                                            int savedFactor = speedFactor;
                                            speedFactor = 0;
                                            sprites[track].playAnimation(animation, -1);
                                            speedFactor = savedFactor;
                                        }
                                        break;
                                    }
                                    case 23: {
                                        int flags = readInt(script, i3);
                                        i3 += 4;
                                        if(sprites[track] != null) {
                                            // Opcodes 23 and 24 mirror each other. 23 sets bits 8
                                            // and 16 and clears 1 and 2, while 24 does the
                                            // reverse, using the same mask bits.
                                            if((flags & 0x800000) != 0)
                                                sprites[track].setFlagBit(8);
                                            if((flags & 0x20000000) != 0)
                                                sprites[track].setFlagBit(16);
                                            if((flags & 1) != 0)
                                                sprites[track].clearFlagBit(1);
                                            if((flags & 2) != 0)
                                                sprites[track].clearFlagBit(2);
                                        }
                                        break;
                                    }
                                    case 24: {
                                        int flags = readInt(script, i3);
                                        i3 += 4;
                                        if(sprites[track] != null) {
                                            if((flags & 0x800000) != 0)
                                                sprites[track].clearFlagBit(8);
                                            if((flags & 0x20000000) != 0)
                                                sprites[track].clearFlagBit(16);
                                            if((flags & 1) != 0)
                                                sprites[track].setFlagBit(1);
                                            if((flags & 2) != 0)
                                                sprites[track].setFlagBit(2);
                                        }
                                        break;
                                    }
                                    // These opcodes have no effect here, but their arguments are
                                    // still skipped to keep the stream aligned. 31 and 54 take two
                                    // shorts, 32 takes one.
                                    case 31:
                                        i3 += 2;
                                        i3 += 2;
                                        break;
                                    case 32:
                                        i3 += 2;
                                        break;
                                    case 34: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg2 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        queueEvent(arg1, arg2, -1, -1);
                                        break;
                                    }
                                    case 35: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg2 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg3 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        queueEvent(arg1, arg2, arg3, -1);
                                        break;
                                    }
                                    case 36: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg2 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg3 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg4 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        queueEvent(arg1, arg2, arg3, arg4);
                                        break;
                                    }
                                    case 37: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        sendCommand(arg1, -1, -1, -1);
                                        break;
                                    }
                                    case 38: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg2 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        sendCommand(arg1, arg2, -1, -1);
                                        break;
                                    }
                                    case 39: {
                                        short arg1 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg2 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short arg3 = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        sendCommand(arg1, arg2, arg3, -1);
                                        break;
                                    }
                                    case 50: {
                                        short command = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short next = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(command);
                                        new StringBuffer().append("Starting ").append(next);
                                        // Only the second argument is kept. It is the cinematic
                                        // started for this slot once all of its tracks have
                                        // finished.
                                        channelValue[currentSlot] = next;
                                        break;
                                    }
                                    case 51: {
                                        short dlgData = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dlgCmd = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dlgDelay = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        if(!cinematicPlaying) {
                                            // Dialog delays run at 75%, and integer division
                                            // truncates: 200 becomes 150, 3 becomes 2. Opcode 51
                                            // shows nothing while cinematicPlaying is set, but its
                                            // arguments are still consumed.
                                            int scaledDelay = dlgDelay * 75 / 100;
                                            showDialog(dlgData, dlgCmd, scaledDelay, 0, true);
                                        }
                                        break;
                                    }
                                    case 52: {
                                        short fadeType = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short duration = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // A fade is forwarded as command 30, with the type and
                                        // duration as its first two arguments.
                                        sendCommand(30, fadeType, duration, -1);
                                        break;
                                    }
                                    case 54:
                                        i3 += 2;
                                        i3 += 2;
                                        break;
                                    case 56: {
                                        short showHr = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short hrDir = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // Hiding the HUD forces direction 0. The caches are
                                        // released only when the requested direction disagrees
                                        // with the sign of hudOffset.
                                        if(showHr == 0)
                                            hrDir = 0;
                                        GameWorld.hudVisible = showHr != 0;
                                        if(hrDir == 0 && GameWorld.hudOffset < 0 || hrDir != 0 && GameWorld.hudOffset > 0)
                                            GameWorld.canvas.releaseCaches();
                                        break;
                                    }
                                    case 57: {
                                        short mode = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        switch(mode) {
                                            case 0:
                                                setState(40);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 58: {
                                        short dialogId = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        showDialogText(dialogId);
                                        // Id 0 also clears dialogOpen after the text call.
                                        if(dialogId == 0)
                                            dialogOpen = false;
                                        break;
                                    }
                                    case 59: {
                                        short state = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        GameWorld.canvas.setState(state);
                                        break;
                                    }
                                    case 60: {
                                        short anchor = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        if(sprites[track] != null)
                                            sprites[track].anchorY = anchor << 8;
                                        break;
                                    }
                                    case 61: {
                                        short destMode = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // A negative destination closes the current screen and
                                        // drops any pending screen; the rest of the command is
                                        // skipped.
                                        if(destMode < 0) {
                                            closeScreen(0);
                                            pendingScreen = -1;
                                            break;
                                        }
                                        // Screen ranges pick a random screen within their group.
                                        int destination = destMode;
                                        if(destMode <= 16 && destination >= 12)
                                            destination = 12 + randomInt(0, 6);
                                        else if(destination <= 11 && destination >= 7)
                                            destination = 7 + randomInt(0, 6);
                                        else if(destination <= 6 && destination >= 5)
                                            destination = 5 + randomInt(0, 2);
                                        int savedDest = destination;
                                        // Destinations 17 and above do not go to showScreen. They
                                        // are passed to handleKey instead, and only when
                                        // cinematicPlaying is not set.
                                        if(destination < 17) {
                                            if(savedDest < 7 && savedDest != 3)
                                                showScreen(savedDest, true);
                                            else
                                                showScreen(savedDest, false);
                                            if(savedDest < 3 && savedDest > 3)
                                                pendingScreen = savedDest;
                                            break;
                                        }
                                        if(!cinematicPlaying)
                                            handleKey(savedDest);
                                        break;
                                    }
                                    case 62: {
                                        short field = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // Arguments are field, sprite id, value. The value's two
                                        // bytes are skipped even when no sprite is found, so the
                                        // next command stays aligned.
                                        GameWorld target = GameWorld.findSprite((short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff));
                                        i3 += 2;
                                        if(target != null)
                                            target.setSpriteField(field, (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff));
                                        i3 += 2;
                                        break;
                                    }
                                    case 63: {
                                        short ev_a = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short ev_d = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short ev_e = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short ev_f = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short ev_g = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        triggerEvent(ev_a, ev_d, ev_e, ev_f, ev_g);
                                        break;
                                    }
                                    case 64: {
                                        short cmd_a = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short cmd_d = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short cmd_e = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short cmd_f = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        sendCommand(cmd_a, cmd_d, cmd_e, cmd_f);
                                        break;
                                    }
                                    case 65: {
                                        short dgX = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dgY = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dgDelay = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        showDialog(dgX, dgY, dgDelay * 75 / 100, 0, false);
                                        break;
                                    }
                                    case 66: {
                                        short dg2Cmd = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dg2Delay = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        short dg2Repeat = (short)((script[i3 + 1] & 0xff) << 8 | script[i3] & 0xff);
                                        i3 += 2;
                                        // The third argument does two jobs: a value of zero or
                                        // less selects the final flag, and the raw value is kept
                                        // in fadeLevel.
                                        showDialog(dg2Cmd, -1, 2, dg2Delay * 75 / 100, dg2Repeat <= 0);
                                        fadeLevel = dg2Repeat;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // pos now points past this command's arguments, which is where the
                                // next opcode or the next frame header starts.
                                pos = i3;
                            }
                            // After a frame fires, any leftover motion is cleared and the base
                            // position is taken from the sprite. Interpolation from the previous
                            // frame therefore cannot carry on.
                            accumX[track] = 0;
                            accumY[track] = 0;
                            cineFlipY[track] = 0;
                            cineOffsetY[track] = 0;
                            if(sprites[track] != null) {
                                cineX[track] = sprites[track].x;
                                cineTypes[track] = sprites[track].y;
                            }
                            // cineWidths keeps the offset of the frame that just ran.
                            cineWidths[track] = cineFrames[track];
                            // cineLengths is the end offset of the track in the script. Reaching
                            // it marks the track finished, but it still reports not done on this
                            // call and counts as done from the next call.
                            if(pos >= cineLengths[track]) {
                                cineFrames[track] = -1;
                            } else {
                                cineFrames[track] = pos;
                                int total = cineOffsets[track];
                                short duration = (short)((script[pos + 1] & 0xff) << 8 | script[pos] & 0xff);
                                // This is the time left until the next frame fires, in the same
                                // units as the clock. Because both sides are absolute, a next
                                // delay at or below the current total gives a result of zero or
                                // less.
                                int remaining = duration * maxCoordX - total;
                                // With one tick or less to go, no interpolation is set up and the
                                // next frame places the sprite directly. This also keeps the
                                // divisions below from using a zero or negative divisor.
                                if(remaining <= 0 || remaining <= maxCoordX)
                                    break step;
                                // Prepare interpolation towards the next command's target.
                                switch(trackTypes[track]) {
                                    case 0:
                                        if(firstTrackPending) {
                                            // pos+3 is the opcode of the first command in the next
                                            // frame: two delay bytes and the count byte come
                                            // before it. pos+4 is that command's first argument.
                                            if(script[pos + 3] == 37 || script[pos + 3] == 38 || script[pos + 3] == 39) {
                                                short nextCommand = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                                // This check runs once per firstTrackPending. If the
                                                // next frame opens with a send of command 52, half
                                                // the remaining time is stored as attackPower.
                                                if(nextCommand == 52)
                                                    attackPower = remaining / 2;
                                            }
                                            firstTrackPending = false;
                                        }
                                        break;
                                    case 1: {
                                        if(script[pos + 3] != 11 && script[pos + 3] != 12)
                                            break;
                                        // The target is read from the next frame's first command
                                        // and translated the same way as opcodes 11 and 12 above.
                                        // The sprite then slides there before that frame fires.
                                        int targetX = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                        int targetY = (short)((script[pos + 6 + 1] & 0xff) << 8 | script[pos + 6] & 0xff);
                                        if(script[pos + 3] == 12) {
                                            targetX -= 88;
                                            targetY -= 110;
                                        }
                                        if(sprites[track] == null) {
                                            accumX[track] = 0;
                                            accumY[track] = 0;
                                            break;
                                        }
                                        if(targetX < 0)
                                            targetX = sprites[track].x >> 8;
                                        if(targetY < 0)
                                            targetY = sprites[track].y >> 8;
                                        int dx = (targetX << 8) - sprites[track].x;
                                        int dy = (targetY << 8) - sprites[track].y;
                                        // The per-tick step keeps 10 extra fraction bits. For
                                        // example, 100 px is 25600 units; with 4 ticks left the
                                        // step is 25600*1024/(4*maxCoordX), and after 4 ticks the
                                        // sum >> 10 is back to 25600. dx << 10 stays within int
                                        // only while |dx| is under 8192 pixels.
                                        accumX[track] = (dx << 10) / remaining;
                                        accumY[track] = (dy << 10) / remaining;
                                        cineFlipY[track] = 0;
                                        cineOffsetY[track] = 0;
                                        cineX[track] = sprites[track].x;
                                        cineTypes[track] = sprites[track].y;
                                        break;
                                    }
                                    case 2: {
                                        if(script[pos + 3] != 21 && script[pos + 3] != 53)
                                            break;
                                        short destX = (short)((script[pos + 4 + 1] & 0xff) << 8 | script[pos + 4] & 0xff);
                                        short destY = (short)((script[pos + 6 + 1] & 0xff) << 8 | script[pos + 6] & 0xff);
                                        if(sprites[track] == null) {
                                            accumX[track] = 0;
                                            accumY[track] = 0;
                                            break;
                                        }
                                        int destYFixed = destY << 8;
                                        // For opcode 53 the ground offset is added to the target,
                                        // so the slide ends where snapToGround will place the
                                        // sprite.
                                        if(script[pos + 3] == 53)
                                            destYFixed += sprites[track].groundOffset(destX << 8, destYFixed, true);
                                        int dx = (destX << 8) - sprites[track].x;
                                        int dy = destYFixed - sprites[track].y;
                                        accumX[track] = (dx << 10) / remaining;
                                        accumY[track] = (dy << 10) / remaining;
                                        cineFlipY[track] = 0;
                                        cineOffsetY[track] = 0;
                                        cineX[track] = sprites[track].x;
                                        cineTypes[track] = sprites[track].y;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        } else if((cinePalette[track] & 1) != 0) {
                            byte type = trackTypes[track];
                            if((type == 2 || type == 1) && sprites[track] != null) {
                                cineFlipY[track] += accumX[track] * maxCoordX;
                                cineOffsetY[track] += accumY[track] * maxCoordX;
                                sprites[track].x = cineX[track] + (cineFlipY[track] >> 10);
                                sprites[track].y = cineTypes[track] + (cineOffsetY[track] >> 10);
                                // Type 1 tracks are passed through the probe on every tick, so the
                                // interpolated path can be bent by whatever resolveProbe does.
                                if(trackTypes[track] == 1) {
                                    GameWorld.setProbe(sprites[track].x, sprites[track].y);
                                    GameWorld.resolveProbe();
                                    sprites[track].x = GameWorld.probeX;
                                    sprites[track].y = GameWorld.probeY;
                                }
                            }
                        }
                        if(sprites[track] != null && sprites[track].kind == 729)
                            new StringBuffer().append("move position in cinematic:").append(sprites[track].y >> 8);
                    }
                }
                trackDone = false;
            }
            // The slot is done only when every one of its tracks reports done on this same call.
            allDone = allDone & trackDone;
        }
        if(allDone) {
            // The camera is synced before any chained cinematic starts, so the next cinematic
            // begins from the final camera position.
            syncCamera();
            // A non-negative value was stored by opcode 50 and names the next cinematic to run.
            // The check allows a negative value to mean no chaining.
            if(channelValue[currentSlot] >= 0)
                startCinematic(channelValue[currentSlot], false);
        }
        return allDone;
    }
}
