import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int frameDelta;

	public static Graphics screenGraphics = null;
	static int screenWidth = 176;

	private static int[] cueTimes;
	private static int pendingKey;
	private static boolean isRunning;
	private static boolean defaultSave;
	private static int currentScreen;
	private static Image[] images;
	public static Font[] sprites2;
	private static Font[] mapSprites;
	public static int[] layerOffsets;
	public static int[] actorIds;
	private static int[] animFrames;
	private static String currentText2;
	private static int phase;
	private static int phaseTimer;
	private static boolean needsRedraw2;
	public static int currentLevel;
	private static int saveFlagB;
	public static int viewX;
	public static int viewY;
	public static int screenId;
	private static int[] layerTable;
	private static int[] backMenuIds;
	private static int[] auxTable;
	private static int[] colorBuffer;
	private static byte[][] frameData;
	private static int[][] animTable;
	private static int[] cacheIds;
	private static byte[][] chunkBytes;
	private static byte[] textData;
	public static boolean fullScreen;
	public static boolean hasExtraTiles;
	private static int maxItemIndex;
	public static int[] activeIds;
	public static int nextState;

	private static int loadStep;
	private static int loadStepCount;
	private static boolean loadRequested;
	private static boolean loadFinished;
	private static boolean inSubSteps;
	private static int subStep;
	private static int subStepCount;
	private static String loadingText;
	private static String loadingName;
	private static String stepPrefix;
	private static long loadStartTime;
	private static int[] genericLoadTable;
	private static final int[] frameTileTable;

	// Advances the loader by one step, or by one sub-step while a step is split up.
	private static void updateLoading() {
		if (loadStep == 0) {
			loadStartTime = System.currentTimeMillis();
			new StringBuffer().append("-------------- Loading Starting (").append(loadingName).append(")");
		}
		stepPrefix = new StringBuffer().append("Step [").append(loadStep).append("/").append(loadStepCount).append("] - ").toString();
		if (inSubSteps) {
			stepPrefix = new StringBuffer().append(stepPrefix).append("[").append(subStep).append("/").append(subStepCount).append("] - ").toString();
		}
		// A failing step is swallowed and the loader still moves past it.
		try {
			runLoadStep(activeIds[loadStep]);
		} catch (Exception e) {
			new StringBuffer().append("Exception during loading at step ").append(loadStep);
		}
		// At step 47 nothing advances here, so the same step runs again on the next call unless
		// loadStep is changed elsewhere.
		if (loadStep != 47) {
			// While a step is split up, only the sub-step moves on. loadStep stays put until
			// inSubSteps is cleared.
			if (inSubSteps) {
				subStep++;
				return;
			}
			loadStep++;
			subStep = 0;
			if (loadStep >= loadStepCount) {
				loadFinished = true;
				int elapsed = (int) (System.currentTimeMillis() - loadStartTime);
				new StringBuffer().append("-------------- Loading Finished (").append(elapsed).append("ms)");
			}
		}
	}

	private static void setStepText(String text) {
		loadingText = new StringBuffer().append(stepPrefix).append(text).toString();
	}

	private static Font createSprite(int id, int paletteMask, boolean cache, boolean release, boolean keepRaw) {
		return buildSprite(id, paletteMask, 0, 0, cache, release, false);
	}

	private static Font createSpriteSimple(int id, int paletteMask, boolean cache, boolean release) {
		return buildSprite(id, paletteMask, 0, 0, cache, release, false);
	}

	private static Font buildSprite(int id, int paletteMask, int unusedX, int unusedY, boolean cache, boolean release, boolean keepRaw) {
		Font sprite = new Font();
		sprite.load(decompressBlock(id), 0);
		if (keepRaw) {
			sprite.setKeepRaw(true);
		}
		// one cache per palette bit set in the mask
		for (int bit = 0; paletteMask >> bit != 0; bit++) {
			if ((paletteMask >> bit & 1) != 0 && cache) {
				sprite.buildPaletteCache(bit, 0, -1, -1);
			}
		}
		// The source is released only when a cache was built.
		if (cache && release) {
			sprite.releaseSource(true);
		}
		return sprite;
	}

	private static void loadMapSprites( int frame )
	{

		// Slot 3 is loaded once and kept across frames.
		if( mapSprites[3] == null )
		{
			mapSprites[3] = createSpriteSimple( 0, 1, true, true );
		}

		// frame is 1-based. A negative tile id means the layer is absent. Its slot then keeps the
		// previous sprite, so the flags, not the slots, say what to draw.
		int tile1 = frameData[frame - 1][0];
		fullScreen = tile1 >= 0;
		int colorTable = animTable[frame - 1][0];
		int tile2 = frameData[frame - 1][1];
		int colorTable2 = animTable[frame - 1][1];
		hasExtraTiles = tile2 >= 0;

		if( fullScreen )
		{
			// Only the one palette named by the table is built, e.g. table 2 gives mask 4.
			int colorbits = 1 << colorTable;

			mapSprites[0] = createSpriteSimple( tile1, colorbits, true, true );

			mapSprites[0].scaleUp( colorTable );
		}
		if( hasExtraTiles )
		{
			if( tile2 == tile1 )
			{
				// Both slots share one sprite, so it keeps the first layer's palette and
				// colorTable2 is not applied.
				mapSprites[1] = mapSprites[0];
			}
			else
			{
				mapSprites[1] = createSpriteSimple( tile2, 1 << colorTable2, true, true );
				mapSprites[1].scaleUp( colorTable2 );
			}
		}

		int tile3 = frameData[frame - 1][2];
		if( tile3 >= 0 )
		{
			new StringBuffer().append("loadTilesetSprite SPR_MAP_BG_2 ").append(tile3);
			mapSprites[2] = createSpriteSimple( tile3, 1, true, true );
		}
	}

	private static byte[] script;
	private static int cinematicCount;
	private static short[] cinematicIds;
	private static short[] cinematicLengths;
	private static byte[] cinematicData;
	private static int totalTracks;
	private static short[] trackOffsets;
	private static boolean[] cinematicSeen;
	private static int[] cineOffsets;
	private static byte[] trackTypes;
	private static byte[] cinePalette;
	private static int[] cineWidths;
	private static int[] cineFrames;
	private static int[] cineLengths;
	private static int[] cineDelays;
	private static int[] cineX;
	private static int[] accumX;
	private static int[] accumY;
	private static int[] cineFlipY;
	private static int[] cineTypes;
	private static GameWorld[] sprites;
	private static GameWorld[] cineProps;
	private static int activeTrack;

	// Reads the cinematic table and walks every track's commands to record where each track starts.
	private static void loadCinematics(byte[] data)
	{
		totalTracks = 0;
		// pos is a short, so the script must stay under 32768 bytes or the offsets wrap negative.
		short pos = 0;
		script = data;

		cinematicCount = script[pos++] & 255;
		cinematicIds = new short[cinematicCount];
		cinematicLengths = new short[cinematicCount];
		cinematicData = new byte[cinematicCount];
		new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);
		int k = 0;
		while (k < cinematicCount)
		{
			cinematicIds[k] = (short) ((script[pos + 1] & 255) << 8 | script[pos] & 255);
			pos += 2;
			// The track count is a signed byte, so a cinematic can hold at most 127 tracks.
			cinematicData[k] = script[pos++];
			totalTracks += cinematicData[k];
			k++;
		}
		new StringBuffer().append("total tracks: ").append(totalTracks);

		// Holds one more entry than there are tracks, so track t spans trackOffsets[t] up to
		// trackOffsets[t + 1].
		trackOffsets = new short[totalTracks + 1];
		cinematicSeen = new boolean[totalTracks];
		cineOffsets = new int[totalTracks];
		trackTypes = new byte[totalTracks];
		cinePalette = new byte[totalTracks];
		cineWidths = new int[totalTracks];
		cineFrames = new int[totalTracks];
		cineLengths = new int[totalTracks];
		cineDelays = new int[totalTracks];
		cineX = new int[totalTracks];
		accumX = new int[totalTracks];
		accumY = new int[totalTracks];
		cineFlipY = new int[totalTracks];
		cineTypes = new int[totalTracks];
		sprites = new GameWorld[totalTracks];
		cineProps = new GameWorld[totalTracks];
		k = 0;
		int localTrackOffset = 0;
		while (k < cinematicCount)
		{
			int track = 0;
			while (track < cinematicData[k])
			{
				trackOffsets[localTrackOffset + track] = pos;
				byte type = script[pos++];
				trackTypes[localTrackOffset + track] = type;
				cinePalette[localTrackOffset + track] = script[pos++];
				if (type == 2 || type == 3)
				{
					pos += 2;
				}
				// Track data is parsed here only to find where each track ends, so every opcode's
				// parameter size must be listed in the switch below. Opcodes not listed are taken
				// to have no parameters, and a wrong size shifts the offset of every later track.
				short end = (short) ((script[pos + 1] & 255) << 8 | script[pos] & 255);
				pos += 2;
				int m = 0;
				while (m < end)
				{
					int n = 0;
					pos += 2;
					n = script[pos++];
					int o = 0;
					while (o < n)
					{
						// skip the command's parameters
						switch (script[pos++])
						{
							case 11:
								pos += 4;
								break;
							case 12:
								pos += 4;
								break;
							case 13:
								pos += 5;
								break;
							case 21:
								pos += 4;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
								pos += 4;
								break;
							case 24:
								pos += 4;
								break;
							case 31:
								pos += 4;
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								pos += 4;
								break;
							case 35:
								pos += 6;
								break;
							case 36:
								pos += 8;
								break;
							case 37:
								pos += 2;
								break;
							case 38:
								pos += 4;
								break;
							case 39:
								pos += 6;
								break;
							case 41:
								pos += 4;
								break;
							case 42:
								pos += 2;
								break;
							case 43:
								pos += 4;
								break;
							case 44:
								pos += 4;
								break;
							case 50:
								pos += 4;
								break;
							case 51:
								pos += 6;
								break;
							case 52:
								pos += 4;
								break;
							case 53:
								pos += 4;
								break;
							case 54:
								pos += 4;
								break;
							case 55:
								pos += 2;
								break;
							case 56:
								pos += 4;
								break;
							case 57:
								pos += 2;
								break;
							case 58:
								pos += 2;
								break;
							case 59:
								pos += 2;
								break;
							case 60:
								pos += 2;
								break;
							case 61:
								pos += 2;
								break;
							case 62:
								pos += 6;
								break;
							case 63:
								pos += 10;
								break;
							case 64:
								pos += 8;
								break;
							case 65:
								pos += 6;
								break;
							case 66:
								pos += 6;
								break;
							default:
								break;
						}
						o++;
					}
					m++;
				}
				track++;
			}
			localTrackOffset += cinematicData[k];
			k++;
		}
		trackOffsets[totalTracks] = pos;
		int channel = 0;
		// The five channel arrays must already be allocated. A channel track of -1 marks a channel
		// with no track.
		while (channel < 5)
		{
			channelTrack[channel] = -1;
			channelState[channel] = 0;
			channelTime[channel] = 0;
			channelValue[channel] = 0;
			channel++;
		}
		currentSlot = 0;
		activeTrack = -1;
		cinematicPlaying = false;
		cameraMoving = 0;
		cinematicTime = 0;
	}
	private static int[] channelTrack;
	private static int[] channelState;
	private static int[] channelTime;
	private static int[] channelValue;
	private static int currentSlot;
	static boolean cinematicPlaying;
	private static int cinematicTime;
	private static int cameraMoving;

	private static void loadSpriteTables( byte[] data )
	{
		int[] sprLayerIds = layerOffsets;
		for( int i = 0; i < sprLayerIds.length; i++ )
		{
			sprLayerIds[i] = 0;
		}

		int[] worldLayerIds = actorIds;
		for( int i = 0; i < worldLayerIds.length; i++ )
		{
			worldLayerIds[i] = 0;
		}

		int offset = 0;
		while( offset < data.length )
		{
			int i = 0;
			// Record layout: unsigned id byte, three little-endian shorts, then a count byte at
			// offset 7 and that many shorts. A count of 2 gives a 12-byte record and a 6-int
			// element.
			int elementSize = data[offset + 7] + 4;
			int[] element = new int[elementSize];
			element[i++] = data[offset] < 0 ? data[offset] + 256 : data[offset];
			offset++;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;
			element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
			offset += 2;

			// the byte holding the extra-parameter count
			offset++;

			while( i < elementSize )
			{
				element[i++] = (short)( ( data[offset + 1] & 0xFF ) << 8 | ( data[offset] & 0xFF ) );
				offset += 2;
			}

			GameWorld.define( element[0], element );
		}

		// This compares array identity, not contents.
		if( activeIds == layerTable )
		{
			layerOffsets[0] = 1;
			actorIds[0] = 3;
			return;
		}

		GameWorld.define( -5, null );
		layerOffsets[10] = 1;
		actorIds[10] = 7;

		layerOffsets[98] = 1;
		actorIds[98] = 1;
		layerOffsets[99] = 1;
		actorIds[99] = 3;

		for (int i = 0; i < chunkBytes[currentLevel - 1].length; i++) {

			if (chunkBytes[currentLevel - 1][i] != 0) {
				// Each object in the level loads its sprite with palette 0. Sprite 99 also gains
				// palette bit 2 for types 0x56 and 0x64, e.g. 3 | 4 = 7.
				layerOffsets[textData[i]] = 1;
				actorIds[textData[i]] = 1;
				int type;
				byte objectType = textData[i];
				type = 0;
				switch (objectType) {
				case 0x56:
					type = 2;
					break;
				case 0x58:
					type = 0;
					break;
				case 0x64:
					type = 2;
					break;
				case 0x65:
					type = 0;
					break;
				default:
					break;
				}
				actorIds[99] |= (1 << type);
			}
		}
	}

	private static void ensureSprite(int number) {
		boolean cache;
		boolean release;
		cache = true;
		release = true;
		if (layerOffsets[number] == 1) {
			if (sprites2[number] == null) {
				// Sprites with one frame or listed in cueTimes keep their source data and get no
				// palette cache.
				if (animFrames[number] == 1) {
					cache = false;
					release = false;
				}
				if (!isAllowed(number)) {
					cache = false;
					release = false;
				}

				sprites2[number] = createSprite(number, actorIds[number], cache, release, false);
				// select the lowest palette that was loaded
				int i = 1;
				// Finds the lowest set palette bit, e.g. mask 6 gives i = 2 and scaleUp(1). The
				// mask must be nonzero or this search never ends.
				while ((actorIds[number] >> i - 1 & 1) == 0)
					i++;
				sprites2[number].scaleUp(i - 1);
			}
		}
	}

	private static boolean isAllowed(int value) {
		for (int i = 0; i < cueTimes.length; i++) {
			if (cueTimes[i] == value)
				return false;
		}
		return true;
	}

	private static int[] indexMap;
	private static int[] cachedBlocks;
	private static int menuIndex;
	private static int listOffset;
	private static int itemCount;
	private static int listVisible;

	private static void setListItems(int i, int[] itemIds, int j) {
		itemCount = itemIds.length;
		for (int k = 0; k < itemCount; k++)
			cachedBlocks[k] = itemIds[k];
		listOffset = 0;
		listVisible = j;
		// A negative index selects the first item. Otherwise the remembered index is used, and it
		// falls back to 0 when out of range.
		if ((menuIndex = (i < 0) ? 0 : indexMap[i]) > itemCount) {
			menuIndex = 0;
		}
		// Scrolls so the selection is the last visible row, e.g. 5 visible rows and index 7 give
		// an offset of 3.
		if (menuIndex > listVisible - 1)
			listOffset = menuIndex - (listVisible - 1);
	}

	private static void removeListItem(int i, boolean bl) {
		boolean bl2 = false;
		for (int j = 0; j < itemCount; j++) {
			if (cachedBlocks[j] == i) {
				// Matching entries are flagged with the sign bit. When bl is set they are also
				// removed by shifting the later entries down.
				cachedBlocks[j] |= 0x80000000;
				if (bl) {
					bl2 = true;
				}
			}
			if (bl2 && bl)
				cachedBlocks[j] = cachedBlocks[j + 1];
		}
		if (bl2 && bl) {
			itemCount--;
			System.gc();
		}
	}

	private static int pendingAction2;
	private static int idleTimer;
	private static boolean autoDemo;
	private static int dialogState;
	private static int dialogCode;
	private static String hintText;
	private static int dialogResult;
	private static boolean flashing;
	private static int dialogTarget;
	private static int[] lineY;
	private static int lineCount;
	private static boolean pageFlip;
	private static short[][][] guiLayers;
	private static short[][][] guiTemplates;
	private static boolean canContinue;
	private static boolean paused;
	private static int[] markerTable;
	private static int lineCount2;
	private static Animator[] actionButtons;

	private static boolean updateFade(boolean bl) {
		// A queued action starts closing only while no wipe is running.
		if (pendingAction2 != 0 && phase == 0)
			phase = -1;
		// A positive phase opens the wipe up to 300 and a negative one closes it down to 0. The
		// method returns true on the frame a transition completes.
		if (phase > 0) {
			phaseTimer += frameDelta;
			needsRedraw2 = true;
			if (phaseTimer > 300) {
				phaseTimer = 300;
				idleTimer = 0;
				phase = 0;
				return true;
			}
		} else if (phase < 0) {
			phaseTimer -= frameDelta;
			needsRedraw2 = true;
			if (phaseTimer <= 0) {
				phaseTimer = 0;
				phase = 0;
				if (bl) {
					// Actions 2 and 3 switch auto-demo on or off and reopen at once. Actions 1 and
					// 4 hand off to another state.
					if (pendingAction2 == 4) {
						requestRedraw(nextState);
					} else if (pendingAction2 == 1) {
						requestRedraw(4);
					} else if (pendingAction2 == 2) {
						autoDemo = true;
						phase = 1;
					} else if (pendingAction2 == 3) {
						autoDemo = false;
						phase = 1;
					}
				}
				pendingAction2 = 0;
				return true;
			}
		}
		// After more than 2400 idle time units with no dialog, auto-demo queues action 3, which
		// closes the wipe and then turns auto-demo off.
		if (autoDemo && dialogState == 0)
			if (phase == 0)
				if ((idleTimer += frameDelta) > 2400) {
					pendingAction2 = 3;
				}
		return false;
	}

	private static int drawFade(int i) {
		int j = 300;
		// Wipe width scales with the timer, e.g. 150 of 300 gives 88 px, drawn from x = 44.
		int k = screenWidth * phaseTimer / j;
		setClip(screenGraphics, (screenWidth - k) >> 1, 16, k, 176, true);
		fillRows((screenWidth - k) >> 1, 16, k, 176, i);
		setClip(screenGraphics, (screenWidth - k) >> 1, 0, k, 192, true);
		for (int i2 = 0; i2 < actionButtons.length; i2++)
			actionButtons[i2].draw();
		if (currentScreen != -1) {
			sprites2[117].scaleUp(1);
			sprites2[117].drawString(screenGraphics, insertSeparators(new StringBuffer(getString2(currentScreen)).toString()), 5, 6, 6);
		}
		return k;
	}

	// Puts a separator character after every character of the text.
	private static String insertSeparators(String s) {
		// "ab" becomes "a┌b". An empty string is not accepted: the final substring would get an
		// end index of -1 and throw.
		if (s == null)
			return null;
		String s2 = "";
		for (int i = 0; i < s.length(); i++) {
			s2 = s2 + s.charAt(i);
			s2 = s2 + "┌";
		}
		return s2.substring(0, s2.length() - "┌".length());
	}

	private static void showItemText(int i, int j, boolean b, boolean b2) {
		dialogState = 1;
		pageFlip = false;
		flashing = false;
		dialogCode = i;
		hintText = new StringBuffer(getString2(i)).toString();
		dialogResult = 0;
		currentText2 = sprites2[117].wrapText(hintText, 166);
		sprites2[117].prepareText(currentText2, null);

		layoutText(false);
		needsRedraw2 = true;
	}

	private static void layoutText(boolean bl) {
		short[] x = sprites2[117].measureLines(currentText2, 165, false);
		lineCount2 = x[0];
		// Line heights plus the gaps between lines, e.g. 3 lines of 10 with spacing 2 give 34. The
		// 30 is padding.
		dialogTarget = lineCount2 * sprites2[117].getLineHeight() + (lineCount2 - 1) * sprites2[117].getLineSpacing();
		int height = dialogTarget + 30;

		if (dialogState == 1 && !bl) {
			// The shift applies to the sum, so two extra line heights are reserved along with 45
			// px for the buttons.
			height += (sprites2[117].getLineHeight() + sprites2[117].getLineSpacing() << 1) + 20 + 20 + 5;
		} else if (screenId == 43) {
			height += (sprites2[117].getLineHeight() + sprites2[117].getLineSpacing()) + 10;
		}

		if (bl) {
			// Rows are 20 px, centred in a 220 px area. Height 64 gives 4 rows and lineY = 70, 80,
			// 100, 120, 140, 160.
			lineCount = height / 20 + 1;
			lineY = new int[lineCount + 2];
			int j = (220 - lineCount * 20) >> 1;
			int k = j + 10;
			lineY[0] = j;
			for (int i = 1; i < lineY.length - 1; i++) {
				lineY[i] = k;
				k += 20;
			}
			lineY[lineY.length - 1] = k;
		} else {
			buildButtons(height);
		}
	}

	private static int gameMode;

	private static boolean hasShownCredits;

	private static byte phase2;

	private static void saveRecord() {
		// Twelve bytes, each value cut to one byte. Byte 0 is always 2 and byte 5 is always 0.
		byte[] arrayOfByte = new byte[12];
		arrayOfByte[0] = (byte) 2;
		arrayOfByte[1] = (byte) pendingKey;
		arrayOfByte[2] = (byte) (canContinue ? 1 : 0);
		arrayOfByte[3] = (byte) Animator.mode;
		arrayOfByte[4] = (byte) (paused ? 1 : 0);
		arrayOfByte[6] = (byte) maxItemIndex;
		arrayOfByte[7] = (byte) saveFlagB;
		arrayOfByte[8] = (byte) (defaultSave ? 1 : 0);
		arrayOfByte[10] = phase2;
		arrayOfByte[9] = (byte) gameMode;

		arrayOfByte[11] = (byte) (hasShownCredits ? 1 : 0);
		String localString = "Men_In_Black_3";
		String str2 = "";

		byte[] btb = null;
		if (!("".equals(str2)) && (str2 != null))
			btb = str2.getBytes();
		writeRecord(localString, arrayOfByte, 0, arrayOfByte.length, btb);
	}

	private static void resetSave(boolean bl) {
		maxItemIndex = 0;
		saveFlagB = 0;
		gameMode = 1;
		defaultSave = true;
		// The credits flag survives a reset unless bl is set.
		if (bl) {
			hasShownCredits = false;
		}
		saveRecord();
	}

	private static void loadGuiLayer(int i, boolean bl) {
		// Layers already parsed are rebuilt from their templates instead of reading the resource
		// again.
		if (guiLayers[i] != null) {
			copyGuiLayer(i);
			return;
		}
		openResource("/19");
		byte[] arrayOfByte = decompressBlock(i);
		int i4 = 0;
		new StringBuffer().append("\t\tGUI layer  ID = ").append(i);
		// first pass: count the elements
		int i7;
		// First pass counts the elements. Each takes 8 bytes plus spriteIndexA(type) extra bytes.
		for (int i6 = 0; i6 < arrayOfByte.length; i6 += 8, i6 += spriteIndexA(i7)) {
			i4++;
			i7 = arrayOfByte[i6] & 0xff;
			new StringBuffer().append("\tGUI layer template ID = ").append(i7);
			new StringBuffer().append("\t\tbuffer length = ").append(arrayOfByte.length);
			new StringBuffer().append("\t\tparam count = ").append(5);
			new StringBuffer().append("\t\textra param count = ").append(spriteIndexB(i7));
			new StringBuffer().append("\t\tparam size = ").append(8);
			new StringBuffer().append("\t\textra param size = ").append(spriteIndexA(i7));
		}
		new StringBuffer().append("\tnumElements = ").append(i4);
		int i8 = 0;

		guiTemplates[i] = new short[i4][];
		guiLayers[i] = new short[i4][];
		for (int i10 = 0; i10 < i4; i10++) {
			int i11 = arrayOfByte[i8] & 0xff;
			// Each element holds 5 shorts plus spriteIndexB(type) extra ones.
			int i12 = 5 + spriteIndexB(i11);

			guiTemplates[i][i10] = new short[i12];
			switch (i11) {
				case 201:
					i8 = readExtendedRecord(arrayOfByte, i8, guiTemplates[i][i10]);
					break;

				case 202:
					i8 = readWideRecord(arrayOfByte, i8, guiTemplates[i][i10]);
					break;

				case 204:
					i8 = readSpriteRecord(arrayOfByte, i8, guiTemplates[i][i10]);
					break;

				case 205:
					i8 = readMixedRecord(arrayOfByte, i8, guiTemplates[i][i10]);
					break;

				case 207:
					i8 = readSignedRecord(arrayOfByte, i8, guiTemplates[i][i10]);
					break;

				default:
					break;
			}
		}
		copyGuiLayer(i);
		// Closes the resource opened above, once parsing is done.
		resetStream();
	}

	private static void copyGuiLayer(int i) {
		for (int j = guiTemplates[i].length - 1; j >= 0;) {

			int k = 5 + spriteIndexB(guiTemplates[i][j][0]);
			// Fresh arrays are made, so changes to a layer never reach its template.
			guiLayers[i][j] = new short[k];
			for (int m = k - 1; m >= 0;) {
				guiLayers[i][j][m] = guiTemplates[i][j][m];
				m--;
			}
			j--;
		}
	}
}
