import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose behaviour is a state machine kept entirely in static fields. screenId picks the
 * current state, and handleMessage routes each message to that state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] keyMap;
    private static int pendingKey;
    private static boolean dirty;
    private static boolean defaultSave;
    private static int currentScreen;
    private static Image[] images;
    public static Font[] sprites2;
    public static int[] layerOffsets;
    public static int[] actorIds;
    private static int[] resourceTable;
    public static int currentIndex;
    public static GameWorld actorManager;
    private static String currentText2;
    private static int phase;
    private static int phaseTimer;
    private static boolean needsRedraw2;
    public static int currentLevel;
    private static int difficulty;
    private static int saveFlagB;
    private static boolean paused2;
    private static boolean busy2;
    private static boolean inputLocked;
    public static int lastKeyCode;
    public static int lastGameAction;
    private static int pendingAction;
    public static int screenId;
    private static int optionType;
    private static boolean fadeOut;
    private static boolean fadeDone;
    private static int loadStep;
    private static int elapsedTime;
    private static boolean loadingDone;
    private static Animator[] buttons;
    private static int[] flagTable;
    private static int[] defaultIds;
    public static final int[] indexMap;
    private static int[] cursors2;
    private static int[] menuItemsB;
    private static int[] splashIds;
    private static final String[] labels;
    private static int[] extraIds;
    private static byte[] textData;
    private static byte[] fontData;
    private static byte[] tileData;
    public static boolean fullScreen;
    private static int maxItemIndex;
    public static int[] activeIds;
    public static int nextState;
    private static int cursorPos;
    private static boolean blocked;
    private static boolean exitRequested;
    private static boolean loadPaused;
    private static String statusText;
    private static String lastLabel;
    private static String titleText;
    private static int[] fontWidths;
    private static boolean initDone;
    private static final int[] fixedTable;
    private static int[] loadOrder;
    private static int loadIndex;
    private static int[] cachedBlocks;
    private static int[] layerTable;
    private static final int[] levelIds;
    private static final int[] stageTable;
    private static int[] menuSelectTable;
    private static int[] menuOffsets;
    private static int[] optionsMenuItems;
    private static int[] menuWidths;
    private static int[] cursorRow;
    private static int[] flags;
    private static int menuIndex;
    private static int pendingAction2;
    private static boolean autoDemo;
    private static boolean confirmPending;
    private static int dialogCode;
    private static String hintText2;
    private static int dialogResult;
    private static boolean flashing;
    private static boolean dialogOpen;
    private static short[][][] guiLayers;
    private static short[][][] guiTemplates;
    private static Animator[] buttons2;
    private static boolean canContinue;
    private static boolean canRetry;
    private static boolean confirmedFlag;
    private static int[] slotIds;
    private static int[] cacheIds;
    static int hintIndex;
    static boolean busy;
    private static Animator bgSpriteRef2;
    private static Animator bottomOverlay;
    public static boolean gameOver;
    private static Animator cursorSprite;
    public static int battleState;
    private static int retreatState;
    private static int advanceState;
    private static int frameDelta2;
    private static int fadeAlpha;
    private static int bottomEdge;
    private static int lineCount2;
    private static int[] indexBuffer;
    private static short[] savedStageData;
    private static int frameTick;
    private static int stepPhase;
    public static boolean fastMode;
    static int fadeState;
    static int fadeTimer2;
    static boolean fadeIn;
    static int fadeDuration;
    static int fadeFrom;
    static int fadeStartX;
    static int fadeStartY;
    static int fadeEndY;
    private static int holdIndex;
    private static boolean confirmed;
    private static Animator[] scrollArrows;
    private static boolean battleSelected;
    private static Animator menuSprite;
    private static int boxHeight;
    private static int scrollStart;
    private static int textMode;
    private static int textPageCount;
    private static int textPage;
    private static int textLineSpan;
    private static Animator[] menuItems2;
    private static int animStage;
    private static int modeStart;
    private static int modeEnd;
    private static int actionLeft;
    public static int currentLevel2;
    private int panelState;
    private static int sessionFlag;
    private static boolean attacking;
    private static int fadeStart;
    private static int fadeStep;
    private static int fadeCounter;
    private static int cinematicPhase;
    private static int fadeTarget;
    private static Animator leftBar;
    private static Animator dialogFrame;
    private static int attackPower;
    private static int attackResult;
    private static int attackTarget;
    private static boolean dragging;
    private static int cinematicState;
    private static int cinematicArgA;
    private static int cinematicArgB;
    public static int playerStateA;
    public static int playerStateB;
    private static boolean dialogVisible;
    public static final int defaultScale;
    public static boolean cameraLocked;
    private static int panX;
    private static int cameraMoved2;
    private static boolean battleOn;
    private static final int marginTop;
    private static int tileRows;
    private static int[] pointsA;
    private static int[] pointsB;
    private static int headerWidth;
    private static int[] menuPosY;
    private static final int[] defaultPos;
    private static Animator mpBar;
    private static Animator hpBar;
    private static final int bonusY;
    private static int cursorCount;
    static Animator hintBox;
    static boolean hintShown;
    private static int cooldown;
    private static int cameraY;
    private static int cameraTimer;
    private static boolean cameraMoved;
    public static int gameMode;
    private static boolean sectionDone;
    public static Graphics screenGraphics = null;
    private static long lastTimeMillis;
    private static boolean forceRedraw;
    static int screenWidth = 176;
    static int screenHeight = 220;
    private static Display display;
    private static MIDlet midlet;
    private static int lastScriptState = -1;
    static int frameDelta;
    static int frameNumber;
    private static InputStream currentStream;
    private static long nextVibrateTime;
    private static String encoding;
    static int[][] fadeMatrix;

    /**
     * Sends one message to the state named by screenId. Across the states, 0 sets the state up, 1
     * runs its logic, 2 draws to screenGraphics and 3 tears it down. 4 and 5 clear and set dirty;
     * in state 45 they resume and pause the dialog. Any exception ends the call and is not
     * rethrown.
     */
    private void handleMessage(int messageId) {
		try {
			switch (screenId) {
				case 4: // '\004'
				{
					int messageID = messageId;
					if (messageId == 0) {
						setPendingActions(-1, -1, false);
						resetLoadState();
						lastScriptState = 1;
						lineCount2 = 0;
						// Before the next screen loads, sprite slot 122 is released and the
						// collector is run, so its memory is free first.
						if (16 == nextState) {
							if(sprites2[122] != null) {
								sprites2[122].release();
								sprites2[122] = null;
							}
							System.gc();
							clearMenu();
						}
						fadeAlpha = 240;
						bottomEdge = 0;
						stepPhase = 0;
						advanceScript();
						// Only the defaultIds load shows a text page. Its height in pixels is
						// worked out here so that paint can lay it out.
						if (activeIds == defaultIds) {
							int strBlockId_1 = indexBuffer[difficulty];
							String s_2;
							loadVersionText((s_2 = getString2(strBlockId_1)).toString());
							lineCount2 = Font.lineBreaks[0];
							// n lines take n heights plus n-1 gaps. For example, 3 lines of height
							// 12 with spacing 2 give 36 + 4 = 40.
							lineCount2 = lineCount2 * sprites2[116].getLineHeight()
									+ (lineCount2 - 1)
									* sprites2[116].getLineSpacing();
							new StringBuffer().append("s_lineCount ")
									.append(lineCount2);
						}
						GameWorld.reset();
					}
					if (messageID == 3) {
						lastScriptState = -1;
						activeIds = null;
						// On leaving, these two GUI entries go back to their template values,
						// undoing any change made while this screen was up.
						guiLayers[3][2][14] = guiTemplates[3][2][14];
						guiLayers[3][3][2] = guiTemplates[3][3][2];
						frameTick = 0;
						bottomEdge = 0;
						stepPhase = -1;
					}
					if (messageID == 1) {
						// Phase 1 means loading has finished and the screen waits for key 11 or 5
						// before moving on to nextState.
						if (stepPhase == 1) {
							int key_1;
							if ((key_1 = findReleasedKey()) == 11 || key_1 == 5) {
								requestRedraw(nextState);
								nextState = -1;
								handleKey(19);
							}
						} else {
							loadNextStep();
							frameTick++;
							// Loading counts as finished only when blocked and exitRequested are
							// both set and cursorPos is neither 140 nor 141. Loads other than
							// defaultIds then go straight on; defaultIds waits for a key.
							if (cursorPos != 140 && cursorPos != 141 && blocked && exitRequested) {
								blocked = false;
								if (activeIds != defaultIds) {
									requestRedraw(nextState);
									nextState = -1;
								} else {
									stepPhase = 1;
								}
							}
						}
					}
					if (messageID == 2) {
						screenGraphics.setColor(0);
						fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						// The scene and the bar are skipped for indexMap and for the load ids 20,
						// 21, 22 and 152. If cursorPos is past the end of activeIds, they are
						// drawn.
						if (activeIds != indexMap && (cursorPos >= activeIds.length
								|| activeIds[cursorPos] != 21
										&& activeIds[cursorPos] != 22
										&& activeIds[cursorPos] != 20 && activeIds[cursorPos] != 152)) {
							if (pendingAction != 3 && pendingAction != 12
									&& pendingAction != 40
									|| pendingAction == 40 && paused2 && maxItemIndex < 10) {
								drawScene();
							}
							if (stepPhase == 0) {
								// loading bar progress, capped at full width
								int var_6;
								// Bar fill is 22 plus a share of 144 that grows with frameTick,
								// capped at 144. For example, frameTick 5 of bottomEdge 10 gives
								// 22 + 72 = 94.
								if ((var_6 = 22 + 144 * frameTick / bottomEdge) > 144) {
									var_6 = 144;
								}
								// For pendingAction 3 the bar shows full once more than 100 steps
								// have run, whatever bottomEdge says.
								if (pendingAction == 3 && frameTick > 100) {
									var_6 = 144;
								}
								int var_7 = guiLayers[3][4][2];
								int var_8 = guiLayers[3][4][3];
								sprites2[129].drawFrame(screenGraphics, 1, var_7, var_8, 0,
										0, 0);
								// The clip starts at the bar's left edge, so frame 2, shifted
								// right by the fill width, shows only inside the bar. The clip is
								// then reset to the full screen.
								setClip(screenGraphics, var_7 + 24 - 24, var_8,
										176, 220, true);
								sprites2[129].drawFrame(screenGraphics, 2,
										guiLayers[3][5][2] + var_6,
										guiLayers[3][5][3], 0, 0, 0);
								setClip(screenGraphics, 0, 0, 176, 220, true);
								sprites2[129].drawFrame(screenGraphics, 0,
										guiLayers[3][6][2],
										guiLayers[3][6][3], 0, 0, 0);
								sprites2[129].drawFrame(screenGraphics, 3,
										guiLayers[3][7][2],
										guiLayers[3][7][3], 0, 0, 0);
							} else if ((System.currentTimeMillis() & 512L) != 0L) {
								drawLabel(49, 0, 1, 0, 13);
							}
						}
					}
					break;
				}

				case 1: // '\001'
				{
					int messageID = messageId;
					if (messageId == 0) {
						// Entry to state 1 allocates the shared image and sprite arrays. Every
						// later state indexes sprites2 up to 131.
						encoding = "UTF-8";
						images = new Image[2];
						sprites2 = new Font[132];
						resetSlots();
						canContinue = false;
						canRetry = false;
						confirmedFlag = false;
						dirty = false;
						defaultSave = false;
						paused2 = true;
						Font.setWrapEnabled(true);
						// Text drawn with the Font class breaks lines at '|' and also wraps.
						Font.setLineSeparator('|');
						currentScreen = -1;
						saveFlagB = 0;
						pendingKey = 0;
					}
					if (messageID == 1) {
						requestRedraw(2);
					}
					if (messageID == 4) {
						dirty = false;
					}
					if (messageID == 5) {
						dirty = true;
					}
					break;
				}

				case 2: // '\002'
				{
					int messageID = messageId;
					if (messageId == 0) {
						initDone = false;
						openResource("/5");
						// Slot 115 and slot 130 are two splash images, and slot 129 holds the
						// loading bar frames used by state 4.
						sprites2[115] = createSpriteSimple(0, 1, true, true);
						sprites2[129] = createSpriteSimple(7, 1, true, true);
						sprites2[130] = createSpriteSimple(9, 1, true, true);
						System.gc();
						resetStream();
						needsRedraw2 = true;
						activeIds = splashIds;
						resetLoadState();
						stepPhase = 0;
					}
					if (messageID == 1) {
						if (loadStep == 1) {
							// On load step 1, loading runs to completion in a single call instead
							// of spreading across updates.
							while (!blocked || !exitRequested) {
								new StringBuffer().append("s_loadingCurrentStep:")
										.append(cursorPos);
								loadNextStep();
								frameTick++;
							}
							blocked = false;
							loadIndex = 0;
							// loadOrder holds pairs: the even entry is a slot index and the odd
							// entry is the id stored in actorIds for it. Each slot is marked in
							// layerOffsets.
							for (int i = 0; i < loadOrder.length >> 1; i++) {
								layerOffsets[loadOrder[i << 1]] = 1;
								actorIds[loadOrder[i << 1]] = loadOrder[(i << 1) + 1];
							}
							clearRequestFlags();
							openResource("/7");
						}
						// After step 1, one sprite from loadOrder is made ready per update until
						// all pairs are done.
						if (loadStep > 1 && loadIndex << 1 < loadOrder.length) {
							ensureSprite(loadOrder[loadIndex << 1]);
							loadIndex++;
						}
						// After 6000 ms of elapsed time the splash moves on to state 3. The image
						// switches at 3000 ms.
						if (elapsedTime > 6000) {
							requestRedraw(3);
						}
					}
					if (messageID == 2) {
						// -16777216 is opaque black, with alpha in the top byte.
						screenGraphics.setColor(-16777216);
						fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						if (elapsedTime > 3000) {
							sprites2[130].drawFrame(screenGraphics, 0, 88, 110, 0, 0, 0);
						} else {
							sprites2[115].drawFrame(screenGraphics, 0, 88, 110, 0, 0, 0);
						}
					}
					if (messageID == 3) {
						resetStream();
						// Slot 129 is kept because state 4 still draws the loading bar from it.
						sprites2[115].release();
						sprites2[115] = null;
						sprites2[130] = null;
					}
					break;
				}

				case 3: // '\003'
				{
					int messageID = messageId;
					if (messageId == 0) {
						activeIds = flagTable;
						requestRedraw(4);
						canContinue = true;
						canRetry = true;
					}
					if (messageID == 1) {
						if (confirmPending) {
							confirmPending = false;
							// A confirm dialog with code 28 answered with 1 turns both canContinue
							// and canRetry on; any other answer turns both off.
							if (dialogCode == 28)
								if (dialogResult == 1) {
									canContinue = true;
									canRetry = true;
									handleKey(19);
									showScreen(0, true);
								} else {
									canContinue = false;
									canRetry = false;
								}
						} else {
							activeIds = flagTable;
							requestRedraw(4);
						}
					}
					if (messageID == 4 && autoDemo) {
						dialogResult = 1;
						needsRedraw2 = true;
					}
					break;
				}

				case 5: // '\005'
					handleMenuState(messageId);
					break;

				case 6: // '\006'
					handleMainMenu(messageId);
					break;

				case 7: // '\007'
				{
					int messageID = messageId;
					if (messageId == 0) {
						setPendingActions(2, -1, false);
						setMenuMode(1);
						scrollArrows = new Animator[2];
						scrollArrows[0] = new Animator(sprites2[125], 88, 16);
						scrollArrows[0].setAnimation(32, -1);
						scrollArrows[1] = new Animator(sprites2[125], 88, 190);
						scrollArrows[1].setAnimation(33, -1);
						// The options row remembered in cursorRow[6] chooses which text block is
						// loaded: 164 for entry 84, 165 for entry 82.
						if (optionsMenuItems[cursorRow[6]] == 84) {
							currentScreen = 84;
							String tmpversion;
							loadVersionText((tmpversion = getString2(164))
									.toString());
						} else if (optionsMenuItems[cursorRow[6]] == 82) {
							currentScreen = 82;
							String tmpversion;
							loadVersionText((tmpversion = getString2(165))
									.toString());
						}
						cursorPos = 220;
						phase = 1;
						phaseTimer = 0;
						needsRedraw2 = true;
						textPage = 0;
						// Number of text lines that fit in 149 pixels. For example, height 12 plus
						// spacing 2 gives 149 / 14 = 10 lines.
						textPageCount = 149
								/ (sprites2[116].getLineHeight() + sprites2[116].getLineSpacing());
					}
					if (messageID == 3)
						currentScreen = menuIndex;
					if (messageID == 1) {
						int key_2;
						if ((key_2 = findHeldKey()) == 1 || key_2 == 8) {
							if (textPage > 0)
								textPage--;
							handleKey(18);
						} else if (key_2 == 2 || key_2 == 14) {
							// textPage stays between 0 and lineCount2 - textPageCount. The arrows
							// drawn in paint use the same bounds.
							if (textPage < lineCount2 - textPageCount)
								textPage++;
							handleKey(18);
						}
						if ((key_2 = findReleasedKey()) == 19) {
							handleKey(17);
							refreshMenuItem(1);
							pendingAction2 = 4;
							nextState = 13;
						}
						updateFade(true);
					}
					if (messageID == 2) {
						if (needsRedraw2 || forceRedraw) {
							paintBackground();
							drawFade(1996890434);
							sprites2[116].drawWrappedText(
									screenGraphics,
									currentText2,
									savedStageData, 88, 41, textPage,
									textPageCount, 17, -1, false);
							screenGraphics.setColor(-1);
							if (textPage > 0)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, 31,
										(screenWidth >> 1) + 5, 31,
										screenWidth >> 1, 26);
							if (textPage < lineCount2 - textPageCount)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, 182,
										(screenWidth >> 1) + 5, 182,
										screenWidth >> 1, 187);
							needsRedraw2 = true;
						}
						setClip(screenGraphics, 0, 0, screenWidth,
								screenHeight, true);
					}
					break;
				}

				case 8: // '\b'
				case 10: // '\n'
				default:
					new StringBuffer().append("State [").append(screenId)
							.append("] is undefined. Message sent was: ")
							.append(messageId);
					break;

				case 9: // '\t'
					handleSaveMenu(messageId);
					break;

				case 11: // '\013'
				{
					int messageID = messageId;
					if (messageId == 0) {
						setListItems(-1, menuSelectTable, 3);
						int var_10 = -1;
						switch (optionType) {
							case 1:
								// The cursor starts on row 0 when the option is on and on row 1
								// when it is off.
								menuIndex = canContinue ? 0 : 1;
								var_10 = 59;
								break;

							case 4:
								menuIndex = canRetry ? 0 : 1;
								var_10 = 60;
								break;
						}
						actionLeft = 0;
						initCursors(var_10);
						layoutMenu(menuIndex);
						setPendingActions(2, 0, false);
						phase = 1;
						phaseTimer = 0;
						needsRedraw2 = true;
					}
					if (messageID == 1) {
						// While canContinue is set and slot 0 is not active, the update waits one
						// second and then calls showScreen again. An interrupt is ignored.
						if (canContinue && !isSlotActive(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							showScreen(0, true);
						}
						handleNavigation();
						int i_20;
						if ((i_20 = findReleasedKey()) == 18
								|| i_20 == 5 || i_20 == 11) {
							// The mask keeps the low 28 bits, so flag bits in the top nibble do
							// not stop a match against the entry ids 34 and 35.
							if ((flags[menuIndex] & 268435455) == 34) {
								switch (optionType) {
									case 1: // '\001'
										if (!canContinue) {
											canContinue = true;
											if (!isSlotActive(0))
												handleKey(4);
											// Each change of option is written to the record at
											// once.
											saveRecord();
										}
										break;

									case 4: // '\004'
										if (!canRetry) {
											canRetry = true;
											handleKey(19);
											saveRecord();
										}
										break;
								}
							} else if ((flags[menuIndex] & 268435455) == 35) {
								switch (optionType) {
									case 1: // '\001'
										clearAllSlots();
										canContinue = false;
										saveRecord();
										break;

									case 4: // '\004'
										canRetry = false;
										saveRecord();
										break;
								}
							}
							refreshMenuItem(0);
							requestRedraw(pendingAction);
						} else if (i_20 == 19) {
							requestRedraw(pendingAction);
							refreshMenuItem(1);
							handleKey(17);
							requestRedraw(9);
						}
						updateItems();
						needsRedraw2 = true;
					}
					if (messageID == 2 && (needsRedraw2 || forceRedraw)) {
						paintLayer(6);
						drawMenuText(menuSelectTable);
						needsRedraw2 = true;
					}
					if (messageID == 4 && canContinue && !isSlotActive(0))
						showScreen(0, true);
					break;
				}

				case 12: // '\f'
					onEvent(messageId);
					break;

				case 13: // '\r'
				{
					int messageID = messageId;
					if (messageId == 0) {
						removeListItem(88, true);
						setListItems(6, optionsMenuItems, 5);
						setPendingActions(2, 0, false);
						phase = 1;
						// Returning from entries 34 or 35 starts the phase timer at 300 rather
						// than 0.
						if (currentScreen != 34 && currentScreen != 35)
							phaseTimer = 0;
						else
							phaseTimer = 300;
						menuIndex = cursorRow[6];
						layoutMenu(menuIndex);
						menuSprite = new Animator(sprites2[125], 88, 27);
						menuSprite.setAnimation(32, -1);
						// The row is read into menuIndex before cursorRow[6] is cleared, so the
						// saved position is used once.
						cursorRow[6] = 0;
						currentScreen = 81;
						needsRedraw2 = true;
					}
					if (messageID == 1) {
						if (confirmPending) {
							confirmPending = false;
							if (dialogResult == 1) {
								switch (dialogCode) {
									case 30: // '\036'
										canContinue = true;
										if (!canRetry)
											refreshSlot(19, 1);
										showScreen(0, true);
										saveRecord();
										break;

									case 36: // '$'
										if (!canRetry)
											refreshSlot(19, 1);
										canRetry = true;
										saveRecord();
										break;
								}
							} else if (dialogResult == 0) {
								switch (dialogCode) {
									case 30: // '\036'
										canContinue = false;
										saveRecord();
										break;

									case 36: // '$'
										canRetry = false;
										saveRecord();
										break;
								}
							}
						} else {
							handleNavigation();
							int i_21;
							if ((i_21 = findReleasedKey()) == 18
									|| i_21 == 5
									|| i_21 == 11) {
								cursorRow[6] = menuIndex;
								refreshMenuItem(0);
								// Entries 30 and 36 open the yes/no screen with optionType 1 or 4.
								// Entries 82 and 84 go to the text screen, state 7.
								if ((flags[menuIndex] & 268435455) == 30)
									openOption(15, 1);
								else if ((flags[menuIndex] & 268435455) == 36)
									openOption(15, 4);
								else if ((flags[menuIndex] & 268435455) == 82) {
									pendingAction2 = 4;
									nextState = 7;
									cursorRow[6] = menuIndex;
								} else if ((flags[menuIndex] & 268435455) == 84) {
									pendingAction2 = 4;
									nextState = 7;
									cursorRow[6] = menuIndex;
								}
								handleKey(19);
							} else if (i_21 == 19) {
								refreshMenuItem(1);
								handleKey(17);
								cursorRow[6] = 0;
								pendingAction2 = 4;
								nextState = 12;
							}
						}
						updateFade(true);
						updateItems();
					}
					if (messageID == 2)
						if (!needsRedraw2 && !forceRedraw)
							paintBackground();
						else {
							paintBackground();
							if (!autoDemo) {
								drawMenuText(optionsMenuItems);
								menuSprite.draw();
								sprites2[117].setPalette(1);
								String s_3;
								sprites2[117].drawString(screenGraphics,
										(s_3 = getString2(81)).toString(), 5, 2, 20);
								setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
								needsRedraw2 = true;
							}
						}
					break;
				}

				case 14: // '\016'
				{
					int messageID = messageId;
					if (messageId == 0) {
						actionLeft = 0;
						setPendingActions(2, 0, false);
						cachedBlocks = layerTable;
						setListItems(3, cachedBlocks, 3);
						if (!sectionDone) {
							// gameMode is capped at 1 until sectionDone is set, and entry 60 is
							// removed from the list.
							gameMode = gameMode < 1 ? gameMode : 1;
							removeListItem(60, false);
						}
						menuIndex = gameMode;
						initCursors(61);
						layoutMenu(menuIndex);
						if (canContinue && !isSlotActive(0))
							showScreen(0, true);
						needsRedraw2 = true;
					}
					if (messageID == 3) {
						buttons2 = null;
						menuItems2 = null;
					}
					if (messageID == 1) {
						if (canContinue && !isSlotActive(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							showScreen(0, true);
						}
						// animStage moves from 0 to modeStart when a choice is made, then to
						// modeEnd once isStageComplete reports true. Only then does the choice
						// take effect.
						if (animStage == 0) {
							handleNavigation();
							int i_22;
							if ((i_22 = findReleasedKey()) == 18
									|| i_22 == 5 || i_22 == 11) {
								saveRecord();
								handleKey(19);
								confirmed = false;
								refreshMenuItem(0);
								updateItems2();
								animStage = modeStart;
							} else if (i_22 == 19) {
								confirmed = true;
								updateItems2();
								refreshMenuItem(1);
								animStage = modeStart;
								handleKey(17);
							}
						} else if (animStage == modeStart) {
							if (isStageComplete())
								animStage = modeEnd;
						} else if (animStage == modeEnd)
							if (confirmed)
								requestRedraw(pendingAction);
							else if (pendingAction == 39) {
								saveFlagB = 0;
								difficulty = 0;
								resetSave(false);
								gameMode = menuIndex;
								saveRecord();
								currentLevel = levelIds[saveFlagB];
								nextState = 16;
								activeIds = defaultIds;
								requestRedraw(4);
								clearMenu();
							} else {
								gameMode = menuIndex;
								saveRecord();
								requestRedraw(pendingAction);
							}
						updateItems();
					}
					if (messageID == 2)
						if (needsRedraw2 || forceRedraw) {
							paintLayer(6);
							drawMenuText(flags);
						}
					if (messageID == 4 && canContinue && !isSlotActive(0))
						showScreen(0, true);
					break;
				}

				case 15: // '\017'
				{
					int messageID = messageId;
					if (messageId == 0) {
						setListItems(-1, menuSelectTable, 3);
						setPendingActions(2, 0, false);
						setMenuMode(1);
						// The cursor starts on the row that matches the current value of the
						// chosen option.
						battleSelected = false;
						switch (optionType) {
							case 1:
								menuIndex = canContinue ? 0 : 1;
								currentScreen = 30;
								break;

							case 2:
								menuIndex = confirmedFlag ? 0 : 1;
								currentScreen = 89;

							case 4:
								menuIndex = canRetry ? 0 : 1;
								currentScreen = 36;
								break;
						}
						layoutMenu(menuIndex);
						menuSprite = new Animator(sprites2[125], 88, 27);
						menuSprite.setAnimation(32, -1);
						phase = 1;
						phaseTimer = 300;
						needsRedraw2 = true;
					}
					if (messageID == 1) {
						handleNavigation();
						int i_23;
						if ((i_23 = findReleasedKey()) == 18
								|| i_23 == 5
								|| i_23 == 11) {
							refreshMenuItem(0);
							if ((flags[menuIndex] & 268435455) == 34) {
								switch (optionType) {
									case 1: // '\001'
										canContinue = true;
										refreshSlot(4, 1);
										saveRecord();
										break;

									case 4: // '\004'
										canRetry = true;
										handleKey(19);
										saveRecord();
										break;

									case 2: // '\002'
										handleKey(19);
										confirmedFlag = true;
										saveRecord();
										int tmpDur_1 = 300;
										// Vibration runs only when lastTimeMillis has passed
										// nextVibrateTime, and each one holds the next back by 200
										// ms.
										if (confirmedFlag
												&& nextVibrateTime < lastTimeMillis) {
											display.vibrate(tmpDur_1);
											nextVibrateTime = lastTimeMillis + 200L;
										}
										break;
								}
							} else if ((flags[menuIndex] & 268435455) == 35)
								switch (optionType) {
									case 1: // '\001'
										clearAllSlots();
										canContinue = false;
										saveRecord();
										break;

									case 4: // '\004'
										canRetry = false;
										saveRecord();
										break;

									case 2: // '\002'
										confirmedFlag = false;
										saveRecord();
										break;
								}
							pendingAction2 = 4;
							nextState = 13;
							phase = -1;
							phaseTimer = 0;
							// The header id is set from the chosen row before leaving, so state 13
							// can tell where it came from.
							currentScreen = menuSelectTable[menuIndex];
						} else if (i_23 == 19) {
							handleKey(17);
							refreshMenuItem(1);
							pendingAction2 = 4;
							nextState = 13;
							phase = -1;
							phaseTimer = 0;
							currentScreen = menuSelectTable[menuIndex];
						}
						updateItems();
						updateFade(true);
					}
					if (messageID == 2)
						if (needsRedraw2 || forceRedraw) {
							paintBackground();
							drawMenuText(flags);
							menuSprite.draw();
							sprites2[117].setPalette(1);
							int strBlockId_4 = -1;
							switch (optionType) {
								case 1: // '\001'
									strBlockId_4 = 30;
									break;

								case 4: // '\004'
									strBlockId_4 = 36;
									break;
							}
							String s_4;
							sprites2[117].drawString(screenGraphics,
									(s_4 = getString2(strBlockId_4))
									.toString(), 5, 2, 20);
							setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
							needsRedraw2 = true;
						}
					break;
				}

				case 16: // '\020'
				{
					int messageID = messageId;
					if (messageId == 0) {
						updateMenuState();
						// The soft key layout depends on sessionFlag and on whether any slot is
						// active.
						if (sessionFlag > -1 && hasActiveSlot())
							setPendingActions(5, -2, false);
						else
							setPendingActions(-1, -2, false);
						activeIds = null;
						if (pendingAction == 4) {
							if (leftBar == null)
								leftBar = new Animator(sprites2[46], 0, 0);
							else {
								leftBar.reset();
								leftBar.setSprite(sprites2[46]);
							}
							dialogFrame = new Animator(sprites2[46], 0, 0);
							if (hintBox == null)
								hintBox = new Animator(sprites2[46], 0, 0);
							hintBox.setSprite(sprites2[46]);
							configureAnimation(30, 0, 2, -1);
							hpBar = new Animator(sprites2[46], 0, 0);
							mpBar = new Animator(sprites2[89], 0, 0);
							hpBar.setAnimation(45, -1);
							if (sprites2[116] != null)
								tileRows = (marginTop + sprites2[116].getLineSpacing())
										/ (sprites2[116].getLineHeight() + sprites2[116]
												.getLineSpacing());
							pointsB[1] = pointsA[1] = defaultPos[1];
							pointsB[0] = pointsA[0] = defaultPos[0];
							battleOn = false;
							cursorCount = headerWidth = tileRows * (sprites2[116].getLineHeight() + sprites2[116].getLineSpacing());
							headerWidth += bonusY;
							// The menu sits 10 pixels above the text header at the bottom of the
							// 220-pixel screen.
							menuPosY[0] = 220 - headerWidth - 10;
							cameraY = 264;
							cameraTimer = 2000;
							cameraLocked = false;
							dialogVisible = false;
							attacking = false;
							defaultSave = false;
							dragging = false;
							saveRecord();
							resetSlots();
						}
						setMenuMode(3);
						holdIndex = -1;
					}
					if (messageID == 1) {
						holdIndex = Animator.pollEvent(0);
						updateMenuState();
						GameWorld.updated = false;
						if (busy && screenId == 16) {
							// hintIndex counts down by frameNumber. Once it drops below 0, screen
							// 53 is shown and busy is cleared.
							hintIndex -= frameNumber;
							if (hintIndex < 0) {
								changeScreen(0, 53, true);
								busy = false;
								hintIndex = 0;
							}
						}
						// fadeState 1 holds a solid fill for 1000 ms and restarts the world, then
						// moves to 2. In state 2 the fade first goes out, then the player is
						// placed, then it fades back in. State 3 then runs an extra 4000 ms
						// overlay, except when fadeFrom is 65.
						if (fadeState == 2) {
							fadeTimer2 += frameDelta;
							GameWorld.targetX = -1;
							GameWorld.targetY = -1;
							if (fadeTimer2 > fadeDuration)
								if (fadeIn) {
									if (fadeFrom != 65) {
										fadeState = 3;
										fadeDuration = 4000;
										fadeTimer2 = 0;
										GameWorld.player.setAction(32);
										GameWorld.player.setDirection(1);
									} else {
										fadeTimer2 = 0;
										fadeState = 0;
									}
								} else {
									if (fadeFrom == -1)
										fadeState = 1;
									GameWorld.player.x = fadeStartX;
									GameWorld.player.y = fadeStartY;
									// x is shifted by 3072 only while updatePosition runs. The net
									// change to x is whatever updatePosition does.
									GameWorld.player.x = GameWorld.player.x - 3072;
									GameWorld.player.updatePosition();
									GameWorld.player.x = GameWorld.player.x + 3072;
									// The view is placed fadeEndY below the player, then aligned,
									// and tiles and actors are rebuilt before the fade-in.
									GameWorld.viewY = GameWorld.player.y + fadeEndY;
									GameWorld.alignView();
									GameWorld.refreshTiles();
									GameWorld.refreshActors();
									GameWorld.player.setAction(56);
									GameWorld.player.setMotion(0, 0, -1);
									fadeIn = true;
									fadeTimer2 = 0;
								}
						} else if (fadeState == 1) {
							if ((fadeTimer2 += frameDelta) > 1000) {
								fadeTimer2 = 0;
								GameWorld.restart();
								fadeState = 2;
								fadeTimer2 = 0;
							}
						} else {
							fadeTimer2 += frameDelta;
							if (fadeState == 3 && fadeTimer2 >= fadeDuration) {
								fadeTimer2 = 0;
								fadeState = 0;
							}
							// The cooldown counts down only outside battle. Once it reaches 0, the
							// scale goes back to 1:1.
							if (battleState == 0 && cooldown > 0
									&& (cooldown -= frameDelta) <= 0)
								setScale(1, 1);
							if (battleState != 2 && attacking) {
								// Power drains by 66 on every update of the attack. A hit lands
								// only if power is still above 0 when the battle check passes.
								attackPower -= 66;
								switch (cinematicPhase) {
									case 1: // '\001'
									case 2: // '\002'
										if (fadeStart == 0) {
											if (isBattleActive()) {
												cinematicPhase = 3;
												leftBar.setAnimation(10, 1);
												dialogFrame.setAnimation(13, 1);
												if (attackPower > 0) {
													attackResult = 0;
													GameWorld.spawnEffect(GameWorld.viewX + 22528,
															GameWorld.viewY + 28160, 7, 5, 10);
												} else
													attackResult = 1;
											}
											if (cinematicPhase == 1
													&& (fadeTarget -= frameDelta) <= 0) {
												cinematicPhase = 4;
												leftBar.setAnimation(11, 1);
												dialogFrame.setAnimation(12, 1);
											}
										} else if (fadeStart == 1) {
											// With fadeStart 1, a hit needs fadeStep successes.
											// fadeCounter counts them, and the hit fires when the
											// next success reaches fadeStep.
											if (fadeStep == fadeCounter + 1
													&& isBattleActive()) {
												cinematicPhase = 3;
												leftBar.setAnimation(10, 1);
												dialogFrame.setAnimation(13, 1);
												if (attackPower > 0) {
													attackResult = 0;
													GameWorld.spawnEffect(GameWorld.viewX + 22528,
															GameWorld.viewY + 28160, 7, 5, 10);
												} else
													attackResult = 1;
											}
											if (cinematicPhase == 1
													&& isBattleActive()) {
												fadeCounter++;
												new StringBuffer()
														.append("QTE times : ")
														.append(fadeCounter);
											}
										} else if (fadeStart == 2
												&& isBattleActive()) {
											attacking = false;
											cinematicPhase = 3;
											leftBar.setAnimation(10, 1);
											dialogFrame.setAnimation(13, 1);
											attackResult = 0;
											stopCinematic(attackTarget);
											battleState = 0;
										}
										break;

									case 3: // '\003'
										if (cinematicState == 2)
											startCinematic(cinematicArgA,
													false);
										cinematicPhase = 5;
										break;

									case 4: // '\004'
										if (cinematicState == 2)
											startCinematic(cinematicArgB,
													false);
										cinematicPhase = 5;
										break;

									case 5: // '\005'
										if (GameWorld.player.isActive())
											refreshView();
										else
											resetFocus();
										// When both bars finish, the first time through plays the
										// result animation and sets attackResult to -1. The break
										// leaves attacking set until those animations finish too.
										if (leftBar.isFinished()
												&& dialogFrame
												.isFinished()) {
											if (attackResult >= 0) {
												switch (attackResult) {
													case 0: // '\0'
														leftBar.setAnimation(41, 1);
														break;

													case 1: // '\001'
														leftBar.setAnimation(39, 1);
														break;

													case 2: // '\002'
														leftBar.setAnimation(40, 1);
														break;
												}
												attackResult = -1;
												break;
											}
											attacking = false;
										}
										break;
								}
							}
							if (screenId == 16) {
								hpBar.update(frameDelta);
								updateGauge(0);
								updateGauge(1);
								updateGauge(2);
							}
							currentLevel2 += frameDelta;
							switch (battleState) {
								case 0: // '\0'
								case 1: // '\001'
									if (battleState == 1) {
										updateCinematic();
										if (!hasActiveSlot())
											battleState = retreatState;
									}
									// the world runs on a scaled time step
									frameDelta2 = frameDelta;
									frameDelta = frameDelta2 * playerStateA
											/ playerStateB;
									GameWorld.update();
									frameDelta = frameDelta2;
									break;

								case 2: // '\002'
									if (!updateBattle())
										battleState = advanceState;
									break;
							}
							GameWorld.updateEffects();
							if (hintShown) {
								hintBox.update(frameDelta);
								if (hintBox.isFinished())
									hintShown = false;
							}
							if (cameraLocked)
								switch (cameraMoved2) {
									case 0: // '\0'
										// With the camera locked, panX moves towards 110, then
										// from stage 2 back to 0. Reaching 0 unlocks the camera.
										if ((panX = GameWorld.approach(
												panX, 110, 1, 3)) == 110)
											cameraMoved2 = 1;
										break;

									case 2: // '\002'
										if ((panX = GameWorld.approach(
												panX, 0, 1, 3)) == 0)
											cameraLocked = false;
										break;
								}
							if (screenId != 12) {
								// cameraTimer counts up only once cameraY has reached 88. Until
								// the timer passes 2000, cameraY is pulled to 88; after that it
								// may range between 88 and 264.
								if (cameraTimer < 2000) {
									if (cameraY == 88
											&& (cameraTimer += frameDelta) > 2000) {
										cameraTimer = 2000;
									}
									cameraY = GameWorld.approach(cameraY,
											88, 1, 2);
								} else {
									cameraY = GameWorld.approachBetween(
											cameraY, 88, 264, 1, 2);
									cameraMoved = false;
								}
							}
							if (bottomOverlay != null) {
								bgSpriteRef2.update(frameDelta);
								bottomOverlay.update(frameDelta);
							}
							if (leftBar != null) {
								leftBar.update(frameDelta);
								dialogFrame.update(frameDelta);
							}
							if (battleState != 1)
								gameOver = false;
							int key_3;
							// Key 18, or forceRedraw while not dirty, opens screen 12 once. dirty
							// stops it from opening again until message 4 clears it.
							if ((key_3 = findReleasedKey()) == 18
									|| forceRedraw
									&& !dirty) {
								dirty = true;
								requestRedraw(12);
								handleKey(19);
							}
						}
					}
					if (messageID == 2) {
						if (fadeState == 1) {
							int bgColor_1 = 16777215;
							// When fadeFrom is 65 the fade colour is black; otherwise it is white.
							// Alpha goes in the top byte.
							if (fadeFrom == 65)
								bgColor_1 = 0;
							fillArea(0, 0, 220, bgColor_1 | -16777216);
						} else {
							paintFrame();
							int bgColor_2 = 16777215;
							if (fadeFrom == 65)
								bgColor_2 = 0;
							if (fadeState == 2) {
								int alpha_1;
								if (fadeIn) {
									// Fading in, alpha falls from 255 to 0 over fadeDuration.
									// Fading out, it rises from 0 to 255.
									alpha_1 = 255 - fadeTimer2
											* 255 / fadeDuration;
									if (alpha_1 < 0)
										alpha_1 = 0;
								} else {
									alpha_1 = fadeTimer2 * 255
											/ fadeDuration;
									if (alpha_1 > 255)
										alpha_1 = 255;
								}
								fillArea(0, 0, 220, bgColor_2 | alpha_1 << 24);
							} else if (fadeState == 3) {
								int alpha_2;
								// Alpha rises to 255 at half the duration, then 510 - alpha brings
								// it back down. For example, with 4000 ms, 1000 gives 127 and 3000
								// gives 382, which becomes 128.
								if ((alpha_2 = fadeTimer2 * 255
										/ (fadeDuration >> 1)) > 255)
									alpha_2 = 510 - alpha_2;
								// Flag 12 is set only while sprite 34 is drawn with that alpha,
								// then cleared.
								setFlag(12, false);
								fadeMatrix[12][1] = alpha_2;
								int index_1 = GameWorld.isAlternate() ? 5
										: 4;
								sprites2[34].drawFrame(screenGraphics, index_1, 88,
										110, 0, 0, 0);
								clearFlag(12, false);
							}
						}
					}
					if (messageID == 4)
						dirty = false;
					if (messageID == 5)
						dirty = true;
					break;
				}

				case 17: // '\021'
				{
					int messageID = messageId;
					if (messageId == 0) {
						confirmed = false;
						actionLeft = 0;
						menuIndex = 0;
						textPage = 0;
						textPageCount = 999;
						// The selected row chooses the mode. 84 scrolls credits-style text (mode
						// 2), 82 pages through text (mode 1), and from level 10 the scrolling mode
						// is used.
						if (flags[cursorRow[4]] == 84) {
							textMode = 2;
							initCursors(50);
						} else if (flags[cursorRow[4]] == 82) {
							textMode = 1;
							initCursors(51);
							// Lines per page inside the box, leaving 27 pixels of frame. For
							// example, boxHeight 139 with pitch 14 gives 8.
							textPageCount = (boxHeight - 22 - 5)
									/ (sprites2[116].getLineHeight() + sprites2[116].getLineSpacing());
							textLineSpan = (sprites2[116].getLineHeight() + sprites2[116].getLineSpacing())
									* (textPageCount - 1);
							// For example, 8 lines at height 12 and spacing 2 give 14 * 7 - 8 =
							// 90.
							textLineSpan = textLineSpan - (sprites2[116].getLineHeight() - 4);
						} else if (currentLevel >= 10) {
							textMode = 2;
							initCursors(50);
						}
						layoutTextBox(boxHeight);
						setPendingActions(2, -1, false);
						phase = 1;
						phaseTimer = 0;
						needsRedraw2 = true;
						if (canContinue && !isSlotActive(0))
							showScreen(0, true);
						if (flags[cursorRow[4]] == 84) {
							String s_5;
							loadVersionText((s_5 = getString2(164)).toString());
						} else if (flags[cursorRow[4]] == 82) {
							String s_6;
							loadVersionText((s_6 = getString2(165)).toString());
							savedStageData = Font.lineBreaks;
						}
						// Scrolling text starts below the screen by half its height. For example,
						// 20 lines at pitch 14 give 220 + 140 = 360.
						cursorPos = 220 + (lineCount2
								* (sprites2[116].getLineHeight() + sprites2[116].getLineSpacing()) >> 1);
						if (textMode == 1)
							cursorPos = 110;
						scrollStart = cursorPos;
					}
					if (messageID == 1) {
						if (canContinue && !isSlotActive(0)) {
							try {
								Thread.sleep(1000L);
							} catch (Exception _ex) {
							}
							showScreen(0, true);
						}
						int key_6 = findReleasedKey();
						if (confirmed && !buttons[1].isFinished())
							requestRedraw(9);
						if (key_6 == 19) {
							refreshMenuItem(1);
							handleKey(17);
							confirmed = true;
						}
						int held_1 = findHeldKey();
						if (textMode == 2) {
							// Text moves up by 2 per update, or by 6 while key 2 or 14 is held. It
							// restarts from scrollStart once cursorPos drops below 280 -
							// scrollStart.
							if (cursorPos >= -scrollStart + 280) {
								if (held_1 == 2 || held_1 == 14)
									cursorPos -= 4;
								cursorPos -= 2;
							} else {
								cursorPos = scrollStart;
							}
						} else if (textMode == 1) {
							if (held_1 == 1 || held_1 == 8) {
								if (textPage > 0)
									textPage--;
								handleKey(18);
							} else if (held_1 == 2 || held_1 == 14) {
								if (textPage < lineCount2 - textPageCount)
									textPage++;
								handleKey(18);
							}
						}
					}
					if (messageID == 2) {
						paintLayer(6);
						drawBackground(false);
						setClip(screenGraphics, 0, 47, 176, 145, true);
						if (textMode == 2) {
							sprites2[116].drawSubstring(screenGraphics, currentText2, 88,
									cursorPos, 3, 0, currentText2.length());
						} else if (textMode == 1) {
							sprites2[116].drawWrappedText(screenGraphics, currentText2,
									savedStageData, 88, (220 - boxHeight >> 1) + 10 + 6 + 5,
									textPage, textPageCount, 17, -1, false);
						}
						setClip(screenGraphics, 0, 0, 176, 220, true);
						if (textMode == 1) {
							int boxTop_1 = 220 - boxHeight >> 1;
							screenGraphics.setColor(-1);
							if (textPage > 0)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, boxTop_1 + 6 + 5,
										(screenWidth >> 1) + 5, boxTop_1 + 6 + 5,
										screenWidth >> 1, boxTop_1 + 6);
							if (textPage < lineCount2 - textPageCount)
								fillTriangle(screenGraphics,
										(screenWidth >> 1) - 5, boxTop_1 + boxHeight - 6 - 5,
										(screenWidth >> 1) + 5, boxTop_1 + boxHeight - 6 - 5,
										screenWidth >> 1, boxTop_1 + boxHeight - 6);
						}
					}
					if (messageID == 4 && canContinue && !isSlotActive(0))
						showScreen(0, true);
					break;
				}

				case 38: // '&'
					onMenuEvent(messageId);
					break;

				case 39: // '\''
					updateGameScreen(messageId);
					break;

				case 40: // '('
				{
					int messageID = messageId;
					if (messageId == 0) {
						System.gc();
						menuIndex = 0;
						setPendingActions(-1, -1, false);
						resetPanelState();
						showScreen(3, false);
						if (paused2) {
							// After a level is cleared, maxItemIndex only grows. saveFlagB is
							// capped at the last index of levelIds.
							if (maxItemIndex < difficulty + 1)
								maxItemIndex = difficulty + 1;
							saveFlagB = difficulty + 1;
							saveFlagB = levelIds.length - 1 < saveFlagB ? levelIds.length - 1
									: saveFlagB;
							saveRecord();
						}
					}
					if (messageID == 1 && !confirmPending) {
						int key_4 = findReleasedKey();
						updatePanelAnimation();
						// Keys are ignored until the panel animation reaches state 4. This break
						// leaves the whole switch.
						if (panelState != 4)
							break;
						if (panelState == 4
								&& (key_4 == 11 || key_4 == 5)) {
							handleKey(19);
							if (paused2)
								if (currentLevel < levelIds[levelIds.length - 1]) {
									activeIds = cursors2;
									nextState = 16;
								} else {
									activeIds = menuItemsB;
									nextState = 42;
								}
							else {
								activeIds = menuItemsB;
								nextState = 6;
							}
							requestRedraw(4);
							GameWorld.clear();
						}
					}
					if (messageID == 2) {
						paintBackground();
						drawStatusPanel();
					}
					if (messageID == 3)
						clearMenu();
					break;
				}

				case 41: // ')'
				{
					int messageID = messageId;
					if (messageId == 2 && (needsRedraw2 || forceRedraw)) {
						paintBackground();
						break;
					}
					break;
				}

				case 43: // '+'
					updateLoadScreen(messageId);
					break;

				case 44: // ','
					handleCommand(messageId);
					break;

				case 42: // '*'
					updateAboutScreen(messageId);
					break;

				case 45: // '-'
				{
					int messageID = messageId;
					if (messageId == 0) {
						setPendingActions(-1, -1, false);
						Dialog.open();
					}

					if (messageID == 1) {
						// The key just pressed is mapped through getItemHeight before the dialog
						// sees it. A true result closes the dialog by moving to state 6.
						int key_5 = getItemHeight(findJustPressedKey());
						boolean flag_5;
						if (flag_5 = Dialog.processKey(key_5))
							requestRedraw(6);
					}
					if (messageID == 2)
						Dialog.paint(screenGraphics);
					if (messageID == 4)
						Dialog.setPaused(false);
					if (messageID == 5)
						Dialog.setPaused(true);
					break;
				}

			}
		} catch (Exception _ex) {
			new StringBuffer().append("Exception from StateMachine messageID[")
					.append(messageId).append("] and stateID[")
					.append(screenId).append("]");
		}
	}

}
