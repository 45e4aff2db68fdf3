import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
	extends Canvas
	implements Runnable
{
	private static int[] tempValues;
	private static boolean hasSaveData;
	private static Image[] images;
	public static Sprite[] sprites;
	private static int[] stateValues;
	public static int gameMode;
	private static String messageText;
	private static int transitionStep;
	private static int transitionProgress;
	private static short[] textLines;
	private static boolean needsRepaint;
	public static int levelId;
	private static int stageIndex;
	private static int levelIndex;
	private static boolean menuVisible;
	private static boolean inGame;
	public static int viewX;
	public static int viewY;
	private static boolean suspended;
	private static int[] initialStats;
	private static int[] keyCodes;
	private static int[] keyTimes;
	private static int[][] valueGrid;
	private static int[] menuOffsets;
	private static byte[] textData;
	private static byte[] textOffsets;
	private static int savedProgress;
	public static int[] stats;
	public static int statLimit;
	private static int scrollY;
	private static boolean vibrationEnabled;
	private static boolean lightEnabled;
	private static boolean optionsChanged;
	private static String statusText;
	private static int[] menuItemStates;
	private static boolean resourcesLoaded;
	private static final int[] LEVEL_IDS;
	private static final int[] MAIN_MENU_ITEMS;
	private static int[] menuPositionsX;
	private static int[] menuPositionsY;
	private static int[] menuWidths;
	private static int[] scrollState;
	private static int[] menuLayout;
	private static int menuSelection;
	private static int confirmState;
	private static boolean confirmVisible;
	private static boolean dialogClosed;
	private static int selectedOption;
	private static int dialogId;
	private static int dialogResult;
	private static short[][][] layouts;
	private static boolean musicEnabled;
	private static boolean soundEnabled;
	public static int frameCount;
	private static Animation cursorAnimation;
	private static int lineCount;
	private static boolean exitRequested;
	private static int messageHeight;
	private static int creditsScreenId;
	private static int scrollLimit;
	private static int lastLine;
	private static int firstLine;
	private static int menuStep;
	private static int stepFading;
	private static int stepDone;
	private static int menuTimer;
	private static final int[] RESULT_LABELS;
	public static int defeatedCount;
	public static int clearTime;
	private static int[] displayedResults;
	private static Animation[] resultAnimations;
	private static boolean shaking;
	private static int shakeTimer;
	private int resultPhase;
	private int[] panelOffsets;
	private int resultTicks;
	private int rank;
	private static final int[] RANK_FRAMES;
	private static int starCount;
	private static int starsShown;
	private static final int[] GRADE_POINTS;
	private static final int[] RANK_THRESHOLDS;
	private static int collectedLow;
	private static int collectedHigh;
	private static int timeFast;
	private static int timeSlow;
	private static int defeatedTotal;
	private static int collectedTotal;
	private static int creditsStage;
	private static Animation creditsAnimation;
	private static int cinematicCount;
	private static short[] cinematicIds;
	private static short[] cinematicRefs;
	private static byte[] cinematicFlags;
	private static short[] cinematicOffsets;
	private static boolean[] cinematicActive;
	private static int[] cinematicTimers;
	private static byte[] cinematicTypes;
	private static byte[] cinematicStates;
	private static int[] cinematicX;
	private static int[] cinematicY;
	private static int[] cinematicTargetX;
	private static int[] cinematicTargetY;
	private static int[] cinematicSpeedX;
	private static int[] cinematicSpeedY;
	private static int[] cinematicFrames;
	private static int[] cinematicDelays;
	private static int[] cinematicParams;
	private static Entity[] cinematicActors;
	private static Entity[] cinematicTargets;
	private static boolean creditsSeen;
	public static Graphics screenGraphics = null;
	private static boolean forceRedraw;
	static int screenWidth = 176;
	static int screenHeight = 220;
	private static MIDlet midlet;
	static int frameDelta;
	static int[][] layerStates;

	/** Renders the level result screen. */
	private void renderResults() {
		int shakeX = 0;
		int shakeY = 0;
		if (shaking) {
			shakeX = randomRange(2, 8);
			shakeY = randomRange(2, 8);
		}
		if (layouts[5] != null) {
			short[] panel = layouts[5][0];
			int x = panel[2];
			int y = panel[3];
			short width = panel[5];
			short height = panel[6];
			int red = panel[8] & 0xff;
			int green = panel[9] & 0xff;
			int blue = panel[10] & 0xff;
			int alpha;
			// Packs the panel bytes into 0xAARRGGBB. Alpha 0 draws no fill, 255 uses a plain fill,
			// and anything in between goes through the blended fill.
			int color = (alpha = panel[7] & 0xff) << 24 | red << 16 | green << 8 | blue;
			if (alpha != 0) {
				if (alpha == 255) {
					screenGraphics.setColor(color);
					fillRect(screenGraphics, x, y, width, height);
				} else {
					fillAlphaRect(x, y, width, height, color);
				}
			}
			drawLayoutText(new StringBuffer(getText(171)).toString(), layouts[5][1], 0, 0, 1);
			resultAnimations[0].paint();
			resultAnimations[1].paint();
		}
		// empty star slots
		for (int slot = 0; slot < 3; slot++) {
			// Position comes from layout entry slot+9 but the frame from entry slot+8, so the
			// first slot shows the rank frame that initResults writes into entry 8.
			int x = layouts[5][slot + 9][2] + shakeX;
			int y = layouts[5][slot + 9][3] + shakeY;
			short frame = layouts[5][slot + 8][6];
			sprites[60].drawFrame(screenGraphics, frame, x, y, 0, 0, 0);
		}
		for (int row = 0; row < RESULT_LABELS.length; row++) {
			int label = RESULT_LABELS[row];
			drawLayoutText(new StringBuffer(getText(label)).toString(), layouts[5][2 + (row << 1)], shakeX, shakeY, 0);
			String text = "";
			int style = 4;
			switch (row) {
				case 0:
					{
						String value = new StringBuffer().append(text).append(formatNumber(displayedResults[0])).toString();
						text = new StringBuffer().append(value).append("/").append(formatNumber(defeatedTotal)).toString();
						// Doubling the count means "more than half". For example, 5 of 9 is
						// highlighted (10 > 9), but 4 of 8 is not. updateResults awards a star
						// with the same test.
						if (displayedResults[0] << 1 > defeatedTotal) {
							style = 3;
						}
						break;
					}
				case 1:
					{
						String value = new StringBuffer().append(text).append(formatNumber(displayedResults[1])).toString();
						text = new StringBuffer().append(value).append("/").append(formatNumber(collectedTotal)).toString();
						if (displayedResults[1] << 1 > collectedTotal) {
							style = 3;
						}
						break;
					}
				case 2:
					{
						String value = new StringBuffer().append(text).append(formatTime(displayedResults[2])).toString();
						text = new StringBuffer().append(value).append("/").append(formatTime(timeFast)).toString();
						// Lower is better for time, so a time equal to timeFast still counts, the
						// same as the star test in updateResults.
						if (displayedResults[2] <= timeFast) {
							style = 3;
						}
						break;
					}
				default:
					break;
			}
			drawLayoutText(text, layouts[5][3 + (row << 1)], shakeX, shakeY, style);
		}
		// earned stars
		if (starCount > 0 && (resultPhase == 3 || resultPhase == 4)) {
			for (int star = 0; star <= starsShown; star++) {
				int x = layouts[5][star + 9][2];
				int y = layouts[5][star + 9][3];
				short offset = layouts[5][star + 9][15];
				short scale;
				// Only stars at full size (100) follow the shake. A star that is still scaling
				// draws through layer state 13, which is pushed before and popped after each such
				// star.
				if ((scale = layouts[5][star + 9][14]) == 100) {
					x += shakeX;
					y += shakeY;
				}
				if (scale != 100) {
					pushLayerState(13, false);
					layerStates[13][1] = scale;
				}
				sprites[60].drawFrame(screenGraphics, 1, x + offset, y, 0, 0, 0);
				if (scale != 100) {
					popLayerState(13, false);
				}
			}
		}
		// Bit 0x200 of the clock flips every 512 ms, so the icon blinks at that rate.
		if (resultPhase == 4 && (System.currentTimeMillis() & 0x200L) != 0L) {
			drawIcon(49, 0, 1, 0, 0);
		}
	}

	/** Prepares the level result screen and computes the rank. */
	private void initResults() {
		shakeTimer = 150;
		shaking = false;
		loadLayout(5, true);
		resultAnimations = new Animation[2];
		if (sprites[125] != null) {
			short top = layouts[5][0][3];
			resultAnimations[0] = new Animation(sprites[125], 88, top);
			resultAnimations[0].setAnimation(32, -1);
			int bottom = top + layouts[5][0][6];
			resultAnimations[1] = new Animation(sprites[125], 88, bottom);
			resultAnimations[1].setAnimation(33, -1);
		}
		for (int i = 0; i < 3; i++) {
			// Panels start one full screen width (176) off to the left.
			panelOffsets[i] = -176;
		}
		resultTicks = 0;
		resultPhase = 0;
		int collectedGrade;
		// Grade 0 is best. Addition binds before the shift, so this compares against the midpoint.
		// For example, low 10 and high 20 give 15, so 17 collected is grade 1 and 12 is grade 2.
		if (Entity.collectedCount > collectedHigh) {
			collectedGrade = 0;
		} else if (Entity.collectedCount < collectedLow) {
			collectedGrade = 3;
		} else if (Entity.collectedCount > collectedHigh + collectedLow >> 1) {
			collectedGrade = 1;
		} else {
			collectedGrade = 2;
		}
		int timeGrade;
		// For time a smaller value is better. With fast 30000 and slow 60000 the midpoint is
		// 45000, so 40000 is grade 1.
		if (clearTime < timeFast) {
			timeGrade = 0;
		} else if (clearTime > timeSlow) {
			timeGrade = 3;
		} else if (clearTime < timeFast + timeSlow >> 1) {
			timeGrade = 1;
		} else {
			timeGrade = 2;
		}
		// Collected items weigh twice as much as time. The rank is the index of the first
		// threshold above the score, or 3 when none is.
		int score = (GRADE_POINTS[collectedGrade] << 1) + GRADE_POINTS[timeGrade];
		int level = 3;
		for (int i = 0; i < RANK_THRESHOLDS.length; i++) {
			if (score < RANK_THRESHOLDS[i]) {
				level = i;
				break;
			}
		}
		rank = level;
		layouts[5][8][6] = (short) RANK_FRAMES[rank];
		for (int i = 0; i < displayedResults.length; i++) {
			displayedResults[i] = 0;
		}
		starCount = 0;
		starsShown = 0;
	}

	/** Advances the result screen animation. */
	private void updateResults() {
		if (shaking) {
			if (shakeTimer > 0) {
				// Counts down 150 units of frameDelta, then stops the shake and re-arms the timer
				// for the next star.
				shakeTimer -= frameDelta;
			} else {
				shaking = false;
				shakeTimer = 150;
			}
		}
		switch (resultPhase) {
			case 0:
				resultPhase = 1;
				return;
			case 1:
				layouts[5][1][14] = (short) Entity.approach(layouts[5][1][14], 0, 1, 2);
				if (layouts[5][1][14] == 0) {
					resultPhase = 2;
					return;
				}
				break;
			case 2:
				// Rows are staggered one every 4 ticks. Row 0 moves at once, row 1 from tick 4,
				// row 2 from tick 8, and the rank entry from tick 16.
				for (int row = 0; row < 3 && row <= resultTicks >> 2; row++) {
					layouts[5][3 + (row << 1)][13] = (short) Entity.approach(layouts[5][3 + (row << 1)][13], 0, 1, 2);
				}
				if (resultTicks >> 2 > 3) {
					layouts[5][8][13] = (short) Entity.approach(layouts[5][8][13], 0, 1, 2);
				}
				// Entry 6 is the last row's value. The phase waits for it and for the rank entry
				// to finish sliding.
				if (layouts[5][8][13] == 0 && layouts[5][6][13] == 0) {
					resultPhase = 5;
				}
				resultTicks++;
				return;
			case 3:
				// Each star scales to 100 with its offsets to 0. A new star starts only after the
				// previous shake ends.
				if (starsShown < 3 && !shaking) {
					layouts[5][9 + starsShown][14] = (short) Entity.approach(layouts[5][9 + starsShown][14], 100, 1, 2);
					layouts[5][9 + starsShown][15] = (short) Entity.approach(layouts[5][9 + starsShown][15], 0, 1, 2);
					layouts[5][9 + starsShown][16] = (short) Entity.approach(layouts[5][9 + starsShown][16], 0, 1, 2);
					if (layouts[5][9 + starsShown][15] == 0 && layouts[5][9 + starsShown][16] == 0 && layouts[5][9 + starsShown][14] == 100) {
						if (starsShown < starCount) {
							if (soundEnabled) {
								playSound(44, 1);
							}
							starsShown++;
							shaking = true;
						}
						// Stepping back keeps starsShown as the index of the last earned star,
						// which renderResults reads inclusively. With no stars earned it becomes
						// -1. Drawing is then skipped because starCount is 0.
						if (starsShown == starCount) {
							starsShown--;
							resultPhase = 4;
							return;
						}
					}
					break;
				}
				if (!shaking) {
					resultPhase = 4;
				}
				break;
			case 5:
				{
					int finished = 1;
					for (int row = 0; row < 3; row++) {
						int target = 0;
						switch (row) {
							case 0:
								target = defeatedCount;
								break;
							case 1:
								target = Entity.collectedCount;
								break;
							case 2:
								target = clearTime;
								break;
							default:
								break;
						}
						// All three counters animate toward their final values. Stars are counted
						// only once every counter has arrived, so starCount is incremented once
						// per result screen.
						displayedResults[row] = Entity.approach(displayedResults[row], target, 1, 2);
						if (displayedResults[row] != target) {
							finished = 0;
						}
					}
					if (finished != 0) {
						if (defeatedCount << 1 > defeatedTotal) {
							starCount++;
						}
						if (Entity.collectedCount << 1 > collectedTotal) {
							starCount++;
						}
						if (clearTime <= timeFast) {
							starCount++;
						}
						resultPhase = 3;
						if (starCount > 0) {
							return;
						}
					}
					break;
				}
			default:
				break;
		}
	}

	/** Formats milliseconds as m:ss. */
	private static String formatTime(int millis) {
		int seconds;
		// 65000 ms gives 65 s, which is shown as "1:05".
		int minutes = (seconds = millis / 1000) / 60;
		int rest = seconds % 60;
		return new StringBuffer().append(minutes).append(":").append(rest < 10 ? "0" : "").append(rest).toString();
	}

	private static void processMessage(int phase) {
		if (phase == 0) {
			messageText = new StringBuffer(getText(175)).toString();
			messageText = sprites[117].wrapText(messageText, 156);
			resetKeys(false);
			setSoftKeys(-1, -1, false);
			confirmState = 0;
			transitionProgress = 0;
			transitionStep = 1;
			selectedOption = -1;
		}
		if (phase == 1) {
			int key;
			if ((key = getPressedKey()) == 11 || key == 5) {
				changeState(44);
			}
			updateTransition(false);
		}
		if (phase == 2) {
			// The clip grows from the centre in proportion to transitionProgress / 300. For
			// example, 150 gives a width of 88 starting at x 44.
			int width = screenWidth * transitionProgress / 300;
			int left = screenWidth - width >> 1;
			int height = screenHeight;
			setClip(screenGraphics, left, 0, width, height, true);
			drawSoftKeys(true);
			sprites[117].setPalette(0);
			// Centres the wrapped message vertically on the 220-pixel screen, then moves it 30
			// pixels down.
			int y = (220 - messageHeight >> 1) + 20 + 10;
			String text = messageText;
			sprites[117].drawSubstring(screenGraphics, text, screenWidth >> 1, y, 17, 0, text.length());
			int textHeight = Sprite.textHeight;
			Sprite font = sprites[117];
			int lines = lineCount;
			int nextY = y + (lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing());
			nextY += 15;
			sprites[117].measure(new StringBuffer(getText(6)).toString(), null);
			nextY += 20;
			drawHighlight(1, nextY - (textHeight >> 1) - 20, 175, textHeight);
			sprites[117].setPalette(2);
			sprites[117].drawText(screenGraphics, new StringBuffer(getText(1)).toString(), screenWidth >> 1, nextY - 20, 3);
		}
	}

	/** Scrolling credits followed by the version screen. */
	private void processCredits(int phase) {
		if (phase == 0) {
			creditsStage = 1;
			prepareScreen(creditsScreenId);
			setSoftKeys(-1, 0, false);
			setBackgroundMode(1);
			messageText = new StringBuffer(getText(172)).toString();
			messageText = new StringBuffer().append(messageText).append("\n").append(new StringBuffer(getText(173)).toString())
					.toString();
			// Text 180 is added only on the first showing. The flag is saved at once so later
			// showings leave it out.
			if (!creditsSeen) {
				messageText = new StringBuffer().append(messageText).append("\n")
						.append(new StringBuffer(getText(180)).toString()).toString();
				creditsSeen = true;
				saveSettings();
			}
			messageText = sprites[117].wrapText(messageText, 156);
			scrollY = 110;
			scrollState[0] = 0;
			if (sprites[124] != null) {
				(creditsAnimation = new Animation(sprites[124], 88, 118)).setAnimation(50, -1);
			}
			scrollLimit = 0;
			firstLine = 0;
			lastLine = 999;
			if (musicEnabled && !isMusicPlaying(0)) {
				playMusic(0, true);
			}
		}
		if (phase == 3 && inGame) {
			handlePause(0);
		}
		if (phase == 1) {
			if (musicEnabled && !isMusicPlaying(0)) {
				// Waits a second on this thread before restarting the music. An interrupt is
				// ignored and the music still starts.
				try {
					Thread.sleep(1000L);
				} catch (Exception e1) {}
				playMusic(0, true);
			}
			int key;
			if ((key = getPressedKey()) == 18) {
				playMenuSound(0);
				clearKey(19);
				if (inGame) {
					changeState(43);
				} else {
					changeState(6);
				}
			}
			int heldKey = getHeldKey();
			if (1 == creditsStage) {
				// Stage 1 scrolls until the text has moved scrollLimit above the start. Holding
				// the key moves 6 pixels a frame instead of 2.
				if (scrollY >= -scrollLimit) {
					// holding up or down scrolls faster
					if (heldKey == 14 || heldKey == 2) {
						scrollY -= 4;
					}
					scrollY -= 2;
				} else {
					messageText = null;
					messageText = new StringBuffer(getText(164)).toString();
					String text = sprites[116].wrapText(messageText, 146);
					messageText = text;
					// The MIDlet-Version property is inserted into the version text through
					// formatText.
					String appProperty = midlet.getAppProperty("MIDlet-Version");
					messageText = formatText(text, new String[]{appProperty});
					lineCount = (textLines = sprites[116].splitLines(messageText, 176, false))[0];
					// Starts the version text below the screen at 220 plus half its height. For
					// example, 10 lines of 12 pixels gives 280.
					scrollLimit = scrollY = 220 + (lineCount * (sprites[116].getLineHeight() + sprites[116].getLineSpacing()) >> 1);
					creditsStage = 2;
				}
			} else if (2 == creditsStage) {
				// Stage 2 ends once scrollY falls below 220 - scrollLimit, then returns to state
				// 43 in game or state 6 otherwise.
				if (scrollY >= -scrollLimit + 220) {
					if (heldKey == 14 || heldKey == 2) {
						scrollY -= 4;
					}
					scrollY -= 2;
				} else if (inGame) {
					changeState(43);
				} else {
					changeState(6);
				}
			}
		}
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			// Text is clipped to the band from y 32 to 192. The full clip is restored before the
			// animation and soft keys are drawn.
			setClip(screenGraphics, 0, 32, 176, 160, true);
			if (2 == creditsStage) {
				sprites[116].drawLines(screenGraphics, messageText, textLines, 88, scrollY, firstLine, lastLine, 3, -1, false);
			} else if (1 == creditsStage || creditsStage == 3) {
				sprites[117].setPalette(1);
				sprites[117].drawText(screenGraphics, messageText, 88, scrollY, 3);
			}
			setClip(screenGraphics, 0, 0, 176, 220, true);
			if (2 == creditsStage) {
				Animation animation;
				(animation = creditsAnimation).x = 88;
				animation.y = 120;
				creditsAnimation.paint();
			}
			drawSoftKeys(false);
		}
		if (phase == 4 && musicEnabled && !isMusicPlaying(0)) {
			playMusic(0, true);
		}
	}

	private void processMainMenu(int phase) {
		if (phase == 0) {
			menuTimer = 0;
			menuSelection = 0;
			loadBackground(48);
			setSoftKeys(2, 0, false);
			setMenu(2, MAIN_MENU_ITEMS, 3);
			// Menu item 74 is disabled when save data exists but savedProgress is 0.
			if (hasSaveData && savedProgress == 0) {
				setMenuItemEnabled(74, false);
			}
			selectMenuItem(menuSelection);
			transitionStep = 1;
			transitionProgress = 0;
			needsRepaint = true;
			menuVisible = true;
			if (musicEnabled && !isMusicPlaying(0)) {
				playMusic(0, true);
			}
		}
		if (phase == 1) {
			if (musicEnabled && !isMusicPlaying(0)) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e1) {}
				playMusic(0, true);
			}
			if (dialogClosed) {
				dialogClosed = false;
				transitionProgress = 0;
				transitionStep = 1;
				// Only a result of 1 from dialog 53 resets and starts the game. Any other close
				// just restarts the transition.
				if (dialogId == 53 && dialogResult == 1) {
					resetGame(false);
					changeState(14);
				}
			} else if (menuStep == 0) {
				handleMenuInput();
				int key;
				// Keys 18, 5 and 11 confirm the selection. Key 19 begins the exit fade instead.
				if ((key = getPressedKey()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						exitRequested = true;
						clearKey(17);
						startFadeOut();
						playMenuSound(1);
						menuStep = stepFading;
						stopSounds();
					}
				} else {
					clearKey(19);
					playMenuSound(0);
					// starting a new game over existing progress asks first
					if (MAIN_MENU_ITEMS[menuSelection] == 73 && (levelIndex > 0 || !hasSaveData)) {
						showDialog(53, 0, false, false);
						confirmState = 2;
						transitionProgress = 0;
						confirmVisible = true;
					} else {
						exitRequested = false;
						startFadeOut();
						menuStep = stepFading;
					}
				}
			} else if (menuStep == stepFading) {
				if (isFadeDone()) {
					menuStep = stepDone;
				}
			} else if (menuStep == stepDone) {
				if (exitRequested) {
					changeState(6);
				} else if ((MAIN_MENU_ITEMS[menuSelection] & 0xfffffff) == 73) {
					levelIndex = 0;
					stageIndex = 0;
					levelId = LEVEL_IDS[levelIndex];
					statLimit = 16;
					// stats now refers to the same array as initialStats. No copy is made here.
					stats = initialStats;
					changeState(14);
				} else if ((MAIN_MENU_ITEMS[menuSelection] & 0xfffffff) == 74) {
					changeState(38);
				}
			}
			updateTransition(true);
			updateMenu();
		}
		if (phase == 2 && (needsRepaint || forceRedraw)) {
			drawBackground(6);
			if (!confirmVisible) {
				drawMenu(menuLayout);
			}
			// Staying true makes the menu redraw every frame.
			needsRepaint = true;
		}
		if (phase == 4) {
			if (confirmVisible) {
				dialogResult = 0;
				needsRepaint = true;
			}
			if (musicEnabled && !isMusicPlaying(0)) {
				playMusic(0, true);
			}
		}
	}

	/** Reads a little-endian int. */
	private static int readInt(byte[] data, int offset) {
		// Byte 0 is the lowest. For example, 78 56 34 12 reads as 0x12345678.
		return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
	}

	/**
	 * Drops every per-slot array. cinematicCount is not changed here, so any later lookup needs
	 * the arrays rebuilt first.
	 */
	private static void releaseCinematics() {
		cinematicIds = null;
		cinematicRefs = null;
		cinematicFlags = null;
		cinematicOffsets = null;
		cinematicActive = null;
		cinematicTimers = null;
		cinematicTypes = null;
		cinematicStates = null;
		cinematicX = null;
		cinematicY = null;
		cinematicTargetX = null;
		cinematicTargetY = null;
		cinematicSpeedX = null;
		cinematicSpeedY = null;
		cinematicFrames = null;
		cinematicDelays = null;
		cinematicParams = null;
		cinematicActors = null;
		cinematicTargets = null;
		System.gc();
	}

	/** Returns the slot of a cinematic id, or -1. */
	private static int findCinematic(int id) {
		// Negative ids never match. The search is linear over the first cinematicCount slots.
		if (id < 0) {
			return -1;
		}
		for (int slot = 0; slot < cinematicCount; slot++) {
			if (cinematicIds[slot] == id) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Unknown ids are ignored by retain and release alike.
	 */
	static void retainCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefs[slot]++;
		}
	}

	static void releaseCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefs[slot]--;
		}
	}

	/** Decrements the counter and plays the cinematic once it runs out. */
	static void finishCinematic(int id) {
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			cinematicRefs[slot]--;
			// Plays as soon as the counter reaches zero or below, so extra calls after that play
			// it again.
			if (cinematicRefs[slot] <= 0) {
				playCinematic(slot, id, false);
			}
		}
	}

	/**
	 * Returns true only when the id has a slot. Unknown ids play nothing.
	 */
	static boolean startCinematic(int id, boolean immediate) {
		boolean started = false;
		int slot;
		if ((slot = findCinematic(id)) >= 0) {
			playCinematic(slot, id, immediate);
			started = true;
		}
		if (started) {
			new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
		} else {
			new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
		}
		return started;
	}
}
