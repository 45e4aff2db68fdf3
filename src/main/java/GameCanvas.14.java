import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	// Maps a key index to its command code
	private static int mapKeyToCommand(int key) {
		int command;
		switch (key) {
		case 1:
		case 8:
			command = 21;
			break;
		case 2:
		case 14:
			command = 32;
			break;
		case 3:
		case 10:
			command = 23;
			break;
		case 4:
		case 12:
			command = 24;
			break;
		case 5:
		case 11:
		case 18:
			command = 25;
			break;
		case 19:
			command = 26;
			break;
		// Key indexes without a command give 0.
		default:
			command = 0;
			break;
		}
		return command;
	}

	protected static void pauseGame() {
		if (!paused) {
			paused = true;
			Animator.pauseAll();
		}
	}

	protected final void startThread() {
		// A non-negative runState means the loop is already running, so no second thread is
		// started.
		if (runState >= 0) {
			return;
		}
		screenWidth = 176;
		screenHeight = 220;
		keyCurrent = new byte[keyCount];
		keyState = new byte[keyCount];
		long timeNow = System.currentTimeMillis();

		if (random == null) {
			random = new Random(timeNow);
		} else {
			random.setSeed(timeNow);
		}

		runState = 0;
		new Thread(this).start();
	}

	protected final void resumeGame() {
		if (paused) {
			lastTimeMillis = lastPaintTime = lastFrameTime = System.currentTimeMillis();
			paused = false;
			enterFullScreen();
			forceRedraw = true;

			if (!isRendering) {
				repaint();
			}
			clearKeyStates();
		}
	}

	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	private void enterFullScreen() {
		super.setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	public final void run() {
		try {
			enterFullScreen();
			isRendering = false;

			while (runState >= 0) {

				if (!paused) {
					repaint();
					serviceRepaints();
					int msg = 1;
					
					// Update
					updateGame();
					// The old screen gets message 3 before screenId changes. The new screen then
					// gets message 0 with its counters reset to zero.
					if (screenChangeRequested) {
						handleMessage(3);
						screenChangeRequested = false;
						switchingState = true;
						previousScreenId = screenId;
						screenId = nextScreenId;
						nextScreenId = -1;
					}
					if (switchingState) {
						switchingState = false;
						frameCounter = 0;
						stateTime = 0;
						handleMessage(0);
					}
					if (dialogActive) {

						int key = findReleasedKey();
						
						if ((dialogType == 1) &&
								dialogId != 28) {
							if ((key == 2) || (key == 14) || (key == 1) || (key == 8)) {
								// This toggles between 0 and 1. The value 2 hides the highlight
								// bar, as set by the soft key below.
								yesNoSelection = (yesNoSelection + 1) % 2;
								needsRedraw = true;

								handleKey( 18 );
							}
						}
						if ((key == 18) || (key == 5) || (key == 11)) {
							if (((dialogId == 119) ||
									(dialogId == 111) || (dialogId == 121) ||
									(dialogId == 50) || (dialogId == 53)) &&
									(yesNoSelection == 0)) {
								handleKey(17);
							} else if ((dialogId != 30) && (dialogId != 36)) {
								handleKey(19);
							}
							// On screen 3, keys 11 and 5 run the handlers but do not close the
							// dialog.
							if ((screenId != 3) || ((key != 11) && (key != 5))) {
								pendingAction = 3;
								refreshMenuItem(0);
								dialogConfirmed = true;
							}
						}
						if ((dialogType == 1) && dialogSoftKeyEnabled &&
								(key == 19)) {
							handleKey( 17 );
							dialogConfirmed = true;
							pendingAction = 3;
							refreshMenuItem(1);
							yesNoSelection = 2;
						}
						updateFade(true);
						// When the dialog has just closed, keys are cleared so the confirming
						// press does not reach the screen under it.
						if (!dialogActive) {
							clearKeyStates();
							handleMessage( 1 );
						}
					} else {
						handleMessage(msg);
					}
					frameCounter++;
					stateTime += frameDelta;
					if (buttons != null && buttons[0] != null && buttons[1] != null && buttonMode != 3) {
						buttons[0].update(frameDelta);
						buttons[1].update(frameDelta);
						if (buttons[0].isFinished()) {
							// A finished first button steps back one animation index and loops.
							buttons[0].setAnimation(buttons[0].animationIndex - 1, -1);
						}
						if (buttons[1].isFinished() || buttons[1].loopsLeft < 0) {
							if (buttonMode == 1) {
								if (screenId != 6 && screenId != 3) {
									buttons[1].setAnimation(2, -1);
								} else {
									buttons[1].setAnimation(4, -1);
								}
							}
						}
					}
					Animator.updateAll();
					forceRedraw = false;
					long timeNow = System.currentTimeMillis();
					// This keeps lastFrameTime from being ahead of the clock, so the elapsed time
					// above is never negative.
					lastFrameTime = Math.min(lastFrameTime, timeNow);
					// -1 selects frame pacing, 0 only yields, and a positive value is a fixed
					// sleep in ms.
					if (sleepOverride >= 0) {
						if (sleepOverride == 0) {
							Thread.yield();
						} else {
							Thread.sleep(sleepOverride);
						}
					} else {
						// This paces frames to frameIntervalMs. With 66 ms and 20 ms spent since
						// the last frame, it sleeps 46 ms. A frame over budget still sleeps 1 ms.
						Thread.sleep(Math.max(1L, frameIntervalMs - (timeNow - lastFrameTime)));
					}

					lastFrameTime = System.currentTimeMillis();
				} else {
					lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
					Thread.sleep(1L);
				}
			}
		} catch (Exception e) {

			// Any exception ends the loop. Key buffers and frameData are then dropped and the
			// MIDlet is destroyed.
			runState = -1;
		}
		keyCurrent = null;
		keyState = null;

		frameData = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		paintGraphics = g;
		if (paused) {
			return;
		}
		// This guards against paint re-entering while a frame is still being drawn.
		if (isRendering) {
			return;
		}
		
		isRendering = true;

		justPressedIndex = -1;
		for (int i = 0; i < keyCount; i++) {
			// keyCurrent is the frame's snapshot for the find and isKey methods, taken before this
			// loop advances keyState.
			keyCurrent[i] = keyState[i];
			if (keyState[i] == 0) {
				continue;
			}

			// Input
			if (keyState[i] < 0) {
				keyState[i] = 0;
			} else if (keyState[i] < 126) {
				if (keyState[i] == 1) {
					justPressedIndex = i;
				}

				// Each paint a held key's count climbs by one, stopping at 126. Keys at index 18
				// and above are negated at once, so they read as pressed for one frame and as
				// released the next, even while still held.
				keyState[i]++;
				if (i >= 18) {
					keyState[i] = (byte)(-keyState[i]);
				}
			}
		}

		if (inputBlockTime > 0) {
			// The value 0x7fffffff blocks input until something resets it, because it is never
			// counted down.
			if (inputBlockTime != 0x7fffffff) {
				inputBlockTime -= frameDelta;
			}
			clearKeyStates();
		}

		long timeNow;
		lastTimeMillis = timeNow = System.currentTimeMillis();
		// The frame delta is clamped to 0..1000 ms, so a clock going backwards or a long stall
		// gives at most one second of update.
		frameDelta = (int)((timeNow - lastPaintTime));
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}
		lastPaintTime = lastTimeMillis;
		elapsedTotal += frameDelta;
		paintCount++;
		try {
			bufferGraphics = g;
			offScreenGraphics = g;
			if ((screenId != 16) && (screenId != 12) && (screenId != 13) && (screenId != 15) && (screenId != 5)
					&& (screenId != 38) && (screenId != 6) && (needsRedraw || forceRedraw)) {
				offScreenGraphics.setColor(0);
				fillBackground(offScreenGraphics, 0, 0, screenWidth, screenHeight);
			}
			if (dialogActive) {
				if (needsRedraw || forceRedraw) {
					boolean bool = true;
					handleMessage(2);

					// Shifts bind looser than minus, so the next line is (screenWidth - clipWidth)
					// >> 1. With a width of 176 and a scale of 150, the clip is 88 wide at x 44.
					int clipWidth = screenWidth * dialogWidthScale / 300;
					int clipX = screenWidth - clipWidth >> 1;
					setClip(offScreenGraphics, clipX, 0, clipWidth, screenHeight, true);
					int textY = 115;
					int centerX = screenWidth >> 1;
					if (screenId == 3) {
						textY = (220 - textHeight >> 1) + 20 - 5;
					} else {
						drawPanel(true);
					}
					if (dialogType == 0) {
						sprites2[117].drawSubstring(offScreenGraphics, currentText2, screenWidth >> 1, textY, 3, 0,
								currentText2.length());
						setClip(offScreenGraphics, 0, 0, 176, 220, bool);
					} else if (dialogType == 1) {
						sprites2[117].setStyle(0);
						if (screenId != 3) {
							textY = (220 - textHeight >> 1) + 20;
						} else {
							textY = 110;
						}
						sprites2[117].drawSubstring(offScreenGraphics, currentText2, screenWidth >> 1, textY, 17, 0,
								currentText2.length());
						if (screenId == 3) {
							setClip(offScreenGraphics, 0, 0, 176, 220, bool);
						} else {
							int barHeight = Font.charHeight;
							textY += dialogLineCount * sprites2[117].lineHeight()
									+ (dialogLineCount - 1) * sprites2[117].lineSpacing();
							textY += 15;

							offScreenGraphics.setColor(16777215);
							fillTriangle(offScreenGraphics, (screenWidth >> 1) - 5, textY, (screenWidth >> 1) + 5, textY,
									screenWidth >> 1, textY - 5);
							sprites2[117].layoutText(new StringBuffer(getString(6)).toString(),
									null);
							textY += 20;
							boolean bool1 = yesNoSelection == 1;
							if (yesNoSelection != 2) {
								// The bar is placed on the upper label for selection 1, or 22
								// lower for the second label, matching the textY step between
								// them.
								drawButtons(1, textY - (barHeight >> 1) + (bool1 ? 0 : 22), 175, barHeight);
							}
							sprites2[117].setStyle(yesNoSelection == 1 ? 2 : 0);
							if ((dialogId == 30) || (dialogId == 36)) {
								sprites2[117].drawString(offScreenGraphics,
										new StringBuffer(getString(34)).toString(), centerX, textY,
										3);
							} else {
								sprites2[117].drawString(offScreenGraphics,
										new StringBuffer(getString(6)).toString(), centerX, textY,
										3);
							}
							textY += 22;
							sprites2[117].setStyle(yesNoSelection == 0 ? 2 : 0);
							if ((dialogId == 30) || (dialogId == 36)) {
								sprites2[117].drawString(offScreenGraphics,
										new StringBuffer(getString(35)).toString(), centerX, textY,
										3);
							} else {
								sprites2[117].drawString(offScreenGraphics,
										new StringBuffer(getString(7)).toString(), centerX, textY,
										3);
							}
							textY += 20;
							offScreenGraphics.setColor(16777215);
							fillTriangle(offScreenGraphics, (screenWidth >> 1) - 5, textY, (screenWidth >> 1) + 5, textY,
									screenWidth >> 1, textY + 5);
							setClip(offScreenGraphics, 0, 0, 176, 220, bool);
						}
					} else {
						setClip(offScreenGraphics, 0, 0, 176, 220, bool);
					}
					
					// The soft-key actions are swapped only while the dialog's messages are drawn,
					// then restored.
					int savedRight = pendingActionRight;
					int savedLeft = pendingActionLeft;
					boolean savedShown = pendingActionsShown;
					if (dialogType == 1) {
						if (dialogSoftKeyEnabled) {
							setPendingActions(2, 0, true);
						} else {
							setPendingActions(-1, 0, true);
						}
					} else {
						setPendingActions(-1, 1, true);
					}

					drawMessages();
					setPendingActions(savedLeft, savedRight, savedShown);
					// needsRedraw is cleared only once a button animation has finished, so the
					// dialog keeps redrawing while they play.
					if ((buttons != null) &&
							((buttons[0].isFinished()) || (buttons[1].isFinished()))) {
						needsRedraw = false;
					}
				}
			} else {
				handleMessage(2);
				drawMessages();
			}
		} catch (Exception e) {

			runState = -1;
		}

		isRendering = false;
		paintGraphics = null;
	}

	protected final void keyPressed(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);
		if (keyState == null) {
			return;
		}
		// A key already held ignores repeated press events, so its count keeps rising only from
		// paint.
		if (keyState[keyIndex] > 0) {
			return;
		}
		// A release not yet consumed is dropped so the new press starts again at 1, which
		// findJustPressedKey treats as just pressed.
		if (keyState[keyIndex] < 0) {
			keyState[keyIndex] = 0;
		}
		if (keyState[keyIndex] < 126) {
			keyState[keyIndex]++;
		}
	}

	protected final void keyReleased(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);
		if (keyState == null) {
			return;
		}
		// Only a held key is negated, so its count survives as a negative value until paint clears
		// it.
		if (keyState[keyIndex] > 0) {
			keyState[keyIndex] = (byte)(-keyState[keyIndex]);
		}
	}
	private static void setKeyMapping(boolean flag, int key, int value) {
		Integer k = new Integer(key);
		Integer i;
		// Any earlier mapping for the key is replaced.
		if ((i = (Integer)keyMap.get(k)) != null) {
			keyMap.remove(k);
		}
		keyMap.put(k, new Integer(value));
	}

	private static byte getKeyIndex(int key) {
		Integer k = new Integer(key);
		if (keyMap == null) {
			return 0;
		}
		Integer i;
		// keyMap takes priority over keyMapFallback. Unknown codes map to index 0.
		if ((i = (Integer)keyMap.get(k)) != null) {
			return i.byteValue();
		}
		if ((i = (Integer)keyMapFallback.get(k)) != null) {
			return i.byteValue();
		}
		return 0;
	}
	public static void clearKeyStates() {
		if (keyCurrent == null || keyState == null) {
			return;
		}
		for (int i = 0; i < keyCount; i++) {
			keyCurrent[i] = 0;
			keyState[i] = 0;
		}
	}

	private static int findHeldKey() {
		// The scan runs from the highest index down, so the highest matching key wins.
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] > 0)
				return i;
		}
		return -1;
	}

	public static boolean isKeyHeld(int key) {
		// This needs keyCurrent allocated by startThread and a key below keyCount.
		if (keyCurrent[key] > 0)
			return true;
		return false;
	}

	public static int findJustPressedKey() {
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] == 1)
				return i;
		}
		return -1;
	}

	private static int findReleasedKey() {
		int i = keyCount;
		for (;;) {
			if (--i < 0) {
				break;
			}
			if (keyCurrent[i] < 0)
				return i;
		}
		return -1;
	}

	public static boolean isKeyJustPressed(int key) {
		if (keyCurrent[key] == 1)
			return true;
		return false;
	}
	/**
	 * screenScale 0 halves the value and 2 multiplies it by 1.5. Other scales leave it unchanged.
	 */
	public static int scaleForScreen(int value) {
		switch (screenScale) {
		case 0:
			value >>= 1;
			break;

		case 2:
			value += value >> 1;
			break;
		}
		return value;
	}

	/**
	 * screenScale 0 gives two thirds and 2 doubles.
	 */
	public static int scaleUp(int value) {
		switch (screenScale) {
		case 0:
			value *= 2;
			value /= 3;
			break;

		case 2:
			value <<= 1;
			break;
		}
		return value;
	}

	public static int scaleByThree(int value) {
		switch (screenScale) {
		case 0:
			// This falls through, so scale 0 gives value * 3 / 2 and scale 2 gives value / 2.
			value *= 3;
			// fall through

		case 2:
			value >>= 1;
			break;
		}
		return value;
	}

	public static int scaleDivide(int value) {
		switch (screenScale) {
		case 0:
			// screenScale 0 gives value * 10 / 9 and scale 2 gives value * 8 / 9.
			value *= 10;
			value /= 9;
			break;

		case 2:
			value <<= 3;
			value /= 9;
			break;
		}
		return value;
	}

	static int randomInRange(int min, int max) {
		int absn=0;
		if (max != min)
		 {
			// The result is in min..max-1. Equal bounds return max.
			absn = random.nextInt();
			if (absn < 0)
				absn = -absn;
			int bigMod = absn % (max - min);
			return min + bigMod;
		}

		return max;
	}

	// Fixed-point cosine looked up in a quarter-wave table
	static int cos(int angle) {
		if (angle < 0) {
			angle = -angle;
		}
		int index;
		// The mask requires anglePeriod to be a power of two. A negative angle is mirrored first,
		// since cosine is even.
		if ((index = angle & anglePeriod - 1) <= quarterPeriod) {
			return cosTable[index];
		}
		if (index < halfPeriod) {
			int mirrored = halfPeriod - index;
			return -cosTable[mirrored];
		}
		if (index <= threeQuarterPeriod) {
			int mirrored = index - halfPeriod;
			return -cosTable[mirrored];
		}
		int mirrored = anglePeriod - index;
		return cosTable[mirrored];
	}

	// Tangent with 8 fractional bits; Integer.MAX_VALUE where the cosine is zero
	static int tan(int angle) {
		int cosValue;
		if ((cosValue = cos(angle)) == 0) {
			return Integer.MAX_VALUE;
		}
		int sinValue;
		// Sine is taken as cos(quarterPeriod - angle). The shift by 8 gives the ratio 8 fractional
		// bits.
		return ((sinValue = cos(quarterPeriod - angle)) << 8) / cosValue;
	}

	// Binary search for the angle between low and high whose tangent reaches target
	private static int findAngleForTan(int low, int high, int target) {
		// This assumes tan rises across [low, high], so it must stay within one quadrant.
		while (low + 1 < high) {
			int middle = low + high >> 1;
			if (target > tan(middle)) {
				low = middle;
				continue;
			}
			high = middle;
		}
		if (target >= tan(high)) {
			return high;
		}
		return low;
	}

	// Angle of the vector (dx, dy), using a lazily built arctangent table
	static int angleOf(int dx, int dy) {
		if (atanTable == null) {
			atanTable = new int[atanTableSize + 1];
			for (int index = 0; index < atanTableSize + 1; index++) {
				int[] table = atanTable;
				int size = atanTableSize;
				int ratioY = index;
				int ratioX = size;
				// Since ratioX equals atanTableSize, the target is the index itself. Entry i is
				// the first-quadrant angle whose tangent, with 8 fractional bits, reaches i. Entry
				// 256 gives tangent 1.
				table[index] = size > 0 ? ratioY > 0 ? findAngleForTan(0, quarterPeriod, ratioY * atanTableSize / ratioX) : ratioY == 0 ? 0 : findAngleForTan(threeQuarterPeriod, anglePeriod, ratioY * atanTableSize / ratioX)
						: ratioX == 0 ? ratioY > 0 ? quarterPeriod : ratioY == 0 ? 0 : threeQuarterPeriod
						: ratioY > 0 ? findAngleForTan(quarterPeriod, halfPeriod, ratioY * atanTableSize / ratioX) : ratioY == 0 ? halfPeriod : findAngleForTan(halfPeriod, threeQuarterPeriod, ratioY * atanTableSize / ratioX);
			}
		}
		if (dx == 0) {
			if (dy > 0) {
				return quarterPeriod;
			}
			if (dy == 0) {
				return 0;
			}
			return threeQuarterPeriod;
		}
		// The vector is folded into an octant so the table index, min/max scaled by atanTableSize,
		// stays within 0..256. For example, dx 10 and dy 5 give index 128.
		if (dx > 0) {
			if (dy >= 0) {
				if (dx >= dy) {
					int index = dy * atanTableSize / dx;
					return atanTable[index];
				}
				int index = dx * atanTableSize / dy;
				return quarterPeriod - atanTable[index];
			}
			int absY = -dy;
			if (dx >= absY) {
				int index = absY * atanTableSize / dx;
				return anglePeriod - atanTable[index];
			}
			int index = dx * atanTableSize / absY;
			return threeQuarterPeriod + atanTable[index];
		}
		int absX = -dx;
		if (dy >= 0) {
			if (absX >= dy) {
				int index = dy * atanTableSize / absX;
				return halfPeriod - atanTable[index];
			}
			int index = absX * atanTableSize / dy;
			return quarterPeriod + atanTable[index];
		}
		int absY = -dy;
		if (absX >= absY) {
			int index = absY * atanTableSize / absX;
			return halfPeriod + atanTable[index];
		}
		int index = absX * atanTableSize / absY;
		return threeQuarterPeriod - atanTable[index];
	}

	// Integer square root from a lookup table, shifted to fit the value's magnitude
	static int sqrt(int value) {
		// The table holds 16 times the square root of its index. Shifting the value right by 2k
		// and the result left by k - 4 keeps the index in range. For example, 1000000 >> 12 = 244,
		// the table gives about 250, and 250 << 2 is about 1000.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						return sqrtTable[value >> 24] << 8;
					}
					return sqrtTable[value >> 22] << 7;
				}
				if (value >= 67108864) {
					return sqrtTable[value >> 20] << 6;
				}
				return sqrtTable[value >> 18] << 5;
			}
			if (value >= 1048576) {
				if (value >= 4194304) {
					return sqrtTable[value >> 16] << 4;
				}
				return sqrtTable[value >> 14] << 3;
			}
			if (value >= 262144) {
				return sqrtTable[value >> 12] << 2;
			}
			return sqrtTable[value >> 10] << 1;
		}
		if (value >= 256) {
			if (value >= 4096) {
				if (value >= 16384) {
					return sqrtTable[value >> 8];
				}
				return sqrtTable[value >> 6] >> 1;
			}
			if (value >= 1024) {
				return sqrtTable[value >> 4] >> 2;
			}
			return sqrtTable[value >> 2] >> 3;
		}
		if (value >= 0) {
			return sqrtTable[value] >> 4;
		}
		// Negative input returns 0.
		return 0;
	}

	private static int[] valueTable;
	public static Font[] sprites2;
	public static int[] sharedValues;
	private static int[] workValues;
	private static String currentText2;
	private static int dialogWidthScale;
	private static short[] shortTable;
	private static boolean needsRedraw;
	public static int sharedCounter;
	private static boolean pendingFlag;
	private static byte[] byteData;
	public static int primaryValue;
	public static int secondaryValue;
	private static int previousScreenId;
	public static int screenId;
	private static int nextScreenId;
	private static boolean screenChangeRequested;
	private static boolean switchingState;
	private static int frameCounter;
	private static int stateTime;
	private static int pendingActionRight;
	private static int pendingActionLeft;
	private static boolean pendingActionsShown;
	private static Animator[] buttons;
	private static int buttonMode;
	private static int[] indexList;
	private static int[] valueList;
	private static int[] offsetList;
	private static int[] sizeList;
	private static final String[] stringTable;
	private static byte[][] byteTables;
	private static int[][] intTables;
	private static byte[] rawBytes;
	private static byte[] extraBytes;
	public static int gameValue;
	private static String textValue;
	private static int pendingAction;
	private static boolean dialogActive;
	private static boolean dialogConfirmed;
	private static int dialogType;
	private static int dialogId;
	private static String secondaryText;
	private static int yesNoSelection;
	private static boolean dialogSoftKeyEnabled;
	private static Font[] secondaryFonts;
	private static int[][] gridData;
	private static int[] extraValues;
	static boolean optionFlag;
	public static boolean optionEnabled;
	private static Animator activeAnimator;
	public static int modeValue;
	public static boolean statusFlag;
	private static int dialogLineCount;
	private static int textHeight;
	public static int screenScale;
	public static Graphics offScreenGraphics = null;
	private static Graphics bufferGraphics = null;
	private static Graphics paintGraphics = null;
	static boolean paused;
	static int runState;
	private static long lastTimeMillis;
	private static boolean forceRedraw;
	static int screenWidth = 176;
	static int screenHeight = 220;
	private static Display display;
	private static boolean isRendering;
	private static MIDlet midlet;
	private static int frameIntervalMs = 66;
	private long lastFrameTime;
	private static int sleepOverride = -1;
	static int frameDelta;
	private static long lastPaintTime;
	private static int elapsedTotal;
	static int paintCount;
	private static byte[] keyCurrent;
	private static byte[] keyState;
	static int justPressedIndex;
	private static int inputBlockTime;
	private static Hashtable keyMap;
	private static Hashtable keyMapFallback;
	private static int keyCount = 25;
	private static int atanTableSize = 256;
	static Random random;
	private static int[] cosTable;
	private static int[] sqrtTable;
	private static int[] atanTable;
	static final int quarterPeriod;
	private static int halfPeriod;
	private static int threeQuarterPeriod;
	private static int anglePeriod;
	private static byte[][] frameData;

}
