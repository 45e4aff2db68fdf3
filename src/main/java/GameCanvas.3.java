import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static short[][] levelFrameTable;
	private static int[] extraValues;
	private static int currentOption;
	private static boolean pendingFlag;
	private static boolean rmsFlag8;
	private static Image[] images;
	public static Font[] sprites2;
	private static Font[] tilesetSprites;
	public static int[] spriteRequests;
	public static int[] spriteRequestModes;
	private static int[] spriteLoadFlags;
	public static Font backgroundSprite;
	public static int backgroundSpriteId;
	public static GameWorld actorManager;
	private static String pendingText;
	public static int currentLevel;
	private static int levelSequenceIndex;
	private static int rmsValue7;
	private static boolean pausedFlag;
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] tileAttributes;
	private static boolean igpAvailable;
	private static boolean igpHasNews;
	public static int inputState;
	public static int inputEvent;
	public static int screenId;
	private static int savedCursor;
	private static int bottomMessageId;
	private static boolean loadDone;
	private static Animator[] buttons;
	private static int barMode;
	private static int[] systemSteps;
	private static int[] gameplaySteps;
	private static int[] unloadSteps;
	private static int[] menuSteps;
	private static int[] restartSteps;
	private static int[] cleanupSteps;
	private static final String[] levelPackNames;
	private static int[] levelBackgroundModes;
	private static byte[][] dataBlocks;
	private static byte[] recordBuffer;
	private static byte[] levelTextIds;
	private static byte[] reloadSoundIds;
	public static boolean fullScreen;
	public static boolean hasExtraTiles;
	private static int rmsValue6;
	public static int[] activeIds;
	public static int nextState;
	private static int loadStepIndex;
	private static int loadStepCount;
	private static boolean loadingActive;
	private static boolean loadFinished;
	private static boolean repeatStep;
	private static int repeatCount;
	private static String loadErrorText;
	private static String loadTypeName;
	private static String loadStatusText;
	private static int[] systemSoundIds;
	private static boolean initDone;
	private static final int[] levelBackgroundSprites;
	public static Image backgroundImage;
	/* pairs of (sprite id, request mode) for sprites that stay loaded */
	private static int[] persistentSprites;
	private static int loadErrors;
	private static int requestIndex;
	private static final int[] levelSequence;
	private static int[] cachedValues;
	private static int[] optionDefaults;
	private static int[] tempValues;
	private static int[] workValues;
	private static short[][][] guiLayouts;
	private static short[][][] guiLayoutExtras;
	private static Font[] guiSprites;
	private static Animator[] guiAnimators;
	private static boolean rmsFlag2;
	private static boolean rmsFlag4;
	private static int[] bufferValues;
	static int eventCounter;
	static boolean debugMode;
	private static Animator bgSprite;
	private static Animator bottomOverlay;
	public static boolean gameOver;
	private static int[] levelTitleIds;
	private static byte[] backgroundPaletteIds;
	public static boolean fastMode;
	private static GameWorld[] worlds;
	private static boolean spriteStateFlag;
	private static Animator bgOverlay;
	public static int playerStateA;
	public static int playerStateB;
	private static int textOffsetX;
	private static int textOffsetY;
	public static int screenState;
	private static byte rmsValue10;
	public static int gameMode;
	private static boolean rmsFlag11;
	public static Graphics screenGraphics = null;
	static int screenWidth = 176;
	static int screenHeight = 220;
	static GameCanvas instance;
	private static int[] mathTableAux;
	private static int[] mathTable;
	static int soundMode;
	static boolean initialized;

	/**
	 * Reacts only when the released key is 18 or 19. In bar mode 1 it advances the button
	 * animation only after the previous one finished (loopsLeft below 0).
	 */
	private static void refreshMenuItem(int index) {
		int key;
		if ((key = findReleasedKey()) != 19 && key != 18) {
			return;
		}

		if (barMode == 1 && buttons != null && buttons[index] != null) {
			if (buttons[index].loopsLeft >= 0) {
				return;
			}

			buttons[index].setAnimation(buttons[index].animation + 1, 1);
			return;
		}
	}

	/**
	 * Rebuilds the buttons when the mode changes, when no buttons exist yet, or always on screen
	 * 16.
	 */
	private static void setMenuMode(int mode) {
		if (screenId != 16 && barMode == mode && buttons != null) {
			return;
		}

		barMode = mode;
		if (buttons == null) {
			buttons = new Animator[2];
		}

		short[][] layout = guiLayouts[4];
		if (mode == 1) {
			if (sprites2[125] == null) {
				return;
			}

			buttons[0] = new Animator(sprites2[125], layout[0][2], layout[0][3]);
			buttons[0].setAnimation(0, -1);
			int rightAnim;
			// Screens 3 and 6 show animation 4 on the right button; all other screens show 2.
			if (screenId != 6 && screenId != 3) {
				rightAnim = 2;
			} else {
				rightAnim = 4;
			}

			buttons[1] = new Animator(sprites2[125], layout[1][2], layout[1][3]);
			buttons[1].setAnimation(rightAnim, -1);
			return;
		}

		if (mode == 2) {
			if (sprites2[125] == null) {
				return;
			}

			buttons[0] = new Animator(sprites2[125], layout[0][2], layout[0][3]);
			buttons[0].setAnimation(0, -1);
			buttons[1] = new Animator(sprites2[125], layout[1][2], layout[1][3]);
			buttons[1].setAnimation(2, -1);
			return;
		}

		if (mode == 3) {
			if (sprites2[45] == null) {
				return;
			}

			// Worked offsets: the left button sits at layout x - 73, y + 102, and the right one at
			// layout x + 77, y + 102.
			int x = layout[0][2] - 88 + 5 + 6 + 4;
			int y = layout[0][3] + 110 - 5 - 3;
			buttons[0] = new Animator(sprites2[45], x, y);
			buttons[0].setAnimation(19, -1);
			x = layout[1][2] + 88 - 5 - 6;
			y = layout[1][3] + 110 - 5 - 3;
			buttons[1] = new Animator(sprites2[45], x, y);
			buttons[1].setAnimation(19, -1);
		}
	}

	/**
	 * left is stored as the right-side message id and right as the left-side cursor; drawMessages
	 * reads them in that way.
	 */
	private static void setPendingActions(int left, int right, boolean bl) {
		savedCursor = right;
		bottomMessageId = left;
		loadDone = bl;
	}

	/**
	 * Nothing is drawn until font 117 is loaded. Id -1 hides a side, and id 5 draws text instead
	 * of the button animator.
	 */
	private static void drawMessages() {
		if (sprites2 != null && sprites2[117] != null) {
			if (savedCursor != -1) {
				if (savedCursor == 5) {
					sprites2[116].setCurrentPalette(0);
					// Anchor 36 is BOTTOM|LEFT at x = 3; anchor 40 below is BOTTOM|RIGHT at x =
					// 173, 3 pixels in from a 176-pixel screen.
					sprites2[116].drawString(screenGraphics, (new StringBuffer(getString2(savedCursor))).toString(), 3, screenHeight - 3, 36);
				} else if (buttons[0] != null) {
					buttons[0].draw();
				}
			}

			if (bottomMessageId != -1) {
				if (bottomMessageId == 5) {
					sprites2[116].setCurrentPalette(0);
					sprites2[116].drawString(screenGraphics, (new StringBuffer(getString2(bottomMessageId))).toString(), 173, screenHeight - 3, 40);
				} else if (buttons[1] != null) {
					buttons[1].draw();
				}

			}
		}
	}

	private static void resetLoadState() {
		loadFinished = false;
		loadingActive = true;
		loadStepIndex = 0;
		loadStepCount = activeIds.length;
		repeatStep = false;
		loadStatusText = "";
		loadErrorText = "";
		// The load type is picked by array identity, not contents, so only the exact step arrays
		// match. Layouts are built on the first call only, while initialized is false.
		if (activeIds == systemSteps) {
			loadTypeName = "SYSTEM";
		} else if (activeIds == gameplaySteps) {
			loadTypeName = "GAMEPLAY ";
		} else if (activeIds == unloadSteps) {
			loadTypeName = "GENERIC UNLOADING";
		} else {
			loadTypeName = "UNLISTED LOADING TYPE!";
		}

		if (!initialized) {
			initLayouts();
		}

	}

	private static void clearRequestFlags() {
		spriteLoadFlags[61] = 0;
		spriteRequests[61] = 1;
		spriteRequestModes[61] = 1;
		spriteLoadFlags[16] = 0;
		spriteRequests[16] = 1;
		spriteRequestModes[16] = 1;
		spriteLoadFlags[27] = 0;
		spriteRequests[27] = 1;
		spriteRequestModes[27] = 1;
		// Sprite 22 is marked with flag 1 only when isAllowed(22) is false.
		spriteLoadFlags[22] = !isAllowed(22) ? 1 : 0;
		spriteLoadFlags[9] = 0;
		spriteLoadFlags[21] = 0;
		spriteLoadFlags[34] = 0;
		spriteRequests[34] = 1;
		spriteRequestModes[34] = 1;
		spriteLoadFlags[46] = 0;
		spriteLoadFlags[60] = 0;
		spriteLoadFlags[17] = 0;
		spriteLoadFlags[18] = 0;
		spriteLoadFlags[0] = 0;
		spriteRequests[0] = 1;
		spriteRequestModes[0] = 3;
		spriteLoadFlags[44] = 0;
		spriteLoadFlags[44] = 0;
		spriteLoadFlags[8] = 0;
		spriteLoadFlags[72] = 0;
	}

	/**
	 * Runs a single load step per call. Steps 140, 141 and 153 set repeatStep so the same step
	 * runs again.
	 */
	private static void runLoadStep(int stepId) {
		switch(stepId) {
			case 0:
				setStepText("CLOSING PACKAGE");
				resetStream();
				break;
			case 1:
				setStepText("OPEN PACK (FONT)");
				openResource("/2");
				break;
			case 2:
				setStepText("OPEN PACK (LEVEL)");
				if (fastMode) {
					openResource("/18");
				} else {
					// currentLevel is 1-based here and in steps 145 and 146, so level 1 uses index
					// 0.
					openResource(levelPackNames[currentLevel - 1]);
				}
				break;
			case 3:
				setStepText("OPEN PACK (TILE-SPRITES)");
				openResource("/8");
				break;
			case 6:
				setStepText("OPEN PACK (SPRITES)");
				openResource("/7");
				break;
			case 20:
				setStepText("RELEASING SPRITES (NON-SYSTEM)");

				// Only ids below 115 are scanned. The fonts (116, 117) and the GUI sprites (124,
				// 125, 127) are never released here.
				for(int spriteId = 0; spriteId < 115; ++spriteId) {
					if (sprites2[spriteId] != null) {
						boolean keep = false;

						// persistentSprites holds (id, mode) pairs, so only even indices are ids.
						// With length 6 the loop checks indices 0, 2 and 4.
						for(int pair = 0; pair < persistentSprites.length >> 1; ++pair) {
							if (spriteId == persistentSprites[pair << 1]) {
								keep = true;
								break;
							}
						}

						if (!keep) {
							sprites2[spriteId].release();
							sprites2[spriteId] = null;
						}
					}
				}

				bgSprite = null;
				bottomOverlay = null;
				bgOverlay = null;
				spriteStateFlag = false;
				releaseCaches();
				clearPlayers();
				GameWorld.releaseSprites();
				System.gc();
				System.gc();
				break;
			case 21:
				setStepText("RELEASING TILESETS");
				Animator.releaseLayer(0);
				Animator.releaseLayer(1);
				Animator.releaseLayer(2);
				GameWorld.tileInfo = null;

				for(int layer = 0; layer < tilesetSprites.length; ++layer) {
					if (tilesetSprites[layer] != null) {
						tilesetSprites[layer].release();
						tilesetSprites[layer] = null;
					}
				}

				if (backgroundSprite != null) {
					backgroundSprite.release();
					backgroundSprite = null;
				}
				backgroundImage = null;

				System.gc();
				break;
			case 22:
				setStepText("RELEASING ACTORS");
				sendCommand(0);
				GameWorld.clearActors();
				GameWorld.entities = null;
				actorManager = null;
				GameWorld.entityCache = null;
				GameWorld.needsInit = true;
				GameWorld.frozen = false;
				GameWorld.entityTable = null;
				GameWorld.triggerTable = null;
				GameWorld.spawnTable = null;
				GameWorld.mainEntity = null;
				GameWorld.followEntity = null;
				GameWorld.selectedEntity = -1;
				GameWorld.lastEntity = -1;
				GameWorld.cutsceneActive = false;
				GameWorld.inputEnabled = true;
				eventCounter = 0;
				debugMode = false;
				GameWorld.finished = false;
				GameWorld.failed = false;
				gameOver = false;
				clearTransitionState();
				break;
			case 23:
				if (sprites2[124] != null) {
					sprites2[124].release();
					sprites2[124] = null;
				}

				if (sprites2[127] != null) {
					sprites2[127].release();
					sprites2[127] = null;
				}

				guiAnimators = null;
				break;
			case 24:
				setStepText("RELEASING SOUND");

				for(int sound = 0; sound < 55; ++sound) {
					Animator.unloadSound(sound);
				}
				break;
			case 30:
				setStepText("COMMON TEXT");
				loadStrings("/RU", 0);
				break;
			case 31:
				setStepText("FONTS");
				if (sprites2[116] == null) {
					sprites2[116] = createSprite(1, 31, true, true, false);
					sprites2[116].setCurrentPalette(0);
				}

				if (sprites2[117] == null) {
					sprites2[117] = createSprite(0, 63, true, true, false);
					sprites2[117].setCurrentPalette(1);
				}
				break;
			case 32:
				setStepText("CHARACTER MAPPING TABLE");
				short[] charMap = (short[])readObject(2);
				// Needs both fonts from step 31 to be non-null. Line spacing is the font height
				// plus 2 pixels.
				sprites2[116].setCharMap(charMap);
				sprites2[117].setCharMap(charMap);
				sprites2[116].lineSpacing = sprites2[116].getFontHeight() + 2;
				textOffsetX = -3;
				textOffsetY = 0;
				screenState = 1;
				break;
			case 33:
				setStepText("LOAD SPLASH IMAGE");
				break;
			case 34:
				if (igpAvailable) {
					setStepText("INITIALIZE IGP");
					openResource("/6");
					byte[] imageData = decompressBlock(0);
					images[1] = Image.createImage(imageData, 0, imageData.length);
					resetStream();
					Dialog.init(GloftMIB3.app, instance, screenWidth, screenHeight);
					igpAvailable = Dialog.isAvailable();
					igpHasNews = Dialog.hasNews();
				}

				requestIndex = 0;

				// Persistent sprites are requested first, then clearRequestFlags adds the fixed
				// requests on top. Entries set there, such as mode 3 for sprite 0, win over a
				// persistent mode for the same id.
				for(int pair = 0; pair < persistentSprites.length >> 1; ++pair) {
					spriteRequests[persistentSprites[pair << 1]] = 1;
					spriteRequestModes[persistentSprites[pair << 1]] = persistentSprites[(pair << 1) + 1];
				}

				clearRequestFlags();
				break;
			case 35:
				setStepText("READING JAD PARAMS");
				break;
			case 36:
				setStepText("PICKING NEXT STATE");
				nextState = 5;
				break;
			case 37:
				setStepText("MATH TABLES");
				openResource("/1");
				mathTableAux = (int[])readObject(1);
				mathTable = (int[])readObject(0);
				resetStream();
				break;
			case 38:
				setStepText("READING RMS");
				byte[] record = loadRecordData("Men_In_Black_3");
				// Saved record layout: byte 0 must be 2 and at least 12 bytes must be present.
				// Otherwise the save is reset and rmsFlag8 is set.
				if (record != null && record.length >= 12 && record[0] == 2) {
					currentOption = record[1];
					rmsFlag2 = record[2] == 1;
					rmsFlag4 = record[4] == 1;
					rmsValue7 = record[7];
					rmsFlag8 = record[8] == 1;
					gameMode = record[9];
					rmsFlag11 = record[11] == 1;
					rmsValue6 = record[6];
					rmsValue10 = record[10];
					currentOption = optionDefaults[0];
					// A failure in setting the volume is ignored, so a bad stored volume does not
					// abort loading.
					try {
						Animator.setVolume(record[3]);
					} catch (Exception e1) {
					}
				} else {
					rmsFlag8 = true;
					resetSave(true);
				}

				currentOption = optionDefaults[0];
				break;
			case 39:
				setStepText("LOADING SOUNDS");
				if (!initDone) {
					openArchive("/0");
					Animator.initSounds(55);
					Animator.setVolume(100);
				}

				loadErrors = 0;
				break;
			case 40:
				guiLayouts = new short[50][][];
				guiLayoutExtras = new short[50][][];

				for(int layer = 0; layer < 50; ++layer) {
					guiLayouts[layer] = null;
					guiLayoutExtras[layer] = null;
				}

				guiSprites = new Font[5];

				for(int sprite = 0; sprite < 5; ++sprite) {
					guiSprites[sprite] = null;
				}

				guiAnimators = null;

				loadGuiLayer(0, true);
				loadGuiLayer(2, true);
				loadGuiLayer(4, true);
				loadGuiLayer(3, true);
				loadGuiLayer(6, true);
				break;
			case 44:
				setStepText("LOADING GAMEPLAY LEVEL");
				byte[] spriteTables = decompressBlock(0);
				byte[] cinematics = decompressBlock(1);
				loadSpriteTables(spriteTables);
				loadCinematics(cinematics);
				// The same array is passed to every addEntity call, with only index 2 changed
				// between them (3, 1, 6, 999).
				int[] params = new int[]{0, 0, 3, -100};
				GameWorld.addEntity(14, params);
				params[2] = 1;
				GameWorld.addEntity(10, params);
				params[2] = 6;
				GameWorld.addEntity(11, params);
				params[2] = 999;
				GameWorld.addEntity(13, params);
				break;
			case 45:
				setStepText("REQUESTING GAMEPLAY SPRITES");
				spriteRequests[15] = 1;
				spriteRequestModes[15] = 1;
				spriteRequests[92] = 1;
				spriteRequestModes[92] = 1;
				spriteRequests[22] = 1;
				spriteRequestModes[22] = 1;
				spriteRequests[24] = 1;
				spriteRequestModes[24] = 1;
				spriteRequests[46] = 1;
				spriteRequestModes[46] = 1;
				spriteRequests[89] = 1;
				spriteRequestModes[89] = 1;
				// Runs after the gameplay requests, so its settings for 22 and 46 replace the ones
				// just made. The per-level blocks below run last and so take precedence.
				clearRequestFlags();
				if (currentLevel == 6) {
					spriteLoadFlags[91] = 0;
					spriteRequestModes[91] = 3;
					spriteRequests[91] = 1;
					spriteLoadFlags[105] = 0;
					spriteRequestModes[105] = 3;
					spriteRequests[105] = 1;
				}

				if (currentLevel == 4) {
					spriteRequestModes[110] = 2;
					spriteLoadFlags[110] = 0;
					spriteRequests[110] = 1;
				}

				if (currentLevel == 8) {
					// Overrides the mode 1 that clearRequestFlags gave sprite 8.
					spriteRequestModes[8] = 3;
				}

				requestIndex = 0;
				break;
			case 46:
				setStepText("LOADING TILESET SPRITES");
				if (fastMode) {
					loadMapSprites(11);
				} else {
					loadMapSprites(currentLevel);
				}
				break;
			case 47:
				setStepText("LOADING TILESETS");
				// The view size matches the default 176x220 screen.
				Animator.setupView(176, 220, 15, 15);
				// Layer 0 loads only when fullScreen is set and layer 1 only when hasExtraTiles is
				// set. Layer 2 always loads from blocks 8 to 10. Step 155 clears both flags, so
				// afterwards only layer 2 loads.
				if (fullScreen) {
					Animator.loadLayer(0, decompressBlock(2), decompressBlock(3), decompressBlock(4), tilesetSprites[0], false, 16, 1, 1);
					if (tilesetSprites[2] != null) {
						Font[] layerSprites = new Font[]{tilesetSprites[0], tilesetSprites[2]};
						Animator.setLayerSprites(0, layerSprites.length, layerSprites);
					}
				}

				if (hasExtraTiles) {
					Animator.loadLayer(1, decompressBlock(5), decompressBlock(6), decompressBlock(7), tilesetSprites[1], false, 16, 1, 1);
				}

				Animator.loadLayer(2, decompressBlock(8), decompressBlock(9), decompressBlock(10), tilesetSprites[3], false, 16, 1, 1);
				// Block 8 starts with two little-endian shorts: map width at offset 0 and height
				// at offset 2.
				byte[] mapHeader = decompressBlock(8);
				mapWidth = readLittleEndianShort(mapHeader, 0);
				mapHeight = readLittleEndianShort(mapHeader, 2);
				byte[] attributeData = decompressBlock(9);
				tileAttributes = new byte[attributeData.length >> 1];

				/* two bytes per tile in the source block */
				for(int tile = 0; tile < tileAttributes.length; ++tile) {
					tileAttributes[tile] = (byte)(attributeData[tile << 1] | attributeData[(tile << 1) + 1] << 8);
				}
				break;
			case 48:
				setStepText("INIT ENTITIES - GAMEPLAY");
				GameWorld.initEntities();
				playerStateA = 1;
				playerStateB = 1;
				break;
			case 49:
				break;
			case 140:
				setStepText("EXECUTE SPRITE REQUESTS");
				processSpriteRequest(requestIndex);
				// Executes one sprite request per call. While requestIndex is below 115,
				// repeatStep keeps the loader on this step, so a full pass takes 115 calls. Steps
				// 34 and 45 reset requestIndex to 0 before this step runs.
				if (++requestIndex == 115) {
					repeatStep = false;
				} else {
					repeatStep = true;
					repeatCount = 115;
				}
				break;
			case 141:
				if (activeIds == systemSteps) {
					try {
						for(int sound = 0; sound < systemSoundIds.length; ++sound) {
							openArchive("/0");
							openResource("/4");
							// The archive and resource are reopened for every sound. repeatStep is
							// cleared only when the whole loop completes, so an exception leaves
							// it unchanged and only bumps loadErrors.
							Animator.loadSound(decompressBlock(systemSoundIds[sound]), soundMode, systemSoundIds[sound], true, 1);
						}

						repeatStep = false;
					} catch (Exception e1) {
						++loadErrors;
					}
				}

				if (activeIds == gameplaySteps) {
					try {
						// Gameplay sounds are loaded only once, and initDone then suppresses both
						// this loop and the archive setup in step 39.
						if (!initDone) {
							for(int sound = 0; sound < 55; ++sound) {
								openArchive("/0");
								openResource("/4");
								Animator.loadSound(decompressBlock(sound), soundMode, sound, true, 1);
							}

							initDone = true;
							repeatStep = false;
						}
					} catch (Exception e1) {
						++loadErrors;
					}
				}
				break;
			case 142:
				setStepText("OPEN PACK (HUD)");
				break;
			case 143:
				if (sprites2[45] == null) {
					sprites2[45] = loadSprite(45, 1, true, true);
				}

				if (sprites2[60] == null) {
					sprites2[60] = loadSprite(60, 1, true, true);
				}
				break;
			case 144:
				setStepText("OPEN PACK (DISTANT VIEW)");
				openResource("/20");
				break;
			case 145:
				if (backgroundSprite == null) {
					int bgMode = levelBackgroundModes[currentLevel - 1];
					// Mode 2 backgrounds draw with palette 1, others with palette 0. Once the
					// module image is built, the module data and palette cache are released and
					// the sprite is locked.
					backgroundSprite = loadSprite(levelBackgroundSprites[currentLevel - 1], bgMode, false, false);
					if (bgMode == 2) {
						backgroundSprite.setCurrentPalette(1);
					}

					backgroundSpriteId = levelBackgroundSprites[currentLevel - 1];
					backgroundSprite.buildCacheImages(levelBackgroundModes[currentLevel - 1] == 2 ? 1 : 0, 0, -1);
					backgroundImage = backgroundSprite.createModuleImage(backgroundPaletteIds[backgroundSpriteId], levelBackgroundModes[currentLevel - 1] == 2 ? 1 : 0);
					backgroundSprite.releaseModuleData();
					backgroundSprite.releasePaletteCache(bgMode == 2 ? 1 : 0, -1);
					backgroundSprite.setLocked(true);
				}
				break;
			case 146:
				loadStrings("/RU", levelTextIds[currentLevel - 1]);
				break;
			case 147:
				resetStream();
				if (sprites2[0] != null) {
					openResource("/21");

					// Sprite 0 gets 8 palettes from /21; sprites 8 and 42 get 2 each, from /22 and
					// /23.
					for(int palette = 0; palette < 8; ++palette) {
						sprites2[0].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}

				if (sprites2[8] != null) {
					openResource("/22");

					for(int palette = 0; palette < 2; ++palette) {
						sprites2[8].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}

				if (sprites2[42] != null) {
					openResource("/23");

					for(int palette = 0; palette < 2; ++palette) {
						sprites2[42].setPaletteData(palette, decompressBlock(palette));
					}

					resetStream();
				}
				break;
			case 148:
				openResource("/5");
				break;
			case 149:
				sprites2[125] = loadSprite(5, 1, true, true);
				break;
			case 150:
				openResource("/5");
				break;
			case 151:
				sprites2[124] = loadSprite(8, 1, true, true);
				sprites2[127] = loadSprite(4, 1, true, true);
				break;
			case 152:
				// Chains to the next level in levelSequence by switching to gameplaySteps and
				// restarting the load counters. At the last entry nothing changes, so loading ends
				// normally.
				if (levelSequenceIndex < levelSequence.length - 1) {
					activeIds = gameplaySteps;
					loadStepIndex = 0;
					++levelSequenceIndex;
					currentLevel = levelSequence[levelSequenceIndex];
					int titleId = levelTitleIds[levelSequenceIndex];
					setTitleText((new StringBuffer(getString2(titleId))).toString());
					prepareLevel();
					resetLoadState();
				}
				break;
			case 153:
				processSpriteRequest(persistentSprites[requestIndex << 1]);
				// The prefix increment happens before the shift. For example, with 3 pairs (length
				// 6), the third call makes requestIndex 3, and 3 << 1 = 6 >= 6 ends the repeat.
				if (++requestIndex << 1 >= persistentSprites.length) {
					repeatStep = false;
				} else {
					repeatStep = true;
					repeatCount = persistentSprites.length >> 1;
				}

				fastMode = true;
				break;
			case 154:
				setStepText("RELOAD SOUND");

				for(int sound = 0; sound < reloadSoundIds.length; ++sound) {
					Animator.unloadSound(reloadSoundIds[sound]);
					Animator.reloadSound("/4", reloadSoundIds[sound], true);
				}
				break;
			case 155:
				openResource("/18");
				byte[] levelSpriteTables = decompressBlock(0);
				byte[] levelCinematics = decompressBlock(1);
				loadSpriteTables(levelSpriteTables);
				loadCinematics(levelCinematics);
				GameWorld.addEntity(13, new int[]{0, 0, 999, -100});
				fullScreen = false;
				hasExtraTiles = false;
				fastMode = true;
				break;
			case 156:
				for(int spriteId = 0; spriteId < 115; ++spriteId) {
					// Every sprite id below 115 is requested except 10, 28, 98 and 99.
					if (spriteId != 28 && spriteId != 10 && spriteId != 98 && spriteId != 99) {
						processSpriteRequest(spriteId);
					}
				}
				break;
			case 158:
				for(int palette = 0; palette < 8; ++palette) {
					Font sprite = sprites2[0];
					short[][] frameTable = levelFrameTable;
					if (sprite != null && sprite.paletteCount > 0) {
						for(int entry = 0; entry < frameTable[currentLevel].length; ++entry) {
							// For each of the 8 palettes, rebuilds the cached images of every
							// module listed for the level in levelFrameTable. It is skipped when
							// sprite 0 is missing or has no palettes.
							sprite.setCachePalette(palette);
							short module = frameTable[currentLevel][entry];
							sprite.buildCacheImages(0, module, module);
						}
					}
				}
				break;
			default:
				setStepText("UNKNOWN!!!");
				(new StringBuffer()).append("Loading_LoadStep: Unknown loading step ").append(stepId).append("!");
				break;
		}

	}

}
